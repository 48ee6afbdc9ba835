/*
 * Checks arrow steps on a new game: rock blocks, open ground is entered and uncovers the fog
 * around it, and stepping onto gold or a fountain picks it up or drinks.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import processing.core.PApplet;

public class MoveTest {
  DungeonsOfSpore game;

  @Test
  public void arrowsMoveOntoOpenGroundNotThroughRockAndLiftTheFog() throws Exception {
    DungeonsOfSpore.Cell right = Game.newGame();
    game = Game.sketch;
    DungeonsOfSpore.Cell start = Game.run(() -> {
      DungeonsOfSpore.Cell here = game.player.source;
      // Rock to the left, ten open cells to the right and everything undiscovered, so the checks
      // see only what the step reveals.
      here.getNeighbor(game.DIR_LEFT).setTerrain(game.TER_ROCK);
      for (int i = 1; i <= 10; i++) game.currentLevel.get(here.x + i, here.y).setTerrain(game.TER_ROOM);
      game.currentLevel.setAllToUndiscovered();
      return here;
    });
    Game.arrow(PApplet.LEFT);
    assertSame(start, game.player.source);

    Game.key('x', 'X'); // no command: the arrow still moves
    Game.arrow(PApplet.RIGHT);
    assertSame(right, game.player.source);
    // From the new cell, sight reaches eight cells along the row but not nine.
    assertTrue(game.currentLevel.get(right.x + 8, right.y).discovered);
    assertFalse(game.currentLevel.get(right.x + 9, right.y).discovered);
    // The view scrolls to keep the player 35 columns from its left and 14 rows from its top; with
    // the player at x 60, xOffset is 25.
    assertEquals(right.x - 35, game.currentLevel.xOffset);
    assertEquals(right.y - 14, game.currentLevel.yOffset);
  }

  @Test
  public void walkingIntoGoldPicksItUp() throws Exception {
    DungeonsOfSpore.Cell right = Game.newGame();
    game = Game.sketch;
    DungeonsOfSpore.Thing gold = Game.run(() -> {
      DungeonsOfSpore.Thing pile = game.new Thing(game.OBJ_SMALL_GOLD);
      pile.setCell(right);
      return pile;
    });
    Game.arrow(PApplet.RIGHT);
    String line = Game.log(1);
    assertTrue(line, line.matches("You pick up [0-9]+ gold\n"));
    // Stripping the non-digits leaves the amount, and money equals it, so a new game starts with
    // no gold.
    int amount = Integer.parseInt(line.replaceAll("[^0-9]", ""));
    assertTrue(amount >= 1 && amount <= 20);
    assertEquals(amount, game.player.money);
    assertFalse(right.things.contains(gold));
    assertSame(right, game.player.source);
  }

  @Test
  public void walkingIntoAFountainDrinksFromIt() throws Exception {
    DungeonsOfSpore.Cell right = Game.newGame();
    game = Game.sketch;
    Game.run(() -> { game.new Thing(game.OBJ_FOUNTAIN).setCell(right); return null; });
    Game.arrow(PApplet.RIGHT);
    assertTrue(Game.log(4).contains("You drink from the bubbling fountain.  You feel...strange\n"));
  }
}
