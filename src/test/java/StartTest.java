/*
 * Starts Mm and walks the start sequence: a menu is state 10, the brand is state 5, and the title
 * is state 2. toMainMenu is shared by tests that start the emulator themselves and need the main
 * menu. It confirms the sound question's current selection and leaves the title with FIRE.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The phone starts Mm: splash, loading, the sound question, the brand, the title, the main menu. */
public class StartTest {
    /** From a fresh start: answers the sound question with its preselected answer and passes the title. */
    static void toMainMenu() {
        // This works only from a fresh start, since the first menu it waits for is taken to be the
        // sound question.
        Emulator.await("sound question", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu != null);
        Emulator.press(Emulator.FIRE);
        Emulator.await("title", () -> GameCanvas2.state == 2);
        Emulator.press(Emulator.FIRE);
        Emulator.await("main menu", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu == GameCanvas2.mainMenu);
    }

    @Test
    public void startsThroughSoundQuestionBrandAndTitleToMainMenu() throws Exception {
        Emulator.start("Mm");
        Emulator.await("sound question", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu != null);
        assertTrue("the trial runs the game first", Emulator.current() instanceof GameCanvas2);
        Menu question = GameCanvas2.currentMenu;
        assertArrayEquals(new String[] {"是", "否"}, question.items);
        assertEquals("no is preselected", 1, question.selected);
        // UP moves the selection from row 1 to row 0, and confirming it turns sound effects on,
        // which is checked once the brand shows.
        Emulator.press(Emulator.UP);
        Emulator.await("yes selected", () -> question.selected == 0);
        Emulator.press(Emulator.FIRE);
        Emulator.await("brand", () -> GameCanvas2.state == 5);
        assertTrue(GameCanvas2.sfxOn);
        Emulator.await("title", () -> GameCanvas2.state == 2);
        Emulator.press(Emulator.FIRE);
        Emulator.await("main menu", () -> GameCanvas2.currentMenu == GameCanvas2.mainMenu);
        assertArrayEquals(new String[] {"新游戏", "继续游戏", "声音设置", "游戏帮助", "关于", "退出游戏"},
                GameCanvas2.mainMenu.items);
    }
}
