// Stand-in for the publisher's release hosting (the signed feed and the game downloads), which
// can't be had here. Run with no build: java stubs/ReleaseHost.java publish|serve ...
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ReleaseHost {
  private ReleaseHost() {}

  public static void main(String[] args) throws Exception {
    if (args.length >= 6 && args[0].equals("publish"))
      publish(
          Path.of(args[1]),
          args[2],
          Path.of(args[3]),
          Long.parseLong(args[4]),
          args[5],
          args.length > 6 ? args[6] : "");
    else if (args.length >= 3 && args[0].equals("serve"))
      serve(
          Path.of(args[1]),
          Integer.parseInt(args[2]),
          args.length > 3 ? Long.parseLong(args[3]) : 0);
    else
      System.err.println(
          "uso: publish <site> <base-url> <game-dir> <build> <version> [notes]\n"
              + "     serve <site> <port> [bytes-per-second]");
  }

  /** Zips game-dir with its inventory and signs the channel's envelope for it. */
  public static void publish(
      Path site, String baseUrl, Path gameDir, long build, String version, String notes)
      throws Exception {
    // One pass reads each file once: it is zipped and listed together, the inventory last.
    var inventory = new StringBuilder();
    var zipped = new ByteArrayOutputStream();
    long expanded = 0;
    byte[] listing;
    try (var zip = new ZipOutputStream(zipped);
        var found = Files.walk(gameDir)) {
      for (var file : found.filter(Files::isRegularFile).sorted().toList()) {
        var name = gameDir.relativize(file).toString().replace('\\', '/');
        if (name.equals("files.sha256") || name.equals("release.properties")) continue;
        var bytes = Files.readAllBytes(file);
        inventory.append(hex(bytes)).append("  ").append(name).append('\n');
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        expanded += bytes.length;
      }
      listing = inventory.toString().getBytes(StandardCharsets.UTF_8);
      zip.putNextEntry(new ZipEntry("files.sha256"));
      zip.write(listing);
      expanded += listing.length;
    }
    var archive = zipped.toByteArray();
    Files.createDirectories(site.resolve("files"));
    Files.write(site.resolve("files/game-" + build + ".zip"), archive);
    var text =
        ("build="
                + build
                + "\nversion="
                + version
                + "\nurl="
                + baseUrl
                + "/download/game-"
                + build
                + ".zip\nsize="
                + archive.length
                + "\nsha256="
                + hex(archive)
                + "\nexpandedSize="
                + expanded
                + "\ninventory="
                + hex(listing)
                + "\nnotes="
                + notes
                + "\n")
            .getBytes(StandardCharsets.UTF_8);
    var signer = Signature.getInstance("Ed25519");
    signer.initSign(
        KeyFactory.getInstance("Ed25519")
            .generatePrivate(
                new PKCS8EncodedKeySpec(
                    Files.readAllBytes(Path.of("stubs/update-private-key.der")))));
    signer.update(text);
    var envelope = new ByteArrayOutputStream();
    envelope.write(text);
    envelope.write(
        ("signature=" + Base64.getEncoder().encodeToString(signer.sign()) + "\n")
            .getBytes(StandardCharsets.UTF_8));
    Files.createDirectories(site.resolve("channel"));
    Files.write(site.resolve("channel/stable.properties"), envelope.toByteArray());
    System.out.println("publicado build " + build + ": " + archive.length + " bytes");
  }

  /**
   * Serves the site on 127.0.0.1, reading it on every request. /download/NAME redirects to
   * /files/NAME; a "Range: bytes=N-" request gets the rest of the file; a rate above zero slows
   * bodies to that many bytes a second.
   */
  public static HttpServer serve(Path site, int port, long rate) throws IOException {
    var root = site.toAbsolutePath().normalize();
    var server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext(
        "/",
        exchange -> {
          try (exchange) {
            var path = exchange.getRequestURI().getPath();
            var range = exchange.getRequestHeaders().getFirst("Range");
            System.out.println(
                exchange.getRequestMethod()
                    + " "
                    + exchange.getRequestURI()
                    + (range == null ? "" : " " + range));
            if (path.startsWith("/download/")) {
              exchange.getResponseHeaders().set("Location", "/files/" + path.substring(10));
              exchange.sendResponseHeaders(302, -1);
              return;
            }
            var file = root.resolve(path.substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
              exchange.sendResponseHeaders(404, -1);
              return;
            }
            var body = Files.readAllBytes(file);
            int from = 0;
            boolean partial = range != null && range.matches("bytes=\\d+-");
            if (partial) {
              from = Integer.parseInt(range.substring(6, range.length() - 1));
              if (from >= body.length) {
                exchange.sendResponseHeaders(416, -1);
                return;
              }
              exchange
                  .getResponseHeaders()
                  .set(
                      "Content-Range",
                      "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            exchange.sendResponseHeaders(partial ? 206 : 200, body.length - from);
            int chunk = rate > 0 ? (int) Math.max(1, rate / 10) : body.length;
            try (var out = exchange.getResponseBody()) {
              for (int at = from; at < body.length; at += chunk) {
                if (at > from) Thread.sleep(100);
                out.write(body, at, Math.min(chunk, body.length - at));
                out.flush();
              }
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
            }
          }
        });
    server.start();
    System.out.println(
        "sirviendo " + root + " en http://127.0.0.1:" + server.getAddress().getPort());
    return server;
  }

  static String hex(byte[] data) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
  }
}
