import javax.microedition.lcdui.Image;

public final class BattleLogic implements Updatable, Constants, Drawable {
	private byte actionPhase = 0;
	public World world;
	public Dialog menu;
	public Dialog dialog;
	private int phase = 1;
	public static String[] animNames;
	public static String[] dialogTexts;
	public byte[] flags;
	public int hitCount = 0;

	public static final int ICON_SIZE = 50 * scale >> 6;

	public static final int BUTTON_W = MathUtil.randomBetween(6, 0) * scale >> 6;
	public static final int BUTTON_H = MathUtil.randomBetween(4, 500) * scale >> 6;

	public static final int panelWidth = GameCanvas.screenWidth * 9 / 10;
	public static final int panelHeight = (GameCanvas.screenHeight - (ROW_H)) * 11 / 12;
	public static final int rowHeight = (panelHeight) / 10;
	public static final int centerX2 = 0 + (GameCanvas.screenWidth >> 1);
	public static final int LEFT_X = (rowHeight);
	public static final int halfHeight = ((panelWidth) >> 1);
	public static final int LEFT_Y = (centerX2);
	public static final int ANCHOR_Y = (centerY);
	public static final int screenWidth = GameCanvas.screenWidth;
	public static final int iconSize = ArrayUtil.gridSize * MathUtil.randomBetween(2, 500) >> 6;
	public static final int BOTTOM_Y = 0 + (GameCanvas.screenHeight) - ((iconSize));
	public static final int quarterWidth = GameCanvas.screenWidth / 4;
	public static final int tenthHeight = 0 + (GameCanvas.screenHeight) / 10;
	public int cursor;

	public int textIndex = 0;

	public String[] options = null;

	public int faceIndexA = -1;
	public int faceIndexB = -1;
	public int faceIndexC = -1;
	private byte pendingAction2 = 0;

	public Image bgImage;
	public Image sprite;
	public Image hudImage;
	public Image cursorImage;
	public Image imgSelect;
	private byte actorState = 0;
	public byte activeState;

	public byte facing = -1;

	public Image effectImage;

	public byte alpha = 0;

	public byte layer;
	public short[][] tileMap;
	private Menu transition;
	private int moveX;

	private int lastEvent = -1;

	public boolean paused = false;
	public Actor cameraTarget;
	private byte hintState = 0;

	public int pendingAction;

	public boolean paused2 = false;

	private static int introStep = 0;
	private static int introDelay = 10;
	private static int introSpeed = 1;
	public int coins;
	public short heading;
	private Actor enemy;
	private byte actionType;
	private int pauseTimer;
	private byte chaseFlag;
	public byte itemUsed;
	private byte chaseX;
	private byte chaseY;
	private short[] itemCounts;
	private byte actionId;
	private byte actionType2;
	private byte actionStage;
	private byte bonusFlag;
	private byte exitCode;
	private byte actionTicks;
	private byte actionCount;
	private byte actionParam;
	private byte itemKind;
	private byte dropRate;
	public byte[][] flagGrid;

	/**
	 * Row is picked by the low 6 bits of a target's params[0] (see pickTarget), so those bits must
	 * stay below the 21 rows here. Each row lists candidate action ids in ascending order.
	 */
	public static final int[][] actionMaps = {
			{0}, {0}, {0}, {3}, {4, 11, 15, 15, 20, 23, 39, 41, 51, 56, 58},
			{5}, {8}, {9}, {31, 38, 42, 47, 49}, {25, 28}, {16, 29, 57}, {12},
			{18}, {21}, {26}, {33}, {34}, {35}, {43}, {60}, {37}
	};

	/**
	 * Row 2 is read with dropRate - 1, so dropRate must be 1 to 3 whenever the heal item is used.
	 */
	public static final int[][] itemBonus = {{80, 120, 180}, {500, 800, 1200}, {90, 90, 90}};

