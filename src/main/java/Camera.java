/*
 * Runs one level of a tile-based platform game: loadLevel reads a packed level file into tile,
 * template, slot, trigger and script tables, update advances one step of play, and draw paints the
 * map, sprites, overlays and HUD. The constructor points Sprite.level and MapEventReader.game at
 * this object, so sprites and script commands call back into it, and reset drops those links. Slot
 * entities are built into spawnList, join the sprites only in addSpawned, and are tracked by
 * slotFlags so that spawnInRange can build them again once the view comes near. Met triggers queue
 * scripts, whose commands run one after another until one must be waited on. serialize and restore
 * write and read the same fields in the same order, and tierCodes drives the stats, the shop and
 * the saved items.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game world: the level map, its sprites and entities, the view that follows the player, the
 * HUD, the level scripts and the item tables. Positions here are world pixels unless a name says
 * fixed point; the view's centre is (cameraX, cameraY).
 */
public final class Camera implements ActionHandler {
    /** The player's melee hitbox, built by the player's constructor. */
    public static GameEntity meleeHitbox;
    /** Milliseconds of play since the world was built. */
    public static int tick;
    /**
     * Tile code drawn as nothing; getTile returns it for rows above or below the map, so those
     * rows read as empty.
     */
    public static int tileEmpty = 0;
    /**
     * getTile returns this for columns left or right of the map, so the map's sides read as solid.
     */
    public static int tileSolid = 1;
    /** Coin values, smallest first; coinSprites follows the same order. */
    public static byte[] denominations = {1, 5, 10};

    /**
     * nextLevel returns to the menu once levelIndex + 1 reaches this count, so level1.dat to
     * level3.dat are the files it reaches.
     */
    private static final int LEVEL_COUNT = 3;
    /**
     * Length of an overlay fade in milliseconds: draw maps overlayTimer 0 to 1000 onto alpha 0 to
     * 255, and waiting holds opcodes 11 and 12 until the timer passes it.
     */
    private static final int FADE_TIME = 1000;
    /**
     * Text ids looked up through GameCanvas2.getText for the game-over box, the save question, the
     * shop answers and the owner name.
     */
    private static final int TEXT_GAME_OVER = 52;
    private static final int TEXT_SAVE_QUESTION = 53;
    private static final int TEXT_BOUGHT = 54;
    private static final int TEXT_NO_MONEY = 55;
    private static final int TEXT_OWNED = 56;
    private static final int TEXT_SHOP = 57;
    private static final int TEXT_OWNER = 58;
    /**
     * Loaded into spriteDefs at the same index, and a null leaves that entry null. Entry 0 builds
     * the player and entry 10 is the marker drawn above the speaker.
     */
    private static final String[] SPRITE_DEFS = {"player", "dust", "smoke", "impact", "hitbox", "flash", "debris", null, "sparkle", null, "talk"};
    private static final String[] COIN_SPRITES = {"coin1", "coin5", "coin10"};

    private GameCanvas2 canvas;
    public int levelIndex;
    public int levelName;
    private int track;
    // map
    public int tileWidth;
    public int tileHeight;
    /**
     * mapWidth counts columns and mapRows rows, while mapHeight is in pixels (mapRows times
     * tileHeight).
     */
    public int mapWidth;
    public int mapRows;
    public int mapHeight;
    /**
     * Row-major tile codes at index row * mapWidth + col, read back with & 0xFF so codes run 0 to
     * 255.
     */
    public byte[] tileData;
    /**
     * Indexed by tile code; bit n of an entry is flag n, read by getTileFlag.
     */
    private byte[] tileFlags;
    /**
     * Per tile code, entries 1 and 2 are the two values read after its flags; getTileValue reads
     * them by index.
     */
    private byte[][] tileValues;
    private Glyph[] tiles;
    // sprites and entities
    public GameEntity player;
    public Vector sprites = new Vector();
    public Vector entities = new Vector();
    /**
     * One Vector per sprite type, indexed by Sprite.type, so every type must be 0 to 7; collide
     * pairs these groups and loadLevel replaces them.
     */
    public Vector[] groups = new Vector[8];
    /** Closed gates, which stand in the way like walls. */
    public Vector closedGates = new Vector();
    /** Slot entities built this update, added to the world at its end. */
    public Vector spawnList = new Vector();
    public GameEntity target;
    public AnimatedSprite[] spriteDefs = new AnimatedSprite[SPRITE_DEFS.length];
    public AnimatedSprite[] itemSprites;
    public AnimatedSprite[] coinSprites = new AnimatedSprite[COIN_SPRITES.length];
    /**
     * Parallel template tables indexed by template number. A negative range marks an entity that
     * is never culled and is built at load; any other range picks an entry of rangeX and rangeY.
     */
    private AnimatedSprite[] templateSprites;
    private byte[] templateKinds;
    private byte[] templateGroups;
    private byte[] templateRanges;
    private boolean[] templateActive;
    private byte[][] templateParams;
    /** Entity id (as scripts name it) to slot. */
    public short[] entitySlots;
    /**
     * Template number of each slot; restore can overwrite it from a save.
     */
    public byte[] slotTypes;
    /** 2 destroyed, 0 not in the world, 1 waiting in spawnList, 3 in the world. */
    public byte[] slotFlags;
    /**
     * Whether a slot's entity is activated when it joins the world; read by triggers and
     * checkShop, and saved per slot.
     */
    public boolean[] slotActive;
    private boolean[] slotAuto;
    /**
     * Centre at which a slot's entity is built, in world pixels; serialize and restore write and
     * read it with savedFlip.
     */
    public short[] savedX;
    public short[] savedY;
    public byte[] savedFlip;
    /**
     * How near the view centre a slot's saved place must come to be built again: index 0 is one
     * view size, index 1 two.
     */
    public int[] rangeX;
    public int[] rangeY;
    /**
     * World flags tested by opcode 5 triggers and saved with the game; flag 0 also asks
     * updateCamera to snap.
     */
    private boolean[] flags = new boolean[8];
    // view
    public int cameraX;
    public int cameraY;
    public int viewLeft;
    public int viewTop;
    public int viewWidth;
    public int viewHeight;
    public int hudWidth;
    public int hudHeight;
    /**
     * -1 means no scripted point; a cameraTargetEntity, when set, wins over it.
     */
    public int cameraTargetX = -1;
    public int cameraTargetY = -1;
    public GameEntity cameraTargetEntity;
    /**
     * Pixels per second; updateCamera still moves at least one pixel per axis each step until it
     * has arrived.
     */
    public int cameraSpeed = 120;
    /**
     * Cleared when a script ends so the view glides back to the player; once it has arrived and
     * follows the player, the view snaps each update.
     */
    public boolean cameraArrived = true;
    /**
     * Bounds of the view in world pixels, set from tile units by setScrollArea.
     */
    private int scrollLeft;
    private int scrollTop;
    private int scrollRight;
    private int scrollBottom;
    /**
     * Largest random shake offset on each axis; the current offsets are added to every toScreenX
     * and toScreenY result.
     */
    public int shakeAmountX;
    public int shakeAmountY;
    public int shakeOffsetX;
    public int shakeOffsetY;
    /**
     * Milliseconds left of the shake: a positive value counts down, a negative one keeps the shake
     * until it is changed, and 0 means none.
     */
    private int shakeTime;
    /** -1 none, 0 fading to black (and staying black), 1 fading in from black. */
    public int overlayMode = -1;
    /**
     * Counts up by delta every playing update, whatever overlayMode is.
     */
    public int overlayTimer;
    /**
     * One screen row of ARGB pixels, made on the first fade and refilled each draw.
     */
    private int[] fadeRow;
    // play
    /** 0 playing, 2 player dead, 3 level done. */
    public int gameStage;
    /**
     * Shown in a framed box; messageTimer measures how long it has been up, and messageAlign 0
     * centres its lines while other values left-align them.
     */
    public String messageText;
    public int messageAlign;
    public int messageTimer;
    public boolean talkActive;
    public boolean playerControl = true;
    public boolean inputLocked;
    public boolean pauseActors;
    public boolean cutsceneActive;
    public Menu dialog;
    public int dialogY;
    public GameEntity speaker;
    public byte[][] portraits;
    /**
     * Milliseconds since the shot line appeared, 0 when none; update clears it once it passes 120.
     */
    public int shotEffect;
    public int shotEffectFrame;
    public int money;
    private Menu endMenu;
    private Menu shopMenu;
    private GameEntity shopKeeper;
    private int shopGroup;
    // scripts
    public Vector events = new Vector();
    public Vector eventQueue = new Vector();
    /**
     * scriptIds gives each script its id; scripts[script][step] holds one command's bytes.
     */
    private short[] scriptIds;
    private byte[][][] scripts;
    /**
     * -1 while no script runs; scriptStep is the next command to read.
     */
    private int scriptIndex = -1;
    private int scriptStep;
    private MapEventReader command;
    /**
     * One entry per trigger, indexed by the trigger's scriptId; saved, and used by restore to drop
     * triggers already fired.
     */
    private boolean[] fired;
    /**
     * Set when a script starts a walk (opcode 3 with nextState other than 1); update turns wall
     * collision back on once the walk ends.
     */
    private boolean autoWalk;
    // items: [group] 0 melee, 1 gun, 2 armour
    public byte[][] tierCodes;
    /** [group][item]: {weapon level, muzzle flash pair}. */
    public byte[][][] itemTable = {
            {{1, 0}, {2, 0}, {3, 0}},
            {{1, 0}, {2, 1}, {3, 1}},
            {{1, 0}, {2, 0}, {3, 0}}};
    /**
     * Shop price by [group][item]; a price of 0 costs nothing.
     */
    public int[][] priceTable = {{0, 300, 900}, {200, 600, 1500}, {0, 400, 1000}};
    /** Money paid out for picking up an item that is not better than the one owned. */
    public int[][] amountTable = {{20, 60, 150}, {40, 100, 250}, {20, 80, 200}};
    /** [group][item]: {value, second value}: melee power, shot power, max health and air jumps. */
    private int[][][] statTable = {
            {{10, -1}, {15, -1}, {22, -1}},
            {{8, -1}, {12, -1}, {18, -1}},
            {{100, 1}, {140, 1}, {180, 2}}};
    /**
     * Text ids of item names by [group][item], listed by the shop.
     */
    public short[][] itemIds = {{60, 61, 62}, {63, 64, 65}, {66, 67, 68}};
    public Glyph[] stepperIcons;
    public AnimatedSprite checkSprite;
    public String ownerName;

