/*
 * Manages a launcher folder that holds game installs under versions, downloads under cache, and
 * small state files for the active release, the highest accepted build and the running game. A
 * release envelope first goes through accept, which rejects older builds and altered copies of the
 * current build. Then stage downloads the archive, checks its hash, extracts it into a temporary
 * folder, verifies it against its inventory and moves it into its versions folder. After that,
 * activate records the release as current and launch starts its executable. The constructor loads
 * current and highest, accept and activate update them, and verify runs again before activation
 * and launch.
 */
package hangout.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Owns the launcher-controlled local layout: versions, cache and state files. */
public final class Installer {
  /**
   * Each version folder carries this inventory, one line per file: 64 lowercase hex digits, two
   * spaces, then the relative path. The inventory's own SHA-256 must equal
   * release.inventoryHash().
   */
  public static final String INVENTORY = "files.sha256";
  private final Path root;
  private final PublicKey key;
  private final boolean test;
  private Release current;
  /**
   * The largest build number accepted so far. accept refuses anything strictly below it.
   */
  private long highest;

  public Installer(Path root, PublicKey key, boolean test) throws IOException {
    this.root = root.toAbsolutePath().normalize();
    this.key = key;
    this.test = test;
    Files.createDirectories(this.root);
    // Checks the root and every ancestor up to the file system root, so a symbolic link anywhere
    // on that path stops construction.
    for (Path p = this.root; p != null; p = p.getParent())
      if (Files.isSymbolicLink(p))
        throw new IOException("La carpeta del launcher no puede ser un enlace.");
    Files.createDirectories(root.resolve("versions"));
    Files.createDirectories(root.resolve("cache"));
    var currentFile = root.resolve("current.properties");
    if (Files.exists(currentFile)) {
      // current.properties holds the active release's envelope. It is parsed again with the same
      // key and test flag, and its build seeds highest.
      current = Release.read(Files.readAllBytes(currentFile), key, test);
      highest = current.build();
    }
    var highestFile = root.resolve("highest.properties");
    // For example, if current is build 40 and highest.properties holds build 42, highest becomes
    // 42, so accept later refuses build 41.
    if (Files.exists(highestFile))
      highest = Math.max(
          highest, Release.read(Files.readAllBytes(highestFile), key, test).build());
  }

  public Path root() {
    return root;
  }

  public Release current() {
    return current;
  }

  public Path directory(Release release) {
    return root.resolve("versions").resolve(release.directory());
  }

  public Release accept(byte[] envelope) throws IOException {
    var release = Release.read(envelope, key, test);
    // The comparison is strict, so the highest build itself can be accepted again, subject to the
    // next check.
    if (release.build() < highest)
      throw new IOException(
          "Se bloqueó una versión antigua. Tu instalación actual se conserva.");
    // A release with the current build number but different envelope bytes is refused, so a
    // published build cannot be replaced under the same number.
    if (current != null
        && release.build() == current.build()
        && !Arrays.equals(release.envelope(), current.envelope()))
      throw new IOException(
          "Esta versión cambió después de publicarse. "
              + "Publica la corrección con otro número de compilación.");
    highest = release.build();
    Security.atomicWrite(root.resolve("highest.properties"), envelope);
    return release;
  }

  /**
   * Returns false only when nothing is active. A damaged install surfaces as an IOException from
   * verify, not as false.
   */
  public boolean verifyCurrent() throws IOException {
    if (current == null) return false;
    verify(directory(current), current);
    return true;
  }

