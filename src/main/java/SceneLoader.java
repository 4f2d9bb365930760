/*
 * Keeps the best value of each slot in memory: init loads them once from the record store, and
 * storeSlot rewrites the whole table whenever one slot improves. As a Screen, reset puts a Back
 * soft key on the canvas. Key presses and the command only set a flag, and update acts on it by
 * removing the key, writing the return stage into ScriptedScreen field 2 and restoring the menu.
 * paint lists the level-table rows with their best values.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The score table: the best value of each slot (0-2 the sides, 3 the grand total), kept in the
 * record store "scores", and the screen that lists them. Back returns to the menu stage set by
 * resetSlot (4 by default).
 */
public final class SceneLoader implements Screen {
    private static final int SLOTS = 4;
    private GameMIDlet midlet;
    private ScriptedScreen menu;
    private SoftKeyCanvas canvas;
    private int[] best = new int[SLOTS];
    private int returnStage = 4;
    private Command backCommand;
    private boolean backPressed;

    public final void init(GameMIDlet midlet, ScriptedScreen menu, SoftKeyCanvas canvas) {
        this.midlet = midlet;
        this.menu = menu;
        this.canvas = canvas;
        try {
            // A missing or short store ends reading at the exception, so the slots not read keep
            // their values, 0 on a fresh object.
            DataInputStream in = SaveData.openInput("scores");
            for (int i = 0; i < SLOTS; i++)
                this.best[i] = in.readInt();
        } catch (Exception e) {
        }
        // Runs whether or not reading failed.
        SaveData.closeStreams();
    }

    public final int[] loadSlot(int slot, int unused) {
        return new int[] { this.best[slot] };
    }

    /**
     * Keeps values[0] when it beats the slot's best and saves the table. Returns 1 for a new best.
     */
    public final int storeSlot(int slot, int[] values) {
        // A tie keeps the old best: storing 500 over a best of 500 returns 0 and writes nothing.
        if (values[0] <= this.best[slot])
            return 0;
        this.best[slot] = values[0];
        try {
            // All four slots are written in the order init reads them back.
            DataOutputStream out = SaveData.openOutput("scores");
            for (int i = 0; i < SLOTS; i++)
                out.writeInt(this.best[i]);
        } catch (Exception e) {
        }
        SaveData.closeStreams();
        return 1;
    }

    public final void resetSlot(int stage) {
        this.returnStage = stage;
    }

    public final void reset() {
        this.backPressed = false;
        this.backCommand = new Command(ResourceLoader.getString(30), Command.BACK, 1);
        this.canvas.setSoftKey(this.backCommand, null);
    }

    public final void update() {
        // The flag moves the switch out of the key or command callback into update, and it is
        // cleared first so one press acts once.
        if (this.backPressed) {
            this.backPressed = false;
            this.canvas.removeSoftKey(this.backCommand);
            ScriptedScreen.setField(2, this.returnStage);
            this.menu.restore(2);
            // Goes back to the default, so a later visit not preceded by resetSlot returns to
            // stage 4.
            this.returnStage = 4;
        }
    }

    public final void step(int frameDelta, int elapsed) {
    }

    public final void paint(Graphics g) {
        int width = GameMIDlet.screenWidth;
        g.setClip(0, 0, width, GameMIDlet.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, width, GameMIDlet.screenHeight);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        int[][] rows = this.midlet.getLevelTable();
        int y = 10;
        for (int i = 0; i < rows.length; i++) {
            // A heading is drawn above the first row and wherever it changes.
            if (i == 0 || rows[i][1] != rows[i - 1][1]) {
                g.setColor(0xFFFF00);
                // Anchor 17 is HCENTER|TOP; the 20 and 24 below are LEFT|TOP and RIGHT|TOP, so
                // names start 10 px from the left edge and values end 10 px from the right.
                g.drawString(ResourceLoader.getString(rows[i][1]), width >> 1, y, 17);
                y += font.getHeight() + 4;
            }
            g.setColor(0xFFFFFF);
            g.drawString(ResourceLoader.getString(rows[i][0]), 10, y, 20);
            // Row i of the level table shows slot i's best value.
            g.drawString(this.midlet.getText(this.best[i]), width - 10, y, 24);
            y += font.getHeight() + 2;
        }
    }

    public final void keyPressed(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
            this.backPressed = true;
    }

    public final void keyReleased(int keyCode, int gameAction) {
    }

    public final void commandAction(Command c) {
        if (c == this.backCommand)
            this.backPressed = true;
    }
}
