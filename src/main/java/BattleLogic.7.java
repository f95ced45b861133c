import javax.microedition.lcdui.Image;

public final class BattleLogic implements Updatable, Constants, Drawable {
  public World world;
  private int phase = 1;
  public static String[] animNames;
  public static String[] dialogTexts;
  public byte[] flags;
  public static final int BUTTON_W = FixedPoint.of(6, 0) * Constants.SPEED >> 6;
  public static final int BUTTON_H = FixedPoint.of(4, 500) * Constants.SPEED >> 6;
  public static final int panelWidth = GameCanvas.width * 9 / 10;
  public static final int panelHeight = (GameCanvas.height - BattleLogic.HEADER_H) * 11 / 12;
  public static final int rowHeight = panelHeight / 10;
  public static final int centerX = 0 + (GameCanvas.width >> 1);
  public static final int rowSpacing = rowHeight;
  public static final int halfPanelWidth = panelWidth >> 1;
  public static final int textX = centerX;
  public static final int listY = BattleLogic.LIST_TOP;
  public static final int screenWidth = GameCanvas.width;
  public static final int iconSize = ArrayUtil.scale * FixedPoint.of(2, 500) >> 6;
  public static final int BOTTOM_Y = 0 + GameCanvas.height - iconSize;
  public static final int quarterWidth = GameCanvas.width / 4;
  public int textIndex = 0;
  public String[] options = null;
  private byte pendingAction = 0;
  public Image sprite;
  public short[][] tileMap;
  private int moveX;
  private int lastEvent = -1;
  public Actor cameraTarget;
  public boolean paused2 = false;
  private int inputX;
  private int inputY;
  public static byte activeRanged = 0;
  private static int introStep = 0;
  private static int introDelay = 10;
  private static int introSpeed = 1;
  public int coins;
  public short heading;
  private int flashColor;
  private int activeCount2;
  private byte effectsEnabled;
  private int pauseTimer;
  private byte chaseFlag;
  public byte delayTicks;
  private byte actionId;
  private byte actionType2;
  private byte actionStage;
  private byte bonusFlag;
  private byte exitCode;
  private byte actionTicks;
  private byte actionCount;
  private byte actionParam;
  private byte spawnRate;

  private void finishAction(Actor actor)
  {
    byte type = actor.type;
    actor.visible = false;
    // The actor in links[0] is removed together with this one, so it is not left behind in its own
    // layer.
    this.world.remove(actor.links[0].layer, actor.links[0]);
    actor.links[0] = null;
    this.world.remove(actor.layer, actor);
    if (this.actionType2 == 3) {
      if (this.actionStage == 0) {
        // Under action 60, actor types 11 and 12 also close this goal. Otherwise only the type in
        // exitCode does.
        if ((this.actionId == 60) && ((type == 12) || (type == 11)))
        {
          this.actionStage = 1;
          advanceAction();
          return;
        }
        if (type == this.exitCode) {
          this.actionStage = 1;
          advanceAction();
          return;
        }
      }
    }
    advanceStage();
  }

  private void tickEffects() {
    for (int i = this.world.layers[4].length - 1; i >= 0; i--) updateEffect(this.world.layers[4][i]);
  }

  private void advanceStage()
  {
    // Goal progress counts only during the phase named by actionParam and only while the stage is
    // still open.
    if ((this.phase != this.actionParam) || (this.actionStage != 0)) {
      return;
    }
    if (this.actionType2 == 4) {
      this.actionCount = (byte)(this.actionCount + 1);
      // The stage closes only when the count equals actionTicks exactly.
      if (this.actionTicks != this.actionCount) {
        return;
      }

      this.actionStage = 1;
    } else if (this.actionType2 == 5) {
      // This goal closes only once tileMap and layer 5 are both empty.
      if ((this.tileMap.length != 0) || (this.world.layers[5].length != 0))
      {
        return;
      }
      this.actionStage = 1;
    } else if (this.actionType2 == 2) {
      if (this.actionTicks > this.actionCount)
      {
        this.actionCount = (byte)(this.actionCount + 1);
        return;
      }
      this.actionStage = 1;

      if (this.bonusFlag == 0) {
        // dialogTexts and flags grow together, so the appended text and the value 62 share the
        // same last index.
        dialogTexts = ArrayUtil.grow(dialogTexts, dialogTexts.length, 1);
        dialogTexts[(dialogTexts.length - 1)] = animNames[8];
        this.flags = ArrayUtil.grow(this.flags, this.flags.length, 1);
        this.flags[(this.flags.length - 1)] = 62;
      }
    } else {
      return;
    }

    advanceAction();
  }

