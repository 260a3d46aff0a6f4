/*
 * These tests check that the update code refuses bad input. They cover a changed or foreign
 * signature, signed values outside their rules, an oversized feed body, archive names that escape
 * their folder, duplicate names, a wrong expanded size, and game files that drift from the signed
 * inventory. Each test publishes a release into its own temporary folder through the stub host.
 * The tests call Release.read, Net, Security and Installer directly rather than through the
 * launcher.
 */
package hangout.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.ReleaseHost;

class InstallerTest {
  /**
   * JUnit gives each test a fresh empty folder, so a site published in one test is never seen by
   * another.
   */
  @TempDir Path temp;

  byte[] publish(String baseUrl, long build) throws Exception {
    // The publish step writes the zip under site/files and overwrites the signed feed at
    // site/channel/stable.properties, which is what gets read back here.
    ReleaseHost.publish(temp.resolve("site"), baseUrl, Path.of("stubs/game"), build, "1.0", "");
    return Files.readAllBytes(temp.resolve("site/channel/stable.properties"));
  }

  Release publish() throws Exception {
    // The server at port 1 is never contacted; only the signed url text matters to Release.read.
    return Release.read(publish("http://127.0.0.1:1", 1), Launcher.pinnedKey(), true);
  }

  /**
   * Arguments alternate between entry name and content. An odd count would throw
   * ArrayIndexOutOfBoundsException when it reaches the missing content.
   */
  Path zip(String... namesAndContents) throws IOException {
    var archive = temp.resolve("test.zip");
    try (var zip = new ZipOutputStream(Files.newOutputStream(archive))) {
      for (int i = 0; i < namesAndContents.length; i += 2) {
        zip.putNextEntry(new ZipEntry(namesAndContents[i]));
        zip.write(namesAndContents[i + 1].getBytes());
      }
    }
    return archive;
  }

  @Test
  void releaseReadRefusesAChangedByteAndAnotherKey() throws Exception {
    var envelope = publish().envelope();
    // This flips the lowest bit of the byte one third of the way in. The bit is flipped back
    // before the second assertion, so that assertion fails only because of the other key.
    envelope[envelope.length / 3] ^= 1;
    assertThrows(IOException.class, () -> Release.read(envelope, Launcher.pinnedKey(), true));
    envelope[envelope.length / 3] ^= 1;
    var other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic();
    assertThrows(IOException.class, () -> Release.read(envelope, other, true));
  }

  @Test
  void releaseReadRefusesSignedValuesOutsideItsRules() throws Exception {
    var key = Launcher.pinnedKey();
    // The envelope is correctly signed, so only the rule that build must be at least 1 can refuse
    // it.
    var buildZero = publish("http://127.0.0.1:1", 0);
    assertThrows(IOException.class, () -> Release.read(buildZero, key, true));
    var plainHttpElsewhere = publish("http://downloads.example", 1);
    assertThrows(IOException.class, () -> Release.read(plainHttpElsewhere, key, true));
    // Plain http on this machine passes only in test mode.
    var plainHttpHere = publish("http://127.0.0.1:1", 1);
    assertThrows(IOException.class, () -> Release.read(plainHttpHere, key, false));
  }

  @Test
  void smallRefusesABodyOverItsMaximum() throws Exception {
    var release = publish();
    // Port 0 lets the system choose a free port, and a rate of 0 sends each body unthrottled.
    var server = ReleaseHost.serve(temp.resolve("site"), 0, 0);
    try {
      var feed =
          URI.create(
              "http://127.0.0.1:" + server.getAddress().getPort() + "/channel/stable.properties");
      int length = release.envelope().length;
      // With a maximum one byte below the body's length the read is refused. With a maximum
      // exactly equal to the length it returns the same bytes.
      assertThrows(IOException.class, () -> Net.small(feed, length - 1, true));
      assertArrayEquals(release.envelope(), Net.small(feed, length, true));
    } finally {
      server.stop(0);
    }
  }

  @Test
  void safePathRefusesAWayOutOfTheBase() {
    for (var name :
        new String[] {"", "../x", "a/../../x", "/etc/passwd", "C:x", "a\\..\\x", "a//b"})
      assertThrows(IOException.class, () -> Security.safePath(temp, name), name);
    assertDoesNotThrow(() -> Security.safePath(temp, "data/camp.txt"));
  }

  @Test
  void extractRefusesAWayOutADuplicateNameAndAnotherSize() throws Exception {
    var out = Files.createDirectory(temp.resolve("out"));
    // The third argument is the expected total expanded size. Here the name alone must cause the
    // refusal.
    assertThrows(IOException.class, () -> Installer.extract(zip("../x", "a"), out, 1));
    assertThrows(
        IOException.class,
        () -> Installer.extract(zip("A.txt", "a", "a.TXT", "b"), out.resolve("d"), 2));
    // "abc" expands to 3 bytes, so an expected size of 2 or 4 is refused and only 3 passes. Each
    // case uses a new folder, so an earlier extraction cannot collide with a later one.
    assertThrows(IOException.class, () -> Installer.extract(zip("b", "abc"), out.resolve("e"), 2));
    assertThrows(IOException.class, () -> Installer.extract(zip("c", "abc"), out.resolve("f"), 4));
    assertDoesNotThrow(() -> Installer.extract(zip("g", "abc"), out.resolve("g"), 3));
  }

  @Test
  void verifyRefusesAChangedFileAndAnUnlistedFile() throws Exception {
    var release = publish();
    var game = temp.resolve("game");
    Installer.extract(temp.resolve("site/files/game-1.zip"), game, release.expandedSize());
    Installer.verify(game, release);
    // A file missing from the signed inventory is enough to fail verification.
    Files.writeString(game.resolve("extra.txt"), "x");
    assertThrows(IOException.class, () -> Installer.verify(game, release));
    // The extra file is removed first, so the next refusal comes only from the changed content of
    // a listed file.
    Files.delete(game.resolve("extra.txt"));
    Files.writeString(game.resolve("data/camp.txt"), "cambiado");
    assertThrows(IOException.class, () -> Installer.verify(game, release));
  }
}
