/*
 * One emulator is started and taken to the main menu before all tests, and method reaches private
 * GameCanvas2 methods by reflection. The tests check wrapText against FontCache widths, the labels
 * and stored bytes of save slots, the key repeat of the sound menu's volume row, and
 * SoundManager's volume bounds. The slot test writes record store SW and the key-repeat test
 * changes the volume, so both leave state behind for later tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the front end rests on: text wrapping, slot labels, the record layout, key repeat, volume wrap. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("Mm");
        StartTest.toMainMenu();
    }

    private static Method method(String name, Class<?>... types) throws Exception {
        Method m = GameCanvas2.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    @Test
    public void wrapBreaksAtNewlinesAnyWideCharAndBetweenWords() {
        String text = "第一行\n中文可以在任何一个字后面换行 while English words stay whole";
        // The width is exactly the measure of the first seven wide characters, so the second line
        // must hold those seven: an eighth would not fit.
        int width = FontCache.measureString(3, "中文可以在任何");
        String[] lines = GameCanvas2.wrapText(text, width, 3);
        assertEquals("第一行", lines[0]);
        assertEquals("a line takes as much as fits", "中文可以在任何", lines[1]);
        // Newlines and spaces are removed on both sides, so this proves wrapping drops and adds no
        // other character.
        assertEquals(text.replace("\n", "").replace(" ", ""), String.join("", lines).replace(" ", ""));
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], FontCache.measureString(3, lines[i]) <= width);
            assertTrue(lines[i], i == 0 || !lines[i].isEmpty());
        }
        for (String word : "while English words stay whole".split(" ")) {
            boolean whole = false;
            for (String line : lines) {
                whole |= (" " + line + " ").contains(" " + word + " ");
            }
            assertTrue(word, whole);
        }
    }

    @Test
    public void slotLabelsShowLevelNameAndMoney() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A slot summary: the byte is shown as level 200, so it must be read unsigned (as a signed
        // byte it is -56), and the int 1234 is shown as money; empty arrays are empty slots.
        out.writeByte(200);
        out.writeShort(4);
        out.writeInt(1234);
        String[][] labels = (String[][]) method("buildSlotLabels", byte[][].class)
                .invoke(null, (Object) new byte[][] {{}, bytes.toByteArray(), {}});
        assertArrayEquals(new String[] {"空存档", "第200关", "空存档"}, labels[0]);
        assertArrayEquals(new String[] {"", "新游戏", ""}, labels[1]);
        assertArrayEquals(new String[] {"", "$ 1234", ""}, labels[2]);
    }

    @Test
    public void slotSummariesArePaddedIntoRecordTwoAndReadBack() throws Exception {
        GameCanvas2 game = (GameCanvas2) Emulator.current();
        Field slots = GameCanvas2.class.getDeclaredField("slotData");
        slots.setAccessible(true);
        ((byte[][]) slots.get(null))[1] = new byte[] {7, 8, 9};
        assertTrue(game.saveRecord(1));
        RecordStore store = RecordStore.openRecordStore("SW", false);
        assertEquals("index 0 padded empty", 0, store.getRecordSize(1));
        // Slot 1 lands in record 2, after the empty record 1 that pads slot 0: the bytes 0 and 3
        // come before the three slot bytes and a 0 follows them.
        assertArrayEquals(new byte[] {0, 3, 7, 8, 9, 0}, store.getRecord(2));
        store.closeRecordStore();
        // The slots are cleared before loadRecord, so the check can only pass if the bytes come
        // back from the store.
        slots.set(null, new byte[3][0]);
        method("loadRecord", int.class).invoke(game, 1);
        assertArrayEquals(new byte[] {7, 8, 9}, ((byte[][]) slots.get(null))[1]);
    }

    private static int stepsWhileHeld(long ms) throws InterruptedException {
        int before = SoundManager.getVolume();
        Emulator.hold(Emulator.RIGHT, ms);
        // The pause lets the game thread handle the release before the volume is read.
        Thread.sleep(300);
        // The volume wraps within 1 to 10, so adding 10 and taking modulo 10 counts forward steps
        // across the wrap: 3 steps from 9 go 9, 10, 1, 2, and (2 - 9 + 10) % 10 = 3.
        return (SoundManager.getVolume() - before + 10) % 10;
    }

    @Test
    public void heldKeyRepeatsAfterHalfASecondThenEveryTenth() throws Exception {
        Menu sound = MainMenuTest.open(2);
        MainMenuTest.select(sound, 1);
        assertEquals("no repeat before 500 ms", 1, stepsWhileHeld(300));
        int steps = stepsWhileHeld(1000);
        // A 1000 ms hold gives the press's own step plus repeats from 500 ms on every 100 ms,
        // about six in all; the range 3 to 7 allows for thread timing.
        assertTrue("steps " + steps, steps >= 3 && steps <= 7);
        MainMenuTest.back(GameCanvas2.mainMenu);
    }

    @Test
    public void volumeWrapsAtBothEnds() {
        // Out-of-range values wrap instead of clamping: 11 becomes 1 and 0 becomes 10.
        SoundManager.setVolume(11);
        assertEquals(1, SoundManager.getVolume());
        SoundManager.setVolume(0);
        assertEquals(10, SoundManager.getVolume());
    }
}
