package lorvivik.ideappsolutions.com;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Test-run listener (surefire): a default handler for uncaught background exceptions, set before Crashlytics
 *  chains to it; without one, Crashlytics' handler ends the test JVM with System.exit(1). */
public class HostRunListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        // Set once for the whole run. It only prints, so the thread dies but the JVM keeps
        // running.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            System.err.println("Uncaught exception in " + t.getName() + ":");
            e.printStackTrace();
        });
    }
}
