/*
 * The tests share one emulator, started once and taken to the main menu by start. Each test opens
 * an entry through open: select moves the selection with DOWN presses, FIRE confirms, and back
 * returns with the right soft key. Every test must end on the main menu, because open first waits
 * for it and test order is not fixed.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sound, help, about, and hide/show from the main menu; each test leaves the main menu shown. */
public class MainMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("Mm");
        StartTest.toMainMenu();
    }

    /** Moves the main menu's selection to item and confirms it; returns the menu shown then. */
    static Menu open(int item) {
        Menu main = GameCanvas2.mainMenu;
        Emulator.await("main menu", () -> GameCanvas2.currentMenu == main && GameCanvas2.state == 10);
        select(main, item);
        Emulator.press(Emulator.FIRE);
        // The wait ends on either a different menu or a state other than 10, since an entry may
        // leave the menu state instead of swapping menus; whatever menu is current then is
        // returned.
        Emulator.await("item " + item + " opened", () -> GameCanvas2.currentMenu != main || GameCanvas2.state != 10);
        return GameCanvas2.currentMenu;
    }

    /** Moves menu's selection down to row, one press at a time. */
    static void select(Menu menu, int row) {
        // Each press waits for selected to change, so presses never pile up before the game
        // reacts; row must be reachable by pressing DOWN.
        while (menu.selected != row) {
            int from = menu.selected;
            Emulator.press(Emulator.DOWN);
            Emulator.await("row moved", () -> menu.selected != from);
        }
    }

    static void back(Menu to) {
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("back", () -> GameCanvas2.currentMenu == to);
    }

    /**
     * Joins a text box's wrapped lines with no separator, so the result can be compared with the
     * source text once spaces are removed.
     */
    static String shown(Menu box) {
        return String.join("", box.items);
    }

    @Test
    public void soundMenuTogglesSoundVolumeAndVibration() {
        Menu sound = open(2);
        // Sound and volume are read first, because earlier tests or the start may have left either
        // setting; the expected labels are derived from them.
        boolean sfx = GameCanvas2.sfxOn;
        int volume = SoundManager.getVolume();
        assertEquals(sfx ? "声音：开" : "声音：关", sound.items[0]);
        assertEquals("音量 " + volume, sound.items[1]);
        assertEquals("振动：开", sound.items[2]);
        Emulator.press(Emulator.FIRE);
        Emulator.await("sound toggled", () -> GameCanvas2.sfxOn != sfx);
        assertEquals(sfx ? "声音：关" : "声音：开", sound.items[0]);
        select(sound, 1);
        Emulator.press(Emulator.RIGHT);
        Emulator.await("louder", () -> SoundManager.getVolume() == volume + 1);
        assertEquals("音量 " + (volume + 1), sound.items[1]);
        Emulator.press(Emulator.LEFT);
        Emulator.await("quieter", () -> SoundManager.getVolume() == volume);
        select(sound, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.await("vibration off", () -> !GameCanvas2.vibrationOn);
        assertEquals("振动：关", sound.items[2]);
        back(GameCanvas2.mainMenu);
    }

    @Test
    public void helpShowsThreeTopics() {
        Menu help = open(3);
        assertArrayEquals(new String[] {"游戏目标", "战斗与道具", "按键说明"}, help.items);
        // The third topic has no single text to compare with, so its body is checked by its
        // opening and by having no unfilled %K markers left.
        String[] bodies = {GameCanvas2.getText(41), GameCanvas2.getText(42) + GameCanvas2.getText(43), null};
        for (int i = 0; i < 3; i++) {
            select(help, i);
            Emulator.press(Emulator.FIRE);
            Emulator.await("topic " + i, () -> GameCanvas2.currentMenu != help);
            String text = shown(GameCanvas2.currentMenu);
            if (bodies[i] != null) {
                assertEquals(bodies[i].replace(" ", ""), text.replace(" ", ""));
            } else {
                assertTrue(text, text.startsWith("4键左移，6键右移，2键跳跃") && !text.contains("%K"));
            }
            back(help);
        }
        back(GameCanvas2.mainMenu);
    }

    @Test
    public void aboutShowsVersion() {
        Menu about = open(4);
        assertTrue(shown(about), shown(about).contains("版本 1.0.0"));
        back(GameCanvas2.mainMenu);
    }

    @Test
    public void hiddenGameWaitsForAKeyThenResumes() {
        // Showing another Displayable hides the canvas and sets frozen. Showing it again puts the
        // game in state 4, where any key returns it to state 10 with the main menu current.
        Displayable game = Emulator.current();
        Emulator.show(new Form("call"));
        Emulator.await("frozen", () -> GameCanvas2.frozen);
        Emulator.show(game);
        Emulator.await("press a key", () -> GameCanvas2.state == 4);
        Emulator.press(Emulator.FIRE);
        Emulator.await("resumed", () -> GameCanvas2.state == 10);
        assertSame(GameCanvas2.mainMenu, GameCanvas2.currentMenu);
    }
}