  private void spawnShot(Actor actor, int delay) {
    Actor shot = actor.copy();
    // updateEffect flips visibility once per tick, so a shot blinks for 2 × delay ticks. With
    // delay 5 it takes 10 ticks and starts hidden.
    shot.counter = (short)(delay << 1);
    shot.visible = false;
    shot.depth -= 1;
    this.world.add(4, shot);
  }

  private void updateEffect(Actor actor) {
    // Type 6 effects never expire here.
    if (actor.type == 6) return;
    if (actor.counter > 0) {
      actor.visible = (!actor.visible);
      actor.counter -= 1;
    } else { this.world.remove(4, actor); }
  }

  private void updateActors() {
    for (int i = this.world.layers[1].length - 1; i >= 0; i--) updateActor(this.world.layers[1][i]);
  }

  private void updateActor(Actor actor)
  {
    switch (actor.type)
    {
    case 13:
      actor.animate();
      break;
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
      // Type 18 stays hidden while actionId is in 50..54.
      actor.visible = (((actor.type != 18) || (this.actionId < 50) || (this.actionId >= 55)));

      actor.animate();
    }

    // Actors that stay outside the camera for too long are dropped
    if (this.world.camera.isOutside(actor)) {
      actor.counter += 1;
      // Removal happens on the 51st consecutive tick outside the camera. Any tick inside resets
      // the count.
      if (actor.counter > 50) {
        this.world.remove(actor.layer, actor);
      }
    }
    else actor.counter = 0;
  }

  private void setActorsVisible(boolean visible) {
    for (int i = this.world.layers[1].length - 1; i >= 0; i--) {
      Actor actor = this.world.layers[1][i];
      actor.visible = visible;
    }
  }

  private void drawItems() {
    // Walks backwards because drawActor can remove the current item through updateInteraction.
    for (int i = this.world.layers[6].length - 1; i >= 0; i--) {
      Actor item = this.world.layers[6][i];
      drawActor(item);
    }
  }

  private void drawActor(Actor actor)
  {
    applyActorScript(actor);
    // The front edge is recorded before the actor moves. A trail effect in state 7 then runs from
    // this point to the new front edge, each raised by the actor's height.
    int startX = actor.posX + (actor.facing == 2 ? actor.frame.offsetX(0) : actor.frame.offsetX(0) + actor.frame.width(0));

    short startY = actor.posY;
    short startHeight = actor.height;

    turnIfBlocked(actor);

    if (actor.state == 7) {
      GameCanvas.addEffect(new int[] { 0, 5, startX, startY - startHeight, actor.posX + (actor.facing == 2 ? actor.frame.offsetX(0) : actor.frame.offsetX(0) + actor.frame.width(0)), actor.posY - actor.height, -1, -6841098 });
    }

    applyAbilities(actor);
    updateInteraction(actor);
  }

