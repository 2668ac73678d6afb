import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside NorMidlet's own class loader, with the MIDlet started
 * in MicroEmulator (no window) in this JVM, so that tests reach the game's classes
 * as the running MIDlet holds them.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    /**
     * One loader per JVM, so every test class runs against the same started MIDlet.
     */
    private static MIDletClassLoader loader;

    public MidletRunner(Class<?> testClass) throws Exception {
        // Reloading the test class through the MIDlet's loader makes its references to MainCanvas
        // and the rest resolve to the running game's classes.
        super(start().loadClass(testClass.getName()));
    }

    private static synchronized MIDletClassLoader start() {
        if (loader == null) {
            Headless.main(new String[] {"--quiet", "NorMidlet"});
            loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // The JUnit annotation types are left unprocessed, so the reloaded tests carry the
            // annotations the runner looks for.
            String[] shared = {"Test", "Test$None", "Before", "After"};
            for (int i = 0; i < shared.length; i++) {
                loader.disableClassPreporcessing("org.junit." + shared[i]);
            }
        }
        return loader;
    }
}
