/*
 * One test plays a new game, destroys a walker, equips an item and moves, then saves into the
 * first slot through the pause menu. It declines an overwrite, quits, and loads the slot into a
 * new Camera to compare level, position, money, equipped tier and the walker's slot flag. Finally
 * it sets gameStage 3 so the next level offers a save. choose sets the selection directly and
 * presses FIRE; awaitTitle matches a menu by its title, read by reflection in title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Saving and loading: a slot holds the level, place, money, items and beaten enemies. */
public class SaveTest {
    private static void choose(int index) {
        GameCanvas2.currentMenu.selected = index;
        Emulator.press(Emulator.FIRE);
    }

    private static void awaitTitle(String what, int text) {
        // A menu with no items is compared with null, so the wait never passes for it, whatever
        // its title.
        Emulator.await(what, () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu != null
                && GameCanvas2.getText(text).equals(GameCanvas2.currentMenu.items.length == 0 ? null : title()));
    }

    private static String title() {
        try {
            java.lang.reflect.Field f = Menu.class.getDeclaredField("titleLines");
            f.setAccessible(true);
            String[] lines = (String[]) f.get(GameCanvas2.currentMenu);
            // The wrapped title lines are joined back into one string; a menu without a title
            // gives null.
            return lines == null ? null : String.join("", lines);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void saveFromPauseOverwriteAndLoadIntoNewWorld() throws Exception {
        Camera w = Play.newGame();
        Play.finishScripts(w, 8000);
        Play.placePlayer(w, 9, 17);
        GameEntity walker = Play.find(w, 7);
        int walkerSlot = walker.slotIndex;
        // The walker is destroyed, not just culled; after loading, its slot must read flag 2 and
        // must not be rebuilt.
        walker.remove(true);
        w.equipItem(0, 2);
        Play.placePlayer(w, 40, 17);
        // Pause menu, save, the empty first slot. The place is read once paused, as the game
        // thread may step a frame before the menu opens.
        GameCanvas2.frozen = false;
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.await("pause", () -> GameCanvas2.currentMenu == GameCanvas2.pauseMenu);
        int money = w.money;
        int x = w.player.getX();
        choose(1);
        awaitTitle("slot table", 10);
        Menu slots = GameCanvas2.currentMenu;
        // Slot 0 starts empty, shown with text 19; after the save its label is text 20 filled with
        // "1".
        assertEquals(GameCanvas2.getText(19), slots.columns[0][0]);
        choose(0);
        // The save is confirmed when the first item of the current menu is text 13; FIRE then
        // returns to the same slot table object.
        Emulator.await("saved", () -> GameCanvas2.currentMenu.items.length > 0 && GameCanvas2.currentMenu.items[0].equals(GameCanvas2.getText(13)));
        assertEquals("summary label", GameCanvas2.getTextWithArg(20, "1"), slots.columns[0][0]);
        assertEquals(GameCanvas2.getText(70), slots.columns[1][0]);
        assertEquals("$ " + money, slots.columns[2][0]);
        Emulator.press(Emulator.FIRE);
        Emulator.await("slot table", () -> GameCanvas2.currentMenu == slots);
        // A used slot asks before it is overwritten; no keeps it.
        choose(0);
        awaitTitle("overwrite question", 21);
        choose(1);
        Emulator.await("slot table", () -> GameCanvas2.currentMenu == slots);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("pause", () -> GameCanvas2.currentMenu == GameCanvas2.pauseMenu);
        // Quit, then continue from the main menu into the saved game.
        choose(4);
        awaitTitle("quit question", 14);
        choose(0);
        // Sprite.level is null once the game is quit, so the load wait can tell the new world
        // apart from w by identity.
        Emulator.await("main menu", () -> GameCanvas2.currentMenu == GameCanvas2.mainMenu && Sprite.level == null);
        choose(1);
        awaitTitle("load table", 5);
        choose(0);
        Emulator.await("loaded", () -> GameCanvas2.state == 100 && Sprite.level != null && Sprite.level != w);
        Camera loaded = Play.hold();
        assertEquals(0, loaded.levelIndex);
        assertEquals(x, loaded.player.getX());
        assertEquals(money, loaded.money);
        assertEquals(2, loaded.tierCodes[0][0]);
        assertEquals(2, loaded.slotFlags[walkerSlot]);
        // savedX is in pixels and tiles here are 16 wide, so dividing gives the walker's column;
        // standing there would rebuild an entity that was not beaten.
        Play.placePlayer(loaded, loaded.savedX[walkerSlot] / 16, 17);
        assertNull("the beaten walker stays gone", Play.atSlot(loaded, walkerSlot));
    
        // The next level asks whether to save: yes opens the slot table, back goes on playing.
        loaded.gameStage = 3;
        GameCanvas2.frozen = false;
        // && binds tighter than ||, so the wait passes on the save question, and otherwise
        // pressAny presses the right soft key during each loading check to get past the loading
        // tip.
        Emulator.await("save question", () -> !Play.loading() && GameCanvas2.currentMenu == GameCanvas2.saveQuestionMenu
                && GameCanvas2.currentMenu != null || (Play.loading() && pressAny()));
        choose(0);
        awaitTitle("slot table", 10);
        Emulator.press(Emulator.RIGHT_SOFT);
        // Backing out of the slot table saves nothing, and play goes on in level index 1.
        Emulator.await("level 2 in play", () -> GameCanvas2.state == 100 && loaded.levelIndex == 1);
    }

    /**
     * Presses a key as a side effect and always gives false, so it can sit inside a wait condition
     * without ending the wait.
     */
    private static boolean pressAny() {
        Emulator.press(Emulator.RIGHT_SOFT);
        return false;
    }
}
