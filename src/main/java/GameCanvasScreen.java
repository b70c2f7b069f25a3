/*
 * A full-screen GameCanvas that copies the real screen size into static fields, routes numeric
 * action codes to SoundManager and string actions to a platform request or the bitmap-font switch,
 * and maps key codes to bit masks. Hiding and showing the canvas set flags in GameCanvas2, so the
 * game freezes while hidden and is asked to reload afterwards. The constructor creates the one-row
 * frameBuffer that drawFrameBuffer paints, so a screen must be built before anything is drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameCanvasScreen extends GameCanvas
{
    // display area
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    // display text font
    public static final Font[] fonts = 
    {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
    };
    

    /**
     * Set only by dispatchStringAction action 1, and true only when the value is exactly "1".
     */
    public static boolean bitmapFontsEnabled;

    public static final int[] fontPaddings =
    {
        -1, 0, -1, -1,
        -1, -2,
    };

    public static final int[] fontAssetIds =
    {
        -1, -1,

    };

    public static int[] fontModes = {1, 1, 1, 1};

    public static final int[] bitmapFontSources =
    {
        0, -1, 0, -1,
        0, -1, 0, -1,
    };

    public static final int[] systemFontStyles =
    {
        0x000001, 0xFFFFFF, 0x000001, 0xFFFFFF,
        0x000000, 0xFFFFFF, 0x000001, 0xFFFFFF,
    };

    /**
     * Entry i is the text of digit i, so a digit value can index it directly.
     */
    public static final String[] digitStrings =
    {
        "0", "1", "2", "3", "4",
        "5", "6", "7", "8", "9",
    };

    private static int[] frameBuffer;
    

    public GameCanvasScreen()
    {
        super(false);
        setFullScreenMode(true);
        // The defaults of 240 by 320 hold only until the first screen is built; after that these
        // are the canvas size in full-screen mode.
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The buffer holds a single row of screenWidth pixels; drawFrameBuffer repeats that row
        // for every line it draws.
        frameBuffer = new int[screenWidth];
    }

    public static int dispatchAction(int action)
    {
        // Same as dispatchActionValue with a value of 0, for actions that take no argument.
        return dispatchActionValue(action, 0);
    }

    public static int dispatchActionValue(int action, int value)
    {
        // Actions 2 and 8 return a result (1 or 0 from ensurePlaying, or the current volume);
        // every other action, known or not, returns 0.
        switch(action)
            {
            case 0:
                SoundManager.init();
                break;
            case 2:
                if(SoundManager.ensurePlaying())
                    return 1;
                else
                    return 0;
            case 3:
                SoundManager.play(value);
                break;
            case 4:
                SoundManager.setVolume(value);
                break;
            case 1:
                SoundManager.stopMusic();
                break;
            case 5:
                SoundManager.load(value);
                break;
            case 6:
                SoundManager.release(value);
                break;
            case 7:
                SoundManager.releaseAll();
                break;
            case 8:
                return SoundManager.getVolume();
            }
        return 0;
    }

    public static int dispatchStringAction(int action, String value) throws javax.microedition.io.ConnectionNotFoundException
    {
        switch(action)
            {
            case 0:
                // In MIDP, platformRequest returns true when the MIDlet must exit before the
                // request can be handled, so the main loop is stopped in that case.
                if(GameCanvas2.midlet.platformRequest(value))
                    GameCanvas2.stopRunning();
                break;
            case 1:
                // A null value throws NullPointerException here.
                bitmapFontsEnabled = value.equals("1");
                break;
            }
        return 0;
    }

    public static void vibrate(int duration)
    {
        // Does nothing while vibration is switched off; a duration of 0 stops a running vibration.
        if(GameCanvas2.vibrationOn)
            Display.getDisplay(Main.instance).vibrate(duration);
    }

    public void hideNotify()
    {
        // reloadRequested stays set after showNotify, which clears only frozen.
        GameCanvas2.reloadRequested = true; GameCanvas2.frozen = true;
    }

    public void showNotify()
    {
        GameCanvas2.frozen = false;
    }

    public final int getKeyMask(int i)
    {
        // Number keys are checked before game actions, so they win on phones where a digit also
        // maps to a direction; for example, KEY_NUM2 gives 1, the same bit as UP.
        if(i == Canvas.KEY_NUM5)
            return 16;
        if(i == Canvas.KEY_NUM0)
            return 32;
        if(i == -6)
            return 64;
        if(i == -7)
            return 128;
        if(i == Canvas.KEY_NUM2)
            return 1;
        if(i == Canvas.KEY_NUM8)
            return 2;
        if(i == Canvas.KEY_NUM4)
            return 4;
        if(i == Canvas.KEY_NUM6)
            return 8;
        // KEY_NUM1 and KEY_NUM3 also set 0x8000, on top of their own bits 0x100 and 0x200.
        if(i == Canvas.KEY_NUM1)
            return 0x8100;
        if(i == Canvas.KEY_NUM3)
            return 0x8200;
        if(i == Canvas.KEY_NUM7)
            return 0x400;
        if(i == Canvas.KEY_NUM9)
            return 0x800;
        if(i == Canvas.KEY_STAR)
            return 0x1000;
        if(i == Canvas.KEY_POUND)
            return 0x2000;
        switch(getGameAction(i))
            {
            case Canvas.UP:
                return 1;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.DOWN:
                return 2;
            case Canvas.FIRE:
                return 16;
            default:
                // Any key without a mapping reports 0x4000 rather than 0.
                return 16384;
            }
    }

    /**
     * Left empty; drawing is done through the static helpers.
     */
    public void paint(Graphics graphics)
    {
    }

    public static void drawFrameBuffer(Graphics graphics, int x, int y, int width, int height)
    {
        // A scanlength of 0 makes every line read the same frameBuffer row, so width must not
        // exceed screenWidth, while height can be any value.
        graphics.drawRGB(frameBuffer, 0, 0, x, y, width, height, true);
    }
}