  /** Downloads, extracts and verifies a release, then moves it into place in one step. */
  public void stage(
      Release release,
      BiConsumer<Long, Long> progress,
      Consumer<String> status,
      BooleanSupplier cancelled)
      throws IOException {
    var target = directory(release);
    // An existing folder that verifies is reused without downloading. One that fails is renamed
    // with a millisecond suffix and rebuilt from scratch.
    if (Files.exists(target)) {
      try {
        verify(target, release);
        return;
      } catch (IOException brokenVersion) {
        // A broken installation is kept aside instead of being deleted.
        Files.move(target, target.resolveSibling(target.getFileName() + "-recovery-" + System.currentTimeMillis()));
      }
    }
    // The partial download is named after the expected hash. It is deleted on a hash mismatch and
    // after a successful move.
    var archive = root.resolve("cache").resolve(release.sha256() + ".part");
    status.accept("Descargando el campamento...");
    Net.download(release, archive, test, progress, cancelled);
    status.accept("Comprobando la descarga...");
    if (!Security.sha256(archive).equals(release.sha256())) {
      Files.deleteIfExists(archive);
      throw new IOException("La descarga no pasó la comprobación. Vuelve a intentarlo.");
    }
    // The staging folder sits inside versions so the move to the target can be a rename on the
    // same file system. Its .install- prefix is what deleteOwnedTree demands.
    var staging = Files.createTempDirectory(root.resolve("versions"), ".install-");
    try {
      status.accept("Preparando tu próxima visita...");
      extract(archive, staging, release.expandedSize());
      verify(staging, release);
      // This file is written after verify, and verify always allows release.properties even though
      // the inventory does not list it.
      Security.atomicWrite(staging.resolve("release.properties"), release.envelope());
      try {
        Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException e) {
        Files.move(staging, target);
      }
      Files.deleteIfExists(archive);
    } finally {
      // A successful move leaves no staging folder, so cleanup runs only after a failure.
      if (Files.exists(staging)) deleteOwnedTree(staging);
    }
  }

  public void activate(Release release) throws IOException {
    // The folder is verified again before current.properties is written, and the field changes
    // only after that write succeeds.
    verify(directory(release), release);
    Security.atomicWrite(root.resolve("current.properties"), release.envelope());
    current = release;
  }

  public Process launch() throws IOException {
    // A damaged install throws here, and the null check below covers the case where no release is
    // active.
    verifyCurrent();
    if (current == null) throw new IOException("Primero instala el juego.");
    var directory = directory(current);
    var pb =
        new ProcessBuilder(directory.resolve("LetsHangOut.exe").toString())
            .directory(directory.toFile())
            .redirectOutput(ProcessBuilder.Redirect.appendTo(root.resolve("game.log").toFile()))
            .redirectErrorStream(true);
    // In test mode the game's LOCALAPPDATA points at root/test-user.
    if (test) pb.environment().put("LOCALAPPDATA", root.resolve("test-user").toString());
    var process = pb.start();
    // Storing the start time keeps a reused PID from being mistaken for the game.
    var running =
        ("pid="
                + process.pid()
                + "\nstart="
                + process.info().startInstant().map(Object::toString).orElse("")
                + "\n")
            .getBytes(StandardCharsets.UTF_8);
    Security.atomicWrite(root.resolve("running.properties"), running);
    return process;
  }

