import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * Runs a real MIDlet in MicroEmulator without a window, for JUnit tests.
 * One emulator per JVM (default device, 176x220) with a memory record store that is kept
 * across start()/stop(), so "quit, then start again" sees the stores written before.
 * Each start() loads the MIDlet's classes in a fresh child-first class loader, so every
 * static field starts over. Test code must therefore not name game classes directly (that
 * would be the system loader's copy): use get/set/call/cls, or the MIDlet API.
 */
public final class EmulatorHarness {
    public interface Condition { boolean ok() throws Exception; }

    private static Common emulator;
    private static EmulatorContext context;
    private static MIDletContext current;
    private static ClassLoader loader;
    private static volatile int frames;

    private static synchronized void init() throws Exception {
        if (emulator != null)
            return;
        System.setProperty("java.awt.headless", "true");
        Logger.setLocationEnabled(false);
        // What org.microemu.app.Headless.main does, without starting a MIDlet.
        Headless headless = new Headless();
        emulator = (Common) get(headless, "emulator");
        context = (EmulatorContext) get(headless, "context");
        emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        context.getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) { frames++; }
        });
    }

    /** Starts the MIDlet (stopping a running one first) and returns once it shows a Displayable. */
    public static synchronized MIDlet start(String midletClassName) throws Exception {
        return start(midletClassName, null);
    }

    /**
     * As start(midletClassName), but the MIDlet's resources are looked up in extraResourceDir
     * first (e.g. data a test wrote), then on the classpath. null means none.
     */
    public static synchronized MIDlet start(String midletClassName, File extraResourceDir) throws Exception {
        init();
        stop();
        String res = midletClassName.replace('.', '/') + ".class";
        String url = EmulatorHarness.class.getClassLoader().getResource(res).toString();
        URL root = new URL(url.substring(0, url.length() - res.length()));
        final URL extra = extraResourceDir == null ? null : extraResourceDir.toURI().toURL();
        loader = new URLClassLoader(extra == null ? new URL[] {root} : new URL[] {extra, root}, EmulatorHarness.class.getClassLoader()) {
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class c = findLoadedClass(name);
                if (c == null && !name.startsWith("java."))
                    try {
                        c = findClass(name);
                    } catch (ClassNotFoundException e) {}
                return c != null ? c : super.loadClass(name, resolve);
            }

            public URL getResource(String name) {
                URL u = extra == null ? null : findResource(name);
                return u != null ? u : super.getResource(name);
            }
        };
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", new Class[] {Class.class, MIDletAccess.class});
        startMidlet.setAccessible(true);
        current = (MIDletContext) startMidlet.invoke(emulator, new Object[] {loader.loadClass(midletClassName), null});
        if (current == null)
            throw new AssertionError("MicroEmulator could not start " + midletClassName);
        waitFor("a Displayable", 10000, new Condition() {
            public boolean ok() { return displayable() != null; }
        });
        return current.getMIDlet();
    }

    /**
     * Ends the MIDlet as the phone's exit key does: destroyApp(true) on another thread (it may
     * join the MIDlet's own threads); MicroEmulator then cleans the Display and closes players.
     * After the MIDlet's own notifyDestroyed() MicroEmulator skips destroyApp, as MIDP says.
     */
    public static synchronized void stop() throws Exception {
        if (current == null)
            return;
        final MIDletContext ctx = current;
        current = null;
        final Throwable[] failure = new Throwable[1];
        Thread t = new Thread("destroyApp") {
            public void run() {
                try {
                    ctx.getMIDletAccess().destroyApp(true);
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }
        };
        t.start();
        t.join(10000);
        if (t.isAlive() || failure[0] != null)
            throw new AssertionError("destroyApp " + (t.isAlive() ? "did not return in 10 s" : "failed: " + failure[0]));
    }

    /** True once the running MIDlet has called notifyDestroyed() (e.g. quit from its menu). */
    public static boolean notifiedDestroyed() throws Exception {
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return current != null && f.getBoolean(current.getMIDlet());
    }

    public static MIDlet midlet() { return current == null ? null : current.getMIDlet(); }

    /** The class of that name as the running MIDlet sees it. */
    public static Class cls(String name) throws ClassNotFoundException { return loader.loadClass(name); }

    /** Wipes every record store (they otherwise outlive stop/start and tests in this JVM). */
    public static void clearRecordStores() throws Exception {
        init();
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    private static DisplayAccess displayAccess() {
        return current == null || current.getMIDletAccess() == null ? null : current.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable displayable() {
        DisplayAccess d = displayAccess();
        return d == null ? null : d.getCurrent();
    }

    // ---- keys: sent through the device's input method, as the emulator's keyboard does ----

    /** Key code of a Canvas game action (UP=1 -> -1, DOWN=6 -> -2, LEFT=2 -> -3, RIGHT=5 -> -4, FIRE=8 -> -5). */
    public static int keyOf(int gameAction) { return DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction); }

    public static void press(int keyCode) { key(keyCode, true); }

    /** The release reaches the Displayable about 50 ms later (the device has repeat events). */
    public static void release(int keyCode) { key(keyCode, false); }

    /** Press, hold 60 ms, release, then wait 120 ms so the release has arrived. */
    public static void tap(int keyCode) throws InterruptedException {
        press(keyCode);
        Thread.sleep(60);
        release(keyCode);
        Thread.sleep(120);
    }

    private static void key(int keyCode, boolean down) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Iterator i = DeviceFactory.getDevice().getButtons().iterator(); i.hasNext();) {
            J2SEButton b = (J2SEButton) i.next();
            if (b.getKeyCode() == keyCode) {
                if (down)
                    im.buttonPressed(b, '\0');
                else
                    im.buttonReleased(b, '\0');
                return;
            }
        }
        if (down)
            displayAccess().keyPressed(keyCode);
        else
            displayAccess().keyReleased(keyCode);
    }

    // ---- waiting and the screen ----

    public static void waitFor(String what, long timeoutMillis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Number of screen updates painted so far (all starts together). */
    public static int frames() { return frames; }

    /** Waits until n more screen updates have been painted. */
    public static void waitFrames(int n, long timeoutMillis) throws Exception {
        final int target = frames + n;
        waitFor(n + " frames", timeoutMillis, new Condition() {
            public boolean ok() { return frames >= target; }
        });
    }

    /** A copy of the screen as last painted (full 176x220 display), or null before the first paint. */
    public static BufferedImage screen() {
        MutableImage m = context == null ? null : context.getDisplayComponent().getDisplayImage();
        if (m == null)
            return null;
        BufferedImage copy = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(((J2SEMutableImage) m).getImage(), 0, 0, null);
        return copy;
    }

    /** The screen as 0xRRGGBB pixels, row by row, or null before the first paint. */
    public static int[] pixels() {
        BufferedImage b = screen();
        return b == null ? null : b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
    }

    // ---- reflection into the running MIDlet's classes (target: an object, or a class name for statics) ----

    public static Object get(Object target, String field) throws Exception { return field(target, field).get(target(target)); }

    public static void set(Object target, String field, Object value) throws Exception { field(target, field).set(target(target), value); }

    /** Calls the method of that name and argument count (private ones too). */
    public static Object call(Object target, String method, Object... args) throws Exception {
        for (Class c = type(target); c != null; c = c.getSuperclass()) {
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++)
                if (ms[i].getName().equals(method) && ms[i].getParameterTypes().length == args.length) {
                    ms[i].setAccessible(true);
                    try {
                        return ms[i].invoke(target(target), args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
        }
        throw new NoSuchMethodException(method);
    }

    private static Field field(Object target, String name) throws Exception {
        for (Class c = type(target); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {}
        throw new NoSuchFieldException(name);
    }

    private static Class type(Object target) throws Exception { return target instanceof String ? cls((String) target) : target.getClass(); }

    private static Object target(Object target) { return target instanceof String ? null : target; }
}
