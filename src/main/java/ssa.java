import javax.microedition.lcdui.Graphics;

public class ssa {
    public static int smsIndex;
    public int m_index;
    public int m_smsCount;
    private static ssa s_self;

    public static ssa getInstance() {
        if (s_self == null) {
            s_self = new ssa();
        }
        return s_self;
    }

    public void setSendState(int s) {
    }

    public void loadPayBGImage(int i) {
    }

    public void update(Graphics g, int w, int h) {
    }

    public void keyController(int key) {
    }

    public void touchController(int x, int y) {
    }

    public void addSMSCount() {
    }
}