  public boolean gameRunning() {
    try {
      var running =
          Security.properties(Files.readAllBytes(root.resolve("running.properties")));
      // A missing file, a missing pid or a non-numeric pid all land in the catch and return false.
      var handle = ProcessHandle.of(Long.parseLong(running.getProperty("pid")));
      // Start times are compared as strings. When the live process reports none, "x" is compared,
      // which never equals a stored value (an empty string if none was known at launch), so the
      // game then counts as not running.
      return handle.isPresent()
          && handle.get().isAlive()
          && handle
              .get()
              .info()
              .startInstant()
              .map(Object::toString)
              .orElse("x")
              .equals(running.getProperty("start"));
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Limits an archive to 25000 entries and rejects duplicate names ignoring case. The total
   * uncompressed bytes must equal expectedSize exactly.
   */
  static void extract(Path archive, Path target, long expectedSize) throws IOException {
    Set<String> names = new HashSet<>();
    long total = 0;
    int count = 0;
    try (var zip =
        new ZipInputStream(Files.newInputStream(archive), StandardCharsets.UTF_8)) {
      for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
        if (++count > 25000)
          throw new IOException("La actualización contiene demasiados archivos.");
        var name = e.getName();
        // Drops the trailing slash so that a directory "data/" and a file "data" collide in names.
        if (e.isDirectory()) name = name.substring(0, name.length() - 1);
        var output = Security.safePath(target, name);
        if (!names.add(name.toLowerCase(Locale.ROOT)))
          throw new IOException("Archivo duplicado en la actualización.");
        if (e.isDirectory()) {
          Files.createDirectories(output);
          continue;
        }
        Files.createDirectories(output.getParent());
        // CREATE_NEW turns an already existing file into an error instead of overwriting it.
        try (var out = Files.newOutputStream(output, StandardOpenOption.CREATE_NEW)) {
          byte[] buffer = new byte[1 << 18];
          for (int read; (read = zip.read(buffer)) >= 0; ) {
            // The total runs across all entries. With expectedSize 1000, entries totalling 1001
            // fail mid-copy, and entries totalling 999 fail after the loop.
            total += read;
            if (total > expectedSize)
              throw new IOException("La actualización excede su tamaño permitido.");
            out.write(buffer, 0, read);
          }
        }
      }
    }
    if (total != expectedSize)
      throw new IOException(
          "El tamaño de la instalación no coincide con la versión firmada.");
  }

  static void verify(Path directory, Release release) throws IOException {
    if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
      throw new IOException("Falta la instalación del juego.");
    var inventory = directory.resolve(INVENTORY);
    // The inventory's size is capped at 5,000,000 bytes before it is hashed and read line by line.
    if (Files.isSymbolicLink(inventory)
        || !Files.isRegularFile(inventory)
        || Files.size(inventory) > 5_000_000L
        || !Security.sha256(inventory).equals(release.inventoryHash()))
      throw new IOException("La lista de archivos no es válida. Pulsa Reparar.");
    Set<String> expected = new HashSet<>();
    // Seeded with the two files that the inventory does not list itself.
    expected.add(INVENTORY.toLowerCase(Locale.ROOT));
    expected.add("release.properties");
    var files = 0;
    for (var line : Files.readAllLines(inventory, StandardCharsets.UTF_8)) {
      if (line.isEmpty()) continue;
      // A valid line is 64 lowercase hex digits, two spaces and at least one path character, so
      // the minimum length is 67. Uppercase hex is rejected.
      if (line.length() < 67
          || !line.substring(0, 64).matches("[0-9a-f]{64}")
          || !line.substring(64, 66).equals("  "))
        throw new IOException("Lista de archivos inválida.");
      var relative = line.substring(66);
      var file = Security.safePath(directory, relative);
      // Paths are lowercased, so "Data/A.pak" after "data/a.pak" counts as a duplicate. Going past
      // 25000 listed files raises the same error.
      if (!expected.add(relative.toLowerCase(Locale.ROOT))
          || ++files > 25000)
        throw new IOException("Lista de archivos duplicada.");
      if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
          || !Security.sha256(file).equals(line.substring(0, 64)))
        throw new IOException(
            "El archivo " + relative + " cambió o está incompleto. Pulsa Reparar.");
    }
    // A game folder is an exact image: any file not listed in the inventory is rejected.
    try (var found = Files.walk(directory)) {
      // Walks the folder without following links. Each regular file's path is normalized to
      // forward slashes and lower case to match expected. Directories are not checked, so empty
      // extra folders pass.
      for (var it = found.iterator(); it.hasNext(); ) {
        var item = it.next();
        if (Files.isSymbolicLink(item))
          throw new IOException("Enlace no permitido en el juego.");
        if (Files.isRegularFile(item)) {
          var relative =
              directory
                  .relativize(item)
                  .toString()
                  .replace('\\', '/')
                  .toLowerCase(Locale.ROOT);
          if (!expected.contains(relative))
            throw new IOException(
                "Hay archivos ajenos a la versión. Pulsa Reparar.");
        }
      }
    }
    // A missing executable throws while opening it. Otherwise its first two bytes must be "MZ",
    // the Windows executable header.
    try (var exe = Files.newInputStream(directory.resolve("LetsHangOut.exe"))) {
      if (exe.read() != 'M' || exe.read() != 'Z')
        throw new IOException("El ejecutable del juego no es válido.");
    }
  }

  /**
   * Refuses any folder that is not directly inside versions with the .install- prefix. Reverse
   * path order deletes children before their parent directories.
   */
  private void deleteOwnedTree(Path directory) throws IOException {
    var versions = root.resolve("versions");
    if (!directory.getParent().equals(versions)
        || !directory.getFileName().toString().startsWith(".install-"))
      throw new IOException("Carpeta de limpieza inválida.");
    try (var found = Files.walk(directory)) {
      for (Path p : found.sorted(Comparator.reverseOrder()).toList())
        Files.deleteIfExists(p);
    }
  }
}
