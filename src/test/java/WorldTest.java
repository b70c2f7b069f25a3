import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world in play: new game, moving, fighting, pickups, level mechanics, pause, death, level end, and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    @Test
    public void newGameStartsLevelOne() throws Exception {
        Camera w = Play.newGame();
        assertEquals(0, w.levelIndex);
        assertEquals("full health", w.getStat(2, 0), w.player.health);
        assertEquals(-1, w.tierCodes[1][0]);
        Play.run(w, 40, 0);
        assertNotNull("intro script runs", w.dialog);
        Play.finishScripts(w, 8000);
        assertTrue(w.playerControl && !w.inputLocked && !w.cutsceneActive);
    }

    @Test
    public void runJumpAirJumpDropAndCamera() throws Exception {
        Camera w = Play.newGame();
        Play.finishScripts(w, 8000);
        Play.placePlayer(w, 58, 17);
        int x = w.player.getX();
        Play.run(w, 1000, Play.RIGHT);
        assertTrue("runs right", w.player.getX() > x + 40);
        assertEquals("camera follows", w.player.getX(), w.cameraX);
        Play.run(w, 400, 0);
        assertTrue(w.player.landed);
        int ground = w.player.y;
        Play.tap(w, Play.UP);
        Play.run(w, 200, 0);
        assertTrue("jumped", w.player.y < ground - (10 << 10));
        assertEquals(1, w.player.attributes[7]);
        Play.tap(w, Play.UP);
        assertEquals("air jump used", 0, w.player.attributes[7]);
        Play.run(w, 1500, 0);
        assertTrue("lands again", w.player.landed);
        assertEquals("air jumps refilled", 1, w.player.attributes[7]);
        // A platform is stood on, and down drops through it.
        Play.placePlayer(w, 62, 14);
        assertTrue(w.player.landed);
        assertEquals(14 * 16, w.player.animation.getBottom());
        Play.run(w, 600, Play.DOWN);
        assertEquals("dropped to the ground", 17 * 16, w.player.animation.getBottom());
        // The camera stays inside the map at its left end.
        Play.placePlayer(w, 1, 17);
        assertEquals(w.viewWidth / 2, w.cameraX);
        assertEquals(0, w.viewLeft);
    }

    @Test
    public void meleeComboAndShooting() throws Exception {
        Camera w = Play.newGame();
        Play.finishScripts(w, 8000);
        GameEntity walker = Play.find(w, 7);
        Play.placePlayer(w, walker.getX() / 16 - 2, 17);
        walker = Play.find(w, 7);
        int health = walker.health;
        w.player.facing = (byte) (walker.getX() > w.player.getX() ? 1 : 0);
        Play.tap(w, Play.FIRE);
        assertEquals("swinging", 1, w.player.attributes[8]);
        assertTrue(Camera.meleeHitbox.animation.isVisible());
        Play.tap(w, Play.FIRE);
        Play.run(w, 800, 0);
        assertTrue("hit by the swing", walker.health < health);
        assertEquals("combo went to its second step", 0, w.player.attributes[10]);
        // No gun: key 0 does not shoot. With one, fire aims at an enemy on screen.
        Play.tap(w, Play.SHOOT);
        assertEquals(0, w.shotEffect);
        w.equipItem(1, 0);
        GameEntity target = Play.find(w, 7);
        Play.placePlayer(w, target.getX() / 16 - 5, 17);
        w.player.facing = (byte) (target.getX() > w.player.getX() ? 1 : 0);
        health = target.health;
        Play.run(w, 40, 0);
        assertSame("auto-aim", target, w.target);
        Play.tap(w, Play.FIRE);
        assertTrue("shot drawn", w.shotEffect > 0);
        assertTrue("shot hits", target.health < health);
    }

    @Test
    public void spritesPaintUnscaledAndFromAnImageAlone() throws Exception {
        Camera w = Play.newGame();
        Play.finishScripts(w, 8000);
        Play.placePlayer(w, 58, 17);
        Play.run(w, 1000, 0);
        assertTrue("view scrolled", w.viewLeft > 240);
        // Painted unscaled, a sprite lands at the given point plus its own position, whatever the view.
        AnimatedSprite player = new AnimatedSprite(w.player.animation);
        Image screen = Image.createImage(240, 320);
        player.paint(screen.getGraphics(), 120 - player.posX, 160 - player.posY, false);
        assertTrue("drawn on screen", drawn(screen));
        // A sprite with no descriptor is its image alone: it animates and paints.
        AnimatedSprite tiles = new AnimatedSprite("tiles");
        tiles.advance(1000);
        screen = Image.createImage(240, 320);
        tiles.paint(screen.getGraphics(), 0, 0);
        assertTrue("image-only sprite drawn", drawn(screen));
    }

    /** Whether anything was drawn on an image that starts white. */
    private static boolean drawn(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    /** Fights the placed enemy of a kind: it is hurt and hurts the player; killed, it pays. */
    private static void fight(Camera w, int kind) {
        GameEntity e = null;
        for (int slot = 0; slot < w.slotTypes.length && e == null; slot++) {
            if (w.slotFlags[slot] != 2) {
                Play.placePlayer(w, w.savedX[slot] / 16 - 2, 17);
                e = Play.atSlot(w, slot);
                e = e != null && e.kind == kind ? e : null;
            }
        }
        assertNotNull("kind " + kind + " placed", e);
        boolean boss = e.kind == 18 || e.kind == 28 || e.kind == 35;
        if (boss) {
            e.activate();
        }
        if (kind == 34) {
            // The hanging block is set off by standing on it, then falls on whoever is under it.
            w.player.setPosition(e.getX(), e.animation.getTop(), 0x21);
            Play.run(w, 200, 0);
            Play.placePlayer(w, e.getX() / 16, 17);
            int before = w.player.health;
            Play.run(w, 1500, 0);
            assertTrue("the falling block hurts", w.player.health < before);
            return;
        }
        int health = e.health;
        boolean hurt = false;
        boolean hit = false;
        for (int t = 0; t < 8000 && !(hurt && hit); t += 40) {
            w.player.setPosition(e.getX() - 12 + (t / 1000 % 2) * 24, e.animation.getBottom(), 0x21);
            w.player.facing = (byte) (e.getX() > w.player.getX() ? 1 : 0);
            w.player.health = w.getStat(2, 0) - 1;
            GameCanvas2.pressedEvents |= t % 400 == 0 ? Play.FIRE : 0;
            w.update(40);
            hurt |= w.player.health < w.getStat(2, 0) - 1;
            hit |= !w.sprites.contains(e) || e.health < health;
        }
        assertTrue("kind " + kind + " hurts the player", hurt);
        assertTrue("kind " + kind + " is hurt", hit);
        int money = w.money;
        for (int t = 0; t < 4000 && w.sprites.contains(e) && !boss; t += 40) {
            e.health = Math.min(e.health, 1);
            w.player.setPosition(e.getX() - 20, e.animation.getBottom(), 0x21);
            w.player.facing = 1;
            GameCanvas2.pressedEvents |= t % 400 == 0 ? Play.FIRE : 0;
            w.update(40);
        }
        assertTrue("kind " + kind + " pays when beaten", boss || w.money > money);
    }

    @Test
    public void enemiesAndBossesDamageBothWaysAndPay() throws Exception {
        Camera w = Play.newGame();
        Play.finishScripts(w, 8000);
        int[] level1 = {7, 10, 15, 24, 28};
        for (int i = 0; i < level1.length; i++) {
            fight(w, level1[i]);
        }
        // The boss's bar is drawn once it is awake (with no door fade left over from the fights).
        w.overlayMode = -1;
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        w.draw(screen.getGraphics());
        int[] pixel = new int[1];
        int m = Camera.margin(2);
        screen.getRGB(pixel, 0, 1, m, w.hudHeight - GameCanvas2.fonts[0].getHeight() - m - Math.max(m + m, 4), 1, 1);
        assertEquals("boss bar frame", 0xFFFFFF, pixel[0] & 0xFFFFFF);
        w.gameStage = 3;
        GameCanvas2.fadeMode = -1;
        w.update(40);
        assertEquals(1, w.levelIndex);
        int[] level2 = {25, 26, 31, 34, 18};
        for (int i = 0; i < level2.length; i++) {
            fight(w, level2[i]);
        }
        // The demon stands in the last level.
        w.gameStage = 3;
        GameCanvas2.fadeMode = -1;
        w.update(40);
        assertEquals(2, w.levelIndex);
        fight(w, 35);
    }

    @Test
    public void pickupsRevealCoinsAndBreakables() throws Exception {
        Camera w = Play.newGame();
        Play.finishScripts(w, 8000);
        int money = w.money;
        Play.placePlayer(w, 9, 17);
        assertEquals("money bag", money + 150, w.money);
        w.player.health = 50;
        Play.placePlayer(w, 18, 14);
        assertEquals("heart", 80, w.player.health);
        // The chest on the upper platform holds a better sword: it is revealed and equipped.
        Play.placePlayer(w, 24, 11);
        assertFalse("control is held during the reveal", w.playerControl);
        Play.run(w, 1200, 0);
        assertEquals(1, w.tierCodes[0][0]);
        assertEquals(15, w.getStat(0, 0));
        assertTrue(GameCanvas2.state == 10 && GameCanvas2.currentMenu.items[0].startsWith("获得了" + GameCanvas2.getText(61)));
        assertTrue(w.playerControl);
        GameCanvas2.state = 100;
        // A crate breaks when struck and drops money and coins, which are picked up.
        int[] kinds = {30, 17, 27};
        for (int i = 0; i < kinds.length; i++) {
            GameEntity box = Play.find(w, kinds[i]);
            Play.placePlayer(w, box.getX() / 16 - 1, 17);
            w.player.facing = 1;
            Play.tap(w, Play.FIRE);
            Play.run(w, 300, 0);
            assertFalse("kind " + kinds[i] + " broken", w.sprites.contains(box));
        }
        money = w.money;
        Play.run(w, 2000, 0);
        for (int t = 0; t < 3000; t += 40) {
            GameEntity coin = Play.find(w, 13);
            if (coin != null && coin.state == 3) {
                w.player.setPosition(coin.getX(), coin.animation.getBottom(), 0x21);
            }
            w.update(40);
        }
        assertTrue("coins picked up", w.money > money);
    }

    @Test
    public void platformsGatesDoorsAndTalk() throws Exception {
        Camera w = Play.newGame();
        Play.finishScripts(w, 8000);
        // Talking: touching the villager starts its dialog.
        Play.placePlayer(w, 6, 17);
        Play.run(w, 200, Play.RIGHT);
        assertNotNull("villager talks", w.dialog);
        Play.finishScripts(w, 3000);
        // The lift carries the player up to the ledge.
        GameEntity lift = Play.find(w, 19);
        w.player.setPosition(lift.getX(), lift.animation.getTop(), 0x21);
        int top = w.player.animation.getBottom();
        for (int t = 0; t < 8000; t += 40) {
            Play.run(w, 40, 0);
            assertTrue(w.player.riding);
            top = Math.min(top, w.player.animation.getBottom());
        }
        assertTrue("carried up to the ledge", top <= 11 * 16 - 8);
        // A crumbling platform gives way after a touch and comes back later.
        GameEntity crumble = Play.find(w, 20);
        w.player.setPosition(crumble.getX(), crumble.animation.getTop(), 0x21);
        Play.run(w, 1500, 0);
        assertFalse("gave way", crumble.animation.isVisible());
        assertFalse(w.entities.contains(crumble));
        Play.placePlayer(w, 62, 17);
        Play.run(w, 4000, 0);
        assertTrue("came back", crumble.animation.isVisible() && w.entities.contains(crumble));
        // The closed gate stops the player until it is opened.
        GameEntity gate = Play.find(w, 21);
        Play.placePlayer(w, 66, 17);
        Play.run(w, 1500, Play.RIGHT);
        assertTrue("stopped", w.player.animation.getRight() < gate.animation.getLeft());
        gate.activate();
        Play.run(w, 1500, Play.RIGHT);
        assertTrue("passed the open gate", w.player.animation.getLeft() > gate.animation.getRight());
        // The pillar rises when set off and leaves solid tiles behind it.
        GameEntity pillar = Play.find(w, 33);
        pillar.activate();
        Play.run(w, 3000, 0);
        assertEquals(Camera.tileSolid, w.getTile(81, 16));
        // Door A fades out, the player comes out of door B, and the boss arena's script starts.
        Play.placePlayer(w, 83, 17);
        Play.run(w, 300, Play.RIGHT);
        assertEquals(0, w.overlayMode);
        Play.finishScripts(w, 3000);
        assertTrue("through the wall", w.player.getX() > 91 * 16);
        assertEquals("fades back in", -1, w.overlayMode);
        Play.placePlayer(w, 91, 17);
        assertEquals("the view keeps to the arena", (90 + 100) * 16 / 2, w.cameraX);
        assertTrue("the boss is woken by the arena's script", Play.find(w, 28).state != 0);
    }

    /** Lets the game thread run again and waits until the canvas shows menu text t first. */
    private static void awaitMenu(String what, int text) {
        Emulator.await(what, () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu.items.length > 0
                && GameCanvas2.currentMenu.items[0].equals(GameCanvas2.getText(text)));
    }

    @Test
    public void pauseMenuSoundStatusHelpQuit() throws Exception {
        Camera w = Play.newGame();
        Play.finishScripts(w, 8000);
        GameCanvas2.frozen = false;
        Emulator.press(Emulator.LEFT_SOFT);
        awaitMenu("pause menu", 6);
        assertSame(GameCanvas2.pauseMenu, GameCanvas2.currentMenu);
        String[] items = {GameCanvas2.texts[6], GameCanvas2.texts[10], GameCanvas2.texts[11], GameCanvas2.texts[7], GameCanvas2.texts[2]};
        assertArrayEquals(items, GameCanvas2.pauseMenu.items);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("back to play", () -> GameCanvas2.state == 100 && GameCanvas2.pauseMenu == null);
        // Status: the equipped items and values.
        Emulator.press(Emulator.LEFT_SOFT);
        awaitMenu("pause menu", 6);
        Emulator.press(Emulator.DOWN);
        Emulator.await("second item", () -> GameCanvas2.pauseMenu.selected == 1);
        Emulator.press(Emulator.DOWN);
        Emulator.await("status item", () -> GameCanvas2.pauseMenu.selected == 2);
        Emulator.press(Emulator.FIRE);
        Emulator.await("status screen", () -> GameCanvas2.currentMenu != GameCanvas2.pauseMenu && GameCanvas2.currentMenu.nextMenu == GameCanvas2.pauseMenu);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("pause menu again", () -> GameCanvas2.currentMenu == GameCanvas2.pauseMenu);
        // Sound, then help, both come back to the pause menu.
        GameCanvas2.pauseMenu.selected = 0;
        Emulator.press(Emulator.FIRE);
        awaitMenu("sound menu", GameCanvas2.sfxOn ? 23 : 24);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("pause menu again", () -> GameCanvas2.currentMenu == GameCanvas2.pauseMenu);
        GameCanvas2.pauseMenu.selected = 3;
        Emulator.press(Emulator.FIRE);
        awaitMenu("help", 15);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("pause menu again", () -> GameCanvas2.currentMenu == GameCanvas2.pauseMenu);
        // Quit asks first; yes goes to the main menu.
        GameCanvas2.pauseMenu.selected = 4;
        Emulator.press(Emulator.FIRE);
        awaitMenu("quit question", 30);
        GameCanvas2.currentMenu.selected = 0;
        Emulator.press(Emulator.FIRE);
        Emulator.await("main menu", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu == GameCanvas2.mainMenu && Sprite.level == null);
    }

    @Test
    public void deathMessageGameOverMainMenu() throws Exception {
        Camera w = Play.newGame();
        Play.finishScripts(w, 8000);
        w.player.health = 1;
        GameEntity walker = Play.find(w, 7);
        w.player.setPosition(walker.getX(), walker.animation.getBottom(), 0x21);
        Play.run(w, 400, 0);
        assertEquals(0, w.player.health);
        Play.run(w, 400, 0);
        assertEquals(GameCanvas2.getText(40), w.messageText);
        assertEquals(22 + w.player.facing, w.player.animation.getSequenceIndex());
        Play.tap(w, Play.FIRE);
        Play.run(w, 40, 0);
        assertEquals(2, w.gameStage);
        assertEquals(GameCanvas2.getText(52), GameCanvas2.currentMenu.items[0]);
        GameCanvas2.frozen = false;
        Emulator.press(Emulator.FIRE);
        Emulator.await("main menu", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu == GameCanvas2.mainMenu && Sprite.level == null);
    }

    @Test
    public void levelEndNextLevelWithTipThenMenu() throws Exception {
        Camera w = Play.newGame();
        Play.finishScripts(w, 8000);
        // Beating the boss runs the level's last script, which ends the level.
        Play.placePlayer(w, 91, 17);
        GameEntity golem = Play.find(w, 28);
        golem.activate();
        golem.health = 0;
        Play.finishScripts(w, 3000);
        assertEquals(3, w.gameStage);
        String shown = enterNextLevel(w, 1);
        boolean isTip = false;
        for (int i = 45; i <= 50; i++) {
            isTip |= GameCanvas2.getText(i).replaceAll("%K(\\d)", "$1").equals(shown);
        }
        assertTrue("a loading tip waits for a key: " + shown, isTip);
        assertEquals(71, w.levelName);
        assertEquals(w.getStat(2, 0), w.player.health);
        // Level 2's end leads to the last level; its boss, woken in the arena and beaten, ends it,
        // and the main menu follows.
        w.gameStage = 3;
        enterNextLevel(w, 2);
        assertEquals(72, w.levelName);
        Play.finishScripts(w, 3000);
        Play.placePlayer(w, 16, 17);
        Play.finishScripts(w, 3000);
        GameEntity demon = Play.find(w, 35);
        assertNotEquals("woken by the arena's script", 0, demon.state);
        demon.health = 0;
        Play.finishScripts(w, 3000);
        assertEquals(3, w.gameStage);
        GameCanvas2.frozen = false;
        Emulator.await("main menu", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu == GameCanvas2.mainMenu && Sprite.level == null);
    }

    /** Lets the game load the next level, then passes its loading tip and answers its save question no. */
    private static String enterNextLevel(Camera w, int index) throws Exception {
        GameCanvas2.frozen = false;
        Emulator.await("next level loaded", () -> w.levelIndex == index && GameCanvas2.saveQuestionMenu != null);
        Thread.sleep(300);
        java.lang.reflect.Field tip = GameCanvas2.class.getDeclaredField("loadingText");
        tip.setAccessible(true);
        String shown = String.join("", (String[]) tip.get(null));
        Emulator.press(Emulator.FIRE);
        Emulator.await("save question", () -> !Play.loading() && GameCanvas2.state == 10 && GameCanvas2.currentMenu == GameCanvas2.saveQuestionMenu);
        GameCanvas2.saveQuestionMenu.selected = 1;
        Emulator.press(Emulator.FIRE);
        Emulator.await("next level in play", () -> GameCanvas2.state == 100);
        assertSame(w, Play.hold());
        return shown;
    }

    @Test
    public void rulesSlopeCullingRespawnAndViewBounds() throws Exception {
        Camera w = Play.newGame();
        Play.finishScripts(w, 8000);
        // Walking up the hill's slope lifts the feet onto its top and down the far side again.
        Play.placePlayer(w, 9, 17);
        int top = 17 * 16;
        for (int t = 0; t < 1400; t += 40) {
            Play.run(w, 40, Play.RIGHT);
            top = Math.min(top, w.player.animation.getBottom());
            assertTrue("never sinks into the hill", w.player.animation.getBottom() <= 17 * 16);
        }
        assertEquals("on the hill top", 16 * 16, top);
        Play.run(w, 1000, Play.RIGHT);
        assertEquals("down again", 17 * 16, w.player.animation.getBottom());
        // An enemy left far behind leaves the world, keeping its slot; back in range it is built anew.
        GameEntity walker = Play.find(w, 7);
        int slot = walker.slotIndex;
        Play.placePlayer(w, 60, 17);
        assertFalse(w.sprites.contains(walker));
        assertEquals(0, w.slotFlags[slot]);
        Play.placePlayer(w, w.savedX[slot] / 16, 17);
        GameEntity again = Play.atSlot(w, slot);
        assertNotNull("respawned", again);
        assertNotSame(walker, again);
        // A destroyed one stays gone.
        again.remove(true);
        Play.placePlayer(w, 60, 17);
        Play.placePlayer(w, w.savedX[slot] / 16, 17);
        assertNull(Play.atSlot(w, slot));
        // The view never shows past the map's right edge.
        Play.placePlayer(w, 98, 17);
        assertEquals(w.mapWidth * w.tileWidth - w.viewWidth, w.viewLeft);
    }
}
