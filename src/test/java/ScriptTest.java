/*
 * Runs in name order. Each test starts with Play.newGame, which ends any running game through game
 * over, then steps the held world itself in 40 ms frames with Play.run, tap and finishScripts. The
 * tests follow the level scripts: the level 1 intro's dialog, pan, shake and message; a deferred
 * activation, the arena's view, the boss's death and a tile change; then a fade, a walk, a queued
 * message, the knight fight and the last level's opening. Levels are changed by setting gameStage
 * 3 and fadeMode -1, then stepping one frame.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level scripts: triggers start them, their commands wait as they must, and change the world. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    @Test
    public void a_introScriptRunsStartToEnd() throws Exception {
        Camera w = Play.newGame();
        Play.run(w, 40, 0);
        assertTrue("cutscene and input lock", w.cutsceneActive && w.inputLocked);
        assertNotNull("dialog", w.dialog);
        assertSame("the player speaks", w.player, w.speaker);
        int startX = w.cameraX;
        Play.run(w, 1000, Play.RIGHT);
        assertNotNull("the dialog waits for its pages", w.dialog);
        // With input locked, holding RIGHT for a second leaves the player at x 40, where the new
        // game put them.
        assertEquals("input is locked", 40, w.player.getX());
        // Each tap sets FIRE for one frame and turns one page, until the dialog closes.
        while (w.dialog != null) {
            Play.tap(w, Play.FIRE);
        }
        Play.run(w, 1000, 0);
        assertFalse("the pan waits until the view arrives", w.cameraArrived);
        // After 1000 ms the view is 150 to 260 px from where it started, so the pan moves at a
        // speed rather than jumping.
        assertTrue("panning toward the thrower at its speed", w.cameraX > startX + 150 && w.cameraX < startX + 260);
        // Every wait is bounded in time, so a stuck pan fails at the assertion below instead of
        // looping forever.
        for (int t = 0; t < 3000 && !w.cameraArrived; t += 40) {
            Play.run(w, 40, 0);
        }
        // The pan stops exactly at savedX[10], the saved x of slot 10.
        assertEquals(w.savedX[10], w.cameraX);
        Play.run(w, 40, 0);
        assertTrue("shaking", w.shakeAmountX > 0);
        assertEquals("the view holds while it shakes", w.savedX[10], w.cameraX);
        Play.run(w, 600, 0);
        assertEquals(GameCanvas2.getText(93), w.messageText);
        assertFalse(w.cutsceneActive || w.inputLocked);
        for (int t = 0; t < 4000 && !w.cameraArrived; t += 40) {
            Play.run(w, 40, 0);
        }
        // Back on the player, the view's centre is clamped at 120 near the map's left edge, so a
        // player left of x 120 leaves the view at 120.
        assertEquals("the view comes back to the player", w.player.getX() < 120 ? 120 : w.player.getX(), w.cameraX);
    }

    @Test
    public void b_activationOfAnUnspawnedSlotTileChangeScrollAreaAndLevelEnd() throws Exception {
        Camera w = Play.newGame();
        Play.finishScripts(w, 8000);
        // The flyer is out of range and not built yet: activating it is kept until it is.
        int flyer = 9;
        assertEquals(0, w.slotFlags[flyer]);
        // These three bytes carry the activation for the flyer's slot; slotActive keeps it until
        // the player comes in range and the entity is built.
        new MapEventReader(new byte[] {8, 0, (byte) flyer}, -1);
        assertTrue(w.slotActive[flyer]);
        Play.placePlayer(w, 31, 17);
        GameEntity e = Play.atSlot(w, flyer);
        assertTrue("built awake", e.animation.isVisible());
        // The arena's script keeps the view inside it, and beating the boss ends the level.
        Play.placePlayer(w, 83, 17);
        Play.run(w, 300, Play.RIGHT);
        Play.finishScripts(w, 4000);
        Play.placePlayer(w, 93, 17);
        // (90 + 100) * 16 / 2 = 1520 px, the middle of columns 90 to 100: the arena's script holds
        // the view there while the player stands at column 93.
        assertEquals((90 + 100) * 16 / 2, w.cameraX);
        GameEntity golem = Play.find(w, 28);
        golem.health = 0;
        Play.run(w, 80, 0);
        // Health 0 and two frames take the boss to state 7, and the level's last script shows text
        // 85.
        assertEquals("the dead boss", 7, golem.state);
        assertEquals(GameCanvas2.getText(85), w.messageText);
        Play.run(w, 400, 0);
        Play.tap(w, Play.FIRE);
        Play.run(w, 400, 0);
        // overlayMode 0 is the fade out, and gameStage only becomes 3 after the following second
        // of frames.
        assertEquals("fading out", 0, w.overlayMode);
        assertNotEquals(3, w.gameStage);
        Play.run(w, 1000, 0);
        assertEquals("level end", 3, w.gameStage);
        // Level 2: the tile change opens the wall.
        GameCanvas2.fadeMode = -1;
        w.update(40);
        Play.finishScripts(w, 8000);
        // Tile (64, 15) stays solid until the player reaches column 62 and the script changes it.
        assertEquals(Camera.tileSolid, w.getTile(64, 15));
        Play.placePlayer(w, 62, 17);
        Play.finishScripts(w, 500);
        assertEquals(Camera.tileEmpty, w.getTile(64, 15));
        Play.run(w, 1000, Play.RIGHT);
        assertTrue("through where the wall was", w.player.getX() > 65 * 16);
    }

    @Test
    public void c_level2WalkFadeEffectQueueMoveRemovalThenLevel3TemplateChange() throws Exception {
        Camera w = Play.newGame();
        Play.finishScripts(w, 8000);
        w.gameStage = 3;
        GameCanvas2.fadeMode = -1;
        w.update(40);
        assertEquals(1, w.levelIndex);
        // The intro fades in and waits for it, walks the player to column 6 and waits for that.
        Play.run(w, 40, 0);
        assertEquals(1, w.overlayMode);
        // attributes[12] is -1 before the walk and 6 once the script sets the walk's target
        // column, which the player reaches within two more seconds.
        assertEquals(-1, w.player.attributes[12]);
        Play.run(w, 1000, 0);
        assertEquals(6, w.player.attributes[12]);
        Play.run(w, 2000, 0);
        assertEquals(6, w.player.getX() / 16);
        // Bit 0 of collideMask is set again once the walk ends.
        assertEquals("walls count again after the walk", 1, w.player.collideMask & 1);
        assertNotNull(w.dialog);
        while (w.dialog != null) {
            Play.tap(w, Play.FIRE);
        }
        Play.run(w, 80, 0);
        assertEquals("the queued script's message", GameCanvas2.getText(89), w.messageText);
        Play.finishScripts(w, 1000);
        // The knight's script moves him and talks in a cutscene; beaten, he ends the level.
        Play.placePlayer(w, 68, 17);
        GameEntity knight = Play.find(w, 18);
        assertTrue(w.cutsceneActive);
        // By the time the cutscene runs, the knight's script has moved him to column 76, that is
        // 1216 px.
        assertEquals(76 * 16, knight.getX());
        Play.finishScripts(w, 3000);
        assertNotEquals("woken", 0, knight.state);
        knight.health = 0;
        Play.run(w, 80, 0);
        // Slot 9 reads flag 2 once the knight is beaten, the same value a destroyed walker leaves.
        assertEquals(2, w.slotFlags[9]);
        assertEquals(GameCanvas2.getText(90), w.messageText);
        Play.finishScripts(w, 2000);
        assertEquals("level end", 3, w.gameStage);
        // The last level opens by lowering the pillar and turning the statue into the merchant.
        GameCanvas2.fadeMode = -1;
        w.update(40);
        assertEquals(2, w.levelIndex);
        assertEquals(Camera.tileSolid, w.getTile(11, 16));
        Play.run(w, 40, 0);
        assertEquals(GameCanvas2.getText(86), w.messageText);
        Play.finishScripts(w, 3000);
        assertEquals("the pillar went down", Camera.tileEmpty, w.getTile(11, 16));
        assertEquals("the ground under it stays", Camera.tileSolid, w.getTile(11, 17));
        // slotTypes[0] becomes 1, so the statue's slot now builds the merchant, whose menu opens
        // when the player stands at column 7.
        assertEquals("statue becomes the merchant", 1, w.slotTypes[0]);
        Play.placePlayer(w, 7, 17);
        assertArrayEquals("the merchant sells armour", new String[] {GameCanvas2.getText(66), GameCanvas2.getText(67), GameCanvas2.getText(68)}, GameCanvas2.currentMenu.items);
        // Puts the canvas back into state 100, so the game is not left in the merchant's menu.
        GameCanvas2.state = 100;
    }
}
