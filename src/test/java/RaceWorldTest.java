import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race world on a small track the test writes itself: segment file 40, track file 41 and the
 * section figure pack 42 (formats of GUIDE section 5), found before the game's own. The real
 * Chase3D is driven through its menus into a free race (side Gold); then its game thread is held
 * and the test runs the race frame by frame through Chase3D's own frame step (held keys to
 * RaceRenderer.setInput, RaceRenderer.update, the race timers), one 55 ms step per frame.
 * Race events are seen where Chase3D.onRaceEvent puts them: points[], scoreCounting, the HUD
 * message and the state.
 */
public class RaceWorldTest {
    private static final int LEFT = -3, RIGHT = -4, FIRE = -5, DOWN = -2, UP = -1;
    /** Straight road along +X, 1000 wide, cross-lines 400 apart; the car starts at line 8 (x 3200). */
    private static final int POINTS = 56, SPACING = 400;
    /** On the centre line: ramp (kind 0), pickup (1), obstacle (2). */
    private static final int[] OBJECT_X = {5200, 6800, 8400};

    private static File dir;
    private static Object game, scene, car, rival;

    @BeforeClass
    public static void startFreeRace() throws Exception {
        dir = Files.createTempDirectory("raceworld").toFile();
        writeTrack();
        EmulatorHarness.clearRecordStores();
        game = EmulatorHarness.start("Chase3D", dir);
        long end = System.currentTimeMillis() + 60000;
        while (state() != 8) {
            assertTrue("reached the free race, state " + state(), System.currentTimeMillis() < end);
            int stage = ((Integer) EmulatorHarness.call("SaveData", "getStage")).intValue();
            int row = ((Integer) EmulatorHarness.get("SaveData", "selection")).intValue();
            // Play menu (stage 6): row 1 is Free race; everything else on the way takes FIRE
            // (language, sound question, intro, Play, Gold, briefing, star table).
            EmulatorHarness.tap(state() == 7 && stage == 6 && row != 1 ? (row < 1 ? DOWN : UP) : FIRE);
            Thread.sleep(150);
        }
        // Hold the game thread (GameMIDlet.paused) so that only the test runs the race.
        Field paused = EmulatorHarness.cls("GameMIDlet").getDeclaredField("paused");
        paused.setAccessible(true);
        paused.setBoolean(game, true);
        for (int painted = -1; painted != EmulatorHarness.frames(); Thread.sleep(200))
            painted = EmulatorHarness.frames(); // until it has painted its last frame
        scene = EmulatorHarness.get(game, "scene");
        car = EmulatorHarness.get(scene, "car");
        rival = EmulatorHarness.get(scene, "rival");
    }

    @AfterClass
    public static void stop() throws Exception {
        EmulatorHarness.stop();
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
            files[i].delete();
        dir.delete();
    }

    @Test
    public void carDrivesToTheFinishThenTheRaceEnds() throws Exception {
        newRace();
        String finishText = (String) EmulatorHarness.call("ResourceLoader", "getString", 18);
        int finishFrame = -1, f = 0;
        for (; state() == 8 && f < 1000; f++) {
            frame();
            String[] lines = (String[]) EmulatorHarness.get(game, "messageLines");
            if (finishFrame < 0 && lines != null && finishText.equals(lines[0])) {
                finishFrame = f;
                assertTrue("finish at the finish line", i(car, "segmentIndex") >= i(scene, "lastNodeIndex"));
            }
        }
        assertTrue("event 0 showed the free race's finish text", finishFrame >= 0);
        assertEquals("event 9 ended the race: points tally", 14, state());
        assertTrue("event 9 after the run-out, frames " + finishFrame + ", " + f, f > finishFrame + 20);
    }

