/*
 * Runs the game as a numbered state machine. updateGame advances timers and handles the key flags
 * for the current state, and paintScreen draws the matching screen. enterState routes every change
 * through loading state 3, where initState prepares the target over five update calls. During a
 * race, events queued through the static queueEvent buffer are turned by processEvents into four
 * laneScores counters, HUD popups and goal checks. Level tables come from readLevelData, progress
 * lives in the "gamedata" store via loadProgress and saveProgress, and some screen changes wait in
 * pendingAction until flushPendingAction runs them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Uses soundPlayer, commandMenu, navigator, scoreBoard, playerInfo, pendingKey and the static
 * screen size from GameMIDlet, none of which are declared here; the GameListener side is covered
 * by getLaneMapping and formatValue near the end.
 */
public class Chase2D extends GameMIDlet implements GameListener {
    /**
     * Starts true in the static block and is cleared by the constructor for screens under 128
     * pixels high; paintRaceHud draws the coloured top message bar only while it is set.
     */
    private static boolean largeScreen;
    /**
     * Road scene of the race in progress. It is created in initState for state 2 and dropped
     * together with the static RoadScene.reset when a race ends or is abandoned, so code that can
     * run outside state 2 null-checks it.
     */
    private RoadScene chaseEngine;
    /**
     * Current screen number; the switches in updateGame, paintScreen and updateCommands all
     * dispatch on it.
     */
    private int state;
    /**
     * Saved by showPauseMenu just before the state becomes 15, so handleBack can return to the
     * screen that was interrupted.
     */
    private int previousState;
    /**
     * Target that loading state 3 switches to once initState has run its five steps for it.
     */
    private int nextState;
    /**
     * In state 3 this counts the preparation steps already done (0 to 5); paintScreen uses
     * stateTimer/5 as the loading-bar fraction.
     */
    private int stateTimer;
    /**
     * Milliseconds since the current screen was prepared, zeroed by every initState step; it
     * drives background scrolling, the 128 ms blink (elapsed >> 7 & 1), sprite frames and the
     * scoreboard tile slide.
     */
    private int elapsed;
    /**
     * Incremented each time lapTime passes 2000 ms, so it counts two-second periods since the
     * screen was prepared.
     */
    private int lapCount;
    private int lapTime;
    /**
     * Drives the results tally in state 8: each 750 ms slice counts up one of the four lanes, and
     * 3000 or more shows every lane in full.
     */
    private int resultAnimTime;
    /**
     * Race clock zeroed at race set-up; paintRaceHud shows the start sign frames while it is
     * between 0 and 4000 ms.
     */
    private int totalTime;
    /**
     * Counts down 5000 ms from the moment the level goal is met; while positive, paintRaceHud
     * blinks images[22].
     */
    private int bonusTimer;
    /**
     * Set once the goal is met in the level branch; while set, the action-6 key ends the race
     * early through queueEvent(0, 1).
     */
    private boolean bonusArmed;
    /**
     * Popup lifetime in ms (1000 when shown); paintRaceHud uses the remaining time both to lift
     * the popup and to blend displayed totals from their previous values.
     */
    private int popupTimer;
    private int popupValue;
    private int popupIcon;
    /**
     * When true, the popup's upper stop is one icon row lower, below the second HUD row used in
     * penalty mode.
     */
    private boolean popupRaised;
    /**
     * Accumulates update deltas; the race advances the road scene only once 20 ms have built up,
     * so the scene steps at least 20 ms at a time.
     */
    private int frameDelta;
    /**
     * Set whenever the road scene advanced; state 2 is painted only when it is set, and painting
     * clears it.
     */
    private boolean needsRedraw;
    /**
     * Four score counters indexed 0 to 3: event 2 adds to 0, event 1 to 1, events 6 and 8 to 2,
     * and event 5 to 3; the race score is their sum.
     */
    private int[] laneScores;
    /**
     * Copy of laneScores taken just before each gain, so the HUD can animate from the old figure
     * to the new one.
     */
    private int[] previousLaneScores;
    /**
     * Index into all per-level tables (levelTargets, levelRewards, levelCarClass, levelCleared);
     * chosen from levelUnlockOrder when a lane is confirmed in state 4.
     */
    private int selectedLevel;
    /**
     * Indexed [car class][stat]. readLevelData fills stats 0, 3 and 1, leaving stat 2 at zero, so
     * paintCarSelect skips that row; the cheat-code path copies these into bestStats.
     */
    private int[][] maxStats;
    /**
     * Same layout as maxStats. finishRace raises entries to a cleared level's reward (never lowers
     * them), and the values are passed to RoadScene.configure and saved with progress.
     */
    private int[][] bestStats;
    /**
     * sprintActive is set by event 4 and cleared by events 0 and 5. While it is set, the race loop
     * adds elapsed ms to sprintDistance, and sprintSpeed keeps the speed at the moment the sprint
     * began.
     */
    private boolean sprintActive;
    private int sprintDistance;
    private int sprintSpeed;
    /**
     * Set to 3000 by event 2 and reduced by each race step; paintRaceHud animates the boost image
     * while it is positive.
     */
    private int boostTimer;
    /**
     * -1 means idle. processEvents sets it to 1000 when the free-race total first passes
     * highScore, and the total then blinks until it runs out.
     */
    private int announceTimer;
    /**
     * Saved with progress and added to the three per-class best scores when scoreBoard slot 3 is
     * rebuilt; onResume adds one to it.
     */
    private int totalCoins;
    /**
     * Static race start timers. countdownTimer runs 2000 ms before the road scene takes keys;
     * goTimer is started by event 0 and ends the race through finishRace when it reaches zero.
     */
    private static int countdownTimer;
    private static int goTimer;
    /**
     * levelRequirements holds up to two 1-based level numbers per level that must be cleared
     * first, with 0 meaning no requirement; all these tables are sized from the level count in
     * readLevelData.
     */
    private int[][] levelRequirements;
    /**
     * Reward stat values per level at stat indices 0, 3 and 1, laid out like bestStats.
     */
    private int[][] levelRewards;
    private boolean[] levelCleared;
    /**
     * Per-level goals: index 0 for lane 2, 1 for lane 1, 2 for lane 3. A negative index 0 turns on
     * penaltyMode, with its magnitude passed as the penalty.
     */
    private int[][] levelTargets;
    /**
     * Car class of each level, stored as the data byte minus one.
     */
    private int[] levelCarClass;
    /**
     * How many levels of each of lanes 0 to 2 are done; it indexes levelUnlockOrder to find that
     * lane's next level.
     */
    private int[] levelProgress;
    /**
     * Level numbers of each lane in play order, stored in reverse lane order by readLevelData.
     */
    private int[][] levelUnlockOrder;
    /**
     * Which goal the level HUD shows: 0, 1 or 2 for the first positive target index, or 3 when no
     * target is positive.
     */
    private int raceType;
    /**
     * Slot 3 score captured at race set-up; paintScoreboard treats tiles above this score as newly
     * earned and slides them in.
     */
    private int overallScore;
    /**
     * Height reserved for the header bar; screens place their content below it.
     */
    private int topMargin;
    /**
     * penaltyMode replaces the lane-2 goal with a fixed 300 points; bonusMet records that lane 2
     * reached 300 during such a race.
     */
    private boolean penaltyMode;
    private boolean bonusMet;
    /**
     * Highlighted row in state 4, 0 to 3. Rows 0 to 2 are level lanes and row 3 is the
     * always-available scoreboard row; the row also picks the speaker portrait images[2 + lane].
     */
    private int selectedLane;
    /**
     * Key flags set by handleKeyPressed, read by updateGame and reset by clearKeys after each
     * state's update, so a press counts for one update only.
     */
    private boolean upPressed;
    private boolean downPressed;
    private boolean firePressed;
    /**
     * Bit n asks for image slot n; initState builds the mask at step 0 and loads the set bits,
     * releasing slots whose bits are clear.
     */
    private int imageMask;
    /**
     * 23 image slots, loaded lazily through the id table in initState; most painters read fixed
     * slots, so the loading masks must include those slots.
     */
    private Image[] images;
    /**
     * Gates the background and message-box painting; paintScreen sets it back to true after each
     * paint.
     */
    private boolean needsRepaint;
    /**
     * Wrapped lines of the race commentary; updateGame shows each line for 1000 ms, clears it, and
     * drops the array after the last one.
     */
    private String[] messageLines;
    private int messageLine;
    private int lineTimer;
    private boolean messageLocked;
    /**
     * Asks paintRaceHud to repaint the top bar and portrait; it is set when the commentary changes
     * and cleared once drawn.
     */
    private boolean hudDirty;
    /**
     * Height of the race top bar: an eighth of the screen height on screens at least 128 high,
     * otherwise 0.
     */
    private int hudOffset;
    private boolean messageBoxOpen;
    /**
     * Static; once the cheat sequence is entered it stops loadProgress, saveProgress and score
     * submission for the rest of the run.
     */
    private static boolean cheatUnlocked;
    /**
     * Set when command 2 is used in state 14; flushPendingAction then calls
     * GameContext.switchTo(2) instead of opening navigator screen 1.
     */
    private boolean pendingLevelStart;
    /**
     * Set when state 12 hands off through pendingAction 3; onResume checks it to award a coin and
     * clears it.
     */
    private boolean awaitingAd;
    /**
     * Best score of the current car class at race start; the free-race HUD counts down toward it.
     */
    private int highScore;
    private boolean warningShown;
    /**
     * Fixed queue of up to eight events filled by queueEvent; processEvents reads the events in
     * order and then empties the queue.
     */
    private static int[] eventTypes;
    private static int[] eventValues;
    private static int eventCount;
    /**
     * Stops a second event 0 in the same race from restarting goTimer or the final message.
     */
    private static boolean eventStarted;
    /**
     * Shift register holding the last eight key-code nibbles typed in state 17.
     */
    private static int cheatCode;
    private static Font boldFont;
    private static Font smallFont;
    /**
     * Splash sequence phase: -1 means not running, 0 is the white splash and 1 is the loading
     * picture. transitionDeadline is the time at which the phase ends, and skipRequested ends it
     * early on any key.
     */
    private int transitionState;
    private int transitionDeadline;
    private boolean skipRequested;
    private Image splashImage;
    private Image loadingImage;
    private Image loadingBackground;
    /**
     * Set by updateTransition so paintTransition draws exactly one frame per update.
     */
    private boolean splashDrawn;
    /**
     * Last text given to showMessage, kept so handleBack can reopen the box after the pause menu.
     */
    private String messageText;
    /**
     * Commentary texts for the free race: 0 to 2 are praise tiers picked by tierFor, 3 follows the
     * countdown, 4 the new-high-score notice and 5 the finish.
     */
    private String[] messageStrings;
    /**
     * Deferred action for flushPendingAction: 1 opens navigator screen 1 (or switches context), 2
     * opens navigator screen 2, and 3 switches context to 6; 0 means nothing.
     */
    private int pendingAction;
    private Image menuIcon;
    /**
     * Static soft-key commands created once in updateCommands; handleCommand compares them by
     * identity.
     */
    static Command[] commands;
    private boolean soundOn;
    /**
     * Extra pixels between digits in drawNumber; both the clip rectangle and the image offset
     * include it.
     */
    private int charSpacing;

    public Chase2D() {
        this.nextState = 0;
        this.stateTimer = 0;
        this.popupTimer = 0;
        this.popupValue = 0;
        this.popupIcon = 0;
        this.popupRaised = false;
        this.needsRedraw = true;
        this.selectedLevel = 0;
        this.maxStats = new int[3][4];
        this.bestStats = new int[3][4];
        this.sprintActive = false;
        this.sprintDistance = 0;
        this.sprintSpeed = 0;
        this.boostTimer = 0;
        // -1 marks the announcement as idle, which is different from 0 after a countdown finishes.
        this.announceTimer = -1;
        this.totalCoins = 0;
        this.levelRequirements = null;
        this.levelRewards = null;
        this.levelCleared = null;
        this.levelTargets = null;
        this.levelCarClass = null;
        // Only three progress counters exist because lane 3 has no levels; isLevelUnlocked returns
        // before indexing it.
        this.levelProgress = new int[3];
        this.levelUnlockOrder = new int[3][];
        this.overallScore = 0;
        this.penaltyMode = false;
        this.bonusMet = false;
        this.selectedLane = 0;
        this.upPressed = false;
        this.downPressed = false;
        this.firePressed = false;
        // Sized to the 23 entries of the image id table in initState.
        this.images = new Image[23];
        this.needsRepaint = true;
        this.lineTimer = 0;
        this.messageLocked = false;
        this.hudDirty = false;
        this.messageBoxOpen = false;
        this.pendingLevelStart = false;
        this.awaitingAd = false;
        this.warningShown = false;
        // -1 lets the first updateTransition call start the splash and set its deadline.
        this.transitionState = -1;
        this.transitionDeadline = -1;
        this.skipRequested = false;
        this.splashImage = null;
        this.loadingImage = null;
        this.loadingBackground = null;
        this.splashDrawn = false;
        // Starts as an empty string so handleBack can pass it to showMessage before any message
        // has been shown.
        this.messageText = new String();
        this.messageStrings = new String[6];
        this.pendingAction = 0;
        this.menuIcon = null;
        this.soundOn = true;
        this.charSpacing = 0;
        // The menu icon is loaded here rather than in initState because it is attached to command
        // 0 on most screens.
        this.menuIcon = AssetLoader.loadImage(2);
        // Example: a 176x208 screen gives hudOffset 208 >> 3 = 26; a 96-pixel-high screen gets 0
        // and also clears largeScreen, so no top bar is drawn.
        if (GameMIDlet.screenHeight >= 128) {
            this.hudOffset = GameMIDlet.screenHeight >> 3;
        } else {
            Chase2D.largeScreen = false;
            this.hudOffset = 0;
        }
        // Header height used by showMessage, paintHeader and most screen layouts.
        this.topMargin = 35;
    }

    protected final void resetGame() {
        // Starts in loading state 3 with target 1, so the first screen is prepared by initState
        // like any other.
        this.state = 3;
        this.stateTimer = 0;
        this.nextState = 1;
        // The level tables must be read before anything indexes levelCleared or levelUnlockOrder,
        // including loadProgress, which reads one byte per level.
        this.readLevelData(AssetLoader.openStream(41));
        // Slot 6 holds the scrolling background tile used by paintScrollingBackground.
        this.images[6] = AssetLoader.loadImage(14);
    }

