/*
 * MIDlet subclass that switches the display between the game and a pay view. Entering pay mode
 * resets the pay state and remembers the current screen; leaving can restore that screen.
 */
import com.xywl.main.XunYang;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class Mm extends Main {
	public mv m_view = null;
	public Displayable m_display = null;
	public static Mm s_self;
	public static XunYang _xunyang = null;

	public Mm() {
		s_self = this;
		_xunyang = new XunYang(s_self);
	}

	public void enterToPayCanvas() {
		ssa.getInstance().setSendState(5);
		ssa.smsIndex = 0;
		ssa.getInstance().loadPayBGImage(ssa.getInstance().m_index);

		// Saved so enterToGameCanvas can put the previous screen back; it stays null until pay
		// mode has been entered once.
		this.m_display = Display.getDisplay(s_self).getCurrent();
		Display.getDisplay(s_self).setCurrent(this.m_view);
	}

	public void enterToGameCanvas(boolean setPage) {
		mv.s_isRun = false;
		if ((setPage) && (this.m_display != null)) {
			Display.getDisplay(this).setCurrent(this.m_display);
		}
	}

	// 首次启动程序
	public void startApp() {
		super.startApp();
		// Created lazily so that a second startApp after a pause does not build another view.
		if (this.m_view == null) {
			this.m_view = new mv();
			this.m_view.start();
		}
	}
}
