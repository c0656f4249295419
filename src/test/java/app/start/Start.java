package app.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.util.Locale;

/**
 * Starts the app under Robolectric the way its host does ({@link Host}); README names the command. Robolectric's
 * runner makes the Android environment, so the run goes through JUnit, but it checks nothing.
 * <p>
 * Screens are drawn as images where Robolectric's native graphics runs on this machine (its runtime is built for
 * Linux x86-64, macOS and Windows), else written as view trees.
 */
public final class Start {

    private Start() {
    }

    public static void main(final String[] args) {
        final String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        // Java names x86-64 "amd64" on Linux and Windows, while the native folders use x86_64.
        final String arch = System.getProperty("os.arch").replace("amd64", "x86_64");
        final String runtime = os.startsWith("linux") ? "native/linux/" + arch + "/librobolectric-nativeruntime.so"
                : os.startsWith("mac") ? "native/mac/" + arch + "/librobolectric-nativeruntime.dylib"
                : "native/windows/" + arch + "/robolectric-nativeruntime.dll";
        // A graphics mode given on the command line wins over detection.
        if (System.getProperty("robolectric.graphicsMode") == null) {
            System.setProperty("robolectric.graphicsMode",
                    Start.class.getClassLoader().getResource(runtime) != null ? "NATIVE" : "LEGACY");
        }
        final Result result = JUnitCore.runClasses(Host.class);
        for (final Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.println("The screens and the log are in target/start.");
        // Exits with 1 when Host's run fails, so a script can tell.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
