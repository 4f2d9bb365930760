import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A game screen that receives the frame step, painting, key input and commands.
 */
public interface Screen {
    void update();

    void reset();

    void step(int frameDelta, int elapsedTime);

    void paint(Graphics g);

    void keyPressed(int keyCode, int gameAction);

    void keyReleased(int keyCode, int gameAction);

    void commandAction(Command c);
}
