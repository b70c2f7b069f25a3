/*
 * Checks that exit asks first with "no" preselected, that "no" returns to a running main menu, and
 * that "yes" ends the MIDlet with the settings saved. The volume is raised to 6 beforehand, so the
 * saved record can be checked against it.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit asks first (no is preselected and goes back), yes ends the MIDlet with the settings saved. */
public class ExitTest {
    @Test
    public void exitConfirmsThenSavesSettings() throws Exception {
        Emulator.start("Mm");
        StartTest.toMainMenu();
        Menu sound = MainMenuTest.open(2);
        MainMenuTest.select(sound, 1);
        Emulator.press(Emulator.RIGHT);
        Emulator.await("volume 6", () -> SoundManager.getVolume() == 6);
        MainMenuTest.back(GameCanvas2.mainMenu);
        Menu confirm = MainMenuTest.open(5);
        assertArrayEquals(new String[] {"是", "否"}, confirm.items);
        assertEquals(1, confirm.selected);
        Emulator.press(Emulator.FIRE);
        Emulator.await("back to main menu", () -> GameCanvas2.currentMenu == GameCanvas2.mainMenu);
        assertTrue(GameCanvas2.running);
        MainMenuTest.open(5);
        Emulator.press(Emulator.UP);
        Emulator.await("yes selected", () -> confirm.selected == 0);
        Emulator.press(Emulator.FIRE);
        Emulator.await("MIDlet ended", () -> !(Emulator.current() instanceof GameCanvas2));
        RecordStore store = RecordStore.openRecordStore("SW", false);
        // Record 1 of store SW holds the launch count as an int, vibration as a boolean and volume
        // as a byte, read in that order.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals("launch count", 1, in.readInt());
        assertTrue("vibration", in.readBoolean());
        assertEquals("volume", 6, in.readByte());
    }
}
