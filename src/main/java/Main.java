/*
 * MIDlet entry point that builds the game canvas, flags a reload when paused, and on destroy saves
 * record slot 0 before stopping the game loop.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Main instance;
    private GameCanvas2 game;

    public Main() {
        instance = this;
        this.game = new GameCanvas2(this);
    }

    protected void startApp() {
    }

    protected void pauseApp() {
        if (this.game != null) {
            GameCanvas2.reloadRequested = true;
        }
    }

    protected void destroyApp(boolean unconditional) {
        this.game.saveRecord(0);
        GameCanvas2.running = false;
    }
}
