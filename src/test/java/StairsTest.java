/*
 * Checks stair travel: the opening level's down staircase at (99,18) leads to a seeded level with
 * the player on an up staircase, and a step off and back returns to seed 0 at (99,18). A scan of
 * seeds 1 to 399 finds levels with a room on the map edge and levels with no up staircase, which
 * must build, take turns and be enterable.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import processing.core.PApplet;

public class StairsTest {
  /**
   * Index i is taken as the arrow for direction i of canMove and getNeighbor, so (i + 2) % 4 is
   * the way back: 0 is right and 2 is left.
   */
  static final int[] ARROWS = { PApplet.RIGHT, PApplet.DOWN, PApplet.LEFT, PApplet.UP };

  DungeonsOfSpore game;

  /** Puts the player on a new game's opening level, left of its down staircase at (99,18). */
  void nextToTheOpeningStaircase() throws Exception {
    game = Game.sketch();
    Game.run(() -> {
      game.restart();
      game.player.setCell(game.currentLevel.get(98, 18));
      return null;
    });
  }

  @Test
  public void theOpeningStaircaseLeadsDownAndBackUp() throws Exception {
    nextToTheOpeningStaircase();
    Game.arrow(PApplet.RIGHT);
    assertTrue(Game.log(4).contains("You descend into the darkness"));
    assertNotEquals(0, game.currentLevel.levelSeed);
    assertTrue(game.player.source.getTopThing().is(game.USE_UP_LEVEL));

    // Finds the first direction the player can take onto open ground; stepping there and back
    // re-enters the up staircase.
    int off = 0;
    while (!game.player.canMove(off) || game.player.source.getNeighbor(off).blocksGround()) off++;
    Game.arrow(ARROWS[off]);
    Game.arrow(ARROWS[(off + 2) % 4]);
    assertTrue(Game.log(4).contains("You ascend the dark and winding staircase"));
    assertEquals(0, game.currentLevel.levelSeed);
    assertSame(game.currentLevel.get(99, 18), game.player.source);
  }

  @Test
  public void levelsWithRoomsPastTheEdgeOrNoUpStaircaseBuildTakeTurnsAndCanBeEntered() throws Exception {
    game = Game.sketch();
    int edgeSeed = -1;
    int noUpSeed = -1;
    for (int seed = 1; seed < 400 && (edgeSeed < 0 || noUpSeed < 0); seed++) {
      int s = seed;
      boolean[] found = Game.run(() -> {
        game.loadLevel(s);
        DungeonsOfSpore.Level level = game.currentLevel;
        // Three turns on each built level must run without throwing.
        for (int i = 0; i < 3; i++) level.takeTurn();
        boolean edgeRoom = false;
        for (int x = 0; x < level.w; x++) {
          for (int y = 0; y < level.h; y++) {
            DungeonsOfSpore.Cell cell = level.get(x, y);
            if (cell.isMapEdge() && cell.terrain.matches(game.TER_ROOM)) edgeRoom = true;
          }
        }
        return new boolean[] { edgeRoom, level.getObjectWithProperty(game.USE_UP_LEVEL) == null };
      });
      if (found[0] && edgeSeed < 0) edgeSeed = seed;
      if (found[1] && noUpSeed < 0) noUpSeed = seed;
    }
    assertTrue("a level with a room on the map edge", edgeSeed > 0);
    assertTrue("a level without an up staircase", noUpSeed > 0);

    nextToTheOpeningStaircase();
    int seed = noUpSeed;
    // Pointing the staircase's mate at the found seed makes the descent build a level without an
    // up staircase.
    Game.run(() -> game.currentLevel.get(99, 18).getTopThing().link.mate.levelSeed = seed);
    Game.arrow(PApplet.RIGHT);
    assertTrue(Game.log(4).contains("You descend into the darkness"));
    assertEquals(seed, game.currentLevel.levelSeed);
    assertFalse(game.player.source.blocksGround());
  }
}
