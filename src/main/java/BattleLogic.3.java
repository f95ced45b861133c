/**
 * Battle scene logic that spawns actors from map records, picks type variants by phase and action,
 * and lays out dialogs and buttons.
 */
public final class BattleLogic implements Updatable, Constants, Drawable {

    public static final int BUTTON_W = MathUtil.toFixed(6, 0) * Constants.UNIT >> 6;
    public static final int BUTTON_H = MathUtil.toFixed(4, 500) * Constants.UNIT >> 6;
    public static final int panelWidth = GameCanvas.width * 9 / 10;
    public static final int panelHeight = (GameCanvas.height - BattleLogic.ROW_H) * 11 / 12;
    /**
     * The panel is cut into ten equal rows and the remainder is dropped: a 250-pixel panel gives
     * rows of 25.
     */
    public static final int rowHeight = (panelHeight / (8 + 2));

    public static final int centerX2 = 0 + (GameCanvas.width >> 1);
    public static final int centerY = 0 + ((GameCanvas.height - BattleLogic.ROW_H) >> 1);
    public static final int screenWidth = GameCanvas.width;
    public static final int hudHeight = ArrayUtil.scale * MathUtil.toFixed(2, 500) >> 6;
    public static final int tenthHeight = 0 + ((GameCanvas.height / 10));


    public int cursor;
    public int textIndex = 0;
    public String[] options = null;
    public short[][] tileMap;

    public World world;
    
    private static int maxActors = 0;
    private static int centerX = 0;
    private static int moveFlag = 0;
    private static int moveOffset = 0;
    
    public ImageBank group1, group2, dialogPanel;
    private ImageBank dialogPanel2, group5;
    
    public Dialog[] dialogs;
    public Dialog dialog;
    private int phase = 1;
    public static String[] animNames;
    public byte[] flags;
    private byte autoTalk = 0;
    
    public short heading;
    
    private byte actionId, actionStage, fullCharge;

    private void attachChild(Actor actor, int stage) {
        if (actionStage == 0) return;
        // A child is attached only at the stage after actionId, and only to an actor without one,
        // so each actor gets at most one.
        if (stage == actionId + 1 && actor.attached == null) {
            Actor child;
            int px;
            short py;
            Actor[] pool;
            int slot;
            // The low 6 bits choose the case. All four spawn template 22 and differ only in x
            // offset and in which template's depth is used. Other values attach nothing.
            switch (actor.params[0] & 0x3F) {
                case 4: {
                    child = world.templates[22].spawn();
                    actor.attached = child;
                    world.addToGroup(child.group, child);
                    px = actor.x;
                    py = actor.y;
                    pool = world.templates;
                    slot = 16;
                    break;
                }
                case 8: {
                    child = world.templates[22].spawn();
                    actor.attached = child;
                    world.addToGroup(child.group, child);
                    px = actor.x + 3;
                    py = actor.y;
                    pool = world.templates;
                    slot = 20;
                    break;
                }
                case 9: {
                    child = world.templates[22].spawn();
                    actor.attached = child;
                    world.addToGroup(child.group, child);
                    px = actor.x;
                    py = actor.y;
                    pool = world.templates;
                    slot = 21;
                    break;
                }
                case 10: {
                    child = world.templates[22].spawn();
                    actor.attached = child;
                    world.addToGroup(child.group, child);
                    px = actor.x;
                    py = actor.y;
                    pool = world.templates;
                    slot = 18;
                    break;
                }
                default:
                    return;
            }
            child.place(px, py, pool[slot].depth());
        }
    }

    private void attachChildren() {
        Actor[] group;
        int i = 0;
        // The group array and its length are read again on each pass, so the loop follows group 7
        // as it changes, and it stops once actionStage drops to 0.
        for (; i < world.groups[7].length; i++) {
            if (actionStage == 0) return;
            group = world.groups[7];
            attachChild(group[i], pickTarget(group[i].params[0]));
        }
    }