	/**
	 * Per-frame driver. A pending transition menu runs first and swallows the whole frame until it
	 * returns a choice, then pause, then the timed stage, then the per-state dispatch.
	 */
	public final void update2() {
		Actor hero = world.units[3][0];
		// lastEvent is consumed exactly once into a Menu. Input stays disabled until that menu
		// returns a non-zero choice.
		if (lastEvent != -1) {
			transition = new Menu((byte) lastEvent, moveX);
			lastEvent = -1;
			moveX = 0;
			GameCanvas.inputEnabled = false;
		}
		if (transition != null) {
			int choice;
			if ((choice = transition.update()) != 0) {
				switch (transition.kind) {
					case 0:
						if ((choice == 2)) {
							GameCanvas.pendingState = 0;
							cameraTarget = null;
						} else if ((choice == 1)) {
							GameCanvas.pendingState = 0;
							GameCanvas.resetGame();
						}
						break;
					case 1:
						if ((choice == 1)) {
							GameCanvas.pendingState = 0;
							GameCanvas.resetGame();

							resetEntity(hero);
						} else if ((choice == 2)) {
							GameCanvas.pendingState = 11;
						}
						break;
					default:
						break;
				}
				transition = null;
				GameCanvas.pauseRequested = false;
				GameCanvas.inputEnabled = true;
			}
			return;
		}
		if (GameCanvas.pauseRequested) {
			GameCanvas.setState(7);
			GameCanvas.pauseRequested = false;
			return;
		}
		if (GameCanvas.state == 0 && menu != null && pendingAction2 == 0) {
			resetMenu();
		}
		// While a type-8 action sits in stage 0, nothing else updates. Reaching 40 ticks resets
		// the game and clamps to 39, so the reset repeats each frame rather than overflowing the
		// byte.
		if (GameCanvas.state != 8 && GameCanvas.state != 1 && actionStage == 0 && actionType2 == 8) {
			if (actionTicks >= 40) {
				GameCanvas.resetGame();
				actionTicks = 39;
				return;
			}
			if (GameCanvas.transitionTimer == 0) {
				actionStage = 1;
				actionTicks = 0;
				startChain();
			}
			return;
		}
		// Undo last frame's press offset (-4, -6) so an item button looks pressed for exactly one
		// frame. Clearing itemUsed re-arms item input.
		if ((itemUsed != -1)) {
			GameCanvas.hudButtons[itemUsed].offsetX += 4;
			GameCanvas.hudButtons[itemUsed].offsetY += 6;
			itemUsed = -1;
		}
		dispatch:
		switch (GameCanvas.state) {
			case 0:
				if (pauseTimer > 0) {
					pauseTimer--;
					return;
				}
				// The intro sequence is armed only while coins is 0. Setting coins to 3 or 4 keeps
				// it from re-arming on later frames.
				if (heading == 0 && tileMap.length == 0 && world.units[5].length == 0 && coins == 0) {
					coins = 3;
					introStep = 1;
					introDelay = 20;
					introSpeed = 1;
				} else if ((tileMap.length > 0 || world.units[5].length > 0) && coins == 0 && heading != 0) {
					coins = 4;
					introStep = 1;
					introDelay = 20;
					introSpeed = 1;
				}
				if (!paused2) {
					if (GameCanvas.isKeyPressed(65536) || GameCanvas.isTouched(1)) {
						GameCanvas.setState(7);
						return;
					}
					if (GameCanvas.isKeyPressed(131072) || GameCanvas.isTouched(0)) {
						GameCanvas.pushScene(4);
						return;
					}
					// && binds tighter than ||, so the touch area triggers even when itemUsed is
					// not -1.
					if ((itemUsed == -1 && GameCanvas.isKeyPressed(1) || GameCanvas.isTouched(4))) {
						// Skipped at full health so no item is spent. The heal is then capped,
						// e.g. 95 + 90 = 185 becomes 100.
						if (itemCounts[0] > 0 && hero.stats[0] < 100) {
							hero.stats[0] += itemBonus[2][dropRate - 1];
							itemCounts[0]--;
							if (hero.stats[0] > 100) {
								hero.stats[0] = 100;
							}
						}
						itemUsed = 4;
						GameCanvas.hudButtons[itemUsed].offsetX -= 4;
						GameCanvas.hudButtons[itemUsed].offsetY -= 6;
					} else if ((itemUsed == -1 && GameCanvas.isKeyPressed(1024) || GameCanvas.isTouched(6))) {
						if (itemCounts[1] > 0) {
							world.units[3][0].params[4] = 1;
							itemCounts[1]--;
							world.units[3][0].timers[4] = 300;
						}
						itemUsed = 6;
						GameCanvas.hudButtons[itemUsed].offsetX -= 4;
						GameCanvas.hudButtons[itemUsed].offsetY -= 6;
					} else if ((itemUsed == -1 && GameCanvas.isKeyPressed(2048) || GameCanvas.isTouched(5))) {
						// The item is only spent when stats[3] is non-zero. The button still
						// animates either way.
						if ((itemCounts[2] > 0 && hero.stats[3] > 0)) {
							hero.stats[3] = 0;
							itemCounts[2]--;
						}
						itemUsed = 5;
						GameCanvas.hudButtons[itemUsed].offsetX -= 4;
						GameCanvas.hudButtons[itemUsed].offsetY -= 6;
					}
				}
				// The camera offset is taken after actors move, so drawing uses this frame's
				// camera position.
				updateLinkedAll();
				updateUnits();
				updateTraps();
				updateState();
				drawItems();
				updateEffects();
				tickEffects();
				updateActors();
				moveActors();
				GameCanvas.setViewOffset(world.camera.x - world.camera.originX, world.camera.y - world.camera.originY);
				showPortrait(world.getFrameImage(world.camera.centerX(), world.camera.centerY()));
				if ((actionPhase == 0)) {
					advancePaths();
					return;
				}
				break;
			case 1:
				updateActors();
				updateState();
				if (updateScene()) {
					return;
				}
				if (actionType2 != 6 && actionId != 14 && pendingAction2 != 9) {
					hero.moveTo(hero.posX, hero.posY, 0);
					world.camera.tracking = true;
					if (hero.motion != 0) {
						startActionOf(hero, 0, 0);
					}
				}
				if (facing >= 0) {
					activeState = facing;
					facing = -1;
				}
				switch (activeState) {
					case 0:
						GameCanvas.inputEnabled = false;
						// alpha doubles plus one each frame (0, 1, 3, 7, 15), clamped to 10. The
						// fade therefore finishes on the fourth frame, then hands over to state 2.
						if (alpha < 10) {
							alpha += alpha + 1;
							if (alpha >= 10) {
								facing = 2;
								alpha = 10;
								return;
							}
							break;
						}
						facing = 2;
						return;
					case 1:
						switch (layer) {
							// actorState counts down while group 9 is pushed. At 0, every unit
							// gets state 2 and the fade restarts via facing = 0.
							case 1:
								if (actorState > 0) {
									actorState--;
								}
								for (int j = world.units[9].length - 1; j >= 0; j--) {
									Actor unit = world.units[9][j];
									if (unit.kind == 17) {
										unit.push(256 * scale >> 6, 0);
									} else if (unit.kind == 19) {
										unit.push(512 * scale >> 6, MathUtil.randomBetween(0, 500));
									}
									if (actorState == 0) {
										unit.setState(2);
									}
								}
								if (actorState == 0) {
									facing = 0;
									break dispatch;
								}
								break;
							case 2:
								// An empty group jumps straight to 10, so the exit below runs this
								// frame.
								if (world.units[9].length == 0) {
									actorState = 10;
								}
								if (actorState < 10) {
									actorState++;
								}
								GameCanvas.inputEnabled = true;
								for (int j = world.units[9].length - 1; j >= 0; j--) {
									Actor unit = world.units[9][j];
									if (unit.kind == 17) {
										unit.push(-256 * scale >> 6, 0);
									} else if (unit.kind == 19) {
										unit.push(-512 * scale >> 6, MathUtil.randomBetween(0, -500));
										if (actorState == 10) {
											world.removeActor(unit);
										}
									}
								}
								// For action 43 the slide-out is skipped and units of kind 8 and
								// 19 are removed at once.
								if (actionId == 43) {
									actorState = 10;
									for (int j = world.units[9].length - 1; j >= 0; j--) {
										Actor unit = world.units[9][j];
										if (unit.kind == 8 || unit.kind == 19) {
											world.removeActor(unit);
										}
									}
								}
								// Finished: group 9 is emptied and all battle state is cleared
								// before resetMenu restores the previous state.
								if (actorState == 10) {
									world.units[9] = new Actor[0];
									layer = 0;
									activeState = 0;
									resetMenu();
									actionPhase = 0;
									enemy = null;
									actorState = 0;
									switch (actionId) {
										case 5:
											startActionOf(hero, 18, 0);
											paused2 = true;
											break;
										default:
											break;
									}
								}
								break;
							default:
								break;
						}
						return;
					case 2:
						GameCanvas.inputEnabled = false;
						// Advances one line per key release. After the last line, pendingAction2
						// == 2 keeps the dialog open.
						if (menu != null && menu.update() && GameCanvas.isKeyReleased(262176)) {
							if (textIndex < options.length - 1) {
								textIndex++;
								showLine();
								return;
							}
							if (pendingAction2 == 2) {
								return;
							}
							activeState = 1;
							layer = 2;
						}
						break;
					default:
						break;
				}
				break;
			case 3:
				GameCanvas.setState(0);
				return;
			case 4:
				if (GameCanvas.isKeyPressed(131072) || GameCanvas.isTouched(2)) {
					GameCanvas.setState(0);
				}
				dialog.update();
				if (GameCanvas.isKeyPressed(4100)) {
					// Cycles through exactly three options with wrap (0 goes to 2, 2 goes to 0),
					// so options needs at least three entries.
					textIndex = textIndex > 0 ? textIndex - 1 : 2;
					dialog.show(options[textIndex]);
				}
				if (GameCanvas.isKeyPressed(8448)) {
					textIndex = textIndex < 2 ? textIndex + 1 : 0;
					dialog.show(options[textIndex]);
				}
				// Touch areas 7, 8 and 9 map to options 0, 1 and 2.
				for (int i = 7; i <= 9; i++) {
					if (GameCanvas.isTouched(i)) {
						textIndex = i - 7;
						dialog.show(options[textIndex]);
					}
				}
				return;
			case 7:
				switch (GameCanvas.pollChoice()) {
					case -2:
						GameCanvas.setState(0);
						break dispatch;
					case 1:
						GameCanvas.openMenu(2);
						break;
					default:
						break;
				}
				return;
			case 8:
				world.units[3][0].timer++;
				if (world.units[3][0].timer > 50 && GameCanvas.isKeyPressed(262176)) {
					GameCanvas.openMenu(2);
				}
				return;
			case 9:
				if (GameCanvas.isKeyPressed(262176)) {
					return;
				}
				break;
			case 11:
				// cursor is a countdown. When it runs out, the hero is treated as defeated without
				// any input.
				if (cursor > 0) {
					cursor--;
				} else {
					world.units[3][0].stats[0] = 100;
					markDefeated();
					GameCanvas.pushScene(3);
				}
				if (GameCanvas.isKeyPressed(65536) || GameCanvas.isTouched(0) || GameCanvas.isKeyPressed(262176)) {
					// Queues transition kind 1 through lastEvent. It is opened at the top of the
					// next frame, not here.
					if (GameCanvas.getIndex(0, 4) >= 0) {
						lastEvent = 1;
						moveX = 0;
					} else {
						GameCanvas.pendingState = 0;
						GameCanvas.resetGame();
						resetEntity(hero);
					}
				} else if (GameCanvas.isKeyPressed(131072) || GameCanvas.isTouched(1)) {
					world.units[3][0].stats[0] = 100;
					markDefeated();
					GameCanvas.pushScene(3);
				}
				break;
			default:
				break;
		}
	}

