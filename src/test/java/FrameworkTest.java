import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The framework as GameMIDlet joins it, through the real Chase3D MIDlet: the first-run language
 * and sound choice, the settings record written at quit and read at start, ResourceLoader's
 * language switch and formatting, the menu script "m" driving ScriptedScreen, and SceneLoader's
 * best scores and score table.
 */
public class FrameworkTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static final int HIGHLIGHT = 0x4060C0; // MenuRenderer's highlighted row
    private Object game;

    @Before
    public void setUp() throws Exception {
        EmulatorHarness.clearRecordStores();
        game = EmulatorHarness.start("Chase3D");
    }

    @After
    public void tearDown() throws Exception {
        EmulatorHarness.stop();
    }

    /** First run: Deutsch and sound on; quit, start again: no question, settings and best score kept. */
    @Test
    public void firstRunChoiceIsWrittenAtQuitAndReadAtStart() throws Exception {
        waitFor("the language list", "menuLoaded");
        assertArrayEquals(new String[] {"English", "Deutsch"}, (String[]) get("MenuRenderer", "labels"));
        tap(DOWN);
        assertEquals(1, get("SaveData", "selection"));
        assertEquals("Wählen", softKeyLabel("leftCommand"));
        tap(FIRE);
        waitFor("the sound question", "optionsShown");
        assertEquals(1, value(2));
        assertEquals("Ton einschalten?", get("MenuRenderer", "text"));

        // while the game waits for the answer: the texts follow value 2, %0 and %1 are filled
        assertEquals("Ziel: 5 Salto-Punkte und 300 Treffer-Punkte.",
                call("ResourceLoader", "getFormatted", 70, new String[] {"5", "300"}));
        call("SaveData", "setIntValue", 2, 0);
        assertEquals("Total: 1234", call("ResourceLoader", "getFormatted", 20, new String[] {"1234"}));
        call("SaveData", "setIntValue", 2, 1);
        assertEquals("Ton einschalten?", call("ResourceLoader", "getString", 55));

        // the best per slot
        Object scores = get(game, "sceneLoader");
        assertEquals(1, call(scores, "storeSlot", 1, new int[] {500}));
        assertEquals(0, call(scores, "storeSlot", 1, new int[] {300}));
        assertEquals(500, best(scores, 1));
        assertEquals(1, call(scores, "storeSlot", 1, new int[] {800}));

        tap(FIRE); // yes
        waitFor("the boot after the sound choice", "gamePhase", 3);
        assertEquals(0, value(3));
        assertTrue("sound on", soundOn());

        EmulatorHarness.stop(); // quit: the settings record is written
        game = EmulatorHarness.start("Chase3D");
        waitFor("the boot without a question", "gamePhase", 3);
        assertEquals(1, value(2));
        assertEquals(0, value(3));
        assertTrue("sound on", soundOn());
        assertEquals(800, best(get(game, "sceneLoader"), 1));
        assertEquals(0, best(get(game, "sceneLoader"), 0));
        assertEquals("Ton einschalten?", call("ResourceLoader", "getString", 55));
    }

    /** English and sound off, then the main menu: move, select, cycle the sound option, back, score table. */
    @Test
    public void menuScriptDrivesScriptedScreen() throws Exception {
        waitFor("the language list", "menuLoaded");
        tap(FIRE);
        waitFor("the sound question", "optionsShown");
        assertEquals("Turn sound on?", get("MenuRenderer", "text"));
        tap(LEFT_SOFT); // the "No" command (the middle slot while loading)
        waitFor("the boot after the sound choice", "gamePhase", 3);
        assertEquals(0, value(2));
        assertEquals(1, value(3));
        assertFalse("sound off", soundOn());
        toMenu(4);

        assertEquals(0, get("SaveData", "selection"));
        int top = waitUntilHighlight(-1, false);
        tap(DOWN);
        assertEquals(1, get("SaveData", "selection"));
        waitUntilHighlight(top, false);
        tap(UP);
        assertEquals(0, get("SaveData", "selection"));
        waitUntilHighlight(top, true);

        tap(DOWN);
        tap(FIRE); // Options
        toMenu(7);
        assertEquals("Sound [Off]", row(0));
        tap(FIRE);
        assertEquals(0, value(3));
        assertEquals("Sound [On]", row(0));
        EmulatorHarness.waitFor("sound on", 10000, new EmulatorHarness.Condition() {
            public boolean ok() throws Exception { return soundOn(); }
        });
        tap(LEFT); // wraps from the first value to the last
        assertEquals(1, value(3));
        assertEquals("Sound [Off]", row(0));
        tap(RIGHT_SOFT); // Back
        toMenu(4);
        assertEquals(1, get("SaveData", "selection")); // the row the main menu was left on

        tap(DOWN);
        tap(FIRE); // Scores
        EmulatorHarness.waitFor("the score table", 3000, new EmulatorHarness.Condition() {
            public boolean ok() throws Exception { return get(game, "currentState") == get(game, "sceneLoader"); }
        });
        EmulatorHarness.waitFor("the score table heading drawn", 3000, new EmulatorHarness.Condition() {
            public boolean ok() { return shows(0xFFFF00); }
        });
        tap(RIGHT_SOFT); // Back
        toMenu(4);
        assertEquals(2, get("SaveData", "selection"));
    }

    /** A settings record holding only the language (one int): the game still boots, in that language. */
    @Test
    public void aShortSettingsRecordStillStartsTheGame() throws Exception {
        EmulatorHarness.stop();
        EmulatorHarness.clearRecordStores();
        RecordStore store = RecordStore.openRecordStore("settings", true);
        store.addRecord(new byte[] {0, 0, 0, 1}, 0, 4);
        store.closeRecordStore();
        game = EmulatorHarness.start("Chase3D");
        toMenu(4);
        assertEquals(1, value(2));
        assertEquals("Ton einschalten?", call("ResourceLoader", "getString", 55));
    }

    /** The phone ends the game from its event thread while the game loop waits there for a paint. */
    @Test
    public void destroyAppOnTheEventThreadReturns() throws Exception {
        waitFor("the language list", "menuLoaded");
        tap(FIRE);
        waitFor("the sound question", "optionsShown");
        tap(LEFT_SOFT);
        toMenu(4);
        final Thread loop = (Thread) get(game, "gameThread");
        final boolean[] returned = new boolean[1];
        Display.getDisplay(EmulatorHarness.midlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    EmulatorHarness.waitFor("the loop waiting for this thread", 3000, new EmulatorHarness.Condition() {
                        public boolean ok() { return loop.getState() == Thread.State.WAITING; }
                    });
                    call(game, "destroyApp", Boolean.TRUE);
                    returned[0] = true;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        EmulatorHarness.waitFor("destroyApp to return", 10000, new EmulatorHarness.Condition() {
            public boolean ok() { return returned[0]; }
        });
        loop.join(5000);
        assertFalse("the game loop ended", loop.isAlive());
    }

    // ---- helpers ----

    private static Object get(Object target, String field) throws Exception {
        return EmulatorHarness.get(target, field);
    }

    private static Object call(Object target, String method, Object... args) throws Exception {
        return EmulatorHarness.call(target, method, args);
    }

    private static int value(int id) throws Exception {
        return ((Integer) call("SaveData", "getIntValue", id)).intValue();
    }

    private static int best(Object scores, int slot) throws Exception {
        return ((int[]) call(scores, "loadSlot", slot, 0))[0];
    }

    private boolean soundOn() throws Exception {
        return ((Boolean) call(get(game, "sound"), "isEnabled")).booleanValue();
    }

    private String softKeyLabel(String slot) throws Exception {
        return ((Command) get(get(game, "screen"), slot)).getLabel();
    }

    private static String row(int i) throws Exception {
        return ((String[]) get("MenuRenderer", "labels"))[i];
    }

    private static void tap(int key) throws Exception {
        EmulatorHarness.tap(key);
        EmulatorHarness.waitFrames(3, 10000); // starting the music may hold the game loop a second or two
    }

    private void waitFor(String what, final String flag) throws Exception {
        EmulatorHarness.waitFor(what, 5000, new EmulatorHarness.Condition() {
            public boolean ok() throws Exception { return Boolean.TRUE.equals(get(game, flag)); }
        });
    }

    private void waitFor(String what, final String field, final int v) throws Exception {
        EmulatorHarness.waitFor(what, 5000, new EmulatorHarness.Condition() {
            public boolean ok() throws Exception { return ((Integer) get(game, field)).intValue() == v; }
        });
    }

    /** Waits until the menu of that stage is built and shown, cutting the intro flight short on the way. */
    private void toMenu(final int stage) throws Exception {
        EmulatorHarness.waitFor("menu stage " + stage, 30000, new EmulatorHarness.Condition() {
            public boolean ok() throws Exception {
                if (((Integer) get(game, "state")).intValue() == 5)
                    EmulatorHarness.tap(FIRE);
                return get(game, "currentState") == get(game, "menuState")
                        && ((Integer) call("SaveData", "getStage")).intValue() == stage
                        && !((Boolean) get("ScriptedScreen", "needsLoad")).booleanValue();
            }
        });
        EmulatorHarness.waitFrames(2, 3000);
    }

    /** Top of the highlighted menu row on screen, -1 if none is drawn. */
    private static int highlightY() {
        int[] p = EmulatorHarness.pixels();
        for (int y = 0; y < 220; y++)
            if ((p[y * 176 + 8] & 0xFFFFFF) == HIGHLIGHT)
                return y;
        return -1;
    }

    /** Waits until the highlight is drawn at y (or below it) and returns where it is. */
    private static int waitUntilHighlight(final int y, final boolean at) throws Exception {
        final int[] seen = new int[1];
        EmulatorHarness.waitFor("the highlight " + (at ? "at " : "below ") + y, 3000, new EmulatorHarness.Condition() {
            public boolean ok() { return at ? (seen[0] = highlightY()) == y : (seen[0] = highlightY()) > y; }
        });
        return seen[0];
    }

    private static boolean shows(int color) {
        int[] p = EmulatorHarness.pixels();
        for (int i = 0; i < p.length; i++)
            if ((p[i] & 0xFFFFFF) == color)
                return true;
        return false;
    }
}
