/*
 * Runs the pay screen: it shows fee tips, sends billing text messages one at a time on a
 * background thread, and stores the number sent in a record store so the count survives restarts.
 * The constructor loads the billing data from smt, picks a layout by screen width and reads the
 * stored count. keyController moves from the first tip to the confirmation tip and then calls
 * send. A successful send calls addSMSCount, which saves the count and then enters the game, shows
 * the last tip or shows the sent state. m_state and m_smsCount are written by both the UI thread
 * and the send thread.
 */
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 计费界面：显示资费提示，按确定逐条发送短信，发送成功的条数记入 RMS。
 * m_smsCount 是下一条要发送的短信序号（从 1 开始，即已发送条数 + 1），所以它大于
 * smt.m_sms_count 时全部短信已发送，mv 据此放行游戏。
 */
public class ssa
{
    /** 当前显示的提示语在 smt.m_payTip 一行中的下标：0 资费说明，1 二次确认，2 最后一条（isQJ） */
    public static int smsIndex;
    /** smt 中五种布局里适合屏幕宽度的那一种 */
    public int m_index;
    public int m_smsCount = 1;

    private static final String RS_SMS_COUNT = "rs_sms_count";
    /**
     * Screen states read by getText, update and keyController; any other value falls through to
     * the tip text.
     */
    private static final int STATE_TIP = 5;
    private static final int STATE_SENDING = 6;
    private static final int STATE_SENT = 7;
    private static final int STATE_FAILED = 8;

    private static ssa s_self;
    private int m_state = STATE_TIP;
    private Image m_bgImage;
    private Font m_font = Font.getDefaultFont();
    /**
     * Wrapped lines are cached together with the text and width they came from, so update only
     * rewraps when either one changes.
     */
    private String m_text;
    private int m_textWidth;
    private Vector m_lines;

    public static ssa getInstance()
    {
        if (s_self == null)
        {
            s_self = new ssa();
        }
        return s_self;
    }

