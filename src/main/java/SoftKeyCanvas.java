/*
 * A full-screen GameCanvas that hands painting, keys and visibility changes to the GameMIDlet and
 * draws the current soft-key commands in a band along the bottom edge. setSoftKey and
 * removeSoftKey keep one command per left, middle and right slot, chosen by command type. Presses
 * of key codes -6 and -7, or of a fire key, can be turned into those commands, while other keys
 * reach the midlet as they are. The paint, key and visibility callbacks swallow any Throwable, so
 * until setMidlet is called they do nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SoftKeyCanvas extends GameCanvas implements CanvasHost, CommandListener
{
    protected GameMIDlet midlet;
    private boolean resumePending;
    private boolean paused;
    private Command leftCommand;
    private Command rightCommand;
    private Command middleCommand;
    private Image leftIcon;
    private Image rightIcon;
    private Font font;

    /**
     * GameCanvas(false) keeps key events coming to the key methods below, and full-screen mode
     * leaves the bottom band free for drawSoftKeys.
     */
    public SoftKeyCanvas()
    {
        super(false);
        midlet = null;
        resumePending = false;
        paused = false;
        leftCommand = null;
        rightCommand = null;
        middleCommand = null;
        leftIcon = null;
        rightIcon = null;
        super.setFullScreenMode(true);
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public final void setMidlet(GameMIDlet _midlet)
    {
        midlet = _midlet;
    }

    /**
     * The game frame is painted first so the soft-key band overlays it; if paintFrame throws, no
     * soft keys are drawn for that frame.
     */
    public final void paint(Graphics graphics)
    {
        try
        {
            midlet.paintFrame(graphics);
            drawSoftKeys(graphics);
        }
        catch(Throwable e)
        { }
    }

    protected final void keyPressed(int keycode)
    {
        try
        {
            int gameaction = 0;
            try
            {
                gameaction = getGameAction(keycode);
            }
            catch(Exception e) { }

            if(keycode == -6)
            {
                if(leftCommand != null && GameMIDlet.loading)
                    midlet.onCommand(middleCommand);
            } else if(keycode == -7)
            {
                // Key code -7 triggers the right command: an EXIT command goes through
                // onExitCommand and any other type through onCommand.
                if(rightCommand != null)
                    if(rightCommand.getCommandType() == Command.EXIT)
                        midlet.onExitCommand(rightCommand);
                    else
                        midlet.onCommand(rightCommand);
            } else if(gameaction == FIRE && keycode != KEY_NUM5)
            {
                // A fire key other than 5 triggers the left command when one is set, while 5
                // always reaches the midlet as a plain key.
                if(leftCommand != null)
                    midlet.onCommand(leftCommand);
                else
                    midlet.onKeyPressed(keycode);
            } else
            {
                midlet.onKeyPressed(keycode);
            }
        }
        catch(Throwable e)
        { }
    }

    protected final void keyRepeated(int keycode)
    {
        try
        {
            // Codes -6 and -7 are left out of repeats and releases, so a soft key acts only once,
            // on press.
            if(keycode != -6 && keycode != -7)
            {
                midlet.onKeyRepeated(keycode);
            }
        }
        catch(Throwable e)
        { }
    }

    protected final void keyReleased(int keycode)
    {
        try
        {
            if(keycode != -6 && keycode != -7)
            {
                // On release, key code -11 sends the right command to onExitCommand, or a new BACK
                // command labelled "SE Back Key" when no right command is set.
                if(keycode == -11)
                {
                    if(rightCommand != null)
                        midlet.onExitCommand(rightCommand);
                    else
                        midlet.onExitCommand(new Command("SE Back Key", Command.BACK, 1));
                } else
                {
                  midlet.onKeyReleased(keycode);
                }
            }
        }
        catch(Throwable e)
        { }
    }

    protected final void hideNotify()
    {
        try
        {
            // While setActive(false) has left paused set, hiding does not call pauseApp.
            if(!paused)
                midlet.pauseApp();
        }
        catch(Throwable e)
        { }
    }

    protected final void showNotify()
    {
        try
        {
            // setActive(true) sets resumePending, so the next showNotify is consumed without
            // calling resume.
            if(resumePending)
            {
                resumePending = false;
            } else
            {
                midlet.resume();
            }
        }
        catch(Throwable e)
        { }
    }

    public final void setActive(boolean active)
    {
        if(active)
        {
            paused = false;
            resumePending = true;
            Display.getDisplay(midlet).setCurrent(this);
        } else
        {
            paused = true;
        }
    }

    /**
     * The slot follows the MIDP command type. SCREEN, OK, HELP and ITEM take the left slot. CANCEL
     * and STOP take the middle slot without an image while GameMIDlet.loading is set, and the
     * right slot otherwise. BACK and EXIT take the right slot with image 2 from ResourceLoader
     * instead of the given one. A new command replaces whatever the slot held.
     */
    public final void setSoftKey(Command command, Image image)
    {
        switch(command.getCommandType())
        {
        case 1:
        case 4:
        case 5:
        case 8:
            leftCommand = command;
            leftIcon = image;
            break;

        case 3:
        case 6:
            if(GameMIDlet.loading)
                middleCommand = command;
            else
            {
                rightCommand = command;
                rightIcon = image;
            }
            break;

        case 2:
        case 7:
            rightCommand = command;
            rightIcon = ResourceLoader.loadImage(2);
            break;
        }
    }

    /**
     * Clears the whole slot for the command's type, whichever command it holds, so a replacement
     * must be set after the removal.
     */
    public final void removeSoftKey(Command command)
    {
        switch(command.getCommandType())
        {
        case 1:
        case 4:
        case 5:
        case 8:
            leftCommand = null;
            leftIcon = null;
            break;

        case 3:
        case 6:
            rightCommand = null;
            rightIcon = null;
            break;
            
        case 2:
        case 7:
            rightCommand = null;
            rightIcon = null;
            break;
        }
    }

    /**
     * Clips to a bottom band of font height plus 6 pixels: with a 12-pixel font on a 320-pixel
     * screen it covers y 302 to 319. Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. The left
     * label is centred on the screen and its icon sits at x 2, the right command is aligned 2
     * pixels from the right edge, and the middle label starts at x 3 and is drawn only while
     * loading.
     */
    private void drawSoftKeys(Graphics graphics)
    {
        int posY = GameMIDlet.screenHeight - 2;
        graphics.setClip(0, GameMIDlet.screenHeight - (font.getHeight() + 2 + 4), GameMIDlet.screenWidth, font.getHeight() + 2 + 4);
        graphics.setFont(font);
        int posX;
        // labels are drawn with a one-pixel black outline
        if(leftCommand != null)
        {
            if(leftIcon != null)
            {
                graphics.drawImage(leftIcon, 2, posY, 36);
            } else
            {
                posX = (GameMIDlet.screenWidth >> 1) - (font.stringWidth(leftCommand.getLabel()) >> 1);
                int textY = posY - 1;
                graphics.setColor(0);
                graphics.drawString(leftCommand.getLabel(), posX - 1, textY, 36);
                graphics.drawString(leftCommand.getLabel(), posX, textY - 1, 36);
                graphics.drawString(leftCommand.getLabel(), posX + 1, textY, 36);
                graphics.drawString(leftCommand.getLabel(), posX, textY + 1, 36);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(leftCommand.getLabel(), posX, textY, 36);
            }
        }
        if(rightCommand != null)
        {
            if(rightIcon != null)
            {
                graphics.drawImage(rightIcon, GameMIDlet.screenWidth - 2, posY - 4, 40);
            } else
            {
                posX = GameMIDlet.screenWidth - 2;
                int textY = posY - 1;
                graphics.setColor(0);
                graphics.drawString(rightCommand.getLabel(), posX - 1, textY, 40);
                graphics.drawString(rightCommand.getLabel(), posX, textY - 1, 40);
                graphics.drawString(rightCommand.getLabel(), posX + 1, textY, 40);
                graphics.drawString(rightCommand.getLabel(), posX, textY + 1, 40);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(rightCommand.getLabel(), posX, textY, 40);
            }
        }
        if(middleCommand != null && GameMIDlet.loading)
        {
            posX = 0;
            int textY = posY - 1;
            graphics.setColor(0);
            graphics.drawString(middleCommand.getLabel(), posX + 2, textY, 36);
            graphics.drawString(middleCommand.getLabel(), posX + 3, textY - 1, 36);
            graphics.drawString(middleCommand.getLabel(), posX + 4, textY, 36);
            graphics.drawString(middleCommand.getLabel(), posX + 3, textY + 1, 36);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(middleCommand.getLabel(), posX + 3, textY, 36);
        }
    }

	public final void commandAction(Command command, Displayable displayable)
	{
	    midlet.onCommand(command);
	}
}
