import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * The one running sketch that all tests share, started against the creature server stand-in.
 * Keys and mouse moves reach it as posted Processing events; test set-up runs on its own thread.
 */
public class Game {
  static DungeonsOfSpore sketch;
  static final LinkedBlockingQueue<FutureTask<?>> tasks = new LinkedBlockingQueue<FutureTask<?>>();

  static synchronized DungeonsOfSpore sketch() throws Exception {
    if (sketch == null) {
      CreatureServer server = new CreatureServer(0);
      System.setProperty("http.proxyHost", "localhost");
      System.setProperty("http.proxyPort", "" + server.getPort());
      sketch = new DungeonsOfSpore();
      PApplet.runSketch(new String[] { "DungeonsOfSpore" }, sketch);
      sketch.registerMethod("post", new Game());
      frames(2);
    }
    return sketch;
  }

  /** Called by the sketch after each frame, on its own thread: one task a frame. */
  public void post() {
    FutureTask<?> task = tasks.poll();
    if (task != null) task.run();
  }

  static <T> T run(Callable<T> code) throws Exception {
    FutureTask<T> task = new FutureTask<T>(code);
    tasks.add(task);
    return task.get(30, TimeUnit.SECONDS);
  }

  static void frames(int count) throws Exception {
    for (int i = 0; i < count; i++) run(() -> null);
  }

  static void key(char key, int keyCode) throws Exception {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, keyCode));
    frames(2);
  }

  static void arrow(int keyCode) throws Exception {
    key((char) PApplet.CODED, keyCode);
  }

  static void type(String keys) throws Exception {
    for (char c : keys.toCharArray()) key(c, c);
  }

  static void mouse(int x, int y) throws Exception {
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.MOVE, 0, x, y, 0, 0));
    frames(2);
  }

  /**
   * A new game, with an open and empty cell right of the player, which it returns. The creatures
   * of the opening level stay where they are: only what a test adds takes turns.
   */
  static DungeonsOfSpore.Cell newGame() throws Exception {
    sketch();
    return run(() -> {
      sketch.restart();
      sketch.currentLevel.thingCount = 0;
      DungeonsOfSpore.Cell right = sketch.player.source.getNeighbor(sketch.DIR_RIGHT);
      right.setTerrain(sketch.TER_ROOM);
      while (right.getTopThing() != null) right.getTopThing().delete();
      return right;
    });
  }

  /** The newest lines of the log, oldest first. */
  static String log(int lines) {
    DungeonsOfSpore.Player player = sketch.player;
    String text = "";
    for (int i = Math.max(0, player.outputStart - lines); i < player.outputStart; i++) {
      text += player.outputHistory[i] + "\n";
    }
    return text;
  }
}