    @Test
    public void rampPickupAndObstacleGiveJumpBoostAndFlip() throws Exception {
        newRace();
        // frames of: jump points (event 1), boost points (2), flip counting started (4), flip points (5)
        int[] at = {-1, -1, -1, -1};
        for (int f = 0; f < 400 && at[3] < 0; f++) {
            frame();
            int[] p = points();
            boolean[] seen = {p[1] > 0, p[0] > 0, bool(game, "scoreCounting") || p[3] > 0, p[3] > 0};
            String[] reaction = {"jumping", "boostTimer", "flipping", "flipping"};
            for (int k = 0; k < 4; k++)
                if (at[k] < 0 && seen[k]) {
                    at[k] = f;
                    Object r = EmulatorHarness.get(car, reaction[k]);
                    assertTrue("car " + reaction[k], Boolean.TRUE.equals(r) || r instanceof Float && ((Float) r).floatValue() > 0);
                }
        }
        String frames = at[0] + " " + at[1] + " " + at[2] + " " + at[3];
        assertTrue("jump, boost, flip start, flip end in road order: " + frames, 0 <= at[0] && at[0] < at[1] && at[1] < at[2] && at[2] < at[3]);
    }

    @Test
    public void opponentIsPushedOnContact() throws Exception {
        newRace();
        while (f(car, "speed") < 900)
            frame();
        assertTrue("before the ramp", f(car, "posX") < OBJECT_X[0] - 400);
        // The opponent is put back (its own resetTo, as startRace does) on the next line ahead.
        EmulatorHarness.call(rival, "resetTo", EmulatorHarness.get(car, "segmentIndex"));
        for (int f = 0; f < 10 && points()[2] == 0; f++)
            frame();
        assertTrue("event 6 gave hit points", points()[2] > 0);
        assertTrue("opponent shoved ahead of the car", f(rival, "speed") > f(car, "speed"));
    }

    @Test
    public void lateralPositionStaysBetweenTheRoadEdgesWhileSteering() throws Exception {
        newRace();
        for (int f = 0; f < 30; f++)
            frame();
        float[] left = steer(LEFT, "fireHeld");
        float[] right = steer(RIGHT, "actionHeld");
        String range = left[0] + ".." + left[1] + ", " + right[0] + ".." + right[1];
        assertTrue("on the road: " + range, left[0] >= 0 && left[1] <= 1 && right[0] >= 0 && right[1] <= 1);
        assertTrue("left reaches the left band, right the right band: " + range, left[0] < 0.2f && right[1] > 0.8f);
    }

    @Test
    public void opponentBehindTheCarInItsSectionSpeedsUp() throws Exception {
        newRace();
        while (f(car, "speed") < 900 || f(car, "endProgress") < 0.3f)
            frame();
        // The started opponent at the first line of the car's section: behind the car.
        EmulatorHarness.call(rival, "resetTo", EmulatorHarness.get(car, "segmentIndex"));
        EmulatorHarness.set(rival, "started", Boolean.TRUE);
        EmulatorHarness.set(rival, "speed", new Float(0));
        EmulatorHarness.call(rival, "update");
        float catchUp = f(car, "speed") + f("Racer", "catchUpMargin");
        assertEquals("speed closes 10% of the gap to car speed + 15% of top speed", catchUp * 0.1f, f(rival, "speed"), 0.5f);
    }

    @Test
    public void aTrackFileThatEndsEarlyIsNotTakenAsLoaded() throws Exception {
        File track = new File(dir, "41");
        byte[] whole = Files.readAllBytes(track.toPath());
        write("41", java.util.Arrays.copyOf(whole, whole.length - 40)); // cut inside the objects
        try {
            EmulatorHarness.set(scene, "loadedTrackId", new Integer(-1));
            assertEquals(Boolean.FALSE, EmulatorHarness.call(scene, "startRace"));
            assertEquals(-1, i(scene, "loadedTrackId"));
        } finally {
            write("41", whole);
        }
        assertEquals(Boolean.TRUE, EmulatorHarness.call(scene, "startRace"));
    }

