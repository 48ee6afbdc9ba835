/*
 * Typing c, a number and Enter must build that seed's level, echo the code in the log and restore
 * INPUT_ALL, while a code that is no number builds a fresh level of seed 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatCodeTest {
  @Test
  public void aTypedCheatCodeBuildsTheLevelOfThatSeed() throws Exception {
    DungeonsOfSpore game = Game.sketch();
    Game.run(() -> { game.restart(); return null; });
    Game.type("c42");
    Game.key('\n', 10);
    assertEquals(42, game.currentLevel.levelSeed);
    assertTrue(Game.log(3).contains("Enter cheat code: 42\n"));
    assertEquals(game.INPUT_ALL, game.inputMode);

    DungeonsOfSpore.Level before = game.currentLevel;
    Game.type("cx");
    Game.key('\n', 10);
    assertNotSame(before, game.currentLevel);
    assertEquals(0, game.currentLevel.levelSeed);
  }
}
