import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * The soft keys of the canvas that menu screens place their commands on.
 */
public interface CanvasHost {
    void setSoftKey(Command command, Image image);

    void removeSoftKey(Command command);
}
