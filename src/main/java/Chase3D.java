/*
 * Runs the game's whole screen flow as a state machine driven by the int field state. isRunning
 * steps through booting (splash, commands, background mesh, level tables, saved progress, sprites,
 * the 3D race scene and an intro flight), and then hands over to menu state 7. After that, key
 * events set held flags, step consumes them once per frame, and paint or renderGame
 * paints whatever state is current. During a race, RaceRenderer reports scoring through
 * onRaceEvent into applyAction, which fills the four-entry points array. finishLevel folds those
 * points into best scores and stars and writes the "gt" record that loadSavedProgress reads back on the
 * next run. SaveData.getStage() picks the flow: stage 12 runs linked stages per side with limits
 * and stars, and stage 14 runs free races on the side chosen by SaveData.getIntValue(10).
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Chase3D extends GameMIDlet implements Screen {
    /**
     * Fixed table of four int pairs, filled in the static initializer and handed out unchanged by
     * getLevelTable.
     */
    static final int[][] positions;
    /**
     * Raised by onMenuActive when SaveData value 2 changes. reset() then rebuilds the soft-key
     * commands and reloads the loading text, so labels follow the current strings.
     */
    public static boolean settingsChanged;
    /**
     * Last seen SaveData.getIntValue(2). It starts at -1, so the first onMenuActive call flags a
     * change unless the stored value is itself -1.
     */
    private int lastLanguage;
    /**
     * Resource ids loaded in this order during boot state 4. sprites[i] is image imageIndices[i],
     * so every sprites index used below is a position in this list, not a resource id.
     */
    private static final int[] imageIndices;
    private RaceRenderer scene;
    /**
     * Current screen. Values 1 to 6 are boot steps, 7 is the menu, 8 the race, 9 level start, 10
     * side select, 11 and 18 briefing boxes, 12 and 19 result boxes, 13 and 17 star tables, 14 the
     * points tally, 15 the grand total, 16 and 20 panels, 22 pause, 23 all stages done and 24 the
     * error text.
     */
    private int state;
    /**
     * State that was active when the pause menu (22) opened. leavePauseMenu uses it to resume.
     */
    private int previousState;
    /**
     * Milliseconds accumulated from step and tick. It drives the animation phases: >>7
     * changes every 128 ms and bit 256 toggles every 256 ms. setState resets it to 0.
     */
    private int tickCounter;
    /**
     * Milliseconds spent in the state-14 tally. Each 750 ms slice reveals one points row, and 3000
     * marks the tally as finished.
     */
    private int stateTimer;
    /**
     * Remaining milliseconds of the three-frame bonus animation started by race event 2. Each race
     * step takes 50 off it.
     */
    private int bonusTimer;
    /**
     * Remaining milliseconds of the floating-number flash started by setFlash. While it is above
     * zero, counters slide from previousPoints toward points.
     */
    private int fadeTimer;
    /**
     * Set to 5000 when the stage target is reached. While it is positive, sprites[18] blinks at
     * the bottom of the race screen.
     */
    private int hintTimer;
    /**
     * Clock time up to which the race has been simulated. Loops advance it by 55 ms per step until
     * it passes the current time.
     */
    private long lastFrameTime;
    /**
     * Set when boot state 2 starts. State 3 holds the splash until 2000 ms after it.
     */
    public long stateStartTime;
    /**
     * True once all stage thresholds are met in applyAction. It lets the hint key end the race,
     * and finishLevel then marks the stage done.
     */
    public boolean targetReached;
    /**
     * flashValue is the number that floats up the screen, flashIndex selects its label frame and
     * the counter row whose number animates, and flashPulse starts the float one label height
     * higher in the stage flow. setFlash sets all of them together.
     */
    private int flashValue;
    private int flashIndex;
    private boolean flashPulse;
    /**
     * Running totals for the current race. Index 0 comes from event 2, index 1 from event 1, index
     * 2 from events 6 and 8, and index 3 from event 5. startLevel zeroes them.
     */
    private int[] points;
    /**
     * Copy of points taken just before the last scoring event. Number displays interpolate from it
     * toward points while fadeTimer runs, which produces the count-down effect.
     */
    private int[] previousPoints;
    /**
     * Stage index into stageLinks, stageGoals, stageLimits, stageOwner and levelDone.
     * selectNextLevel sets it from levelOrder.
     */
    private int currentLevel;
    /**
     * Bit set built by computeLevelFlags from stageLimits of the current stage: 1, 2 and 4 mark
     * positive limits 0, 1 and 2, and 8 marks a negative limit 0. The HUD rows, objective text and
     * flash rules all read it.
     */
    private int levelFlags;
    /**
     * Per side, the number of star slots for each row, read from resource 36. Only columns 0, 3
     * and 1 are read, so column 2 stays 0 and that row is skipped when the table is drawn.
     */
    private int[][] starLimits;
    /**
     * Per side, the highest star count earned in each row. finishLevel raises it, it is stored in
     * the "gt" record, and startLevel passes it to scene.configure.
     */
    private int[][] bestStars;
    /**
     * Set between race events 4 and 5. While it is set, scoreTicks grows 50 per race step and
     * scoreScale holds the scene speed captured when counting began. Event 5 converts both into
     * points[3].
     */
    private boolean scoreCounting;
    private int scoreTicks;
    private int scoreScale;
    /**
     * Extra points added to every grand total and to score slot 3. It is read from and written to
     * the "gt" record.
     */
    private int bonusPoints;
    /**
     * Two prerequisites per stage. 0 means none, any other value is a 1-based stage index that
     * must be in levelDone before the stage can be played.
     */
    private int[][] stageLinks;
    /**
     * Stars a stage awards per row (columns 0, 3 and 1 are loaded). A stage whose columns are all
     * zero awards no stars, which changes both the result text and the follow-up screen.
     */
    private int[][] stageGoals;
    /**
     * One flag per stage, sized from resource 36. It marks stages whose target was reached, is
     * persisted in "gt", and is cleared by reset for stage 9.
     */
    private boolean[] levelDone;
    /**
     * Three point thresholds per stage, compared with points[2], points[1] and points[3] in that
     * column order. A negative column 0 is turned into flag 8 by computeLevelFlags.
     */
    private int[][] stageLimits;
    /**
     * Side (0 to 2) that owns each stage, stored 0-based from a 1-based byte. currentSide returns
     * it in the stage flow.
     */
    private int[] stageOwner;
    /**
     * Per side, how many stages of levelOrder have been won. It is also the cursor to that side's
     * next stage, so a value equal to the list length means the side is finished.
     */
    private int[] levelCompleted;
    /**
     * Per side, stage indices in play order, loaded from resource 36 in reverse side order.
     */
    private int[][] levelOrder;
    /**
     * Grand total as of the last acknowledgement on the state-15 screen (or the value loaded from
     * "gt"). paintGrandTotal compares it with the current total to animate only newly earned
     * cells.
     */
    private int totalScore;
    /**
     * Best single-race sum per side. Their sum plus bonusPoints is the grand total.
     */
    private int[] bestScores;
    /**
     * Height in pixels of the title strip that paintTitle draws. Many layouts offset by it.
     */
    private int headerHeight;
    /**
     * Highlighted row on side select: 0 to 2 are sides and 3 is the extra row. It also picks the
     * icon in showMessage and paintTextBox for the stage flow.
     */
    private int selectedIndex;
    /**
     * Key flags set on press and cleared on release or by clearKeys. Menus clear them every frame,
     * but the race state does not, so fire and action stay held until release.
     */
    private boolean fireHeld;
    private boolean actionHeld;
    private boolean upHeld;
    private boolean downHeld;
    private boolean selectHeld;
    private boolean hintHeld;
    /**
     * Images loaded from imageIndices. Frequently used entries: 0 digit strip, 1 selection cursor,
     * 2 to 5 side icons, 6 row labels, 7 star, 8 to 10 title strip pieces, 11 to 13 grand total
     * box, lines and cells, 14 speed gauge, 15 bonus frames, 18 hint, 19 pause tile.
     */
    private Image[] sprites;
    /**
     * Wrapped text shown one line per second in the free-flow top bar. Null means there is no
     * message, and the constructor's 32-slot array is replaced whenever showText runs.
     */
    private String[] messageLines;
    /**
     * Index of the line being shown and milliseconds it has been visible. step advances the
     * line after 1000 ms.
     */
    private int messageLine;
    private int messageTimer;
    private boolean messageLocked;
    private boolean needsRedraw;
    /**
     * Height of the free-flow HUD bar: one eighth of the screen height.
     */
    private int topBarHeight;
    /**
     * True while a MenuRenderer text box from showMessage is open. step then feeds keys to
     * the box instead of the state, and paint draws the box over everything.
     */
    private boolean overlayVisible;
    /**
     * Static, so it survives across screens. When set, saveProgress and the score-slot writes are
     * skipped, and the number keys inject race events.
     */
    private static boolean cheatUnlocked;
    /**
     * Choice index read by reset for stages 12 and 14, then cleared to 0 there. Only case 0 is
     * acted upon.
     */
    private int menuChoice;
    /**
     * Points the free race must exceed, read from sceneLoader slot data for the side in
     * startLevel.
     */
    private int targetScore;
    /**
     * Ensures the "target passed" hint (hintTexts[4]) is shown only once per free race.
     */
    private boolean bonusAnnounced;
    /**
     * Low nibbles of the last eight keys pressed on the grand-total screen, newest in the low
     * bits.
     */
    private static int cheatBuffer;
    private Font smallFont;
    private static Font boldFont;
    private static Font plainFont;
    private Image splashImage;
    private Image titleImage;
    /**
     * Title string cache: paintTitle reloads levelTitle only when the requested id differs from
     * lastTitleKey.
     */
    private String levelTitle;
    private int lastTitleKey;
    /**
     * Formatted grand-total line drawn inside the state-15 box, rebuilt each time state 15 is
     * entered.
     */
    private String bonusText;
    private String loadingText;
    /**
     * Fill of the loading bar. paintLoading treats it as a percentage of the bar width.
     */
    private int loadProgress;
    /**
     * Race messages loaded by startLevel in free flow. Entries 0 to 2 are the three score tiers, 4
     * announces the passed target, and 5 accompanies event 0.
     */
    private String[] hintTexts;
    /**
     * Deferred request executed once by update(): 1 and 2 open menuState screens 1 and 2, and 4
     * sets active screen 2. update clears it afterwards.
     */
    private int pendingAction;
    /**
     * Extra pixels between digits in drawNumber. It stays 0 here.
     */
    private int letterSpacing;

    /**
     * Non-zero after pauseGame. updateProgress then returns false, which makes long loading and
     * intro loops give up.
     */
    private int paused;
    /**
     * Soft-key commands, created in boot state 2 and again by rebuildCommands. updateCommands
     * attaches the subset that the current state needs.
     */
    private Command pauseCommand;
    private Command backCommand;
    private Command selectCommand;
    private Command retryCommand;
    private Command cancelCommand;
    private Command nextCommand;
    private Command playCommand;
    private Image loadingImage;
    private Command emptyCommand;
    /**
     * Text painted by state 24. It is prefixed with a short tag naming the method that caught the
     * Throwable.
     */
    private String errorText;

    /**
     * Stores the progress value and repaints at once, so the loading bar moves during blocking
     * loads. It returns false while paused so that callers stop and retry later.
     */
    public final boolean updateProgress(int value) {
        if (this.paused != 0) {
            return false;
        }
        this.loadProgress = value;
        this.requestRepaint();
        return true;
    }

    /**
     * Five rows of seven cell entries for the grand-total grid. -1 marks an empty cell, and any
     * other entry is the score count from computeBar that a cell needs before it is drawn.
     */
    private static final byte[][] glyphMap;

    /**
     * Id -1 stops playback, and any other id is played with -1 as the second argument. Both paths
     * lock the shared sound object so they do not interleave with onMenuActive or setState(22).
     */
    private void playSound(int id) {
        if (id == -1) {
            synchronized (sound) {
                sound.stop();
                return;
            }
        }
        synchronized (sound) {
            sound.play(id, -1);
        }
    }

    /**
     * Restarts background sound 32 unless a race (8) or the pause menu (22) is active, because
     * those states keep their own audio.
     */
    protected final void initGame() {
        if (this.state != 8 && this.state != 22) {
            this.playSound(32);
        }
    }

    /**
     * Marks the game paused. A running race is switched to the pause menu, and an open pause menu
     * is left alone, so repeated calls do nothing more.
     */
    protected final void pauseGame() {
        this.paused = 1;
        if (this.state == 22) {
            return;
        }
        if (this.state == 8) {
            this.setState(22);
        }
    }

    /**
     * Leaves the pause menu. A non-zero SaveData.selection means restarting the level or leaving for
     * menu 1. A zero score means resuming the remembered state, reopening its soft keys and
     * screen, and reapplying the sound setting through onMenuActive.
     */
    private final void leavePauseMenu() {
        this.clearKeys();
        if (SaveData.selection != 0 && SaveData.selection != 0) {
            // Score 1 from a paused race restarts the stage through state 9. Otherwise score slot
            // 4 is reset and menu 1 is queued for update().
            if (SaveData.selection == 1 && this.previousState == 8) {
                this.setState(9);
            } else {
                sceneLoader.resetSlot(4);
                this.playSound(32);
                this.state = 7;
                this.pendingAction = 1;
            }
        } else {
            // Backdating by 100 ms makes the first race frame after resuming run exactly two 55 ms
            // steps (T-100 to T-45 to T+10), rather than replaying the whole pause.
            this.lastFrameTime = System.currentTimeMillis() - 100L;
            if (this.previousState == 8) {
                // The race state is assigned directly instead of through setState, which would
                // zero tickCounter and stateTimer and rebuild screen content.
                this.state = this.previousState;
                this.needsRedraw = true;
                this.playSound(33 + this.currentSide());
            } else {
                this.playSound(32);
                this.setState(this.previousState);
            }
            this.updateCommands();
            this.resetTiming();
        }
        this.onMenuActive();
    }

    /**
     * Gives callers the fixed positions table.
     */
    public final int[][] getLevelTable() {
        return positions;
    }

    /**
     * Returns the decimal text of id, so 42 gives "42".
     */
    public final String getText(int id) {
        return new StringBuffer().append("").append(id).toString();
    }

    /**
     * Loads saved progress from the "gt" record in exactly the order saveProgress writes it. It must
     * run after loadLevelTables because levelDone's length comes from resource 36. Any exception, such as
     * a missing record, is swallowed, which leaves the fields read so far and the defaults for the
     * rest.
     */
    private final void loadSavedProgress() {
        try {
            DataInputStream stream = SaveData.openInput("gt");
            this.levelCompleted[0] = stream.readByte();
            this.levelCompleted[1] = stream.readByte();
            this.levelCompleted[2] = stream.readByte();
            this.bonusPoints = stream.readInt();
            this.totalScore = stream.readInt();
            this.bestScores[0] = stream.readInt();
            this.bestScores[1] = stream.readInt();
            this.bestScores[2] = stream.readInt();
            // Star columns are stored in the order 0, 3, 1, matching how loadLevelTables and saveProgress
            // handle them.
            for (int index = 0; index < 3; ++index) {
                this.bestStars[index][0] = stream.readByte();
                this.bestStars[index][3] = stream.readByte();
                this.bestStars[index][1] = stream.readByte();
            }
            // One byte per stage, where any non-zero byte counts as done.
            for (int index = 0; index < this.levelDone.length; ++index) {
                if (stream.readByte() != 0) {
                    this.levelDone[index] = true;
                } else {
                    this.levelDone[index] = false;
                }
            }
            SaveData.closeStreams();
        } catch (Exception ex) {
        }
    }

    /**
     * Saves progress to the "gt" record: stage counters, bonus, grand total, best scores, stars
     * and one byte per stage. It does nothing once cheatUnlocked is set, so cheat runs are never
     * persisted, and write errors are swallowed.
     */
    private void saveProgress() {
        if (cheatUnlocked) {
            return;
        }
        try {
            DataOutputStream stream;
            (stream = SaveData.openOutput("gt")).writeByte(this.levelCompleted[0]);
            stream.writeByte(this.levelCompleted[1]);
            stream.writeByte(this.levelCompleted[2]);
            stream.writeInt(this.bonusPoints);
            // The stored total is recomputed from the best scores and bonus, not copied from
            // totalScore, so the next load starts with totalScore equal to the total at save time.
            stream.writeInt(
                    this.bestScores[0] + this.bestScores[1] + this.bestScores[2] + this.bonusPoints);
            stream.writeInt(this.bestScores[0]);
            stream.writeInt(this.bestScores[1]);
            stream.writeInt(this.bestScores[2]);
            for (int index = 0; index < 3; ++index) {
                stream.writeByte(this.bestStars[index][0]);
                stream.writeByte(this.bestStars[index][3]);
                stream.writeByte(this.bestStars[index][1]);
            }
            for (int index = 0; index < this.levelDone.length; ++index) {
                if (this.levelDone[index]) {
                    stream.writeByte(1);
                } else {
                    stream.writeByte(0);
                }
            }
            SaveData.closeStreams();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the level tables from resource 36: stage count, star-row count with limits, the three
     * side play orders, then one record per stage. Arrays sized by the stage count are created
     * here, which is why loadSavedProgress must come after. Errors are swallowed, leaving whatever was
     * read.
     */
    private final void loadLevelTables() {
        try {
            DataInputStream stream = ResourceLoader.openStream(36);
            byte stageCount = stream.readByte();
            byte rowCount = stream.readByte();
            // starLimits has three rows, so the count byte is expected to be at most 3.
            for (int index = 0; index < rowCount; ++index) {
                this.starLimits[index][0] = stream.readByte();
                this.starLimits[index][3] = stream.readByte();
                this.starLimits[index][1] = stream.readByte();
            }
            // Order lists are stored in reverse: the first list read goes to side 2 and the last
            // to side 0.
            for (int index = 0; index < 3; ++index) {
                byte orderLength = stream.readByte();
                this.levelOrder[2 - index] = new int[orderLength];
                for (int j = 0; j < orderLength; ++j) {
                    this.levelOrder[2 - index][j] = stream.readByte();
                }
            }
            // levelDone and every per-stage table take their length from the first byte, so stage
            // indices in links and orders must stay below it.
            this.levelDone = new boolean[stageCount];
            for (int index = 0; index < stageCount; ++index) {
                this.levelDone[index] = false;
            }
            this.stageLinks = new int[stageCount][2];
            this.stageGoals = new int[stageCount][4];
            this.stageLimits = new int[stageCount][4];
            this.stageOwner = new int[stageCount];
            // Each stage record has one ignored byte, an owner, two links, three star goals and
            // three big-endian ints for the limits.
            for (int index = 0; index < stageCount; ++index) {
                stream.readByte();
                byte owner = stream.readByte();
                // The owner byte is 1-based, so 1 becomes side 0.
                this.stageOwner[index] = owner - 1;
                for (int j = 0; j < 2; ++j) {
                    this.stageLinks[index][j] = stream.readByte();
                }
                this.stageGoals[index][0] = stream.readByte();
                this.stageGoals[index][3] = stream.readByte();
                this.stageGoals[index][1] = stream.readByte();
                // The limits are read in reverse: the first int lands in column 2 and the third in
                // column 0.
                for (int j = 0; j < 3; ++j) {
                    this.stageLimits[index][2 - j] = stream.readInt();
                }
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * First lifecycle step: loads the splash image and sets state 1 so that isRunning and
     * renderGame start the boot sequence.
     */
    protected final void onLoad() {
        System.gc();
        this.splashImage = ResourceLoader.loadImage(3);
        this.state = 1;
        ResourceLoader.loadImage(-1);
        this.loadingText = "";
    }

    /**
     * Drops the splash image once boot has finished with it, and asks for a collection.
     */
    protected final void onRelease() {
        this.splashImage = null;
        System.gc();
    }

    /**
     * Boot driver, called repeatedly. Each call advances one step and returns true while booting
     * should continue. Returning false means either the menu is ready (state 6 becomes 7) or the
     * error screen (24) is up. Any Throwable is turned into the error screen.
     */
    protected final boolean isRunning() {
        this.paused = 0;
        try {
            switch (this.state) {
                // State 1 only moves on, so the splash is painted once before the heavy loading of
                // state 2 begins.
                case 1:
                    this.state = 2;
                    this.paused = 0;
                    return true;

                case 2:
                    this.stateStartTime = System.currentTimeMillis();
                    System.gc();
                    this.loadingText = ResourceLoader.getString(64);
                    // The blank-labelled pauseCommand is the race's pause key.
                    this.pauseCommand = new Command("", Command.BACK, 1);
                    this.playCommand = new Command(ResourceLoader.getString(32), Command.CANCEL, 1);
                    this.backCommand = new Command(ResourceLoader.getString(30), Command.BACK, 1);
                    this.selectCommand = new Command(ResourceLoader.getString(52), Command.OK, 1);
                    this.retryCommand = new Command(ResourceLoader.getString(57), Command.OK, 1);
                    this.cancelCommand = new Command(ResourceLoader.getString(42), Command.BACK, 1);
                    this.nextCommand = new Command(ResourceLoader.getString(44), Command.OK, 1);
                    this.emptyCommand = new Command("", Command.EXIT, 1);
                    // For example, a 208-pixel-high screen gives a 26-pixel free-flow HUD bar.
                    this.topBarHeight = GameMIDlet.screenHeight / 8;
                    this.headerHeight = 35;
                    this.titleImage = ResourceLoader.loadImage(5);
                    this.initProjection();
                    this.updateProjection();
                    this.loadingImage = ResourceLoader.loadImage(2);
                    // The tables must be loaded before the save, because loadSavedProgress fills arrays
                    // that loadLevelTables sizes.
                    this.loadLevelTables();
                    this.loadSavedProgress();
                    this.state = 3;
                    return true;

                case 3:
                    // Keeps the splash up for at least 2000 ms after state 2 began, however fast
                    // loading was.
                    if (System.currentTimeMillis() > this.stateStartTime + 2000L) {
                        this.state = 4;
                    }
                    this.screen.setSoftKey(this.emptyCommand, this.loadingImage);
                    return true;

                // Loads sprites and builds the scene. Any false return from updateProgress, asset
                // loading or startRace returns true without changing state, so the next call
                // starts state 4 again from scratch after clearing sprites and scene.
                case 4:
                    this.screen.setSoftKey(this.emptyCommand, this.loadingImage);
                    this.sprites = null;
                    this.scene = null;
                    System.gc();
                    this.sprites = new Image[imageIndices.length];
                    for (int i3 = 0; i3 < imageIndices.length; ++i3) {
                        // Progress runs only over the first tenth of the bar here: with 20 images,
                        // image 10 reports 10*10/20 = 5.
                        if (!this.updateProgress(i3 * 10 / imageIndices.length)
                                || GameMIDlet.getInstance().quitRequested) {
                            return true;
                        }
                        this.sprites[i3] = ResourceLoader.loadImage(imageIndices[i3]);
                    }
                    if (!this.updateProgress(10)) {
                        return true;
                    }
                    // FastMath's table is set up before the RaceRenderer is created.
                    FastMath.initTable();
                    this.scene = new RaceRenderer(this, screenWidth, screenHeight);
                    if (!this.scene.loadAssets()) {
                        return true;
                    }
                    if (!this.scene.loadModels()) {
                        return true;
                    }
                    // Sets up the intro race. These constants are used only here, and startLevel
                    // configures the real races later.
                    this.scene.configure(3, 1, 1, 1, 72, 0, 16);
                    if (!this.scene.startRace()) {
                        return true;
                    }
                    this.playSound(32);
                    this.state = 5;
                    // runIntro blocks until the flight finishes or is cut short, which is why
                    // state 5 is set only around it.
                    this.runIntro();
                    this.state = 6;
                    return true;

                case 5:
                    this.state = 6;
                    return true;

                // Boot is over: enters the menu state, drops stale keys and enables commands, then
                // returns false to end the loop.
                case 6:
                    this.state = 7;
                    this.clearKeys();
                    GameMIDlet.commandsEnabled = true;
                    return false;

                case 24:
                    return false;

                default:
                    return true;
            }
        } catch (Throwable ex) {
            // Any failure during boot shows its text on the error screen instead of crashing the
            // MIDlet.
            this.showError("us" + ex.toString());
            return false;
        }
    }

    /**
     * Plays a scripted intro race inside a blocking loop. The scene advances in fixed 55 ms steps
     * with a scripted second input flag, and the camera is placed at one of three fixed points,
     * turned to face the car. The loop ends after 244 steps, or on quit, pause or the select key.
     */
    private final void runIntro() {
        this.lastFrameTime = System.currentTimeMillis();
        this.clearKeys();
        this.scene.finishRace();
        int step = 0;
        while (step < 244) {
            if (GameMIDlet.getInstance().quitRequested) {
                break;
            }
            long now;
            // If more than 200 ms has passed, the loop skips ahead so that only one step runs,
            // rather than a burst catching up after a stall.
            if ((now = System.currentTimeMillis()) > this.lastFrameTime + 200L) {
                this.lastFrameTime = now - 1L;
            }
            while (now > this.lastFrameTime) {
                // Scripted input: the second flag is held for steps 106 to 129 and 150 to 161, and
                // released otherwise.
                if (step < 106) {
                    this.scene.setInput(false, false);
                } else if (step < 130) {
                    this.scene.setInput(false, true);
                } else if (step < 150) {
                    this.scene.setInput(false, false);
                } else if (step < 162) {
                    this.scene.setInput(false, true);
                } else {
                    this.scene.setInput(false, false);
                }
                // From step 210 on, the scene updates only on odd steps, so the end of the flight
                // runs at half speed.
                if (step < 210) {
                    this.scene.update();
                } else if ((step & 1) == 1) {
                    this.scene.update();
                }
                ++step;
                this.lastFrameTime += 55L;
            }
            float targetX;
            float targetY;
            float targetZ;
            // The camera jumps between three fixed positions at steps 90 and 180.
            if (step < 90) {
                targetX = 9000.0f;
                targetY = -150.0f;
                targetZ = 150.0f;
            } else if (step < 180) {
                targetX = 14000.0f;
                targetY = -3200.0f;
                targetZ = 350.0f;
            } else {
                targetX = 17600.0f;
                targetY = -10800.0f;
                targetZ = 150.0f;
            }
            Car car;
            // The view direction is the horizontal vector from the camera to the car, normalised
            // by 1/length.
            float dx = (car = this.scene.car).posX - targetX;
            float dy = car.posY - targetY;
            float invLen = 1.0f / (float) Math.sqrt(dx * dx + dy * dy);
            this.scene.setCamera(targetX, targetY, targetZ, dx * invLen, dy * invLen);
            // The intro stops early when updateProgress reports a pause.
            if (!this.updateProgress(0)) {
                break;
            }
            if (this.selectHeld) {
                break;
            }
        }
    }

    /**
     * Paints the boot and error screens: splash on white for states 1 to 3, the loading bar in 4,
     * the intro scene in 5, and the error text in 24. Other states are painted by paint.
     */
    protected final void renderGame(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        try {
            switch (this.state) {
                case 1:
                case 2:
                case 3:
                    // -1 is opaque white, and anchor 3 centres the splash both ways.
                    graphics.setColor(-1);
                    graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    graphics.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1, 3);
                    return;
                case 4:
                    this.paintLoading(graphics);
                    return;
                case 5:
                    this.scene.render(graphics);
                    return;
                case 24:
                    // The error screen is near-black with the text at the top-left (anchor 20 is
                    // TOP|LEFT).
                    graphics.setColor(65793);
                    graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    graphics.setFont(this.smallFont);
                    graphics.setColor(-16843010);
                    graphics.drawString(this.errorText, 0, 0, 20);
                    return;
                default: {
                    return;
                }
            }
        } catch (Throwable ex) {
            this.showError("us" + ex.toString());
        }
    }

    /**
     * Syncs sound with setting 3, where 0 means on, and restarts track 32 only when sound was off
     * and is now on. It then raises settingsChanged if setting 2 differs from the last value seen.
     */
    protected final void onMenuActive() {
        synchronized (sound) {
            boolean enabled = sound.isEnabled();
            boolean on = SaveData.getIntValue(3) == 0;
            sound.setEnabled(on);
            if (on && !enabled) {
                sound.play(32, -1);
            }
        }
        // The change check runs on every call, so settingsChanged stays set for reset() to act
        // upon.
        int language = SaveData.getIntValue(2);
        if (this.lastLanguage != language) {
            settingsChanged = true;
            this.lastLanguage = language;
        }
    }

    /**
     * Rebuilds the screen after control comes back, according to SaveData.getStage(). Stage 9
     * wipes all progress and saves it, stage 12 opens a briefing or side select, stage 14 opens a
     * briefing, and stage 15 opens the grand total. It also clears the overlay, select and pause
     * flags.
     */
    public final void reset() {
        if (settingsChanged) {
            this.rebuildCommands();
            this.loadingText = ResourceLoader.getString(64);
        }
        this.overlayVisible = false;
        this.selectHeld = false;
        this.paused = 0;
        switch (SaveData.getStage()) {
            case 9:
                // Full progress reset followed by an immediate save, so the wipe survives a
                // restart. pendingAction 1 is queued below for this stage.
                for (int index = 0; index < this.levelDone.length; ++index) {
                    this.levelDone[index] = false;
                }
                this.currentLevel = 0;
                this.bestScores[0] = 0;
                this.bestScores[1] = 0;
                this.bestScores[2] = 0;
                this.levelCompleted[0] = 0;
                this.levelCompleted[1] = 0;
                this.levelCompleted[2] = 0;
                for (int index = 0; index < 3; ++index) {
                    this.bestStars[index][0] = 0;
                    this.bestStars[index][3] = 0;
                    this.bestStars[index][1] = 0;
                }
                this.saveProgress();
                this.state = 7;
                break;
            case 12:
                // Choice 0 in the stage flow shows the opening briefing (state 11) while stage 0
                // is not done, and side select after that.
                switch (this.menuChoice) {
                    case 0:
                        if (!this.levelDone[0]) {
                            this.selectedIndex = 0;
                            this.computeLevelFlags();
                            this.setState(11);
                            break;
                        } else {
                            this.setState(10);
                        }
                        break;
                }
                break;
            case 14:
                switch (this.menuChoice) {
                    case 0:
                        this.setState(11);
                        break;
                }
                break;
            case 15:
                this.setState(15);
                break;
        }
        // menuChoice is consumed here, so each return acts on it only once.
        this.menuChoice = 0;
        if (SaveData.getStage() == 9) {
            this.pendingAction = 1;
        } else {
            this.pendingAction = 0;
        }
        this.updateCommands();
    }

    /**
     * Carries out the request queued in pendingAction, then clears it, so a request runs once even
     * if update is called again.
     */
    public final void update() {
        switch (this.pendingAction) {
            case 1:
                this.menuState.restore(1);
                break;
            case 2:
                this.menuState.restore(2);
                break;
            case 4:
                SaveData.setActiveScreen(2);
                break;
        }
        this.pendingAction = 0;
    }

    /**
     * Starts a floating number: value to show, duration in ms, label frame / counter index, and
     * whether to start one label higher.
     */
    private final void setFlash(int value, int duration, int index, boolean pulse) {
        this.fadeTimer = duration;
        this.flashValue = value;
        this.flashIndex = index;
        this.flashPulse = pulse;
    }

    /**
     * Maps a score to how many of max cells to show, piecewise linear: the first 20% of max over 0
     * to 3000, the remaining 80% over 3000 to 7800, and everything above 7800. With max 32: part 6
     * and rest 26, so 1500 gives 3, 5400 gives 6 + 2400*26/4800 = 19, and 9000 gives 32.
     */
    private static int computeBar(int value, int max) {
        int part = max * 20 / 100;
        int rest = max - part;
        if (value > 7800) {
            return max;
        }
        int result;
        if (value < 3000) {
            result = value * part / 3000;
        } else {
            result = part;
        }
        if (value >= 3000) {
            result += (value - 3000) * rest / 4800;
        }
        // Any positive score shows at least one cell. For example, 10 gives 10*6/3000 = 0, which
        // is raised to 1.
        if (result == 0 && value > 0) {
            ++result;
        }
        return result;
    }

    /**
     * True when side n (0 to 2) still has a stage left in levelOrder and every linked prerequisite
     * of that next stage is done. Any n of 3 or more is never available.
     */
    private final boolean isLevelAvailable(int n) {
        if (n >= 3) {
            return false;
        }
        if (this.levelCompleted[n] >= this.levelOrder[n].length) {
            return false;
        }
        int stage = this.levelOrder[n][this.levelCompleted[n]];
        for (int i = 0; i < this.stageLinks[stage].length; ++i) {
            int link;
            // A link of 0 is no prerequisite. Link 4, for example, needs levelDone[3].
            if ((link = this.stageLinks[stage][i]) != 0 && !this.levelDone[link - 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens a MenuRenderer text box below the header and the icon of selectedIndex, with a 5% side
     * margin (8 pixels on a 176-pixel screen). It sets overlayVisible so that input and painting
     * switch to the box.
     */
    private final void showMessage(String text) {
        this.overlayVisible = true;
        Image image = this.sprites[2 + this.selectedIndex];
        int margin = GameMIDlet.screenWidth * 5 / 100;
        int x;
        int y;
        int w;
        int h;
        // Screens shorter than 128 pixels drop the top and bottom margins to leave more room for
        // text.
        if (GameMIDlet.screenHeight < 128) {
            x = margin;
            y = this.headerHeight + image.getHeight();
            w = GameMIDlet.screenWidth - (margin << 1);
            h = GameMIDlet.screenHeight - this.headerHeight - image.getHeight();
        } else {
            x = margin;
            y = this.headerHeight + margin + image.getHeight();
            w = GameMIDlet.screenWidth - (margin << 1);
            h = GameMIDlet.screenHeight - (margin << 1) - this.headerHeight - image.getHeight();
        }
        // Box colours: opaque black, white and mid grey.
        int[] colors;
        (colors = new int[3])[0] = -16777216;
        colors[1] = -1;
        colors[2] = -8421505;
        MenuRenderer.setBox(x, y, w, h, 0, 1, colors);
        MenuRenderer.setText(text);
    }

    /**
     * Changes state. It resets the timers and pause flag, builds what the new state shows
     * (messages, panels, pause menu), assigns state last, and then refreshes the soft keys. The
     * pause branch relies on the old value still being in state when it saves previousState.
     */
    private final void setState(int state) {
        this.stateTimer = 0;
        this.tickCounter = 0;
        this.paused = 0;
        switch (state) {
            case 9:
                this.loadProgress = 0;
                break;
            case 10:
                // The cursor starts on the side with the fewest won stages, and ties keep the
                // lower index because the comparison is strict. If no side has a playable stage,
                // it goes to row 3.
                this.selectedIndex = 0;
                for (int i = 0; i < 3; ++i) {
                    if (this.levelCompleted[i] < this.levelCompleted[this.selectedIndex]) {
                        this.selectedIndex = i;
                    }
                }
                if (!this.isLevelAvailable(0) && !this.isLevelAvailable(2)
                        && !this.isLevelAvailable(1)) {
                    this.selectedIndex = 3;
                    break;
                }
                break;
            case 11: {
                // Builds the briefing. In the stage flow this is the stage name, a description for
                // stages 0 to 2, and one objective chosen by flag priority 2, then 4, then 1, then
                // 8. Otherwise it is a side text with an extra line while stages remain.
                String text = new String("");
                String result;
                if (SaveData.getStage() == 12) {
                    String part = new StringBuffer().append(text)
                            .append(ResourceLoader.getString(96 + this.currentLevel)).toString();
                    // The separator appended is a literal backslash followed by n, two characters
                    // rather than a newline.
                    result = new StringBuffer().append(part).append("\\n").toString();
                    if (this.currentLevel < 3) {
                        String part2 = new StringBuffer().append(result)
                                .append(ResourceLoader.getString(114 + this.currentLevel))
                                .toString();
                        result = new StringBuffer().append(part2).append("\\n").toString();
                    }
                    if ((this.levelFlags & 2) != 0) {
                        String value = new String(
                                new StringBuffer().append("").append(this.stageLimits[this.currentLevel][1])
                                        .toString());
                        if ((this.levelFlags & 8) != 0) {
                            // Flag 8 stages use the fixed goal of 300, the same value applyAction
                            // and paintBar use.
                            String bonus = new String("300");
                            result = new StringBuffer().append(result)
                                    .append(ResourceLoader.getFormatted(73, new String[] { value, bonus })).toString();
                        } else {
                            result = new StringBuffer().append(result)
                                    .append(ResourceLoader.getFormatted(72, new String[] { value })).toString();
                        }
                    } else if ((this.levelFlags & 4) != 0) {
                        String value = new String(
                                new StringBuffer().append("").append(this.stageLimits[this.currentLevel][2])
                                        .toString());
                        if ((this.levelFlags & 8) != 0) {
                            String bonus = new String("300");
                            result = new StringBuffer().append(result)
                                    .append(ResourceLoader.getFormatted(70, new String[] { value, bonus })).toString();
                        } else {
                            result = new StringBuffer().append(result)
                                    .append(ResourceLoader.getFormatted(69, new String[] { value })).toString();
                        }
                    } else if ((this.levelFlags & 1) != 0) {
                        String value = new String(
                                new StringBuffer().append("").append(this.stageLimits[this.currentLevel][0])
                                        .toString());
                        result = new StringBuffer().append(result)
                                .append(ResourceLoader.getFormatted(71, new String[] { value })).toString();
                    } else if ((this.levelFlags & 8) != 0) {
                        result = new StringBuffer().append(result)
                                .append(ResourceLoader.getString(74)).toString();
                    }
                } else {
                    // Side 0 gets text 82 and the other sides text 84.
                    if (this.currentSide() == 0) {
                        result = new StringBuffer().append(text)
                                .append(ResourceLoader.getString(82)).toString();
                    } else {
                        result = new StringBuffer().append(text)
                                .append(ResourceLoader.getString(84)).toString();
                    }
                    boolean allDone = true;
                    for (int index = 0; index < this.levelDone.length; ++index) {
                        if (!this.levelDone[index]) {
                            allDone = false;
                        }
                    }
                    if (!allDone) {
                        result = new StringBuffer().append(result)
                                .append(ResourceLoader.getString(83)).toString();
                    }
                }
                this.showMessage(result);
                break;
            }
            // Result box: text 2 when every stage is done, 26 for a win on stage 0, 76 for a win
            // that awards no stars, 77 for other wins and 75 for a miss.
            case 12: {
                boolean allDone = true;
                for (int index = 0; index < this.levelDone.length; ++index) {
                    if (!this.levelDone[index]) {
                        allDone = false;
                    }
                }
                if (allDone) {
                    this.showMessage(ResourceLoader.getString(2));
                    break;
                }
                if (this.targetReached) {
                    if (this.currentLevel == 0) {
                        this.showMessage(ResourceLoader.getString(26));
                        break;
                    }
                    if (this.stageGoals[this.currentLevel][0] <= 0
                            && this.stageGoals[this.currentLevel][1] <= 0
                            && this.stageGoals[this.currentLevel][3] <= 0) {
                        this.showMessage(ResourceLoader.getString(76));
                        break;
                    }
                    this.showMessage(ResourceLoader.getString(77));
                    break;
                } else {
                    this.showMessage(ResourceLoader.getString(75));
                    break;
                }
            }
            case 15: {
                // The grand-total screen adds message 21 while no total has been acknowledged, and
                // always refreshes bonusText with the current sum.
                if (this.totalScore <= 0) {
                    this.showMessage(ResourceLoader.getString(21));
                }
                int sum = this.bestScores[0] + this.bestScores[1] + this.bestScores[2]
                        + this.bonusPoints;
                this.bonusText = ResourceLoader.getFormatted(20,
                        new String[] { new StringBuffer().append("").append(sum).toString() });
                break;
            }
            case 16:
                MenuRenderer.setPanel(null, ResourceLoader.getString(90), 1, 0, 0,
                        GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
                MenuRenderer.setText(ResourceLoader.getString(91));
                break;
            case 18:
                this.showMessage(ResourceLoader.getString(92));
                break;
            case 19:
                this.showMessage(ResourceLoader.getString(94));
                break;
            case 20:
                MenuRenderer.setPanel(null, ResourceLoader.getString(78), 1, 0, 0,
                        GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
                MenuRenderer.setText(ResourceLoader.getString(79));
                break;
            // Pause: stops sound, remembers the interrupted state and builds a three-option menu.
            // A collection runs first because the scene stays in memory behind the menu.
            case 22:
                System.gc();
                synchronized (sound) {
                    sound.stop();
                }
                this.previousState = this.state;
                MenuRenderer.beginMenu(3, null, ResourceLoader.getString(68), 0, 0, 0,
                        GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
                MenuRenderer.addItem(0, null, ResourceLoader.getString(67), 0);
                MenuRenderer.addItem(1, null, ResourceLoader.getString(66), 0);
                MenuRenderer.addItem(2, null, ResourceLoader.getString(65), 0);
                this.menuState.open(0, 3, null);
                break;
        }
        this.state = state;
        this.updateCommands();
    }

    /**
     * Configures the scene for the next race and zeroes all per-race counters, flags and messages.
     * It returns false when paused or when the scene cannot start, and step then shows the
     * star table (13) instead of racing.
     */
    private final boolean startLevel() {
        if (!this.updateProgress(0)) {
            return false;
        }
        int sel = this.currentSide();
        // Stage flow: the scene receives the side's stored stars, the negated first stage limit
        // and the objective flags.
        if (SaveData.getStage() == 12) {
            this.computeLevelFlags();
            int a1 = this.bestStars[sel][1];
            int a2 = this.bestStars[sel][3];
            int a3 = this.bestStars[sel][0];
            this.scene.configure(sel, a1, a2, a3,
                    -this.stageLimits[this.currentLevel][0], 0, this.levelFlags);
        } else {
            // Free flow: side 0 gets the fixed values 104 and 32, and the HUD bar height is passed
            // so the scene can leave room for it.
            int a1 = this.bestStars[sel][1];
            int a2 = this.bestStars[sel][3];
            int a3 = this.bestStars[sel][0];
            int a4 = 0;
            int a5 = 0;
            if (sel == 0) {
                a4 = 104;
                a5 = 32;
            }
            this.scene.configure(sel, a1, a2, a3, a4, this.topBarHeight, a5);
            this.hintTexts[0] = ResourceLoader.getString(13);
            this.hintTexts[1] = ResourceLoader.getString(14);
            this.hintTexts[2] = ResourceLoader.getString(15);
            this.hintTexts[3] = ResourceLoader.getString(16);
            this.hintTexts[4] = ResourceLoader.getString(17);
            this.hintTexts[5] = ResourceLoader.getString(18);
        }
        // Both snapshots are zeroed as well, so no count-down animation carries over from the
        // previous race.
        this.points[2] = 0;
        this.points[3] = 0;
        this.points[1] = 0;
        this.points[0] = 0;
        this.previousPoints[2] = 0;
        this.previousPoints[3] = 0;
        this.previousPoints[1] = 0;
        this.previousPoints[0] = 0;
        this.needsRedraw = true;
        this.messageLines = null;
        this.messageLine = 0;
        this.scoreCounting = false;
        this.bonusAnnounced = false;
        this.bonusTimer = 0;
        this.hintTimer = 0;
        this.targetReached = false;
        // Only the first value of the side's stored slot is used as the free-race target.
        this.targetScore = sceneLoader.loadSlot(sel, 0)[0];
        if (!this.scene.startRace()) {
            return false;
        }
        return true;
    }

    /**
     * Wraps text into messageLines and restarts line timing. The width leaves room for the side
     * icon: an icon 32 pixels high reserves 32 + 2*(32>>3) = 40 pixels.
     */
    private void showText(String text, boolean force) {
        if (this.messageLines != null && this.messageLocked && !force) {
            return;
        }
        Image image = this.sprites[2 + this.currentSide()];
        int height = image.getHeight();
        this.messageLines = MenuRenderer.wrapText(text,
                GameMIDlet.screenWidth - (height + (height >> 3 << 1)), plainFont);
        this.messageTimer = 0;
        this.messageLine = 0;
        this.needsRedraw = true;
    }

    /**
     * Returns the active side, 0 to 2. In the stage flow it is the current stage's owner.
     * Otherwise setting 10 maps 3, 4 and 5 to sides 0, 1 and 2, and any other value gives 0.
     */
    private int currentSide() {
        int sel = 0;
        if (SaveData.getStage() == 12) {
            sel = this.stageOwner[this.currentLevel];
        } else {
            switch (SaveData.getIntValue(10)) {
                case 3:
                    sel = 0;
                    break;
                case 4:
                    sel = 1;
                    break;
                case 5:
                    sel = 2;
                    break;
            }
        }
        return sel;
    }

    /**
     * Ends a race. It keeps the best race sum for the side, writes score slots unless cheating,
     * updates stage progress and stars on a win, saves the "gt" record, and moves to the result
     * box (12) or the tally (14).
     */
    private void finishLevel() {
        int sel = this.currentSide();
        int[] sum;
        // The race sum is wrapped in a one-element array because storeSlot takes int arrays.
        if ((sum = new int[] { this.points[2] + this.points[3] + this.points[1]
                + this.points[0] })[0] > this.bestScores[sel]) {
            this.bestScores[sel] = sum[0];
        }
        if (SaveData.getStage() == 12) {
            if (!cheatUnlocked) {
                if (sceneLoader.storeSlot(sel, sum) == 1 && this.currentLevel >= 3) {
                    FastMath.nextRandom();
                }
                // Slot 3 always holds the sum of the three side slots plus bonusPoints, recomputed
                // after every store.
                int[] s1 = sceneLoader.loadSlot(0, 0);
                int[] s2 = sceneLoader.loadSlot(1, 0);
                int[] s3 = sceneLoader.loadSlot(2, 0);
                int[] s4 = { s1[0] + s2[0] + s3[0] + this.bonusPoints };
                sceneLoader.storeSlot(3, s4);
            }
            // Stars only ever go up, column by column, to the stage's goal.
            if (this.targetReached) {
                this.levelDone[this.currentLevel] = true;
                if (this.stageGoals[this.currentLevel][0] > this.bestStars[sel][0]) {
                    this.bestStars[sel][0] = this.stageGoals[this.currentLevel][0];
                }
                if (this.stageGoals[this.currentLevel][3] > this.bestStars[sel][3]) {
                    this.bestStars[sel][3] = this.stageGoals[this.currentLevel][3];
                }
                if (this.stageGoals[this.currentLevel][1] > this.bestStars[sel][1]) {
                    this.bestStars[sel][1] = this.stageGoals[this.currentLevel][1];
                }
                // The won counter uses selectedIndex, which matches the side while the race began
                // from side select.
                ++this.levelCompleted[this.selectedIndex];
            }
            // The save happens before the state change, so progress is stored even if the
            // following screens are left early.
            this.saveProgress();
            this.setState(12);
        } else {
            if (!cheatUnlocked) {
                sceneLoader.storeSlot(sel, sum);
                int[] s1 = sceneLoader.loadSlot(0, 0);
                int[] s2 = sceneLoader.loadSlot(1, 0);
                int[] s3 = sceneLoader.loadSlot(2, 0);
                int[] s4 = { s1[0] + s2[0] + s3[0] + this.bonusPoints };
                sceneLoader.storeSlot(3, s4);
            }
            this.saveProgress();
            this.setState(14);
        }
    }

    /**
     * Grades value against max: 0 below half, 1 below 90% and 2 from 90% up. With max 170, 120
     * gives tier 1 and 160 gives tier 2.
     */
    private static int scoreTier(int value, int max) {
        int low = max * 50 / 100;
        int high = max * 90 / 100;
        if (value < low) {
            return 0;
        }
        if (value < high) {
            return 1;
        }
        return 2;
    }

    /**
     * Scales n by the square of speed relative to Car.boostSpeed. At half that speed, 170 becomes
     * 42.
     */
    public final int scaleBySpeed(int n) {
        float ratio = this.scene.car.speed / Car.boostSpeed;
        return (int) (n * ratio * ratio);
    }

    /**
     * Scene events count only during the race state, so events that arrive during pause or menus
     * are dropped.
     */
    public final void onRaceEvent(int key, int extra) {
        if (this.state != 8) {
            return;
        }
        this.applyAction(key, extra);
    }

    /**
     * Applies a race event. It adds to one points counter, triggers messages and flashes, and then
     * checks targets: in free flow, whether the sum passed targetScore; in the stage flow, whether
     * every threshold is met. Each scoring case first copies points into previousPoints so that
     * the display can count from the old value.
     */
    private void applyAction(int event, int value) {
        switch (event) {
            // Event 0 stops any running count and, in free flow, shows hintTexts[5] even over a
            // locked message.
            case 0:
                if (SaveData.getStage() == 14) {
                    this.showText(this.hintTexts[5], true);
                }
                this.scoreCounting = false;
                break;
            // Event 1 is worth up to 170, scaled by speed squared, and goes to points[1]. Free
            // flow shows a tier message and a flash. The stage flow flashes only when flag 2
            // tracks this counter.
            case 1: {
                int i = this.scaleBySpeed(170);
                this.previousPoints[0] = this.points[0];
                this.previousPoints[2] = this.points[2];
                this.previousPoints[3] = this.points[3];
                this.previousPoints[1] = this.points[1];
                this.points[1] += i;
                if (SaveData.getStage() == 12) {
                    if ((this.levelFlags & 2) != 0) {
                        this.setFlash(i, 1000, 1, false);
                    }
                    break;
                }
                this.showText(this.hintTexts[scoreTier(i, 170)], false);
                this.setFlash(i, 1000, 1, false);
                break;
            }
            // Event 2 adds up to 40 to points[0] and starts the 2000 ms bonus animation. The flash
            // appears only in free flow.
            case 2: {
                int i = this.scaleBySpeed(40);
                this.previousPoints[0] = this.points[0];
                this.previousPoints[2] = this.points[2];
                this.previousPoints[3] = this.points[3];
                this.previousPoints[1] = this.points[1];
                this.points[0] += i;
                if (SaveData.getStage() == 14) {
                    this.setFlash(i, 1000, 0, false);
                }
                this.bonusTimer = 2000;
                break;
            }
            // Event 4 starts counting: the elapsed ticks are converted later, using the speed
            // captured here.
            case 4:
                this.scoreCounting = true;
                this.scoreTicks = 0;
                this.scoreScale = this.scene.getSpeed();
                break;
            case 5: {
                this.scoreCounting = false;
                // For example, 3000 ms of counting gives 3000*80/1000 = 240. At scoreScale 33333
                // that is 240, and at 16666 it is 119. paintHud uses the same formula for the
                // live preview.
                int i = this.scoreTicks * 80 / 1000 * this.scoreScale / 33333;
                this.previousPoints[0] = this.points[0];
                this.previousPoints[2] = this.points[2];
                this.previousPoints[3] = this.points[3];
                this.previousPoints[1] = this.points[1];
                this.points[3] += i;
                if (SaveData.getStage() == 12) {
                    if ((this.levelFlags & 4) != 0) {
                        this.setFlash(i, 1000, 3, false);
                    }
                    break;
                }
                this.showText(this.hintTexts[scoreTier(i, 240)], false);
                this.setFlash(i, 1000, 3, false);
                break;
            }
            // Event 6 adds the amount supplied by the scene to points[2], graded against 160 in
            // free flow and flashed in the stage flow only with flag 1.
            case 6: {
                this.previousPoints[0] = this.points[0];
                this.previousPoints[2] = this.points[2];
                this.previousPoints[3] = this.points[3];
                this.previousPoints[1] = this.points[1];
                this.points[2] += value;
                if (SaveData.getStage() == 12) {
                    if ((this.levelFlags & 1) != 0) {
                        this.setFlash(value, 1000, 2, false);
                    }
                    break;
                }
                this.showText(this.hintTexts[scoreTier(value, 160)], false);
                this.setFlash(value, 1000, 2, false);
                break;
            }
            // Event 8 also feeds points[2], graded against 300, and always flashes with the pulse
            // offset.
            case 8:
                this.previousPoints[0] = this.points[0];
                this.previousPoints[2] = this.points[2];
                this.previousPoints[3] = this.points[3];
                this.previousPoints[1] = this.points[1];
                this.points[2] += value;
                if (SaveData.getStage() == 14) {
                    this.showText(ResourceLoader.getString(13 + scoreTier(value, 300)), false);
                }
                this.setFlash(value, 1000, 2, true);
                break;
            // Event 9 ends the race and goes back to the background track.
            case 9:
                this.finishLevel();
                this.playSound(32);
                break;
        }
        // Free flow has no stage thresholds, so it only announces, once, that the sum passed
        // targetScore.
        if (SaveData.getStage() == 14) {
            if (this.points[0] + this.points[1] + this.points[3] + this.points[2] > this.targetScore
                    && !this.bonusAnnounced) {
                this.showText(this.hintTexts[4], true);
                this.bonusAnnounced = true;
            }
            return;
        }
        if (!this.targetReached) {
            int goal;
            // Flag 8 replaces the first threshold with a fixed 300 for points[2].
            if ((this.levelFlags & 8) != 0) {
                goal = 300;
            } else {
                goal = this.stageLimits[this.currentLevel][0];
            }
            // A threshold of 0 or less is met from the start, so only the tracked counters decide
            // the target. Once reached, the target stays reached for the rest of the race.
            if (this.points[2] >= goal && this.points[3] >= this.stageLimits[this.currentLevel][2]
                    && this.points[1] >= this.stageLimits[this.currentLevel][1]) {
                this.targetReached = true;
                this.hintTimer = 5000;
            }
        }
    }

    /**
     * Switches to state 24, where isRunning stops and only errorText is painted.
     */
    private void showError(String text) {
        this.state = 24;
        this.errorText = text;
    }

    /**
     * Per-frame logic. frameDelta is the elapsed milliseconds, and elapsedTime is only passed on
     * to the pause menu.
     * An open text box takes the keys first, then the current state reacts. Every state except the
     * race clears the keys afterwards, so each press acts once. Throwables become the error
     * screen.
     */
    public final void step(int frameDelta, int elapsedTime) {
        try {
            this.tickCounter += frameDelta;
            // In a text box, select or down first completes an animating box and closes it,
            // otherwise it scrolls forward. Up scrolls back, and scroll(0) keeps the box animating
            // with no input.
            if (this.overlayVisible) {
                if (this.selectHeld) {
                    if (MenuRenderer.isLastPage()) {
                        MenuRenderer.close();
                        this.overlayVisible = false;
                    } else {
                        MenuRenderer.scroll(1);
                    }
                } else if (this.upHeld) {
                    MenuRenderer.scroll(-1);
                } else if (this.downHeld) {
                    if (MenuRenderer.isLastPage()) {
                        MenuRenderer.close();
                        this.overlayVisible = false;
                    } else {
                        MenuRenderer.scroll(1);
                    }
                } else {
                    MenuRenderer.scroll(0);
                }
                this.clearKeys();
            }
            switch (this.state) {
                case 8: {
                    // Lines rotate every 1000 ms. A shown line is nulled, and the list is dropped
                    // after the last line.
                    if (this.messageLines != null) {
                        this.messageTimer += frameDelta;
                        if (this.messageTimer > 1000) {
                            this.messageTimer = 0;
                            ++this.messageLine;
                            this.messageLines[this.messageLine - 1] = null;
                            if (this.messageLine >= this.messageLines.length) {
                                this.messageLine = 0;
                                this.messageLines = null;
                            }
                            this.needsRedraw = true;
                        }
                    }
                    long now;
                    // After a stall of more than 200 ms, only one step runs instead of many.
                    if ((now = System.currentTimeMillis()) > this.lastFrameTime + 200L) {
                        this.lastFrameTime = now - 1L;
                    }
                    // the race advances in fixed 55 ms steps
                    while (now > this.lastFrameTime) {
                        this.scene.setInput(this.fireHeld, this.actionHeld);
                        this.scene.update();
                        // Each 55 ms step takes 50 ms off these timers, so a 1000 ms flash lasts
                        // 20 steps, about 1100 ms of real time.
                        if (this.hintTimer > 0) {
                            this.hintTimer -= 50;
                        }
                        if (this.bonusTimer > 0) {
                            this.bonusTimer -= 50;
                        }
                        if (this.scoreCounting) {
                            this.scoreTicks += 50;
                        }
                        if (this.fadeTimer > 0 && (this.fadeTimer -= 50) < 0) {
                            this.fadeTimer = 0;
                        }
                        this.lastFrameTime += 55L;
                    }
                    // Once the target is reached, the hint key finishes the race at once: event 0
                    // stops counting, then event 9 ends the level.
                    if (this.targetReached && this.hintHeld) {
                        this.hintTimer = 0;
                        this.onRaceEvent(0, 1);
                        this.onRaceEvent(9, 0);
                    }
                    return;
                }
                // Starts the chosen race and restarts its timing from now, so load time is not
                // simulated. A failed start falls back to the star table.
                case 9: {
                    if (this.startLevel()) {
                        this.setState(8);
                        this.playSound(33 + this.currentSide());
                        this.clearKeys();
                        this.lastFrameTime = System.currentTimeMillis();
                    } else {
                        this.setState(13);
                    }
                    return;
                }
                case 10: {
                    if (!this.overlayVisible) {
                        this.moveCursor();
                        this.clearKeys();
                    }
                    return;
                }
                case 11: {
                    if (!this.overlayVisible) {
                        this.setState(13);
                    }
                    this.clearKeys();
                    return;
                }
                // When the result box closes: after the last stage, go to the finale (23); after a
                // star-awarding win, go to the star table (17); otherwise go to the points tally.
                case 12: {
                    if (!this.overlayVisible) {
                        boolean a = false;
                        if (this.stageGoals[this.currentLevel][0] > 0
                                || this.stageGoals[this.currentLevel][3] > 0
                                || this.stageGoals[this.currentLevel][1] > 0) {
                            a = true;
                        }
                        boolean allDone = true;
                        for (int index = 0; index < this.levelDone.length; ++index) {
                            if (!this.levelDone[index]) {
                                allDone = false;
                            }
                        }
                        if (allDone) {
                            this.setState(23);
                        } else if (this.levelDone[this.currentLevel] && a) {
                            this.setState(17);
                        } else {
                            this.setState(14);
                        }
                    }
                    this.clearKeys();
                    return;
                }
                case 13: {
                    if (!this.overlayVisible && this.selectHeld) {
                        this.setState(9);
                    }
                    this.clearKeys();
                    return;
                }
                // Points tally. Empty rows are skipped by jumping the timer to the next 750 ms
                // boundary, so zero counters do not take a slice.
                case 14: {
                    this.stateTimer += frameDelta;
                    switch (this.stateTimer / 750) {
                        case 0: {
                            if (this.points[0] <= 0) {
                                this.stateTimer = 750;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (this.points[1] <= 0) {
                                this.stateTimer = 1500;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (this.points[2] <= 0) {
                                this.stateTimer = 2250;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (this.points[3] <= 0) {
                                this.stateTimer = 3000;
                                break;
                            }
                            break;
                        }
                    }
                    // The first select finishes the tally at 3000 ms, and a second select moves on
                    // to the grand total.
                    if (this.selectHeld) {
                        if (this.stateTimer < 3000) {
                            this.stateTimer = 3000;
                        } else {
                            this.advanceToResult();
                        }
                    }
                    this.clearKeys();
                    return;
                }
                case 15: {
                    if (!this.overlayVisible && this.selectHeld) {
                        // The total is acknowledged here, so the next grand-total screen animates
                        // only cells earned after this point.
                        this.totalScore = this.bestScores[0] + this.bestScores[1]
                                + this.bestScores[2] + this.bonusPoints;
                        switch (SaveData.getStage()) {
                            case 12: {
                                // In the stage flow, the grand total leads back to side select, or
                                // to menu 2 once all stages are done.
                                boolean allDone = true;
                                for (int index = 0; index < this.levelDone.length; ++index) {
                                    if (!this.levelDone[index]) {
                                        allDone = false;
                                    }
                                }
                                if (allDone) {
                                    this.pendingAction = 2;
                                    break;
                                }
                                this.setState(10);
                                break;
                            }
                            case 14:
                                this.setState(16);
                                break;
                            case 15:
                                this.pendingAction = 2;
                                break;
                        }
                    }
                    this.clearKeys();
                    return;
                }
                // Panel states only animate their MenuRenderer panel. Their buttons arrive through
                // commandAction.
                case 16: {
                    MenuRenderer.scroll(0);
                    this.clearKeys();
                    return;
                }
                case 17: {
                    if (this.selectHeld) {
                        this.setState(14);
                    }
                    this.clearKeys();
                    return;
                }
                // After the box closes, side select is shown with menuChoice 1 and pendingAction
                // 3.
                case 18: {
                    if (!this.overlayVisible) {
                        this.setState(10);
                        this.menuChoice = 1;
                        this.pendingAction = 3;
                    }
                    this.clearKeys();
                    return;
                }
                case 19: {
                    if (!this.overlayVisible) {
                        this.setState(15);
                    }
                    this.clearKeys();
                    return;
                }
                case 20: {
                    MenuRenderer.scroll(0);
                    this.clearKeys();
                    return;
                }
                // The pause menu gets the frame time and handles its own keys through menuState.
                case 22: {
                    MenuRenderer.scroll(0);
                    this.menuState.step(frameDelta, elapsedTime);
                    this.clearKeys();
                    return;
                }
                case 23: {
                    if (this.selectHeld) {
                        this.setState(17);
                    }
                    this.clearKeys();
                    return;
                }
            }
        } catch (Throwable ex) {
            this.showError("lu:" + ex.toString());
        }
    }

    /**
     * Moves from the tally to the grand total.
     */
    private final void advanceToResult() {
        this.setState(15);
    }

    /**
     * Moves the side cursor to the nearest available side above or below, wrapping around the end.
     * Rows that isLevelAvailable rejects are skipped, and if none qualify the cursor stays. Select
     * then tries to start the highlighted side.
     */
    private final void moveCursor() {
        if (this.upHeld) {
            boolean found = false;
            for (int index = this.selectedIndex - 1; index >= 0; --index) {
                if (this.isLevelAvailable(index)) {
                    this.selectedIndex = index;
                    found = true;
                    break;
                }
            }
            // Wrap-around for up: the search continues from the bottom row back toward the current
            // one.
            if (!found) {
                for (int index = 3; index > this.selectedIndex; --index) {
                    if (this.isLevelAvailable(index)) {
                        this.selectedIndex = index;
                        break;
                    }
                }
            }
        }
        if (this.downHeld) {
            boolean found = false;
            for (int index = this.selectedIndex + 1; index < 4; ++index) {
                if (this.isLevelAvailable(index)) {
                    this.selectedIndex = index;
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (int index = 0; index < this.selectedIndex; ++index) {
                    if (this.isLevelAvailable(index)) {
                        this.selectedIndex = index;
                        break;
                    }
                }
            }
        }
        if (this.selectHeld) {
            this.selectNextLevel();
        }
    }

    /**
     * Starts the highlighted side's next stage. If no side has a playable stage, it plays the
     * background track and queues menu 2. An unavailable highlighted side is ignored.
     */
    private final void selectNextLevel() {
        boolean found = false;
        for (int index = 0; index < 4; ++index) {
            if (this.isLevelAvailable(index)) {
                found = true;
                break;
            }
        }
        if (!found) {
            this.playSound(32);
            this.pendingAction = 2;
            return;
        }
        if (!this.isLevelAvailable(this.selectedIndex)) {
            return;
        }
        if (this.selectedIndex == 3) {
            this.setState(18);
        } else {
            // The next stage is the entry of the side's order list indexed by its won count.
            this.currentLevel = this.levelOrder[this.selectedIndex][this.levelCompleted[this.selectedIndex]];
            this.computeLevelFlags();
            this.setState(11);
        }
    }

    /**
     * Derives levelFlags from the current stage's limits. For example, limits {-1, 50, 0} give 8 |
     * 2 = 10.
     */
    private final void computeLevelFlags() {
        this.levelFlags = 0;
        if (this.stageLimits[this.currentLevel][0] > 0) {
            this.levelFlags |= 1;
        }
        if (this.stageLimits[this.currentLevel][1] > 0) {
            this.levelFlags |= 2;
        }
        if (this.stageLimits[this.currentLevel][2] > 0) {
            this.levelFlags |= 4;
        }
        if (this.stageLimits[this.currentLevel][0] < 0) {
            this.levelFlags |= 8;
        }
    }

    /**
     * Removes every soft key, then attaches the ones that the current state uses, so no command
     * from a previous state is left behind.
     */
    private final void updateCommands() {
        this.screen.removeSoftKey(this.playCommand);
        this.screen.removeSoftKey(this.backCommand);
        this.screen.removeSoftKey(this.selectCommand);
        this.screen.removeSoftKey(this.cancelCommand);
        this.screen.removeSoftKey(this.nextCommand);
        this.screen.removeSoftKey(this.retryCommand);
        this.screen.removeSoftKey(this.pauseCommand);
        switch (this.state) {
            case 8:
                // During a race, only the blank pause command is shown, with the loading image.
                this.screen.setSoftKey(this.pauseCommand, this.loadingImage);
                return;
            case 10:
                this.screen.setSoftKey(this.selectCommand, null);
                this.screen.setSoftKey(this.backCommand, null);
                return;
            case 16:
            case 20:
                this.screen.setSoftKey(this.retryCommand, null);
                this.screen.setSoftKey(this.cancelCommand, null);
                return;
            case 13:
                this.screen.setSoftKey(this.nextCommand, null);
                this.screen.setSoftKey(this.backCommand, null);
                return;
            case 22:
                this.screen.setSoftKey(this.selectCommand, null);
                return;
            default:
        }
    }

    /**
     * Recreates the labelled commands from the current strings. updateCommands attaches them again
     * on the next state change.
     */
    private final void rebuildCommands() {
        this.playCommand = new Command(ResourceLoader.getString(32), Command.CANCEL, 1);
        this.backCommand = new Command(ResourceLoader.getString(30), Command.BACK, 1);
        this.selectCommand = new Command(ResourceLoader.getString(52), Command.OK, 1);
        this.retryCommand = new Command(ResourceLoader.getString(57), Command.OK, 1);
        this.cancelCommand = new Command(ResourceLoader.getString(42), Command.BACK, 1);
        this.nextCommand = new Command(ResourceLoader.getString(44), Command.OK, 1);
        this.emptyCommand = new Command("", Command.EXIT, 1);
    }

    /**
     * Advances the animation clock outside step and flags SaveData as loaded.
     */
    protected final void tick(int delta) {
        tickCounter += delta;
        SaveData.loaded = true;
    }

    /**
     * Paints the backdrop with two coloured two-pixel lines under the title area and one above the
     * bottom strip.
     */
    protected final void renderOverlay(Graphics graphics) {
        this.paintBackdrop(graphics);
        graphics.setColor(12259072);
        graphics.fillRect(0, 30, GameMIDlet.screenWidth, 2);
        graphics.setColor(16770623);
        graphics.fillRect(0, 32, screenWidth, 2);
        graphics.fillRect(0, (screenHeight - 20) - 1, screenWidth, 2);
    }

    /**
     * Releases every logical key. Called after handling so a single press does not repeat.
     */
    private void clearKeys() {
        this.upHeld = false;
        this.downHeld = false;
        this.fireHeld = false;
        this.actionHeld = false;
        this.selectHeld = false;
        this.hintHeld = false;
    }

    /**
     * Maps the digit keys (ASCII codes 48 to 57) first: 2 is up, 8 down, 4 fire, 6 action, 5
     * select and 0 hint. Otherwise it falls back to MIDP game actions UP, DOWN, LEFT, RIGHT and
     * FIRE. The result is -1 when nothing matches.
     */
    private static int mapKey(int key, int gameAction) {
        int result = -1;
        switch (key) {
            case 50:
                result = 1;
                break;
            case 54:
                result = 4;
                break;
            case 52:
                result = 3;
                break;
            case 56:
                result = 2;
                break;
            case 53:
                result = 5;
                break;
            case 48:
                result = 6;
                break;
            default:
                switch (gameAction) {
                    case Canvas.UP:
                        result = 1;
                        break;
                    case Canvas.DOWN:
                        result = 2;
                        break;
                    case Canvas.RIGHT:
                        result = 4;
                        break;
                    case Canvas.LEFT:
                        result = 3;
                        break;
                    case Canvas.FIRE:
                        result = 5;
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * Sets held flags from the mapped key. It also forwards keys to the pause menu, with 5 or FIRE
     * resuming through leavePauseMenu, and collects key nibbles on the grand-total screen.
     */
    public final void keyPressed(int key, int gameAction) {
        // With the cheat active, keys 1, 2, 3, 7 and 9 inject race events 6, 1, 8, 4 and 5
        // directly.
        if (cheatUnlocked && this.state == 8) {
            if (key == 49) {
                this.onRaceEvent(6, 100);
            }
            if (key == 50) {
                this.onRaceEvent(1, 0);
            }
            if (key == 51) {
                this.onRaceEvent(8, 100);
            }
            if (key == 55) {
                this.onRaceEvent(4, 0);
            }
            if (key == 57) {
                this.onRaceEvent(5, 0);
            }
        }
        switch (mapKey(key, gameAction)) {
            case 1:
                this.upHeld = true;
                break;
            case 2:
                this.downHeld = true;
                break;
            case 3:
                this.fireHeld = true;
                break;
            case 4:
                this.actionHeld = true;
                break;
            case 5:
                this.selectHeld = true;
                break;
            case 6:
                this.hintHeld = true;
                break;
        }
        if (this.state == 22) {
            if (key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                this.leavePauseMenu();
            } else {
                this.menuState.keyPressed(key, gameAction);
            }
        }
        // Each press shifts the buffer by one nibble, so only the last eight presses are compared
        // with the fixed constant. A match unlocks the cheat and shows message 6.
        if (this.state == 15) {
            // the last eight key codes are kept as nibbles and compared with the cheat sequence
            cheatBuffer <<= 4;
            cheatBuffer |= (key & 0xF);
            if (cheatBuffer == 927478567) {
                cheatUnlocked = true;
                this.clearKeys();
                this.showMessage(ResourceLoader.getString(6));
            }
        }
    }

    /**
     * Clears the held flag for the mapped key. Unmapped keys change nothing.
     */
    public final void keyReleased(int key, int gameAction) {
        switch (mapKey(key, gameAction)) {
            case 1:
                this.upHeld = false;
                break;
            case 2:
                this.downHeld = false;
                break;
            case 3:
                this.fireHeld = false;
                break;
            case 4:
                this.actionHeld = false;
                break;
            case 5:
                this.selectHeld = false;
                break;
            case 6:
                this.hintHeld = false;
                break;
        }
    }

    /**
     * Handles soft keys by identity and by state. Pause opens the menu, a command with the label
     * compared here acts as Back, confirm-type commands advance the current state, and cancel-type
     * commands leave or return.
     */
    public final void commandAction(Command command) {
        if (command == this.pauseCommand) {
            this.setState(22);
        } else if (command.getLabel() == "SE Back Key") {
            // Back from the pause menu zeroes SaveData.selection so that leavePauseMenu resumes the
            // saved state. It is ignored while a level loads, and anywhere else it queues menu 2.
            if (this.state == 22) {
                SaveData.selection = 0;
                this.leavePauseMenu();
            } else if (this.state == 9) {
                return;
            } else {
                this.pendingAction = 2;
            }
        } else if (command == this.retryCommand || command == this.selectCommand
                || command == this.nextCommand) {
            // Confirm: side select starts a stage, states 13 and 16 retry through state 9, 17 goes
            // to the tally and 22 resumes.
            switch (this.state) {
                case 10:
                    this.selectNextLevel();
                    break;
                case 13:
                    this.setState(9);
                    break;
                case 16:
                    this.setState(9);
                    break;
                case 17:
                    this.setState(14);
                    break;
                // State 20 confirm resets the score slot of the current stage flow, sets setting 5
                // to 1 and queues an active screen change.
                case 20:
                    this.screen.removeSoftKey(this.retryCommand);
                    sceneLoader.resetSlot(SaveData.getStage());
                    SaveData.setIntValue(5, 1);
                    this.pendingAction = 4;
                    this.menuChoice = 2;
                    break;
                case 22:
                    this.leavePauseMenu();
                    break;
            }
        } else if (command == this.cancelCommand || command == this.backCommand) {
            // Cancel returns to menu 2 from side select and panel 16, and panel 20 goes back to
            // the grand total.
            switch (this.state) {
                case 10:
                    this.pendingAction = 2;
                    break;
                // From the star table, free flow and a game that has not finished stage 0 go to
                // menu 2. Otherwise side select is shown.
                case 13:
                    if (SaveData.getStage() == 14) {
                        this.pendingAction = 2;
                        return;
                    }
                    if (!this.levelDone[0]) {
                        this.pendingAction = 2;
                        return;
                    }
                    this.setState(10);
                    break;
                case 16:
                    this.pendingAction = 2;
                    break;
                case 20:
                    this.setState(15);
                    break;
            }
        }
    }

    /**
     * Paints the current state. Boot states are handled by renderGame. An open text box is painted
     * last so it covers the state, and any Throwable switches to the error screen.
     */
    public final void paint(Graphics graphics) {
        try {
            switch (this.state) {
                case 7:
                    MenuRenderer.render(graphics);
                    break;
                case 8:
                    this.scene.render(graphics);
                    this.paintHud(graphics);
                    break;
                case 9:
                    this.paintLoading(graphics);
                    break;
                case 10:
                    this.paintSideSelect(graphics);
                    break;
                case 11:
                    this.paintMenu(graphics);
                    break;
                case 12:
                    this.paintOptions(graphics);
                    break;
                case 13:
                    this.paintStarTable(graphics, false);
                    break;
                case 14:
                    this.paintResults(graphics);
                    break;
                case 15:
                    this.paintGrandTotal(graphics);
                    break;
                case 16:
                    this.paintBackdrop(graphics);
                    MenuRenderer.render(graphics);
                    break;
                case 17:
                    this.paintStarTable(graphics, true);
                    break;
                case 18:
                    this.paintMenu(graphics);
                    break;
                case 19:
                    this.paintOptions(graphics);
                    break;
                case 20:
                    this.paintBackdrop(graphics);
                    MenuRenderer.render(graphics);
                    break;
                case 22:
                    this.scene.render(graphics);
                    // The pause screen dims the frozen race by tiling sprites[19] every 12 pixels,
                    // then draws the menu on top.
                    for (int y = 0; y < screenHeight; y += 12) {
                        for (int x = 0; x < screenWidth; x += 12) {
                            graphics.drawImage(this.sprites[19], x, y, 20);
                        }
                    }
                    SaveData.loaded = true;
                    MenuRenderer.render(graphics);
                    break;
                case 23:
                    this.paintBackdrop(graphics);
                    this.scene.drawLogo(graphics);
                    this.paintTitle(graphics, 27);
                    this.paintCursorOverlay(graphics);
                    break;
                case 24:
                    graphics.setColor(65793);
                    graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    graphics.setFont(this.smallFont);
                    graphics.setColor(-16843010);
                    graphics.drawString(this.errorText, 0, 0, 20);
                    break;
            }
            if (this.overlayVisible) {
                this.paintTextBox(graphics);
            }
        } catch (Throwable ex) {
            this.showError("dd:" + ex.getMessage());
        }
    }

    /**
     * Draws the text box frame that MenuRenderer's layout describes. An icon sits over its top
     * edge, then a black shadow offset by half of menuX, a grey border and a white fill, then a
     * small tail toward the icon, and finally the box text.
     */
    private void paintTextBox(Graphics graphics) {
        Image image;
        if (SaveData.getStage() == 12) {
            image = this.sprites[2 + this.selectedIndex];
        } else {
            int sel = this.currentSide();
            image = this.sprites[2 + sel];
        }
        // The tail is a quarter of the icon's height, drawn upward from just inside the box top.
        int boxH = image.getHeight() >> 2;
        int cx = MenuRenderer.menuX + (MenuRenderer.menuWidth >> 1);
        int yBase;
        int yStart = (yBase = MenuRenderer.menuY + 1) - boxH;
        int barX = cx + (boxH >> 1);
        int shadow = MenuRenderer.menuX >> 1;
        graphics.drawImage(image, cx, MenuRenderer.menuY - (boxH >> 2), 33);
        graphics.setColor(-16777216);
        graphics.fillRoundRect(MenuRenderer.menuX + shadow, MenuRenderer.menuY + shadow,
                MenuRenderer.menuWidth, MenuRenderer.menuHeight, 30, 30);
        graphics.setColor(-8421505);
        graphics.fillRoundRect(MenuRenderer.menuX, MenuRenderer.menuY, MenuRenderer.menuWidth,
                MenuRenderer.menuHeight, 30, 30);
        graphics.setColor(-1);
        graphics.fillRoundRect(MenuRenderer.menuX + 1, MenuRenderer.menuY + 1,
                MenuRenderer.menuWidth - 2, MenuRenderer.menuHeight - 2, 30, 30);
        // Strips two pixels high widen by one pixel each, which forms a white triangle that is
        // then outlined in grey.
        int dash = 1;
        for (int yy = yStart; yy < yBase; yy += 2) {
            graphics.fillRect(barX, yy, dash, 2);
            ++dash;
        }
        graphics.setColor(-8421505);
        graphics.fillRect(barX - 1, yStart - 1, 1, boxH + 1);
        graphics.drawLine(barX - 1, yStart - 1, barX + (boxH >> 1), yStart + (boxH - 1));
        MenuRenderer.render(graphics);
        MenuRenderer.scroll(0);
    }

    /**
     * Race HUD. Free flow shows a coloured bar with the scrolling message, side icon and remaining
     * points. The stage flow shows one labelled row per tracked counter. Both add the speed gauge,
     * bonus animation, floating flash number, live count and blinking hint.
     */
    private void paintHud(Graphics graphics) {
        Image image = this.sprites[6];
        Image gauge = this.sprites[14];
        Image bonusFrames = this.sprites[15];
        int unit = image.getWidth() / 5;
        int height = image.getHeight();
        if (SaveData.getStage() == 14) {
            int sel = this.currentSide();
            int color1 = 0;
            int color2 = 0;
            int color3 = 0;
            // Bar and text colours per side. Side select paints the same colours.
            switch (sel) {
                case 0:
                    color1 = -2835906;
                    color2 = -9543392;
                    break;
                case 1:
                    color1 = -12415623;
                    color2 = -9640507;
                    break;
                case 2:
                    color1 = -3331245;
                    color2 = -19770;
                    break;
            }
            Image icon = this.sprites[2 + sel];
            // Message lines appear to the right of the icon, centred in the bar width that the
            // icon does not use.
            if (this.messageLines != null) {
                int width;
                int textX = ((width = icon.getWidth()) >> 1) + (width >> 2);
                graphics.setColor(color1);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, this.topBarHeight);
                graphics.setColor(color2);
                this.drawText(this.messageLines[this.messageLine],
                        (GameMIDlet.screenWidth >> 1) + (textX >> 1), this.topBarHeight >> 1,
                        GameMIDlet.screenWidth - textX, graphics, false);
            } else {
                graphics.setColor(color1);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, this.topBarHeight - 1);
            }
            graphics.setColor(-16777216);
            graphics.fillRect(0, this.topBarHeight - 1, GameMIDlet.screenWidth, 1);
            int width;
            int iconHalf = ((width = icon.getWidth()) >> 1) + (width >> 2);
            icon.getHeight();
            // The icon is drawn on a black block clipped to three quarters of its width at the
            // left of the bar.
            graphics.setClip(0, 0, iconHalf, this.topBarHeight - 1);
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, iconHalf + 1, this.topBarHeight);
            graphics.drawImage(icon, iconHalf >> 1, this.topBarHeight >> 1, 3);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            this.needsRedraw = false;
            int prevTotal = this.previousPoints[1] + this.previousPoints[2] + this.previousPoints[3]
                    + this.previousPoints[0];
            int curTotal = this.points[1] + this.points[2] + this.points[3] + this.points[0];
            // Before the target, the display counts down the points still needed. After it, the
            // display counts up the race total.
            int left = this.targetScore - curTotal;
            int leftPrev = this.targetScore - prevTotal;
            int textY = this.topBarHeight + (GameMIDlet.screenHeight >> 5);
            if (left > 0) {
                if (this.fadeTimer > 0) {
                    // During a flash, the number slides from the old value. With 500 ms left, 100
                    // needed now and 160 before, the display shows 100 + 60*500/1000 = 130.
                    left += (leftPrev - left) * this.fadeTimer / 1000;
                }
                this.drawNumber(graphics, "" + left, GameMIDlet.screenWidth >> 2, textY, 20, 0);
            } else {
                if (this.fadeTimer > 0) {
                    curTotal -= (curTotal - prevTotal) * this.fadeTimer / 1000;
                }
                this.drawNumber(graphics, "" + curTotal, GameMIDlet.screenWidth >> 2, textY, 20,
                        0);
            }
        } else {
            // Stage-flow rows stack from the top-left, one per flag, each a label frame followed
            // by paintBar's remaining number or done mark.
            int x0 = screenWidth >> 6;
            int y0 = screenHeight >> 5;
            if ((this.levelFlags & 2) != 0) {
                drawFrame(graphics, this.sprites[6], x0, y0, 5, 1);
                this.paintBar(graphics, 1, 1, y0);
                y0 += this.sprites[6].getHeight();
            }
            if ((this.levelFlags & 1) != 0) {
                drawFrame(graphics, this.sprites[6], x0, y0, 5, 2);
                this.paintBar(graphics, 0, 2, y0);
                y0 += this.sprites[6].getHeight();
            }
            if ((this.levelFlags & 4) != 0) {
                drawFrame(graphics, this.sprites[6], x0, y0, 5, 3);
                this.paintBar(graphics, 2, 3, y0);
                y0 += this.sprites[6].getHeight();
            }
            if ((this.levelFlags & 8) != 0) {
                drawFrame(graphics, this.sprites[6], x0, y0, 5, 2);
                this.paintBar(graphics, 3, 2, y0);
            }
        }
        int width = gauge.getWidth();
        int halfH = gauge.getHeight() >> 1;
        int barX = GameMIDlet.screenWidth - width - (GameMIDlet.screenWidth >> 5);
        int barY;
        if (SaveData.getStage() == 12) {
            barY = GameMIDlet.screenHeight >> 5;
        } else {
            barY = this.topBarHeight + (GameMIDlet.screenHeight >> 5);
        }
        // The gauge fill grows with speed squared. At a speed of 15833, 15833*15833/31666 = 7916,
        // so a 40-pixel gauge fills 40*7916/31666 = 9 pixels.
        int fill = width * (this.scene.getSpeed() * this.scene.getSpeed() / 31666) / 31666;
        // The gauge image holds an empty strip above a filled strip. The empty one is drawn full
        // width, then the filled one, clipped to the fill width.
        graphics.setClip(barX, barY + (halfH >> 1), width, halfH);
        graphics.drawImage(gauge, barX, barY + (halfH >> 1), 20);
        graphics.setClip(barX, barY + (halfH >> 1), fill, halfH);
        graphics.drawImage(gauge, barX, barY - halfH + (halfH >> 1), 20);
        // Bonus frames are stacked vertically, and each shows for 128 ms.
        if (this.bonusTimer > 0) {
            int frameW = bonusFrames.getWidth();
            int frameH = bonusFrames.getHeight() / 3;
            int frameY = ((this.tickCounter >> 7) % 3) * frameH;
            graphics.setClip(barX, barY, frameW, frameH);
            graphics.drawImage(bonusFrames, barX, barY - frameY, 20);
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if (this.fadeTimer > 0) {
            int labelY;
            if (SaveData.getStage() == 12) {
                int off = GameMIDlet.screenHeight >> 5;
                if (this.flashPulse) {
                    off += this.sprites[6].getHeight();
                }
                labelY = (GameMIDlet.screenHeight >> 1) - off;
            } else {
                int off = this.topBarHeight + (GameMIDlet.screenHeight >> 5);
                labelY = (GameMIDlet.screenHeight >> 1) - off;
            }
            int digitH = this.sprites[0].getHeight();
            // The flash number rises from screen centre toward the top rows as fadeTimer runs down
            // from 1000 to 0.
            int shift = (1000 - this.fadeTimer) * labelY / 1000;
            int cx = GameMIDlet.screenWidth >> 1;
            int cy = (GameMIDlet.screenHeight >> 1) - shift;
            drawFrame(graphics, image,
                    cx - (this.drawNumber(graphics, "" + this.flashValue, cx, cy, 17, 0) >> 1)
                            - unit,
                    cy - ((height >> 1) - (digitH >> 1)), 5, this.flashIndex);
        }
        // While a count runs, the value it would award now is shown below centre, using the same
        // formula as race event 5.
        if ((SaveData.getStage() == 14 || (this.levelFlags & 4) == 4) && this.scoreCounting) {
            int gain = this.scoreTicks * 80 / 1000 * this.scoreScale / 33333;
            int cx = GameMIDlet.screenWidth >> 1;
            int cy = (GameMIDlet.screenHeight >> 1) + this.headerHeight;
            int textW = this.drawNumber(graphics, "" + gain, cx, cy, 17, 0);
            this.sprites[0].getHeight();
            drawFrame(graphics, image, cx - (textW >> 1) - unit, cy, 5, 3);
        }
        // The hint image shows for 256 ms and hides for 256 ms while hintTimer is positive.
        if (this.hintTimer > 0 && (this.tickCounter & 256) != 0) {
            graphics.drawImage(this.sprites[18], screenWidth >> 1,
                    screenHeight - this.sprites[18].getHeight(), 3);
        }
    }

    /**
     * Draws the remaining amount of one stage objective at row y. column picks the limit column (3
     * means the fixed 300), and counter indexes points. A met objective shows label frame 4
     * instead of a number.
     */
    private final void paintBar(Graphics graphics, int column, int counter, int y) {
        int tileW = this.sprites[0].getWidth() / 10;
        int unit = this.sprites[6].getWidth() / 5;
        int target;
        int diff = (target = column == 3 ? 300 : this.stageLimits[this.currentLevel][column])
                - this.points[counter];
        int prevDiff = target - this.previousPoints[counter];
        // Only the counter named by flashIndex animates, and it can still count down briefly after
        // its remainder reached zero.
        if ((diff > 0 || (prevDiff > 0 && this.fadeTimer > 0))
                && counter == this.flashIndex && this.fadeTimer > 0) {
            diff += (prevDiff - diff) * this.fadeTimer / 1000;
        }
        if (diff > 0) {
            this.drawNumber(graphics, "" + diff, unit + tileW * 4, y, 24, 0);
        } else {
            drawFrame(graphics, this.sprites[6], unit + tileW, y, 5, 4);
        }
    }

    /**
     * Loading screen: animated backdrop, title image, loading text and a bar outline filled to
     * loadProgress percent.
     */
    private final void paintLoading(Graphics graphics) {
        graphics.setColor(6462158);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        this.paintBackground(graphics);
        graphics.drawImage(this.titleImage, screenWidth >> 1, screenHeight >> 1, 33);
        int unit = screenWidth / 16;
        graphics.setFont(plainFont);
        graphics.setColor(16711422);
        graphics.drawString(this.loadingText, screenWidth >> 1, screenHeight - unit * 3, 33);
        graphics.drawRect(unit << 1, screenHeight - (unit << 1), screenWidth - (unit << 2), unit);
        graphics.fillRect(unit << 1, screenHeight - (unit << 1),
                (screenWidth - (unit << 2)) * this.loadProgress / 100, unit);
    }

    /**
     * Draws text centred at centerX, centerY with the bold or plain font, clipped to clipWidth.
     * Text that fits is drawn once, and wider text slides back and forth so all of it comes into
     * view.
     */
    private final void drawText(String text, int centerX, int centerY, int clipWidth,
            Graphics graphics, boolean bold) {
        int charWidth;
        int height;
        int textWidth;
        if (bold) {
            graphics.setFont(boldFont);
            charWidth = boldFont.stringWidth("w");
            height = boldFont.getHeight();
            textWidth = boldFont.stringWidth(text);
        } else {
            graphics.setFont(plainFont);
            charWidth = plainFont.stringWidth("w");
            height = plainFont.getHeight();
            textWidth = plainFont.stringWidth(text);
        }
        int top = centerY - (height >> 1);
        graphics.setClip(centerX - (clipWidth >> 1), top, clipWidth, height);
        int left = centerX - (textWidth >> 1);
        int overflow;
        if ((overflow = textWidth - clipWidth) < 0) {
            graphics.drawString(text, left, top, 20);
        } else {
            // text wider than the clip scrolls back and forth
            int range = overflow + (charWidth << 2);
            int offset;
            // The offset runs from 0 up to 2*range and is folded back. With an overflow of 40 and
            // a character width of 8, range is 72, and the text moves between 36 pixels right and
            // 36 left of centre.
            if ((offset = (this.tickCounter * charWidth >>> 8) / 3 % (range << 1)) > range) {
                offset = (range << 1) - offset;
            }
            graphics.drawString(text, left - (offset - (range >> 1)), top, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the title strip: a left cap, middle tiles repeated across, the last tile clipped to
     * the leftover width, a right cap, and the title text centred in the 35-pixel header. The
     * string is reloaded only when textId changes.
     */
    private void paintTitle(Graphics graphics, int textId) {
        if (this.lastTitleKey != textId) {
            this.lastTitleKey = textId;
            this.levelTitle = ResourceLoader.getString(this.lastTitleKey);
        }
        Image leftImage = this.sprites[8];
        Image middleImage = this.sprites[9];
        Image rightImage = this.sprites[10];
        graphics.drawImage(leftImage, 0, 0, 20);
        graphics.drawImage(rightImage, GameMIDlet.screenWidth, 0, 24);
        int x = leftImage.getWidth();
        int span = GameMIDlet.screenWidth - x - rightImage.getWidth();
        int tileW = middleImage.getWidth();
        int tileH = middleImage.getHeight();
        // For example, a span of 100 pixels with 16-pixel tiles draws six full tiles and clips a
        // seventh to 5 pixels.
        int tiles = span / tileW;
        for (int i = 0; i < tiles; ++i) {
            graphics.drawImage(middleImage, x, 0, 20);
            x += tileW;
        }
        int rest;
        if ((rest = span % tileW) != 0) {
            graphics.setClip(x, 0, rest + 1, tileH);
            graphics.drawImage(middleImage, x, 0, 20);
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
        graphics.setColor(-16777216);
        int textY = this.headerHeight >> 1;
        this.drawText(this.levelTitle, GameMIDlet.screenWidth >> 1, textY,
                GameMIDlet.screenWidth * 8 / 10, graphics, true);
    }

    /**
     * Fills the base colour and draws the animated triangle mesh for the current clock time.
     */
    private void paintBackdrop(Graphics graphics) {
        graphics.setColor(6462158);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        this.updateProjection();
        this.paintBackground(graphics);
    }

    /**
     * Draws a decimal string from a strip of ten digit glyphs by clipping one cell per character
     * and shifting the strip so that glyph character-48 lands in it. Only bits 16 (TOP) and 8
     * (RIGHT) of the anchor are tested, so other values centre vertically or horizontally. Returns
     * the width without spacing.
     */
    private int drawNumber(Graphics graphics, String digits, int x, int y, int anchor, int font) {
        Image image = this.sprites[font];
        char[] chars = digits.toCharArray();
        int digitW = image.getWidth() / 10;
        int height = image.getHeight();
        int offsetY;
        if ((anchor & Graphics.TOP) != 0) {
            offsetY = 0;
        } else {
            offsetY = height >> 1;
        }
        int offsetX;
        if ((anchor & Graphics.RIGHT) != 0) {
            offsetX = chars.length * digitW;
        } else {
            offsetX = chars.length * digitW >> 1;
        }
        // The clip is reset after every digit, so callers keep a full-screen clip.
        for (int i = 0; i < chars.length; i++) {
            graphics.setClip(x - offsetX + i * (digitW + this.letterSpacing), y - offsetY, digitW,
                    height);
            graphics.drawImage(image, x - offsetX - (chars[i] - 48 - i) * digitW + i * this.letterSpacing,
                    y - offsetY, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        return chars.length * digitW;
    }

    /**
     * Shows the blinking cursor near the bottom centre only while no text box is open.
     */
    private void paintCursorOverlay(Graphics graphics) {
        if (!this.overlayVisible) {
            MenuRenderer.drawCursor(graphics, (screenWidth >> 1) - 9,
                    screenHeight - (screenHeight >> 4) - 9, true);
        }
    }

    /**
     * Draws frame `frame` of an image made of `frames` equal cells side by side, by clipping to
     * one cell and shifting the image left.
     */
    private static void drawFrame(Graphics graphics, Image image, int x, int y, int frames,
            int frame) {
        int frameW = image.getWidth() / frames;
        int height = image.getHeight();
        int offset = frame * frameW;
        graphics.setClip(x, y, frameW, height);
        graphics.drawImage(image, x - offset, y, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Star table for the active side. Each row with star slots shows its label and filled stars
     * followed by empty ones. When b is true (after a star-awarding win), the title changes and
     * the last star of each newly awarded row blinks.
     */
    private void paintStarTable(Graphics graphics, boolean b) {
        int sel;
        Image image = this.sprites[6];
        Image image1 = this.sprites[7];
        int[] order = { 0, 3, 1, 2 };
        sel = this.currentSide();
        this.paintBackdrop(graphics);
        if (b) {
            this.paintTitle(graphics, 117);
        } else {
            this.paintTitle(graphics, 22 + sel);
        }
        // Rows are centred vertically below the header and spaced by a height plus an eighth of
        // the label height, and star gaps share out the space left in three quarters of the width.
        int cellW = image.getWidth() >> 2;
        int cellH = image.getHeight();
        int halfW = image1.getWidth() >> 1;
        int halfH = image1.getHeight();
        int gap = 0;
        int startY;
        int rowY = (startY = 0 + (image.getHeight() << 2)) + (GameMIDlet.screenHeight >> 1);
        int spacing = 0;
        int pos;
        int slotX = (pos = 0 + halfW * 6) + cellW;
        int tick = cellH >> 3;
        int gapX = ((GameMIDlet.screenWidth * 3 >> 2) - slotX) / 6;
        int startX = GameMIDlet.screenWidth >> 3;
        int y = (GameMIDlet.screenHeight >> 1) - (rowY + tick * 5 >> 1) + this.headerHeight;
        for (int row = 0; row < 4; ++row) {
            if (this.starLimits[sel][row] > 0) {
                drawFrame(graphics, image, startX, y, 5, row);
                int x = startX + cellW + gapX;
                int yy = y + tick + (cellH >> 1) - (halfH >> 1);
                int total = this.starLimits[sel][row];
                int got = this.bestStars[sel][row];
                if (b) {
                    for (int star = 0; star < got; ++star) {
                        if (star == got - 1 && this.stageGoals[this.currentLevel][row] > 0) {
                            drawFrame(graphics, image1, x, yy, 2, this.tickCounter >> 7 & 1);
                        } else {
                            drawFrame(graphics, image1, x, yy, 2, 1);
                        }
                        x += halfW + gapX;
                    }
                    for (int star = got; star < total; ++star) {
                        drawFrame(graphics, image1, x, yy, 2, 0);
                        x += halfW + gapX;
                    }
                } else {
                    for (int star = 0; star < got; ++star) {
                        drawFrame(graphics, image1, x, yy, 2, 1);
                        x += halfW + gapX;
                    }
                    for (int star = got; star < total; ++star) {
                        drawFrame(graphics, image1, x, yy, 2, 0);
                        x += halfW + gapX;
                    }
                }
                y += cellH + tick;
            }
        }
        if (this.state == 17) {
            this.paintCursorOverlay(graphics);
        }
    }

    /**
     * Points tally. Rows count up one after another over 750 ms each, then an underline and the
     * running sum are drawn. With points[1] = 200 and a timer of 1125, row 1 shows 200*375/750 =
     * 100.
     */
    private void paintResults(Graphics graphics) {
        int bottomY = GameMIDlet.screenHeight - this.headerHeight;
        int rowH;
        int rowTotal = ((rowH = this.sprites[0].getHeight()) << 2) + (rowH << 1);
        rowTotal += 2;
        int gap;
        // The spare height is split into eighths to space the four rows and the total, and is
        // clamped at 0 on small screens.
        if ((gap = (bottomY - rowTotal) >> 3) < 0) {
            gap = 0;
        }
        int lineW = GameMIDlet.screenWidth - (rowH << 1);
        int x1 = (GameMIDlet.screenWidth >> 1) - (lineW >> 1);
        int x2 = (GameMIDlet.screenWidth >> 1) + (lineW >> 1);
        int y = this.headerHeight + (gap << 1);
        this.paintBackdrop(graphics);
        this.paintTitle(graphics, 89);
        int[] shown = new int[4];
        switch (this.stateTimer / 750) {
            case 0: {
                int t = this.stateTimer;
                shown[0] = this.points[0] * t / 750;
                break;
            }
            case 1: {
                int t = this.stateTimer - 750;
                shown[0] = this.points[0];
                shown[1] = this.points[1] * t / 750;
                break;
            }
            case 2: {
                int t = this.stateTimer - 1500;
                shown[0] = this.points[0];
                shown[1] = this.points[1];
                shown[2] = this.points[2] * t / 750;
                break;
            }
            case 3: {
                int t = this.stateTimer - 2250;
                shown[0] = this.points[0];
                shown[1] = this.points[1];
                shown[2] = this.points[2];
                shown[3] = this.points[3] * t / 750;
                break;
            }
            default: {
                shown[0] = this.points[0];
                shown[1] = this.points[1];
                shown[2] = this.points[2];
                shown[3] = this.points[3];
                break;
            }
        }
        // The sum follows the values being counted up, not the final points.
        int sum = shown[0] + shown[2] + shown[3] + shown[1];
        int rowLabelH = this.sprites[6].getHeight();
        for (int row = 0; row < 4; ++row) {
            drawFrame(graphics, this.sprites[6], x1, y, 5, row);
            this.drawNumber(graphics, "" + shown[row], x2, y + rowLabelH - rowH, 24, 0);
            y += rowH + gap;
        }
        graphics.setColor(-1);
        graphics.fillRect(x1, y, lineW, 1);
        graphics.setColor(-16777216);
        graphics.fillRect(x1 + 1, y + 1, lineW, 1);
        y += 2;
        graphics.drawImage(this.sprites[17], x1, y + rowLabelH - rowH, 20);
        this.drawNumber(graphics, "" + sum, x2, y + rowLabelH - rowH, 24, 0);
        this.paintCursorOverlay(graphics);
    }

    /**
     * Side select. Four rows in side colours show each side's icon and star slots: won stages
     * filled, the next one blinking when highlighted, and the rest empty. Row 3 shows a blinking
     * image when highlighted. Sides that are neither available nor finished are not drawn.
     */
    private void paintSideSelect(Graphics graphics) {
        Image image = this.sprites[1];
        int boxW = GameMIDlet.screenWidth * this.sprites[2].getWidth()
                / this.sprites[2].getHeight();
        int boxAreaH = GameMIDlet.screenHeight - (this.headerHeight << 1);
        int boxX = (GameMIDlet.screenWidth >> 1) - (boxW >> 1);
        int headerH = this.headerHeight;
        int phase = (this.tickCounter >> 7) % 3;
        this.paintBackdrop(graphics);
        int width = this.sprites[2].getWidth();
        this.sprites[2].getHeight();
        // Rows use three quarters of the area between header strips. With a 138-pixel area,
        // rowStep is (69+34)>>2 = 25 and rowGap is (138-100)>>2 = 9.
        int rowStep = (boxAreaH >> 1) + (boxAreaH >> 2) >> 2;
        int rowGap = boxAreaH - (rowStep << 2) >> 2;
        int rowY = headerH + rowGap;
        for (int sel = 0; sel < 4; ++sel) {
            int cellX = boxX;
            int labelW = (width >> 1) + (width >> 2);
            int color = 0;
            switch (sel) {
                case 0:
                    color = -2835906;
                    break;
                case 1:
                    color = -12415623;
                    break;
                case 2:
                    color = -3331245;
                    break;
                case 3:
                    color = -13214564;
                    break;
                default:
            }
            // A finished side is still drawn but never gets the cursor or a blinking star.
            boolean locked = false;
            if (sel != 3 && this.levelCompleted[sel] >= this.levelOrder[sel].length) {
                locked = true;
            }
            if (locked || this.isLevelAvailable(sel)) {
                graphics.setColor(color);
                graphics.fillRect(cellX, rowY, boxW, rowStep);
                graphics.setClip(cellX, rowY, labelW, rowStep);
                graphics.drawImage(this.sprites[2 + sel], cellX + (labelW >> 1),
                        rowY + (rowStep >> 1), 3);
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(-1);
                graphics.drawRect(cellX, rowY, boxW, rowStep);
                graphics.fillRect(cellX + labelW + 1, rowY + 1, 1, rowStep);
                graphics.setColor(-16777216);
                graphics.drawRect(cellX - 1, rowY - 1, boxW + 2, rowStep + 2);
                if (this.selectedIndex == sel && !locked) {
                    drawFrame(graphics, image, cellX - (image.getWidth() / 3 >> 1),
                            rowY - (image.getHeight() >> 1), 3, phase);
                }
                int slotStep = (boxW - labelW) / 7;
                int starH = this.sprites[7].getHeight();
                int starX = cellX + labelW + (slotStep >> 1);
                int starY = rowY + (rowStep >> 1) + (rowStep & 1);
                if (sel < 3) {
                    int length = this.levelOrder[sel].length;
                    for (int k = 0; k < this.levelCompleted[sel]; ++k) {
                        drawFrame(graphics, this.sprites[7], starX, starY - (starH >> 1), 2, 1);
                        starX += slotStep;
                    }
                    if (this.selectedIndex == sel && !locked) {
                        int pulse = this.tickCounter >> 7 & 1;
                        drawFrame(graphics, this.sprites[7], starX, starY - (starH >> 1), 2,
                                pulse);
                        int nextX = starX + slotStep;
                        for (int k = this.levelCompleted[sel] + 1; k < length; ++k) {
                            drawFrame(graphics, this.sprites[7], nextX, starY - (starH >> 1), 2,
                                    0);
                            nextX += slotStep;
                        }
                    } else {
                        for (int k = this.levelCompleted[sel]; k < length; ++k) {
                            drawFrame(graphics, this.sprites[7], starX, starY - (starH >> 1), 2,
                                    0);
                            starX += slotStep;
                        }
                    }
                } else {
                    int pulse = 0;
                    int lockH = this.sprites[16].getHeight();
                    if (this.selectedIndex == sel) {
                        pulse = this.tickCounter >> 7 & 1;
                    }
                    if (pulse == 0) {
                        graphics.drawImage(this.sprites[16], starX, starY - (lockH >> 1), 20);
                    }
                }
                rowY += rowStep + rowGap;
            }
        }
        // The title names the highlighted row and is drawn last, over the rows.
        this.paintTitle(graphics, 22 + this.selectedIndex);
    }

    /**
     * Grand-total screen. A grid of five by seven cells cut from sprites[13] fills in as the total
     * grows. Cells that need at most the acknowledged total appear at once, and newer cells slide
     * up into place during the first second. The total text and the blinking cursor are drawn on
     * top.
     */
    private void paintGrandTotal(Graphics g) {
        this.paintBackdrop(g);
        this.paintTitle(g, 19);
        Image cells = this.sprites[13];
        Image box = this.sprites[11];
        Image lines = this.sprites[12];
        int total = this.bestScores[0] + this.bestScores[1] + this.bestScores[2]
                + this.bonusPoints;
        int width = box.getWidth();
        // Rows are spaced at two fifths of the lines image height below the box image.
        int rowGap = lines.getHeight() * 2 / 5;
        int boxH = box.getHeight() + 4 * rowGap + lines.getHeight();
        int boxX = (screenWidth >> 1) - (width >> 1);
        int boxY = headerHeight + ((screenHeight - headerHeight >> 1) - (boxH >> 1));
        g.drawImage(box, boxX, boxY, 20);
        g.setColor(-10461088);
        g.drawRect(boxX - 1, boxY - 1, width + 1, boxH + 1);
        g.setColor(-1710619);
        g.drawRect(boxX - 2, boxY - 2, width + 3, boxH + 3);
        g.setColor(-16777216);
        g.drawRect(boxX - 3, boxY - 3, width + 5, boxH + 5);
        int glyphW = cells.getWidth() / 7;
        int glyphH = cells.getHeight() / 5;
        // countA counts the cells for the current total and countB the cells already acknowledged,
        // both on a scale of 32.
        int countA = computeBar(total, 32);
        int countB = computeBar(this.totalScore, 32);
        int rowY = boxY + box.getHeight();
        for (int row = 0; row < 5; ++row) {
            int rowShift;
            // Even rows are shifted by half a cell, which staggers the grid.
            if ((row & 1) == 0) {
                rowShift = glyphW >> 1;
            } else {
                rowShift = 0;
            }
            for (int col = 0; col < 7; ++col) {
                byte glyph;
                if ((glyph = glyphMap[row][col]) != -1 && glyph < countA) {
                    if (glyph >= countB) {
                        int rise;
                        // Over the first 1000 ms after entering the state, new cells rise from
                        // fully hidden to fully shown, because tickCounter restarts in setState.
                        if (tickCounter < 1000) {
                            rise = glyphH - tickCounter * glyphH / 1000;
                        } else {
                            rise = 0;
                        }
                        int gx = boxX + col * glyphW + rowShift;
                        g.setClip(gx, rowY - glyphH + rise, glyphW, glyphH - rise);
                        g.drawImage(cells, gx - col * glyphW, rowY - row * glyphH - glyphH + rise,
                                20);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    } else {
                        int gx = boxX + col * glyphW + rowShift;
                        g.setClip(gx, rowY - glyphH, glyphW, glyphH);
                        g.drawImage(cells, gx - col * glyphW, rowY - row * glyphH - glyphH, 20);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
            }
            g.drawImage(lines, boxX, rowY, 20);
            rowY += rowGap;
        }
        g.setColor(-256);
        this.drawText(this.bonusText, screenWidth >> 1, boxY + box.getHeight() / 4,
                width * 5 / 7, g, true);
        this.paintCursorOverlay(g);
    }

    /**
     * Briefing and free-flow message background: animated backdrop with title 3.
     */
    private void paintMenu(Graphics graphics) {
        this.paintBackdrop(graphics);
        this.paintTitle(graphics, 3);
    }

    /**
     * Result box background: animated backdrop with title 9.
     */
    private void paintOptions(Graphics graphics) {
        this.paintBackdrop(graphics);
        this.paintTitle(graphics, 9);
    }

    /**
     * Background mesh in fixed point with 10 fractional bits: per-row colours, projected x and
     * resting y, a depth used as wave phase, and the animated y. Only the 7 by 7 corner of the 8
     * by 8 arrays is filled.
     */
    int[] topColors;
    int[] bottomColors;
    int[][] projX;
    int[][] projY;
    int[][] projDepth;
    int[][] projScreenY;

    /**
     * Builds the backdrop mesh. Two colour ramps diverge from one blue: topColors darkens and
     * bottomColors brightens row by row. A 7 by 7 grid of points is perspective-projected, with
     * later rows nearer and each row skewed slightly.
     */
    private void initProjection() {
        this.topColors = new int[7];
        this.bottomColors = new int[7];
        this.projX = new int[8][8];
        this.projY = new int[8][8];
        this.projDepth = new int[8][8];
        this.projScreenY = new int[8][8];
        int r1 = 98;
        int g1 = 154;
        int b1 = 206;
        int r2 = 98;
        int g2 = 154;
        int b2 = 206;
        int halfW = (screenWidth >> 1) * 1024;
        int spanX = screenWidth * 7 / 10 * 1024;
        int baseY = (screenHeight - screenWidth * 6 / 10) * 1024;
        for (int row = 0; row < 7; ++row) {
            // Row 0 gets 89,142,204 and 108,158,213, and row 6 gets 35,70,192 and 168,182,255, so
            // each channel stays within one byte.
            r1 += 10;
            g1 += 4;
            b1 += 7;
            r2 -= 9;
            g2 -= 12;
            b2 -= 2;
            this.topColors[row] = 0xFF000000 | (r2 << 16) | (g2 << 8) | b2;
            this.bottomColors[row] = 0xFF000000 | (r1 << 16) | (g1 << 8) | b1;
            for (int col = 0; col < 7; ++col) {
                // Divides by depth for perspective. On a 176-pixel-wide screen, row 0 column 0 has
                // dx = -3072 and dz = 8192, giving x = 125952 - 33792 = 92160, which is pixel 90.
                int dx = (-3 + col) * 1024 - row * 146;
                int dz = (8 - row) * 1024 - col * 146;
                this.projX[row][col] = spanX + dx * halfW / dz;
                this.projY[row][col] = baseY + 2560 * halfW / dz;
                // A quarter of the depth serves as the wave phase offset, so the wave travels
                // through the mesh.
                this.projDepth[row][col] = dz >> 2;
            }
        }
    }

    /**
     * Animates the mesh vertically. The phase is the clock in 2 ms units modulo 1024, giving a
     * 2048 ms cycle. Each point moves by up to 1/32 of its resting y, so a point at 130 pixels
     * swings about 4 pixels.
     */
    private void updateProjection() {
        int phase = 0x3FF & (int) (System.currentTimeMillis() >> 1);
        for (int row = 0; row < 7; ++row) {
            for (int col = 0; col < 7; ++col) {
                int amp = this.projY[row][col] >> 5;
                this.projScreenY[row][col] = this.projY[row][col]
                        + (sinTable(phase + this.projDepth[row][col]) * amp >> 10);
            }
        }
    }

    /**
     * Sine on a 1024-step circle scaled to ±1024. Phase 256 gives 1024, and higher phases wrap
     * through the mask.
     */
    private static int sinTable(int phase) {
        return (int) (1024.0 * Math.sin(2.0 * Math.PI * (float) (phase & 0x3FF) / 1024.0));
    }

    /**
     * Fills 6 by 6 quads of the mesh, each split into two triangles along its diagonal.
     * Coordinates are shifted down by 10 bits to pixels.
     */
    private void paintBackground(Graphics g) {
        for (int row = 0; row < 6; ++row) {
            for (int col = 0; col < 6; ++col) {
                int color;
                // The colours alternate in a checkerboard between the dark and light ramps of the
                // quad's row.
                if ((row & 1) == (col & 1)) {
                    color = this.topColors[row];
                } else {
                    color = this.bottomColors[row];
                }
                g.setColor(color);
                g.fillTriangle(this.projX[row][col] >> 10, this.projScreenY[row][col] >> 10,
                        this.projX[row][col + 1] >> 10, this.projScreenY[row][col + 1] >> 10,
                        this.projX[row + 1][col + 1] >> 10, this.projScreenY[row + 1][col + 1]
                                >> 10);
                g.fillTriangle(this.projX[row][col] >> 10, this.projScreenY[row][col] >> 10,
                        this.projX[row + 1][col + 1] >> 10, this.projScreenY[row + 1][col + 1]
                                >> 10,
                        this.projX[row + 1][col] >> 10, this.projScreenY[row + 1][col] >> 10);
            }
        }
    }

    static {
        // The four position pairs and the sprite resource list are fixed when the class loads.
        Chase3D.settingsChanged = false;
        positions = new int[][] { { 60, 59 }, { 61, 59 }, { 62, 59 }, { 58, 59 } };
        imageIndices = new int[] { 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
                23, 24, 25 };
    }

    /**
     * Creates the fixed-size score, star and side arrays. The stage tables are sized later by
     * loadLevelTables.
     */
    public Chase3D() {
        this.lastLanguage = -1;
        this.bonusTimer = 0;
        this.points = new int[4];
        this.previousPoints = new int[4];
        this.currentLevel = 0;
        this.starLimits = new int[3][4];
        this.bestStars = new int[3][4];
        this.bonusPoints = 0;
        this.levelCompleted = new int[3];
        this.levelOrder = new int[3][];
        this.bestScores = new int[3];
        this.messageLines = new String[32];
        this.messageTimer = 0;
        this.smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // -2 never equals a text id, so the first paintTitle call always loads its string.
        this.lastTitleKey = -2;
        this.hintTexts = new String[6];
        this.pendingAction = 0;
        this.errorText = "";
        this.letterSpacing = 0;
    }

    static {
        // Monospace bold and plain fonts at medium size (0), shared by drawText and showText.
        boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        glyphMap = new byte[][] { { 7, 26, 14, 5, 20, 18, -1 }, { 25, 11, 4, 9, 31, 0, 15 },
                { 29, 1, 8, 27, 12, 3, -1 }, { 6, 24, 17, 30, 10, 22, 19 },
                { 28, 23, 16, 2, 13, 21, -1 } };
    }
}
