/*
 * Runs a MIDP game on one background thread that loops until quitRequested, timing each frame,
 * choosing a Screen to run and forcing a synchronous repaint. While running is true no Screen is
 * chosen, and the loop walks the startup phases in updateMenu instead: -1 loads, 1 picks a
 * language, 2 asks whether sound is on, and 3 runs the game until isRunning turns false. After
 * that, SaveData's active screen value picks the menu, the scene loader or this object itself, and
 * canvas key and command events go to whichever is current. Stored settings (language index in
 * slot 2, sound choice in slot 3) are read in the constructor and written back when the loop
 * quits.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet implements Runnable, Screen
{
    /**
     * Milliseconds since the last resetTiming, summed from raw frame times without the 500 ms cap,
     * and passed to step.
     */
    private int elapsedTime;
    private long lastTimeMillis;
    private int sampleIndex;
    /**
     * Ring buffer of the last eight capped frame times; timeSum is kept equal to their sum and
     * sampleIndex is the next slot to overwrite.
     */
    private int[] frameTimes;
    private int timeSum;
    /**
     * The Screen that receives update, paint and key calls; null while the startup flow in
     * updateMenu is active.
     */
    private Screen currentState;
    protected SoftKeyCanvas screen;
    protected MidiPlayer sound;
    protected ScriptedScreen menuState;
    protected SceneLoader sceneLoader;
    /**
     * Set by destroyApp, by onExitCommand or by active screen 4; the loop then saves settings and
     * releases resources.
     */
    public volatile boolean quitRequested;
    private boolean started;
    private boolean destroyed;
    /**
     * Written by pauseApp and resume on the system thread and read by the game thread; while true
     * the loop only yields.
     */
    private volatile boolean paused;
    private boolean resourcesReleased;
    private boolean repaintRequested;
    /**
     * True only inside repaintNow; paintFrame ignores any paint that happens while it is false.
     */
    public boolean painting;
    private boolean frameDrawn;
    private boolean hasSettings;
    /**
     * True from the first startApp until phase 3 sees the game stop; while true selectState
     * returns null and updateMenu drives each frame.
     */
    private boolean running;
    /**
     * Startup phase read by updateMenu, handleMenuKey and renderMenu: -1, 1, 2 and 3 are handled,
     * and 0 is accepted but does nothing.
     */
    public int gamePhase;
    /**
     * Hands a command from the event thread to the game thread, where updateMenu consumes it in
     * phases 1 and 2.
     */
    private Command pendingCommand;
    private boolean optionsShown;
    private Command selectCommand;
    private Command backCommand;
    private Command exitCommand;
    private Image softKeyImage;
    private int itemCount;
    /**
     * Label for the select soft key, one per language and indexed like the language list.
     */
    String[] selectLabels;
    private boolean menuLoaded;
    public static boolean loading;
    private boolean skipPaint;
    private Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    private static GameMIDlet instance;
    protected static boolean commandsEnabled;

    public GameMIDlet()
    {
        // Sentinel values until resetTiming runs; gamePhase -1 means loading has not happened yet.
        this.elapsedTime = -1;
        this.lastTimeMillis = -1L;
        this.sampleIndex = -1;
        this.timeSum = -1;
        this.gamePhase = -1;
        this.exitCommand = null;
        this.softKeyImage = null;
        this.skipPaint = false;
        // Set before anything else, so getInstance returns this object even while the constructor
        // is still running.
        GameMIDlet.instance = this;
        this.hasSettings = true;
        try
        {
            // The array must exist before resetTiming fills it.
            this.frameTimes = new int[8];
            this.resetTiming();
            this.screen = Factories.createInputSystem();
            GameMIDlet.screenWidth = this.screen.getWidth();
            GameMIDlet.screenHeight = this.screen.getHeight();
            (this.sound = Factories.createMidiPlayer()).setEnabled(false);
            this.menuState = new ScriptedScreen(this.screen);
            final DataInputStream in;
            // A null stream means no stored settings. hasSettings is then cleared, which makes
            // updateMenu go through the language and sound choice phases.
            if ((in = SaveData.openInput("settings")) != null)
            {
                try
                {
                    // Read in the same order run writes them: slot 2, then slot 3. A failed read
                    // is ignored, and slot 3 is still applied below.
                    SaveData.setIntValue(2, in.readInt());
                    SaveData.setIntValue(3, in.readInt());
                }
                catch (Exception e) {}
                // A stored value of 1 turns sound off; any other value turns it on.
                if (SaveData.getIntValue(3) == 1)
                    this.sound.setEnabled(false);
                else
                    this.sound.setEnabled(true);
                in.close();
            }
            else
                this.hasSettings = false;
            SaveData.closeStreams();
            SaveData.setCounter(6, 1);
            ResourceLoader.load();
            if (ResourceLoader.getLanguageNames().length == 1)
                SaveData.setCounter(2, 1);
            SaveData.setCounter(4, 1);
            this.sceneLoader = Factories.createSceneLoader();
            this.sceneLoader.init(this, this.menuState, this.screen);
            this.exitCommand = new Command("", Command.EXIT, 1);
            this.softKeyImage = ResourceLoader.loadImage(2);
        }
        catch (Throwable t) {}
        finally
        {
            // Runs even when setup threw, so a first repaint is always attempted.
            this.skipPaint = false;
            GameMIDlet.instance.repaintNow();
        }
    }

    public static GameMIDlet getInstance()
    {
        return GameMIDlet.instance;
    }

    private void releaseResources()
    {
        // The flag makes ResourceLoader.unload run at most once.
        if (!this.resourcesReleased)
        {
            ResourceLoader.unload();
            this.resourcesReleased = true;
        }
    }

    protected final void startApp()
    {
        try
        {
            // A later startApp, after a pause, only resumes; the game thread is created and
            // started just once.
            if (this.started)
                this.resume();
            else
            {
                this.running = true;
                this.screen.setMidlet(this);
                this.screen.setActive(true);
                this.gameThread = new Thread(this);
                this.gameThread.start();
                this.started = true;
            }
        }
        catch (Throwable t) {}
    }

    protected final void pauseApp()
    {
        try
        {
            // Setting paused stops the loop body on its next pass; the thread itself keeps running
            // and yielding.
            this.sound.stop();
            this.paused = true;
            this.pauseGame();
        }
        catch (Throwable t) {}
    }

    protected final void resume()
    {
        try
        {
            // initGame runs only if no startup phase has begun.
            if (this.gamePhase == -1)
                this.initGame();
            SaveData.loaded = true;
            // Resets the clock so the paused interval is not counted; without it elapsedTime would
            // jump by the whole pause on the next frame.
            this.lastTimeMillis = System.currentTimeMillis();
            this.paused = false;
            if (this.gamePhase != -1)
                MenuRenderer.scroll(0);
        }
        catch (Throwable t) {}
    }

    protected final void destroyApp(final boolean unconditional)
    {
        try
        {
            this.destroyed = true;
            this.quitRequested = true;
            if (this.gameThread != null)
            {
                // Waits for run() to see quitRequested and finish saving before destroyApp
                // returns, but at most 3 s: run() may itself be waiting in serviceRepaints for a
                // paint on the thread that called destroyApp.
                this.gameThread.join(3000);
                this.gameThread = null;
            }
        }
        catch (Throwable t) {}
    }

    public final void run()
    {
        int frameDelta = 0;
        try
        {
            while (!this.quitRequested)
            {
                if (!this.paused)
                {
                    // Frame time is measured before the state is chosen, so a state change in this
                    // pass still uses this pass's delta.
                    frameDelta = this.computeFrameDelta();
                    this.currentState = this.selectState();
                    if (this.currentState != null)
                    {
                        this.currentState.update();
                        // Selects the state again after update(), because update() may change the
                        // activeScreen value that selectState reads.
                        final Screen selectState = this.selectState();
                        if (this.currentState != selectState)
                        {
                            if (selectState != null)
                            {
                                selectState.reset();
                                this.resetTiming();
                            }
                            this.currentState = selectState;
                        }
                        else if (this.currentState == this.menuState)
                            this.onMenuActive();
                        if (!this.quitRequested && !this.paused)
                        {
                            // tick is skipped when this object is itself the current Screen.
                            if (this.currentState != this)
                                this.tick(frameDelta);
                            // frameDrawn is set only at the end of paintFrame. This step therefore
                            // runs only after a full paint has completed since the last tick.
                            if (this.frameDrawn)
                            {
                                this.currentState.step(frameDelta, this.elapsedTime);
                                this.frameDrawn = false;
                            }
                            this.repaintNow();
                        }
                    }
                    else if (this.running)
                    {
                        // updateMenu returns false on the frame the game ends, so that frame is
                        // not repainted.
                        final boolean repaint = this.updateMenu(frameDelta, this.elapsedTime);
                        if (!this.quitRequested && !this.paused && repaint)
                            this.repaintNow();
                    }
                }
                // There is no sleep; frame pace comes from the blocking repaint in repaintNow.
                Thread.yield();
            }
            if (this.quitRequested)
            {
                this.sound.stop();
                // Quitting while the language list is shown writes no settings, so the next start
                // has none and shows the choice again.
                if (this.gamePhase != 1)
                {
                    final DataOutputStream out;
                    (out = SaveData.openOutput("settings")).writeInt(SaveData.getIntValue(2));
                    out.writeInt(SaveData.getIntValue(3));
                    out.close();
                    SaveData.closeStreams();
                }
                this.releaseResources();
                // When destroyApp started the quit, notifyDestroyed is not called again.
                if (!this.destroyed)
                    this.notifyDestroyed();
            }
        }
        catch (Throwable t) {}
    }

    private void repaintNow()
    {
        // paintFrame draws nothing unless this flag is set. Only repaints issued from here, and not
        // system-driven repaints, produce output.
        this.painting = true;
        final Canvas canvas;
        (canvas = this.screen).repaint();
        // Blocks until the paint is done, so painting is still true while paintFrame runs on the event
        // thread.
        canvas.serviceRepaints();
        this.painting = false;
    }

    public final void requestRepaint()
    {
        // The flag is set only for the duration of the synchronous repaint.
        this.repaintRequested = true;
        this.repaintNow();
        this.repaintRequested = false;
    }

    public final void paintFrame(final Graphics graphics)
    {
        if (this.skipPaint)
            return;
        if (!this.painting)
            return;
        if (this.currentState != null)
        {
            // The overlay is drawn first and the state paints over it; it is left out when this
            // object is the state or before SaveData.loaded is set.
            if (this.currentState != this && SaveData.loaded)
                this.renderOverlay(graphics);
            this.currentState.paint(graphics);
        }
        else if (this.running)
            this.renderMenu(graphics);
        // Tells run that a full frame has been shown, which allows the next step call.
        this.frameDrawn = true;
    }

    public final void onKeyPressed(final int keyCode)
    {
        // Stays 0 if getGameAction throws for a key code with no mapping.
        int gameAction = 0;
        try
        {
            gameAction = this.screen.getGameAction(keyCode);
        }
        catch (Exception ex) {}
        if (this.currentState != null)
            this.currentState.keyPressed(keyCode, gameAction);
        else if (this.running)
            this.handleMenuKey(keyCode, gameAction);
    }

    public final void onKeyRepeated(final int keyCode)
    {
        if (this.currentState != null)
            this.screen.getGameAction(keyCode);
    }

    public final void onKeyReleased(final int keyCode)
    {
        if (this.currentState != null)
            this.currentState.keyReleased(keyCode, this.screen.getGameAction(keyCode));
    }

    public final void onCommand(final Command command)
    {
        if (this.currentState != null)
            this.currentState.commandAction(command);
        else if (this.running)
        {
            // Stored for updateMenu; in phase 3 the command becomes a fire press so the game's
            // keyPressed handles it.
            this.pendingCommand = command;
            if (this.gamePhase == 3)
                this.handleMenuKey(Canvas.KEY_NUM5, Canvas.FIRE);
        }
    }

    public final void onExitCommand(final Command command)
    {
        // With a current state, exit goes to it only if commands are enabled and otherwise quits;
        // with no state it quits while running or when commands are disabled, and does nothing
        // otherwise.
        if (this.currentState != null && GameMIDlet.commandsEnabled)
            this.currentState.commandAction(command);
        else if (this.running || !GameMIDlet.commandsEnabled)
            this.quitRequested = true;
    }

    protected abstract void initGame();

    protected abstract void pauseGame();

    protected abstract void onLoad();

    protected abstract void onRelease();

    protected abstract boolean isRunning();

    protected abstract void renderGame(final Graphics g);

    protected abstract void renderOverlay(final Graphics g);

    protected abstract void tick(final int frameDelta);

    protected abstract void onMenuActive();

    public abstract int[][] getLevelTable();

    public abstract String getText(final int id);

    public abstract void keyPressed(final int keyCode, final int gameAction);

    private void initLoad()
    {
        this.onLoad();
    }

    private void endLoad()
    {
        this.onRelease();
    }

    private void handleMenuKey(final int keyCode, final int gameAction)
    {
        // Reached only while currentState is null and running is true, either from a key or from a
        // phase 3 command.
        switch (this.gamePhase)
        {
            case -1:
            {
                break;
            }
            case 1:
            {
                if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)
                {
                    // Index bounds keep SaveData.selection within 0..itemCount-1, so selectLabels is
                    // always indexed validly.
                    if (SaveData.selection < this.itemCount - 1)
                    {
                        ++SaveData.selection;
                        MenuRenderer.scroll(1);
                        // A Command's label cannot change, so the soft key is replaced with a new
                        // one labelled in the newly highlighted language.
                        this.screen.removeSoftKey(this.selectCommand);
                        this.selectCommand = new Command(this.selectLabels[SaveData.selection], Command.OK, 1);
                        this.screen.setSoftKey(this.selectCommand, null);
                        break;
                    }
                    break;
                }
                else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
                {
                    if (SaveData.selection > 0)
                    {
                        --SaveData.selection;
                        MenuRenderer.scroll(-1);
                        this.screen.removeSoftKey(this.selectCommand);
                        this.selectCommand = new Command(this.selectLabels[SaveData.selection], Command.OK, 1);
                        this.screen.setSoftKey(this.selectCommand, null);
                        break;
                    }
                    break;
                }
                else
                {
                    // Key 53 ('5') or game action 8 (fire) confirms the current language.
                    if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE)
                        break;
                    // The choice is committed later by updateMenu on the game thread, the same
                    // path the soft key takes.
                    this.pendingCommand = this.selectCommand;
                    break;
                }
            }
            case 0:
            case 2:
            {
                break;
            }
            case 3:
            {
                // In phase 3 keys go straight to the subclass.
                this.keyPressed(keyCode, gameAction);
                break;
            }
        }
    }

    private boolean updateMenu(final int n, final int n2)
    {
        boolean b = true;
        MenuRenderer.scroll(0);
        switch (this.gamePhase)
        {
            case -1:
            {
                // After onLoad, the call recurses once so phase 1 runs in the same frame.
                this.initLoad();
                this.gamePhase = 1;
                b = this.updateMenu(n, n2);
                break;
            }
            case 1:
                // With stored settings present, language and sound choice are skipped.
                if (this.hasSettings)
                {
                    this.gamePhase = 3;
                    break;
                }
                if (!this.menuLoaded)
                {
                    // Each language is selected in turn and string 52 read, so every label is in
                    // its own language; the last language stays selected until one is confirmed.
                    final String[] languageNames = ResourceLoader.getLanguageNames();
                    this.itemCount = languageNames.length;
                    this.selectLabels = new String[this.itemCount];
                    for (int i = 0; i < this.itemCount; ++i)
                    {
                        ResourceLoader.selectLanguage(i);
                        this.selectLabels[i] = ResourceLoader.getString(52);
                    }
                    MenuRenderer.beginMenu(languageNames.length, null, "", 1, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
                    for (int j = 0; j < languageNames.length; ++j)
                        MenuRenderer.addItem(j, null, languageNames[j], 0);
                    // A locale language of -1 means none matches, so selection starts at index 0.
                    if ((SaveData.selection = ResourceLoader.getLocaleLanguage()) == -1)
                        SaveData.selection = 0;
                    // The first select label matches the starting selection.
                    this.selectCommand = new Command(this.selectLabels[SaveData.selection], Command.OK, 1);
                    this.screen.setSoftKey(this.selectCommand, null);
                    this.screen.setSoftKey(this.exitCommand, this.softKeyImage);
                    MenuRenderer.scroll(0);
                    this.menuLoaded = true;
                    break;
                }
                if (this.pendingCommand != null)
                {
                    // Only the select command commits the language. Any other pending command is just
                    // discarded.
                    if (this.pendingCommand == this.selectCommand)
                    {
                        MenuRenderer.close();
                        this.screen.removeSoftKey(this.selectCommand);
                        this.selectCommand = null;
                        ResourceLoader.selectLanguage(SaveData.selection);
                        // Slot 2 keeps the chosen index, and run writes it out when the game
                        // quits.
                        SaveData.setIntValue(2, SaveData.selection);
                        this.gamePhase = 2;
                    }
                    this.pendingCommand = null;
                    break;
                }
                break;
            case 2:
                if (!this.hasSettings)
                {
                    if (!this.optionsShown)
                    {
                        // loading stays true while the sound prompt is shown and is cleared when
                        // it closes.
                        GameMIDlet.loading = true;
                        // Select means sound on (slot 3 = 0); back means sound off (slot 3 = 1).
                        this.selectCommand = new Command(ResourceLoader.getString(57), Command.OK, 1);
                        this.backCommand = new Command(ResourceLoader.getString(42), Command.CANCEL, 1);
                        this.screen.setSoftKey(this.selectCommand, null);
                        this.screen.setSoftKey(this.backCommand, null);
                        MenuRenderer.setPanel(ResourceLoader.loadImage(0), "", 1, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
                        MenuRenderer.setText(ResourceLoader.getString(55));
                        this.optionsShown = true;
                        break;
                    }
                    if (this.pendingCommand != null)
                    {
                        if (this.pendingCommand == this.selectCommand)
                        {
                            SaveData.setIntValue(3, 0);
                            if (this.sound != null)
                                this.sound.setEnabled(true);
                        }
                        else if (this.pendingCommand == this.backCommand)
                        {
                            SaveData.setIntValue(3, 1);
                            if (this.sound != null)
                                this.sound.setEnabled(false);
                        }
                        // Any pending command ends the prompt; a command that is neither select
                        // nor back leaves slot 3 as it was.
                        MenuRenderer.close();
                        this.screen.removeSoftKey(this.selectCommand);
                        this.screen.removeSoftKey(this.backCommand);
                        this.selectCommand = null;
                        this.backCommand = null;
                        this.gamePhase = 3;
                        GameMIDlet.loading = false;
                        break;
                    }
                    break;
                }
                else
                {
                    this.gamePhase = 3;
                    break;
                }
            case 3:
            {
                // The exit soft key is set again on every phase 3 frame.
                this.screen.setSoftKey(this.exitCommand, this.softKeyImage);
                // Stays in phase 3 while the game runs. When it stops, the flow returns to phase
                // -1 and activeScreen 0 selects menuState.
                if (this.isRunning())
                    break;
                // When the game stops, the phase returns to -1 and running is cleared, so on the
                // next frame selectState reads active screen 0 and picks menuState.
                this.endLoad();
                this.gamePhase = -1;
                this.running = false;
                b = false;
                SaveData.setActiveScreen(0);
                break;
            }
            case 0:
            {
                break;
            }
        }
        return b;
    }

    private void renderMenu(final Graphics graphics)
    {
        // Phases 1 and 2 draw the menu panel, phase 3 draws the game, and -1 and 0 draw nothing.
        switch (this.gamePhase)
        {
            case -1:
            case 0:
            {
                break;
            }
            case 1:
            {
                MenuRenderer.render(graphics);
                break;
            }
            case 2:
            {
                MenuRenderer.render(graphics);
                break;
            }
            case 3:
            {
                this.renderGame(graphics);
                break;
            }
        }
    }

    protected final void resetTiming()
    {
        // Seeds all eight samples with 40 and the sum with 320, so the first averages are 40 ms
        // before real samples replace them.
        this.elapsedTime = 0;
        this.lastTimeMillis = System.currentTimeMillis();
        this.sampleIndex = 0;
        for (int i = 0; i < 8; ++i)
            this.frameTimes[i] = 40;
        this.timeSum = 320;
    }

    // Average of the last eight frame times, each capped at 500 ms
    private int computeFrameDelta()
    {
        final long currentTimeMillis = System.currentTimeMillis();
        // Example: after a reset, a 900 ms frame adds 900 to elapsedTime but stores 500, so
        // timeSum = 320 - 40 + 500 = 780 and the result is 780 >> 3 = 97.
        int n = (int)(currentTimeMillis - this.lastTimeMillis);
        this.elapsedTime += n;
        this.lastTimeMillis = currentTimeMillis;
        if (n > 500)
            n = 500;
        this.timeSum = this.timeSum - this.frameTimes[this.sampleIndex] + n;
        this.frameTimes[this.sampleIndex] = n;
        // Masking with 7 wraps the index from 7 back to 0.
        this.sampleIndex = (this.sampleIndex + 1 & 0x7);
        return this.timeSum >> 3;
    }

    private Screen selectState()
    {
        // While the startup flow is active no Screen is chosen.
        if (this.running)
            return null;
        final int activeScreen;
        if ((activeScreen = SaveData.getActiveScreen()) == 2)
            return this.sceneLoader;
        if (activeScreen == 1)
            return this;
        if (activeScreen == 0)
            return this.menuState;
        // Values 3 and 6, like any value not listed, keep the current state.
        if (activeScreen == 3)
            return this.currentState;
        if (activeScreen == 6)
            return this.currentState;
        if (activeScreen == 4)
        {
            // Value 4 ends the loop, which then saves and shuts down.
            this.quitRequested = true;
            return null;
        }
        return this.currentState;
    }

    static
    {
        // Both flags start false; commandsEnabled decides whether onExitCommand forwards exit to
        // the current state.
        GameMIDlet.loading = false;
        GameMIDlet.commandsEnabled = false;
    }
}
