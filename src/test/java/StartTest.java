/*
 * Checks that setup builds seed 0 with a down staircase at (99,18), the title line and a 726-pixel
 * window, and that its 10 creatures match rows of stubs/creatures.csv, the file the local creature
 * server serves.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class StartTest {
  @Test
  public void setupBuildsTheOpeningLevelWithCreaturesFromTheServer() throws Exception {
    DungeonsOfSpore game = Game.sketch();
    Game.run(() -> { game.setup(); return null; });
    Game.frames(2);

    assertEquals(0, game.currentLevel.levelSeed);
    assertTrue(game.currentLevel.get(99, 18).getTopThing().is(game.USE_DOWN_LEVEL));
    assertFalse(game.player.source.blocksGround());
    assertEquals("DUNGEONS OF SPORE", game.player.outputHistory[0]);
    assertEquals(726, game.width);

    List<String> csv = Files.readAllLines(Paths.get("stubs/creatures.csv"));
    DungeonsOfSpore.Mob[] creatures = game.currentLevel.creatures;
    assertEquals(10, creatures.length);
    for (DungeonsOfSpore.Mob creature : creatures) {
      String row = null;
      for (String line : csv) {
        // A row matches on name and author in columns 1 and 2, and columns 3 to 9 hold the seven
        // stats in stat order.
        if (line.contains("," + creature.description + "," + creature.creator + ",")) row = line;
      }
      assertNotNull(creature.description, row);
      String[] fields = row.split(",");
      for (int i = 0; i < 7; i++) assertEquals(Integer.parseInt(fields[3 + i]), creature.stat(i));
      assertEquals(creature.description.toLowerCase().substring(0, 1), creature.symbol);
      assertEquals(128, creature.thumbnail.width);
    }

    DungeonsOfSpore.Mob[] fewer = Game.run(() -> {
      game.creaturesPerLevel = 4; // the search asks the server for 4
      // The result has creaturesPerLevel entries even though 10 is passed; finally puts 10 back
      // for the tests that follow.
      try { return game.loadCreaturesFromSporepedia(10); } finally { game.creaturesPerLevel = 10; }
    });
    assertEquals(4, fewer.length);
    for (DungeonsOfSpore.Mob creature : fewer) assertNotNull(creature);
  }
}