  private void updateInteraction(Actor actor) {
    switch (actor.type) {
    case 7:
      switch (actor.state)
      {
      case 2:
      case 7:
        if (!isWithin(actor, 200)) return;
        this.world.remove(actor.links[0].layer, actor.links[0]);
        actor.links[0] = null;
        this.world.remove(actor.layer, actor);
        return;
      case 0:
        return;
      case 3:
      case 4:
        if (isOverlapping(actor)) {
          this.world.remove(actor.links[1].layer, actor.links[1]);
          actor.links[1] = null;
          this.world.remove(actor.links[0].layer, actor.links[0]);
          actor.links[0] = null;
          this.world.remove(actor.layer, actor); return;
        }

        if (actor.links[1].type != 10) return;
        linkActors(actor.links[1], actor, 3, 4, 0);
        return;
      case 5:
        if (actor.links[1].type == 10) {
          linkActors(actor.links[1], actor, 3, 4, 0);

          if (actor.links[1].state != 1) applyFrame(actor.links[1], 1, 0);

        }

        // A zero timer is first set to 40. After 40 ticks in state 5 the actor moves to state 6
        // with 20 ticks left, and state 6 removes it when those run out.
        if (actor.timers[4] == 0) {
          actor.timers[4] = 40;
        } else {
          actor.timers[4] -= 1;
          if (actor.timers[4] == 0) {
            actor.timers[4] = 20;
            applyFrame(actor, 6, 0);
          }
        }
        return;
      case 6:
        actor.timers[4] -= 1;
        if (actor.timers[4] == 0) {
          if ((actor.links[1] != null) && (actor.links[1].type == 10)) {
            applyFrame(actor.links[1], 2, 0);
            actor.links[1] = null;
          }
          this.world.remove(actor.links[0].layer, actor.links[0]);
          actor.links[0] = null;
          this.world.remove(actor.layer, actor);
          this.activeCount2 -= 1;
        }
        return;
      case 8:
        if (actor.links[1].type != 10) return;
        linkActors(actor.links[1], actor, 3, 4, 0); return;
      case 1:
      default:
        return;
      }
    case 9:
      switch (actor.state)
      {
      case 0:
        // The sum is built before the shift because + binds tighter than <<. setPosition therefore
        // gets 6-bit fixed point with this actor's attach point 3 placed on the linked actor's
        // attach point 3.
        actor.setPosition(actor.links[1].posX + actor.links[1].frame.offsetX(3) - actor.frame.offsetX(3) << 6, actor.links[1].depth, actor.links[1].height + actor.links[1].frame.offsetY(3) - actor.frame.offsetY(3) << 6); return;
      case 2:
        if (isOverlapping(actor)) {
          this.world.remove(actor.links[0].layer, actor.links[0]);
          actor.links[0] = null;
          this.world.remove(actor.layer, actor);
        }
        // timers[4] is not counted down in state 2, so setting it to 50 lowers activeRanged only
        // once. State 3 then counts the same timer down.
        if (actor.timers[4] == 0) {
          activeRanged = (byte)(activeRanged - 1);
          actor.timers[4] = 50;
        }
        return;
      case 3:
        actor.timers[4] -= 1;
        if (actor.timers[4] <= 30) {
          // During the last 30 ticks the actor blinks, visible 3 ticks in every 10, and is removed
          // when the timer reaches 0.
          actor.visible = (actor.timers[4] % 10 < 3);
          if (actor.timers[4] == 0) {
            this.world.remove(actor.links[0].layer, actor.links[0]);
            actor.links[0] = null;
            if (actor.links[1] != null) actor.links[1] = null;
            this.world.remove(actor.layer, actor);
          }
        }
        return;
      case 1:
      default:
        return;
      }
    case 10:
      switch (actor.state)
      {
      case 6:
        if (!isFinished(actor)) return;
        this.world.remove(actor.links[0].layer, actor.links[0]);
        actor.links[0] = null;
        break;
      case 2:
      case 3:
        if (!isFinished(actor)) return;
        break;
      case 5:
        actor.counter += 1;
        if (actor.counter > 30) applyFrame(actor, 6, 0);
        return;
      case 0:
      case 1:
      case 4:
      default:
        return;
      }
      this.world.remove(actor.layer, actor);
    }
  }

