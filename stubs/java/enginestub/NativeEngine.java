package enginestub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the native game engine (libmiramolla.so). stubs/native/miramolla.c forwards every
 * native method here as "Class.method" with its boxed arguments: the call is recorded, and a
 * method that returns a value answers from stubs/engine.properties, or from an answer a test set.
 * The library also stands in for the GPU's read of the screen (readPixels).
 */
public final class NativeEngine {
    private static final List<String> sNames = new ArrayList<String>();
    private static final List<Object[]> sArgs = new ArrayList<Object[]>();
    private static final Map<String, String> sAnswers = new HashMap<String, String>();

    /** What the GPU's glReadPixels hands back, GL's bottom row first. */
    public static int[] sPixels = new int[0];

    static {
        reset();
    }

    private NativeEngine() {
    }

    public static synchronized Object call(String name, String kind, Object[] args) {
        sNames.add(name);
        sArgs.add(args);
        NativeEngine.class.notifyAll();
        String answer = sAnswers.get(name);
        if ("Z".equals(kind)) {
            return Boolean.valueOf(answer);
        }
        return answer;
    }

    /** The GPU's glReadPixels, which the library registers for GLImpl. */
    public static synchronized void readPixels(Buffer pixels) {
        ((IntBuffer) pixels).put(sPixels);
    }

    /** Every recorded call's arguments for that name, in order. */
    public static synchronized List<Object[]> calls(String name) {
        List<Object[]> list = new ArrayList<Object[]>();
        for (int i = 0; i < sNames.size(); i++) {
            if (sNames.get(i).equals(name)) {
                list.add(sArgs.get(i));
            }
        }
        return list;
    }

    /** The recorded names, in order. */
    public static synchronized List<String> names() {
        return new ArrayList<String>(sNames);
    }

    /** Waits up to five seconds for a call of that name; returns its last arguments or null. */
    public static synchronized Object[] await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        List<Object[]> list;
        while ((list = calls(name)).isEmpty() && System.currentTimeMillis() < end) {
            NativeEngine.class.wait(100);
        }
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Sets the answer of a value-returning method; null answers null (false). */
    public static synchronized void answer(String name, String value) {
        sAnswers.put(name, value);
    }

    /** Forgets the recorded calls and restores the answers of stubs/engine.properties. */
    public static synchronized void reset() {
        sNames.clear();
        sArgs.clear();
        sAnswers.clear();
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("engine.answers", "stubs/engine.properties"))) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : properties.stringPropertyNames()) {
            sAnswers.put(key, properties.getProperty(key));
        }
    }
}
