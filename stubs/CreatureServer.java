/*
 * Stand-in for the Sporepedia REST API, which these machines cannot reach. It serves the creatures
 * of stubs/creatures.csv on loopback, at the port given as the first argument. The game reaches it
 * through the JVM's proxy setting: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 *   GET /rest/assets/search/TOP_RATED_NEW/{start}/{count}/CREATURE  count assets from start, wrapping
 *   GET /rest/creature/{id}                                        the seven stats, 404 if unknown
 *   GET /static/thumb/{id 0-3}/{id 3-6}/{id 6-9}/{id}.png          a blank placeholder PNG
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class CreatureServer {
  static final String[] STAT_TAGS = {
    "cuteness", "meanness", "health", "basegear", "cost", "height", "sense"
  };

  List<String[]> creatures = new ArrayList<String[]>();
  byte[] thumbnail;
  HttpServer server;

  public CreatureServer(int port) throws IOException {
    List<String> lines = Files.readAllLines(Paths.get("stubs/creatures.csv"), StandardCharsets.UTF_8);
    for (String line : lines.subList(1, lines.size())) {
      if (line.trim().length() > 0) creatures.add(line.split(","));
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // Each known id gets these same bytes, one 128 by 128 image, where the live Sporepedia sends
    // each creature's own picture.
    ImageIO.write(new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB), "png", png);
    thumbnail = png.toByteArray();

    // Without it, each keep-alive answer waits some 40 ms for the client's delayed ACK.
    System.setProperty("sun.net.httpserver.nodelay", "true");
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/rest/assets/search/", this::search);
    server.createContext("/rest/creature/", this::creature);
    server.createContext("/static/thumb/", this::thumb);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  String[] find(String id) {
    for (String[] creature : creatures) {
      if (creature[0].equals(id)) return creature;
    }
    return null;
  }

  void search(HttpExchange exchange) throws IOException {
    String[] parts = exchange.getRequestURI().getPath().split("/");
    // parts: "", rest, assets, search, TOP_RATED_NEW, start, count, CREATURE
    int start = Integer.parseInt(parts[5]);
    int count = Integer.parseInt(parts[6]);
    StringBuilder xml = new StringBuilder("<assets>");
    for (int i = 0; i < count; i++) {
      String[] creature = creatures.get((start + i) % creatures.size());
      xml.append("<asset><id>").append(creature[0]).append("</id><name>").append(creature[1])
        .append("</name><author>").append(creature[2]).append("</author></asset>");
    }
    send(exchange, 200, "text/xml", xml.append("</assets>").toString().getBytes(StandardCharsets.UTF_8));
  }

  void creature(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String[] creature = find(path.substring(path.lastIndexOf('/') + 1));
    if (creature == null) {
      send(exchange, 404, "text/plain", "unknown creature".getBytes(StandardCharsets.UTF_8));
      return;
    }
    StringBuilder xml = new StringBuilder("<creature>");
    for (int i = 0; i < STAT_TAGS.length; i++) {
      xml.append("<").append(STAT_TAGS[i]).append(">").append(creature[3 + i])
        .append("</").append(STAT_TAGS[i]).append(">");
    }
    send(exchange, 200, "text/xml", xml.append("</creature>").toString().getBytes(StandardCharsets.UTF_8));
  }

  void thumb(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String id = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
    if (find(id) == null) send(exchange, 404, "text/plain", "unknown creature".getBytes(StandardCharsets.UTF_8));
    else send(exchange, 200, "image/png", thumbnail);
  }

  void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  public static void main(String[] args) throws IOException {
    CreatureServer server = new CreatureServer(Integer.parseInt(args[0]));
    System.out.println("Creature server stand-in listening on localhost:" + server.getPort());
  }
}
