import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test support for the world: starts the game in the emulator (within its trial) and goes from the
 * main menu into a new game as a player does; then holds the game thread (GameCanvas2.frozen) so
 * a test steps the world itself with key bits set as GameCanvas2.keyPressed sets them.
 */
final class Play {
    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, SHOOT = 32, SOFT = 64, BACK = 128;

    private Play() {
    }

    /** Starts Mm once per JVM and returns the world of a new game from the main menu, held. */
    static Camera newGame() throws Exception {
        if (GameCanvas2.midlet == null) {
            Emulator.timeout = 30000;
            Emulator.start("Mm");
            Emulator.await("sound question", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu != null);
            Emulator.press(Emulator.FIRE);
            Emulator.await("title", () -> GameCanvas2.state == 2);
            Emulator.press(Emulator.FIRE);
        } else if (Sprite.level == null) {
            GameCanvas2.frozen = false;
        } else {
            GameCanvas2.frozen = false;
            while (loading()) {
                Emulator.press(Emulator.RIGHT_SOFT);
                Thread.sleep(100);
            }
            Sprite.level.gameStage = 2;
            GameCanvas2.state = 100;
            Emulator.await("game over", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu.items.length == 1
                    && GameCanvas2.currentMenu.items[0].equals(GameCanvas2.getText(52)));
            Emulator.press(Emulator.FIRE);
        }
        Emulator.await("main menu", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu == GameCanvas2.mainMenu);
        GameCanvas2.mainMenu.selected = 0;
        Emulator.press(Emulator.FIRE);
        Emulator.await("new game", () -> GameCanvas2.state == 100 && Sprite.level != null && Sprite.level.player != null);
        return hold();
    }

    /** Whether the canvas shows its loading screen. */
    static boolean loading() {
        try {
            java.lang.reflect.Field f = GameCanvas2.class.getDeclaredField("loading");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Stops the game thread's updates and clears the keys; the test steps the world now. */
    static Camera hold() throws Exception {
        GameCanvas2.frozen = true;
        Thread.sleep(150);
        GameCanvas2.clearInput();
        return Sprite.level;
    }

    /** Steps the world ms milliseconds in 40 ms frames with keys held. */
    static void run(Camera w, int ms, int keys) {
        for (int t = 0; t < ms; t += 40) {
            GameCanvas2.pressedKeys = keys;
            w.update(40);
            GameCanvas2.frameCounter++;
        }
        GameCanvas2.pressedKeys = 0;
    }

    /** A key tap as keyPressed and keyReleased leave it, then one frame. */
    static void tap(Camera w, int key) {
        GameCanvas2.pressedEvents |= key;
        w.update(40);
    }

    /** Runs until the script queue and dialogs are done, pressing fire at dialogs and messages. */
    static void finishScripts(Camera w, int ms) {
        for (int t = 0; t < ms; t += 40) {
            if (w.dialog != null || w.messageText != null) {
                GameCanvas2.pressedEvents |= FIRE;
            }
            w.update(40);
        }
    }

    /** Moves the player's feet to a tile column's centre on the row above ground row 17. */
    static void placePlayer(Camera w, int col, int groundRow) {
        w.player.setPosition(col * w.tileWidth + w.tileWidth / 2, groundRow * w.tileHeight, 0x21);
        w.player.speedX = w.player.speedY = 0;
        run(w, 200, 0);
    }

    /** The live entity of a kind nearest the player, or null. */
    static GameEntity find(Camera w, int kind) {
        GameEntity best = null;
        for (int i = 0; i < w.sprites.size(); i++) {
            Object o = w.sprites.elementAt(i);
            if (o instanceof GameEntity && ((GameEntity) o).kind == kind
                    && (best == null || Math.abs(((GameEntity) o).getX() - w.player.getX()) < Math.abs(best.getX() - w.player.getX()))) {
                best = (GameEntity) o;
            }
        }
        return best;
    }

    /** The live entity built for a slot, or null. */
    static GameEntity atSlot(Camera w, int slot) {
        for (int i = 0; i < w.sprites.size(); i++) {
            Object o = w.sprites.elementAt(i);
            if (o instanceof GameEntity && ((GameEntity) o).slotIndex == slot) {
                return (GameEntity) o;
            }
        }
        return null;
    }

    /** Paints the world into an image, as the canvas does in play. */
    static Graphics paint(Camera w) {
        Graphics g = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight).getGraphics();
        w.draw(g);
        return g;
    }
}
