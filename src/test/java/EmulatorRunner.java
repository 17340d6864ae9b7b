import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.j2se.J2SEDevice;

/**
 * JUnit 4 runner that runs a test class inside MicroEmulator: a headless default device is set up
 * once per JVM, and each test class is loaded (with the game classes it uses) through a fresh
 * MIDlet class loader over target/classes and target/test-classes, so resource reads, Image and
 * RecordStore behave as on the phone. Use: {@code @RunWith(EmulatorRunner.class)}.
 */
@SuppressWarnings("deprecation") // MIDletResourceLoader.classLoader
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static boolean started;

    public EmulatorRunner(Class<?> testClass) throws InitializationError {
        super(load(testClass));
    }

    /** Before the class's tests: its loader serves resources, and a Host MIDlet of that loader is current. */
    @Override
    protected Statement classBlock(RunNotifier notifier) {
        final Statement tests = super.classBlock(notifier);
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                ClassLoader loader = getTestClass().getJavaClass().getClassLoader();
                MIDletResourceLoader.classLoader = loader;
                MIDletBridge.setThreadMIDletContext(new MIDletContext());
                Object host = loader.loadClass(Host.class.getName()).getConstructor().newInstance();
                MIDletBridge.setCurrentMIDlet((MIDlet) host);
                tests.evaluate();
            }
        };
    }

    private static synchronized Class<?> load(Class<?> testClass) throws InitializationError {
        try {
            startEmulator();
            File testClasses = new File(testClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            File classes = new File(testClasses.getParentFile(), "classes");
            MIDletClassLoader loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
                @Override
                public boolean classLoadByParent(String name) {
                    // one copy of JUnit, the parent's, or the runner sees no @Test methods
                    return super.classLoadByParent(name) || name.startsWith("org.junit.")
                            || name.startsWith("junit.") || name.startsWith("org.hamcrest.");
                }
            };
            MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
            config.setDelegationType("relaxed");
            loader.configure(config, true);
            loader.disableClassPreporcessing(Injected.class);
            loader.disableClassPreporcessing(MIDletThread.class);
            loader.disableClassPreporcessing(MIDletTimer.class);
            loader.disableClassPreporcessing(MIDletTimerTask.class);
            loader.addClassURL("org.microemu.Injected");
            loader.addURL(classes.toURI().toURL());
            loader.addURL(testClasses.toURI().toURL());
            MIDletResourceLoader.classLoader = loader;
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    private static void startEmulator() throws Exception {
        if (started) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Field field = Headless.class.getDeclaredField("context");
        field.setAccessible(true);
        Common common = new Common((EmulatorContext) field.get(new Headless()));
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        started = true;
    }

    /** Stand-in current MIDlet, so that Image.createImage(String) finds resources (a test may make its own). */
    public static class Host extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }
}
