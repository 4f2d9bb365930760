import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A game screen that receives the frame step, painting, pointer input and commands.
 */
public interface Screen {
    void update();

    void reset();

    void pointerPressed(int x, int y);

    void paint(Graphics g);

    void pointerReleased(int x, int y);

    void pointerDragged(int x, int y);

    void commandAction(Command c);
}