    public Camera(GameCanvas2 canvas, boolean newGame) {
        this.canvas = canvas;
        Sprite.level = this;
        MapEventReader.game = this;
        tick = 0;
        hudWidth = viewWidth = GameCanvas2.screenWidth;
        hudHeight = viewHeight = GameCanvas2.screenHeight;
        dialogY = GameCanvas2.screenHeight;
        // With a 240-pixel view, rangeX is {240, 480}: a slot of range 0 is built again within one
        // view width of the view centre.
        rangeX = new int[]{viewWidth, viewWidth << 1};
        rangeY = new int[]{viewHeight, viewHeight << 1};
        // Starting items, with [group][0] the owned item: melee 0, no gun (-1), armour 0; getStat
        // reads -1 as 0.
        tierCodes = new byte[][]{{0}, {-1}, {0}};
        ownerName = GameCanvas2.getText(TEXT_OWNER);
        // Load errors are caught and ignored, so entries from the failing one on stay null; draw
        // checks spriteDefs[10] before painting it.
        try {
            for (int i = 0; i < SPRITE_DEFS.length; i++) {
                if (SPRITE_DEFS[i] != null) {
                    spriteDefs[i] = new AnimatedSprite(SPRITE_DEFS[i]);
                }
            }
            for (int i = 0; i < COIN_SPRITES.length; i++) {
                coinSprites[i] = new AnimatedSprite(COIN_SPRITES[i]);
            }
            stepperIcons = AnimatedSprite.load("stepper");
            checkSprite = new AnimatedSprite("check");
            portraits = new byte[5][];
            for (int i = 0; i < portraits.length; i++) {
                // Portraits are kept as the bytes of face0.png to face4.png.
                portraits[i] = PakArchive.loadByName("face" + i + ".png");
            }
        } catch (Exception e) {
        }
        for (int i = 5; i <= 9; i++) {
            GameCanvasScreen.dispatchActionValue(5, i);
        }
        // loadLevel also builds the player, which update and draw need.
        loadLevel(0);
    }

    /** Clears the static world state when play ends. */
    public static void reset() {
        // With the static links dropped, Sprite.level stays null until the next world is built,
        // and toScreenX depends on it.
        meleeHitbox = null;
        tick = 0;
        Sprite.level = null;
        MapEventReader.game = null;
        AnimatedSprite.clearCache();
    }

