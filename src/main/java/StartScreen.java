/*
 * Drives the start screen. setState(1) reads the demo settings from the app properties, and states
 * 2, 3 and 4 build a centered text box and switch GameCanvas2 to state 30. onTick then acts on
 * input flags for the current state and advances the dialog, and paintOverlay draws the dialog
 * with soft-key labels along the bottom in font slot 3. paintOverlay uses the dialog without a
 * null check, so a state of 2, 3 or 4 must be set first. setState(1) should come before states 3
 * and 4, which depend on demoMode and demoUrl.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Start screen with an optional demo notice.
 */
public final class StartScreen {

    /** Current start screen state; 1 reads the demo properties, 2, 3 and 4 show a text box. */
    private static int state;
	/** Optional demo URL; when present, the confirm action opens it. */
	private static String demoUrl;
	/** Text box shown on the start screen. */
	private static Menu dialog;
	/**
	 * Zero means no demo for isDemoMode; the URL action needs the value 2 and a non-null demoUrl.
	 */
	private static int demoMode;

    /**
     * Switches the start screen state and builds the matching text box.
     */
    public static void setState(int newState) {
		state = newState;

		if (newState == 1) { // open

			String value;
			if ((value = GameCanvas2.getAppProperty("ms-demoMode")) != null) {

				StartScreen.demoMode = Integer.valueOf(value);
			}
			
			// Only the first non-null property value is kept, because later calls skip the lookup.
			if (StartScreen.demoUrl == null) {

                StartScreen.demoUrl = GameCanvas2.getAppProperty("ms-demoUrl");
			}

		} else if (state == 3 || state == 4 || state == 2) {

			String message;

			if (state == 2) {
				message = GameCanvas2.texts[221];
                final int textWidth = GameCanvas2.screenWidth;
				// Leaves room for two lines of font slot 3; for example, a 320 screen with
				// 16-pixel lines gives 288.
				final int textHeight = GameCanvas2.screenHeight - (FontCache.lineHeights[3] << 1);
                dialog = Menu.createTextBox(message, null,
						GameCanvas2.getText(226), textWidth, textHeight, 0, true);

			} else {

				// Both branches show text 228; only the soft-key label differs, 224 or 225.
				if (StartScreen.demoMode == 2 && StartScreen.demoUrl != null) { // demo with URL

					message = GameCanvas2.texts[228];
					final int textWidth = GameCanvas2.screenWidth;
					final int textHeight = GameCanvas2.screenHeight
							- (FontCache.lineHeights[3] << 1);
                    dialog = Menu.createTextBox(message, null,
							GameCanvas2.getText(224), textWidth, textHeight, 0, true);

				} else {

                    message = GameCanvas2.texts[228];
                    final int textWidth = GameCanvas2.screenWidth;
					final int textHeight = GameCanvas2.screenHeight
							- (FontCache.lineHeights[3] << 1);
					dialog = Menu.createTextBox(message, null,
							GameCanvas2.getText(225), textWidth, textHeight, 0, true);
				}
			}

			StartScreen.dialog.setPosition(GameCanvas2.screenWidth / 2,
					GameCanvas2.screenHeight / 2, Graphics.HCENTER
							| Graphics.VCENTER);
            // Set for each of states 2, 3 and 4 once the dialog exists.
            GameCanvas2.state = 30;
		}
	}

	/**
	 * Any nonzero value counts, not just 2.
	 */
	public static boolean isDemoMode() {

		if (demoMode != 0) {
			return true;
		}

		return false;
	}

    public static Object getLabel(int index) {

		// Only index 0 has a label; every other index yields null.
		switch (index) {
		case 0:
			return GameCanvas2.getText(227);
		}

		return null;
	}

	
	/**
     * Fires the soft-key action. On demoMode 2 with a demo URL, opens it.
     * Otherwise shows a text box that leads back to the main menu.
     */
	public static void onSoftKey(int index) {
		switch (index) {
		case 0:

            // Same test as onTick and paintOverlay, so the label 232 and this action appear
            // together.
            if (demoMode == 2 && demoUrl != null) {

                try {
					GameCanvasScreen.dispatchStringAction(0, demoUrl);
                } catch (Exception ignored) { }

                return;
            }

            String message = GameCanvas2.getText(227);
            final int textWidth = GameCanvas2.screenWidth;
            final int textHeight = GameCanvas2.screenHeight;
            final Menu diag = Menu.createTextBox(message,
                    null, GameCanvas2.getText(225), textWidth,
                    textHeight, 0, true);

            // The text box is chained to the main menu before being shown.
            diag.nextMenu = GameCanvas2.mainMenu;
            GameCanvas2.showMenu(diag);
			
			break;
		}
	}
	
	public static void onTick(int elapsed) {

		if (state == 3 || state == 4) {
			// Flags 64 or 16 act only when the demo URL is usable, and do nothing otherwise.
			if (GameCanvas2.checkFlag(64) || GameCanvas2.checkFlag(16)) {
				if (demoMode == 2 && demoUrl != null) {

					try {
						GameCanvasScreen.dispatchStringAction(0, demoUrl);
					} catch (Exception ignored) {
					}
				}
			} else if (GameCanvas2.checkFlag(128)) {

				GameCanvas2.showMenu(GameCanvas2.mainMenu);
			}

		} else if (state == 2) {
			if (GameCanvas2.checkFlag(64) || GameCanvas2.checkFlag(16)) {

                GameCanvas2.state = 100;
			} else if (GameCanvas2.checkFlag(128)) {

				// exit the game
				GameCanvas2.stopRunning();
			}
		}

		// Updated in every state; it stays null until a text box state has been set.
		if (StartScreen.dialog != null) {

            dialog.update(elapsed);
        }
	}
	
	public static void paintOverlay(Graphics g) {

		GameCanvas2.fillScreen(g, 0);

		StartScreen.dialog.draw(g, 0, 0);

		// One slot-3 line above the bottom edge with a 1-pixel margin; for example, 320 - 16 - 1 =
		// 303.
		final int bottomY = GameCanvas2.screenHeight
				- FontCache.lineHeights[3] - 1;
		final int rightX = GameCanvas2.screenWidth - 1;

		if (state == 2) {
			
			FontCache.drawString(3, g, GameCanvas2.getText(230), 1, bottomY, Graphics.LEFT | Graphics.TOP);
            FontCache.drawString(3, g, GameCanvas2.getText(231), rightX, bottomY, Graphics.RIGHT | Graphics.TOP);

		} else if (state == 3 || state == 4) {
			
			if (demoMode == 2 && demoUrl != null) {
				
                FontCache.drawString(3, g, GameCanvas2.getText(232), 1, bottomY, Graphics.LEFT | Graphics.TOP);
            }
			
			FontCache.drawString(3, g, GameCanvas2.getText(229), rightX, bottomY, Graphics.RIGHT | Graphics.TOP);
		}
	}
}
