import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world in play: jobs J2, J11-J14, J16, J19, J20 and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    @Test
    public void j02NewGameStartsLevelOne() throws Exception {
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
    public void j11RunJumpAirJumpDropAndCamera() throws Exception {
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
    public void j11MeleeComboAndShooting() throws Exception {
        Camera w = Play.newGame();
        Play.finishScripts(w, 8000);
        GameEntity walker = Play.find(w, 7);
        Play.placePlayer(w, walker.getX() / 16 - 2, 17);
        walker = Play.find(w, 7);
        int health = walker.health;
        w.player.facing = (byte) (walker.getX() > w.player.getX() ? 1 : 0);
        Play.tap(w, Play.FIRE);
        assertEquals("swinging", 1, w.player.attributes[8]);
        assertTrue(Camera.cursorEntity.animation.isVisible());
        Play.tap(w, Play.FIRE);
        Play.run(w, 800, 0);
        assertTrue("hit by the swing", walker.health < health);
        assertEquals("combo went to its second step", 0, w.player.attributes[10]);
        // No gun: key 0 does not shoot. With one, fire aims at an enemy on screen.
        Play.tap(w, Play.SHOOT);
        assertEquals(0, w.shotEffect);
        w.openTile(1, 0);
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
}
