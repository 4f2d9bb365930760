import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, through the real Chase3D methods inside the started MIDlet. The game
 * loop is held by the host pause (pauseApp) on the main menu, so the calls below are the only
 * thing that changes the game; a race is ended the way the race ends it: its points, the target
 * check of applyAction, then finishLevel.
 */
public class GameRulesTest {
    private Object game;

    @Before
    public void bootAndHold() throws Exception {
        EmulatorHarness.clearRecordStores();
        GameJobsTest.seedSettings(0, 1);
        game = boot();
    }

    @After
    public void stop() throws Exception {
        EmulatorHarness.stop();
    }

    private static Object boot() throws Exception {
        GameJobsTest.boot();
        EmulatorHarness.call(GameJobsTest.game, "pauseApp");
        return GameJobsTest.game;
    }

    private Object get(String field) throws Exception { return EmulatorHarness.get(game, field); }

    /** isLevelAvailable for rows 0-3 as "T"/"F". */
    private String available() throws Exception {
        String s = "";
        for (int row = 0; row < 4; row++)
            s += ((Boolean) EmulatorHarness.call(game, "isLevelAvailable", row)).booleanValue() ? "T" : "F";
        return s;
    }

    /** Ends a race with these points (boost, jump, hits, flip). */
    private void race(int[] points) throws Exception {
        System.arraycopy(points, 0, (int[]) get("points"), 0, 4);
        EmulatorHarness.set(game, "targetReached", Boolean.FALSE);
        EmulatorHarness.call(game, "applyAction", 0, 0);
        EmulatorHarness.call(game, "finishLevel");
    }

    /** Side select picks `side`'s next stage, which must be `stage`; then the race ends with points. */
    private void stage(int side, int stage, int[] points) throws Exception {
        EmulatorHarness.set(game, "selectedIndex", Integer.valueOf(side));
        EmulatorHarness.call(game, "selectNextLevel");
        assertEquals(stage, GameJobsTest.num(game, "currentLevel"));
        race(points);
    }

    private int[][] stars() throws Exception { return (int[][]) get("bestStars"); }

    /** Everything the "gt" record holds. */
    private String progress() throws Exception {
        return Arrays.deepToString(new Object[] {get("levelCompleted"), get("bonusPoints"), get("bestScores"), get("bestStars"), get("levelDone")});
    }

    /**
     * Stage flow: a stage opens when its prerequisites are done; the target comes from the stage's
     * limits; a win raises the side's stars to the stage's goals (never lowers them); a miss
     * changes no progress; the best score per side is kept; all of it comes back from "gt".
     */
    @Test
    public void stagesUnlockStarsRiseAndProgressComesBack() throws Exception {
        EmulatorHarness.call("SaveData", "setStage", 12);
        assertEquals("TFFF", available());
        stage(0, 0, new int[] {0, 99, 0, 0});
        assertFalse("99 of 100 jump points misses", ((boolean[]) get("levelDone"))[0]);
        stage(0, 0, new int[] {5, 100, 0, 0});
        assertEquals(1, stars()[0][1]);
        assertEquals("TTFF", available());
        stage(0, 1, new int[] {0, 0, 0, 150});
        assertEquals(1, stars()[0][3]);
        assertEquals("stage 1 keeps the jump star of stage 0", 1, stars()[0][1]);
        // Side 0's next stage (2) needs stage 4; side 2's first stage needs stages 1 and 3.
        assertEquals("FTFF", available());
        stage(1, 3, new int[] {0, 0, 299, 0});
        assertEquals(0, stars()[1][0]);
        stage(1, 3, new int[] {0, 0, 300, 0});
        assertEquals(1, stars()[1][0]);
        assertEquals("FTTF", available());
        stage(1, 4, new int[] {0, 149, 0, 150});
        assertEquals("FTTF", available());
        stage(1, 4, new int[] {0, 150, 0, 150});
        assertEquals("TFTF", available());
        stage(0, 2, new int[] {0, 200, 300, 0});
        assertEquals("[1, 2, 0, 1]", Arrays.toString(stars()[0]));
        assertEquals("FFTF", available());
        assertEquals("[3, 2, 0]", Arrays.toString((int[]) get("levelCompleted")));
        assertEquals("[500, 300, 0]", Arrays.toString((int[]) get("bestScores")));
        assertEquals(500, GameJobsTest.slot(0));
        assertEquals(300, GameJobsTest.slot(1));
        assertEquals(800, GameJobsTest.slot(3));

        String saved = progress();
        game = boot();
        assertEquals(saved, progress());
        assertEquals(800, GameJobsTest.num(game, "totalScore"));
        assertEquals(800, GameJobsTest.slot(3));
    }

    /** Free race: the best per side is kept across races; with the cheat on nothing is stored. */
    @Test
    public void freeRaceKeepsTheBestAndCheatRunsAreNotSaved() throws Exception {
        EmulatorHarness.call("SaveData", "setStage", 14);
        EmulatorHarness.call("SaveData", "setIntValue", 10, 5);
        race(new int[] {10, 20, 30, 40});
        race(new int[] {0, 0, 0, 50});
        assertEquals(100, ((int[]) get("bestScores"))[2]);
        assertEquals(100, GameJobsTest.slot(2));
        assertEquals(100, GameJobsTest.slot(3));
        EmulatorHarness.set("Chase3D", "cheatUnlocked", Boolean.TRUE);
        race(new int[] {0, 0, 0, 500});
        assertEquals(100, GameJobsTest.slot(2));

        game = boot();
        assertEquals(100, ((int[]) get("bestScores"))[2]);
        assertEquals(100, GameJobsTest.slot(2));
    }
}