    /**
     * Picks a variant of a base type from the current phase and actionId thresholds. For example,
     * in phase 0 a type 2 record with actionId 50 becomes 17, since 50 is not below 25 or 47 but
     * is below 54. Types with no rule for the phase come back unchanged.
     */
    private int remapType(byte type) {
        byte result = type;
        block: switch (phase) {
            case 0: {
                int mapped;
                switch (type) {
                    case 1:
                    case 6:
                    case 13:
                        mapped = actionId < 33 ? 1 : actionId < 51 ? 6 : 13;
                        break;
                    case 2:
                    case 11:
                    case 17:
                        mapped = actionId < 25 ? 2 : actionId < 47 ? 11 : actionId < 54 ? 17 : 18;
                        break;
                    case 4:
                    case 10:
                    case 19:
                    case 20:
                        mapped = actionId < 31 ? 4 : actionId < 42 ? 10 : actionId < 53 ? 19 : 20;
                        break;
                    case 8:
                    case 9:
                    case 12:
                        // Below actionId 20 the type stays as given, so 8 stays 8 and 9 stays 9.
                        if (actionId < 20) break block;
                        mapped = actionId < 39 ? 9 : actionId < 52 ? 12 : 21;
                        break;
                    default:
                        break block;
                }
                result = (byte) mapped;
                break;
            }
            case 1:
            case 6:
            case 13:
                switch (type) {
                    case 7:
                    case 14:
                    case 15:
                        result = actionId < 35 ? (byte) 7 : actionId < 51 ? (byte) 14 : (byte) 15;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
            case 11:
            case 17:
                switch (type) {
                    case 3:
                        result = actionId < 47 ? (byte) 3 : (byte) 16;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
            case 14:
            case 15:
                switch (type) {
                    case 1:
                        result = (byte) 6;
                        break;
                    default:
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * Folds a variant back to its base type: 9, 12, 21 to 8; 6, 13 to 1; 11, 17, 18 to 2; 10, 19,
     * 20 to 4; 14, 15 to 7. Every other value, including 16, is returned as is.
     */
    private static int baseType(byte type) {
        byte result = type;
        int mapped;
        if (type != 9 && type != 12 && type != 21) {
            if (type != 6 && type != 13) {
                if (type != 11 && type != 17 && type != 18) {
                    if (type != 10 && type != 19 && type != 20) {
                        if (type != 14 && type != 15) {
                            return result;
                        }
                        mapped = 7;
                    } else {
                        mapped = 4;
                    }
                } else {
                    mapped = 2;
                }
            } else {
                mapped = 1;
            }
        } else {
            mapped = 8;
        }
        result = (byte) mapped;
        return result;
    }

    private void placeEntity(short[] info) {
        Actor owner = world.templates[info[0]];
        Actor[] actors = world.groups[owner.group];

        switch (owner.type) {
            case 5: {
                int i;
                for (i = actors.length - 1; i >= 0; i--) {
                    // An existing actor on the same tile blocks the spawn, so repeating a record
                    // creates no duplicate.
                    if (actors[i].tileX == info[1] && actors[i].tileY == info[2]) {
                        return;
                    }
                }
                Actor entity;
                // Bit 7 of info[4] selects the packed-parameter form; otherwise info[4] is a type
                // that is remapped for the phase.
                if ((info[4] >> 7 & 1) == 1) {
                    (entity = owner.spawn()).pending = true;
                    entity.params[0] = (byte) info[4];
                    int target;
                    // pending stays set while kind and animation are chosen. A target of -1 leaves
                    // kind at -1 with no animation set.
                    if ((target = pickTarget(info[4])) == -1) {
                        entity.kind = -1;
                    } else {
                        entity.kind = (byte) pickTarget(entity.params[0]);
                        entity.setAnimation(spriteFrames[entity.kind][0][0]);
                    }
                    // Shift binds more loosely than addition, so the whole pixel sum is shifted
                    // into 6-bit fixed point: tileWidth 16 and tileX 3 give (48 + 8) << 6 = 3584.
                    entity.placeFixed(
                            info[1] * world.tileWidth
                                    + (world.tileWidth >> 1) << 6,
                            info[2] * world.tileHeight
                                    + (world.tileHeight >> 1) << 6, 0);
                    entity.pending = false;
                    attachChild(entity, target);
                } else {
                    (entity = owner.spawn()).placeFixed(
                            info[1] * world.tileWidth
                                    + (world.tileWidth >> 1) << 6,
                            info[2] * world.tileHeight
                                    + (world.tileHeight >> 1) << 6, 0);
                    entity.kind = (byte) info[4];
                    entity.kind = (byte) remapType(entity.kind);
                    entity.setAnimation(5);
                    entity.pending = false;
                    refreshFlag(entity);
                }
                // Tile coordinates go through a signed byte, so the scan above only matches them
                // for values 0 to 127.
                entity.tileX = (short) ((byte) info[1]);
                entity.tileY = (short) ((byte) info[2]);
                // Record directions 0..3 map to 4, 2, 0, 6; any other value leaves the direction
                // as spawned.
                switch (info[3]) {
                    case 0:
                        entity.direction = 4;
                        break;
                    case 1:
                        entity.direction = 2;
                        break;
                    case 2:
                        entity.direction = 0;
                        break;
                    case 3:
                        entity.direction = 6;
                        break;
                }
                world.addToGroup(entity.group, entity);
                break;
            }
            case 13: {
                int i;
                for (i = actors.length - 1; i >= 0; i--) {
                    if (actors[i].tileX == info[1] && actors[i].tileY == info[2]) {
                        return;
                    }
                }
                owner.spawn();
                // The x is shifted 2 pixels left of the tile centre before conversion to fixed
                // point.
                Actor entity;
                (entity = owner.spawn()).placeFixed(
                        info[1] * world.tileWidth
                                + (world.tileWidth >> 1) - 2 << 6,
                        0 + info[2] * world.tileHeight
                                + (world.tileHeight >> 1) << 6, 0);
                entity.kind = (byte) info[4];
                entity.tileX = (short) ((byte) info[1]);
                entity.tileY = (short) ((byte) info[2]);
                entity.setVelocity(-64, 0);
                world.addToGroup(entity.group, entity);
                entity.setFrame(0, entity.kind);
                if (!world.camera.active) {
                    entity.pending = false;
                    break;
                }
                break;
            }
            case 8:
                // When info[3] is not 1 there is no break here, so a type 8 record falls through
                // into the default handling below.
                if (info[3] == 1) {
                    int i;
                    for (i = actors.length - 1; i >= 0; i--) {
                        if (actors[i].tileX == info[1] && actors[i].tileY == info[2]) {
                            return;
                        }
                    }
                    Actor entity;
                    (entity = owner.spawn()).placeFixed(
                            info[1] * world.tileWidth
                                    + (world.tileWidth >> 1) << 6,
                            info[2] * world.tileHeight
                                    + (world.tileHeight >> 1) << 6, 0);
                    world.addToGroup(9, entity);
                    break;
                }
            default: {
                if ((byte) (info[4] >> 7 & 1) == 0) {
                    // Scroll settings and path records are only taken while moveFlag holds this
                    // exact value; otherwise the record is dropped without marking its tile.
                    if (moveFlag != 1073741823) return;
                    // Bits 4-5 pick a multiple of half the camera height: a value of 2 with camera
                    // height 160 gives 160.
                    moveOffset = (info[4] >> 4 & 3) * (world.camera.height >> 1);
                    maxActors = info[4] & 0xF;
                    // This is a plain pixel position, not shifted into fixed point like the
                    // placeFixed coordinates.
                    centerX = info[1] * world.tileWidth + (world.tileWidth >> 1);
                    return;
                }
                // This spawn is placed at the tile corner with place, not centred like the others.
                if (info[3] == 3) {
                    Actor entity;
                    (entity = owner.spawn()).place(
                            info[1] * world.tileWidth,
                            info[2] * world.tileHeight, 0);
                    world.addToGroup(entity.group, entity);
                    // When the low 7 bits are zero, types 3, 11 and 12 get mode 2 and params[18] =
                    // 1.
                    if ((info[4] & 0x7F) == 0) {
                        switch (entity.type) {
                            case 3:
                                entity.params[18] = 1;
                                entity.setMode(2);
                                break;
                            case 11:
                                entity.setMode(2);
                                entity.params[18] = 1;
                                break;
                            case 12:
                                entity.setMode(2);
                                entity.params[18] = 1;
                                break;
                        }
                    }
                    setupSpawned(entity);
                } else {
                    // tileMap must already be an array, since its length is read to grow it.
                    if (moveFlag != 1073741823) return;
                    // Append a new 6-entry path record unpacked from the flag bits
                    tileMap = ArrayUtil.grow(tileMap, tileMap.length, 1);
                    tileMap[tileMap.length - 1] = new short[6];
                    // info[4] = 0xD5 unpacks to bit 6 = 1, bits 4-5 = 1 stored as 2 (range 1..4),
                    // bits 1-3 = 2 (range 0..7), bit 0 = 1.
                    short[] path;
                    (path = tileMap[tileMap.length - 1])[0] =
                            (byte) (info[4] >> 6 & 1);
                    path[1] = ((byte) ((info[4] >> 4 & 3) + 1));
                    path[2] = (byte) (info[4] >> 1 & 7);
                    path[3] = (byte) (info[4] & 1);
                    path[4] = (info[0]);
                    path[5] = (info[3]);
                }
                // Reached only after a spawn or a path append; the early returns skip marking.
                world.markTile(info[1], info[2]);
                break;
            }
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
            case 21: {
                int i;
                for (i = actors.length - 1; i >= 0; i--) {
                    if (actors[i].tileX == info[1] && actors[i].tileY == info[2]) {
                        return;
                    }
                }
                Actor entity;
                (entity = owner.spawn()).kind = ((byte) info[4]);
                entity.tileX = (short) ((byte) info[1]);
                entity.tileY = (short) ((byte) info[2]);
                world.addToGroup(entity.group, entity);
                entity.setFrame(entity.kind, 0);

                // When the camera is active, pending stays set.
                if (!world.camera.active) {
                    entity.pending = false;
                }

                switch (entity.type) {
                    case 14:
                        // The third coordinate here is 100 << 6 = 6400; the other types use 0.
                        entity.placeFixed(
                                info[1] * world.tileWidth
                                        + (world.tileWidth >> 1) << 6,
                                info[2] * world.tileHeight
                                        + 2
                                        + (world.tileHeight >> 1) << 6, 100 << 6);
                        break;
                    case 15:
                        entity.placeFixed(
                                info[1] * world.tileWidth
                                        + (world.tileWidth >> 1) << 6,
                                info[2] * world.tileHeight
                                        + 2
                                        + (world.tileHeight >> 1) << 6, 0);
                        break;
                    case 16:
                    case 18:
                    case 20:
                    case 21: {
                        if (entity.type == 16) {
                            entity.setMode(2);
                        }

                        // Placed 2 pixels below the tile centre and then one full tile up.
                        entity.placeFixed(
                                info[1] * world.tileWidth
                                        + (world.tileWidth >> 1) << 6,
                                info[2] * world.tileHeight
                                        + 2
                                        + (world.tileHeight >> 1) -
                                        world.tileHeight << 6,
                                0);
                        break;
                    }
                    default:
                        entity.placeFixed(
                                info[1] * world.tileWidth
                                        + (world.tileWidth >> 1) << 6,
                                info[2] * world.tileHeight
                                        + (world.tileHeight >> 1) << 6, 0);
                        break;
                }
                break;
            }
            case 19: {
                int i;
                for (i = actors.length - 1; i >= 0; i--) {
                    if (actors[i].tileX == info[1] && actors[i].tileY == info[2]) {
                        return;
                    }
                }
                Actor entity;
                (entity = owner.spawn()).placeFixed(
                        info[1] * world.tileWidth
                                + (world.tileWidth >> 1) << 6,
                        info[2] * world.tileHeight
                                + (world.tileHeight >> 1) << 6, 0);
                // Goes into group 9 whatever group the template names.
                world.addToGroup(9, entity);
                break;
            }
        }
    }

    private void buildButtons() {
        GameCanvas.clearButtons();
        ImageLoader ok = new ImageLoader(ImageLoader.KEY_OK, ArrayUtil.loadImage(11));
        ImageLoader cancel = new ImageLoader(ImageLoader.KEY_BACK, ArrayUtil.loadImage(11 + 3));
        ImageLoader up = new ImageLoader(ImageLoader.KEY_UP, ArrayUtil.loadImage(11 + 1));
        ImageLoader down = new ImageLoader(ImageLoader.KEY_DOWN, ArrayUtil.loadImage(11 + 2));
        // All four corner buttons take their size from the OK image.
        GameCanvas.addButton(ok, ok.image.getWidth(), ok.image.getHeight(), 0, 0, GameCanvas.width - 2, GameCanvas.height - 4, 40);
        GameCanvas.addButton(cancel, ok.image.getWidth(), ok.image.getHeight(), 0, 0, GameCanvas.width - 2, GameCanvas.height - 4, 36);
        GameCanvas.addButton(up, ok.image.getWidth(), ok.image.getHeight(), 0, 0, GameCanvas.width - 2, GameCanvas.height - 4, 40);
        GameCanvas.addButton(down, ok.image.getWidth(), ok.image.getHeight(), 0, 0, GameCanvas.width - 2, GameCanvas.height - 4, 36);
        up.visible = false;
        down.visible = false;

        ImageLoader keyA = new ImageLoader(ImageLoader.PLAIN, ArrayUtil.loadImage(11 + 4));
        ImageLoader keyLeft = new ImageLoader(ImageLoader.PLAIN, ArrayUtil.loadImage(11 + 6));
        ImageLoader keyRight = new ImageLoader(ImageLoader.PLAIN, ArrayUtil.loadImage(11 + 5));
        int margin = 28;
        // group2 index 2 is pack image 23, since group2 holds 21-26, then 48-53, 10, 33 and 55-57.
        int baseX = 0 + (GameCanvas.width - group2.width(2) >> 1);
        int baseY = 0 + GameCanvas.height - group2.height(2);
        int size = 15;

        int btnW = 17;
        // Left, A and right sit 26 pixels apart from the left margin, all shifted down by heading.
        GameCanvas.addButton(keyA, size, btnW, baseX + margin + 26, heading + baseY + size + 1, 0, 0, 3);
        GameCanvas.addButton(keyLeft, size, btnW, baseX + margin, heading + baseY + size + 1, 0, 0, 3);
        GameCanvas.addButton(keyRight, size, btnW, baseX + margin + 52, heading + baseY + size + 1, 0, 0, 3);
    }

    private void loadGroups() {
        dialogPanel2 = new ImageBank();
        group5 = new ImageBank();
        group1 = new ImageBank();
        group2 = new ImageBank();
        dialogPanel = new ImageBank();

        ArrayUtil.openPack("/main.pak");
        for (int i = 0; i < 10; i++) {
            dialogPanel2.add(ArrayUtil.loadImage(i));
        }
        for (int i = 61; i <= 71; i++) {
            group5.add(ArrayUtil.loadImage(i));
        }
        dialogPanel2.add(ArrayUtil.loadImage(37));
        dialogPanel2.add(ArrayUtil.loadImage(38));
        for (int i = 15; i < 21; i++) {
            group1.add(ArrayUtil.loadImage(i));
        }
        for (int i = 21; i < 27; i++) {
            group2.add(ArrayUtil.loadImage(i));
        }
        for (int i = 48; i < 54; i++) {
            group2.add(ArrayUtil.loadImage(i));
        }
        group2.add(ArrayUtil.loadImage(10));
        group2.add(ArrayUtil.loadImage(33));
        group2.add(ArrayUtil.loadImage(55));
        group2.add(ArrayUtil.loadImage(56));
        group2.add(ArrayUtil.loadImage(57));
        dialogPanel.add(ArrayUtil.loadImage(27));
        dialogPanel.add(ArrayUtil.loadImage(28));

        // buildButtons reads group2 and loads from the pack, so it runs after group2 is filled and
        // before closePack.
        buildButtons();
        ArrayUtil.closePack();
    }

    private void setupDialog() {
        GameCanvas.clearLayout();

        ArrayUtil.progress = 10;
        ArrayUtil.openPack("/main.pak");
        // These follow images 27 and 28, so they take dialogPanel indices 2 to 5.
        for (int i = 29; i < 32; i++) {
            dialogPanel.add(ArrayUtil.loadImage(i));
        }
        dialogPanel.add(ArrayUtil.loadImage(39));


        ArrayUtil.progress = 20;
        ImageLoader[] labels = new ImageLoader[3];
        int[] sizes = ArrayUtil.layoutRows(panelHeight, 8, 8, 1);
        int left = centerX2 - (panelWidth >> 1);
        int top = centerY - (panelHeight >> 1);
        // One and a half row heights in from the left edge: sizes[1] = 20 gives 40 - 10 = 30.
        int textX = left + (sizes[1] << 1) - (sizes[1] >> 1);
        int textY = top + sizes[0];
        ArrayUtil.progress = 50;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new ImageLoader(ImageLoader.PLAIN, group1.images[i]);
            // Labels use group1 images 0..2 and start one row pitch below textY.
            GameCanvas.addButton(labels[i], labels[i].image.getWidth(), labels[i].image.getHeight(), textX, textY + (sizes[1] + sizes[2]) * (i + 1), 0, 0, 3);
        }
        ArrayUtil.closePack();

        dialogs = new Dialog[4];
        ArrayUtil.progress = 70;
        for (int i = 0; i < dialogs.length; i++) {
            // The four dialogs use talk entries 89 to 92.
            String text = ArrayUtil.decodeText(ArrayUtil.readEntry(
                    "/talk.pak", i + 89));
            dialogs[i] = new Dialog(1, screenWidth, hudHeight, -1, -16776961, 0, 5);
            dialogs[i].textScale = 256;
            dialogs[i].setText(text);
        }

        ArrayUtil.progress = 80;
        // The options text is split on backticks and must yield at least one entry, since index 0
        // is shown first.
        textIndex = 0;
        options = ArrayUtil.split(ArrayUtil.decodeText(ArrayUtil.readEntry("/talk.pak", 96)), '`');
        int lineY = textY + (sizes[1] + sizes[2]) * 6 + sizes[1];
        int dialogY = top + panelHeight - lineY - (dialogPanel.height(0) << 1);
        dialog = new Dialog(0, panelWidth - (dialogPanel.height(0) << 1) - 2, dialogY, -1, -16776961, 0, 0);
        dialog.textScale = 256;
        dialog.setText(options[textIndex]);
        dialog.bounds = new int[]{0, 0, 16400, 32832};
        applyModeTabs();
        ArrayUtil.progress = 100;
    }

    private boolean updateScene() {
        // Group 3 is indexed before autoTalk is checked, so it must hold at least one actor even
        // when no scene runs.
        Actor actor = world.groups[3][0];

        if (autoTalk == 0) return false;

        // autoTalk 1 starts the scripted jump and moves to 2, 2 keeps stepping it, and 0 means no
        // scene.
        switch (actionId) {
            case 5:
                // The row is rounded to the nearest tile: tileHeight 16 and y 152 give 160 / 16 =
                // 10, so the jump continues; y 150 gives 9 and the scene ends.
                if ((actor.y + (world.tileHeight >> 1)) / world.tileHeight > 9) {
                    if (autoTalk == 1) {
                        actor.jumpSpeed = -BUTTON_H / 2;
                        actor.setAnimation(1);
                        actor.update();
                        // updateLinked below reads links[0], so the pair is created first if the
                        // actor has none.
                        if (actor.links == null) {
                            linkPair(actor);
                        }
                        stepPhysics(actor);
                        updateLinked(actor.links[0]);
                        autoTalk = 2;

                        if (actor.direction != 6) {
                            actor.setMode(2);
                        }
                    } else if (autoTalk == 2) {
                        actor.update();
                        stepPhysics(actor);
                        updateLinked(actor.links[0]);
                    }
                    return true;
                } else {
                    autoTalk = 0;
                    applyFrame(actor, 0, 0);
                    return false;
                }
            // This scene runs once, since autoTalk is cleared before the shot spawns.
            case 44: {
                autoTalk = 0;
                Actor shot = world.templates[11].spawn();
                world.addActor(shot);
                shot.params[18] = 1;
                setupSpawned(shot);
                // The y is the middle of this phase's clipTable row in cells: a row of 2 and 6
                // gives (8 >> 1) * cellSize = 4 cells.
                shot.place(world.camera.x,
                        (clipTable[phase][0] +
                                clipTable[phase][1] >> 1) *
                                world.cellSize, 0);
                fullCharge = 30;
                break;
            }
            default:
                break;
        }

        // Any other actionId reports the scene as running and leaves autoTalk unchanged.
        return true;
    }

    private void resetEntity(Actor actor) {
        applyFrame(actor, 0, 0);
        actor.stats[0] = 100;
        actor.stats[3] = 0;
    }

}
