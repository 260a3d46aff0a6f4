/*
 * These tests drive a real Launcher end to end against a local stub host. The host serves at 256
 * KiB a second, so a download lasts long enough to pause. Each test publishes builds into the
 * shared site folder and creates launchers on the root folder. It then waits on the launcher's
 * worker before reading its public state: status, detail, ready, playing, pending, notes and
 * received. Launchers created during a test are closed, and the server stopped, after every test.
 */
package hangout.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.ReleaseHost;

/** Each use of the launcher, started as main() starts it, against the stand-in release host. */
class LauncherTest {
  @TempDir Path temp;
  HttpServer server;
  Path site;
  Path root;
  String base;
  /**
   * This collects each launcher that start creates, so stop can close them even when an assertion
   * fails partway through.
   */
  final List<Launcher> opened = new ArrayList<>();

  @BeforeEach
  void serve() throws Exception {
    site = temp.resolve("site");
    root = temp.resolve("root");
    // The limit of 256 KiB a second is sent as one chunk every 100 ms, so the 512 KiB noise file
    // takes about two seconds to serve.
    server = ReleaseHost.serve(site, 0, 256 * 1024);
    // Because the server was given port 0, the actual port is read back from it.
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterEach
  void stop() {
    opened.forEach(Launcher::close);
    server.stop(0);
  }

  void publish(Path game, long build, String notes) throws Exception {
    // The version is "1." followed by the build number, so build 2 is published as "1.2", as the
    // first test expects.
    ReleaseHost.publish(site, base, game, build, "1." + build, notes);
  }

  /** Starts a launcher on root, as main() does in test mode; its first check is under way. */
  Launcher start() throws Exception {
    var launcher =
        new Launcher(
            root, Launcher.pinnedKey(), URI.create(base + "/channel/stable.properties"), true);
    opened.add(launcher);
    return launcher;
  }

  Launcher open() throws Exception {
    var launcher = start();
    waitFor(launcher);
    return launcher;
  }

  static void waitFor(Launcher launcher) throws Exception {
    // This submits an empty task and waits up to 60 seconds for it to finish. A timeout throws
    // TimeoutException and fails the test.
    launcher.worker.submit(() -> {}).get(60, TimeUnit.SECONDS);
  }

  static void check(Launcher launcher) throws Exception {
    // check only queues work on the worker, so the status and detail are read only after waitFor
    // returns.
    launcher.check();
    waitFor(launcher);
  }

  @Test
  void installsFindsItUpToDateThenInstallsANewerBuild() throws Exception {
    publish(Path.of("stubs/game"), 1, "Primera");
    var launcher = open();
    assertEquals("El campamento está listo.", launcher.status);
    assertEquals(1, launcher.installer.current().build());
    assertTrue(Files.exists(root.resolve("versions/build-1/data/camp.txt")));
    // The same build is still published, so this check must find the game up to date and not
    // reinstall it.
    check(launcher);
    assertEquals("Tu campamento está al día.", launcher.status);
    publish(Path.of("stubs/game"), 2, "Segunda");
    check(launcher);
    assertEquals("El campamento está listo.", launcher.status);
    assertEquals("1.2", launcher.installer.current().version());
    assertEquals("Segunda", launcher.notes);
  }

  @Test
  void refusesAnOlderBuildAndAChangedSameBuildButStaysPlayable() throws Exception {
    publish(Path.of("stubs/game"), 2, "");
    var launcher = open();
    // Publishing overwrites the single feed, so the launcher now sees build 1 below its installed
    // build 2.
    publish(Path.of("stubs/game"), 1, "");
    check(launcher);
    assertTrue(launcher.detail.startsWith("Se bloqueó una versión antigua."), launcher.detail);
    assertEquals("Puedes jugar con tu versión instalada.", launcher.status);
    // The build number is the same, but the notes differ. This gives a differently signed envelope
    // for build 2, which the launcher reports as changed and does not install.
    publish(Path.of("stubs/game"), 2, "Otras notas");
    check(launcher);
    assertTrue(launcher.detail.startsWith("Esta versión cambió"), launcher.detail);
    assertTrue(launcher.ready);
    assertEquals(2, launcher.installer.current().build());
  }

  @Test
  void repairsAChangedFileKeepingTheBrokenFolderAside() throws Exception {
    publish(Path.of("stubs/game"), 1, "");
    var launcher = open();
    // Editing a file inside the installed folder makes the next check fail verification. It then
    // installs again and keeps the damaged folder under a name containing -recovery-.
    Files.writeString(root.resolve("versions/build-1/data/camp.txt"), "cambiado");
    check(launcher);
    assertEquals("El campamento está listo.", launcher.status);
    assertTrue(launcher.installer.verifyCurrent());
    try (var versions = Files.list(root.resolve("versions"))) {
      assertTrue(
          versions.anyMatch(p -> p.getFileName().toString().startsWith("build-1-recovery-")));
    }
  }

  @Test
  void pausesADownloadAndResumesItWithTheRest() throws Exception {
    var game = temp.resolve("game");
    Files.createDirectories(game.resolve("data"));
    Files.copy(Path.of("stubs/game/LetsHangOut.exe"), game.resolve("LetsHangOut.exe"));
    var noise = new byte[512 * 1024];
    // The fixed seed makes the noise the same on every run. Random bytes barely compress, so the
    // zip stays large enough to pause midway.
    new Random(1).nextBytes(noise);
    Files.write(game.resolve("data/noise.bin"), noise);
    publish(game, 1, "");
    var launcher = start();
    // This polls every 10 ms for up to about 5 seconds until the first bytes arrive, then asks for
    // a pause.
    for (int i = 0; i < 500 && launcher.received == 0; i++) Thread.sleep(10);
    launcher.cancelled = true;
    waitFor(launcher);
    assertTrue(launcher.detail.startsWith("Descarga pausada."), launcher.detail);
    long kept;
    try (var parts = Files.list(root.resolve("cache"))) {
      // The cache is assumed to hold only this download's partial file, so its size is the number
      // of bytes already kept.
      kept = Files.size(parts.toList().get(0));
    }
    var zip = site.resolve("files/game-1.zip");
    var served = Files.readAllBytes(zip);
    assertTrue(kept > 0 && kept < served.length);
    // Zeroing what the launcher already holds makes only a download of the rest pass the hash.
    Arrays.fill(served, 0, (int) kept, (byte) 0);
    Files.write(zip, served);
    // The check must resume from the kept bytes. A full download of the zeroed file would not
    // match the signed hash.
    check(launcher);
    assertEquals("El campamento está listo.", launcher.status);
    assertEquals(1, launcher.installer.current().build());
  }

  @Test
  void playsAndInstallsANewerBuildOnlyOnceTheGameHasClosed() throws Exception {
    publish(Path.of("stubs/game"), 1, "");
    var launcher = open();
    // Windows needs no executable bit; here the stand-in game is a shell script.
    root.resolve("versions/build-1/LetsHangOut.exe").toFile().setExecutable(true);
    launcher.play();
    waitFor(launcher);
    assertEquals("Nos vemos junto a la fogata.", launcher.status);
    assertTrue(launcher.playing && launcher.installer.gameRunning());
    publish(Path.of("stubs/game"), 2, "");
    check(launcher);
    assertEquals("Actualización lista para cuando salgas.", launcher.status);
    assertEquals(2, launcher.pending.build());
    assertEquals(1, launcher.installer.current().build());
    // The launcher records the game's process id in running.properties. Ending that process stands
    // in for the player closing the game.
    var running = Security.properties(Files.readAllBytes(root.resolve("running.properties")));
    ProcessHandle.of(Long.parseLong(running.getProperty("pid"))).orElseThrow().destroy();
    // This waits up to about 10 seconds for the pending build 2 to be installed after the game
    // exits, then waits for the worker to settle.
    for (int i = 0; i < 1000 && launcher.installer.current().build() != 2; i++) Thread.sleep(10);
    waitFor(launcher);
    assertEquals(2, launcher.installer.current().build());
    assertTrue(launcher.ready && !launcher.playing);
  }

  @Test
  void offlineAndUnpublishedFeedsKeepTheInstalledGamePlayable() throws Exception {
    publish(Path.of("stubs/game"), 1, "");
    var launcher = open();
    // With the feed deleted the host answers 404, which the launcher reports as nothing published
    // yet.
    Files.delete(site.resolve("channel/stable.properties"));
    check(launcher);
    assertEquals("Todavía no hay una actualización publicada en GitHub.", launcher.detail);
    assertTrue(launcher.ready);
    // Once the server is stopped, connections fail, and the launcher must fall back to the
    // installed build.
    server.stop(0);
    check(launcher);
    assertTrue(launcher.detail.startsWith("No hay conexión"), launcher.detail);
    assertEquals("Puedes jugar con tu versión instalada.", launcher.status);
  }
}
