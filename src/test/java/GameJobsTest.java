import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of issue 4, each driven with keys through the real MIDlet Chase3D in MicroEmulator.
 * Apart from the first-start test, a "settings" record (language, sound) is written first, as a
 * first start leaves it, so the game boots straight into splash, loading and intro.
 */
public class GameJobsTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
    static Object game;

    @Before
    public void clean() throws Exception {
        EmulatorHarness.clearRecordStores();
    }

    @After
    public void stop() throws Exception {
        EmulatorHarness.stop();
    }

    // ---- small helpers shared with GameRulesTest ----

    static Object get(Object target, String field) throws Exception { return EmulatorHarness.get(target, field); }

    static int num(Object target, String field) throws Exception { return ((Number) get(target, field)).intValue(); }

    static boolean flag(Object target, String field) throws Exception { return ((Boolean) get(target, field)).booleanValue(); }

    static int state() throws Exception { return num(game, "state"); }

    static String text(int id) throws Exception { return (String) EmulatorHarness.call("ResourceLoader", "getString", id); }

    static int slot(int side) throws Exception { return ((int[]) EmulatorHarness.call(get(game, "sceneLoader"), "loadSlot", side, 0))[0]; }

    /** Waits until music plays (a MIDI player is open) or has stopped. */
    static void music(final boolean on) throws Exception {
        EmulatorHarness.waitFor(on ? "music" : "no music", 2000, new EmulatorHarness.Condition() {
            public boolean ok() throws Exception { return (get(get(game, "sound"), "player") != null) == on; }
        });
    }

    /**
     * A key press held over a few painted frames, then released: the game reads held keys once a
     * frame, so a press shorter than a frame may go unseen.
     */
    static void tap(int key) throws Exception {
        EmulatorHarness.press(key);
        Thread.sleep(60);
        EmulatorHarness.waitFrames(3, 5000);
        EmulatorHarness.release(key);
        Thread.sleep(120);
        EmulatorHarness.waitFrames(2, 5000);
    }

    static void seedSettings(int language, int sound) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(language);
        out.writeInt(sound);
        RecordStore rs = RecordStore.openRecordStore("settings", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    static void waitState(final int s, long ms) throws Exception {
        EmulatorHarness.waitFor("game state " + s, ms, new EmulatorHarness.Condition() {
            public boolean ok() throws Exception { return state() == s; }
        });
    }

    /** Waits until the menu script shows stage `stage`, built and taking keys. */
    static void waitMenu(final int stage) throws Exception {
        EmulatorHarness.waitFor("menu stage " + stage, 5000, new EmulatorHarness.Condition() {
            public boolean ok() throws Exception {
                return get(game, "currentState") == get(game, "menuState") && !flag("ScriptedScreen", "needsLoad")
                        && num("SaveData", "stage") == stage && num("SaveData", "activeScreen") == 0;
            }
        });
    }

    /** Starts the game with settings stored, cuts the intro flight short and waits for the main menu. */
    static void boot() throws Exception {
        game = EmulatorHarness.start("Chase3D");
        waitState(5, 10000);
        tap(FIRE);
        waitMenu(4);
    }

    /** Moves the highlight of the current menu to `row` and selects it. */
    static void pick(int row) throws Exception {
        for (int i = 0; i < 8 && num("SaveData", "selection") != row; i++)
            tap(num("SaveData", "selection") < row ? DOWN : UP);
        tap(FIRE);
    }

    /** From the main menu: Play, then `play` (0 stages, 1 free race, 2 grand total). */
    static void play(int play) throws Exception {
        pick(0);
        waitMenu(6);
        pick(play);
    }

    /** Closes the briefing box, then starts the race from the star table. */
    static void briefingToRace() throws Exception {
        waitState(11, 3000);
        tap(FIRE);
        waitState(13, 3000);
        tap(FIRE);
        waitState(8, 5000);
    }

    /** In a race: the pause soft key, then pause-menu row `row` (0 resume, 1 restart, 2 quit). */
    static void pauseAndChoose(int row) throws Exception {
        tap(SOFT_RIGHT);
        waitState(22, 2000);
        music(false);
        for (int i = 0; i < row; i++)
            tap(DOWN);
        assertEquals(row, num("SaveData", "selection"));
        tap(FIRE);
    }

    static int sum(int[] p) { return p[0] + p[1] + p[2] + p[3]; }

    // ---- the jobs ----

    /** Job 1: first start with no settings: language list, sound question, splash, loading, intro, menu. */
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        game = EmulatorHarness.start("Chase3D");
        EmulatorHarness.waitFor("language list", 5000, new EmulatorHarness.Condition() {
            public boolean ok() throws Exception { return num(game, "gamePhase") == 1 && flag(game, "menuLoaded"); }
        });
        tap(FIRE);
        EmulatorHarness.waitFor("sound question", 5000, new EmulatorHarness.Condition() {
            public boolean ok() throws Exception { return num(game, "gamePhase") == 2 && flag(game, "optionsShown"); }
        });
        assertEquals(text(55), get("MenuRenderer", "text"));
        tap(FIRE);
        boolean[] seen = new boolean[25];
        boolean white = false;
        int progress = 0;
        long end = System.currentTimeMillis() + 10000;
        while (state() != 5 && System.currentTimeMillis() < end) {
            int s = state();
            seen[s] = true;
            if (s == 3 && EmulatorHarness.screen() != null)
                white |= (EmulatorHarness.screen().getRGB(2, 2) & 0xFFFFFF) == 0xFFFFFF;
            if (s == 4)
                progress = Math.max(progress, num(game, "loadProgress"));
            Thread.sleep(10);
        }
        assertTrue("splash on white", seen[3] && white);
        assertTrue("loading bar moved", seen[4] && progress > 0);
        final Object car = get(get(game, "scene"), "car");
        final Object x = get(car, "posX");
        EmulatorHarness.waitFor("the intro flight moving the car", 3000, new EmulatorHarness.Condition() {
            public boolean ok() throws Exception { return !x.equals(get(car, "posX")); }
        });
        tap(FIRE);
        waitMenu(4);
        assertEquals(7, state());
        assertEquals(text(131), ((String[]) get("MenuRenderer", "labels"))[0]);
    }

    /** Job 2: the help text box pages forward and back and closes after its last page; about closes. */
    @Test
    public void helpAndAboutScrollAndClose() throws Exception {
        seedSettings(0, 1);
        boot();
        pick(3);
        waitMenu(13);
        int pages = ((Object[]) get("MenuRenderer", "pages")).length;
        assertTrue("help has several pages", pages > 2);
        tap(DOWN);
        tap(DOWN);
        assertEquals(2, num("MenuRenderer", "page"));
        tap(UP);
        assertEquals(1, num("MenuRenderer", "page"));
        for (int i = 1; i < pages; i++)
            tap(DOWN);
        waitMenu(4);
        pick(4);
        waitMenu(16);
        tap(FIRE);
        waitMenu(4);
        assertEquals(4, num("SaveData", "selection"));
    }

    /** Jobs 3 and 2: sound off and on, language switch, then the Exit soft key quits and keeps both settings. */
    @Test
    public void optionsSoundAndLanguageAreKeptByExit() throws Exception {
        seedSettings(0, 0);
        boot();
        music(true);
        String english = text(131);
        pick(1);
        waitMenu(7);
        tap(FIRE);
        music(false);
        assertEquals(1, EmulatorHarness.call("SaveData", "getIntValue", 3));
        tap(FIRE);
        music(true);
        tap(DOWN);
        tap(DOWN);
        tap(RIGHT);
        waitMenu(7);
        assertEquals(1, EmulatorHarness.call("SaveData", "getIntValue", 2));
        tap(SOFT_RIGHT);
        waitMenu(4);
        String german = ((String[]) get("MenuRenderer", "labels"))[0];
        assertFalse(english.equals(german));
        assertEquals(text(131), german);
        EmulatorHarness.tap(SOFT_RIGHT);
        EmulatorHarness.waitFor("exit", 5000, new EmulatorHarness.Condition() {
            public boolean ok() throws Exception { return EmulatorHarness.notifiedDestroyed(); }
        });
        boot();
        assertEquals(1, EmulatorHarness.call("SaveData", "getIntValue", 2));
        assertEquals(0, EmulatorHarness.call("SaveData", "getIntValue", 3));
        assertEquals(german, ((String[]) get("MenuRenderer", "labels"))[0]);
    }

    /**
     * Jobs 4, 7 and 3: the first stage (briefing, star table, race with steering, HUD, jump events,
     * finish key, result, stars, tally, grand total), side select with the next side open, the
     * score table, progress loaded at the next start, and reset progress after confirming.
     */
    @Test
    public void stageFlowSavesProgressAndResetWipesIt() throws Exception {
        seedSettings(0, 1);
        boot();
        play(0);
        waitState(11, 3000);
        assertTrue(((String) get("MenuRenderer", "text")).startsWith(text(96)));
        briefingToRace();
        Object car = get(get(game, "scene"), "car");
        EmulatorHarness.press(LEFT);
        EmulatorHarness.waitFor("steer left", 2000, steer(car, 1));
        EmulatorHarness.release(LEFT);
        EmulatorHarness.press(RIGHT);
        EmulatorHarness.waitFor("steer right", 2000, steer(car, -1));
        EmulatorHarness.release(RIGHT);
        // HUD: the jump row's label (frame 1 of image 12) at the top left.
        final int label = ImageIO.read(GameJobsTest.class.getResourceAsStream("/12")).getRGB(24, 8);
        EmulatorHarness.waitFor("the HUD's jump row", 2000, new EmulatorHarness.Condition() {
            public boolean ok() { return ((EmulatorHarness.screen().getRGB(2 + 8, 6 + 8) ^ label) & 0xFFFFFF) == 0; }
        });
        EmulatorHarness.waitFor("jump goal", 45000, new EmulatorHarness.Condition() {
            public boolean ok() throws Exception { return flag(game, "targetReached") || state() != 8; }
        });
        int[] points = (int[]) get(game, "points");
        assertTrue("jump events reach the goal", flag(game, "targetReached") && points[1] >= 100);
        tap('0');
        waitState(12, 3000);
        int total = sum(points);
        assertEquals(text(26), get("MenuRenderer", "text"));
        tap(FIRE);
        waitState(17, 3000);
        assertEquals(1, ((int[][]) get(game, "bestStars"))[0][1]);
        tap(FIRE);
        waitState(14, 3000);
        tap(FIRE);
        tap(FIRE);
        waitState(15, 3000);
        assertEquals(text(21), get("MenuRenderer", "text"));
        tap(FIRE);
        assertEquals(EmulatorHarness.call("ResourceLoader", "getFormatted", 20, new String[] {"" + total}), get(game, "bonusText"));
        tap(FIRE);
        waitState(10, 3000);
        // Side 1 is open now, side 2 still locked: down goes 1 -> 0 -> 1.
        assertEquals(1, num(game, "selectedIndex"));
        tap(DOWN);
        assertEquals(0, num(game, "selectedIndex"));
        tap(DOWN);
        assertEquals(1, num(game, "selectedIndex"));
        tap(SOFT_RIGHT);
        waitMenu(6);
        tap(SOFT_RIGHT);
        waitMenu(4);
        pick(2);
        EmulatorHarness.waitFor("score table", 3000, new EmulatorHarness.Condition() {
            public boolean ok() throws Exception { return get(game, "currentState") == get(game, "sceneLoader"); }
        });
        assertEquals(total, slot(0));
        assertEquals(0, slot(1));
        assertEquals(total, slot(3));
        tap(FIRE);
        waitMenu(4);

        boot();
        assertTrue(((boolean[]) get(game, "levelDone"))[0]);
        assertArrayEquals(new int[] {1, 0, 0}, (int[]) get(game, "levelCompleted"));
        assertEquals(total, ((int[]) get(game, "bestScores"))[0]);
        pick(1);
        waitMenu(7);
        pick(1);
        waitMenu(8);
        tap(SOFT_RIGHT);
        waitMenu(7);
        assertTrue("No keeps the progress", ((boolean[]) get(game, "levelDone"))[0]);
        pick(1);
        waitMenu(8);
        tap(FIRE);
        waitMenu(7);

        boot();
        assertArrayEquals(new boolean[9], (boolean[]) get(game, "levelDone"));
        assertArrayEquals(new int[] {0, 0, 0}, (int[]) get(game, "levelCompleted"));
    }

    static EmulatorHarness.Condition steer(final Object car, final int sign) {
        return new EmulatorHarness.Condition() {
            public boolean ok() throws Exception { return ((Float) get(car, "steer")).floatValue() * sign > 0; }
        };
    }

    /**
     * Jobs 5, 6 and 7: a free race on side 1 aims at the side's best from the score table; the
     * pause soft key stops the music and resumes, a host pause (hideNotify) opens the pause menu
     * whose Restart starts the race over; the race runs out to the tally, grand total and the
     * race-again panel, whose No returns to the side menu; the score table keeps the best.
     */
    @Test
    public void freeRaceWithPauseResumeAndRestart() throws Exception {
        seedSettings(0, 0);
        boot();
        EmulatorHarness.call(get(game, "sceneLoader"), "storeSlot", 1, new int[] {1});
        play(1);
        waitMenu(10);
        pick(1);
        briefingToRace();
        assertEquals(1, num(game, "targetScore"));
        music(true);
        pauseAndChoose(0);
        waitState(8, 2000);
        music(true);
        final Object scene = get(game, "scene");
        EmulatorHarness.waitFor("race time", 5000, new EmulatorHarness.Condition() {
            public boolean ok() throws Exception { return num(scene, "raceTime") >= 1500; }
        });
        Object canvas = EmulatorHarness.displayable();
        EmulatorHarness.call(canvas, "hideNotify");
        assertEquals(22, state());
        music(false);
        EmulatorHarness.call(canvas, "showNotify");
        tap(DOWN);
        tap(FIRE);
        waitState(8, 3000);
        assertEquals(0, sum((int[]) get(game, "points")));
        assertTrue("race starts over", num(scene, "raceTime") < 1500);
        waitState(14, 50000);
        int total = sum((int[]) get(game, "points"));
        assertTrue("passing the target is announced", flag(game, "bonusAnnounced"));
        tap(FIRE);
        tap(FIRE);
        waitState(15, 3000);
        tap(FIRE);
        tap(FIRE);
        waitState(16, 3000);
        assertEquals(text(91), get("MenuRenderer", "text"));
        tap(SOFT_RIGHT);
        waitMenu(10);
        assertEquals(Math.max(1, total), slot(1));
        assertEquals(slot(0) + slot(1) + slot(2), slot(3));
    }

    /** Jobs 8 and 6: 3 7 4 8 3 3 2 7 on the grand total unlocks the keys; '1' scores event 6; quit. */
    @Test
    public void grandTotalSequenceUnlocksRaceKeys() throws Exception {
        seedSettings(0, 1);
        boot();
        play(2);
        waitState(15, 3000);
        int[] keys = {'3', '7', '4', '8', '3', '3', '2', '7'};
        for (int i = 0; i < keys.length; i++) {
            assertFalse(flag("Chase3D", "cheatUnlocked"));
            tap(keys[i]);
        }
        assertTrue(flag("Chase3D", "cheatUnlocked"));
        assertEquals(text(6), get("MenuRenderer", "text"));
        tap(FIRE);
        tap(FIRE);
        waitMenu(6);
        pick(1);
        waitMenu(10);
        pick(0);
        briefingToRace();
        tap('1');
        assertEquals(100, ((int[]) get(game, "points"))[2]);
        pauseAndChoose(2);
        waitMenu(10);
    }
}