    private ssa()
    {
        // 先取得计费信息，mv 要用 m_sms_count 判断是否已付费
        smt.getInstance().getSMSNumberAndMessage();
        // With no canvas yet, w is 0.
        int w = (mv.s_self != null) ? mv.s_self.getWidth() : 0;
        int[] widths = smt.getInstance().m_bgImageWidths;
        // The first width that fits w wins, and the last entry is the fallback; for example,
        // widths {360, 240, 176} with w 240 give index 1.
        m_index = widths.length - 1;
        for (int i = 0; i < widths.length; i++)
        {
            if (widths[i] <= w)
            {
                m_index = i;
                break;
            }
        }
        try
        {
            // With create set to false, opening throws if the store is absent, and the catch then
            // keeps m_smsCount at 1.
            RecordStore rs = RecordStore.openRecordStore(RS_SMS_COUNT, false);
            if (rs.getNumRecords() > 0)
            {
                byte[] b = rs.getRecord(1);
                // Decodes the big-endian int that addSMSCount writes; the bytes 0,0,0,3 give 3,
                // which means two messages were sent.
                m_smsCount = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // 没有记录：还没有发送过短信
        }
    }

    public void setSendState(int s)
    {
        m_state = s;
    }

    public void loadPayBGImage(int i)
    {
        try
        {
            m_bgImage = Image.createImage(smt.getInstance().m_bgImageNames[i]);
        }
        catch (Exception e)
        {
            // A null image makes update use the full screen width on a black background.
            m_bgImage = null;
        }
    }

    public void update(Graphics g, int w, int h)
    {
        smt d = smt.getInstance();
        int off = d.m_paybgImageOffset[m_index];
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        int bx = 0;
        int by = 0;
        int boxW = w;
        if (m_bgImage != null)
        {
            // 背景居中，提示文字的位置是相对背景左上角的偏移
            boxW = m_bgImage.getWidth();
            bx = (w - boxW) / 2;
            by = (h - m_bgImage.getHeight()) / 2;
            g.drawImage(m_bgImage, bx, by, Graphics.TOP | Graphics.LEFT);
        }
        // The text box is inset by x plus off on each side; a 200-wide image with x 10 and off 2
        // gives boxW 176.
        int x = bx + d.m_paybgImageX[m_index] + off;
        int y = by + d.m_paybgImageY[m_index] + off;
        boxW -= 2 * (d.m_paybgImageX[m_index] + off);
        String text = getText();
        Vector lines = m_lines;
        if (lines == null || !text.equals(m_text) || boxW != m_textWidth)
        {
            lines = wrap(text, boxW);
            m_lines = lines;
            m_text = text;
            m_textWidth = boxW;
        }
        g.setFont(m_font);
        g.setColor(0xffffff);
        // off also serves as the gap between lines.
        int lineH = m_font.getHeight() + off;
        for (int i = 0; i < lines.size(); i++)
        {
            g.drawString((String) lines.elementAt(i), x, y + i * lineH, Graphics.TOP | Graphics.LEFT);
        }
        // The confirm label is hidden while sending, because keyController ignores confirm in that
        // state.
        if (m_state != STATE_SENDING)
        {
            g.drawString("确定", 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.drawString("返回", w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void keyController(int key)
    {
        int action = 0;
        try
        {
            // getGameAction can throw for codes it does not know, and action then stays 0.
            action = mv.s_self.getGameAction(key);
        }
        catch (Exception e)
        {
        }
        // Key -7, which touchController sends for the right third of the bottom strip, ends the
        // MIDlet in any state, even while sending.
        if (key == -7)
        {
            Mm.s_self.destroyApp(true);
            Mm.s_self.notifyDestroyed();
        }
        else if (key == -6 || key == Canvas.KEY_NUM5 || action == Canvas.FIRE)
        {
            // The first confirm on the fee tip only moves to the confirmation tip; later confirms
            // in the tip, sent or failed state send the next message, so a failed send can be
            // retried.
            if (m_state == STATE_TIP && smsIndex == 0)
            {
                smsIndex = 1;
            }
            else if (m_state != STATE_SENDING)
            {
                send();
            }
        }
    }

    public void touchController(int x, int y)
    {
        int w = mv.s_self.getWidth();
        // Only touches in the bottom strip count, a strip one font height plus 4 pixels tall; the
        // left third confirms, the right third exits and the middle does nothing.
        if (y < mv.s_self.getHeight() - m_font.getHeight() - 4)
        {
            return;
        }
        if (x < w / 3)
        {
            keyController(-6);
        }
        else if (x > w * 2 / 3)
        {
            keyController(-7);
        }
    }

    /** 又成功发送了一条短信（作弊码也走这里） */
    public synchronized void addSMSCount()
    {
        m_smsCount++;
        try
        {
            RecordStore rs = RecordStore.openRecordStore(RS_SMS_COUNT, true);
            byte[] b = { (byte) (m_smsCount >> 24), (byte) (m_smsCount >> 16), (byte) (m_smsCount >> 8), (byte) m_smsCount };
            // Record 1 is the only record, and it is overwritten in place.
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, b, 0, 4);
            }
            else
            {
                rs.addRecord(b, 0, 4);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        smt d = smt.getInstance();
        // With isQJ and m_sms_count 2, the first message raises the count to 2, which shows the
        // last tip; the registration message then raises it to 3, which opens the game.
        if (m_smsCount > d.m_sms_count)
        {
            Mm.s_self.enterToGameCanvas(true);
        }
        else if (d.isQJ && m_smsCount == d.m_sms_count)
        {
            // 付费短信已发完，提示发送最后一条免费的激活短信
            smsIndex = 2;
            setSendState(STATE_TIP);
        }
        else
        {
            setSendState(STATE_SENT);
        }
    }

    private String getText()
    {
        smt d = smt.getInstance();
        int sent = m_smsCount - 1;
        switch (m_state)
        {
        case STATE_SENDING:
            return "正在发送第" + m_smsCount + "条短信，请稍候...";
        case STATE_SENT:
            // a, b and c become the number sent, the number left and the next message number;
            // m_smsCount 2 of 3 gives 1, 2, 2.
            return fill(smt.hadSendPre, "abc", new int[] { sent, d.m_sms_count - sent, m_smsCount });
        case STATE_FAILED:
            return "短信发送失败，本机无法发送短信，未扣费。按确定重新发送，按返回退出游戏。";
        default:
            String[] tips = smt.m_payTip[d.isQJ ? 1 : 0];
            // With isQJ, the last message is not part of the paid total, so costPre 2 and
            // m_sms_count 3 give z = 4; smsIndex is clamped to the row's last tip.
            int paid = d.isQJ ? d.m_sms_count - 1 : d.m_sms_count;
            return fill(tips[Math.min(smsIndex, tips.length - 1)], "xyz", new int[] { d.costPre, d.m_sms_count, d.costPre * paid });
        }
    }

    /** 把 s 中 keys 的每个字母换成 values 中对应的数 */
    private static String fill(String s, String keys, int[] values)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int k = keys.indexOf(c);
            if (k >= 0)
            {
                // values must have at least as many entries as keys has letters.
                sb.append(values[k]);
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** 按宽度逐字折行（中文没有空格可断） */
    private Vector wrap(String s, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        int lineW = 0;
        for (int i = 0; i < s.length(); i++)
        {
            int cw = m_font.charWidth(s.charAt(i));
            // The i > start test keeps at least one character on each line, even when that
            // character is wider than width.
            if (lineW + cw > width && i > start)
            {
                lines.addElement(s.substring(start, i));
                start = i;
                lineW = 0;
            }
            lineW += cw;
        }
        // The remainder always becomes the last line, so an empty string gives one empty line.
        lines.addElement(s.substring(start));
        return lines;
    }

    /** 在新线程里发送下一条短信：成功才计数，失败显示失败提示 */
    private void send()
    {
        // The state is set before the thread starts, so a second confirm pressed meanwhile is
        // ignored.
        setSendState(STATE_SENDING);
        new Thread()
        {
            public void run()
            {
                smt d = smt.getInstance();
                // Once the paid messages are sent under isQJ, the registration number and message
                // are used instead.
                boolean reg = d.isQJ && m_smsCount >= d.m_sms_count;
                boolean sent = false;
                MessageConnection conn = null;
                try
                {
                    conn = (MessageConnection) Connector.open("sms://" + (reg ? d.reg_number : d.m_number));
                    TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                    msg.setPayloadText(reg ? d.reg_message : d.m_message);
                    conn.send(msg);
                    // sent becomes true only after conn.send returns; any Throwable before that
                    // point counts as a failure.
                    sent = true;
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
                // The connection is closed whether or not the send worked, and close errors are
                // ignored.
                try
                {
                    if (conn != null)
                    {
                        conn.close();
                    }
                }
                catch (Exception e)
                {
                }
                if (sent)
                {
                    addSMSCount();
                }
                else
                {
                    setSendState(STATE_FAILED);
                }
            }
        }.start();
    }
}
