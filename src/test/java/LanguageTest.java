/*
 * Starts Mm with ms-multiLang set to 1. A one-entry language menu shows before any texts exist.
 * Confirming it loads the texts, and the next menu is the yes/no sound question.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** ms-multiLang 1 lists multi.dat's languages first; the choice loads its texts and asks about sound. */
public class LanguageTest {
    @Test
    public void languageChoiceLoadsTexts() throws Exception {
        Emulator.start("Mm", "ms-multiLang", "1");
        Emulator.await("language list", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu != null);
        assertArrayEquals(new String[] {"简体中文"}, GameCanvas2.currentMenu.items);
        assertNull(GameCanvas2.texts);
        // The list is kept so the wait below can tell the next menu apart from it.
        Menu list = GameCanvas2.currentMenu;
        Emulator.press(Emulator.FIRE);
        Emulator.await("sound question", () -> GameCanvas2.currentMenu != list && GameCanvas2.currentMenu != null);
        assertEquals("是否开启声音？", GameCanvas2.getText(29));
        assertArrayEquals(new String[] {"是", "否"}, GameCanvas2.currentMenu.items);
    }
}
