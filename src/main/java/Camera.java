import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game world: the level map, its sprites and entities, the view that follows the player, the
 * HUD, the level scripts and the item tables.
 */
public final class Camera implements ActionHandler {
    public static GameEntity cursorEntity;
    public static int tick;
    public static int tileEmpty = 0;
    public static int tileSolid = 1;
    public static byte[] denominations = {1, 5, 10};

    public GameCanvas2 canvas;
    // map
    public int tileWidth;
    public int tileHeight;
    public int mapWidth;
    public int mapRows;
    public int mapHeight;
    public byte[] tileData;
    public byte[][] tileFlags;
    public byte[][] tileValues;
    public Glyph[] tiles;
    // sprites and entities
    public GameEntity player;
    public Vector sprites = new Vector();
    public Vector entities = new Vector();
    public Vector[] groups = new Vector[8];
    public Vector activeEntities = new Vector();
    public Vector spawnList = new Vector();
    public GameEntity target;
    public AnimatedSprite[] spriteDefs;
    public AnimatedSprite[] itemSprites;
    public AnimatedSprite[] coinSprites;
    public short[] entitySlots;
    public byte[] slotTypes;
    public byte[] slotFlags;
    public boolean[] slotActive;
    public short[] savedX;
    public short[] savedY;
    public byte[] savedFlip;
    public int[] rangeX;
    public int[] rangeY;
    // view
    public int cameraX;
    public int cameraY;
    public int viewLeft;
    public int viewTop;
    public int viewWidth;
    public int viewHeight;
    public int hudWidth;
    public int hudHeight;
    public int cameraTargetX = -1;
    public int cameraTargetY = -1;
    public GameEntity cameraTargetEntity;
    public int cameraSpeed;
    public boolean cameraArrived = true;
    public int shakeAmountX;
    public int shakeAmountY;
    public int shakeOffsetX;
    public int shakeOffsetY;
    public int overlayMode = -1;
    public int overlayTimer;
    // play
    public int gameStage;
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
    public int shotEffect;
    public int shotEffectFrame;
    public int money;
    // scripts
    public Vector events = new Vector();
    public Vector eventQueue = new Vector();
    // items
    public byte[][] tierCodes;
    public byte[][][] itemTable;
    public int[][] priceTable;
    public int[][] amountTable;
    public short[][] itemIds;
    public Glyph[] stepperIcons;
    public AnimatedSprite checkSprite;
    public String ownerName;

    public Camera(GameCanvas2 canvas, boolean newGame) {
        this.canvas = canvas;
    }

    public static void reset() {
    }

    public static int gradientAt(int c0, int c1, int i, int n) {
        return c0;
    }

    public static int scaleFor(int v) {
        return v;
    }

    public static int margin(int v) {
        return v;
    }

    public static int toScreenX(int v) {
        return v;
    }

    public static int toScreenY(int v) {
        return v;
    }

    public static int sinOf(int deg) {
        return 0;
    }

    public static int cosOf(int deg) {
        return 0;
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        return 0;
    }

    public static void drawProgress(Graphics g, int mode, int t, int total, int dir, Glyph glyph, int x, int y, int w, int h) {
    }

    public static void drawHealthBar(Graphics g, int value, int max, int x, int y, int w, int h, int style) {
    }

    public void update(int delta) {
    }

    public void draw(Graphics g) {
    }

    public byte[] snapshot() {
        return new byte[0];
    }

    public byte[] serialize() {
        return new byte[0];
    }

    public void restore(byte[] data) {
    }

    public int getTile(int col, int row) {
        return 0;
    }

    public void setTile(int v, int col, int row) {
    }

    public boolean hasTileFlag(int tile, byte flag) {
        return true;
    }

    public int getTileFlag(int tile, byte flag) {
        return 0;
    }

    public int getTileValue(int tile, byte i) {
        return 0;
    }

    public void addSprite(Sprite s) {
    }

    public void removeSprite(Sprite s) {
    }

    public GameEntity spawnEntity(int template, int x, int y, int anchor) {
        return null;
    }

    public void registerEntity(GameEntity e) {
    }

    public GameEntity getEntityBySlot(int slot) {
        return null;
    }

    public void clearSlot(int slot) {
    }

    public void updateCamera(int delta, boolean snap) {
    }

    public void setScrollArea(int c0, int r0, int c1, int r1) {
    }

    public void setFlag(int i, boolean on) {
    }

    public void drawText(Graphics g, String text, int style, int x, int y, int anchor) {
    }

    public void playSound(int id) {
    }

    public void playTrack(int id) {
    }

    public void addMoney(int n) {
    }

    public int layerOf(int id) {
        return -1;
    }

    public void sendEvent(MapEventReader ev) {
    }

    public void addEffect(int sprite, int x, int y, int anchor) {
    }

    public void openTile(int group, int item) {
    }

    public int getStat(int group, int i) {
        return 1;
    }

    public int getExtra(int group, int i) {
        return -1;
    }

    public void onAction(Menu menu, int index, int eventType) {
    }
}