    protected final void showPauseMenu() {
        // Music stops even when the menu is then refused by the checks below.
        this.soundPlayer.stop();
        // Refuses to pause when a menu or text dialog is already showing, or while a key is
        // pending.
        if (this.state == 15 || this.state == 10 || this.state == 14 || this.pendingKey != -1) {
            return;
        }
        // Also requires GameContext state 13 and no pending hand-off from state 12, and the next
        // check excludes GameContext phase 2.
        if (GameContext.getState() != 13 || this.awaitingAd) {
            return;
        }
        if (GameContext.getPhase() == 2) {
            return;
        }
        // In these states command 0 is taken off and stateTimer reset before the menu opens.
        if (this.state == 2 || this.state == 3 || this.state == 4 || this.state == 5 || this.state == 6 || this.state == 9 || this.state == 17 || this.state == 8) {
            this.commandMenu.removeCommand(Chase2D.commands[0]);
            this.stateTimer = 0;
        }
        // Saved before the state becomes 15 so handleBack can resume here.
        this.previousState = this.state;
        // A race gets three items (resume, restart and text 40) and other screens get two (resume
        // and text 40); handleBack maps the choices by these positions.
        if (this.state == 2) {
            Dialog.openMenu(3, null, AssetLoader.getText(37), 0, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
            Dialog.setItem(0, null, AssetLoader.getText(38), 0);
            Dialog.setItem(1, null, AssetLoader.getText(39), 0);
            Dialog.setItem(2, null, AssetLoader.getText(40), 0);
            this.navigator.open(0, 3, null);
        } else {
            Dialog.openMenu(2, null, AssetLoader.getText(37), 0, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
            Dialog.setItem(0, null, AssetLoader.getText(38), 0);
            Dialog.setItem(1, null, AssetLoader.getText(40), 0);
            this.navigator.open(0, 2, null);
        }
        // State 15 makes updateGame skip the timed race updates and sends keys to the navigator.
        this.state = 15;
        this.updateCommands();
        // Clears key flags so the key that opened the menu is not also read by the menu.
        this.clearKeys();
    }

    /**
     * Runs the pause menu choice. Choice 0 resumes the saved state. Choice 1 during a race
     * restarts it through enterState(2). Any other choice, which is item text 40 in both menu
     * layouts, drops the road scene and queues pendingAction 2.
     */
    private final void handleBack() {
        this.commandMenu.removeCommand(Chase2D.commands[1]);
        this.clearKeys();
        this.needsRepaint = true;
        if (GameContext.menuChoice == 0 || GameContext.menuChoice == 0) {
            // Resuming restores previousState directly, without a loading pass, so the screen's
            // prepared data stays as it was.
            this.state = this.previousState;
            // A message box open before the pause is rebuilt from messageText, because the menu
            // replaced the Dialog contents.
            if (this.messageBoxOpen) {
                this.showMessage(this.messageText);
            }
            if (this.state == 2) {
                // The race track uses music 37 plus the car class; other screens use 36.
                this.playMusic(37 + this.getCarClass());
            } else {
                this.playMusic(36);
            }
            this.needsRepaint = true;
            this.hudDirty = true;
            this.updateCommands();
            // resetTimer is inherited; it is called here, as in state 3, when the state changes
            // without going through initState.
            this.resetTimer();
        } else if (GameContext.menuChoice == 1 && this.previousState == 2) {
            this.enterState(2);
            this.playMusic(37 + this.getCarClass());
            this.updateCommands();
        } else {
            if (this.chaseEngine != null) {
                RoadScene.reset();
                this.chaseEngine = null;
            }
            // Leaving records 4 as the scoreboard's last state before the navigator screen opens.
            this.scoreBoard.lastState = 4;
            this.playMusic(36);
            // The screen change is deferred to flushPendingAction rather than made inside the key
            // handler.
            this.pendingAction = 2;
        }
        // Resyncs sound with setting 3, since it may have changed while the menu was open.
        this.updateSound();
    }

    protected final void loadProgress() {
        // After the cheat sequence, stored progress is neither read nor written.
        if (Chase2D.cheatUnlocked) {
            return;
        }
        try {
            // Record layout: three lane progress bytes, a coin int, three bytes per car class
            // (stats 0, 3, 1), then one byte per level where nonzero means cleared; it must stay
            // in step with saveProgress.
            final DataInputStream stream = GameContext.openInput("gamedata");
            this.levelProgress[0] = stream.readByte();
            this.levelProgress[1] = stream.readByte();
            this.levelProgress[2] = stream.readByte();
            this.totalCoins = stream.readInt();
            for (int i = 0; i < 3; ++i) {
                this.bestStats[i][0] = stream.readByte();
                this.bestStats[i][3] = stream.readByte();
                this.bestStats[i][1] = stream.readByte();
            }
            // The loop length comes from levelCleared, so readLevelData must have run and the
            // stored level count must match the current data.
            for (int i = 0; i < this.levelCleared.length; ++i) {
                if (stream.readByte() != 0) {
                    this.levelCleared[i] = true;
                } else {
                    this.levelCleared[i] = false;
                }
            }
            GameContext.closeStore();
        } catch (Exception ex) {}
    }

    protected final void saveProgress() {
        if (Chase2D.cheatUnlocked) {
            return;
        }
        try {
            // Writes fields in exactly the order loadProgress reads them; changing one side alone
            // shifts every later field.
            final DataOutputStream stream = GameContext.openOutput("gamedata");
            stream.writeByte(this.levelProgress[0]);
            stream.writeByte(this.levelProgress[1]);
            stream.writeByte(this.levelProgress[2]);
            stream.writeInt(this.totalCoins);
            for (int i = 0; i < 3; ++i) {
                stream.writeByte(this.bestStats[i][0]);
                stream.writeByte(this.bestStats[i][3]);
                stream.writeByte(this.bestStats[i][1]);
            }
            // Booleans are stored as one byte each, 1 for cleared.
            for (int i = 0; i < this.levelCleared.length; ++i) {
                if (this.levelCleared[i]) {
                    stream.writeByte(1);
                } else {
                    stream.writeByte(0);
                }
            }
            GameContext.closeStore();
        } catch (Exception ex) {}
    }

    protected final void loadImages() {
        // Only the three splash images are loaded here, and releaseImages drops them after the
        // sequence.
        this.splashImage = AssetLoader.loadImage(3);
        this.loadingImage = AssetLoader.loadImage(6);
        this.loadingBackground = AssetLoader.loadImage(5);
    }

    protected final void releaseImages() {
        this.splashImage = null;
        this.loadingImage = null;
        this.loadingBackground = null;
    }

    /**
     * Returns true while the splash sequence is running. The first call starts a 2000 ms white
     * splash; the next phase shows the loading picture for 5000 ms; and a key press ends either
     * phase early. When the last phase ends, transitionState goes back to -1 and false is
     * returned.
     */
    protected final boolean updateTransition(final int delta, final int now) {
        boolean active = true;
        if (this.transitionState == -1) {
            // Example: the first call at now = 10000 gives a deadline of 12000; once now passes
            // 12000, the second phase ends at 17000 unless a key ends it first.
            this.transitionDeadline = now + 2000;
            this.transitionState = 0;
            this.splashDrawn = true;
        }
        if (this.transitionState == 0) {
            if (this.transitionDeadline < now || this.skipRequested) {
                this.transitionDeadline = now + 5000;
                this.transitionState = 1;
                // The skip request is used up here, so one key press skips only one phase.
                this.skipRequested = false;
                // Menu music starts when the loading picture appears, not during the white splash.
                this.playMusic(36);
            }
            this.splashDrawn = true;
        }
        // A skip in phase 0 is cleared above, so it cannot also end phase 1 in the same call.
        if (this.transitionState == 1 && (this.transitionDeadline < now || this.skipRequested)) {
            this.transitionState = -1;
            active = false;
            this.skipRequested = false;
        }
        return active;
    }

    protected final void paintTransition(final Graphics graphics) {
        // Draws only after updateTransition has set splashDrawn, then clears it, giving one paint
        // per update.
        if (this.splashDrawn) {
            if (this.transitionState == 0) {
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                // -1 is an all-ones ARGB value, so the splash background is white.
                graphics.setColor(-1);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                if (this.splashImage != null) {
                    graphics.drawImage(this.splashImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 3);
                }
            } else if (this.transitionState == 1) {
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                // The blue fill and corner-anchored background are drawn only when both loading
                // images exist; otherwise the screen stays black.
                if (this.loadingImage != null && this.loadingBackground != null) {
                    graphics.setColor(6462158);
                    graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    // Anchor 40 is BOTTOM|RIGHT, so the background image sits in the lower-right
                    // corner.
                    graphics.drawImage(this.loadingBackground, GameMIDlet.screenWidth, GameMIDlet.screenHeight, 40);
                    graphics.drawImage(this.loadingImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 3);
                }
            }
            this.splashDrawn = false;
        }
    }

    private void playMusic(final int track) {
        // Plays only when setting 3 reads 0, the same test updateSound uses for sound being on.
        if (GameContext.getValue(3) == 0) {
            this.soundPlayer.stop();
            if (track == 36) {
                // -1 as the second argument is passed for both tracks; a track of -1 just stops
                // the music.
                this.soundPlayer.play(36, -1);
                return;
            }
            if (track != -1) {
                this.soundPlayer.play(track, -1);
            }
        }
    }

    /**
     * Parses the level data stream. It reads a level count and a car count, three stats per car,
     * three unlock-order lists (stored in reverse lane order), and for each level a skipped byte,
     * a car class byte, two requirement bytes, three reward bytes and three target ints.
     */
    private void readLevelData(final DataInputStream dataInputStream) {
        try {
            final byte levelCount = dataInputStream.readByte();
            final byte carCount = dataInputStream.readByte();
            for (int i = 0; i < carCount; ++i) {
                // Stats arrive in the order 0, 3, 1, the same order the progress record and the
                // level rewards use; stat 2 is never read.
                this.maxStats[i][0] = dataInputStream.readByte();
                this.maxStats[i][3] = dataInputStream.readByte();
                this.maxStats[i][1] = dataInputStream.readByte();
            }
            for (int i = 0; i < 3; ++i) {
                final byte orderLength = dataInputStream.readByte();
                // The first list read goes to lane 2 and the last to lane 0.
                this.levelUnlockOrder[2 - i] = new int[orderLength];
                for (int j = 0; j < orderLength; ++j) {
                    this.levelUnlockOrder[2 - i][j] = dataInputStream.readByte();
                }
            }
            // The level tables are created only after the lists are read, so a failure before this
            // point leaves them null.
            this.levelCleared = new boolean[levelCount];
            this.levelRequirements = new int[levelCount][2];
            this.levelRewards = new int[levelCount][4];
            this.levelTargets = new int[levelCount][4];
            this.levelCarClass = new int[levelCount];
            for (int i = 0; i < levelCount; ++i) {
                // This byte is read and ignored.
                dataInputStream.readByte();
                // Stored minus one, so data values 1 to 3 give car classes 0 to 2.
                this.levelCarClass[i] = dataInputStream.readByte() - 1;
                for (int k = 0; k < 2; ++k) {
                    this.levelRequirements[i][k] = dataInputStream.readByte();
                }
                this.levelRewards[i][0] = dataInputStream.readByte();
                this.levelRewards[i][3] = dataInputStream.readByte();
                this.levelRewards[i][1] = dataInputStream.readByte();
                for (int l = 0; l < 3; ++l) {
                    // Targets also arrive reversed: the first int goes to index 2 (lane 3's goal)
                    // and the last to index 0 (lane 2's goal, negative in penalty levels).
                    this.levelTargets[i][2 - l] = dataInputStream.readInt();
                }
            }
        } catch (Exception ex) {}
        try {
            dataInputStream.close();
        } catch (Exception ex) {}
    }

    /**
     * Starts a popup. value is the number shown, timer its life in ms, icon the frame of images[8]
     * beside it, and raised lowers the popup's upper stop by one icon row.
     */
    private void showPopup(final int value, final int timer, final int icon, final boolean raised) {
        this.popupTimer = timer;
        this.popupValue = value;
        this.popupIcon = icon;
        this.popupRaised = raised;
    }

    // Maps a score onto 0..max: the first 20% fill up to 4000, the rest up to 7000.
    private int computeProgress(final int value, final int max) {
        // Example with max 32: firstPart is 6 and rest 26. A score of 2000 gives 2000*6/4000 = 3;
        // a score of 5500 gives 6 + 1500*26/3000 = 19; anything over 7000 gives 32.
        final int firstPart = max * 20 / 100;
        final int rest = max - firstPart;
        if (value > 7000) {
            return max;
        }
        int result;
        if (value < 4000) {
            result = value * firstPart / 4000;
        } else {
            result = firstPart;
        }
        if (value >= 4000) {
            result += (value - 4000) * rest / 3000;
        }
        // Any positive score shows at least one unit. For example, 100 gives 100*6/4000 = 0, which
        // is raised to 1.
        if (result == 0 && value > 0) {
            result++;
        }
        return result;
    }

    /**
     * A lane is selectable when it has a next level whose requirements are all cleared. Lane 3,
     * the scoreboard row, always qualifies, and a lane whose order list is used up never does.
     */
    private boolean isLevelUnlocked(final int lane) {
        if (lane >= 3) {
            return true;
        }
        if (this.levelProgress[lane] >= this.levelUnlockOrder[lane].length) {
            return false;
        }
        // The lane's next level is the entry at its progress count in that lane's order list.
        final int level = this.levelUnlockOrder[lane][this.levelProgress[lane]];
        for (int i = 0; i < this.levelRequirements[level].length; ++i) {
            final int required;
            // Requirements are 1-based level numbers with 0 meaning none; for example, 5 requires
            // levelCleared[4].
            if ((required = this.levelRequirements[level][i]) != 0 && !this.levelCleared[required - 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the Dialog text box below the header and the speaker portrait, images[2 +
     * selectedLane]; updateGame then scrolls or closes it on key presses, and paintScreen draws it
     * through paintMessageBox.
     */
    private void showMessage(final String messageText) {
        this.messageBoxOpen = true;
        this.needsRepaint = true;
        this.messageText = messageText;
        final Image image = this.images[2 + this.selectedLane];
        // Example on a 176-wide screen of height 128 or more: margin 8, box x 8, width 160, and
        // the box starts 8 pixels below the header plus the portrait height, leaving an 8-pixel
        // bottom margin.
        final int margin = GameMIDlet.screenWidth * 5 / 100;
        int boxX;
        int boxY;
        int boxWidth;
        int boxHeight;
        // Screens under 128 high drop the vertical margins so the text keeps as much room as
        // possible.
        if (GameMIDlet.screenHeight < 128) {
            boxX = margin;
            boxY = this.topMargin + image.getHeight();
            boxWidth = GameMIDlet.screenWidth - (margin << 1);
            boxHeight = GameMIDlet.screenHeight - this.topMargin - image.getHeight();
        } else {
            boxX = margin;
            boxY = this.topMargin + margin + image.getHeight();
            boxWidth = GameMIDlet.screenWidth - (margin << 1);
            boxHeight = GameMIDlet.screenHeight - (margin << 1) - this.topMargin - image.getHeight();
        }
        // Frame colours in ARGB: opaque black, white and mid grey.
        final int[] colors = new int[3];
        colors[0] = -16777216;
        colors[1] = -1;
        colors[2] = -8421505;
        Dialog.setFrame(boxX, boxY, boxWidth, boxHeight, 0, 1, colors);
        Dialog.setText(messageText);
    }

    /**
     * Every screen change except a resume goes through loading state 3; nextState is the target,
     * and stateTimer restarts the five steps.
     */
    private void enterState(final int next) {
        this.state = 3;
        this.stateTimer = 0;
        this.nextState = next;
        // Commands are refreshed at once, so state 3 shows no soft keys while loading.
        this.updateCommands();
    }

    // Prepares a state in five steps; step 0 sets the image mask, every step loads five images.
    private void initState(final int target, final int step) {
        // These timers are zeroed on every step, so the target screen starts with elapsed near
        // zero.
        this.elapsed = 0;
        this.lapTime = 0;
        this.lapCount = 0;
        this.resultAnimTime = 0;
        this.needsRepaint = true;
        // Step 0 starts a fresh mask; each case below ORs in the slots its screen paints.
        if (step == 0) {
            this.imageMask = 0;
        }
        switch (target) {
            case 1: {
                if (step == 0) {
                    this.imageMask |= 0x40;
                }
                break;
            }
            case 2: {
                if (step == 0) {
                    // The road scene is created at step 0, and its own loadStage runs on each of
                    // the five steps below.
                    this.chaseEngine = new RoadScene();
                    final int carClass = this.getCarClass();
                    // The slot 3 total before the race, so the scoreboard can later tell which
                    // tiles are new.
                    this.overallScore = this.scoreBoard.getScore(3, 0)[0];
                    // Level branch: the first positive target picks raceType and the goal event id
                    // passed to configure; a negative index-0 target makes a penalty race needing
                    // 300 in lane 2.
                    if (GameContext.getValue(10) == 1) {
                        int goalEvent = -1;
                        int penaltyEvent = -1;
                        if (this.levelTargets[this.selectedLevel][0] > 0) {
                            this.raceType = 0;
                            goalEvent = 201;
                        } else if (this.levelTargets[this.selectedLevel][1] > 0) {
                            this.raceType = 1;
                            goalEvent = 1;
                        } else if (this.levelTargets[this.selectedLevel][2] > 0) {
                            this.raceType = 2;
                            goalEvent = 2;
                        } else {
                            this.raceType = 3;
                        }
                        int penalty;
                        if (this.levelTargets[this.selectedLevel][0] < 0) {
                            this.penaltyMode = true;
                            penalty = -this.levelTargets[this.selectedLevel][0];
                            penaltyEvent = 202;
                        } else {
                            this.penaltyMode = false;
                            penalty = 0;
                        }
                        this.bonusMet = false;
                        // bestStats are passed in the order stat 1, 3, 0 after the car class.
                        this.chaseEngine.configure(carClass, this.bestStats[carClass][1], this.bestStats[carClass][3], this.bestStats[carClass][0], this.penaltyMode, penalty, 0, goalEvent, penaltyEvent);
                    } else {
                        int penalty = 0;
                        boolean penalized;
                        // Free race: classes 1 and 2 are configured with a penalty of 106 and the
                        // hudOffset top inset; no goal event ids are used.
                        if (carClass != 1 && carClass != 2) {
                            penalized = false;
                        } else {
                            penalized = true;
                            if (carClass == 1) {
                                penalty = 106;
                            } else {
                                penalty = 106;
                            }
                        }
                        this.chaseEngine.configure(carClass, this.bestStats[carClass][1], this.bestStats[carClass][3], this.bestStats[carClass][0], penalized, penalty, this.hudOffset, -1, -1);
                        // Commentary texts 71 to 76 are loaded once per race into the six
                        // messageStrings slots.
                        this.messageStrings[0] = AssetLoader.getText(71);
                        this.messageStrings[1] = AssetLoader.getText(72);
                        this.messageStrings[2] = AssetLoader.getText(73);
                        this.messageStrings[3] = AssetLoader.getText(74);
                        this.messageStrings[4] = AssetLoader.getText(76);
                        this.messageStrings[5] = AssetLoader.getText(75);
                    }
                    this.laneScores = new int[4];
                    this.previousLaneScores = new int[4];
                    // The level branch loads the portrait of the selected lane; the free race
                    // loads the portrait of its car class.
                    if (GameContext.getValue(10) == 1) {
                        this.imageMask |= 1 << 2 + this.selectedLane;
                    } else {
                        this.imageMask |= 1 << 2 + carClass;
                    }
                    this.imageMask |= 0x438141;
                    this.hudDirty = true;
                    this.messageLines = null;
                    this.messageLine = 0;
                    // Race start: 2000 ms countdown, no finish timer, and all event, sprint, boost
                    // and announcement state reset.
                    Chase2D.countdownTimer = 2000;
                    Chase2D.goTimer = 0;
                    this.sprintActive = false;
                    this.warningShown = false;
                    this.boostTimer = 0;
                    this.totalTime = 0;
                    this.bonusTimer = 0;
                    Chase2D.eventCount = 0;
                    this.bonusArmed = false;
                    this.announceTimer = -1;
                    Chase2D.eventStarted = false;
                    // The free-race HUD counts down to this car class's best score.
                    this.highScore = this.scoreBoard.getScore(carClass, 0)[0];
                    // Nothing is painted until the first race update advances the scene.
                    this.needsRedraw = false;
                }
                this.chaseEngine.loadStage(step);
                break;
            }
            case 4: {
                if (step == 0) {
                    this.imageMask |= 0x41e7e;
                    break;
                }
                // At the last step, a locked highlighted lane moves to the first unlocked one;
                // lane 3 is always unlocked, so a lane is found.
                if (step == 4 && !this.isLevelUnlocked(this.selectedLane)) {
                    for (int i = 0; i < 4; ++i) {
                        if (this.isLevelUnlocked(i)) {
                            this.selectedLane = i;
                            break;
                        }
                    }
                }
                break;
            }
            case 5: {
                if (step == 0) {
                    this.imageMask |= 0x1c7c;
                    break;
                }
                if (step == 4) {
                    // Builds the briefing from pieces joined by the literal two-character sequence
                    // \p, then shows it as a message box.
                    String text = new String("");
                    if (GameContext.getValue(10) == 1) {
                        text += AssetLoader.getText(93 + this.selectedLevel);
                        text += "\\p";
                        if (this.selectedLevel < 3) {
                            // Levels 0 to 2 get an extra text, 90 plus the level.
                            text += AssetLoader.getText(90 + this.selectedLevel);
                            text += "\\p";
                        }
                        int goal = 0;
                        // The first positive target picks the wording; when none is positive, goal
                        // stays 0 and the index-0 target is shown.
                        for (int j = 0; j < 3; ++j) {
                            if (this.levelTargets[this.selectedLevel][j] > 0) {
                                goal = j;
                                break;
                            }
                        }
                        // In a penalty level the text formats also receive the fixed lane-2
                        // requirement of 300.
                        final boolean penalized = this.levelTargets[this.selectedLevel][0] < 0;
                        switch (goal) {
                            case 0: {
                                String target0 = new String("" + this.levelTargets[this.selectedLevel][0]);
                                text += AssetLoader.format(87, new String[] { target0 });
                                break;
                            }
                            case 1: {
                                String target1 = new String("" + this.levelTargets[this.selectedLevel][1]);
                                if (penalized) {
                                    String limit = new String("300");
                                    text += AssetLoader.format(89, new String[] { target1, limit });
                                    break;
                                }
                                text += AssetLoader.format(86, new String[] { target1 });
                                break;
                            }
                            case 2: {
                                String target2 = new String("" + this.levelTargets[this.selectedLevel][2]);
                                if (penalized) {
                                    String limit = new String("300");
                                    text += AssetLoader.format(88, new String[] { target2, limit });
                                    break;
                                }
                                text += AssetLoader.format(85, new String[] { target2 });
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        final int carClass;
                        // The free race shows text 77 or 79 for class 0, and 78 or 80 for the
                        // others, depending on whether particular levels are cleared.
                        if ((carClass = this.getCarClass()) == 0) {
                            if (this.levelCleared[17]) {
                                text += AssetLoader.getText(79);
                            } else {
                                text += AssetLoader.getText(77);
                            }
                        } else if (carClass == 2 && this.levelCleared[16] || carClass == 1 && this.levelCleared[11]) {
                            text += AssetLoader.getText(80);
                        } else {
                            text += AssetLoader.getText(78);
                        }
                    }
                    this.showMessage(text);
                }
                break;
            }
            case 6: {
                if (step == 0) {
                    this.imageMask |= 0x1c7c;
                    break;
                }
                if (step == 4) {
                    // Post-level message: text 57 once every level is cleared; otherwise text 56,
                    // 55 or 54 when the goal was met (level 0, no reward, with reward); otherwise
                    // text 53.
                    boolean allCleared = true;
                    for (int k = 0; k < this.levelCleared.length; ++k) {
                        if (!this.levelCleared[k]) {
                            allCleared = false;
                        }
                    }
                    if (allCleared) {
                        this.showMessage(AssetLoader.getText(57));
                        break;
                    }
                    boolean goalMet = false;
                    if (!this.penaltyMode) {
                        // The same goal test appears in finishRace and processEvents; the three
                        // copies must agree for the message to match the result.
                        if (this.laneScores[2] >= this.levelTargets[this.selectedLevel][0] && this.laneScores[3] >= this.levelTargets[this.selectedLevel][2] && this.laneScores[1] >= this.levelTargets[this.selectedLevel][1]) {
                            goalMet = true;
                        }
                    } else if (this.laneScores[2] >= 300 && this.laneScores[3] >= this.levelTargets[this.selectedLevel][2] && this.laneScores[1] >= this.levelTargets[this.selectedLevel][1]) {
                        goalMet = true;
                    }
                    if (goalMet) {
                        if (this.selectedLevel == 0) {
                            this.showMessage(AssetLoader.getText(56));
                            break;
                        }
                        if (this.levelRewards[this.selectedLevel][0] <= 0 && this.levelRewards[this.selectedLevel][1] <= 0 && this.levelRewards[this.selectedLevel][2] <= 0) {
                            this.showMessage(AssetLoader.getText(55));
                            break;
                        }
                        this.showMessage(AssetLoader.getText(54));
                        break;
                    }
                    this.showMessage(AssetLoader.getText(53));
                }
                break;
            }
            case 7: {
                if (step == 0) {
                    this.imageMask |= 0x1ffc;
                }
                break;
            }
            case 8: {
                if (step == 0) {
                    this.imageMask |= 0x81dfb;
                }
                break;
            }
            case 9:
            case 17: {
                if (step == 0) {
                    this.imageMask |= 0x7c7c;
                    break;
                }
                // The scoreboard screen shows text 69 when the slot 3 total captured at the last
                // race set-up is zero or less.
                if (step == 4 && this.overallScore <= 0) {
                    this.showMessage(AssetLoader.getText(69));
                }
                break;
            }
            case 10: {
                if (step == 0) {
                    this.imageMask |= 0x40;
                    break;
                }
                if (step == 4) {
                    // Text dialogs 58/59 and 62/63 open full screen here; updateCommands gives
                    // these states the two confirm and back commands.
                    Dialog.openText(null, AssetLoader.getText(58), 1, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
                    Dialog.setText(AssetLoader.getText(59));
                }
                break;
            }
            case 11: {
                if (step == 0) {
                    this.imageMask |= 0x1fc0;
                }
                break;
            }
            case 12: {
                if (step == 0) {
                    this.imageMask |= 0x1c7c;
                    break;
                }
                if (step == 4) {
                    this.showMessage(AssetLoader.getText(81));
                }
                break;
            }
            case 13: {
                if (step == 0) {
                    this.imageMask |= 0x1c7c;
                    break;
                }
                if (step == 4) {
                    this.showMessage(AssetLoader.getText(83));
                }
                break;
            }
            case 14: {
                if (step == 0) {
                    this.imageMask |= 0x40;
                    break;
                }
                if (step == 4) {
                    Dialog.openText(null, AssetLoader.getText(62), 1, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
                    Dialog.setText(AssetLoader.getText(63));
                }
                break;
            }
            case 16: {
                if (step == 0) {
                    // The credits screen needs its own portrait slot plus fixed slots for the
                    // sprites, header and background.
                    this.imageMask |= 0x40 | 1 << 2 + this.selectedLane | 0x100000 | 0x200000 | 0x400 | 0x800 | 0x1000;
                }
                break;
            }
            default:
                break;
        }
        // Slots not wanted by the new screen are released at step 0, before the new ones are
        // loaded.
        if (step == 0) {
            for (int l = 0; l < 23; ++l) {
                if ((this.imageMask & 1 << l) == 0) {
                    this.images[l] = null;
                }
            }
        }
        int first;
        int last;
        // Each step loads at most five slots: step s covers 5s to 5s+4, capped at 23. Step 4
        // therefore covers slots 20 to 22, and five steps cover all 23.
        if ((last = (first = 5 * step) + 5) > 23) {
            last = 23;
        }
        final int[] imageIds = { 7, 8, 9, 10, 11, 12, 14, 15, 16, 17, 19, 20, 21, 22, 23, 26, 27, 28, 13, 18, 24, 25, 29 };
        for (int index = first; index < last; ++index) {
            // Already-loaded slots are kept, so images shared between screens are not reloaded.
            if ((this.imageMask & 1 << index) != 0 && this.images[index] == null) {
                this.images[index] = AssetLoader.loadImage(imageIds[index]);
            }
        }
    }

    /**
     * Wraps commentary into lines that fit beside the portrait and restarts the one-second line
     * timer. Unless force is set, a new text is refused while lines are still showing and
     * messageLocked is set.
     */
    private void wrapMessage(final String text, final boolean force) {
        if (this.messageLines != null && this.messageLocked && !force) {
            return;
        }
        Image image;
        if (GameContext.getValue(10) == 1) {
            image = this.images[2 + this.selectedLane];
        } else {
            image = this.images[2 + this.getCarClass()];
        }
        final int height = image.getHeight();
        // Width left for text is the screen width minus the portrait height plus about a quarter
        // of it. For example, a 32-pixel portrait leaves screenWidth - 40.
        this.messageLines = Dialog.wrapText(text, GameMIDlet.screenWidth - (0 + (height + (height >> 3 << 1))), Chase2D.smallFont);
        this.lineTimer = 0;
        this.messageLine = 0;
        this.hudDirty = true;
    }

    /**
     * The level branch uses the selected level's class. Otherwise setting 11 values 3, 4 and 5 map
     * to classes 0, 1 and 2, and any other value gives 0.
     */
    private int getCarClass() {
        int carClass = 0;
        if (GameContext.getValue(10) == 1) {
            carClass = this.levelCarClass[this.selectedLevel];
        } else {
            switch (GameContext.getValue(11)) {
                case 3: {
                    carClass = 0;
                    break;
                }
                case 4: {
                    carClass = 1;
                    break;
                }
                case 5: {
                    carClass = 2;
                    break;
                }
                default:
                    break;
            }
        }
        return carClass;
    }

    /**
     * Ends a race: drops the scene, submits the summed lane score, then either applies the level
     * result and goes to state 6, or goes straight to results state 8.
     */
    private void finishRace() {
        RoadScene.reset();
        this.chaseEngine = null;
        final int carClass = this.getCarClass();
        // The race score is the sum of all four lane counters.
        final int[] raceScore = { this.laneScores[2] + this.laneScores[3] + this.laneScores[1] + this.laneScores[0] };
        if (GameContext.getValue(10) == 1) {
            if (!Chase2D.cheatUnlocked) {
                this.scoreBoard.submit(carClass, raceScore, null);
                // Slot 3 is rebuilt as the sum of the three per-class best scores plus totalCoins.
                // For example, bests of 900, 400 and 0 with 3 coins give 1303.
                this.scoreBoard.submit(3, new int[] { this.scoreBoard.getScore(0, 0)[0] + this.scoreBoard.getScore(1, 0)[0] + this.scoreBoard.getScore(2, 0)[0] + this.totalCoins }, null);
            }
            boolean goalMet = false;
            if (!this.penaltyMode) {
                if (this.laneScores[2] >= this.levelTargets[this.selectedLevel][0] && this.laneScores[3] >= this.levelTargets[this.selectedLevel][2] && this.laneScores[1] >= this.levelTargets[this.selectedLevel][1]) {
                    goalMet = true;
                }
            } else if (this.laneScores[2] >= 300 && this.laneScores[3] >= this.levelTargets[this.selectedLevel][2] && this.laneScores[1] >= this.levelTargets[this.selectedLevel][1]) {
                goalMet = true;
            }
            if (goalMet) {
                // A met goal marks the level cleared, raises each rewarded stat to at least the
                // reward value, and advances the selected lane's progress, which unlocks its next
                // level.
                this.levelCleared[this.selectedLevel] = true;
                if (this.levelRewards[this.selectedLevel][0] > this.bestStats[carClass][0]) {
                    this.bestStats[carClass][0] = this.levelRewards[this.selectedLevel][0];
                }
                if (this.levelRewards[this.selectedLevel][3] > this.bestStats[carClass][3]) {
                    this.bestStats[carClass][3] = this.levelRewards[this.selectedLevel][3];
                }
                if (this.levelRewards[this.selectedLevel][1] > this.bestStats[carClass][1]) {
                    this.bestStats[carClass][1] = this.levelRewards[this.selectedLevel][1];
                }
                ++this.levelProgress[this.selectedLane];
            }
            // Progress is saved whether or not the goal was met.
            this.saveProgress();
            this.enterState(6);
            return;
        }
        if (!Chase2D.cheatUnlocked) {
            this.scoreBoard.submit(carClass, raceScore, null);
            this.scoreBoard.submit(3, new int[] { this.scoreBoard.getScore(0, 0)[0] + this.scoreBoard.getScore(1, 0)[0] + this.scoreBoard.getScore(2, 0)[0] + this.totalCoins }, null);
        }
        this.saveProgress();
        this.enterState(8);
    }

    /**
     * Classes a gain against max: below 50% is 0, below 90% is 1, otherwise 2. With max 200, a
     * gain of 150 is tier 1 and 185 is tier 2.
     */
    private int tierFor(final int value, final int max) {
        final int half = max * 50 / 100;
        final int high = max * 90 / 100;
        if (value < half) {
            return 0;
        }
        if (value < high) {
            return 1;
        }
        return 2;
    }

    private void processEvents() {
        // Runs each event queued since the last update. Each scoring event first copies laneScores
        // into previousLaneScores so the HUD can animate the difference.
        for (int i = 0; i < Chase2D.eventCount; ++i) {
            switch (Chase2D.eventTypes[i]) {
                case 0: {
                    if (!Chase2D.eventStarted) {
                        // Event 0 starts the finish timer once per race: 500 ms when its value is
                        // nonzero (the early finish queued from the key handler), otherwise 2000
                        // ms.
                        if (Chase2D.eventValues[i] != 0) {
                            Chase2D.goTimer = 500;
                        } else {
                            Chase2D.goTimer = 2000;
                        }
                        if (GameContext.getValue(10) != 1) {
                            this.wrapMessage(this.messageStrings[5], true);
                        }
                        this.sprintActive = false;
                        Chase2D.eventStarted = true;
                    }
                    break;
                }
                case 1: {
                    // Gain scales with speed, 33333 being full speed, plus 0 to 3 taken from the
                    // clock. At full speed this gives 200 to 203; at half speed (16666) about 100.
                    final int gain = this.chaseEngine.getSpeed() * 200 / 33333 + (int)(System.currentTimeMillis() >> 7) % 4;
                    this.previousLaneScores[0] = this.laneScores[0];
                    this.previousLaneScores[2] = this.laneScores[2];
                    this.previousLaneScores[3] = this.laneScores[3];
                    this.previousLaneScores[1] = this.laneScores[1];
                    this.laneScores[1] += gain;
                    if (GameContext.getValue(10) == 1) {
                        if (this.raceType == 1) {
                            this.showPopup(gain, 1000, 1, false);
                        }
                        break;
                    }
                    // Free race only: praise tier picked from the gain against 200, shown as
                    // commentary with a popup.
                    final int tier = this.tierFor(gain, 200);
                    this.wrapMessage(this.messageStrings[0 + tier], false);
                    this.showPopup(gain, 1000, 1, false);
                    break;
                }
                case 2: {
                    // Same speed scaling as event 1 but with a top of 50; it also starts the 3000
                    // ms boost display.
                    final int gain = this.chaseEngine.getSpeed() * 50 / 33333 + (int)(System.currentTimeMillis() >> 7) % 4;
                    this.previousLaneScores[0] = this.laneScores[0];
                    this.previousLaneScores[2] = this.laneScores[2];
                    this.previousLaneScores[3] = this.laneScores[3];
                    this.previousLaneScores[1] = this.laneScores[1];
                    this.laneScores[0] += gain;
                    if (GameContext.getValue(10) != 1) {
                        this.showPopup(gain, 1000, 0, false);
                    }
                    this.boostTimer = 3000;
                    break;
                }
                case 4: {
                    this.sprintActive = true;
                    this.sprintDistance = 0;
                    // Sprint speed is fixed at the start; the distance is the time added by the
                    // race loop until event 5.
                    this.sprintSpeed = this.chaseEngine.getSpeed();
                    break;
                }
                case 5: {
                    this.sprintActive = false;
                    // Sprint score is (ms * 125 / 1000) * speed / 33333. For example, a 4000 ms
                    // sprint at full speed gives 500 plus the 0 to 3 jitter; tierFor then grades
                    // it against 375.
                    final int gain = this.sprintDistance * 125 / 1000 * this.sprintSpeed / 33333 + (int)(System.currentTimeMillis() >> 7) % 4;
                    this.previousLaneScores[0] = this.laneScores[0];
                    this.previousLaneScores[2] = this.laneScores[2];
                    this.previousLaneScores[3] = this.laneScores[3];
                    this.previousLaneScores[1] = this.laneScores[1];
                    this.laneScores[3] += gain;
                    if (GameContext.getValue(10) == 1) {
                        if (this.raceType == 2) {
                            this.showPopup(gain, 1000, 3, false);
                        }
                        break;
                    }
                    final int tier = this.tierFor(gain, 375);
                    this.wrapMessage(this.messageStrings[0 + tier], false);
                    this.showPopup(gain, 1000, 3, false);
                    break;
                }
                case 6: {
                    final int gain = this.chaseEngine.getSpeed() * 200 / 33333 + (int)(System.currentTimeMillis() >> 7) % 4;
                    this.previousLaneScores[0] = this.laneScores[0];
                    this.previousLaneScores[2] = this.laneScores[2];
                    this.previousLaneScores[3] = this.laneScores[3];
                    this.previousLaneScores[1] = this.laneScores[1];
                    this.laneScores[2] += gain;
                    if (GameContext.getValue(10) == 1) {
                        if (this.raceType == 0) {
                            this.showPopup(gain, 1000, 2, false);
                        }
                        break;
                    }
                    final int tier = this.tierFor(gain, 200);
                    this.wrapMessage(this.messageStrings[0 + tier], false);
                    this.showPopup(gain, 1000, 2, false);
                    break;
                }
                case 8: {
                    // Event 8 adds its own value plus jitter to lane 2; in the level branch,
                    // reaching 300 in lane 2 sets bonusMet for the penalty row.
                    final int gain = Chase2D.eventValues[i] + (int)(System.currentTimeMillis() >> 7) % 4;
                    this.previousLaneScores[0] = this.laneScores[0];
                    this.previousLaneScores[2] = this.laneScores[2];
                    this.previousLaneScores[3] = this.laneScores[3];
                    this.previousLaneScores[1] = this.laneScores[1];
                    this.laneScores[2] += gain;
                    if (GameContext.getValue(10) == 1) {
                        if (this.laneScores[2] >= 300) {
                            this.bonusMet = true;
                        }
                    } else {
                        this.wrapMessage(AssetLoader.getText(71 + this.tierFor(gain, 300)), false);
                    }
                    this.showPopup(gain, 1000, 2, true);
                    break;
                }
                default:
                    break;
            }
        }
        // Free race: the first time the running total passes the class's high score, text 4 is
        // forced in and the total blinks for 1000 ms.
        if (GameContext.getValue(10) != 1 && this.laneScores[0] + this.laneScores[1] + this.laneScores[3] + this.laneScores[2] > this.highScore && !this.warningShown) {
            this.wrapMessage(this.messageStrings[4], true);
            this.warningShown = true;
            this.announceTimer = 1000;
        }
        // Level branch: meeting the goal arms the early finish and shows the bonus image for 5000
        // ms; bonusArmed keeps this to once per race.
        if (GameContext.getValue(10) == 1 && !this.bonusArmed) {
            boolean goalMet = false;
            if (!this.penaltyMode) {
                if (this.laneScores[2] >= this.levelTargets[this.selectedLevel][0] && this.laneScores[3] >= this.levelTargets[this.selectedLevel][2] && this.laneScores[1] >= this.levelTargets[this.selectedLevel][1]) {
                    goalMet = true;
                }
            } else if (this.laneScores[2] >= 300 && this.laneScores[3] >= this.levelTargets[this.selectedLevel][2] && this.laneScores[1] >= this.levelTargets[this.selectedLevel][1]) {
                goalMet = true;
            }
            if (goalMet) {
                this.bonusArmed = true;
                this.bonusTimer = 5000;
            }
        }
        // The queue is emptied after processing, so up to eight new events can be queued before
        // the next update.
        Chase2D.eventCount = 0;
    }

    /**
     * Per-update driver. It advances shared timers, then (outside the pause menu) the commentary,
     * queued events and popup. It then handles keys for an open message box, and finally runs the
     * current state's logic and clears key flags where the state does.
     */
    public final void updateGame(final int delta, final int now) {
        this.frameDelta += delta;
        this.lapTime += delta;
        // lapTime is reset to 0 rather than reduced by 2000, so any overshoot is dropped.
        if (this.lapTime >= 2000) {
            this.lapTime = 0;
            ++this.lapCount;
        }
        this.elapsed += delta;
        this.totalTime += delta;
        if (this.announceTimer > 0) {
            this.announceTimer -= delta;
        }
        if (this.bonusTimer > 0) {
            this.bonusTimer -= delta;
        }
        // In the pause menu the commentary, events and popup are frozen.
        if (this.state != 15) {
            if (this.messageLines != null) {
                this.lineTimer += delta;
                if (this.lineTimer > 1000) {
                    this.lineTimer = 0;
                    ++this.messageLine;
                    // Each line is cleared once passed; after the last line the array is dropped,
                    // and hudDirty makes the bar repaint.
                    this.messageLines[this.messageLine - 1] = null;
                    if (this.messageLine >= this.messageLines.length) {
                        this.messageLine = 0;
                        this.messageLines = null;
                    }
                    this.hudDirty = true;
                }
            }
            if (Chase2D.eventCount > 0) {
                this.processEvents();
            }
            if (this.popupTimer > 0) {
                this.popupTimer -= delta;
                if (this.popupTimer < 0) {
                    this.popupTimer = 0;
                }
            }
        }
        // Fire and down scroll the box forward and close it once Dialog reports the end; up
        // scrolls back; with no key the Dialog still gets scroll(0).
        if (this.messageBoxOpen) {
            if (this.firePressed) {
                if (Dialog.isFinished()) {
                    Dialog.close();
                    this.messageBoxOpen = false;
                } else {
                    Dialog.scroll(1);
                }
            } else if (this.upPressed) {
                Dialog.scroll(-1);
            } else if (this.downPressed) {
                if (Dialog.isFinished()) {
                    Dialog.close();
                    this.messageBoxOpen = false;
                } else {
                    Dialog.scroll(1);
                }
            } else {
                Dialog.scroll(0);
            }
            // Keys are used up by the box here, so the state logic below does not also react to
            // them.
            this.clearKeys();
        }
        switch (this.state) {
            case 2: {
                // Once both start timers are done, the scene steps by the built-up delta in chunks
                // of 20 to 125 ms. For example, 15 ms frames step every second frame by 30 ms, and
                // a 400 ms stall steps by 125.
                if (Chase2D.countdownTimer <= 0 && Chase2D.goTimer <= 0) {
                    if (this.frameDelta >= 20) {
                        if (this.frameDelta > 125) {
                            this.frameDelta = 125;
                        }
                        if (this.boostTimer > 0) {
                            this.boostTimer -= this.frameDelta;
                        }
                        if (this.sprintActive) {
                            this.sprintDistance += this.frameDelta;
                        }
                        this.chaseEngine.advance(this.frameDelta);
                        this.needsRedraw = true;
                        this.frameDelta = 0;
                        // The free-running race returns here, skipping the key clearing at the end
                        // of the other states so held steering keeps working.
                        return;
                    }
                    break;
                }
                if (Chase2D.countdownTimer > 0) {
                    // The first countdown update plays the track and advances the scene once, so a
                    // first frame can be drawn.
                    if (Chase2D.countdownTimer == 2000) {
                        this.playMusic(37 + this.getCarClass());
                        this.chaseEngine.advance(delta);
                        this.needsRedraw = true;
                    }
                    Chase2D.countdownTimer -= delta;
                    if (Chase2D.countdownTimer <= 0) {
                        Chase2D.countdownTimer = 0;
                        // When the countdown reaches zero, the free race forces text 3 into the
                        // commentary.
                        if (GameContext.getValue(10) != 1) {
                            this.wrapMessage(this.messageStrings[3], true);
                        }
                    }
                }
                // While the finish timer runs, the scene still advances with the raw delta; at
                // zero the race ends and menu music returns.
                if (Chase2D.goTimer > 0) {
                    Chase2D.goTimer -= delta;
                    this.chaseEngine.advance(delta);
                    this.needsRedraw = true;
                    if (Chase2D.goTimer <= 0) {
                        Chase2D.goTimer = 0;
                        this.finishRace();
                        this.playMusic(36);
                        return;
                    }
                }
                break;
            }
            case 3: {
                // Runs initState for steps 0 to 4 on five updates, then switches to nextState on
                // the sixth.
                if (this.stateTimer < 5) {
                    this.initState(this.nextState, this.stateTimer);
                    ++this.stateTimer;
                } else {
                    this.resetTimer();
                    this.state = this.nextState;
                    this.updateCommands();
                }
                this.clearKeys();
                return;
            }
            case 4: {
                if (!this.messageBoxOpen) {
                    // Up moves to the nearest unlocked lane above, wrapping to the lowest unlocked
                    // lane below it; down does the reverse. Lane 3 is always unlocked, so a move
                    // usually lands somewhere.
                    if (this.upPressed) {
                        boolean found = false;
                        for (int i = this.selectedLane - 1; i >= 0; --i) {
                            if (this.isLevelUnlocked(i)) {
                                this.selectedLane = i;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            for (int j = 3; j > this.selectedLane; --j) {
                                if (this.isLevelUnlocked(j)) {
                                    this.selectedLane = j;
                                    break;
                                }
                            }
                        }
                    }
                    if (this.downPressed) {
                        boolean found = false;
                        for (int k = this.selectedLane + 1; k < 4; ++k) {
                            if (this.isLevelUnlocked(k)) {
                                this.selectedLane = k;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            for (int l = 0; l < this.selectedLane; ++l) {
                                if (this.isLevelUnlocked(l)) {
                                    this.selectedLane = l;
                                    break;
                                }
                            }
                        }
                    }
                    if (this.firePressed) {
                        final boolean levelUnlocked = this.isLevelUnlocked(this.selectedLane);
                        boolean anyUnlocked = false;
                        for (int lane = 0; lane < 4; ++lane) {
                            if (this.isLevelUnlocked(lane)) {
                                anyUnlocked = true;
                                break;
                            }
                        }
                        // With no unlocked lane, the game goes back through pendingAction 2.
                        if (!anyUnlocked) {
                            if (this.chaseEngine != null) {
                                RoadScene.reset();
                                this.chaseEngine = null;
                            }
                            this.playMusic(36);
                            this.pendingAction = 2;
                        } else if (levelUnlocked) {
                            // Lane 3 formats text 84 with the slot 3 score into playerInfo.message
                            // and goes to state 12; other lanes pick their next level and go to
                            // the briefing.
                            if (this.selectedLane == 3) {
                                final int[] score = this.scoreBoard.getScore(3, 0);
                                final String scoreText = new String("" + score[0]);
                                this.playerInfo.message = AssetLoader.format(84, new String[] { scoreText });
                                this.enterState(12);
                            } else {
                                this.selectedLevel = this.levelUnlockOrder[this.selectedLane][this.levelProgress[this.selectedLane]];
                                this.enterState(5);
                            }
                        }
                    }
                }
                this.clearKeys();
                return;
            }
            case 5: {
                if (!this.messageBoxOpen) {
                    // The briefing leaves for the stats screen as soon as its message box is
                    // closed.
                    this.enterState(7);
                }
                this.clearKeys();
                return;
            }
            case 6: {
                if (!this.messageBoxOpen) {
                    boolean hasReward = false;
                    // A level has a reward when any of stats 0, 3 or 1 is positive in its reward
                    // row.
                    if (this.levelRewards[this.selectedLevel][0] > 0 || this.levelRewards[this.selectedLevel][3] > 0 || this.levelRewards[this.selectedLevel][1] > 0) {
                        hasReward = true;
                    }
                    boolean allCleared = true;
                    for (int i = 0; i < this.levelCleared.length; ++i) {
                        if (!this.levelCleared[i]) {
                            allCleared = false;
                        }
                    }
                    // After closing the message: with every level cleared the game goes to credits
                    // (16), with a cleared rewarding level to the upgrade screen (11), otherwise
                    // to results (8).
                    if (allCleared) {
                        this.enterState(16);
                    } else if (this.levelCleared[this.selectedLevel] && hasReward) {
                        this.enterState(11);
                    } else {
                        this.enterState(8);
                    }
                }
                this.clearKeys();
                return;
            }
            case 7: {
                if (!this.messageBoxOpen && this.firePressed) {
                    this.enterState(2);
                }
                this.clearKeys();
                return;
            }
            case 8: {
                this.resultAnimTime += delta;
                // Each 750 ms slice counts one lane up; a lane with nothing skips to the next
                // slice at once. For example, with laneScores[0] zero the tally jumps straight to
                // 750.
                switch (this.resultAnimTime / 750) {
                    case 0: {
                        if (this.laneScores[0] <= 0) {
                            this.resultAnimTime = 750;
                        }
                        break;
                    }
                    case 1: {
                        if (this.laneScores[1] <= 0) {
                            this.resultAnimTime = 1500;
                        }
                        break;
                    }
                    case 2: {
                        if (this.laneScores[2] <= 0) {
                            this.resultAnimTime = 2250;
                        }
                        break;
                    }
                    case 3: {
                        if (this.laneScores[3] <= 0) {
                            this.resultAnimTime = 3000;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (this.firePressed) {
                    // The first fire press finishes the tally; the next one leaves for the
                    // scoreboard (level branch) or text state 10.
                    if (this.resultAnimTime < 3000) {
                        this.resultAnimTime = 3000;
                    } else if (GameContext.getValue(10) == 1) {
                        this.enterState(9);
                    } else {
                        this.enterState(10);
                    }
                }
                this.clearKeys();
                return;
            }
            case 9:
            case 17: {
                if (!this.messageBoxOpen && this.firePressed) {
                    // The level branch returns to lane select until every level is cleared;
                    // otherwise the game leaves through pendingAction 1.
                    if (GameContext.getValue(10) == 1) {
                        boolean allCleared = true;
                        for (int i = 0; i < this.levelCleared.length; ++i) {
                            if (!this.levelCleared[i]) {
                                allCleared = false;
                            }
                        }
                        if (allCleared) {
                            this.pendingAction = 1;
                        } else {
                            this.enterState(4);
                        }
                    } else {
                        this.pendingAction = 1;
                    }
                }
                this.clearKeys();
                return;
            }
            case 10: {
                Dialog.scroll(0);
                this.clearKeys();
                return;
            }
            case 11: {
                if (this.firePressed) {
                    this.enterState(8);
                }
                this.clearKeys();
                return;
            }
            case 12: {
                if (!this.messageBoxOpen) {
                    // Queues lane select, then hands off through pendingAction 3; onResume later
                    // checks awaitingAd to finish this.
                    this.enterState(4);
                    this.awaitingAd = true;
                    this.soundPlayer.stop();
                    this.pendingAction = 3;
                }
                this.clearKeys();
                return;
            }
            case 13: {
                if (!this.messageBoxOpen) {
                    this.enterState(9);
                }
                this.clearKeys();
                return;
            }
            case 14: {
                Dialog.scroll(0);
                this.clearKeys();
                return;
            }
            case 15: {
                Dialog.scroll(0);
                // The pause menu lets the navigator animate; choices come through handleKeyPressed
                // and handleCommand.
                this.navigator.update(delta, now);
                this.clearKeys();
                return;
            }
            case 16: {
                if (this.firePressed) {
                    this.enterState(11);
                }
                this.clearKeys();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads setting 3 (0 means on), stops the player when off, and restarts the menu track when
     * sound was just turned on outside GameContext state 13.
     */
    protected final void updateSound() {
        final boolean wasOn = this.soundOn;
        if (GameContext.getValue(3) == 0) {
            this.soundOn = true;
        } else {
            this.soundOn = false;
        }
        if (!this.soundOn) {
            this.soundPlayer.stop();
        }
        this.soundPlayer.setEnabled(this.soundOn);
        if (!wasOn && this.soundOn && GameContext.getState() != 13) {
            this.soundPlayer.play(36, -1);
        }
    }

    /**
     * Called when GameContext hands control back. State 10 wipes all progress and saves it; state
     * 13 either starts a new game or finishes the state 12 hand-off; state 15 goes to the
     * scoreboard.
     */
    public final void onResume() {
        this.messageBoxOpen = false;
        this.firePressed = false;
        this.needsRepaint = true;
        switch (GameContext.getState()) {
            case 10: {
                // Every level is reset to uncleared with the same count; lane progress, scores and
                // stats are zeroed before the empty record is saved.
                this.levelCleared = new boolean[this.levelCleared.length];
                this.selectedLevel = 0;
                if (this.levelProgress != null) {
                    this.levelProgress[0] = 0;
                    this.levelProgress[1] = 0;
                    this.levelProgress[2] = 0;
                }
                this.laneScores = new int[4];
                this.bestStats = new int[3][4];
                this.saveProgress();
                break;
            }
            case 13: {
                // Setting 8 not yet 1 means a new start: the level branch briefs level 0 in the
                // lane whose order contains it, or goes to lane select if level 0 is already
                // cleared.
                if (GameContext.getValue(8) != 1) {
                    if (GameContext.getValue(10) == 1) {
                        if (!this.levelCleared[0]) {
                            for (int i = 0; i < 3; ++i) {
                                for (int j = 0; j < this.levelUnlockOrder[i].length; ++j) {
                                    if (this.levelUnlockOrder[i][j] == 0) {
                                        this.selectedLane = i;
                                        break;
                                    }
                                }
                            }
                            this.enterState(5);
                            break;
                        }
                        this.enterState(4);
                        break;
                    }
                    this.enterState(5);
                    break;
                }
                if (this.awaitingAd) {
                    this.playMusic(36);
                    this.awaitingAd = false;
                    // When playerInfo allows it, one coin is added, slot 3 is rebuilt with the new
                    // count, and state 13 shows its message; otherwise the game returns to lane
                    // select.
                    if (this.playerInfo.canAfford()) {
                        ++this.totalCoins;
                        this.scoreBoard.submit(3, new int[] { this.scoreBoard.getScore(0, 0)[0] + this.scoreBoard.getScore(1, 0)[0] + this.scoreBoard.getScore(2, 0)[0] + this.totalCoins }, null);
                        this.enterState(13);
                        break;
                    }
                    this.enterState(4);
                }
                break;
            }
            case 15: {
                this.enterState(17);
                break;
            }
            default:
                break;
        }
        // After a reset, state 17 is set directly, skipping loading, with pendingAction 1 queued;
        // any other context clears the pending action.
        if (GameContext.getState() == 10) {
            this.pendingAction = 1;
            this.state = 17;
        } else {
            this.pendingAction = 0;
        }
        this.updateCommands();
    }

    /**
     * Carries out the action deferred by pendingAction and clears it, so each request runs once.
     */
    public final void flushPendingAction() {
        switch (this.pendingAction) {
            case 1: {
                this.commandMenu.removeCommand(Chase2D.commands[0]);
                if (this.pendingLevelStart) {
                    GameContext.switchTo(2);
                    this.pendingLevelStart = false;
                    break;
                }
                this.navigator.openScreen(1);
                break;
            }
            case 2: {
                this.commandMenu.removeCommand(Chase2D.commands[0]);
                this.navigator.openScreen(2);
                break;
            }
            case 3: {
                // Setting 8 is set to 1 and the current context state is kept in playerInfo before
                // switching to context 6; onResume reads both on return.
                GameContext.setValue(8, 1);
                this.playerInfo.state = GameContext.getState();
                GameContext.switchTo(6);
                break;
            }
            default:
                break;
        }
        this.pendingAction = 0;
    }

    final void updateCommands() {
        // The five commands are built once and shared through the static array; handleCommand
        // tells them apart by reference.
        if (Chase2D.commands == null) {
            Chase2D.commands = new Command[5];
            Chase2D.commands[0] = new Command("", Command.BACK, 1);
            Chase2D.commands[1] = new Command(AssetLoader.getText(8), Command.OK, 1);
            Chase2D.commands[2] = new Command(AssetLoader.getText(13), Command.OK, 1);
            Chase2D.commands[3] = new Command(AssetLoader.getText(14), Command.BACK, 1);
            Chase2D.commands[4] = new Command(AssetLoader.getText(9), Command.OK, 1);
        }
        // All five are removed first, so each state ends up with only its own commands.
        for (int i = 0; i < 5; ++i) {
            this.commandMenu.removeCommand(Chase2D.commands[i]);
        }
        switch (this.state) {
            // Loading and scoreboard state 17 show no commands; text states 10 and 14 show confirm
            // and back; the pause menu shows select; every other state shows command 0 with
            // menuIcon.
            case 3:
            case 17: {
                return;
            }
            case 10:
            case 14: {
                this.commandMenu.addCommand(Chase2D.commands[2], null);
                this.commandMenu.addCommand(Chase2D.commands[3], null);
                return;
            }
            case 15: {
                this.commandMenu.addCommand(Chase2D.commands[1], null);
                return;
            }
            default: {
                this.commandMenu.addCommand(Chase2D.commands[0], this.menuIcon);
                return;
            }
        }
    }

    // Draws the message box with the speaker's portrait and a speech-bubble tail.
    private void paintMessageBox(final Graphics graphics) {
        // The portrait sits centered above the panel, with its bottom edge slightly overlapping
        // the top.
        Image image;
        if (GameContext.getValue(10) == 1) {
            image = this.images[2 + this.selectedLane];
        } else {
            image = this.images[2 + this.getCarClass()];
        }
        // The tail is a quarter of the portrait height, grown upward from just inside the panel's
        // top edge.
        final int tail = image.getHeight() >> 2;
        final int centerX = Dialog.panelX + (Dialog.panelWidth >> 1);
        final int tailBottom = Dialog.panelY + 1;
        final int tailTop = tailBottom - tail;
        final int tailX = centerX + (tail >> 1);
        // The black shadow is offset by half of the panel's left margin.
        final int shadow = Dialog.panelX >> 1;
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.drawImage(image, centerX, Dialog.panelY - (tail >> 2) + 0, 33);
        graphics.setColor(-16777216);
        graphics.fillRoundRect(Dialog.panelX + shadow, Dialog.panelY + shadow, Dialog.panelWidth, Dialog.panelHeight, 30, 30);
        graphics.setColor(-8421505);
        graphics.fillRoundRect(Dialog.panelX, Dialog.panelY, Dialog.panelWidth, Dialog.panelHeight, 30, 30);
        graphics.setColor(-1);
        graphics.fillRoundRect(Dialog.panelX + 1, Dialog.panelY + 1, Dialog.panelWidth - 2, Dialog.panelHeight - 2, 30, 30);
        int rowWidth = 1;
        // The white tail is built from 2-pixel rows, each one pixel wider; for example, a 12-pixel
        // tail is six rows, 1 to 6 pixels wide.
        for (int y = tailTop; y < tailBottom; y += 2) {
            graphics.fillRect(tailX, y, rowWidth, 2);
            ++rowWidth;
        }
        graphics.setColor(-8421505);
        // The grey outline covers the tail's left edge and the diagonal along its right edge.
        graphics.fillRect(tailX - 1, tailTop - 1, 1, tail + 1);
        graphics.drawLine(tailX - 1, tailTop - 1, tailX + (tail >> 1), tailTop + (tail - 1));
        Dialog.paint(graphics);
        Dialog.scroll(0);
    }

    /**
     * Draws the race overlay over the road scene. The free race has a top commentary bar and a
     * count toward the high score; the level branch has a goal counter and an optional penalty
     * row. Both then draw the speed bar, boost animation, rising popup, sprint score, start sign
     * and bonus image.
     */
    private void paintRaceHud(final Graphics graphics) {
        final Image icons = this.images[8];
        final Image speedBar = this.images[15];
        final Image boostImage = this.images[16];
        int barHeight;
        if (Chase2D.largeScreen) {
            barHeight = this.hudOffset;
        } else {
            barHeight = 0;
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        final int iconWidth = icons.getWidth() / 5;
        final int iconHeight = icons.getHeight();
        // Digit width is a tenth of the digit strip images[0], which holds 0 to 9 side by side.
        final int digitWidth = this.images[0].getWidth() / 10;
        if (GameContext.getValue(10) != 1) {
            final int carClass = this.getCarClass();
            int barColor = 0;
            int textColor = 0;
            // Bar and text colours follow the car class.
            switch (carClass) {
                case 0: {
                    barColor = -2835906;
                    textColor = -9543392;
                    break;
                }
                case 1: {
                    barColor = -12415623;
                    textColor = -9640507;
                    break;
                }
                case 2: {
                    barColor = -3331245;
                    textColor = -19770;
                    break;
                }
                default:
                    break;
            }
            final Image portrait = this.images[2 + carClass];
            // The bar and portrait are repainted only when hudDirty is set, and only on large
            // screens.
            if (Chase2D.largeScreen && this.hudDirty) {
                if (this.messageLines != null) {
                    final int width = portrait.getWidth();
                    final int textLeft = 0 + ((width >> 1) + (width >> 2));
                    graphics.setColor(barColor);
                    graphics.fillRect(0, 0, GameMIDlet.screenWidth, barHeight);
                    graphics.setColor(textColor);
                    // Text is centered in the space right of the portrait, about three quarters of
                    // the portrait width; long lines scroll through drawText.
                    this.drawText(this.messageLines[this.messageLine], (GameMIDlet.screenWidth >> 1) + (textLeft >> 1), barHeight >> 1, GameMIDlet.screenWidth - textLeft, graphics, false);
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, barHeight - 1, GameMIDlet.screenWidth, 1);
                } else {
                    graphics.setColor(barColor);
                    graphics.fillRect(0, 0, GameMIDlet.screenWidth, barHeight);
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, barHeight - 1, GameMIDlet.screenWidth, 1);
                }
                final int width = portrait.getWidth();
                final int portraitWidth = (width >> 1) + (width >> 2);
                // The portrait area is clipped to three quarters of the portrait's width and
                // filled black first, so the image is cropped to that slot.
                graphics.setClip(0, 0, portraitWidth, barHeight - 1);
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, portraitWidth + 1, barHeight);
                graphics.drawImage(portrait, portraitWidth >> 1, barHeight >> 1, 3);
                this.hudDirty = false;
            }
            final int previousTotal = this.previousLaneScores[1] + this.previousLaneScores[2] + this.previousLaneScores[3] + this.previousLaneScores[0];
            int total = this.laneScores[1] + this.laneScores[2] + this.laneScores[3] + this.laneScores[0];
            // remaining is the gap to the class's high score. While a popup runs, it is blended
            // back toward its previous value: 400 now, 500 before, with 750 ms left, shows 400 +
            // 100*750/1000 = 475.
            int remaining = this.highScore - total;
            final int previousRemaining = this.highScore - previousTotal;
            final int scoreY = barHeight + (GameMIDlet.screenHeight >> 5);
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (this.announceTimer > 0) {
                // During the announcement the total blinks every 128 ms.
                if ((this.announceTimer >> 7 & 1) == 0) {
                    this.drawNumber(graphics, new StringBuffer().append("").append(total).toString(), GameMIDlet.screenWidth >> 2, scoreY, 20, 0);
                }
            } else if (remaining > 0) {
                if (this.popupTimer > 0) {
                    remaining += (previousRemaining - remaining) * this.popupTimer / 1000;
                }
                this.drawNumber(graphics, new StringBuffer().append("").append(remaining).toString(), GameMIDlet.screenWidth >> 2, scoreY, 20, 0);
            } else {
                if (this.popupTimer > 0) {
                    total -= (total - previousTotal) * this.popupTimer / 1000;
                }
                this.drawNumber(graphics, new StringBuffer().append("").append(total).toString(), GameMIDlet.screenWidth >> 2, scoreY, 20, 0);
            }
        } else {
            final int left = GameMIDlet.screenWidth >> 6;
            final int top = GameMIDlet.screenHeight >> 5;
            int remaining = 0;
            int previousRemaining = 0;
            int icon = 0;
            int lane = 0;
            // The level counter shows what is left of the goal chosen by raceType; type 3, with no
            // positive target, shows lane 2 against target 0.
            switch (this.raceType) {
                case 0: {
                    remaining = this.levelTargets[this.selectedLevel][0] - this.laneScores[2];
                    previousRemaining = this.levelTargets[this.selectedLevel][0] - this.previousLaneScores[2];
                    icon = 2;
                    lane = 2;
                    break;
                }
                case 1: {
                    remaining = this.levelTargets[this.selectedLevel][1] - this.laneScores[1];
                    previousRemaining = this.levelTargets[this.selectedLevel][1] - this.previousLaneScores[1];
                    icon = 1;
                    lane = 1;
                    break;
                }
                case 2: {
                    remaining = this.levelTargets[this.selectedLevel][2] - this.laneScores[3];
                    previousRemaining = this.levelTargets[this.selectedLevel][2] - this.previousLaneScores[3];
                    icon = 3;
                    lane = 3;
                    break;
                }
                case 3: {
                    remaining = this.levelTargets[this.selectedLevel][0] - this.laneScores[2];
                    previousRemaining = this.levelTargets[this.selectedLevel][0] - this.previousLaneScores[2];
                    icon = 2;
                    lane = 2;
                    break;
                }
                default:
                    break;
            }
            this.drawClippedImage(graphics, this.images[8], left, top, 5, icon);
            // Frame 4 of the icon strip (the tick) replaces the number once nothing remains and no
            // popup is still counting down.
            if (remaining <= 0 && (previousRemaining <= 0 || this.popupTimer <= 0)) {
                this.drawClippedImage(graphics, this.images[8], iconWidth + digitWidth, top, 5, 4);
            } else {
                // Only the lane whose icon the popup shows gets the blend, so unrelated gains do
                // not animate this counter.
                if (lane == this.popupIcon && this.popupTimer > 0) {
                    remaining += (previousRemaining - remaining) * this.popupTimer / 1000;
                }
                if (remaining > 0) {
                    this.drawNumber(graphics, new StringBuffer().append("").append(remaining).toString(), iconWidth + digitWidth * 4, top, 24, 0);
                } else {
                    this.drawClippedImage(graphics, this.images[8], iconWidth + digitWidth, top, 5, 4);
                }
            }
            // Penalty races add a second row counting down to 300 in lane 2, or a tick once
            // bonusMet is set.
            if (this.penaltyMode && this.raceType != 3) {
                final int rowY = top + this.images[8].getHeight();
                this.drawClippedImage(graphics, this.images[8], left, rowY, 5, 2);
                if (this.bonusMet) {
                    this.drawClippedImage(graphics, this.images[8], iconWidth + digitWidth, rowY, 5, 4);
                } else {
                    final int bonusRemaining = 300 - this.laneScores[2];
                    this.drawNumber(graphics, new StringBuffer().append("").append(bonusRemaining).toString(), iconWidth + digitWidth * 4, rowY, 24, 0);
                }
            }
        }
        final int barWidth = speedBar.getWidth();
        final int halfHeight = speedBar.getHeight() >> 1;
        final int barX = GameMIDlet.screenWidth - barWidth - (GameMIDlet.screenWidth >> 5);
        int barY;
        if (GameContext.getValue(10) == 1) {
            barY = GameMIDlet.screenHeight >> 5;
        } else {
            barY = barHeight + (GameMIDlet.screenHeight >> 5);
        }
        // The speed bar image holds an empty and a full version stacked; the full half is clipped
        // to speed/33333 of the width. For example, a 60-pixel bar at speed 16666 fills 29 pixels.
        final int filled = barWidth * this.chaseEngine.getSpeed() / 33333;
        graphics.setClip(barX, barY + (halfHeight >> 1), barWidth, halfHeight);
        graphics.drawImage(speedBar, barX, barY + (halfHeight >> 1), 20);
        graphics.setClip(barX, barY + (halfHeight >> 1), filled, halfHeight);
        graphics.drawImage(speedBar, barX, barY - halfHeight + (halfHeight >> 1), 20);
        if (this.boostTimer > 0) {
            final int boostWidth = boostImage.getWidth();
            final int frameHeight = boostImage.getHeight() / 3;
            // The boost image has three stacked frames, changed every 128 ms.
            final int frameOffset = (this.elapsed >> 7) % 3 * frameHeight;
            graphics.setClip(barX, barY, boostWidth, frameHeight);
            graphics.drawImage(boostImage, barX, barY - frameOffset, 20);
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if (this.popupTimer > 0) {
            int distance;
            if (GameContext.getValue(10) == 1) {
                int popupTop = GameMIDlet.screenHeight >> 5;
                if (this.popupRaised) {
                    popupTop += this.images[8].getHeight();
                }
                distance = (GameMIDlet.screenHeight >> 1) - popupTop;
            } else {
                final int popupTop = barHeight + (GameMIDlet.screenHeight >> 5);
                distance = (GameMIDlet.screenHeight >> 1) - popupTop;
            }
            final int digitHeight = this.images[0].getHeight();
            // The popup rises from mid-screen toward the HUD row over its 1000 ms life; with 250
            // ms left it has covered three quarters of the distance.
            final int rise = (1000 - this.popupTimer) * distance / 1000;
            final int centerX = GameMIDlet.screenWidth >> 1;
            final int popupY = (GameMIDlet.screenHeight >> 1) - rise;
            // drawNumber is called inside the argument list, so the number is drawn first and its
            // width then places the icon just left of it.
            this.drawClippedImage(graphics, icons,
                    centerX - (this.drawNumber(graphics, new StringBuffer().append("").append(this.popupValue).toString(), centerX, popupY, 17, 0) >> 1) - iconWidth,
                    popupY - ((iconHeight >> 1) - (digitHeight >> 1)), 5, this.popupIcon);
        }
        if ((GameContext.getValue(10) != 1 || this.raceType == 2) && this.sprintActive) {
            // Shows the sprint score so far with the same formula as event 5, but without the
            // clock jitter.
            final int sprintScore = this.sprintDistance * 125 / 1000 * this.sprintSpeed / 33333;
            final int centerX = GameMIDlet.screenWidth >> 1;
            final int sprintY = (GameMIDlet.screenHeight >> 1) + this.topMargin;
            final int textWidth = this.drawNumber(graphics, new StringBuffer().append("").append(sprintScore).toString(), centerX, sprintY, 17, 0);
            this.drawClippedImage(graphics, icons, centerX - (textWidth >> 1) - iconWidth, sprintY, 5, 3);
        }
        // The start sign is a two-frame image: the left half is shown up to 2000 ms and the right
        // half until 4000 ms; it is kept above the 20-pixel bottom strip.
        if (this.totalTime > 0 && this.totalTime < 4000) {
            final int frameWidth = this.images[17].getWidth() >> 1;
            final int signHeight = this.images[17].getHeight();
            final int signX = (GameMIDlet.screenWidth >> 1) + (GameMIDlet.screenWidth >> 2) - (frameWidth >> 1);
            int signY;
            if ((signY = (GameMIDlet.screenHeight >> 1) + (GameMIDlet.screenHeight >> 2) + (signHeight >> 1)) > GameMIDlet.screenHeight - 20) {
                signY = GameMIDlet.screenHeight - 20 - 1;
            }
            int frameOffset;
            if (this.totalTime > 2000) {
                frameOffset = frameWidth;
            } else {
                frameOffset = 0;
            }
            graphics.setClip(signX, signY - signHeight, frameWidth, signHeight);
            graphics.drawImage(this.images[17], signX - frameOffset, signY, 36);
        }
        if (this.bonusTimer > 0) {
            final int blink = this.elapsed >> 7 & 1;
            final int bonusX = GameMIDlet.screenWidth >> 1;
            final int bonusY = GameMIDlet.screenHeight - GameMIDlet.screenHeight / 3;
            if (blink == 0) {
                graphics.drawImage(this.images[22], bonusX, bonusY, 17);
            }
        }
    }

    /**
     * Paints the current state. Most screens paint in full; the race paints only after the scene
     * advanced. Afterwards an open message box is drawn on top, except during loading and the
     * pause menu.
     */
    public final void paintScreen(final Graphics graphics, final boolean b) {
        switch (this.state) {
            case 1: {
                if (this.needsRepaint) {
                    Dialog.paint(graphics);
                }
                break;
            }
            case 2: {
                if (this.needsRedraw) {
                    this.chaseEngine.paint(graphics);
                    this.paintRaceHud(graphics);
                    this.needsRedraw = false;
                }
                break;
            }
            case 3: {
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(3501758);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                // Loading bar layout. Example on a 176-wide screen: margin 11, bar height 6, cells
                // of 3, bar width 155, and after two steps progress 62, so the checker squares run
                // from x = 10 to x = 73.
                final int margin = GameMIDlet.screenWidth >> 4;
                final int half = margin >> 1;
                final int barHeight = half + half % 2;
                final int cell = barHeight >> 1;
                final int barY = (GameMIDlet.screenHeight >> 1) + (GameMIDlet.screenHeight >> 2);
                final int inner = GameMIDlet.screenWidth - (margin << 1);
                final int barWidth = inner + inner % cell;
                final int progress = barWidth * this.stateTimer / 5;
                graphics.setColor(1716344);
                graphics.fillRect((GameMIDlet.screenWidth - barWidth >> 1) - 2, barY - 2, barWidth + 4, barHeight + 4);
                graphics.setColor(15084808);
                graphics.fillRect(margin, barY, GameMIDlet.screenWidth - (margin << 1), barHeight);
                int row = 0;
                for (int x = GameMIDlet.screenWidth - barWidth >> 1; x < margin + progress; x += cell) {
                    graphics.setColor(0);
                    graphics.fillRect(x, barY + row * cell, cell, cell);
                    graphics.setColor(16777215);
                    // Each column paints one black and one white square in opposite rows, and the
                    // row flips each column, giving a two-row checkerboard.
                    graphics.fillRect(x, barY + (row + 1 & 1) * cell, cell, cell);
                    row = row + 1 & 1;
                }
                break;
            }
            case 4: {
                this.paintLevelSelect(graphics);
                break;
            }
            case 5: {
                if (this.needsRepaint) {
                    this.paintScrollingBackground(graphics);
                }
                this.paintHeader(graphics, AssetLoader.getText(60));
                break;
            }
            case 6: {
                if (this.needsRepaint) {
                    this.paintScrollingBackground(graphics);
                }
                this.paintHeader(graphics, AssetLoader.getText(61));
                break;
            }
            case 7: {
                this.paintCarSelect(graphics, false);
                break;
            }
            case 8: {
                this.paintResults(graphics);
                break;
            }
            case 9:
            case 17: {
                this.paintScoreboard(graphics);
                break;
            }
            case 10: {
                this.paintScrollingBackground(graphics);
                Dialog.paint(graphics);
                break;
            }
            case 11: {
                this.paintCarSelect(graphics, true);
                break;
            }
            case 12: {
                if (this.needsRepaint) {
                    this.paintScrollingBackground(graphics);
                }
                this.paintHeader(graphics, AssetLoader.getText(60));
                break;
            }
            case 13: {
                if (this.needsRepaint) {
                    this.paintScrollingBackground(graphics);
                }
                this.paintHeader(graphics, AssetLoader.getText(61));
                break;
            }
            case 14: {
                this.paintScrollingBackground(graphics);
                Dialog.paint(graphics);
                break;
            }
            case 15: {
                // The pause menu asks for repainting on every frame.
                GameContext.repaintRequested = true;
                this.paintTrackLines(graphics);
                Dialog.paint(graphics);
                break;
            }
            case 16: {
                this.paintCredits(graphics);
                break;
            }
            default: {
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                break;
            }
        }
        // The box is drawn last so it covers the screen beneath; needsRepaint is set true
        // afterwards for the next frame.
        if (this.state != 15 && this.state != 3 && this.messageBoxOpen && this.needsRepaint) {
            this.paintMessageBox(graphics);
        }
        this.needsRepaint = true;
    }

    /**
     * While the splash runs, any key only asks to skip a phase. Otherwise the key is mapped to an
     * action, sent to the road scene once the start timers are done, and stored as flags for
     * updateGame. It also drives the pause menu and, on the scoreboard, the unlock sequence.
     */
    public final void handleKeyPressed(final int keyCode, final int gameAction) {
        if (this.transitionState == -1) {
            final int action = this.mapKeyToAction(keyCode, gameAction);
            if (this.state == 2 && Chase2D.countdownTimer <= 0 && Chase2D.goTimer <= 0) {
                this.chaseEngine.onKeyPressed(action);
            }
            switch (action) {
                case 1: {
                    this.upPressed = true;
                    break;
                }
                case 2: {
                    this.downPressed = true;
                    break;
                }
                case 5: {
                    this.firePressed = true;
                    break;
                }
                default:
                    break;
            }
            // Action 6 (key 0) while the bonus is armed queues event 0 with value 1, which ends
            // the race after 500 ms.
            if (this.bonusArmed && action == 6) {
                this.bonusTimer = 0;
                queueEvent(0, 1);
            }
            if (this.state == 15) {
                // In the pause menu, fire or 5 selects through handleBack, and up or down keys go
                // to the navigator.
                if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                    this.handleBack();
                } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP || keyCode == 6 || gameAction == Canvas.DOWN) {
                    this.navigator.keyPressed(keyCode, gameAction);
                }
            }
            if (this.state != 17) {
                return;
            }
            // Typing the unlock sequence on the score screen clears every level.
            Chase2D.cheatCode <<= 4;
            Chase2D.cheatCode |= (keyCode & 0xF);
            // A match clears every level, fills lane progress, copies maxStats into bestStats and
            // sets cheatUnlocked, which also blocks saving this state.
            if (Chase2D.cheatCode == 688332805) {
                for (int i = 0; i < this.levelCleared.length; ++i) {
                    this.levelCleared[i] = true;
                }
                this.levelProgress[0] = this.levelUnlockOrder[0].length;
                this.levelProgress[1] = this.levelUnlockOrder[1].length;
                this.levelProgress[2] = this.levelUnlockOrder[2].length;
                for (int j = 0; j < this.bestStats.length; ++j) {
                    for (int k = 0; k < 4; ++k) {
                        this.bestStats[j][k] = this.maxStats[j][k];
                    }
                }
                Chase2D.cheatUnlocked = true;
                this.clearKeys();
                this.showMessage(AssetLoader.getText(70));
            }
        } else {
            this.skipRequested = true;
        }
    }

    /**
     * Only the race cares about releases, and it gets them at any point in state 2, even during
     * the countdown.
     */
    public final void handleKeyReleased(final int keyCode, final int gameAction) {
        final int action = this.mapKeyToAction(keyCode, gameAction);
        if (this.state == 2) {
            this.chaseEngine.onKeyReleased(action);
        }
    }

    /**
     * Command 0 opens the pause menu, command 1 confirms it, commands 2 and 3 confirm or back out
     * of text states 14 and 10, and command 4 leaves state 13 for lane select.
     */
    public final void handleCommand(final Command command) {
        if (command == Chase2D.commands[0]) {
            this.showPauseMenu();
            return;
        }
        if (command == Chase2D.commands[2]) {
            // Confirming in 14 marks settings 5 and 8, queues the level-start switch, and moves to
            // the scoreboard or text state 10; the state change only takes effect after loading,
            // so the state 10 check below does not run in the same call.
            if (this.state == 14) {
                this.scoreBoard.lastState = GameContext.getState();
                GameContext.setValue(5, 1);
                this.pendingLevelStart = true;
                this.pendingAction = 1;
                GameContext.setValue(8, 1);
                if (GameContext.getValue(10) == 1) {
                    this.enterState(9);
                } else {
                    this.enterState(10);
                }
            }
            if (this.state == 10) {
                this.enterState(2);
            }
        } else if (command == Chase2D.commands[3]) {
            if (this.state == 14) {
                if (GameContext.getValue(10) != 1) {
                    this.enterState(10);
                } else {
                    this.enterState(9);
                }
            }
            if (this.state == 10) {
                this.enterState(9);
            }
        } else if (command == Chase2D.commands[4]) {
            if (this.state == 13) {
                this.enterState(4);
            }
        } else if (command == Chase2D.commands[1]) {
            if (this.state == 15) {
                this.handleBack();
            }
        }
    }

    public final int[][] getLaneMapping() {
        // A new array on each call, one {3 to 6, 7} pair per row.
        return new int[][] { { 3, 7 }, { 4, 7 }, { 5, 7 }, { 6, 7 } };
    }

    public final String formatValue(final int row, final int column, final int value) {
        // Row and column are ignored; the value is written in plain decimal.
        return new StringBuffer().append("").append(value).toString();
    }

    /**
     * Besides clearing the flags, it sends releases for actions 3 and 4 (left and right) to the
     * road scene, so a steering key cannot stay held after a state's update.
     */
    private void clearKeys() {
        this.upPressed = false;
        this.downPressed = false;
        this.firePressed = false;
        if (this.chaseEngine != null) {
            this.chaseEngine.onKeyReleased(3);
            this.chaseEngine.onKeyReleased(4);
        }
    }

    /**
     * Number keys take priority over game actions: 2 and up give 1, 8 and down give 2, 4 and left
     * 3, 6 and right 4, 5 and fire 5, and 0 gives 6; anything else gives -1.
     */
    private int mapKeyToAction(final int keyCode, final int gameAction) {
        int action = -1;
        switch (keyCode) {
            case Canvas.KEY_NUM0: {
                action = 6;
                break;
            }
            case Canvas.KEY_NUM2: {
                action = 1;
                break;
            }
            case Canvas.KEY_NUM4: {
                action = 3;
                break;
            }
            case Canvas.KEY_NUM5: {
                action = 5;
                break;
            }
            case Canvas.KEY_NUM6: {
                action = 4;
                break;
            }
            case Canvas.KEY_NUM8: {
                action = 2;
                break;
            }
            default: {
                switch (gameAction) {
                    case Canvas.UP: {
                        action = 1;
                        break;
                    }
                    case Canvas.LEFT: {
                        action = 3;
                        break;
                    }
                    case Canvas.RIGHT: {
                        action = 4;
                        break;
                    }
                    case Canvas.DOWN: {
                        action = 2;
                        break;
                    }
                    case Canvas.FIRE: {
                        action = 5;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
        return action;
    }

    protected final void addElapsedTime(final int delta, final int now) {
        // Advances the animation clock and requests a repaint without running any state logic.
        this.elapsed += delta;
        GameContext.repaintRequested = true;
    }

    protected final void paintTrackLines(final Graphics graphics) {
        this.paintScrollingBackground(graphics);
        // Two 2-pixel bands frame the pause menu: one near the top of the screen and one just
        // above the 20-pixel bottom strip.
        graphics.setColor(12259072);
        graphics.drawLine(0, 30, GameMIDlet.screenWidth, 30);
        graphics.drawLine(0, 31, GameMIDlet.screenWidth, 31);
        graphics.setColor(16770623);
        graphics.drawLine(0, 32, GameMIDlet.screenWidth, 32);
        graphics.drawLine(0, 33, GameMIDlet.screenWidth, 33);
        graphics.drawLine(0, GameMIDlet.screenHeight - 20 - 1, GameMIDlet.screenWidth, GameMIDlet.screenHeight - 20 - 1);
        graphics.drawLine(0, GameMIDlet.screenHeight - 20, GameMIDlet.screenWidth, GameMIDlet.screenHeight - 20);
    }

    public static final void queueEvent(final int type, final int value) {
        // Events past the eighth in one update are silently dropped.
        if (Chase2D.eventCount < 8) {
            Chase2D.eventTypes[Chase2D.eventCount] = type;
            Chase2D.eventValues[Chase2D.eventCount] = value;
            ++Chase2D.eventCount;
        }
    }

    // Draws centered text; text wider than the box scrolls back and forth.
    private final void drawText(final String value, final int centerX, final int centerY, final int boxWidth, final Graphics graphics, final boolean bold) {
        int charW;
        int lineH;
        int textW;
        if (bold) {
            graphics.setFont(Chase2D.boldFont);
            charW = Chase2D.boldFont.stringWidth("w");
            lineH = Chase2D.boldFont.getHeight();
            textW = Chase2D.boldFont.stringWidth(value);
        } else {
            graphics.setFont(Chase2D.smallFont);
            charW = Chase2D.smallFont.stringWidth("w");
            lineH = Chase2D.smallFont.getHeight();
            textW = Chase2D.smallFont.stringWidth(value);
        }
        // The text box is one line high; its top is one pixel below center minus half the line
        // height.
        int top = centerY - (lineH >> 1);
        top++;
        graphics.setClip(centerX - (boxWidth >> 1), top, boxWidth, lineH);
        final int textX = centerX - (textW >> 1);
        final int overflow;
        if ((overflow = textW - boxWidth) <= 0) {
            graphics.drawString(value, textX, top, 20);
        } else {
            // Overlong text swings back and forth across a range of the overflow plus four
            // character widths. For example, with 20 pixels of overflow and 6-pixel characters the
            // range is 44, and the text moves between 22 pixels right and 22 pixels left of
            // centered.
            final int range = overflow + (charW << 2);
            int offset;
            // The offset runs from 0 to twice the range and is folded back above the range, which
            // gives the back-and-forth motion.
            if ((offset = (this.elapsed * charW >>> 8) / 3 % (range << 1)) > range) {
                offset = (range << 1) - offset;
            }
            graphics.drawString(value, textX - (offset - (range >> 1)), top, 20);
        }
        // The clip is restored to the full screen so later drawing is not cut off.
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    private void paintHeader(final Graphics graphics, final String title) {
        final Image leftCap = this.images[10];
        final Image middle = this.images[11];
        final Image rightCap = this.images[12];
        graphics.drawImage(leftCap, 0, 0, 20);
        // Anchor 24 is TOP|RIGHT, so the right cap ends at the screen edge; middle tiles fill the
        // space between, and the last partial tile is clipped.
        graphics.drawImage(rightCap, GameMIDlet.screenWidth, 0, 24);
        int x = leftCap.getWidth();
        final int fill = GameMIDlet.screenWidth - x - rightCap.getWidth();
        final int tileWidth = middle.getWidth();
        final int tileHeight = middle.getHeight();
        final int tiles = fill / tileWidth;
        for (int i = 0; i < tiles; ++i) {
            graphics.drawImage(middle, x, 0, 20);
            x += tileWidth;
        }
        final int remainder;
        if ((remainder = fill % tileWidth) != 0) {
            graphics.setClip(x, 0, remainder, tileHeight);
            graphics.drawImage(middle, x, 0, 20);
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
        graphics.setColor(-16777216);
        // The title is bold, centered and scrolls when too wide, sitting halfway down the header.
        final int titleY = this.topMargin >> 1;
        this.drawText(title, (GameMIDlet.screenWidth >> 1) + 0, titleY, GameMIDlet.screenWidth, graphics, true);
    }

    private void paintScrollingBackground(final Graphics graphics) {
        final Image image = this.images[6];
        final int width = image.getWidth();
        final int height = image.getHeight();
        // The tile moves one width per second leftward and one height per second downward. The
        // extra row above and column to the right cover the gaps the shift opens.
        final int offsetX = -(this.elapsed * width / 1000);
        final int offsetY = this.elapsed * height / 1000;
        final int shiftX = offsetX % width;
        final int shiftY = offsetY % height;
        for (int y = 0 - height; y < GameMIDlet.screenHeight; y += height) {
            for (int x = 0; x < GameMIDlet.screenWidth + width; x += width) {
                graphics.drawImage(image, x + shiftX, y + shiftY, 20);
            }
        }
    }

    /**
     * Draws a number from the ten-digit strip images[font]. With the RIGHT bit (0x08) the number
     * ends at x; otherwise it is centered on x. With the TOP bit (0x10) y is the top; otherwise y
     * is the middle. It returns the width without spacing.
     */
    private int drawNumber(final Graphics graphics, final String s, final int x, final int y, final int anchor, final int font) {
        final Image image = this.images[0 + font];
        final char[] charArray = s.toCharArray();
        final int digitWidth = image.getWidth() / 10;
        final int height = image.getHeight();
        int offsetY;
        if ((anchor & 0x10) != 0) {
            offsetY = 0;
        } else {
            offsetY = height >> 1;
        }
        int offsetX;
        if ((anchor & 0x8) != 0) {
            offsetX = charArray.length * digitWidth;
        } else {
            offsetX = charArray.length * digitWidth >> 1;
        }
        for (int i = 0; i < charArray.length; ++i) {
            graphics.setClip(x - offsetX + i * (digitWidth + this.charSpacing), y - offsetY, digitWidth, height);
            // Each digit is clipped to its own cell, and the strip is shifted so the glyph lands
            // there. For digit 7 at position 0 with 8-pixel digits, the strip is drawn 56 pixels
            // left.
            graphics.drawImage(image, x - offsetX - (charArray[i] - '0' - i) * digitWidth + i * this.charSpacing, y - offsetY, 20);
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        return charArray.length * digitWidth;
    }

    private void paintFooter(final Graphics graphics) {
        if (!this.messageBoxOpen) {
            // The key hint is hidden while a message box is open.
            Dialog.paintHint(graphics, (GameMIDlet.screenWidth >> 1) - 6, GameMIDlet.screenHeight - (GameMIDlet.screenHeight >> 4) - 6, true);
        }
    }

    /**
     * Treats the image as frames equal-width columns and draws column frame at (x, y).
     */
    private void drawClippedImage(final Graphics graphics, final Image image, final int x, final int y, final int frames, final int frame) {
        final int width = image.getWidth() / frames;
        final int height = image.getHeight();
        final int offset = frame * width;
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - offset, y, 20);
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * Stats screen for the current car class: one row per stat whose maximum is above zero, with
     * filled pips up to bestStats and empty pips up to maxStats, above a car image with one area
     * pulsing red.
     */
    private void paintCarSelect(final Graphics graphics, final boolean upgraded) {
        final Image icons = this.images[8];
        final Image pips = this.images[9];
        final Image carImage = this.images[7];
        final int carClass = this.getCarClass();
        this.paintScrollingBackground(graphics);
        if (upgraded) {
            this.paintHeader(graphics, AssetLoader.getText(67));
        } else {
            this.paintHeader(graphics, AssetLoader.getText(49 + carClass));
        }
        final int iconWidth = icons.getWidth() >> 2;
        final int iconHeight = icons.getHeight();
        final int pipWidth = pips.getWidth() >> 1;
        final int pipHeight = pips.getHeight();
        // Layout height for four icon rows plus the car, centered in the space under the header.
        final int statsHeight = 0 + (icons.getHeight() << 2);
        final int blockHeight = statsHeight + carImage.getHeight();
        final int pipsWidth = 0 + pipWidth * 6;
        final int contentWidth = pipsWidth + iconWidth;
        final int gap = iconHeight >> 3;
        final int pipGap = (carImage.getWidth() - contentWidth) / 6;
        final int left = GameMIDlet.screenWidth - carImage.getWidth() >> 1;
        int y = (GameMIDlet.screenHeight >> 1) - (blockHeight + gap * 5 >> 1) + this.topMargin;
        for (int stat = 0; stat < 4; ++stat) {
            if (this.maxStats[carClass][stat] > 0) {
                this.drawClippedImage(graphics, icons, left, y, 5, stat);
                int pipX = left + iconWidth + pipGap;
                final int pipY = y + gap + (iconHeight - pipHeight >> 1);
                final int max = this.maxStats[carClass][stat];
                final int current = this.bestStats[carClass][stat];
                if (upgraded) {
                    for (int p = 0; p < current; ++p) {
                        // On the upgrade screen, the last filled pip blinks for each stat the
                        // cleared level rewarded.
                        if (p == current - 1 && this.levelRewards[this.selectedLevel][stat] > 0) {
                            this.drawClippedImage(graphics, pips, pipX, pipY, 2, this.elapsed >> 7 & 1);
                        } else {
                            this.drawClippedImage(graphics, pips, pipX, pipY, 2, 1);
                        }
                        pipX += pipWidth + pipGap;
                    }
                    for (int p = current; p < max; ++p) {
                        this.drawClippedImage(graphics, pips, pipX, pipY, 2, 0);
                        pipX += pipWidth + pipGap;
                    }
                } else {
                    for (int p = 0; p < current; ++p) {
                        this.drawClippedImage(graphics, pips, pipX, pipY, 2, 1);
                        pipX += pipWidth + pipGap;
                    }
                    for (int p = current; p < max; ++p) {
                        this.drawClippedImage(graphics, pips, pipX, pipY, 2, 0);
                        pipX += pipWidth + pipGap;
                    }
                }
                // Only drawn rows move y down, so rows with zero maximum leave no gap.
                y += iconHeight + gap;
            }
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        final int carX = left;
        final int carY = y + gap;
        // Pulsing red highlight on the part of the car that belongs to the chosen class.
        final int phase = this.elapsed % 500;
        int level;
        if (phase >= 250) {
            // level rises from 0 to 1024 over 250 ms and then, through the negative half of the
            // formula, falls back over the next 250 ms; red is 255 scaled by it.
            level = (250 - phase << 10) / 250;
        } else {
            level = (phase << 10) / 250;
        }
        final int red = 255 * level >> 10 & 0xff;
        final int green = 0 * level >> 10 & 0xff;
        final int blue = 0 * level >> 10 & 0xff;
        int upperColor = -7560795;
        int rightColor = -7560795;
        int lowerColor = -7560795;
        // Only the rectangle of the current class takes the pulsing colour; the other two stay at
        // a fixed grey-blue.
        switch (carClass) {
            case 0: {
                upperColor = red << 16 | green << 8 | blue;
                break;
            }
            case 1: {
                rightColor = red << 16 | green << 8 | blue;
                break;
            }
            default: {
                lowerColor = red << 16 | green << 8 | blue;
                break;
            }
        }
        graphics.setColor(red, green, blue);
        graphics.setColor(upperColor);
        graphics.fillRect(carX + 36, carY + 15, 63, 16);
        graphics.setColor(rightColor);
        graphics.fillRect(carX + 99, carY + 19, 37, 23);
        graphics.setColor(lowerColor);
        graphics.fillRect(carX + 43, carY + 31, 56, 12);
        // The car image is drawn after the three rectangles, so its transparent parts let the
        // colours show through.
        graphics.drawImage(carImage, left, y + gap, 20);
        this.paintFooter(graphics);
    }

    private void paintResults(final Graphics graphics) {
        // Results layout: four lane rows and a total row, spaced by an eighth of the free height
        // left under the header.
        final int area = GameMIDlet.screenHeight - this.topMargin;
        final int digitHeight = this.images[0].getHeight();
        int listHeight = (digitHeight << 2) + (digitHeight << 1);
        listHeight += 2;
        int gap;
        if ((gap = area - listHeight >> 3) < 0) {
            gap = 0;
        }
        final int width = GameMIDlet.screenWidth - (digitHeight << 1);
        final int left = GameMIDlet.screenWidth - width >> 1;
        final int right = GameMIDlet.screenWidth + width >> 1;
        int y = this.topMargin + (gap << 1);
        this.paintScrollingBackground(graphics);
        this.paintHeader(graphics, AssetLoader.getText(48));
        final int[] shown = new int[4];
        // Counts lanes up in order over 750 ms each. At 1125 ms lane 0 is full and lane 1 shows
        // 375/750, that is half, of its value.
        switch (this.resultAnimTime / 750) {
            case 0: {
                final int time = this.resultAnimTime;
                shown[0] = this.laneScores[0] * time / 750;
                break;
            }
            case 1: {
                final int time = this.resultAnimTime - 750;
                shown[0] = this.laneScores[0];
                shown[1] = this.laneScores[1] * time / 750;
                break;
            }
            case 2: {
                final int time = this.resultAnimTime - 1500;
                shown[0] = this.laneScores[0];
                shown[1] = this.laneScores[1];
                shown[2] = this.laneScores[2] * time / 750;
                break;
            }
            case 3: {
                final int time = this.resultAnimTime - 2250;
                shown[0] = this.laneScores[0];
                shown[1] = this.laneScores[1];
                shown[2] = this.laneScores[2];
                shown[3] = this.laneScores[3] * time / 750;
                break;
            }
            default: {
                shown[0] = this.laneScores[0];
                shown[1] = this.laneScores[1];
                shown[2] = this.laneScores[2];
                shown[3] = this.laneScores[3];
                break;
            }
        }
        // The total line adds the displayed values, so it counts up along with the rows.
        final int total = shown[0] + shown[2] + shown[3] + shown[1];
        final int iconHeight = this.images[8].getHeight();
        for (int i = 0; i < 4; ++i) {
            this.drawClippedImage(graphics, this.images[8], left, y, 5, i);
            // Numbers end at the right margin and sit on the icon's bottom line.
            this.drawNumber(graphics, new StringBuffer().append("").append(shown[i]).toString(), right, y + iconHeight - digitHeight, 24, 0);
            y += digitHeight + gap;
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(-1);
        graphics.fillRect(left, y, width, 1);
        graphics.setColor(-16777216);
        graphics.fillRect(left + 1, y + 1, width, 1);
        y += 2;
        graphics.drawImage(this.images[19], left, y + iconHeight - digitHeight, 20);
        this.drawNumber(graphics, new StringBuffer().append("").append(total).toString(), right, y + iconHeight - digitHeight, 24, 0);
        this.paintFooter(graphics);
    }

    /**
     * Lane select: four rows, three of them lanes with pips for completed, next and remaining
     * levels, and row 3 a blinking star when highlighted. Locked rows are not drawn.
     */
    private void paintLevelSelect(final Graphics graphics) {
        final Image cursor = this.images[1];
        // Row width is the screen width scaled by the portrait's width-to-height ratio.
        final int rowWidth = GameMIDlet.screenWidth * this.images[2].getWidth() / this.images[2].getHeight();
        final int area = GameMIDlet.screenHeight - (this.topMargin << 1);
        final int left = GameMIDlet.screenWidth - rowWidth >> 1;
        final int top = this.topMargin;
        final int frame = (this.elapsed >> 7) % 3;
        this.paintScrollingBackground(graphics);
        final int width = this.images[2].getWidth();
        // Rows take three sixteenths of the free height each, with the rest split into four gaps.
        // For example, 200 free pixels give rows of 37 and gaps of 13.
        final int rowHeight = (area >> 1) + (area >> 2) >> 2;
        final int gap = area - (rowHeight << 2) >> 2;
        int y = top + gap;
        for (int i = 0; i < 4; ++i) {
            final int x = left;
            final int portraitWidth = (width >> 1) + (width >> 2);
            int color = 0;
            switch (i) {
                case 0: {
                    color = -2835906;
                    break;
                }
                case 1: {
                    color = -12415623;
                    break;
                }
                case 2: {
                    color = -3331245;
                    break;
                }
                case 3: {
                    color = -13214564;
                    break;
                }
                default:
                    break;
            }
            int completed = 0;
            // A lane with every level done still gets its row, but it shows no cursor or blinking
            // pip.
            if (i != 3 && this.levelProgress[i] >= this.levelUnlockOrder[i].length) {
                completed = 1;
            }
            if (completed != 0 || this.isLevelUnlocked(i)) {
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(color);
                graphics.fillRect(x, y, rowWidth, rowHeight);
                graphics.setClip(x, y, portraitWidth, rowHeight);
                graphics.drawImage(this.images[2 + i], x + (portraitWidth >> 1), y + (rowHeight >> 1), 3);
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(-1);
                graphics.drawRect(x, y, rowWidth, rowHeight);
                graphics.fillRect(x + portraitWidth + 1, y + 1, 1, rowHeight);
                graphics.setColor(-16777216);
                graphics.drawRect(x - 1, y - 1, rowWidth + 2, rowHeight + 2);
                if (this.selectedLane == i && completed == 0) {
                    this.drawClippedImage(graphics, cursor, x, y, 3, frame);
                }
                final int pipSpacing = (rowWidth - portraitWidth) / 7;
                final int pipHeight = this.images[9].getHeight();
                int pipX = x + portraitWidth + (pipSpacing >> 1);
                final int centerY = y + (rowHeight >> 1) + (rowHeight & 1);
                if (i < 3) {
                    final int length = this.levelUnlockOrder[i].length;
                    for (int j = 0; j < this.levelProgress[i]; ++j) {
                        this.drawClippedImage(graphics, this.images[9], pipX, centerY - (pipHeight >> 1), 2, 1);
                        pipX += pipSpacing;
                    }
                    if (this.selectedLane == i && completed == 0) {
                        final int blink = this.elapsed >> 7 & 1;
                        // The highlighted lane's next pip blinks between empty and filled every
                        // 128 ms.
                        this.drawClippedImage(graphics, this.images[9], pipX, centerY - (pipHeight >> 1), 2, blink);
                        int nextX = pipX + pipSpacing;
                        for (int k = this.levelProgress[i] + 1; k < length; ++k) {
                            this.drawClippedImage(graphics, this.images[9], nextX, centerY - (pipHeight >> 1), 2, 0);
                            nextX += pipSpacing;
                        }
                    } else {
                        for (int l = this.levelProgress[i]; l < length; ++l) {
                            this.drawClippedImage(graphics, this.images[9], pipX, centerY - (pipHeight >> 1), 2, 0);
                            pipX += pipSpacing;
                        }
                    }
                } else {
                    int blink = 0;
                    final int starHeight = this.images[18].getHeight();
                    if (this.selectedLane == i) {
                        blink = this.elapsed >> 7 & 1;
                    }
                    if (blink == 0) {
                        graphics.drawImage(this.images[18], pipX, centerY - (starHeight >> 1), 20);
                    }
                }
                y += rowHeight + gap;
            }
        }
        this.paintFooter(graphics);
        this.paintHeader(graphics, AssetLoader.getText(49 + this.selectedLane));
    }

    // Reveals a tile mosaic in proportion to the total score; newly earned tiles slide in.
    private void paintScoreboard(final Graphics graphics) {
        // The background and header are painted only when needsRepaint is set; the board and tiles
        // are redrawn on every call.
        if (this.needsRepaint) {
            this.paintScrollingBackground(graphics);
            this.paintHeader(graphics, AssetLoader.getText(66));
        }
        final Image tiles = this.images[14];
        final Image board = this.images[13];
        final int score = this.scoreBoard.getScore(3, 0)[0];
        // Pixel offsets of the five tile rows from the board's top.
        final int[] rowOffsets = { 59, 73, 87, 101, 115 };
        final int width = board.getWidth();
        final int height = board.getHeight();
        final int boardX = GameMIDlet.screenWidth - width >> 1;
        final int boardY = this.topMargin + ((GameMIDlet.screenHeight - this.topMargin >> 1) - (height >> 1));
        graphics.drawImage(board, boardX, boardY, 20);
        graphics.setColor(-10461088);
        graphics.drawRect(boardX - 1, boardY - 1, width + 1, height + 1);
        graphics.setColor(-1710619);
        graphics.drawRect(boardX - 2, boardY - 2, width + 2, height + 2);
        graphics.setColor(-16777216);
        graphics.drawRect(boardX - 3, boardY - 3, width + 3, height + 3);
        final int tileWidth = tiles.getWidth() / 7;
        final int tileHeight = tiles.getHeight() / 5;
        // Both the current slot 3 score and the score captured at race start are mapped onto 32
        // tiles. Tiles numbered below the current count are drawn, and those at or above the old
        // count are new.
        final int shown = this.computeProgress(score, 32);
        final int previouslyShown = this.computeProgress(this.overallScore, 32);
        final byte[][] order = { { 7, 26, 14, 5, 20, 18, -1 }, { 25, 11, 4, 9, 31, 0, 15 }, { 29, 1, 8, 27, 12, 3, -1 }, { 6, 24, 17, 30, 10, 22, 19 }, { 28, 23, 16, 2, 13, 21, -1 } };
        for (int i = 0; i < 5; ++i) {
            int shift;
            // Even rows are shifted right by half a tile; cells holding -1 in the order table are
            // empty.
            if ((i & 1) == 0) {
                shift = tileWidth >> 1;
            } else {
                shift = 0;
            }
            for (int j = 0; j < 7; ++j) {
                final byte tile;
                if ((tile = order[i][j]) != -1 && tile < shown) {
                    if (tile >= previouslyShown) {
                        int reveal;
                        // New tiles slide down into place over the first 1000 ms of the screen,
                        // revealed from their bottom edge upward.
                        if (this.elapsed < 1000) {
                            reveal = tileHeight - this.elapsed * tileHeight / 1000;
                        } else {
                            reveal = 0;
                        }
                        final int tileX = boardX + j * tileWidth + shift;
                        final int tileY = rowOffsets[i] + boardY;
                        graphics.setClip(tileX, tileY - tileHeight + reveal, tileWidth, tileHeight - reveal);
                        // The tile sheet is seven columns by five rows, and the cell drawn is the
                        // one at the same row and column as the board position.
                        graphics.drawImage(tiles, tileX - j * tileWidth, tileY - i * tileHeight - tileHeight + reveal, 20);
                    } else {
                        final int tileX = boardX + j * tileWidth + shift;
                        final int tileY = rowOffsets[i] + boardY;
                        graphics.setClip(tileX, tileY - tileHeight, tileWidth, tileHeight);
                        graphics.drawImage(tiles, tileX - j * tileWidth, tileY - i * tileHeight - tileHeight, 20);
                    }
                }
            }
        }
        graphics.setColor(-256);
        final String scoreText = new String("" + score);
        // The score line is formatted from text 68 and scrolls within 105 pixels placed on the
        // board.
        this.drawText(AssetLoader.format(68, new String[] { scoreText }), boardX + 69, boardY + 16, 105, graphics, true);
        this.paintFooter(graphics);
    }

    // Scatters animated sprites at pseudo-random positions derived from the elapsed time.
    private void paintCredits(final Graphics graphics) {
        final int width = GameMIDlet.screenWidth;
        final int height = GameMIDlet.screenHeight - this.topMargin;
        this.paintScrollingBackground(graphics);
        this.paintHeader(graphics, AssetLoader.getText(64));
        graphics.drawImage(this.images[20], GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 3);
        // Each sprite's position comes from time >> 9, so sprites jump every 512 ms; adding 5120
        // (exactly ten times 512) gives the next sprite its own position but the same animation
        // phase.
        int time = this.elapsed;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 4; ++j) {
                final int seed = time >> 9;
                final int phase;
                int frame;
                // The three frames split each 512 ms period at 166 and 332 ms.
                if ((phase = time & 0x1ff) < 166) {
                    frame = 0;
                } else if (phase < 332) {
                    frame = 1;
                } else {
                    frame = 2;
                }
                final int hash1 = seed * -1644122275 - 1644122275;
                final int mixed1 = hash1 ^ hash1 >> 16;
                // Multiplying and xor-shifting scatter the seed bits; eight of them give a
                // fraction of the width and height.
                final int x = (mixed1 >> 10 & 0xff) * width >> 8;
                final int hash2 = mixed1 * -1644122275 - 1644122275;
                final int mixed2 = hash2 ^ hash2 >> 16;
                final int y = (mixed2 >> 10 & 0xff) * height >> 8;
                this.drawClippedImage(graphics, this.images[21], x, y + this.topMargin, 3, frame);
                time += 5120;
            }
            // Each group of four is shifted 166 ms, so the three groups sit one frame apart.
            time += 166;
        }
        this.paintFooter(graphics);
    }

    static {
        // The race timers and event queue are static and reset here and at every race set-up; the
        // two monospace fonts are shared by all text drawing.
        Chase2D.largeScreen = true;
        Chase2D.countdownTimer = 0;
        Chase2D.goTimer = 0;
        Chase2D.cheatUnlocked = false;
        Chase2D.eventTypes = new int[8];
        Chase2D.eventValues = new int[8];
        Chase2D.eventCount = 0;
        Chase2D.eventStarted = false;
        Chase2D.cheatCode = 0;
        Chase2D.boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Chase2D.smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
