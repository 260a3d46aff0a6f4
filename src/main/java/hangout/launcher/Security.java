/*
 * These static helpers share no state. Release.read parses its signed bytes through properties.
 * The lowercase hex that sha256 returns is the form Release requires for its two hashes. safePath
 * keeps each archive name inside a chosen folder, and atomicWrite replaces a file whole or leaves
 * it as it was.
 */
package hangout.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;
import java.util.Properties;

/** File and key helpers shared by the installer and the launcher. */
final class Security {
  private Security() {}

  /** Writes a temporary file beside the target, then moves it over the target in one step. */
  static void atomicWrite(Path target, byte[] data) throws IOException {
    // The temporary file sits in the target's own folder, so the move stays on one file system.
    // ATOMIC_MOVE fails with an exception rather than copying when the move would cross file
    // systems.
    var temp = Files.createTempFile(target.getParent(), ".write-", ".tmp");
    try {
      Files.write(temp, data);
      Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
    } finally {
      // After a successful move the temporary file no longer exists and this does nothing. After a
      // failed write or move it removes the leftover.
      Files.deleteIfExists(temp);
    }
  }

  static String sha256(Path file) throws IOException {
    try (InputStream in = Files.newInputStream(file)) {
      var digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[1 << 16];
      // read returns -1 only at the end of the stream, so a read of zero bytes keeps the loop
      // going.
      for (int read; (read = in.read(buffer)) >= 0; ) digest.update(buffer, 0, read);
      // HexFormat.of() gives lowercase digits, which matches the [0-9a-f]{64} pattern that
      // Release.read checks.
      return HexFormat.of().formatHex(digest.digest());
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  /** Resolves a slash-separated name inside base, refusing any name that could leave it. */
  static Path safePath(Path base, String name) throws IOException {
    // The limit of -1 keeps trailing empty strings. A leading slash ("/etc"), a doubled slash
    // ("a//b"), a trailing slash and the empty name all leave an empty segment, and each is
    // refused.
    for (var segment : name.split("/", -1))
      if (segment.isEmpty()
          || segment.equals(".")
          || segment.equals("..")
          || segment.contains(":")
          || segment.contains("\\"))
        throw new IOException("Ruta no permitida en la actualización: " + name);
    var path = base.resolve(name).normalize();
    // This second check runs on the resolved, normalized path, so the result is only accepted if
    // it still lies under base.
    if (!path.startsWith(base.normalize()))
      throw new IOException("Ruta no permitida en la actualización: " + name);
    return path;
  }

  static Properties properties(byte[] data) throws IOException {
    var properties = new Properties();
    // The bytes are decoded as UTF-8 before loading, because Properties.load on a raw stream would
    // read them as ISO-8859-1.
    properties.load(new StringReader(new String(data, StandardCharsets.UTF_8)));
    return properties;
  }

  static PublicKey publicKey(byte[] der) throws GeneralSecurityException {
    return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
  }
}
