package hangout.launcher;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

/**
 * A signed release envelope: UTF-8 properties whose last line is {@code signature=} and the Base64
 * Ed25519 signature of every byte before that line.
 */
public record Release(
    long build,
    String version,
    URI url,
    long size,
    String sha256,
    long expandedSize,
    String inventoryHash,
    String notes,
    byte[] envelope) {

  public static Release read(byte[] envelope, PublicKey key, boolean test) throws IOException {
    // Latin-1 maps each byte to one character, so indexes in the text are byte offsets.
    var text = new String(envelope, StandardCharsets.ISO_8859_1);
    int signed = text.lastIndexOf("\nsignature=") + 1;
    try {
      var verifier = Signature.getInstance("Ed25519");
      verifier.initVerify(key);
      verifier.update(envelope, 0, signed);
      if (signed == 0
          || !verifier.verify(Base64.getDecoder().decode(text.substring(signed + 10).strip())))
        throw new IOException("La actualización no tiene una firma válida.");
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new IOException("La actualización no tiene una firma válida.");
    }
    // Only the signed bytes are read, so nothing after the signature can add a value.
    var p = Security.properties(Arrays.copyOf(envelope, signed));
    try {
      var release =
          new Release(
              Long.parseLong(p.getProperty("build")),
              p.getProperty("version", ""),
              URI.create(p.getProperty("url")),
              Long.parseLong(p.getProperty("size")),
              p.getProperty("sha256", ""),
              Long.parseLong(p.getProperty("expandedSize")),
              p.getProperty("inventory", ""),
              p.getProperty("notes", ""),
              envelope);
      Net.validate(release.url(), test);
      if (release.build() < 1
          || release.version().isBlank()
          || release.size() <= 0
          || release.expandedSize() <= 0
          || !release.sha256().matches("[0-9a-f]{64}")
          || !release.inventoryHash().matches("[0-9a-f]{64}"))
        throw new IOException("La versión publicada no es válida.");
      return release;
    } catch (RuntimeException e) {
      throw new IOException("La versión publicada no es válida.");
    }
  }

  /** Made from the build number alone, so no signed text becomes a path. */
  public String directory() {
    return "build-" + build;
  }
}
