package standin;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the backend stand-in before the first test of the JVM (surefire's listener), in a process of its own:
 * Robolectric puts its own TLS provider first in the test JVM, and a server there could no longer handshake.
 * The process ends with the test JVM.
 */
public class StandinListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        for (String p : new String[]{"fenrevo.standin.key", "fenrevo.backend.seed", "fenrevo.backend.port"})
            if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
        cmd.add("-cp");
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        cmd.add(BackendServer.class.getName());
        Process server = new ProcessBuilder(cmd).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        int port = Integer.getInteger("fenrevo.backend.port", BackendServer.DEFAULT_PORT);
        for (long end = System.currentTimeMillis() + 180_000; System.currentTimeMillis() < end && server.isAlive(); Thread.sleep(100)) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (java.io.IOException notYet) {
                // not listening yet
            }
        }
        throw new IllegalStateException("the backend stand-in did not start");
    }
}