    @Test
    public void aBallTouchedByAStandingCarStaysWhereItIs() throws Exception {
        newRace();
        Object ball = EmulatorHarness.cls("BouncingBall").getConstructor(float.class, float.class, float.class, float.class, int.class)
                .newInstance(new Float(f(car, "posX") + 100), new Float(f(car, "posY")), new Float(0), new Float(0), new Integer(3));
        EmulatorHarness.call(ball, "updateState", scene); // as a race start places it
        EmulatorHarness.set(car, "speed", new Float(0));
        EmulatorHarness.call(ball, "collide", car);
        EmulatorHarness.call(ball, "draw");
        assertEquals(f(car, "posX") + 100, f(ball, "currentX"), 0.01f);
        assertEquals(f(car, "posY"), f(ball, "currentY"), 0.01f);
    }

    /** Holds the key for 60 frames; returns the lowest and highest lateral position (0 left edge, 1 right). */
    private static float[] steer(int key, final String held) throws Exception {
        float[] range = {1, 0};
        EmulatorHarness.press(key);
        EmulatorHarness.waitFor(held, 2000, () -> bool(game, held));
        for (int f = 0; f < 60; f++) {
            frame();
            float p = f(car, "segmentProgress");
            range[0] = Math.min(range[0], p);
            range[1] = Math.max(range[1], p);
        }
        EmulatorHarness.release(key);
        EmulatorHarness.waitFor(held + " released", 2000, () -> !bool(game, held));
        return range;
    }

    /** A new race as the star table and "race again" start one (state 9), up to the end of the swoop. */
    private static void newRace() throws Exception {
        EmulatorHarness.call(game, "setState", 9);
        frame();
        assertEquals(8, state());
        while (i(scene, "raceState") == 1)
            frame();
    }

    /** One frame of Chase3D with one race step due. */
    private static void frame() throws Exception {
        EmulatorHarness.set(game, "lastFrameTime", System.currentTimeMillis() - 1);
        EmulatorHarness.call(game, "step", 55, 0);
    }

    private static int state() throws Exception { return i(game, "state"); }

    private static int[] points() throws Exception { return (int[]) EmulatorHarness.get(game, "points"); }

    private static int i(Object o, String name) throws Exception { return ((Integer) EmulatorHarness.get(o, name)).intValue(); }

    private static float f(Object o, String name) throws Exception { return ((Float) EmulatorHarness.get(o, name)).floatValue(); }

    private static boolean bool(Object o, String name) throws Exception { return ((Boolean) EmulatorHarness.get(o, name)).booleanValue(); }

    /** 40: one straight segment (id 101); 41: one track of it, used for ids 0-3; 42: figure 101. */
    private static void writeTrack() throws IOException {
        ByteBuffer seg = ByteBuffer.allocate(14 + POINTS * 31).order(ByteOrder.LITTLE_ENDIAN);
        seg.putInt(1).putInt(101).put((byte) 't').put((byte) 0).putInt(POINTS);
        for (int k = 0; k < POINTS; k++)
            seg.putFloat(k * SPACING).putFloat(500).putFloat(k * SPACING).putFloat(-500).putFloat(0)
                    .putFloat(500).putFloat(500).put(new byte[3]);
        write("40", seg.array());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(4);
        for (int id = 0; id < 4; id++)
            out.writeInt(12 - 4 * id); // counted from after its own field: all point at byte 17
        out.writeShort(POINTS); // node count: every point of the sections
        out.writeShort(1);
        out.writeShort(101);
        out.writeByte(0); // not reversed
        out.write(new byte[12]); // at the origin
        out.writeLong(32767); // quaternion (0, 0, 0, 1)
        out.write(new byte[] {0, 0, 0, 3});
        for (int k = 0; k < 3; k++) {
            out.writeByte(k);
            out.writeFloat(OBJECT_X[k]);
            out.writeFloat(0);
            out.writeFloat(0);
            out.writeFloat(90);
            out.writeByte(0); // star threshold: always shown
        }
        write("41", bytes.toByteArray());
        bytes.reset();
        out.writeInt(1); // figures
        out.writeInt(1); // action tables
        out.writeInt(101);
        out.writeInt(4);
        out.writeInt(0x4d420065);
        out.writeByte(1);
        out.writeInt(7);
        out.writeInt(2);
        out.writeShort(0);
        write("42", bytes.toByteArray());
    }

    private static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }
}
