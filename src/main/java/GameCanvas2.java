/*
 * Runs a MIDP game canvas. A thread started by the constructor loops at roughly 40 ms per frame:
 * it advances whichever screen the static state code selects (start-up loading, branding intro,
 * title, menu tree, StartScreen mode or the Camera world) and then paints synchronously through
 * repaintNow. Key callbacks only set bit masks in pressedKeys, pressedEvents and heldKey, which
 * the loop and the consume helpers read and clear. Menus report choices back through onAction,
 * which builds further menus, starts or restores the world and saves to the record store "SW".
 * Most state is static and shared with other classes, so the single canvas is reached through
 * instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends GameCanvasScreen implements Runnable, CommandListener, ActionHandler {
   
    /**
     * Title image from /background.png; it is set to null when the world starts, and the menu
     * screen then falls back to a plain fill when no world exists either.
     */
    private Image backgroundImage;
    /**
     * While set, each tick calls dispatchAction(2), and the flag stays set only while that call
     * returns 0.
     */
    private boolean pendingInput;
    /**
     * Checked once per tick and cleared there; outside state 11, state 4 and loading, the loop
     * clears input, calls dispatchAction(1) and, once texts exist, parks the game in state 4 with
     * the old state kept in savedState.
     */
    public static boolean reloadRequested;
    public static boolean running;
    /**
     * While true the loop skips all updating and painting but keeps sleeping and polling.
     */
    public static boolean frozen;
    public static int selectedIndex = -1;
    public static boolean vibrationOn = true;
    public static boolean sfxOn = true;
    private Camera world;
    private static Display display;
    public static Main midlet;
    private static GameCanvas2 instance;
    private static Random random = new Random();
    /**
     * Counts completed update ticks; paint reads its low bits to blink prompts.
     */
    public static int frameCounter;
    private int lastTime;
    
    /**
     * Five equal-width cells cut from one archive image; drawSoftKeys uses cells 0 to 3, and the
     * height of cell 0 places both the soft-key icons and the debug readout.
     */
    public static Glyph[] hudSprites;
    

    /**
     * Screen code read by run and paint: 0 start-up, 2 title, 3 and 40 a plain loading text, 4
     * wait for a key and then resume savedState, 5 intro, 10 menu, 30 StartScreen, 100 world.
     */
    public static int state = 0;

    private static int savedState;
    

    public static int debugLevel;

    /**
     * Set when a menu is shown or the canvas becomes visible; the menu screen redraws its
     * background only while this is set and clears it afterwards, so later frames draw just the
     * menu over the earlier picture.
     */
    private static boolean needsRepaint;
    /**
     * -1 means no fade; 0 raises fadeValue up to 800 and holds it there; any other value lowers
     * fadeValue to 0 and then ends the fade.
     */
    public static int fadeMode = -1;
    public static int fadeValue = 0;
    /**
     * Counted down by each splash paint; the loop ends the splash once it is 0, and the
     * constructor starts it at 0.
     */
    private int splashFrames;
    private boolean splashing;
    private String fpsText;
    private static int brandIndex;
    private static Glyph brandImage;
    private boolean showBrand = false;
    /**
     * Left edge of the moving gradient band on the title screen; each title paint adds 10 to it.
     */
    private static int scrollX;
    private static int scrollWidth;
    private Menu langMenu;
    private String[] langNames;
    private static boolean loading;
    private static boolean loadDone;
    /**
     * Width passed to drawGradientBar for the loading marker, a quarter of the screen width.
     */
    private static int barWidth;
    /**
     * Progress values are percent times 1024, so 102400 means full.
     */
    private static int progress;
    private static int progressTarget;
    private static int progressStep;
    /**
     * Wrapped hint lines shown during loading; when present, ending the load waits for a key press
     * instead of closing at once.
     */
    private static String[] loadingText;

    public static Menu currentMenu;
    public static Menu mainMenu;
    private static Menu soundMenu;
    private static Menu exitMenu;
    private static Menu optionsMenu;
    public static Menu pauseMenu;
    private static Menu confirmMenu;
    private static Menu helpMenu;
    private static Menu slotMenu;
    private static Menu loadMenu;
    private static Menu overwriteMenu;
    public static Menu saveQuestionMenu;
    /**
     * Slot index remembered while the overwrite question is open.
     */
    private static int selectedSlot;
    private static int menuHeight;
    private static int menuY;
    /**
     * When set, the menu screen paints currentMenu.nextMenu, or else prevMenu, beneath the current
     * menu on the frame that redraws the background.
     */
    private static boolean pendingReturn;
    private static String upSellUrl;
    /**
     * Read from the ms-upSell property; 2 opens ms-upSellUrl directly, and any other nonzero value
     * shows a text box instead.
     */
    private static int upSellMode;
    public static boolean upSellFlash;
    public static Glyph upSellImage;
    public static boolean infoShown = false;
    /**
     * Persisted in record 0 and increased by one on each start-up.
     */
    private static int launchCount;
    /**
     * Three save-slot summaries, with an empty array marking an empty slot; all three are
     * persisted together in record 1.
     */
    private static byte[][] slotData;
    /**
     * Text table from the language file; onAction compares menu items against these exact String
     * objects with ==.
     */
    public static String[] texts;
    /**
     * Masks from getKeyMask: pressedKeys holds keys currently down, and pressedEvents holds
     * presses and repeats not yet consumed.
     */
    public static int pressedKeys;
    public static int pressedEvents;
    /**
     * Key being held for auto-repeat; holdTime accumulates tick time and is measured against
     * repeatDelay.
     */
    private static int heldKey;
    private static int holdTime;
    private static int repeatDelay;
    public static int lastKeyCode;
    /**
     * Single saved clip rectangle used by saveClip and restoreClip.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;

    static {
        new String();
    }

    /**
     * The canvas is made current before the thread starts, so the loop's first repaint already has
     * a display.
     */
    public GameCanvas2(Main midlet) {
        GameCanvas2.midlet = midlet;
        instance = this;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        Thread gameThread = new Thread(this);
        splashFrames = 0;
        splashing = true;
        gameThread.start();
    }

    /**
     * Once the canvas has been hidden, the whole screen must be redrawn, not just the menu on top.
     */
    public final void showNotify() {
        super.showNotify();
        needsRepaint = true;
    }

    public final void run() {
        running = true;
        state = 0;
        long frameStart = 0L;
        while (running) {
            long now = System.currentTimeMillis();
            int delta = (int) (now - frameStart);
            if (debugLevel == 1) {
                // Frames per second with two decimals, built from 1000 / delta and the scaled
                // remainder; delta 40 gives "25.0", and delta 30 gives "33.33".
                fpsText = new StringBuffer(String.valueOf(1000 / delta)).append(".").append(1000 % delta * 100 / delta).toString();
            }
            // Clamps the step handed to updates to 40..80 ms, so a 25 ms frame still advances 40
            // ms and a 200 ms stall advances only 80 ms.
            if (delta > 80) {
                delta = 80;
            } else if (delta < 40) {
                delta = 40;
            }
            frameStart = now;
            // The splash only repaints here; paint counts splashFrames down, and the next branch
            // ends the splash when it reaches 0.
            if (splashFrames > 0) {
                splashing = true;
                repaint();
                continue;
            }
            if (splashFrames == 0) {
                splashing = false;
                splashFrames = -1;
                continue;
            }
            try {
                // The reload request is consumed before anything else, so a single request diverts
                // at most once.
                if (reloadRequested) {
                    reloadRequested = false;
                    if (state != 11) {
                        clearInput();
                        if (state != 4 && !loading) {
                            dispatchAction(1);
                            if (texts != null) {
                                savedState = state;
                                state = 4;
                                needsRepaint = true;
                            }
                        }
                    }
                }
                if (!frozen) {
                    try {
                        if (loading) {
                            // After loading finishes with hint text shown, any key press closes
                            // the overlay; until then each tick moves the progress bar one step.
                            if (loadDone && consumePressed()) {
                                loading = false;
                                loadingText = null;
                            } else {
                                updateLoading();
                            }
                        } else {
                            if (pendingInput) {
                                pendingInput = dispatchAction(2) == 0;
                            }
                            // Auto-repeat: after 500 ms of holding, the held key is posted as an
                            // event again and the delay drops to 100 ms, so a key held 800 ms
                            // gives its press plus repeats at about 500, 600, 700 and 800 ms.
                            if (heldKey != 0 && (holdTime += delta) >= repeatDelay) {
                                pressedEvents |= heldKey;
                                holdTime -= repeatDelay;
                                repeatDelay = 100;
                            }
                            switch (state) {
                                case 0:
                                    // Start-up work runs once here; initResources sets a new state
                                    // through showMenu.
                                    initResources();
                                    break;
                                case 2:
                                    // On the title screen any key stops the fade and opens the
                                    // main menu.
                                    if (consumePressed()) {
                                        fadeMode = -1;
                                        showMenu(mainMenu);
                                    }
                                    updateFade(delta);
                                    break;
                                case 4:
                                    // Any key leaves the pause screen; when there is no pause menu
                                    // or no world, dispatchAction(2) is called as well.
                                    if (consumePressed()) {
                                        state = savedState;
                                        if (pauseMenu == null || world == null) {
                                            dispatchAction(2);
                                        }
                                        clearInput();
                                    }
                                    break;
                                case 5:
                                    updateIntro();
                                    updateFade(delta);
                                    break;
                                case 10:
                                    currentMenu.update(delta);
                                    break;
                                case 30:
                                    StartScreen.onTick(delta);
                                    break;
                                case 40:
                                    // Drops the world reference after returnToMenu; demo mode
                                    // hands control to StartScreen with mode 4 or 3, and otherwise
                                    // the menu state resumes.
                                    world = null;
                                    int mode = currentMenu == pauseMenu ? 4 : 3;
                                    if (StartScreen.isDemoMode()) {
                                        StartScreen.setState(mode);
                                    } else {
                                        state = 10;
                                    }
                                    break;
                                case 100:
                                    world.update(delta);
                                    updateFade(delta);
                                    break;
                            }
                        }
                        // Counts only ticks whose update did not throw.
                        frameCounter++;
                    } catch (Exception e) {
                    }
                    // Painting is synchronous, so the frame is on screen before the sleep is
                    // measured.
                    repaintNow();
                }
                // Pads a frame to about 40 ms; a frame that already took 30 ms or more still
                // sleeps 10 ms, which lets key and paint callbacks run.
                long elapsed = System.currentTimeMillis() - now;
                if (elapsed < 30L) {
                    Thread.sleep(40L - elapsed);
                } else {
                    Thread.sleep(10L);
                }
            } catch (Exception e) {
            }
        }
        // Runs only after running is cleared, for example from the exit menu or stopRunning.
        dispatchAction(1);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * The splash fill comes first, then the loading overlay, which covers every state; only after
     * both does the state switch pick a screen.
     */
    public final void paint(Graphics g) {
        if (splashing) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            splashFrames--;
            return;
        }
        if (loading) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (texts == null) {
                g.setColor(0xFFFFFF);
                FontCache.drawString(0, g, "载入...", screenWidth >> 1, screenHeight - FontCache.lineHeights[0] >> 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                int yLabel, yBar;
                // On screens up to 128 pixels tall, fixed offsets replace the font-based
                // positions.
                if (screenHeight > 128) {
                    yLabel = screenHeight - (FontCache.lineHeights[3] << 1);
                    yBar = screenHeight - FontCache.lineHeights[0];
                } else {
                    yLabel = screenHeight - 6;
                    yBar = screenHeight - 4;
                }
                if (loadingText != null && loadDone) {
                    // Blinks the continue prompt: it shows for 4 frames and hides for 4, following
                    // bit 2 of frameCounter.
                    if ((frameCounter & 4) != 0) {
                        FontCache.drawString(0, g, getFormattedText(33, false), screenWidth / 2, yLabel, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                } else {

                    FontCache.drawString(0, g, getFormattedText(32, false), screenWidth / 2, yLabel, Graphics.BOTTOM | Graphics.HCENTER);
                    // Marker position from fixed-point progress: width 240, barWidth 60 and
                    // progress 51200 (50%) give 51200*300/100 = 153600, >> 10 = 150, minus 30 =
                    // 120, so the bar is centred on the screen.
                    drawGradientBar(g, 0xFFFFFF, 0, (progress * (screenWidth + barWidth) / 100 >> 10) - barWidth / 2, yBar, barWidth, 2);
                }
                if (loadingText != null) {
                    // Hint text starts at the top on small screens and one third down on larger
                    // ones; several lines are left-aligned, and a single line is centred.
                    int y = screenHeight <= 128 ? 1 : screenHeight / 3;
                    if (loadingText.length != 1) {
                        for (int i = 0; i < loadingText.length; i++) {
                            FontCache.drawString(3, g, loadingText[i], 0, y, Graphics.TOP | Graphics.LEFT);
                            y += FontCache.lineHeights[3];
                        }
                    } else {
                        FontCache.drawString(3, g, loadingText[0], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
            super.paint(g);
            return;
        }
        try {
            switch (state) {
                case 2:

                    fillScreen(g, 0x573769);
                    // Draws the moving gradient band over the top third of the title screen.
                    drawGradientBar(g, 0xFFFFFF, 0x573769, scrollX, 0, scrollWidth, screenHeight / 3);
                    // Once the band passes the right edge, it restarts two screen widths to the
                    // left, which gives a pause before it reappears.
                    if ((scrollX += 10) >= screenWidth) {
                        scrollX = -screenWidth << 1;
                    }
                    g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
                    if (StartScreen.isDemoMode()) {
                        FontCache.drawString(0, g, texts[221], screenWidth >> 1, screenHeight - FontCache.lineHeights[0] >> 1, Graphics.TOP | Graphics.HCENTER);
                    }
                    // The prompt is hidden only when bits 2 and 3 of frameCounter are both clear,
                    // so it shows in 12 of every 16 frames.
                    if ((frameCounter & 0xc) != 0) {
                        FontCache.drawString(0, g, texts[33], screenWidth >> 1, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    drawFade(g);
                    break;
                case 3:
                case 40:
                    fillScreen(g, 0);
                    FontCache.drawString(0, g, texts == null ? "..." : texts[32], screenWidth >> 1, screenHeight - FontCache.lineHeights[0] >> 1, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 4:
                    fillScreen(g, 0);
                    FontCache.drawString(0, g, texts[33], screenWidth >> 1, screenHeight - FontCache.lineHeights[0] >> 1, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 5:
                    fillScreen(g, 0);
                    if (brandImage != null) {
                        brandImage.draw(g, screenWidth - brandImage.width >> 1, screenHeight - brandImage.height >> 1);
                    }
                    drawSoftKeys(g, 8);
                    drawFade(g);
                    break;
                case 10:
                    // Background, fade and any underlying menu are redrawn only once after a
                    // change; later frames redraw just the current menu.
                    if (needsRepaint) {
                        if (world != null) {
                            world.draw(g);
                            drawFade(g);
                        } else if (backgroundImage != null) {
                            fillScreen(g, 0x573769);
                            g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
                        } else {
                            fillScreen(g, 0);
                        }
                        if (pendingReturn) {
                            if (currentMenu.nextMenu != null) {
                                currentMenu.nextMenu.draw(g, 0, 0);
                            } else if (currentMenu.prevMenu != null) {
                                currentMenu.prevMenu.draw(g, 0, 0);
                            }
                        }
                        needsRepaint = false;
                    }
                    currentMenu.draw(g, 0, 0);
                    break;
                case 30:
                    StartScreen.paintOverlay(g);
                    break;
                case 100:
                    world.draw(g);
                    drawFade(g);
                    break;
            }
        } catch (Exception e) {
        }
        // Runs after every screen except the splash, so base-class drawing always lands on top.
        super.paint(g);
        if (debugLevel == 1) {
            g.setColor(0xFFFFFF);
            // Shows the frame-rate text just above the soft-key icon row.
            g.drawString(String.valueOf(fpsText), 0, screenHeight - hudSprites[0].height, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Example: with mode 0, value 780 and delta 40 the value becomes 820, is held at 800 and the
     * fade stays active; with mode 1, value 30 and delta 40 it reaches -10, is set to 0 and the
     * fade ends.
     */
    private static void updateFade(int delta) {
        if (fadeMode != -1) {
            if (fadeMode == 0) {
                if ((fadeValue += delta) > 800) {
                    fadeValue = 800;
                    return;
                }
            } else if ((fadeValue -= delta) <= 0) {
                fadeValue = 0;
                fadeMode = -1;
            }
        }
    }

    /**
     * Every active fade draws through GameCanvasScreen.drawFrameBuffer over the full screen;
     * fadeValue is not read here.
     */
    private static void drawFade(Graphics g) {
        if (fadeMode != -1) {

            GameCanvasScreen.drawFrameBuffer(g, 0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Performs start-up in order: font metrics, HUD cells, menu resources, saved settings and slot
     * summaries, then either a language menu or direct language loading followed by the sound
     * question. A failing archive read leaves hudSprites or the language menu unset and carries
     * on.
     */
    private void initResources() {
        FontCache.initMetrics();
        setLoadingState(true, false);
        try {
            Glyph source = new Glyph(PakArchive.getEntry(0x1000d));
            // Cuts the image into five columns of width / 5 and a single row; a 100 by 16 image
            // gives five 20 by 16 cells, stored left to right.
            Glyph[] cells = new Glyph[(source.width / (source.width / 5)) * (source.height / source.height)];
            int i = 0;
            int cellWidth = source.width / 5;
            short cellHeight = source.height;
            int columns = source.width / cellWidth;
            int rows = source.height / cellHeight;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    cells[i++] = new Glyph(source, col * cellWidth, row * cellHeight, cellWidth, cellHeight);
                }
            }
            hudSprites = cells;
        } catch (Exception e) {
        }
        try {
            Menu.loadResources();
        } catch (Exception e) {
        }
        dispatchAction(0);
        dispatchActionValue(5, 0);
        StartScreen.setState(1);

        // Slots start empty so that loadRecord(1) can fill them, and a store without a summary
        // record still yields three usable entries.
        slotData = new byte[3][0];
        // Record 0 restores launchCount before it is incremented, so the stored count goes up by
        // one per start.
        loadRecord(0);
        loadRecord(1);
        launchCount++;
        GameCanvas2 midlet = this;
        String langFlag = getAppProperty("ms-multiLang");
        if (langFlag != null) {
            if (langFlag.equals("1")) {
                try {
                    byte[] data = PakArchive.readFile("multi.dat");
                    // multi.dat holds an int count, then that many menu names, then the same
                    // number of language file names in the same order.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    String[] names = new String[in.readInt()];
                    langNames = new String[names.length];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = in.readUTF();
                    }
                    for (int i = 0; i < langNames.length; i++) {
                        langNames[i] = in.readUTF();
                    }
                    // The language list replaces the sound question for now; onAction loads the
                    // chosen file and only then shows the options menu.
                    langMenu = Menu.createList((String) null, names, screenWidth, screenHeight, 0, true);
                    langMenu.listener = this;
                    showMenu(langMenu);
                } catch (Exception e) {
                }
            } else {
                loadLanguage(langFlag);
                showOptionsMenu();
            }
        } else {
            loadLanguage("lang.dat");
            showOptionsMenu();
        }
        // Closes the loading screen opened at the top; if hint text exists it waits for a key
        // instead.
        setLoadingState(false, false);
    }

    /**
     * The loading screen brackets world construction; the reset flag goes straight to Camera, and
     * demo mode gives control to StartScreen instead of state 100.
     */
    private void startWorld(boolean reset) {
        setLoadingState(true, false);
        dispatchAction(1);
        backgroundImage = null;
        world = new Camera(this, reset);

        if (StartScreen.isDemoMode()) {
            StartScreen.setState(2);
        } else {
            state = 100;
        }
        setLoadingState(false, false);
    }

    public final void returnToMenu() {
        setLoadingState(true, false);
        // Progress advances in 10% steps toward 50% while the world is torn down, then toward 100%
        // once the background has loaded.
        setLoadingStep(50, 10240);
        Camera.reset();
        world = null;
        pauseMenu = null;
        loadBackground();
        setLoadingTarget(100);
        dispatchActionValue(5, 0);
        dispatchActionValue(3, 0);

        showMenu(mainMenu);
        // State 40 lets the next tick drop the world reference and choose between the menu and
        // StartScreen.
        state = 40;
        setLoadingState(false, false);
        clearInput();
    }

    /**
     * Starting at fadeValue 800 in mode 0 makes the first updateIntro call load brand1.png at
     * once.
     */
    private void startIntro() {
        brandIndex = 1;
        clearInput();
        state = 5;
        showBrand = true;
        fadeMode = 0;
        fadeValue = 800;
        updateIntro();
    }

    /**
     * Cycles through brand1.png, brand2.png and onward: when a rising fade reaches 800 the next
     * image is loaded and the fade turns down; when the fade ends the image stays until 2000 ms
     * after its load, and then a new fade starts. A missing image, a load error or key bit 64
     * switches to the title screen.
     */
    private void updateIntro() {
        int result = 0;
        // Key bit 64 skips whatever remains of the intro.
        if (consumeFlag(64, true)) {
            result = 1;
        } else if (showBrand) {
            if (fadeMode == 0) {
                if (fadeValue >= 800) {
                    try {
                        brandImage = null;
                        byte[] data;
                        if ((data = PakArchive.readFile(new StringBuffer("brand").append(brandIndex).append(".png").toString())) != null) {
                            brandImage = new Glyph(data);
                        }
                        // No file for this index ends the intro after this step.
                        if (brandImage == null) {
                            result = 1;
                        }
                        brandIndex++;
                        lastTime = (int) System.currentTimeMillis();
                    } catch (Exception e) {
                        result = 1;
                    }
                    fadeMode = 1;
                }
            } else if (fadeMode == -1) {
                showBrand = false;
            }
        } else if ((int) System.currentTimeMillis() - lastTime >= 2000) {
            fadeMode = 0;
            fadeValue = 0;
            showBrand = true;
        }
        // Moving to the title resets the fade to fall from 800 and places the band one fifth of
        // the screen wide, just off the left edge.
        if (result != 0) {
            brandImage = null;
            loadBackground();
            fadeMode = 1;
            fadeValue = 800;
            scrollX = -(scrollWidth = screenWidth / 5);
            dispatchActionValue(3, 0);
            clearInput();
            state = 2;
        }
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Item 1 is preselected, and input is cleared so that a key still held does not answer at
     * once.
     */
    private static void showOptionsMenu() {
        optionsMenu.selected = 1;
        clearInput();
        showMenu(optionsMenu);
    }

    /**
     * A failed load leaves the earlier image, or null.
     */
    private void loadBackground() {
        try {
            backgroundImage = Image.createImage("/background.png");
        } catch (Exception e) {
        }
    }

    /**
     * Loading a language also rebuilds every menu, because onAction matches items by the identity
     * of the texts entries.
     */
    private void loadLanguage(String filename) {
        setLoadingState(true, false);
        // The name gets a leading slash so it is read from the root of the application's
        // resources.
        loadStrings(new StringBuffer("/").append(filename).toString());
        try {
            dispatchStringAction(1, texts[0]);
        } catch (Exception e) {
        }
        if (bitmapFontsEnabled) {
            FontCache.loadGlyphs(0);
            FontCache.loadGlyphs(1);
            FontCache.loadGlyphs(2);
            FontCache.loadGlyphs(3);
        }
        initMenus();
    }

    /**
     * Bits 1 and 4 choose the right icon (cell 1 takes priority over cell 3), and bits 2 and 8
     * choose the left icon (cell 0 takes priority over cell 2); mask 8 draws only cell 2 at the
     * left.
     */
    public static void drawSoftKeys(Graphics g, int mask) {
        int iconX;
        int iconY;
        iconX = screenWidth - hudSprites[0].width - 1;
        iconY = screenHeight - hudSprites[0].height;
        if ((mask & 1) != 0) {
            hudSprites[1].draw(g, iconX, iconY);
        } else if ((mask & 4) != 0) {
            hudSprites[3].draw(g, iconX, iconY);
        }
        if ((mask & 2) != 0) {
            hudSprites[0].draw(g, 1, iconY);
        } else if ((mask & 8) != 0) {
            hudSprites[2].draw(g, 1, iconY);
        }
    }

    public static void setLoading(boolean active) {
        setLoadingState(active, false);
    }

    /**
     * Opens or closes the loading overlay. Opening while one is already active does nothing, so
     * nested callers share a single bar. Closing jumps to 100%; with hint text shown, it only
     * marks the load done and lets the run loop close the overlay after a key press.
     */
    public static void setLoadingState(boolean active, boolean randomText) {
        if (active) {
            if (!loading) {
                loadDone = false;
                barWidth = screenWidth / 4;
                progressTarget = 0;
                progress = 0;
                progressStep = 1024;
                if (randomText) {
                    // randomPositive(6) gives 0..5, so the hint is one of texts[45] to texts[50],
                    // with %K markers filled in.
                    loadingText = wrapText(getFormattedText(randomPositive(6) + 45, true), screenWidth, 3);
                }
                // In state 3 the values are reset, but the overlay stays off and the plain loading
                // text of that state is shown instead.
                if (state != 3) {
                    loading = true;
                    repaintNow();
                    return;
                }
            }
        } else {
            progressTarget = 102400;
            progress = 102400;
            if (loadingText != null) {
                loadDone = true;
                clearInput();
                return;
            }
            // Paints the full bar once before the overlay is removed.
            updateLoading();
            loading = false;
        }
    }

    /**
     * Ignored when no loading overlay is active; the new step applies to later updateLoading
     * calls.
     */
    public static void setLoadingStep(int target, int step) {
        if (loading) {
            progressStep = step;
            setLoadingTarget(target);
        }
    }

    /**
     * Targets are given in percent and stored times 1024, and progress first jumps to the previous
     * target: after a target of 50, setLoadingTarget(100) starts from 51200, aims at 102400 and
     * adds one step straight away.
     */
    public static void setLoadingTarget(int target) {
        if (loading) {
            progress = progressTarget;
            progressTarget = target << 10;
            updateLoading();
        }
    }

    /**
     * Each call adds one step without passing the target; a 1024 step is 1% per call.
     */
    public static void updateLoading() {
        if (loading) {
            if ((progress += progressStep) > progressTarget) {
                progress = progressTarget;
            }
            repaintNow();
        }
    }

    /**
     * Draws 1-pixel columns outward from x + width / 2, both sides of each pair using
     * Camera.gradientAt for distance i, so the bar spans about twice width pixels around that
     * centre.
     */
    private static void drawGradientBar(Graphics g, int startColor, int endColor, int x, int y, int width, int height) {
        int centerX = x + (width / 2);
        for (int i = 0; i < width; i++) {
            g.setColor(Camera.gradientAt(startColor, endColor, i, width));
            g.fillRect(centerX - i, y, 1, height);
            g.fillRect(centerX + i, y, 1, height);
        }
    }

    /**
     * Builds the main, exit and options menus from the current texts, then the sound menu. The
     * upsell settings come from application properties.
     */
    private void initMenus() {
        String[] btnLabels = new String[]{texts[30], texts[31]};
        String sellMode = getAppProperty("ms-upSell");
        if (sellMode != null) {
            // Integer.valueOf throws on a non-numeric property value.
            upSellMode = Integer.valueOf(sellMode).intValue();
        }
        if (upSellMode != 0) {
            upSellUrl = getAppProperty("ms-upSellUrl");
            // Direct-link mode needs a URL; without one, upsell is switched off.
            if (upSellMode == 2 && upSellUrl == null) {
                upSellMode = 0;
            }
            String flashFlag = getAppProperty("ms-upSellFlash");
            if (flashFlag != null) {
                upSellFlash = flashFlag.equals("1");
            }
            if (upSellFlash) {
                try {
                    upSellImage = new Glyph(PakArchive.readFile("gman.png"));
                } catch (Exception e) {
                }
            }
        }
        Vector items = new Vector();
        int upsellIndex = 1;
        if (StartScreen.isDemoMode()) {
            // In demo mode the first item's text is replaced, and the item comparison in onAction
            // reads this replaced entry.
            texts[4] = texts[221];
        }
        for (int i = 4; i <= 9; i++) {
            items.addElement(texts[i]);
        }
        if (StartScreen.isDemoMode()) {
            String label;
            if ((label = (String) StartScreen.getLabel(0)) != null) {
                items.insertElementAt(label, 0);
            }
            // A demo label at position 0 moves the upsell slot to index 2, so it still follows the
            // first regular item.
            upsellIndex++;
        }
        if (upSellMode != 0) {
            // Without demo mode, upsell gives items 4, 222, 5, 6, 7, 8 and 9 from texts, in that
            // order.
            items.insertElementAt(texts[222], upsellIndex);
        }
        String[] itemArray = new String[items.size()];
        for (int i = 0; i < itemArray.length; i++) {
            itemArray[i] = (String) items.elementAt(i);
        }
        // Example: a screen 320 tall with 16-pixel icons gives a height of 240 - 32 = 208, centred
        // at y = 200.
        menuHeight = screenHeight * 3 / 4 - (hudSprites[0].height << 1);
        menuY = screenHeight * 5 / 8;
        mainMenu = Menu.createList((String) null, itemArray, screenWidth, menuHeight, 0, true);
        mainMenu.setPosition(screenWidth / 2, menuY, Graphics.HCENTER | Graphics.VCENTER);
        mainMenu.listener = this;
        exitMenu = Menu.createList(texts[9], btnLabels, screenWidth, screenHeight, 0, true);
        exitMenu.listener = this;
        optionsMenu = Menu.createList(texts[29], btnLabels, screenWidth, screenHeight, 0, true);
        optionsMenu.listener = this;
        initSoundMenu();
    }

    private void initSoundMenu() {
        // Item order is effects, volume, vibration; the volume label is texts[22], a space, and
        // the value from dispatchAction(8).
        String[] items = {texts[sfxOn ? 23 : 24], new StringBuffer(String.valueOf(texts[22])).append(' ').append(String.valueOf(GameCanvasScreen.dispatchAction(8))).toString(), texts[vibrationOn ? 25 : 26]};
        soundMenu = Menu.createList(texts[6], items, screenWidth, screenHeight, 0, true);
        soundMenu.listener = this;
        // Only the volume item is marked checked.
        soundMenu.checked[1] = true;
    }

    /**
     * A null menu is ignored; otherwise the new menu replaces the current one with its animation
     * restarted, and the background is redrawn on the next paint.
     */
    public static void showMenu(Menu menu) {
        if (menu == null) {
            return;
        }
        pendingReturn = false;
        currentMenu = menu;
        menu.resetAnim();
        needsRepaint = true;
        state = 10;
    }

    private void showHelpMenu(Menu parent) {
        helpMenu = Menu.createList(texts[7], new String[]{texts[15], texts[16], texts[17]}, screenWidth, screenHeight, 0, true);
        helpMenu.listener = this;
        helpMenu.nextMenu = parent;
        showMenu(helpMenu);
    }

    /**
     * Central menu callback. Event 64 acts on the chosen item, while 128 mostly just drops a menu
     * reference. Labels are compared with == against texts entries, which holds only because every
     * menu is built from those same objects. After the per-menu handling, demo mode also forwards
     * events from the menu that StartScreen.getLabel(1) returns.
     */
    public final void onAction(Menu menu, int itemIndex, int eventType) {
        String selection = menu.items[itemIndex];
        infoShown = false;
        if (menu == mainMenu) {
            if (eventType == 64) {
                if (selection == texts[4]) {
                    startWorld(true);
                } else if (selection == texts[5]) {
                    // The load table is rebuilt from the current summaries each time it opens.
                    loadMenu = Menu.createTable(selection, buildSlotLabels(slotData), true);
                    loadMenu.nextMenu = menu;
                    loadMenu.listener = this;
                    showMenu(loadMenu);
                } else if (selection == texts[6]) {
                    soundMenu.nextMenu = menu;
                    showMenu(soundMenu);
                } else if (selection == texts[7]) {
                    showHelpMenu(menu);
                } else if (selection == texts[8]) {
                    // The version property fills the %U marker in texts[18].
                    String version = getAppProperty("MIDlet-Version");
                    String infoText = texts[8];
                    Menu msgMenu = Menu.createTextBox(infoText, null, getTextWithArg(18, version), screenWidth, screenHeight, 0, true);
                    msgMenu.nextMenu = menu;
                    showMenu(msgMenu);
                    infoShown = true;
                } else if (selection == texts[9]) {
                    exitMenu.selected = 1;
                    exitMenu.nextMenu = menu;
                    showMenu(exitMenu);
                }
                // A separate if rather than part of the chain, so it is tested even after an
                // earlier branch has matched.
                if (selection == texts[222]) {
                    if (upSellMode == 2 && upSellUrl != null) {
                        String url = getAppProperty("ms-upSellUrl");
                        if (url != null) {
                            try {
                                dispatchStringAction(0, url);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        Menu upsellMenu = createItemMenu(texts[222], getFormattedText(223, false), mainMenu, null);
                        upsellMenu.nextMenu = menu;
                        showMenu(upsellMenu);
                    }
                }
                if (StartScreen.isDemoMode() && selection == (String) StartScreen.getLabel(0)) {
                    StartScreen.onSoftKey(0);
                }
            }
        } else if (menu == pauseMenu) {
            if (eventType == 64) {
                if (selection == texts[6]) {
                    soundMenu.nextMenu = menu;
                    showMenu(soundMenu);
                } else if (selection == texts[2]) {
                    // The quit question defaults to item 1, so an accidental confirm does not end
                    // the game.
                    confirmMenu = Menu.createList(texts[14], new String[]{texts[30], texts[31]}, screenWidth, screenHeight, 0, true);
                    confirmMenu.listener = this;
                    confirmMenu.nextMenu = menu;
                    confirmMenu.selected = 1;
                    showMenu(confirmMenu);
                } else if (selection == texts[10]) {
                    if (world != null) {
                        slotMenu = Menu.createTable(selection, buildSlotLabels(slotData), false);
                        slotMenu.nextMenu = menu;
                        slotMenu.listener = this;
                        showMenu(slotMenu);
                    }
                } else if (selection == texts[11]) {
                    if (world != null) {
                        Menu infoMenu = Menu.createInfo(world);
                        infoMenu.nextMenu = menu;
                        showMenu(infoMenu);
                    }
                } else if (selection == texts[7]) {
                    showHelpMenu(menu);
                }
            } else if (eventType == 128) {
                dispatchAction(2);
                pauseMenu = null;
            }
        } else if (menu == helpMenu) {
            if (eventType == 64) {
                if (selection == texts[15]) {
                    Menu saveMsg = createItemMenu(texts[15], getFormattedText(41, false), menu, null);
                    showMenu(saveMsg);
                } else if (selection == texts[16]) {
                    Menu saveMsg = createItemMenu(
                            texts[16],
                            new StringBuffer(String.valueOf(getFormattedText(42, false))).append(getFormattedText(43, false)).toString(),
                            menu, null
                    );
                    showMenu(saveMsg);
                } else if (selection == texts[17]) {
                    showMenu(createItemMenu(texts[17], getFormattedText(44, true), menu, null));
                }
            } else if (eventType == 128) {
                helpMenu = null;
            }
        } else if (menu == confirmMenu) {
            if (eventType == 64) {
                if (selection == texts[30]) {
                    returnToMenu();
                } else {
                    showMenu(menu.nextMenu);
                }
                confirmMenu = null;
            } else if (eventType == 128) {
                confirmMenu = null;
            }
        } else if (menu == saveQuestionMenu) {
            if (eventType == 64) {
                if (selection == texts[30]) {
                    // Reached from the save question; prevBlocked is set on this slot table, and
                    // it has no nextMenu.
                    slotMenu = Menu.createTable(getFormattedText(10, false), buildSlotLabels(slotData), false);
                    slotMenu.prevBlocked = true;
                    slotMenu.listener = this;
                    showMenu(slotMenu);
                } else {
                    // Declining the save returns straight to the world.
                    state = 100;
                }
                saveQuestionMenu = null;
            } else if (eventType == 128) {
                saveQuestionMenu = null;
            }
        } else if (menu == slotMenu) {
            if (eventType == 64) {
                if (world != null) {
                    selectedSlot = itemIndex;
                    // An occupied slot asks before overwriting; pendingReturn keeps the slot table
                    // drawn beneath the question.
                    if (slotData[itemIndex].length != 0) {
                        overwriteMenu = Menu.createList(
                                getFormattedText(21, false),
                                new String[]{texts[30], texts[31]},
                                screenWidth, screenHeight, 0, true
                        );
                        overwriteMenu.listener = this;
                        overwriteMenu.nextMenu = menu;
                        overwriteMenu.selected = 1;
                        showMenu(overwriteMenu);
                        pendingReturn = true;
                    } else {
                        saveToSlot(menu, itemIndex);
                    }
                }
            } else if (eventType == 128) {
                slotMenu = null;
            }
        } else if (menu == overwriteMenu) {
            // Any event from the overwrite question is handled, not only 64; a yes saves into the
            // slot remembered in selectedSlot.
            if (selection == texts[30]) {
                saveToSlot(menu.nextMenu, selectedSlot);
            } else if (selection == texts[31]) {
                showMenu(menu.nextMenu);
            }
            overwriteMenu = null;
        } else if (menu == loadMenu) {
            // startWorld must run first, because loadRecord restores only into an existing world;
            // slot n is stored as record n + 2.
            if (eventType == 64 && slotData[itemIndex].length != 0) {
                startWorld(false);
                loadRecord(itemIndex + 2);
            }
            if (eventType == 64 || eventType == 128) {
                loadMenu = null;
            }
        } else if (menu == soundMenu) {
            if (eventType == 64) {
                if (selection == texts[23]) {
                    // Texts 23/24 and 25/26 are the on/off label pairs; each choice swaps the item
                    // to its counterpart.
                    sfxOn = false;
                    menu.setItem(texts[24]);
                    dispatchAction(1);
                } else if (selection == texts[24]) {
                    sfxOn = true;
                    menu.setItem(texts[23]);
                    if (menu.nextMenu == pauseMenu) {
                        dispatchActionValue(3, 10);
                    } else {
                        dispatchAction(2);
                    }
                } else if (selection == texts[25]) {
                    vibrationOn = false;
                    menu.setItem(texts[26]);
                } else if (selection == texts[26]) {
                    vibrationOn = true;
                    menu.setItem(texts[25]);
                    vibrate(250);
                } else if (selection.equals(new StringBuffer(String.valueOf(texts[22])).append(' ').append(String.valueOf(GameCanvasScreen.dispatchAction(8))).toString())) {
                    int oldVolume = GameCanvasScreen.dispatchAction(8);
                    // Raises the volume by one, then compares the value read back, which tells
                    // whether the change took effect; dispatchActionValue(3, 10) is called only
                    // from the pause menu and only after a real change.
                    dispatchActionValue(4, GameCanvasScreen.dispatchAction(8) + 1);
                    if (menu.nextMenu == pauseMenu && oldVolume != GameCanvasScreen.dispatchAction(8)) {
                        dispatchActionValue(3, 10);
                    }
                    menu.setItem(new StringBuffer(String.valueOf(texts[22])).append(' ').append(String.valueOf(GameCanvasScreen.dispatchAction(8))).toString());
                }
            } else if (eventType == 4 || eventType == 8) {
                int oldVolume = GameCanvasScreen.dispatchAction(8);
                if (eventType == 4) {
                    dispatchActionValue(4, GameCanvasScreen.dispatchAction(8) - 1);
                } else if (eventType == 8) {
                    dispatchActionValue(4, GameCanvasScreen.dispatchAction(8) + 1);
                }
                if (menu.nextMenu == pauseMenu && oldVolume != GameCanvasScreen.dispatchAction(8)) {
                    dispatchActionValue(3, 10);
                }
                menu.setItem(new StringBuffer(String.valueOf(texts[22])).append(' ').append(String.valueOf(GameCanvasScreen.dispatchAction(8))).toString());
            }
        } else if (menu == exitMenu) {
            if (eventType == 64) {
                if (selection == texts[30]) {
                    running = false;
                } else if (selection == texts[31]) {
                    showMenu(mainMenu);
                }
            }
        } else if (menu == optionsMenu) {
            // Answering the sound question sets sfxOn, rebuilds the sound menu so its label
            // matches, and starts the intro.
            if (selection == texts[30]) {
                sfxOn = true;
                initSoundMenu();
                startIntro();
            } else if (selection == texts[31]) {
                sfxOn = false;
                initSoundMenu();
                startIntro();
            }
        } else if (menu == langMenu) {
            // Loads the chosen file and shows the sound question, then closes the loading screen
            // that initResources left open.
            loadLanguage(langNames[langMenu.selected]);
            langNames = null;
            showOptionsMenu();
            setLoadingState(false, false);
        }
        if (StartScreen.isDemoMode() && menu == (Menu) StartScreen.getLabel(1)) {
            StartScreen.onSoftKey(1);
        }
    }

    /**
     * The full save is written first, then the summary table. A summary is therefore stored only
     * after its save record was written; a failed save goes back to the slot menu unchanged.
     */
    private void saveToSlot(Menu returnMenu, int slotIndex) {
        if (!saveRecord(slotIndex + 2)) {
            showMenu(returnMenu);
            return;
        }
        try {
            // A failing snapshot keeps the old summary, which is still written back below.
            slotData[slotIndex] = world.snapshot();
        } catch (Exception e) {
        }
        saveRecord(1);
        // Refreshes the slot table's columns so it shows the new summary when it returns.
        returnMenu.columns = buildSlotLabels(slotData);
        Menu saveMsg = Menu.createTextBox(null, null, getFormattedText(13, false), screenWidth, screenHeight / 2, 0, true);
        saveMsg.prevMenu = returnMenu;
        showMenu(saveMsg);
        // Keeps the slot table drawn beneath the confirmation box.
        pendingReturn = true;
    }

    /**
     * Returns labels[column][slot]. An empty slot gets texts[19] and two blank cells. A filled
     * slot's summary is read as an unsigned byte for the %U marker of texts[20], a short index
     * into texts, and an int shown after "$ ". Any read error leaves the remaining cells null.
     */
    private static String[][] buildSlotLabels(byte[][] slots) {
        String[][] labels = new String[3][3];
        try {
            for (int i = 0; i < 3; i++) {
                if (slots[i].length == 0) {
                    labels[0][i] = getFormattedText(19, false);
                    labels[1][i] = "";
                    labels[2][i] = "";
                } else {
                    ByteArrayInputStream bais = new ByteArrayInputStream(slots[i]);
                    DataInputStream dis = new DataInputStream(bais);
                    labels[0][i] = getTextWithArg(20, String.valueOf(dis.read()));
                    labels[1][i] = getFormattedText(dis.readShort(), false);
                    labels[2][i] = new StringBuffer("$ ").append(dis.readInt()).toString();
                }
            }
        } catch (Exception e) {
        }
        return labels;
    }

    private static Menu createItemMenu(String title, String message, Menu nextMenu, Menu prevMenu) {
        Menu menu = Menu.createTextBox(title, null, message, screenWidth, screenHeight, 0, true);
        menu.nextMenu = nextMenu;
        menu.prevMenu = null;
        return menu;
    }

    public final void commandAction(Command c, Displayable d) {
    }

    /**
     * Reads one record of the "SW" store: index 0 holds the settings, 1 the slot summaries, and 2
     * and above a full save, restored only when a world exists.
     */
    private void loadRecord(int recordIndex) {
        String storeName = "SW";
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // Record ids start at 1, so index n lives at id n + 1; a record that is not there
            // leaves the current values in place.
            if (store.getNumRecords() > recordIndex) {
                byte[] data = store.getRecord(recordIndex + 1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                if (recordIndex == 0) {
                    launchCount = dis.readInt();
                    vibrationOn = dis.readBoolean();
                    dispatchActionValue(4, dis.readByte());
                } else if (recordIndex == 1) {
                    for (int i = 0; i < 3; i++) {
                        // Each summary is a one-byte length followed by that many bytes.
                        int length = dis.read();
                        slotData[i] = new byte[length];
                        dis.read(slotData[i]);
                    }
                } else if (recordIndex >= 2 && world != null) {
                    world.restore(data);
                }
                dis.close();
                bais.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            closeStore(store);
        }
    }

    /**
     * Writes one record of the "SW" store and returns false on any error. Record 0 holds
     * launchCount, vibrationOn and one byte from dispatchAction(8); record 1 holds the three
     * length-prefixed summaries; 2 and above hold world.serialize().
     */
    public final boolean saveRecord(int recordIndex) {
        String storeName = "SW";
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (recordIndex == 0) {
                dos.writeInt(launchCount);
                dos.writeBoolean(vibrationOn);
                dos.writeByte(GameCanvasScreen.dispatchAction(8));
            } else if (recordIndex == 1) {
                for (int i = 0; i < 3; i++) {
                    // write(int) keeps only the low byte of the length, and loadRecord reads it
                    // back as 0..255.
                    dos.write(slotData[i].length);
                    dos.write(slotData[i]);
                }
            } else if (recordIndex >= 2) {
                byte[] data = world.serialize();
                dos.write(data);
            }
            byte[] bytes = baos.toByteArray();
            dos.close();
            baos.close();
            // Pads with empty records so that ids line up: a store with 1 record asked for index 3
            // gets empty records at ids 2 and 3 and the data at id 4.
            if (store.getNumRecords() <= recordIndex) {
                for (int i = store.getNumRecords(); i <= recordIndex; i++) {
                    if (i == recordIndex) {
                        store.addRecord(bytes, 0, bytes.length);
                    } else {
                        store.addRecord(new byte[0], 0, 0);
                    }
                }
            } else {
                store.setRecord(recordIndex + 1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            closeStore(store);
            return false;
        }
    }

    /** Closes a store left open by a failed read or write; a null or closed store is passed over. */
    private static void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * The resource holds an int count followed by that many UTF strings; a failure partway leaves
     * the later entries null.
     */
    private static void loadStrings(String filename) {
        try {
            InputStream is = instance.getClass().getResourceAsStream(filename);
            DataInputStream dis = new DataInputStream(is);
            texts = new String[dis.readInt()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = dis.readUTF();
                // Bitmap fonts get upper-case text.
                if (bitmapFontsEnabled) {
                    texts[i] = texts[i].toUpperCase();
                }
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    public static String getText(int index) {
        return getFormattedText(index, false);
    }

    /**
     * With isFormat set, the first %K0, %K1 and so on are each replaced by the matching
     * digitStrings entry; an index past the table gives "No text: " and the index.
     */
    private static String getFormattedText(int index, boolean isFormat) {
        if (texts != null && index < texts.length) {
            String result = texts[index];
            if (isFormat) {
                for (int i = 0; i < digitStrings.length; i++) {
                    result = replaceText(result, new StringBuffer("%K").append(i).toString(), GameCanvasScreen.digitStrings[i]);
                }
                return result;
            }
            return result;
        }
        return new StringBuffer("No text: ").append(index).toString();
    }

    /**
     * Replaces the first %U in the text with arg.
     */
    public static String getTextWithArg(int index, String arg) {
        return replaceText(new String(getFormattedText(index, false)), "%U", arg);
    }

    /**
     * Only the first occurrence is replaced; a missing target returns the source unchanged.
     */
    private static String replaceText(String source, String target, String replacement) {
        int pos;
        if ((pos = source.indexOf(target)) != -1) {
            return new StringBuffer(String.valueOf(source.substring(0, pos))).append(replacement).append(source.substring(pos + target.length())).toString();
        }
        return source;
    }

    /**
     * Splits text into lines no wider than maxWidth, measured with FontCache font 3. Each outer
     * pass builds one line by adding words from findWrapPoint until the width is exceeded or a
     * newline is reached. Example: if "ab cd" fits but "ab cd ef" does not, the line ends as "ab
     * cd" and the next one starts at "ef".
     */
    public static String[] wrapText(String text, int maxWidth, int fontId) {
        Vector lines = new Vector();
        int lineStart = 0;
        int length = text.length();
        String lastLine = null;
        int pos;
        do {
            pos = lineStart;
            int newlineIdx = text.indexOf('\n', pos);
            do {
                int start = pos;
                String prevLine = lastLine;
                pos = findWrapPoint(text, pos);
                // A newline before the next break point ends the line there.
                if (newlineIdx > -1 && newlineIdx < pos) {
                    pos = newlineIdx;
                }
                lastLine = text.substring(lineStart, pos).trim();
                if (FontCache.measureString(3, lastLine) > maxWidth) {
                    // A single word that is too wide on its own is cut to its longest prefix that
                    // fits, so every line makes progress.
                    if (start == lineStart) {
                        for (int j = lastLine.length() - 1; j > 0; j--) {
                            String sub = lastLine.substring(0, j);
                            if (FontCache.measureString(3, sub) <= maxWidth) {
                                pos = start + j;
                                lastLine = sub;
                                break;
                            }
                        }
                        break;
                    }
                    // Steps back to the previous break and keeps the line as it was before this
                    // word.
                    pos = start;
                    lastLine = prevLine;
                    break;
                }
                // The newline itself is skipped, so the next line starts after it.
                if (pos == newlineIdx) {
                    pos++;
                    break;
                }
            } while (pos < length);
            lines.addElement(lastLine);
            lineStart = pos;
        } while (pos < length);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the index where the next word ends. A wide character alone counts as one word.
     * Otherwise the word runs through the next space, or to the end of the text, but stops before
     * any wide character inside it. A space at index 0 of the text is stepped over.
     */
    private static int findWrapPoint(String text, int start) {
        char ch;
        if (isWideChar(ch = text.charAt(start))) {
            return start + 1;
        }
        int spaceIdx;
        while ((spaceIdx = text.indexOf(' ', start)) == 0) {
            start++;
        }
        if (spaceIdx == -1) {
            spaceIdx = text.length();
        } else {
            spaceIdx++;
        }
        for (int i = start + 1; i < spaceIdx; i++) {
            if (isWideChar(text.charAt(i))) {
                return i;
            }
        }
        return spaceIdx;
    }

    /**
     * Covers the CJK and fullwidth ranges, where text may break between any two characters.
     */
    private static boolean isWideChar(int code) {
        if (code >= 0x2e80 && code < 0xac00 || code >= 0xf900 && code < 0xfb00 || code >= 0xff00 && code < 0xffe0) {
            return true;
        }
        return false;
    }

    /**
     * Values are trimmed; a missing property gives null.
     */
    public static String getAppProperty(String key) {
        String value;
        if ((value = midlet.getAppProperty(key)) != null) {
            return value.trim();
        }
        return null;
    }

    /**
     * The % operator keeps the sign, so the result lies between -(max - 1) and max - 1.
     */
    public static int randomInt(int max) {
        return random.nextInt() % max;
    }

    /**
     * Math.abs turns the signed remainder into 0..max - 1.
     */
    public static int randomPositive(int max) {
        return Math.abs(random.nextInt() % max);
    }

    public static boolean checkFlag(int key) {
        return consumeFlag(key, true);
    }

    /**
     * Any match clears all pending events, not just key; clearPending also stops auto-repeat when
     * key is the held key.
     */
    public static boolean consumeFlag(int key, boolean clearPending) {
        if ((pressedEvents & key) != 0) {
            pressedEvents = 0;
            if (clearPending && heldKey == key) {
                heldKey = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Consumes any pending event at all and reports whether there was one.
     */
    private static boolean consumePressed() {
        if (pressedEvents != 0) {
            pressedEvents = 0;
            return true;
        }
        return false;
    }

    public static void clearInput() {
        pressedKeys = 0;
        pressedEvents = 0;
        heldKey = 0;
    }

    /**
     * Clears the key in both masks and stops its auto-repeat.
     */
    public static void releaseKey(int key) {
        pressedKeys &= ~key;
        pressedEvents &= ~key;
        if (key == heldKey) {
            heldKey = 0;
        }
    }

    /**
     * Records the press for the loop and restarts auto-repeat with a 500 ms first delay. Key code
     * -11 is handled as -7. Presses during the splash are ignored.
     */
    public final synchronized void keyPressed(int code) {
        if (splashing) {
            return;
        }
        try {
            if (code == -11) {
                code = -7;
            }
            int key = getKeyMask(code);
            pressedKeys |= key;
            pressedEvents |= key;
            heldKey = key;
            holdTime = 0;
            repeatDelay = 500;
            lastKeyCode = code;
        } catch (Exception e) {
        }
    }

    /**
     * Clears only the held state; a press already in pressedEvents still waits to be consumed.
     */
    public final synchronized void keyReleased(int code) {
        if (splashing) {
            return;
        }
        try {
            int key;
            pressedKeys &= ~(key = getKeyMask(code));
            if (key != heldKey) {
                return;
            }
            heldKey = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Paints at once on the calling thread instead of waiting for the display queue.
     */
    private static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Swaps one PNG chunk for the given bytes, which are inserted exactly as given. It finds the
     * first place where the four chunk-type bytes match, or uses position 37 if none does. The
     * four bytes before that point hold the big-endian data length; adding 12 covers the length,
     * type and CRC fields, so the whole chunk is cut out and plte is copied into its place.
     */
    public static byte[] replacePngPalette(byte[] png, byte[] plte) {
        int pltePos = 37;
        for (int i = 0; i < png.length - 4; i++) {
            if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69) {
                pltePos = i;
                break;
            }
        }
        int pos = pltePos - 4;
        int size = (png[pos] & 0xff) << 24
                | (png[pos + 1] & 0xff) << 16
                | (png[pos + 2] & 0xff) << 8
                | png[pos + 3] & 0xff;
        size += 12;
        byte[] result = new byte[png.length - size + plte.length];
        System.arraycopy(png, 0, result, 0, pos);
        System.arraycopy(plte, 0, result, pos, plte.length);
        System.arraycopy(png, pos + size, result, pos + plte.length, png.length - (pos + size));
        return result;
    }

    public static void stopRunning() {
        running = false;
    }

    /**
     * A single clip is stored, so a second save overwrites the first.
     */
    public static void saveClip(Graphics graphics) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
    }

    public static void restoreClip(Graphics graphics) {
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * The .sprite stream gives a sprite count, a frame width and a frame height, one byte each,
     * then a frame index and a transform byte per sprite. Frames come from path.png cut row by
     * row, or else from path_0.png, path_1.png and onward. Any failure is rethrown unchecked
     * through sneakyThrow.
     */
    public static Glyph[] loadSpriteSheet(String path) {
        try {
            InputStream is = PakArchive.openResource(path + ".sprite");
            int numSprites = is.read();
            int frameW = is.read();
            int frameH = is.read();
            Glyph[] sprites = new Glyph[numSprites];
            Glyph[] framesArray = new Glyph[numSprites];
            Glyph animSheet = null;
            try {
                animSheet = new Glyph(path + ".png");
            } catch (Exception e) {
            }
            if (animSheet != null) {
                // Frames are numbered row by row, left to right, as the frame indices in the
                // stream expect.
                int cols = animSheet.width / frameW;
                int rows = animSheet.height / frameH;
                int index = 0;

                // extract individual frames
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        framesArray[index] = new Glyph(animSheet, c * frameW, r * frameH, frameW, frameH);
                        index++;
                    }
                }
            } else {

                // load individual images
                try {
                    for (int j = 0; j < numSprites; j++) {
                        framesArray[j] = new Glyph(path + "_" + j + ".png");
                    }
                } catch (Exception e) {
                }
            }

            // build sprites with transformations
            for (int k = 0; k < numSprites; k++) {
                // Several sprites can share one frame with different transforms.
                int frameIndex = is.read();
                int transform = is.read();
                sprites[k] = new Glyph(framesArray[frameIndex], transform);
            }

            is.close();
            return sprites;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
