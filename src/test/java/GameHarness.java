import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode in this JVM and reaches its classes by reflection.
 * The game classes come from MicroEmulator's MIDlet class loader, as on a phone, so resources load.
 * The record store is in memory unless the system property rms says "file".
 */
public final class GameHarness {
    private static ClassLoader loader;
    private static Object canvas;

    private GameHarness() {
    }

    public static void start() {
        Headless.main(new String[] {"--rms", System.getProperty("rms", "memory"), "--classpath",
            "file://" + new File("target/classes").getAbsolutePath() + "/", "PMOrigins"});
        waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("PMOrigins"), 30000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitUntil("the canvas exists", () -> (canvas = get("GameCanvas", "instance")) != null, 30000);
    }

    public static Object get(String cls, String field) {
        return reflect(() -> find(loader.loadClass(cls), field).get(null));
    }

    public static void set(String cls, String field, Object value) {
        reflect(() -> {
            find(loader.loadClass(cls), field).set(null, value);
            return null;
        });
    }

    public static Object call(String cls, String method, Object... args) {
        return reflect(() -> call(loader.loadClass(cls), null, method, args));
    }

    public static Object field(Object obj, String name) {
        return reflect(() -> find(obj.getClass(), name).get(obj));
    }

    public static void setField(Object obj, String name, Object value) {
        reflect(() -> {
            find(obj.getClass(), name).set(obj, value);
            return null;
        });
    }

    public static Object invoke(Object obj, String method, Object... args) {
        return reflect(() -> call(obj.getClass(), obj, method, args));
    }

    public static int state() {
        return (Integer) get("GameCanvas", "gameState");
    }

    /** Presses a key on the canvas, holds it about 150 ms and releases it. */
    public static void press(int midpKeyCode) {
        invoke(canvas, "keyPressed", midpKeyCode);
        pause(150);
        invoke(canvas, "keyReleased", midpKeyCode);
    }

    public static void waitUntil(String what, BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            pause(20);
        }
    }

    /** Waits for the language menu, picks language languageIndex and waits for the main menu. */
    public static void toMainMenu(int languageIndex) {
        waitUntil("the language menu shows", () -> state() == 2 && menuState() == 4, 60000);
        for (int i = 0; i < languageIndex; i++) {
            press(Play.DOWN);
        }
        press(Play.FIRE);
        waitUntil("the main menu shows", () -> state() == 2 && menuState() == 0, 10000);
    }

    private static int menuState() {
        return (Integer) get("GameCanvas", "menuState");
    }

    private interface Reflective {
        Object run() throws ReflectiveOperationException;
    }

    private static Object reflect(Reflective action) {
        try {
            return action.run();
        }
        catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** A field of the class or a superclass, private too. */
    private static Field find(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name and argument count in the class or a superclass. */
    private static Object call(Class<?> c, Object obj, String name, Object[] args)
            throws ReflectiveOperationException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(obj, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }
}
