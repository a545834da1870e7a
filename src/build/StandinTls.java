// Run by exec-maven-plugin before the tests: makes the backend stand-in's TLS key (a self-signed certificate for the
// host names in stubs/standin/hosts) and a trust store holding that certificate, which the test JVM is given.
import java.nio.file.*;
import java.util.*;

public class StandinTls {
  public static void main(String[] a) throws Exception {
    Path dir = Paths.get(a[0]), hosts = Paths.get(a[1]);
    Path key = dir.resolve("key.p12"), cert = dir.resolve("cert.pem"), trust = dir.resolve("trust.p12");
    if (Files.exists(trust)) return;
    Files.createDirectories(dir);
    StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
    for (String line : Files.readAllLines(hosts)) {
      if (line.startsWith("#") || line.isBlank()) continue;
      String[] f = line.trim().split("\\s+");
      for (int i = 1; i < f.length; i++) san.append(",dns:").append(f[i]);
    }
    String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
    run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=fenrevo.test", "-ext", san.toString(), "-keystore", key.toString(), "-storetype", "PKCS12",
        "-storepass", "standin", "-keypass", "standin");
    run(keytool, "-exportcert", "-rfc", "-alias", "standin", "-keystore", key.toString(), "-storepass", "standin", "-file", cert.toString());
    run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(), "-keystore", trust.toString(),
        "-storetype", "PKCS12", "-storepass", "standin");
  }

  static void run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
  }
}