	private void resetMenu() {
		int arg0;
		if (menu == null) return;
		if ((actionPhase == 4 || actionPhase == 5)) {
			actionPhase = 0;
		}
		if (actionId == 61) {
			textIndex = 0;
			options = null;
			menu = null;
			imgSelect = null;
			// Score is 100 - hitCount, floored at 0, and kept only if above the stored best.
			// Example: hitCount 30 gives 70, and a saved 80 stays 80.
			arg0 = Math.max(100 - hitCount, 0);
			GameCanvas.saveValue(56 + getCountdown(), Math.max(arg0, GameCanvas.loadValue(56 + getCountdown())));
			GameCanvas.save(1);
			hitCount = 0;
			GameCanvas.pushScene(8);
			GameCanvas.hudButtons[0].visible = false;
		} else {

			if (paused) {
				switch (actionId) {
					case 17:
						pendingAction2 = 3;
						// dialogTexts and flags grow together so each queued text has its flag at
						// the same index.
						dialogTexts = ArrayUtil.extend(dialogTexts, dialogTexts.length, 1);
						dialogTexts[dialogTexts.length - 1] = animNames[1];
						flags = ArrayUtil.extend(flags, flags.length, 1);
						flags[flags.length - 1] = 62;
						// Reward is +3, capped at 99. Example: 98 becomes 101, then 99.
						if (itemCounts[1] < 100) {
							itemCounts[1] += 3;
							if (itemCounts[1] > 99) {
								itemCounts[1] = 99;
							}
						}
						itemKind = 1;
						break;
					case 30:
						pendingAction2 = 3;
						dialogTexts = ArrayUtil.extend(dialogTexts, dialogTexts.length, 1);
						dialogTexts[dialogTexts.length - 1] = animNames[2];
						flags = ArrayUtil.extend(flags, flags.length, 1);
						flags[flags.length - 1] = 62;
						if (itemCounts[2] < 100) {
							itemCounts[2] += 3;
							if (itemCounts[2] > 99) {
								itemCounts[2] = 99;
							}
						}
						itemKind = 2;
						break;
					case 11:
					case 28:
					case 45:
					case 57:
						pendingAction2 = 3;
						dialogTexts = ArrayUtil.extend(dialogTexts, dialogTexts.length, 1);
						dialogTexts[dialogTexts.length - 1] = animNames[8];
						flags = ArrayUtil.extend(flags, flags.length, 1);
						flags[flags.length - 1] = 62;
						break;
					default:
						break;
				}
			}
			paused = false;
			textIndex = 0;
			options = null;
			menu = null;
			// State 5 with a pending state keeps control. Returning here leaves images and
			// faceIndex actions untouched.
			if ((GameCanvas.state == 5 && GameCanvas.pendingState != 0)) {
				return;
			}
			if ((pendingAction2 == 9 && actionType == 5)) {
				world.units[3][0].stats[0] = 100;
				markDefeated();
				GameCanvas.pushScene(3);
				sprite = null;
				return;
			}
			// faceIndexA of -1 means return to the state that was active before.
			GameCanvas.setState(((faceIndexA == -1) ? GameCanvas.lastState : faceIndexA));
			if ((faceIndexB != -1)) {
				startActionOf(world.units[3][0], faceIndexB, 0);
			}
			if ((faceIndexC != -1)) {
				// Values of 100 or more are offset by 100 before being used as a map index.
				if ((faceIndexC >= 100)) {
					faceIndexC -= 100;
				}
				startActionOf(world.units[3][0], 0, 0);
				startMapChange(faceIndexC);
			}
			bgImage = (sprite = (hudImage = (cursorImage = (imgSelect = (effectImage = null)))));
			alpha = 0;
			// Each of the three counts below 2 is topped up by 2. Only when all are at least 2 is
			// the refusal text queued instead.
			if ((pendingAction2 == 6)) {

				if (itemCounts[0] < 2 || itemCounts[2] < 2 || itemCounts[1] < 2) {
					pendingAction2 = 3;
					if (itemCounts[0] < 2) {
						itemCounts[0] += 2;
					}
					if (itemCounts[2] < 2) {
						itemCounts[2] += 2;
					}
					if (itemCounts[1] < 2) {
						itemCounts[1] += 2;
					}
					dialogTexts = ArrayUtil.extend(dialogTexts, dialogTexts.length, 1);
					dialogTexts[dialogTexts.length - 1] = "免费获得疾风丹x2";
					flags = ArrayUtil.extend(flags, flags.length, 1);
					flags[flags.length - 1] = 62;
					dialogTexts = ArrayUtil.extend(dialogTexts, dialogTexts.length, 1);
					dialogTexts[dialogTexts.length - 1] = "解毒丹x2";
					flags = ArrayUtil.extend(flags, flags.length, 1);
					flags[flags.length - 1] = 62;
					dialogTexts = ArrayUtil.extend(dialogTexts, dialogTexts.length, 1);
					dialogTexts[dialogTexts.length - 1] = "补血丹x2";
				} else {
					dialogTexts = ArrayUtil.extend(dialogTexts, dialogTexts.length, 1);
					dialogTexts[dialogTexts.length - 1] = "用完才可以再领。";
				}
				// This flag pairs with the last text from either branch, keeping both arrays the
				// same length.
				flags = ArrayUtil.extend(flags, flags.length, 1);
				flags[flags.length - 1] = 62;
			}
		}
	}