  // Runs the state's script: switches state once the animation reaches its end frame, otherwise plays its frame range
  private void applyActorScript(Actor actor) {
    // Types 1, 3, 8, 11 and 12 share the script table of type 2. Script entries are read in flag
    // order: mode, then end frame (unless flag 2), next state, applyFrame argument (flag 4),
    // status[5] (flag 128), range start (flag 32), range end (flag 64). A script's layout must
    // match its flags.
    int[] script = stateScripts[(actor.type == 1 || actor.type == 3 || actor.type == 8 || actor.type == 11 || actor.type == 12) ? 2 : actor.type][actor.state][1];
    if (script == null) return;

    int mode = script[0];
    boolean switched = false;
    int pos = 1;
    if (ArrayUtil.hasFlag(mode, 3)) {
      int frame = actor.frameIndex;
      int endFrame;
      if (ArrayUtil.hasFlag(mode, 2)) { endFrame = actor.animations[actor.animation].length - 1;
      } else { endFrame = script[pos]; pos++; }

      if (frame == endFrame) {
        switched = true;
        int next;
        if (ArrayUtil.hasFlag(mode, 256)) {
          // status[8] picks the pattern and status[9] is its cursor. At the last entry the actor
          // stays on its end frame. A -1 entry is followed by the next state and a status[5]
          // value. For example, pattern {4, -1, 7, 2} with the cursor at 0 gives next state 7,
          // status[5] = 2 and cursor 4.
          if (actor.status[9] >= patternTable[actor.type][actor.status[8]].length - 1) return;

          actor.status[9]++;
          if ((next = patternTable[actor.type][actor.status[8]][actor.status[9]]) == -1) {
            actor.status[9]++;
            next = patternTable[actor.type][actor.status[8]][(actor.status[9]++)];
            actor.status[5] = (byte)patternTable[actor.type][actor.status[8]][(actor.status[9]++)];
          }
        } else {
          next = script[(pos++)];
        }
        applyFrame(actor, next, ArrayUtil.hasFlag(mode, 4) ? script[(pos++)] : 0);
        if (actor.type == 0) actor.status[3] = 0;
        if (ArrayUtil.hasFlag(mode, 128)) actor.status[5] = (byte)script[(pos++)];
      }
    }
    if (switched) return;

    int from = -1;
    int to = -1;
    if (ArrayUtil.hasFlag(mode, 32)) from = script[(pos++)];
    if (ArrayUtil.hasFlag(mode, 64)) to = script[pos];
    // A missing range end becomes Integer.MAX_VALUE, so forward play runs to the animation's last
    // frame.
    if (ArrayUtil.hasFlag(mode, 8)) { actor.playForward(from < 0 ? 0 : from, to < 0 ? 2147483647 : to); return; }

    if (ArrayUtil.hasFlag(mode, 16))
      actor.playBackward(from < 0 ? actor.animations[actor.animation].length - 1 : from, to < 0 ? 0 : to);
  }