    /** The colour i/n of the way from c0 to c1, channel by channel. */
    public static int gradientAt(int c0, int c1, int i, int n) {
        int color = 0;
        // Blue, green and red are mixed one at a time, and bits above 23 are not kept, so the
        // result has alpha 0. Example: c0 0x000000, c1 0x0000FF, i 1 and n 2 give blue 255 * 1 / 2
        // = 127, so 0x00007F. n must not be 0.
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = c0 >> shift & 0xFF;
            int b = c1 >> shift & 0xFF;
            color |= (a + (b - a) * i / n) << shift;
        }
        return color;
    }

    /** A length laid out for a 240-pixel-wide screen, in this screen's pixels; may give 0. */
    public static int scaleFor(int v) {
        // Example: on a 176-pixel screen scaleFor(2) is 352 / 240 = 1, and scaleFor(1) is 0.
        return v * GameCanvas2.screenWidth / 240;
    }

    /**
     * Like scaleFor but at least 1, so a border keeps one pixel on a narrow screen.
     */
    public static int margin(int v) {
        return Math.max(1, scaleFor(v));
    }

    /** World x to screen x, with the shake. */
    public static int toScreenX(int v) {
        // Example: viewLeft 100 and shakeOffsetX 2 put world x 150 at screen x 52.
        return v - Sprite.level.viewLeft + Sprite.level.shakeOffsetX;
    }

    public static int toScreenY(int v) {
        return v - Sprite.level.viewTop + Sprite.level.shakeOffsetY;
    }

    /** Sine of an angle in degrees, times 1024. */
    public static int sinOf(int deg) {
        // The product is truncated toward zero, so sinOf(90) is 1024 and cosOf(90) is 0.
        return (int) (Math.sin(Math.toRadians(deg)) * 1024);
    }

    public static int cosOf(int deg) {
        return (int) (Math.cos(Math.toRadians(deg)) * 1024);
    }

    /**
     * The angle in degrees (0 to 359, counter-clockwise, y up) of the vector (x1 - x2, y1 - y2):
     * the whole degree whose direction lies closest to it.
     */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        // Tries all 360 degrees and keeps the largest dot product with (cosOf, sinOf), the
        // direction closest to (dx, dy). Example: (dx, dy) = (0, 10) wins at 90. Ties keep the
        // first degree, so a zero vector gives 0.
        int dx = x1 - x2;
        int dy = y1 - y2;
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int deg = 0; deg < 360; deg++) {
            long dot = (long) dx * cosOf(deg) + (long) dy * sinOf(deg);
            if (dot > bestDot) {
                bestDot = dot;
                best = deg;
            }
        }
        return best;
    }

    /**
     * Draws the part of glyph that t of total has revealed. dir 0 reveals from the left, 1 from
     * the right, 2 from the bottom and 3 from the top; mode is the reveal style, 0 a clean edge.
     */
    public static void drawProgress(Graphics g, int mode, int t, int total, int dir, Glyph glyph, int x, int y, int w, int h) {
        // Only the revealed strip is clipped; the glyph is drawn whole at (x, y). Example: w 40, t
        // 250, total 1000 and dir 1 give shownW 10 and clipX x + 30, the right quarter. total must
        // not be 0.
        int shownW = dir < 2 ? w * t / total : w;
        int shownH = dir < 2 ? h : h * t / total;
        int clipX = dir == 1 ? x + w - shownW : x;
        int clipY = dir == 2 ? y + h - shownH : y;
        // The clip is saved and restored because clipRect only narrows the current clip.
        GameCanvas2.saveClip(g);
        g.clipRect(clipX, clipY, shownW, shownH);
        glyph.draw(g, x, y);
        GameCanvas2.restoreClip(g);
    }

    /** A framed bar filled value/max of its width; style 1 is the player's colour. */
    public static void drawHealthBar(Graphics g, int value, int max, int x, int y, int w, int h, int style) {
        g.setColor(0x000000);
        g.fillRect(x, y, w, h);
        // Example: value 30, max 100 and w 80 fill 24 pixels; Math.min keeps a value above max
        // from overfilling. The outline from drawRect covers w + 1 by h + 1 pixels.
        if (value > 0 && max > 0) {
            g.setColor(style == 1 ? 0x30C030 : 0xD03020);
            g.fillRect(x, y, Math.min(w, w * value / max), h);
        }
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, h);
    }

    /**
     * Clears the per-level lists and play state, then reads the level file in a fixed order: name,
     * music, tile sheet, tile flags, map, start point, item sprites, templates, slots, triggers
     * and scripts. Money, tierCodes and world flags are not cleared.
     */
    private void loadLevel(int index) {
        levelIndex = index;
        sprites.removeAllElements();
        entities.removeAllElements();
        closedGates.removeAllElements();
        spawnList.removeAllElements();
        events.removeAllElements();
        eventQueue.removeAllElements();
        for (int i = 0; i < groups.length; i++) {
            groups[i] = new Vector();
        }
        target = null;
        speaker = null;
        dialog = null;
        messageText = null;
        command = null;
        scriptIndex = -1;
        cameraTargetX = cameraTargetY = -1;
        cameraTargetEntity = null;
        gameStage = 0;
        talkActive = inputLocked = cutsceneActive = pauseActors = false;
        playerControl = true;
        shakeAmountX = shakeAmountY = shakeOffsetX = shakeOffsetY = shakeTime = 0;
        overlayMode = -1;
        shopMenu = null;
        shopKeeper = null;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(PakArchive.readFile("level" + (index + 1) + ".dat")));
            levelName = in.readShort();
            track = in.readByte();
            tiles = GameCanvas2.loadSpriteSheet(in.readUTF());
            // Every tile is taken to be the size of the first glyph.
            tileWidth = tiles[0].width;
            tileHeight = tiles[0].height;
            // in.read() gives an unsigned byte, so up to 255 tile codes carry flags; getTileFlag
            // indexes this table by code.
            tileFlags = new byte[in.read()];
            tileValues = new byte[tileFlags.length][3];
            for (int i = 0; i < tileFlags.length; i++) {
                tileFlags[i] = in.readByte();
                tileValues[i][1] = in.readByte();
                tileValues[i][2] = in.readByte();
            }
            mapWidth = in.readShort();
            mapRows = in.readShort();
            mapHeight = mapRows * tileHeight;
            // readFully throws if fewer than mapWidth * mapRows bytes follow, and the catch below
            // ends the load there.
            tileData = new byte[mapWidth * mapRows];
            in.readFully(tileData);
            setScrollArea(0, 0, mapWidth, mapRows);
            int startX = in.readShort();
            int startY = in.readShort();
            itemSprites = new AnimatedSprite[in.read()];
            for (int i = 0; i < itemSprites.length; i++) {
                itemSprites[i] = new AnimatedSprite(in.readUTF());
            }
            // The template count is one unsigned byte; the slot, trigger and script counts after
            // it are shorts.
            int count = in.read();
            templateSprites = new AnimatedSprite[count];
            templateKinds = new byte[count];
            templateGroups = new byte[count];
            templateRanges = new byte[count];
            templateActive = new boolean[count];
            templateParams = new byte[count][];
            for (int i = 0; i < count; i++) {
                templateKinds[i] = in.readByte();
                templateGroups[i] = in.readByte();
                templateSprites[i] = new AnimatedSprite(in.readUTF());
                templateRanges[i] = in.readByte();
                templateActive[i] = in.readBoolean();
                templateParams[i] = new byte[in.read()];
                in.readFully(templateParams[i]);
            }
            count = in.readShort();
            slotTypes = new byte[count];
            slotFlags = new byte[count];
            slotActive = new boolean[count];
            slotAuto = new boolean[count];
            savedX = new short[count];
            savedY = new short[count];
            savedFlip = new byte[count];
            entitySlots = new short[count];
            for (int i = 0; i < count; i++) {
                // Each slot's script id comes first; entitySlots maps that id to the slot number,
                // so ids must lie below the slot count.
                entitySlots[in.readShort()] = (short) i;
                slotTypes[i] = in.readByte();
                savedX[i] = in.readShort();
                savedY[i] = in.readShort();
                slotAuto[i] = in.readBoolean();
                savedFlip[i] = in.readByte();
            }
            count = in.readShort();
            for (int i = 0; i < count; i++) {
                int script = in.readShort();
                byte[] data = new byte[in.readShort()];
                in.readFully(data);
                MapEventReader trigger = new MapEventReader(data, i);
                // Which script the trigger starts; runScripts skips an index outside scripts.
                trigger.scriptIndex = script;
                events.addElement(trigger);
            }
            fired = new boolean[count];
            count = in.readShort();
            scriptIds = new short[count];
            scripts = new byte[count][][];
            for (int i = 0; i < count; i++) {
                scriptIds[i] = in.readShort();
                // Step count is an unsigned byte and each command's length a short.
                scripts[i] = new byte[in.read()][];
                for (int j = 0; j < scripts[i].length; j++) {
                    scripts[i][j] = new byte[in.readShort()];
                    in.readFully(scripts[i][j]);
                }
            }
            in.close();
            // The player comes from spriteDefs[0], anchored by its bottom centre on the start
            // point, and joins before any slot entity.
            player = new GameEntity(spriteDefs[0], (byte) 0, (byte) 0, false, null, false, startX, startY, Graphics.BOTTOM | Graphics.HCENTER, 0);
            addSprite(player);
            // Entities that are never culled are in the world from the start.
            for (int i = 0; i < slotTypes.length; i++) {
                if (templateRanges[slotTypes[i]] < 0) {
                    spawnSlot(i);
                }
            }
            // Moves them out of spawnList into the world and activates those with slotActive set.
            addSpawned();
            // The view starts on the player and snaps there instead of gliding from the previous
            // level's place.
            cameraX = player.getX();
            cameraY = player.getY();
            updateCamera(0, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        playTrack(track);
    }

    /**
     * One step of play, delta in milliseconds: menus and messages first, then shop and scripts,
     * shake and fade timers, spawning, sprite updates, gates and collisions, and the camera last
     * so it follows the moved player.
     */
    public void update(int delta) {
        tick += delta;
        if (gameStage == 3) {
            // The scripted level end waits for the canvas fade to black before moving on.
            if (GameCanvas2.fadeMode != 0 || GameCanvas2.fadeValue >= 800) {
                nextLevel();
            }
            return;
        }
        if (gameStage == 2) {
            // The game-over box is built once; endMenu stays set until onAction answers it.
            if (endMenu == null) {
                endMenu = Menu.createTextBox(null, null, GameCanvas2.getText(TEXT_GAME_OVER), GameCanvas2.screenWidth, GameCanvas2.screenHeight, 0, true);
                endMenu.confirmable = true;
                endMenu.listener = this;
                GameCanvas2.showMenu(endMenu);
            }
            return;
        }
        if (messageText != null) {
            messageTimer += delta;
            // Key flag 16 or 64 dismisses a message only after 300 ms, and it closes by itself at
            // 5000 ms. Example: a press at 200 ms leaves it up, one at 350 ms closes it.
            if ((messageTimer > 300 && (GameCanvas2.checkFlag(16) || GameCanvas2.checkFlag(64))) || messageTimer >= 5000) {
                messageText = null;
            }
        } else if (dialog != null) {
            dialog.update(delta);
            if (dialog.finished) {
                dialog = null;
                speaker = null;
            }
        } else if (playerControl && !inputLocked && !cutsceneActive && player.health != 0
                && (GameCanvas2.checkFlag(64) || GameCanvas2.checkFlag(128))) {
            openPause();
            return;
        }
        // While a dialog, message, lock or cutscene holds, input is cleared so this update's
        // sprites see no keys.
        boolean blocked = dialog != null || messageText != null || inputLocked || cutsceneActive;
        if (blocked) {
            GameCanvas2.clearInput();
        }
        // Actors pause for cutscenes and dialogs but not for a plain message.
        pauseActors = cutsceneActive || dialog != null;
        checkShop();
        runScripts();
        // Cleared after scripts run and before sprites update, so only a setFlag(0, true) made
        // later in this update makes updateCamera snap.
        flags[0] = false;
        // An auto-walk turns wall collision off; it comes back once the walk has ended.
        if (autoWalk && player.attributes[12] < 0 && player.attributes[13] < 0) {
            player.collideMask |= 1;
            autoWalk = false;
        }
        overlayTimer += delta;
        // Only a fade-in ends by itself; a fade to black stays until overlayMode is changed.
        if (overlayMode == 1 && overlayTimer >= FADE_TIME) {
            overlayMode = -1;
        }
        if (shakeTime != 0) {
            if (shakeTime > 0 && (shakeTime -= delta) <= 0) {
                shakeTime = shakeAmountX = shakeAmountY = 0;
            }
            // Each update of a shake picks a new random offset per axis; an axis with amount 0
            // stays still.
            shakeOffsetX = shakeAmountX == 0 ? 0 : GameCanvas2.randomInt(shakeAmountX + 1);
            shakeOffsetY = shakeAmountY == 0 ? 0 : GameCanvas2.randomInt(shakeAmountY + 1);
        } else {
            shakeOffsetX = shakeOffsetY = 0;
        }
        spawnInRange();
        // Sprites are walked over a copy because updates can add or remove sprites; contains skips
        // those removed earlier in this pass.
        Vector all = copy(sprites);
        for (int i = 0; i < all.size(); i++) {
            Sprite s = (Sprite) all.elementAt(i);
            if (sprites.contains(s)) {
                s.update(delta);
                // s.y is fixed point with 10 fraction bits. A sprite other than the player is
                // removed once it is more than four tiles below the map: with tileHeight 16 and
                // mapHeight 320, past y 384.
                if (s != player && (s.y >> 10) > mapHeight + tileHeight * 4) {
                    removeSprite(s);
                }
            }
        }
        // Entities spawned during the sprite updates join before collisions are checked.
        addSpawned();
        // Gates push sprites out first, so collide sees the pushed positions.
        blockByGates();
        collide();
        // Entities whose mode became 0 leave entities but stay among the sprites; walking backward
        // keeps indexes valid while removing.
        for (int i = entities.size() - 1; i >= 0; i--) {
            if (((GameEntity) entities.elementAt(i)).mode == 0) {
                entities.removeElementAt(i);
            }
        }
        updateCamera(delta, flags[0]);
        if (shotEffect > 0 && (shotEffect += delta) > 120) {
            shotEffect = 0;
        }
    }

    private static Vector copy(Vector v) {
        Vector c = new Vector(v.size());
        for (int i = 0; i < v.size(); i++) {
            c.addElement(v.elementAt(i));
        }
        return c;
    }

    /** Every pair whose types the collision table joins, and whose boxes meet, is told of it. */
    private void collide() {
        // Pairs are ordered, so two groups joined both ways in Sprite.collisionTable give each
        // sprite its own onCollide call; within one group a sprite is not tested against itself.
        for (int a = 0; a < 8; a++) {
            for (int b = 0; b < 8; b++) {
                if (!Sprite.collisionTable[a][b] || groups[a].size() == 0 || groups[b].size() == 0) {
                    continue;
                }
                // Copies because onCollide can change the groups; contains skips sprites already
                // removed.
                Vector first = copy(groups[a]);
                Vector second = copy(groups[b]);
                for (int i = 0; i < first.size(); i++) {
                    Sprite s = (Sprite) first.elementAt(i);
                    for (int j = 0; j < second.size(); j++) {
                        Sprite o = (Sprite) second.elementAt(j);
                        if (s != o && s.animation != null && o.animation != null && s.animation.isVisible()
                                && o.animation.isVisible() && sprites.contains(s) && sprites.contains(o)
                                && s.animation.collidesWith(o.animation)) {
                            s.onCollide(o);
                        }
                    }
                }
            }
        }
    }

    /** Closed gates push whatever walls stop back out of their side. */
    private void blockByGates() {
        // Only sprites with collideMask bit 1 are pushed; one whose bottom is within 2 pixels of
        // the gate's top stands on it and is left alone.
        for (int i = 0; i < closedGates.size(); i++) {
            GameEntity gate = (GameEntity) closedGates.elementAt(i);
            for (int j = 0; j < sprites.size(); j++) {
                Sprite s = (Sprite) sprites.elementAt(j);
                if (s == gate || s.animation == null || (s.collideMask & 1) == 0 || !s.animation.collidesWith(gate.animation)
                        || s.animation.getBottom() <= gate.animation.getTop() + 2) {
                    continue;
                }
                // The sprite goes to the side its centre is on, one pixel past the gate edge.
                // Example: gate left 100, sprite right 104, sprite centre left of the gate's:
                // shift 100 - 1 - 104 = -5.
                int shift = s.animation.getCenterX() < gate.animation.getCenterX()
                        ? gate.animation.getLeft() - 1 - s.animation.getRight()
                        : gate.animation.getRight() + 1 - s.animation.getLeft();
                // The shift is in pixels and x in fixed point, hence << 10; horizontal speed is
                // stopped as well.
                s.setPosition(s.x + (shift << 10), s.y);
                s.speedX = 0;
            }
        }
    }

    private void openPause() {
        String[] items = {GameCanvas2.texts[6], GameCanvas2.texts[10], GameCanvas2.texts[11], GameCanvas2.texts[7], GameCanvas2.texts[2]};
        GameCanvas2.pauseMenu = Menu.createList(null, items, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 0, true);
        GameCanvas2.pauseMenu.listener = canvas;
        GameCanvas2.pauseMenu.prevBlocked = true;
        GameCanvasScreen.dispatchAction(1);
        GameCanvas2.showMenu(GameCanvas2.pauseMenu);
    }

    private void nextLevel() {
        // Resets the canvas fade; after the last level play goes back to the menu instead.
        GameCanvas2.fadeMode = -1;
        if (levelIndex + 1 >= LEVEL_COUNT) {
            canvas.returnToMenu();
            return;
        }
        GameCanvas2.setLoadingState(true, true);
        // The save question comes after the next level has loaded, so a save from it stores the
        // new level.
        loadLevel(levelIndex + 1);
        GameCanvas2.saveQuestionMenu = Menu.createList(GameCanvas2.getText(TEXT_SAVE_QUESTION), new String[]{GameCanvas2.texts[30], GameCanvas2.texts[31]}, GameCanvas2.screenWidth, GameCanvas2.screenHeight, 0, true);
        GameCanvas2.saveQuestionMenu.listener = canvas;
        GameCanvas2.showMenu(GameCanvas2.saveQuestionMenu);
        GameCanvas2.setLoadingState(false, false);
    }

    /** Game over and shop answers. */
    public void onAction(Menu menu, int index, int eventType) {
        // The game-over box goes back to the menu. In the shop, event 64 is the choice of an item,
        // index being the item.
        if (menu == endMenu) {
            endMenu = null;
            canvas.returnToMenu();
        } else if (menu == shopMenu) {
            if (eventType == 64) {
                // Choosing the owned item answers TEXT_OWNED; otherwise money must cover the
                // price. Example: 500 money for gun item 1 at 600 answers TEXT_NO_MONEY and spends
                // nothing.
                int text = TEXT_OWNED;
                if (tierCodes[shopGroup][0] != index) {
                    text = TEXT_NO_MONEY;
                    if (money >= priceTable[shopGroup][index]) {
                        money -= priceTable[shopGroup][index];
                        equipItem(shopGroup, index);
                        text = TEXT_BOUGHT;
                    }
                }
                Menu answer = Menu.createTextBox(null, null, GameCanvas2.getText(text), GameCanvas2.screenWidth, GameCanvas2.screenHeight / 2, 0, true);
                // The answer box returns to the shop when closed.
                answer.prevMenu = shopMenu;
                GameCanvas2.showMenu(answer);
            } else {
                // Any other event closes the shop, after which checkShop releases the keeper once
                // the player stops touching it.
                shopMenu = null;
            }
        }
    }

    /**
     * A shopkeeper is a talking entity whose template names the item group it sells after its two
     * own parameters; touching it opens the shop, and it can be used again once left.
     */
    private void checkShop() {
        // While a keeper is held no other shop opens; it is released and deactivated once the shop
        // is closed and the player no longer touches it.
        if (shopKeeper != null) {
            if (shopMenu == null && !shopKeeper.animation.collidesWith(player.animation)) {
                shopKeeper.deactivate();
                shopKeeper = null;
            }
            return;
        }
        for (int i = 0; i < entities.size(); i++) {
            GameEntity e = (GameEntity) entities.elementAt(i);
            byte[] params;
            // A keeper is an active kind 16 slot entity whose template has a third parameter of at
            // least 0, the item group; params is assigned only after the slot checks pass.
            if (e.kind == 16 && e.slotIndex >= 0 && slotActive[e.slotIndex]
                    && (params = templateParams[slotTypes[e.slotIndex]]).length > 2 && params[2] >= 0) {
                shopKeeper = e;
                shopGroup = params[2];
                // Per item the shop gets its name, price and the two values from statTable.
                int n = itemIds[shopGroup].length;
                String[] names = new String[n];
                String[] prices = new String[n];
                int[] statValues = new int[n];
                int[] extraValues = new int[n];
                for (int j = 0; j < n; j++) {
                    names[j] = GameCanvas2.getText(itemIds[shopGroup][j]);
                    prices[j] = String.valueOf(priceTable[shopGroup][j]);
                    statValues[j] = statTable[shopGroup][j][0];
                    extraValues[j] = statTable[shopGroup][j][1];
                }
                shopMenu = Menu.createPriceMenu(this, shopGroup, names, prices, statValues, extraValues, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                shopMenu.confirmable = true;
                shopMenu.prevBlocked = true;
                shopMenu.listener = this;
                GameCanvas2.showMenu(shopMenu);
                // Input is cleared so this update's key state is not read again by the new menu.
                GameCanvas2.clearInput();
                return;
            }
        }
    }

    /**
     * Paints back to front: background, visible tiles, sprites by layer, shot line, talk marker,
     * fade overlay, then cutscene bars or the HUD, dialog and message.
     */
    public void draw(Graphics g) {
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        GameCanvas2.fillScreen(g, 0x203040);
        if (tiles != null) {
            // Only tiles the view touches are drawn, clamped to the map. Example: viewLeft 100,
            // tileWidth 16 and viewWidth 176 give columns 6 to 17.
            int col0 = Math.max(0, viewLeft / tileWidth);
            int row0 = Math.max(0, viewTop / tileHeight);
            int col1 = Math.min(mapWidth - 1, (viewLeft + viewWidth) / tileWidth);
            int row1 = Math.min(mapRows - 1, (viewTop + viewHeight) / tileHeight);
            for (int row = row0; row <= row1; row++) {
                for (int col = col0; col <= col1; col++) {
                    int tile = tileData[row * mapWidth + col] & 0xFF;
                    // Empty tiles and codes without a glyph are skipped.
                    if (tile != tileEmpty && tile < tiles.length) {
                        tiles[tile].draw(g, toScreenX(col * tileWidth), toScreenY(row * tileHeight));
                    }
                }
            }
        }
        // Sprite.timer is the draw layer: -1 behind everything, then 0 up to 3 in front.
        for (int layer = -1; layer <= 3; layer++) {
            for (int i = 0; i < sprites.size(); i++) {
                Sprite s = (Sprite) sprites.elementAt(i);
                // Layers above 3 are drawn with layer 3; a layer below -1 is not drawn.
                if (s.timer == layer || (layer == 3 && s.timer > 3)) {
                    s.paint(g, 0, 0);
                }
            }
        }
        if (shotEffect > 0) {
            g.setColor(shotEffectFrame % 2 == 0 ? 0xFFF080 : 0xFFFFFF);
            // The shot joins two world points held in the player's attributes 2 to 5, its colour
            // alternating with shotEffectFrame.
            g.drawLine(toScreenX(player.attributes[2]), toScreenY(player.attributes[3]), toScreenX(player.attributes[4]), toScreenY(player.attributes[5]));
        }
        if (speaker != null && spriteDefs[10] != null) {
            spriteDefs[10].paint(g, toScreenX(speaker.animation.getCenterX()), toScreenY(speaker.animation.getTop()), Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (overlayMode != -1) {
            // Example: overlayTimer 500 gives alpha 127, and a fade-in draws 255 - 127 = 128
            // instead; the pixels are black at that alpha.
            int alpha = Math.min(overlayTimer, FADE_TIME) * 255 / FADE_TIME;
            if (overlayMode == 1) {
                alpha = 255 - alpha;
            }
            if (fadeRow == null) {
                fadeRow = new int[GameCanvas2.screenWidth];
            }
            for (int i = 0; i < fadeRow.length; i++) {
                fadeRow[i] = alpha << 24;
            }
            // One row, repeated down the screen (scan length 0).
            g.drawRGB(fadeRow, 0, 0, 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight, true);
        }
        // Cutscene bars each cover a tenth of the height, and the HUD is hidden meanwhile.
        if (cutsceneActive) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight / 10);
            g.fillRect(0, GameCanvas2.screenHeight - GameCanvas2.screenHeight / 10, GameCanvas2.screenWidth, GameCanvas2.screenHeight / 10);
        } else {
            int m = margin(2);
            // Health is measured against the armour's max health, in a bar a third of the HUD wide
            // and at least 4 pixels high.
            drawHealthBar(g, player.health, getStat(2, 0), m, m, hudWidth / 3, Math.max(m * 2, 4), 1);
            FontCache.drawString(3, g, "$ " + money, hudWidth - m, m, Graphics.TOP | Graphics.RIGHT);
            if (dialog == null && messageText == null && GameCanvas2.hudSprites != null) {
                GameCanvas2.drawSoftKeys(g, 2);
            }
        }
        if (dialog != null) {
            dialog.draw(g, 0, 0);
        }
        if (messageText != null) {
            // The message wraps to the screen width less two menu tiles, and its box is centred
            // vertically.
            String[] lines = GameCanvas2.wrapText(messageText, GameCanvas2.screenWidth - (Menu.tileWidth << 1), 3);
            int h = lines.length * FontCache.lineHeights[3] + Menu.borderSize * 2;
            int y = (GameCanvas2.screenHeight - h) / 2;
            Menu.drawFrame(g, 0, y, GameCanvas2.screenWidth, h, 0, true);
            for (int i = 0; i < lines.length; i++) {
                FontCache.drawString(3, g, lines[i], messageAlign == 0 ? GameCanvas2.screenWidth / 2 : Menu.tileWidth,
                        y + Menu.borderSize + i * FontCache.lineHeights[3], messageAlign == 0 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * A short summary for a save slot: level number counted from 1, level name and money; any
     * failure yields an empty array.
     */
    public byte[] snapshot() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(levelIndex + 1);
            out.writeShort(levelName);
            out.writeInt(money);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Level, player, money, items, slots, fired triggers, world flags and the map's tiles. */
    public byte[] serialize() {
        // Write order must match restore. The player's centre x and bottom are written because
        // restore places the player by its bottom centre.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(levelIndex);
            out.writeShort(player.animation.getCenterX());
            out.writeShort(player.animation.getBottom());
            out.writeByte(player.facing);
            out.writeShort(player.health);
            out.writeInt(money);
            for (int i = 0; i < tierCodes.length; i++) {
                out.writeByte(tierCodes[i][0]);
            }
            out.writeShort(slotFlags.length);
            for (int i = 0; i < slotFlags.length; i++) {
                // Only whether a slot was destroyed is kept; restore rebuilds the other flag
                // states.
                out.writeBoolean(slotFlags[i] == 2);
                out.writeBoolean(slotActive[i]);
                out.writeByte(slotTypes[i]);
                out.writeShort(savedX[i]);
                out.writeShort(savedY[i]);
                out.writeByte(savedFlip[i]);
            }
            out.writeShort(fired.length);
            for (int i = 0; i < fired.length; i++) {
                out.writeBoolean(fired[i]);
            }
            for (int i = 0; i < flags.length; i++) {
                out.writeBoolean(flags[i]);
            }
            // The whole map is written, so tiles changed by setTile survive a save.
            out.write(tileData);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Rebuilds the saved level and puts back what serialize wrote. */
    public void restore(byte[] data) {
        // loadLevel clears and rebuilds the level first, then the saved values are laid over it in
        // serialize's order; the slot and trigger counts read must fit this level's arrays.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            loadLevel(in.readByte());
            int x = in.readShort();
            int y = in.readShort();
            player.facing = in.readByte();
            int health = in.readShort();
            money = in.readInt();
            for (int i = 0; i < tierCodes.length; i++) {
                tierCodes[i][0] = in.readByte();
            }
            // Equipping the melee group refreshes air jumps from the armour now in tierCodes
            // without touching health, which is set next from the save.
            equipItem(0, tierCodes[0][0]);
            player.health = health;
            player.setPosition(x, y, Graphics.BOTTOM | Graphics.HCENTER);
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                boolean destroyed = in.readBoolean();
                slotActive[i] = in.readBoolean();
                slotTypes[i] = in.readByte();
                savedX[i] = in.readShort();
                savedY[i] = in.readShort();
                savedFlip[i] = in.readByte();
                // Every slot entity built at load is among the sprites, registered or not.
                for (int j = sprites.size() - 1; j >= 0; j--) {
                    Object s = sprites.elementAt(j);
                    if (s instanceof GameEntity && ((GameEntity) s).slotIndex == i) {
                        removeSprite((Sprite) s);
                    }
                }
                // Set after removeSprite, which resets a slot's flag to 0; destroyed slots become
                // 2 and the rest can be built again.
                slotFlags[i] = destroyed ? 2 : (byte) 0;
            }
            count = in.readShort();
            for (int i = 0; i < count; i++) {
                fired[i] = in.readBoolean();
            }
            // Triggers already fired are dropped so their scripts do not run again.
            for (int i = events.size() - 1; i >= 0; i--) {
                if (fired[((MapEventReader) events.elementAt(i)).scriptId]) {
                    events.removeElementAt(i);
                }
            }
            for (int i = 0; i < flags.length; i++) {
                flags[i] = in.readBoolean();
            }
            in.readFully(tileData);
            // A script running when the game was saved is not resumed.
            scriptIndex = -1;
            command = null;
            // Never-culled slots not destroyed are built at once, as at load; the others wait for
            // spawnInRange.
            for (int i = 0; i < slotTypes.length; i++) {
                if (templateRanges[slotTypes[i]] < 0 && slotFlags[i] == 0) {
                    spawnSlot(i);
                }
            }
            addSpawned();
            updateCamera(0, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getTile(int col, int row) {
        // Columns are checked first, so a corner outside both column and row reads as solid.
        if (col < 0 || col >= mapWidth) {
            return tileSolid;
        }
        if (row < 0 || row >= mapRows) {
            return tileEmpty;
        }
        return tileData[row * mapWidth + col] & 0xFF;
    }

    public void setTile(int v, int col, int row) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapRows) {
            tileData[row * mapWidth + col] = (byte) v;
        }
    }

    /** Flag 0 marks a tile one can pass, flag 3 one that can be stood on. */
    public boolean hasTileFlag(int tile, byte flag) {
        return getTileFlag(tile, flag) != 0;
    }

    public int getTileFlag(int tile, byte flag) {
        // Example: an entry of 0b1001 gives 1 for flags 0 and 3 and 0 for flags 1 and 2.
        return tileFlags[tile] >> flag & 1;
    }

    /** Value 1 is a slope's column offset to where its line starts, value 2 the slope. */
    public int getTileValue(int tile, byte i) {
        return tileValues[tile][i];
    }

    public void addSprite(Sprite s) {
        // A sprite already present is ignored, so it is never listed twice; only entities whose
        // mode is not 0 go in entities.
        if (sprites.contains(s)) {
            return;
        }
        sprites.addElement(s);
        groups[s.type].addElement(s);
        if (s instanceof GameEntity && ((GameEntity) s).mode != 0) {
            entities.addElement(s);
        }
    }

    public void removeSprite(Sprite s) {
        sprites.removeElement(s);
        groups[s.type].removeElement(s);
        entities.removeElement(s);
        closedGates.removeElement(s);
        if (s == target) {
            target = null;
        }
        // A slot entity leaving the world puts its slot back to 0, so spawnInRange may build it
        // again.
        if (s instanceof GameEntity && ((GameEntity) s).slotIndex >= 0) {
            slotFlags[((GameEntity) s).slotIndex] = 0;
        }
    }

    private GameEntity build(int template, int x, int y, int anchor, boolean auto, int variant) {
        GameEntity e = new GameEntity(templateSprites[template], templateKinds[template], templateGroups[template],
                templateActive[template], templateParams[template], auto, x, y, anchor, variant);
        e.rangeIndex = templateRanges[template];
        return e;
    }

    public GameEntity spawnEntity(int template, int x, int y, int anchor) {
        // Joins the world at once and has no slot, so it is not built again once removed.
        GameEntity e = build(template, x, y, anchor, false, 0);
        addSprite(e);
        return e;
    }

    /** Builds a slot's entity at its saved centre; it joins the world at the end of the update. */
    private void spawnSlot(int slot) {
        GameEntity e = build(slotTypes[slot], savedX[slot], savedY[slot], Graphics.HCENTER | Graphics.VCENTER, slotAuto[slot], savedFlip[slot]);
        e.slotIndex = slot;
        // A kind 21 entity in mode 2 is a closed gate and is listed as soon as it is built.
        if (e.kind == 21 && e.mode == 2) {
            closedGates.addElement(e);
        }
        spawnList.addElement(e);
        // State 1 keeps spawnInRange from building the slot twice before addSpawned runs.
        slotFlags[slot] = 1;
    }

    private void addSpawned() {
        for (int i = 0; i < spawnList.size(); i++) {
            GameEntity e = (GameEntity) spawnList.elementAt(i);
            addSprite(e);
            // State 3 marks the slot as in the world; activation follows slotActive.
            slotFlags[e.slotIndex] = 3;
            if (slotActive[e.slotIndex]) {
                e.activate();
            }
        }
        spawnList.removeAllElements();
    }

    /** Slots out of the world whose saved place has come within their range are built again. */
    private void spawnInRange() {
        for (int i = 0; i < slotFlags.length; i++) {
            int range = templateRanges[slotTypes[i]];
            // Example: with rangeX[0] 240, view centre x 500 and saved x 700, the distance 200 is
            // in range, so the slot is built if y is in range too.
            if (slotFlags[i] == 0 && range >= 0 && Math.abs(cameraX - savedX[i]) <= rangeX[range]
                    && Math.abs(cameraY - savedY[i]) <= rangeY[range]) {
                spawnSlot(i);
            }
        }
    }

    public void registerEntity(GameEntity e) {
        // Adds without duplicates, for entities whose mode was 0 when they were added.
        if (!entities.contains(e)) {
            entities.addElement(e);
        }
    }

    public GameEntity getEntityBySlot(int slot) {
        // Finds only entities in the entities list, and null for a slot not in the world.
        for (int i = 0; i < entities.size(); i++) {
            GameEntity e = (GameEntity) entities.elementAt(i);
            if (e.slotIndex == slot) {
                return e;
            }
        }
        return null;
    }

    /** Lets a slot be built again, e.g. after a script changed its template. */
    public void clearSlot(int slot) {
        slotFlags[slot] = 0;
    }

    /**
     * Moves the view toward its target (a scripted point or entity, else the player) inside the
     * scroll area; scripted moves and the way back go at cameraSpeed pixels a second.
     */
    public void updateCamera(int delta, boolean snap) {
        int tx;
        int ty;
        boolean scripted = true;
        if (cameraTargetEntity != null) {
            tx = cameraTargetEntity.getX();
            ty = cameraTargetEntity.getY();
        } else if (cameraTargetX != -1) {
            tx = cameraTargetX;
            ty = cameraTargetY;
        } else {
            tx = player.getX();
            ty = player.getY();
            scripted = false;
        }
        int half = viewWidth / 2;
        // Example: a scroll area 0 to 640 and view width 240 turn target x 50 into 120; an area no
        // wider than the view keeps the view on its centre.
        tx = scrollRight - scrollLeft <= viewWidth ? (scrollLeft + scrollRight) / 2 : Math.max(scrollLeft + half, Math.min(scrollRight - half, tx));
        half = viewHeight / 2;
        ty = scrollBottom - scrollTop <= viewHeight ? (scrollTop + scrollBottom) / 2 : Math.max(scrollTop + half, Math.min(scrollBottom - half, ty));
        // A snap, or following the player after arriving, jumps straight to the target; otherwise
        // the view glides.
        if (snap || (!scripted && cameraArrived)) {
            cameraX = tx;
            cameraY = ty;
            cameraArrived = true;
        } else {
            // Example: cameraSpeed 120 and delta 50 give a step of 6 pixels per axis; the step is
            // at least 1, so delta 0 still moves one pixel.
            int step = Math.max(1, cameraSpeed * delta / 1000);
            cameraX += Math.max(-step, Math.min(step, tx - cameraX));
            cameraY += Math.max(-step, Math.min(step, ty - cameraY));
            cameraArrived = cameraX == tx && cameraY == ty;
        }
        // draw and the screen conversions read viewLeft and viewTop, set only here.
        viewLeft = cameraX - viewWidth / 2;
        viewTop = cameraY - viewHeight / 2;
    }

    /** The view stays within columns c0 to c1 and rows r0 to r1, both ends exclusive of c1, r1. */
    public void setScrollArea(int c0, int r0, int c1, int r1) {
        // Example: (0, 0, 20, 10) with 16-pixel tiles gives 0 to 320 across and 0 to 160 down.
        scrollLeft = c0 * tileWidth;
        scrollTop = r0 * tileHeight;
        scrollRight = c1 * tileWidth;
        scrollBottom = r1 * tileHeight;
    }

    /** Flag 0 makes the view jump to its target on the next update. */
    public void setFlag(int i, boolean on) {
        flags[i] = on;
    }

    /** Floating text; style 1 is damage. */
    public void drawText(Graphics g, String text, int style, int x, int y, int anchor) {
        FontCache.drawString(style == 1 ? 2 : 3, g, text, x, y, anchor);
    }

    public void playSound(int id) {
        GameCanvasScreen.dispatchActionValue(3, id);
    }

    public void playTrack(int id) {
        if (id >= 0) {
            GameCanvasScreen.dispatchActionValue(5, id);
            GameCanvasScreen.dispatchActionValue(3, id);
        }
    }

    public void addMoney(int n) {
        money += n;
    }

    /** The script index of a script id, or -1. */
    public int scriptIndexOf(int id) {
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Takes on the world's part of an event built elsewhere (shakes and fades). */
    public void sendEvent(MapEventReader ev) {
        if (ev.opcode == 6) {
            // The shake length is the command's first value, but 0 when no shake amount is set, so
            // a wait on that shake ends at once; a negative length shakes until changed.
            shakeTime = shakeAmountX == 0 && shakeAmountY == 0 ? 0 : ev.intVars[0];
        }
    }

    /** A one-off effect from the level's sprites. */
    public void addEffect(int sprite, int x, int y, int anchor) {
        // Type 7, drawn in layer 2, with stopOnEnd set.
        Sprite s = new Sprite(itemSprites[sprite], (byte) 7);
        s.setPosition(x, y, anchor);
        s.stopOnEnd = true;
        s.timer = 2;
        addSprite(s);
    }

    /** Fires met triggers, then runs the current script's commands until one must be waited on. */
    private void runScripts() {
        // Every met trigger not already queued joins the queue, in events order.
        for (int i = 0; i < events.size(); i++) {
            MapEventReader trigger = (MapEventReader) events.elementAt(i);
            if (!eventQueue.contains(trigger) && triggerMet(trigger)) {
                eventQueue.addElement(trigger);
            }
        }
        while (true) {
            if (command != null) {
                // A command still in effect ends this update's script run.
                if (waiting(command)) {
                    return;
                }
                command = null;
            }
            if (scriptIndex == -1) {
                if (eventQueue.size() == 0) {
                    return;
                }
                MapEventReader trigger = (MapEventReader) eventQueue.elementAt(0);
                eventQueue.removeElementAt(0);
                // A trigger leaves events and is marked fired when its script starts, not when it
                // is met.
                events.removeElement(trigger);
                fired[trigger.scriptId] = true;
                scriptIndex = trigger.scriptIndex;
                scriptStep = 0;
                // A script index outside the table is dropped and the next queued trigger is
                // tried.
                if (scriptIndex < 0 || scriptIndex >= scripts.length) {
                    scriptIndex = -1;
                    continue;
                }
            }
            if (scriptStep >= scripts[scriptIndex].length) {
                scriptIndex = -1;
                // At a script's end the camera target is dropped and cameraArrived cleared, so the
                // view glides back to the player.
                cameraTargetX = cameraTargetY = -1;
                cameraTargetEntity = null;
                cameraArrived = false;
                continue;
            }
            command = new MapEventReader(scripts[scriptIndex][scriptStep++], scriptIndex);
            sendEvent(command);
            // Walk commands not in state 1 mark an auto-walk, which update ends once both walk
            // attributes go negative.
            autoWalk |= command.opcode == 3 && command.nextState != 1;
            // A command that ended the level stops the script run here.
            if (gameStage == 3) {
                return;
            }
        }
    }

    private boolean triggerMet(MapEventReader t) {
        if (t.opcode == 5) {
            return flags[t.intVars[0]] == t.boolVars[0];
        }
        // Kind 0 is met while the player's tile lies in the inclusive box from column intVars[1],
        // row intVars[2] to column intVars[3], row intVars[4]. Example: player at (100, 50) with
        // 16-pixel tiles is on column 6, row 3.
        if (t.intVars[0] == 0) {
            int col = player.getX() / tileWidth;
            int row = player.getY() / tileHeight;
            return col >= t.intVars[1] && row >= t.intVars[2] && col <= t.intVars[3] && row <= t.intVars[4];
        }
        if (t.intVars[0] == 1) {
            // Condition 0: the slot's entity was destroyed, 1: it is active, 2: it is beaten.
            int slot = entitySlots[t.intVars[2]];
            boolean state;
            if (t.intVars[1] == 0) {
                state = slotFlags[slot] == 2;
            } else if (t.intVars[1] == 1) {
                state = slotActive[slot];
            } else {
                GameEntity e = getEntityBySlot(slot);
                state = e != null && e.health == 0;
            }
            return state == t.boolVars[0];
        }
        // Any other kind is met once every listed entity's slot is destroyed; an empty list is met
        // at once.
        for (int i = 0; i < t.shortTable[0].length; i++) {
            if (slotFlags[entitySlots[t.shortTable[0][i]]] != 2) {
                return false;
            }
        }
        return true;
    }

    /** Whether the script must still wait for this command. */
    private boolean waiting(MapEventReader c) {
        // Moves of camera, walks and shakes wait only in nextState 2, messages only in nextState
        // 0, dialogs until closed and fades until FADE_TIME; other opcodes do not wait.
        switch (c.opcode) {
            case 1:
                return c.nextState == 2 && !cameraArrived;
            case 2:
                return dialog != null;
            case 3:
                return c.nextState == 2 && (player.attributes[12] >= 0 || player.attributes[13] >= 0);
            case 6:
                return c.nextState == 2 && shakeTime != 0;
            case 7:
            case 17:
                return c.nextState == 0 && messageText != null;
            case 11:
            case 12:
                return overlayTimer < FADE_TIME;
            default:
                return false;
        }
    }

    /** Equips an item and gives the player what it brings. */
    public void equipItem(int group, int item) {
        // Air jumps are taken from the armour on every equip; equipping armour refills health to
        // its max, so armour item 2 sets health 180.
        tierCodes[group][0] = (byte) item;
        if (player != null) {
            player.attributes[6] = getStat(3, 0);
            if (group == 2) {
                player.health = getStat(2, 0);
            }
        }
    }

    /** 0 melee power, 1 shot power, 2 max health, 3 air jumps, from what is equipped. */
    public int getStat(int group, int i) {
        // Example: with armour item 2, getStat(3, 0) gives 2 air jumps and getStat(2, 0) gives
        // 180; a group with no item (-1) gives 0.
        if (group == 3) {
            return statTable[2][tierCodes[2][0]][1];
        }
        int item = tierCodes[group][i];
        return item < 0 ? 0 : statTable[group][item][0];
    }

    /** A group's second value (the armour's air jumps), or -1. */
    public int getExtra(int group, int i) {
        // With no item it gives -1, the same value melee and gun entries hold there.
        int item = tierCodes[group][i];
        return item < 0 ? -1 : statTable[group][item][1];
    }
}