	private void allocFlags() {
		// flagGrid mirrors linkTable's shape, so findIndex results index both.
		flagGrid = new byte[linkTable.length][];
		for (int i = 0; i < linkTable.length; i++) {
			flagGrid[i] = new byte[linkTable[i].length];
		}
	}

	/**
	 * Returns the first matching position. A value not in the row maps to 0, so unknown values
	 * share slot 0.
	 */
	private static int findIndex(int row, int value) {
		byte[] values = linkTable[row];
		int result = -1;
		for (int i = 0; i < values.length; i++) {
			if ((value == values[i])) {
				result = i;
				break;
			}
		}
		if (result == -1) {
			return 0;
		}
		return result;
	}

	private int getFlag(Actor actor) {
		// Only the low 6 bits of actionIndex identify the entry.
		int p1 = phase, p2 = actor.actionIndex & 0x3f;
		return flagGrid[p1][findIndex(p1, p2)];
	}

	private void setFlag(int row, int value, int flag) {
		int index = findIndex(row, value);
		flagGrid[row][index] = (byte) flag;
	}

	private void refreshFlag(Actor actor) {
		int p1 = phase, p2 = actor.actionIndex & 0x3f;
		int f = flagGrid[phase][findIndex(p1, p2)];
		// Flag 0 hides the actor. Any other flag selects frame f + 4, and drawMode is 1 only for
		// flag 1.
		if ((f == 0)) {
			actor.visible = false;
			return;
		}
		actor.visible = (true);
		actor.setFrame(f + 4, 0);
		actor.drawMode = (byte) ((f == 1) ? 1 : 2);
	}