  private boolean checkAttackHits(Actor actor)
  {
    // Hits are checked only when the current frame's box type 2 is 2. Enemy hits are tried first,
    // and items only when no enemy was hit.
    if (this.effectsEnabled == 0) return false;

    byte[] hits = actor.frame.boxTypes[2] == 2 ? this.world.findHits(actor, 2, this.world.layers[5], 2, -1, true, true) : new byte[0];

    boolean hit = false;

    if (hits.length > 0) {
      for (int i = hits.length - 1; i >= 0; i--) {
        Actor other = this.world.layers[5][hits[i]];

        // With equal facing the attacker turns around. With opposite facing and this position
        // test, the scan ends and returns the result so far.
        if ((actor.facing == other.facing) || ((actor.facing == 2 ? other.posX <= actor.posX : actor.posX <= other.posX))) {
          if (actor.facing != other.facing) return hit;
          actor.turn(2);
        }

        if (other.links[1] != null) other.links[1].counter = 0;
        // Goal type 6 counts hits, but only during the phase named by actionParam.
        if (this.actionType2 == 6) {
          if (this.phase == this.actionParam) this.actionCount = (byte)(this.actionCount + 1);
          if (this.actionTicks == this.actionCount) {
            this.actionStage = 1;
            advanceAction();
          }
        }

        // status[19] is set on every hit target, even those the switch below skips.
        other.status[19] = 30;
        switch (other.type) {
        case 2:
          this.flashColor = 16777215;
          this.world.camera.enabled = false;
          applyFrame(actor, 9, 0);
          applyFrame(other, 4, 0);
          break;
        case 11:
          this.flashColor = 16777215;
          this.world.camera.enabled = false;
          applyFrame(actor, 9, 0);
          applyFrame(other, 4, 0);
          break;
        case 12:
          this.flashColor = 16777215;
          this.world.camera.enabled = false;
          applyFrame(actor, 9, 0);
          applyFrame(other, 4, 0);
          break;
        case 1:
          if (other.state == 16) {
            this.flashColor = 16777215;
            this.world.camera.enabled = false;
            applyFrame(actor, 11, 0);
            applyFrame(other, 18, 5);
            linkActors(actor, other, 3, 3, 0);
            break;
          }
          if (other.state == 17) {
            applyFrame(actor, 13, 0);
            linkActors(other, actor, 3, 3, 1);
            Actor effect = this.world.templates[4].copy();
            effect.reset(0);
            this.world.add(8, effect);
            linkActors(effect, actor, 3, 3, 1);
            applyFrame(other, 17, 0);
            other.velX = 0;
            break;
          }
          // Type 1 targets in any state other than 16 or 17 do not count as a hit.
          continue;
        default:
          continue;
        }
        engage(other, actor);
        hit = true;
      }

    } else {
      hits = actor.frame.boxTypes[2] == 2 ? this.world.findHits(actor, 2, this.world.layers[6], 1, -1, true, true) : new byte[0];
      if (hits.length > 0) {
        for (int j = hits.length - 1; j >= 0; j--) {
          Actor item = this.world.layers[6][hits[j]];
          switch (item.type) {
          case 7:
            if ((actor.facing == item.facing) || ((actor.facing == 2 ? item.posX <= actor.posX : actor.posX <= item.posX))) {
              if (actor.facing != item.facing) break;
              actor.turn(2);
            }
            actor.target = item;
            applyFrame(actor, 22, 0);
            applyFrame(item, 7, 0);
            hit = true;
            break;
          case 9:
            applyFrame(actor, 23, 0);
            hit = true;
            item.links[1].timers[8] = 1;
            break;
          }
        }
      }
    }return hit;
  }

  private void updateActorFlag(Actor actor, int nextState, int keys, int minFrame) {
    // A press is queued only while status[3] is 1. It takes effect once the animation reaches
    // minFrame, so the next state can be buffered early.
    if ((actor.status[3] == 1) && (GameCanvas.wasPressed(keys)) && (actor.frameIndex >= 0))
      actor.queuedState = (byte)nextState;
    if ((actor.frameIndex >= minFrame) && (actor.queuedState == nextState)) {
      actor.status[3] = 0;
      applyFrame(actor, actor.queuedState, 0);
      actor.queuedState = 0;
    }
  }

  /**
   * Maps actionId to a level index from 0 to 12 by threshold. For example, actionId 30 gives 6
   * because it is at least 28 but below 31.
   */
  private int getLevelIndex() {
    int i = -1;
    i++;
    if (this.actionId >= 4) {
      i++;
      if (this.actionId >= 11) {
        i++;
        if (this.actionId >= 15) {
          i++;
          if (this.actionId >= 20) {
            i++;
            if (this.actionId >= 25) {
              i++;
              if (this.actionId >= 28) {
                i++;
                if (this.actionId >= 31) {
                  i++;
                  if (this.actionId >= 38) {
                    i++;
                    if (this.actionId >= 41) {
                      i++;
                      if (this.actionId >= 47) {
                        i++;
                        if (this.actionId >= 51) {
                          i++;
                          if (this.actionId >= 56)
                            i++;
                        } } } } } } } } } } } return i;
  }

