import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A game screen that receives the frame step, painting, pointer input and commands.
 */
public interface Screen {
    void update();

    void reset();

    void pointerPressed(int frameDelta, int elapsedTime);

    void paint(Graphics g);

    void pointerReleased(int keyCode, int gameAction);

    void pointerDragged(int keyCode, int gameAction);

    void commandAction(Command c);
}
