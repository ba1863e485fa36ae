/*
 * Adapts a full-screen canvas to the static game code: key presses and releases reach
 * Calc.handleKey with a pressed flag, commands reach Calc.handleCommand, painting and size changes
 * go to Rect, and run hands its thread to Rect.runGameLoop. Pointer events are accepted and
 * dropped.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable, CommandListener
{
    public GameScreen() {
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        // While configPending is set, visibility changes do not pause or resume; startApp and
        // pauseApp handle it instead.
        if(!Rect.configPending) {
            Rect.pause(true);
        }
    }

    public final void showNotify() {
        if(!Rect.configPending) {
            Rect.resume();
        }
    }

    public final void keyPressed(int keyCode) {
        // The second argument tells the handler whether the key went down (true) or up (false).
        Calc.handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        Calc.handleKey(keyCode, false);
    }

    public final void run() {
        Rect.runGameLoop();
    }

    public final void paint(Graphics graphics) {
        Rect.paint(graphics);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        Calc.handleCommand(command);
    }

    public final void sizeChanged(int width, int height) { Rect.resizeBuffer(width, height); }

    /**
     * Empty handlers, so touches have no effect.
     */
    public final void pointerDragged(int x, int y) {}
    public final void pointerPressed(int x, int y) {}
    public final void pointerReleased(int x, int y) {}

}