  private void updateActorTimers(Actor actor)
  {
    if (actor.status[6] > 0) {
      actor.status[6] -= 1;
      actor.visible = (!actor.visible);
      // The blink counter always ends with the actor visible.
      if (actor.status[6] == 0)
        actor.visible = true;
    }
    if (actor.stats[3] > 0) {
      actor.stats[3] -= 1;
      // Every 30 ticks of stats[3], stats[0] drops by 5 but never below 1. From 3 it goes to 1,
      // not -2.
      if (actor.stats[3] % 30 == 0) {
        if (actor.stats[0] > 0) {
          actor.stats[0] -= 5;
          if (actor.stats[0] <= 0) actor.stats[0] = 1;
        }
      }
    }
    if (GameCanvas.touchZones.length > 7 && GameCanvas.isTouched(7) || GameCanvas.isHeld(2) && actor.stats[1] >= 100 && Math.abs(this.heading) == 0 && actor.height == 0) {
      applyFrame(actor, 18, 0);
      actor.stats[1] -= 100;
    }
    if (actor.timers[4] > 0) {
      actor.timers[4] -= 1;
      // status[4] lasts only as long as timers[4]. While it is 1, state 1 speeds movement up by
      // spawnRate/2, so spawnRate 1 gives 1.5 times the speed.
      if (actor.timers[4] <= 0) actor.status[4] = 0;
    }

    // Attack and interaction input while standing or walking
    switch (actor.state)
    {
    case 0:
    case 1:
    case 8:
      if (this.paused2) break;
      actor.status[3] = 0;
      if (handleMenuInput()) return;
      actor.status[2] = -1;
      if (GameCanvas.wasPressed(262176)) {
        // Phase 0 turns the attack key into an interaction attempt.
        if (this.phase != 0) {
          if (checkAttackHits(actor)) {
            // A landed hit sets delayTicks to 3. A miss on the ground starts state 2.
            this.delayTicks = 3;
            Sound.play(2);
            break;
          }
          if (actor.height <= 0) applyFrame(actor, 2, 0);
          break;
        }
        if ((this.cameraTarget == null) && (GameCanvas.inputMode != 1) && (GameCanvas.isHeld(262176))) {
          int result;
          if ((result = tryInteract(actor, false, 2)) == 3) {
            GameCanvas.setState(1);
            this.pendingAction = 1;
            this.world.layers[3][0].stats[0] = 100;
            this.world.layers[3][0].stats[2] = 100;
            break;
          }
          // Results 3 and 4 both switch to canvas state 1 and refill stats 0 and 2 of the first
          // actor in layer 3. Only 3 sets pendingAction.
          if (result == 4) {
            GameCanvas.setState(1);
            this.world.layers[3][0].stats[0] = 100;
            this.world.layers[3][0].stats[2] = 100;
            break;
          }
          if ((this.cameraTarget != null) && (stageEvents[this.actionId + 1].length > 1) && (ArrayUtil.hasFlag(stageEvents[this.actionId + 1][1][0], 4)) && (GameCanvas.findEntry(0, 3) >= 0)) {
            this.lastEvent = 0;
            this.moveX = 0;
          }
        }
      }
      break;
    default:
      break;
    }

    switch (actor.state)
    {
    case 1:
      if (this.paused2) break;
      if (actor.animation == 1) {
        updateFacing(actor, 0, null);
        actor.velY = (BUTTON_H * this.inputY);
        actor.velX = (BUTTON_W * this.inputX);

        if ((this.inputX == 0) && (this.inputY == 0)) {
          applyFrame(actor, 0, 0);
          actor.velX = 0;
          actor.velY = 0;
          actor.velZ = 0;
        }
      }
      if (this.actionType2 == 1) {
        this.chaseFlag = ((byte)(this.chaseFlag - 1));
        if (this.chaseFlag <= 0) this.actionStage = 1;

      }
      if (actor.status[4] == 1) {
        actor.velY = (BUTTON_H * this.inputY + (this.spawnRate * BUTTON_H * this.inputY >> 1));
        actor.velX = (BUTTON_W * this.inputX + (this.spawnRate * BUTTON_W * this.inputX >> 1));
      }
      collectNearby(actor);
      break;
    case 5:
      updateActorFlag(actor, 6, 262176, 2);
      break;
    case 3:
      updateActorFlag(actor, 4, 262176, 1);
      break;
    case 4:
      updateActorFlag(actor, 5, 262176, 4);
      break;
    case 2:
      updateActorFlag(actor, 3, 262176, 3);
      // After frame 3, state 2 returns to idle unless status[3] is set.
      if ((actor.frameIndex <= 3) || (actor.status[3] != 0)) break;
      applyFrame(actor, 0, 0);
      break;
    case 6:
      updateActorFlag(actor, 7, 262176, 3);
      break;
    case 8:
      if (this.paused2) {
        // While paused, state 8 waits for frame 20 to close a type 9 goal and then clears the
        // pause.
        if ((actor.frameIndex != 20) || (this.actionStage != 0) || (this.actionType2 != 9)) return;
        this.actionTicks = 0;
        this.actionStage = 1;
        advanceAction();
        this.paused2 = false; } else { if ((this.inputX == 0) && (this.inputY == 0)) break;
        applyFrame(actor, 1, 0); updateFacing(actor, 0, null);
      }
      break;
    case 19:
      if (actor.frameIndex == 0) return;
      break;
    case 18:
      // coins tracks this sequence: 0 starts it with a sound, 2 while it runs, and 1 after state
      // 20 or 21 ends it.
      if (this.coins == 0) {
        Sound.play(4);
        introStep = 0;
        introDelay = 10;
        introSpeed = 1;
        this.coins = 2;
      }
      if (isFinished(actor)) {
        this.flashColor = 0;
        this.world.camera.enabled = false;
        setActorsVisible(false);
        this.pauseTimer = 20; } break;
    case 20:
      if (this.coins == 2) {
        this.coins = 1;

        introStep = 0;
        introDelay = 10;
        introSpeed = 1;
        this.world.camera.enabled = true;
        setActorsVisible(true);
      } break;
    case 21:
      if ((isFinished(actor)) && (this.coins == 2)) {
        this.coins = 1;

        introStep = 0;
        introDelay = 10;
        introSpeed = 1;
        this.world.camera.enabled = true;
        setActorsVisible(true);
      } break;
    case 11:
      if (actor.frameIndex != 1) break;
      this.world.camera.enabled = true;
      setActorsVisible(true);

      // On frame 1 the effect from templates[4] is spawned once at attach point 3.
      actor.status[0] = 5;
      Actor blast = this.world.templates[4].copy();
      blast.reset(2);
      this.world.add(8, blast);
      if (blast.facing == actor.facing) blast.turn(2);
      blast.setPosition(actor.posX + actor.frame.offsetX(3) << 6, actor.depth, actor.height + actor.frame.offsetY(3) << 6);
      break;
    case 9:
      if (actor.frameIndex != 1) break;
      this.world.camera.enabled = true;
      setActorsVisible(true); break;
    case 13:
      if (actor.frameIndex != 1) break;
      this.world.camera.enabled = true;
      setActorsVisible(true); break;
    case 22:
      if (actor.frameIndex != 1) break;
      actor.status[0] = 2;
      Actor spark = this.world.templates[4].copy();
      spark.reset(0);
      this.world.add(8, spark);
      spark.setPosition(actor.posX + actor.frame.offsetX(3) << 6, actor.depth, actor.height + actor.frame.offsetY(3) << 6);
      break;
    case 0:
      if ((this.inputX == 0) && (this.inputY == 0)) break;
      applyFrame(actor, 1, 0); updateFacing(actor, 0, null);
      break;
    case 16:
    case 24:
      // Counts 25 ticks. A surviving actor then returns to idle with 30 blink ticks. Otherwise a
      // type 7 goal in the current phase closes, or the canvas moves to state 11.
      if (actor.timers[0] == 0) actor.timers[0] = 25;
      actor.timers[0] -= 1;
      if (actor.timers[0] != 0) break;
      if (actor.stats[0] > 0) {
        applyFrame(actor, 0, 0);
        actor.status[6] = 30;
      } else {
        if ((this.actionType2 == 7) && (this.actionParam == this.phase)) {
          this.actionStage = 1;
          advanceAction();
        } else {
          GameCanvas.setState(11);
        }
      }
      break;
    case 7:
    case 10:
    case 12:
    case 14:
    case 15:
    default:
      break;
    }
  }
}