	// Record layout: [2] = type, [3] = stage, type-specific fields, pair count, (row, value, flag) pairs, optional chase x/y
	private void loadAction(int id) {
		actionId = (byte) id;
		// These ids set paused, and resetMenu then queues their reward text and items.
		if ((actionId == 11 || actionId == 17 || actionId == 28 || actionId == 30 || actionId == 45 || actionId == 57)) {
			paused = true;
		}
		int[] array = spriteFrames[id][0];
		// Entries 0 and 1 of the record are not read here. The byte casts keep only values in
		// -128..127 intact.
		int key = 2;
		actionType2 = (byte) array[key++];
		actionStage = (byte) array[key++];
		switch (actionType2) {
			case 9:
				actionTicks = 1;
				break;
			case 8:
				actionTicks = (byte) array[key++];
				break;
			case 6:
				actionParam = (byte) array[key++];
				actionTicks = (byte) array[key++];
				actionCount = 0;
				break;
			case 4:
				actionParam = (byte) array[key++];
				actionTicks = (byte) array[key++];
				actionCount = 0;
				break;
			case 2:
				bonusFlag = (byte) array[key++];
				actionParam = (byte) array[key++];
				actionTicks = (byte) array[key++];
				actionCount = 0;
				break;
			case 5:
				actionParam = (byte) array[key++];
				break;
			case 7:
				actionParam = (byte) array[key++];
				break;
			case 3:
				exitCode = (byte) array[key++];
				break;
			case 1:
				chaseFlag = (byte) array[key++];
				break;
			default:
				break;
		}
		int[][] pairs = new int[array[key++]][3];
		for (int i = 0; i < pairs.length; i++) {
			pairs[i][0] = array[key++];
			pairs[i][1] = array[key++];
			pairs[i][2] = array[key++];
		}
		// Values left after the pairs are chase x and y.
		if ((array.length > key)) {
			chaseX = (byte) array[key++];
			chaseY = (byte) array[key];
			Actor slot = world.sharedSlots[5];
			world.place(slot.group, slot);
			slot.visible = (false);
		}
		// Flags are written only after the whole record is parsed, so pairs never see a
		// half-loaded action.
		for (int i = 0; i < pairs.length; i++) {
			setFlag(pairs[i][0], pairs[i][1], pairs[i][2]);
		}
		for (int i = world.units[7].length - 1; i >= 0; i--) {
			Actor unit;
			// Only units with category 5 or above are remapped, and only those whose value matches
			// a pair are redrawn.
			if (((unit = world.units[7][i]).category >= 5)) {
				unit.actionIndex = (byte) remapType(unit.actionIndex);
				for (int k = 0; k < pairs.length; k++) {
					if ((((unit.actionIndex & 0x3f) == pairs[k][1]))) {
						refreshFlag(unit);
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns the smallest listed id above actionId (gap under 100), or -1 if none. Example: code
	 * 4 with actionId 20 gives 23.
	 */
	private int pickTarget(int code) {
		int[] array = actionMaps[code & 0x3f];
		if ((actionId == -1)) {
			return 0;
		}
		int result = 100, v = -1;
		for (int i = 0; i < array.length; i++) {
			if ((array[i] - actionId > 0 && array[i] - actionId < result)) {
				result = array[i] - actionId;
				v = array[i];
			}
		}
		return v;
	}

	/**
	 * Chase state is cleared before the new record can set chaseX and chaseY.
	 */
	private void startAction(int id) {
		clearChase();
		pendingAction2 = 0;
		loadAction(id);
		GameCanvas.setState(1);
		attachChildren();
		startActionOf(world.units[3][0], 0, 0);
	}

	private boolean runPendingAction() {
		if (cameraTarget == null) return false;
		clearChase();
		// The record must load from the target's current index before pickTarget replaces it with
		// the next one.
		loadAction(cameraTarget.actionIndex & 0x3f);
		GameCanvas.setState(1);
		cameraTarget.actionIndex = (byte) pickTarget(cameraTarget.params[0]);
		attachChildren();
		if (((cameraTarget.child != null))) {
			world.removeFromGroup(cameraTarget.child.group, cameraTarget.child);
			cameraTarget.child = null;
		}
		// -1 means no later action, so no sprite lookup is made.
		if ((cameraTarget.actionIndex != -1)) {
			cameraTarget.setSprite(spriteFrames[cameraTarget.actionIndex][0][0]);
		}
		if ((cameraTarget.variant == 2)) {
			actionPhase = 4;
		} else if ((cameraTarget.variant == 6)) {
			actionPhase = 5;
		}
		hintState = cameraTarget.params[0];
		if ((hintState & 0x3f) == 4) {
			world.units[3][0].stats[0] = 100;
			for (int j = 0; j < world.units[1].length; j++) {
				Actor unit;
				if (((unit = world.units[1][j]).kind == 16)) {
					turnIfBlocked(unit, 2, world.units[3][0]);
				}
			}
		}
		startActionOf(world.units[3][0], 0, 0);
		cameraTarget = null;
		return true;
	}

	/**
	 * Returns 5 if a target is already pending, 3 or 4 for special hits, and 2 otherwise. Only
	 * kind-5 targets with bit 7 of params[0] set are considered.
	 */
	private int scanForTrigger(Actor actor, boolean probe, int range) {
		byte[] array;
		if (((array = world.findTargets(actor, range, world.units[7], 1, -1, probe, false)).length > 0)) {
			for (int j = array.length - 1; j >= 0; j--) {
				if (cameraTarget != null) return 5;
				Actor target = world.units[7][array[j]];
				byte code = target.params[0];
				if ((target.kind == 5 && (code >> 7 & 0x1) != 0)) {
					// In stage 1 the target holding the next action id is claimed, even when
					// probing. Probing only skips resetPending.
					if (actionStage == 1 && target.actionIndex == actionId + 1) {
						if (!probe) {
							resetPending();
						}
						pendingAction2 = 0;
						cameraTarget = target;
						return 2;
					}
					if ((actionStage == 0 && target.params[0] == hintState)) {
						if (actor.kind == 4 || actor.kind == 8 || actor.kind == 9 || actor.kind == 10) {
							for (int k = 0; k < world.units[1].length; k++) {
								Actor unit;
								if (((unit = world.units[1][k]).kind == 16)) {
									turnIfBlocked(unit, 2, world.units[3][0]);
									break;
								}
							}
							return 3;
						}
					} else if ((code & 0x3f) == 8 || (code & 0x3f) == 9 || (code & 0x3f) == 10) {
						// Probing never starts these actions.
						if (probe) return 2;
						switch (code & 0x3f) {
							case 10:
								// Code 10 is ignored while actionId is 50 to 54.
								if (actionId >= 50 && actionId < 55) {
									cameraTarget = null;
									return 2;
								}
								pendingAction2 = 6;
								pendingAction = 98;
								break;
							case 8:
								pendingAction2 = 5;
								pendingAction = 101;
								break;
							case 9:
								pendingAction2 = 5;
								pendingAction = 100;
								break;
							default:
								break;
						}
						if ((pendingAction2 == 5 || pendingAction2 == 6)) {
							cameraTarget = null;
							return 4;
						}
					}
				}
			}
		}
		return 2;
	}
}
