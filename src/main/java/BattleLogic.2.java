import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleLogic implements Updatable,Constants, Drawable {
    private byte actionPhase = 0;
    public Dialog menu;
    public Dialog[] dialogs;
    public Dialog dialog;
    private int phase = 1;
    public static String[] animNames;
    public static String[] dialogTexts;
    public byte[] flags;
    public int hitCount=0;
    /**
     * * binds tighter than >>, so this is (50*unitScale)>>6. For example, unitScale 64 gives 50.
     */
    public static final int ICON_SIZE=50*Constants.unitScale>>6;
    /**
     * randomInRange runs once when the class loads, so this height is fixed for the whole run. The
     * same holds for iconSize.
     */
    public static final int BUTTON_H=MathUtil.randomInRange(4,500)*Constants.unitScale>>6;
    public static final int panelWidth=9*GameCanvas.screenWidth/10;
    public static final int panelHeight=11*(GameCanvas.screenHeight-ROW_H)/12;
    public static final int PANEL_H=panelWidth/12;
    public static final int rowHeight=panelHeight/10;
    public static final int halfHeight=panelWidth>>1;
    public static final int LEFT_Y=centerX2;
    public static final int screenWidth=GameCanvas.screenWidth;
    public ImageBank dialogPanel;
    public static final int iconSize=(ArrayUtil.baseSize*MathUtil.randomInRange(2,500))>>6;
    public int cursor;
    public int textIndex= 0;
    public String[] options=null;
    public int faceIndexA=-1;
    public int faceIndexB=-1;
    public int faceIndexC=-1;
    public int lastTick,elapsed;
    private byte pendingAction2=0;
    public Image bgImage;
    public Image sprite;
    public Image hudImage;
    public Image cursorImage;
    public Image imgSelect;
    public Image imgArrow;
    public Image imgGlow;
    private byte actorState = 0;
    public byte textStyle;
    public byte facing=(byte)-1;
    public byte showText=1;
    public Image effectImage;
    public byte alpha=0;
    public byte layer;
    public Actor focus;
    public int lastMapIndex;
    public int offsetY;
    public int viewRows;
    public short[][] tileMap;
    private static int maxActors=0;
    private static int moveFlag=0;
    private static int moveOffset=0;
    public boolean dirty=false;
    private byte autoTalk=0;
    public int pendingAction;
    public World world = null;
    public static int activeCount=0;
    public static byte activeRanged=0;
    private byte busy;
    private Actor hero;
    private Actor enemy;
    private byte actionType;
    private byte effectsEnabled;
    private byte chaseFlag;
    private byte chaseX;
    private byte chaseY;
    private short keyCode;
    private short keyCooldown;
    private byte actionId;
    private byte actionType2;
    private byte actionStage;

    /**
     * Modes 6, 9, 10, 12 and 13 do nothing each frame.
     */
    public final void update() {
      switch (GameCanvas.screenMode){
        case 0:
            if (this.actionId== 10){
              effectsEnabled=1;
            }
            if(GameCanvas.pendingCommand== 5){
                Image[] old = dialogPanel.images;
                dialogPanel.images = new Image[2];
                // The old panel must hold at least two images, or arraycopy throws. Only the first
                // two are kept.
                System.arraycopy(old, 0, dialogPanel.images, 0,  2);
                options=null;
                textIndex= 0;
                dialog=null;
                GameCanvas.setNextScreen(7) ;
                GameCanvas.needsRedraw = true;
                pendingAction2 = 7;
                pendingAction = 99;
                GameCanvas.setMode(1) ;
                world.groups[3][0].stats[0] = world.groups[3][0].stats[2] = 100;
            }else if(GameCanvas.pendingCommand== 4){
                Image[] old = dialogPanel.images;
                dialogPanel.images = new Image[2];
                System.arraycopy(old, 0, dialogPanel.images, 0,  2);
                GameCanvas.reset() ;
                // Every loadImage and buildButtons call in this file sits between openPak and
                // closePak of main.pak.
                ArrayUtil.openPak("/main.pak");
                buildButtons() ;
                textIndex= 0;
                dialog.clear() ;
                dialogs =new Dialog[0];
                ArrayUtil.closePak();
            }else if(GameCanvas.pendingCommand== 7) {
                GameCanvas.reset() ;
                ArrayUtil.openPak("/main.pak");
                buildButtons() ;
                ArrayUtil.closePak();
            }else if(GameCanvas.pendingCommand== 1) {
                GameCanvas.needsRedraw = true;
            }else if(GameCanvas.pendingCommand== 10||GameCanvas.pendingCommand== 11||GameCanvas.pendingCommand== 12||GameCanvas.pendingCommand== 13){
                ArrayUtil.openPak("/main.pak");
                buildButtons() ;
                ArrayUtil.closePak();
            }else if(  GameCanvas.pendingCommand== 3&& GameCanvas.history.length==3) {
                GameCanvas.release() ;
                ArrayUtil.openPak("/main.pak");
                buildButtons() ;
                ArrayUtil.closePak();
            }
            else {
                 GameCanvas.needsRedraw = true;
            }
            applyModeTabs() ;
            break;

        case 1:
            runTalk() ;
            break;

        case 3:
            enterMap(phase) ;
            break;

        case 4:
            setupDialog() ;
            break;
        case 6:
            break;
        case 7:
            GameCanvas.release() ;
            GameCanvas.setScreen(2,  -1,  -1) ;
            break;

        case 9:
            break;

        case 10:
        case 12:
        case 13:
            break;

        case 11:
        {
            GameCanvas.release() ;
            ArrayUtil.openPak("/main.pak");
            ImageLoader loaderB =  new ImageLoader(ImageLoader.typeB, ArrayUtil.loadImage(58));
            ImageLoader loaderC =  new ImageLoader(ImageLoader.typeC, ArrayUtil.loadImage(59));
            ImageLoader loaderA= new ImageLoader(ImageLoader.typeA, ArrayUtil.loadImage(60));
            GameCanvas.drawImage(loaderB, loaderB.image.getWidth() ,loaderB.image.getHeight() ,0,0,GameCanvas.screenWidth,GameCanvas.screenHeight, Graphics.BOTTOM|Graphics.LEFT) ;
            GameCanvas.drawImage(loaderC, loaderC.image.getWidth() ,loaderC.image.getHeight() ,0,0,GameCanvas.screenWidth,GameCanvas.screenHeight, Graphics.BOTTOM|Graphics.RIGHT) ;
            this.cursor = 200;
            GameCanvas.drawImage(loaderA, loaderA.image.getWidth() ,loaderA.image.getHeight() ,0,0,GameCanvas.screenWidth,GameCanvas.screenHeight, Graphics.HCENTER|Graphics.VCENTER) ;
            break;
        }
      }
    }

    private void runTalk() {
        int mode=0;
        textIndex= 0;
        // Talk ids 44 and 5 switch on automatic advance.
        switch (actionId ){
        case 44:
            autoTalk=1;
            break;
        case 5:
            autoTalk=1;
        default:
        }
        switch (pendingAction2){
        case 0:
          options=ArrayUtil.split(ArrayUtil.toText(ArrayUtil.loadTalk("/talk.pak", actionId)),'`' );
          break;
        case 1:
          options=ArrayUtil.split(ArrayUtil.toText(ArrayUtil.loadTalk("/OhterTalk.pak", spriteFrames[actionId][0][1])),'`' );
          break;
        case 2:
          options=ArrayUtil.split(ArrayUtil.toText(ArrayUtil.loadTalk("/talk.pak",  actionType)),'`' );
          mode= 1;
          break;
        case 3:
          mode= 2;
          break;
        case 4:
          options=ArrayUtil.split(ArrayUtil.toText(ArrayUtil.loadTalk("/talk.pak", actionType)),'`' );
          break;
        case 5:
        case 6:
        case 7:
          options=ArrayUtil.split(ArrayUtil.toText(ArrayUtil.loadTalk("/talk.pak", pendingAction)),'`' );
          break;
        case 8:
          options=ArrayUtil.split(ArrayUtil.toText(ArrayUtil.loadTalk("/talk.pak", actionId)),'`' );
          menu=new Dialog(0,  GameCanvas.screenWidth,  GameCanvas.screenHeight, -1, -16776961,  (-16777216), 0);
          // Cases 8 and 9 build their own dialog and return before any script header is parsed.
          menu.scale= 256;
          menu.setText(options[textIndex]) ;
          menu.colors=new int[]{0,0,4100,8448};
          return;
        case 9:
          options=ArrayUtil.split(ArrayUtil.toText(ArrayUtil.loadTalk("/talk.pak", 103+actionType)),'`' );
          menu=new Dialog(1,  screenWidth-10,  iconSize, -1, -16776961,  0, 0);
          menu.scale= 256;
          ArrayUtil.openPak("/main.pak");
          this.sprite= ArrayUtil.loadImage(40);
          ArrayUtil.closePak();
          showLine() ;
          faceIndexA=-1;
          faceIndexB=-1;
          faceIndexC=-1;
          return;
        default:
        }
        options[textIndex].trim();
        if(mode==0){
           menu=new Dialog(1,  screenWidth-10,  iconSize, -1, -16776961,  0, 0);
           menu.scale= 256;
        }else if(mode==1) {
           // Modes 1 and 2 show a single line and return before the header, portraits and actors
           // are read.
           menu=new Dialog(1, halfHeight, 1, -1, -16776961,  (-16777216), 5);
           menu.scale= 256;
          menu.setText(options[textIndex]) ;
          return;
        }else if(mode==2) {
           menu=new Dialog(1, halfHeight, 1, -1, -16776961,  (-16777216), 5);
           menu.scale= 256;
          menu.setText("abc") ;
          return;
        }
        // script header: three face indices, plus a target tile when the third is 100 or more
        this.faceIndexA= Integer. valueOf(options[textIndex++]).intValue();
        this.faceIndexB= Integer. valueOf(options[textIndex++]).intValue();
        this.faceIndexC= Integer. valueOf(options[textIndex++]).intValue();
        if(this.faceIndexC>= 100){
            // These hold a tile column and row. enterMap uses them only when no entrance leads
            // back to the previous map, then sets both to -1.
            this.lastTick= Integer. valueOf(options[textIndex++]).intValue();
            this.elapsed= Integer. valueOf(options[textIndex++]).intValue();
        }
        // the next line lists the portraits this talk needs
        ArrayUtil.openPak("/main.pak");
        int ssc6;
        // Each letter loads one portrait image; letters not listed are ignored. 'r' and 'l' share
        // one image.
        for (int k= 0; k < options[textIndex].length(); k++){
            ssc6 = options[textIndex].charAt(k);
            switch (ssc6) {
            case 'H':
                {
                this.bgImage= ArrayUtil.loadImage(41);
                continue;
                }
            case 'K':
                {
                this.hudImage= ArrayUtil.loadImage(42);
                continue;
                }
            case 'L':
                {
                this.cursorImage= ArrayUtil.loadImage(43);
                continue;
                }
            case 'r':
            case 'l':
                {
                this.imgSelect= ArrayUtil.loadImage(44);
                continue;
                }
            case 'F':
                {
                this.imgArrow= ArrayUtil.loadImage(45);
                continue;
                }
            case 'D':
                {
                this.imgGlow= ArrayUtil.loadImage(54);
                continue;
                }
            case 'S':
                {
                this.sprite= ArrayUtil.loadImage(40);
                continue;
                }
            default:
            }

        }
        ArrayUtil.closePak();
        // Skips the portrait-letter line and the entry after it, so the actor-letter line must sit
        // two entries further on.
        textIndex+= 2;
        // the following line lists the actors to place next to the player
        Actor actor=world.groups[3][0];
        // 'K' places template 19 and 'S' template 17 beside the player. Any other letter is
        // skipped.
        for (int k= 0; k < options[textIndex].length(); k++){
            ssc6 = options[textIndex].charAt(k);
            switch (ssc6) {
            case 'K':
                {
                placeActor(actor,  19);
                continue;
                }
            case 'S':
                {
                placeActor(actor,  17);
                continue;
                }
            default:
                continue;
            }

        }

        // Another skip of two leaves textIndex on the first spoken line that showLine reads.
        textIndex+= 2;
        showLine() ;
    }

    private void placeActor(Actor actor, int frameKind) {
        Actor other=world.templates[frameKind].create();
        if(actor.dir == 6)
           actor.setState(2) ;
        switch (frameKind ){
        case 17:
            other.setPosition(actor.x,  actor.y,0);
            other.setState(2) ;
            break;
        case 19:
            other.setPosition(actor.x, actor.y,0);
        default:
        }


        this.actorState= 10;
        this.world.addActor(other.slot,other);
        this.facing=1;
        this.layer= 1;
        this.actionPhase=2;
        // enemy keeps only the last placed actor when a script places several.
        enemy=other;
    }

    private void showPortrait(Image image) {
        this.showText=0;
        this.effectImage= image;
         textStyle= 0;
        this.alpha=0;
        // A portrait marker is followed by its text entry, so each such line uses two entries of
        // the script.
        String text=options[++textIndex];
        this.menu.setText(text) ;
    }

    private void showLine() {
        // An empty entry makes charAt(0) throw StringIndexOutOfBoundsException. Any first
        // character not listed shows the entry itself as text. No case handles 'r', so a line
        // starting with it is shown as it stands.
        switch (options[textIndex].charAt(0) ){
        default:
            this.effectImage=null;
             textStyle= 2;
            this.menu.setText(options[textIndex]) ;
            menu.textWidth=screenWidth-10;
            return;

        case 'S':
            showPortrait(sprite) ;
            return;

        case 'K':
            showPortrait(hudImage) ;
            return;

        case 'L':
            showPortrait(cursorImage) ;
            return;

        case 'F':
            showPortrait(imgArrow);
            return;

        case 'D':
            showPortrait(imgGlow) ;
            return;

        case 'l':
            showPortrait(imgSelect) ;
            return;

        case 'H':
            showPortrait(bgImage) ;
            // Only this portrait keeps the text shown; the other markers hide it.
            this.showText=1;
            return;

        case '5':
            this.effectImage= null;
             textStyle= 2;
            menu.textWidth=screenWidth-10;
            this.menu.setText(options[++textIndex]) ;
            return;

        case 'C':
            this.effectImage= null;
             textStyle= 2;
            // The speaker label is prepended here, and the entry after the marker holds the spoken
            // text.
            String text1 = "\u8f66\u592b \uff1a " + options[++textIndex];
            menu.textWidth=screenWidth-10;
            this.menu.setText(text1) ;
            return;

        case 'B':
            this.effectImage= null;
            menu.textWidth=screenWidth-10;
             textStyle= 2;
            String text2 = "\u767e\u59d3 \uff1a " + options[++textIndex];
            
            this.menu.setText(text2) ;
            return;

        case 'M':
            this.effectImage= null;
             textStyle= 2;
            String text3 = "\u8001\u5976\u5976 \uff1a " + options[++textIndex];
            menu.textWidth=screenWidth-10;
            this.menu.setText(text3) ;
            return;

        case 'Z':
            this.effectImage= null;
             textStyle= 2;
            String text4 = "\u767d\u83b2\u6559\u4f17 \uff1a " + options[++textIndex];
            menu.textWidth=screenWidth-10;
            this.menu.setText(text4) ;
            return;

        case 'G':
            this.effectImage= null;
             textStyle= 2;
            String text5 = "\u5c0f\u8273 \uff1a" + options[++textIndex];
            menu.textWidth=screenWidth-10;
            this.menu.setText(text5) ;
            return;

        case 'J':
            this.effectImage= null;
             textStyle= 2;
            String text6 = "\u59dc\u4e09 \uff1a" + options[++textIndex];
            menu.textWidth=screenWidth-10;
            this.menu.setText(text6) ;
            return;

        }

    }

    private void resetTalk() {
        this.enemy=null;
        this.hero=null;
        this.actionPhase=0;
        this.activeCount=0;
        this.activeRanged=0;
        this.busy=0;
    }

    private void enterMap(int mapIndex) {
        short[][] audioLayout=world.loadMap(mapIndex,GameCanvas.scrolling?50:0,100);
        tileMap=null;
        // An empty wave table makes advancePaths stop spawning until another one is set.
        tileMap=new short[0][0];
        moveFlag=1073741823;
        moveOffset=1073741823;
    maxActors=127;
    resetTalk();
    if(focus!=null){
    int j2=0;
      // The carried player and its first child must both be re-added to the new map's world.
      world.addActor(focus.slot, this.focus);
      world.addActor(focus.children[0].slot, this.focus.children[0]);
      applyFrame(focus, 0, 0);
      focus.stats[3]=0;
    // arrive at the entrance that leads back to the previous map, else at the stored tile
    for (int k= (audioLayout.length-1); k>= 0; k--){
        // The first matching row counting down from the end wins: an entrance (type 5) whose
        // target field equals the map just left. Its column and row become a tile centre in 1/64
        // units. For example, tileW 16 and column 3 give (48+8)<<6 = 3584.
        if (audioLayout[k][0] == 5&& audioLayout[k][4] ==(baseType((byte)lastMapIndex)) ){
            focus.moveTo(((audioLayout[k][1]*world.tileW)+(world.tileW>>1))<<6,((audioLayout[k][2]*world.tileH)+(world.tileH>>1))<<6);
          focus=null;
          j2= 1;
          break;
        }
        // This fallback runs only at k==0 and only if no entrance matched, and uses the tile
        // stored from a script header. With an empty layout the loop never runs, so focus keeps
        // its old position and stays set.
        if(j2== 0&&k==0){
          focus.moveTo((lastTick*world.tileW+(world.tileW>>1))<<6, (elapsed*world.tileH+(world.tileH>>1))<<6);
          focus.target=null;
          focus=null;
        }
    }
    lastTick=-1;
    elapsed=-1;
    }else{
      Actor actor;
    actor = world.templates[0].create() ;
    // A fresh player is placed at the keyCode/keyCooldown tile in slot 3, the slot other code
    // reads as the player.
    actor.setPos((keyCode*world.tileW)+(actor.getWidth() >>1), (keyCooldown*world.tileH)+(actor.getHeight() >>1)) ;
    actor.slot=3;
    world.addActor(actor.slot, actor);
    applyLevelStats(actor) ;
    actor.target=null;}
    world.refresh() ;
    world.camera.setPosition(0,0);
    world.camera.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
    // Half the screen in tiles plus one. For example, width 240 and tileW 16 give 8, so the window
    // built below is 17 columns wide.
    offsetY=(GameCanvas.screenWidth>>1)/world.tileW+1;
    viewRows=(GameCanvas.screenHeight>>1)/world.tileH+1;
    world.setTileMap(audioLayout,
            (offsetY<<1)+1,(viewRows<<1)+1);
    moveAllPaths(world.visibleTiles(GameCanvas.screenWidth>>1,  GameCanvas.screenHeight>>1,  offsetY, viewRows));
    world.camera.focusOn(world.groups[3][0].x,  world.groups[3][0].y,  100,  100) ;

    }

    private void startMapChange(int mapIndex) {
        // Holding the player in focus makes enterMap re-add this actor instead of creating a new
        // one from template 0.
        this.focus=world.groups[3][0];
        // The map being left is kept so enterMap can find the entrance that leads back to it.
        this.lastMapIndex=this.phase;
        this.phase=mapIndex;
        GameCanvas.setOverlay(3);
        if(actionType2==1){
            this.chaseFlag= (byte)0;
                this.actionStage= 1;
        }
    }

    private void collectNearby(Actor actor ) {
        byte[] idString=world.scanNearby(actor,0,world.groups[7],0,-1,true, true);
    if(idString.length> 0){
      Actor other;
      int index;
        for (int k= 0; k< idString.length; k++){
          other=world.groups[7][idString[k]];
          // The first nearby actor with mode below 5 or an unset flag ends the whole scan, not
          // just that actor's turn.
          if(other.mode< 5){
            return;
        }
        // The low six bits give a flag slot from 0 to 63 within the current phase.
        index=other.data&0x3f;
    if(getFlag(other)== 0){
            return;
    }
    // a door is entered only while the key matching its direction is held
    if(other.type== 5&&(other.data>>7)== 0){
      boolean likeCheck= false;
    switch (other.dir ){
        case 0:
            if(GameCanvas.keyDown(4100))
              likeCheck= true;
            break;
        case 2:
            if(GameCanvas.keyDown(32832))
              likeCheck= true;
            break;
        case 4:
            if(GameCanvas.keyDown(8448))
              likeCheck= true;
            break;
        case 6:
            if(GameCanvas.keyDown(16400))
              likeCheck= true;
            break;
        default:
        }

        if(likeCheck){
            clearChase() ;
              // The door's flag is set before the map change starts, while phase still names the
              // map being left.
              setFlag(this.phase, index, 1);
                startMapChange(other.data) ;
        }
  }
}
}

}

    private void clearChase() {
        // -1 in both coordinates means no target is marked, so there is nothing to remove.
        if(this.chaseX== -1&&this.chaseY== -1)
          return;
        for (int k=world.groups[7].length-1; k>=0; k--){
          Actor actor;
          actor=world.groups[7][k];
            if(actor.mode!= 0)
              continue;
            this.world.removeActor(actor.slot,actor);
            this.chaseX= -1;
            this.chaseY= -1;
      }
    }

    private void moveActors() {
      int rty1;
    Actor player=world.groups[3][0];
    Actor actor;
    int rx2;
    int ry2;
    int rx1;
    for (int k= world.groups[7].length-1; k>= 0; k--){
      actor=world.groups[7][k];
      switch (actor.type ){
      // Type-1 actors in this group are never animated here.
      case 1:
            continue;
      case 5:
        switch (actor.mode ){
        // Only mode-0 type-5 actors with data 0 act as the target marker. They move only while
        // chaseX/chaseY name a tile.
        case 0:
            if(actor.data != 0)
                continue;
            rx1= (this.chaseX*world.tileW+(world.tileW>>1));
            rty1= (this.chaseY*world.tileH+(world.tileH>>1));
            if(this.chaseX!= -1){
              int cam_width;
                int tryy;
              int int_cam_x_plus_width;
            rx2= (this.chaseX*world.tileW+(world.tileW>>1))-player.x;
            ry2= (this.chaseY*world.tileH+(world.tileH>>1))-player.y;
            int_cam_x_plus_width=world.camera.x+world.camera.width;
            cam_width=world.camera.x;
            tryy=((clipTable[phase][0]+
                clipTable[phase][1])>>1)*world.tileW;
            // keep the marker on screen, pointing towards the target tile
            if(rx2 > 0){
              int trx=((chaseX*world.tileW)-int_cam_x_plus_width);
              if(trx > 0){
                actor.setPos(int_cam_x_plus_width-actor.getWidth() ,  tryy);
                if(actor.dirIndex!= 2)
                  actor.setAnim(actor.mode, 2) ;
              }
              else{
              actor.setPos((this.chaseX*world.tileW+(world.tileW>>1)), tryy);
              if(ry2 > 0){
                if(actor.dirIndex!= 3)
                  actor.setAnim(actor.mode, 3) ;
              }
              else if(actor.dirIndex!= 1)
                actor.setAnim(actor.mode, 1) ;
              }
            } else {
              int trx=(chaseX*world.tileW)-cam_width;
              if(trx < 0){
                actor.setPos(cam_width+actor.getWidth() ,  tryy);
                if(actor.dirIndex!= 0)
                  actor.setAnim(actor.mode, 0) ;
              } else{
                actor.setPos((this.chaseX*world.tileW+(world.tileW>>1)), tryy);
                if(ry2 > 0){
                  if(actor.dirIndex!= 3)
                    actor.setAnim(actor.mode, 3) ;
                }
                else if(actor.dirIndex!= 1)
                  actor.setAnim(actor.mode, 1) ;
              }
            }
            // Chasing stops once the player is within one tile of the target along the axis the
            // marker faces.
            if((Math.abs(rx1-(player.x))<world.tileW&&
              actor.dirIndex%2==0)||
                (Math.abs(rty1-(player.y))<world.tileH&&
                                actor.dirIndex%2==1)){
                                    actor.chasing=false;
            }else{
          // While any group-5 actor exists, the marker stops chasing and skips its bobbing this
          // frame.
          if(world.groups[5].length> 0){
              actor.chasing=false;
                      continue;
          }
          if((!(actor.chasing))&&GameCanvas.screenMode== 0&&GameCanvas.touchId== -1)
            actor.chasing=true;
            }
              rty1=actor.dirIndex;
            // bob back and forth along the facing axis
            if((actor.tick% 10)< 5)
              actor.nudge((rty1%2==0?(128):0),
                (rty1%2==1?(128):0));
            else
              actor.nudge((rty1%2==0?(-128):0),
                (rty1%2==1?(-128):0));
            // tick wraps from 100 to 0 and is then incremented, so it cycles through 1..100.
            if(actor.tick==100)
              actor.tick= 0;
                actor.tick++;
                }
            continue;

          default:
            actor.animate() ;
            break;
          }

        continue;
      }

      actor.animate() ;

    }

}

    private void moveAllPaths(short[][] sg) {
        for (int k=sg.length-1; k>=0; k--){
             placeEntity(sg[k]) ;
        }
    }

  private void advancePaths() {
    int view_w;
    int rand2;
    int groupIndex= 0;
    int pt=0;
    // With no waves left and no units alive, the spawn state and talk state go back to their start
    // values.
    if(tileMap.length==0&&
      world.groups[5].length==0){
      moveFlag=1073741823;
        moveOffset=1073741823;
            maxActors=127;
            resetTalk();
            return;
        }
    if(tileMap.length==0)
      return;
    if(world.groups[5].length>=maxActors)
      return;
    // pick a spawn group weighted by count times remaining waves
    for (int k= 0; k<= (tileMap.length-1); k++){
            pt+=tileMap[k][1]*tileMap[k][2];
    }
    rand2= ArrayUtil.randomInt( 0, pt);
    pt= 0;
        for (int checksum= 0; checksum<= (tileMap.length-1); checksum++){
            pt+=tileMap[checksum][1]*tileMap[checksum][2];
            if(rand2 < pt){
                groupIndex= checksum;
                break;
            }
        }
        short[] group;
        group=tileMap[groupIndex];
        // A drawn row with no waves left spawns nothing this call.
        if(group[2] <= 0)
          return;
      for (int k= 0; k< group[1]; k++){
          Actor unit;
          Actor proto;
          proto=world.templates[group[4]];
          unit=proto.create() ;
          // Type-8 units start with attribute 8 set to 1000.
          if(unit.type == 8)
            unit.attrs[8]= 1000;
          // alternate the spawn side, falling back to the other side at the world edge
          dirty=!dirty;
          boolean changed= false;
          if(dirty){
            if((world.camera.x+world.camera.width+(unit.getWidth() -unit.offset))<world.worldWidth)
              changed=dirty;
          }else{
            if((world.camera.x-(unit.getWidth() -unit.offset))<=0)
              changed=!dirty;
          }
          view_w=(changed?world.camera.x+world.camera.width+(unit.getWidth() -unit.offset):
              world.camera.x-(unit.getWidth() -unit.offset));
            unit.place(view_w<<6,
                (ArrayUtil.randomInt(clipTable[this.phase][0],clipTable[this.phase][1])*world.tileH+(world.tileH>>1))<<6,0);
            world.addActor(unit.slot,unit);
          placement: {
          if(group[3]== 1){
            switch (unit.type ){
                case 3:
                    unit.frameParams[10]= 1;
                    unit.frameParams[5]= 21;
                    break;

                // Other unit types keep the random lane row chosen above.
                default:
                    break placement;

                case 1:
                    unit.frameParams[5]= 10;
                    applyFrame(unit, 17, 0);
                    unit.frameParams[17]= 1;
                    break;
                }

                // spread the group evenly over the lane rows
                unit.place(view_w<<6,
                (clipTable[this.phase][0]*world.tileH+(k*world.tileH*(clipTable[this.phase][1]-clipTable[this.phase][0]+1))/group[1]+(world.tileH>>1))<<6,0);
            }
          }

            applyLevelStats(unit) ;
            // The cap can cut a wave short, yet the wave still counts as used below.
            if(world.groups[5].length>=this.maxActors)
              break ;
        }
        group[2]--;
        // An exhausted row is removed, so later draws only weigh rows that still have waves.
        if(group[2] == 0)
          tileMap=ArrayUtil.removeAt(tileMap,groupIndex, -1);
  }


}
