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
        screenWidth = getWidth();
        screenHeight = getHeight();
        final int w = GameCanvasScreen.screenWidth;
        frameBuffer = new int[w];
    }

    public static int dispatchAction(int i)
    {
        return dispatchActionValue(i, 0);
    }

    public static int dispatchActionValue(int i, int i1)
    {
        switch(i)
            {
            case 0: // '\0'
                SoundManager.init();
                break;
            case 2: // '\002'
                if(SoundManager.ensurePlaying())
                    return 1;
                else
                    return 0;
            case 3: // '\003'
                SoundManager.play(i1);
                break;
            case 4: // '\004'
                SoundManager.setVolume(i1);
                break;
            case 1: // '\001'
                SoundManager.stopMusic();
                break;
            case 5: // '\005'
                SoundManager.load(i1);
                break;
            case 6: // '\006'
                SoundManager.release(i1);
                break;
            case 7: // '\007'
                SoundManager.releaseAll();
                break;
            case 8: // '\b'
                return SoundManager.getVolume();
            }
        return 0;
    }

    public static int dispatchStringAction(int i, String s) throws javax.microedition.io.ConnectionNotFoundException
    {
        switch(i)
            {
            case 0: // '\0'
                if(GameCanvas2.midlet.platformRequest(s))
                    GameCanvas2.stopRunning();
                break;
            case 1: // '\001'
                bitmapFontsEnabled = s.equals("1");
                break;
            }
        return 0;
    }

    public static void vibrate(int i)
    {
        if(GameCanvas2.vibrationOn)
            Display.getDisplay(Main.instance).vibrate(i);
    }

    public void hideNotify()
    {
        GameCanvas2.reloadRequested = true; GameCanvas2.frozen = true;
    }

    public void showNotify()
    {
        GameCanvas2.frozen = false;
    }

    public final int getKeyMask(int i)
    {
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
            case 1: // '\001'
                return 1;
            case 2: // '\002'
                return 4;
            case 5: // '\005'
                return 8;
            case 6: // '\006'
                return 2;
            case 8: // '\b'
                return 16;
            default:
                return 16384;
            }
    }

    public void paint(Graphics graphics)
    {
    }

    public static void drawFrameBuffer(Graphics graphics, int i, int j, int k, int l)
    {
        graphics.drawRGB(frameBuffer, 0, 0, i, j, k, l, true);
    }
}
