import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The trial ends on the pay screen; only a sent SMS counts, and the count outlives the instance (RMS). */
public class PayTest {
    /** Collects what the pay screen draws as text. */
    static class Texts extends Graphics {
        StringBuffer all = new StringBuffer();
        int widest;

        public void drawString(String s, int x, int y, int anchor) {
            all.append(s).append('|');
            widest = Math.max(widest, (anchor & RIGHT) != 0 ? x : x + Font.getDefaultFont().stringWidth(s));
        }

        public void setColor(int rgb) {
        }

        public void setFont(Font f) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor) {
        }
    }

    static Texts paint() {
        Texts g = new Texts();
        ssa.getInstance().update(g, 240, 320);
        return g;
    }

    static String text() {
        return paint().all.toString();
    }

    static String fill(String s, String keys, int[] values) {
        for (int i = 0; i < keys.length(); i++) {
            s = s.replace(keys.substring(i, i + 1), String.valueOf(values[i]));
        }
        return s;
    }

    @Test
    public void trialPayScreenFailedSendAndCount() throws Exception {
        smt d = smt.getInstance();
        d.m_demoTime = 1500;
        Emulator.start("Mm");
        assertNotSame("the trial plays first", mv.s_self, Emulator.current());
        Emulator.await("pay screen after the demo time", () -> mv.s_self != null && Emulator.current() == mv.s_self);
        ssa pay = ssa.getInstance();
        assertEquals("240 px layout", 1, pay.m_index);
        assertEquals("nothing sent yet", 1, pay.m_smsCount);

        // The offer: smt's tip with price per SMS, count and total filled in, wrapped to the screen, soft keys.
        int q = d.isQJ ? 1 : 0;
        int[] xyz = {d.costPre, d.m_sms_count, d.costPre * (d.m_sms_count - q)};
        assertTrue(d.costPre > 0 && d.m_sms_count > 0);
        Texts g = paint();
        String shown = g.all.toString();
        assertTrue(shown, shown.replace("|", "").contains(fill(smt.m_payTip[q][0], "xyz", xyz)));
        assertTrue(shown, shown.contains("确定|") && shown.endsWith("返回|"));
        assertTrue("wrapped to the screen", g.widest <= 240 && shown.split("\\|").length >= 4);

        // Confirm twice (offer, second confirmation): the send fails on this host and nothing counts.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.await("second confirmation", () -> text().replace("|", "").contains(fill(smt.m_payTip[q][1], "xyz", xyz)));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.await("send failure shown", () -> text().contains("失败"));
        Thread.sleep(300);
        assertEquals("a failed send does not count", 1, pay.m_smsCount);
        assertSame("still unpaid", mv.s_self, Emulator.current());

        // Stand-in for one sent SMS (what the cheat code does): progress text, count kept in RMS.
        pay.addSMSCount();
        assertEquals(2, pay.m_smsCount);
        int left = d.m_sms_count - 1;
        if (d.isQJ && left == 1) {
            assertTrue(text().replace("|", "").contains(smt.m_payTip[1][2]));
        } else {
            assertTrue(text().replace("|", "").contains(fill(smt.hadSendPre, "abc", new int[] {1, left, 2})));
        }
        Field self = ssa.class.getDeclaredField("s_self");
        self.setAccessible(true);
        self.set(null, null);
        assertEquals("count read back from RMS by a new instance", 2, ssa.getInstance().m_smsCount);
        assertSame(mv.s_self, Emulator.current());

        // The cheat code counts like sent SMS; once the count passes m_sms_count the game comes back.
        for (int n = 2; n <= d.m_sms_count; n++) {
            for (int i = 0; i < d.m_cheatCode.length(); i++) {
                Emulator.press(d.m_cheatCode.charAt(i));
            }
        }
        Emulator.await("back in the game", () -> Emulator.current() instanceof GameCanvas2);
        assertEquals(d.m_sms_count + 1, ssa.getInstance().m_smsCount);
        assertFalse(mv.s_isRun);
    }
}
