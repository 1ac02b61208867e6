// Stand-in for the push service's backend, used by the tests and the example: starts it once per JVM
// when the test run starts (surefire names this class as its JUnit listener).
package sandbox;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class BackendListener extends RunListener {

    private static boolean started;

    @Override
    public void testRunStarted(Description description) throws Exception {
        synchronized (BackendListener.class) {
            if (started) {
                return;
            }
            started = true;
        }
        Backend.start();
    }
}
