/*
 * Drives encounters between the player and one creature copied from the opening level into the
 * open cell right of the player, through the shared sketch in Game. Bumping that creature asks for
 * a choice, after which 'a' attacks and 's' hugs, while pressing 'm' with no bump lets a chasing
 * creature act on its own. Checks cover damage, kill rewards, death and a fresh game, and finding
 * the creature under the mouse.
 */
import static org.junit.Assert.*;

import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import processing.core.PApplet;

public class CreatureTest {
  DungeonsOfSpore game;

  /** A new game with a copy of a creature of the opening level right of the player. */
  DungeonsOfSpore.Mob creatureBeside(Predicate<DungeonsOfSpore.Mob> kind, int aggressionLevel) throws Exception {
    DungeonsOfSpore.Cell right = Game.newGame();
    game = Game.sketch;
    return Game.run(() -> {
      for (DungeonsOfSpore.Mob template : game.currentLevel.creatures) {
        if (kind.test(template)) {
          // The copy, not the template, is placed; tests that need the creature to act or answer
          // pass an aggression of 1, the others 0.
          DungeonsOfSpore.Mob mob = game.new Mob(template);
          mob.setCell(right);
          mob.aggressionLevel = aggressionLevel;
          return mob;
        }
      }
      return null;
    });
  }

  boolean cute(DungeonsOfSpore.Mob mob) {
    // Strictly greater, so equal cuteness and meanness count as not cute.
    return mob.stat(game.STAT_CUTENESS) > mob.stat(game.STAT_MEANNESS);
  }

  @Test
  public void bumpingACreatureAsksWhatToDo() throws Exception {
    creatureBeside(m -> true, 0);
    DungeonsOfSpore.Cell start = game.player.source;
    Game.arrow(PApplet.RIGHT);
    // A bump only opens the menu, and the player keeps the start cell.
    assertSame(start, game.player.source);
    assertEquals("Press\n 'a' to ATTACK\n 's' to SOCIALIZE\n", Game.log(3));
  }

  @Test
  public void attacksDealDamageBelowTheMeannessAndAKillPays() throws Exception {
    DungeonsOfSpore.Mob mob = creatureBeside(m -> true, 0);
    assertEquals(30, game.player.attackStrength);
    Pattern poke = Pattern.compile("You poke the " + mob + " for ([0-9]+) damage\n");
    // Every round must bump again to reopen the menu before 'a'; 200 rounds cap the loop, and
    // log(6) reaches back past any kill lines written after the poke.
    for (int i = 0; i < 200 && !mob.deleted; i++) {
      int hp = mob.hpCurrent;
      Game.arrow(PApplet.RIGHT);
      Game.key('a', 'A');
      Matcher m = poke.matcher(Game.log(6));
      assertTrue(m.find());
      int damage = Integer.parseInt(m.group(1));
      assertTrue(damage < 30);
      assertEquals(hp - damage, mob.hpCurrent);
    }
    String log = Game.log(6);
    // (?s) lets .* span lines; the evoPoints paid equal the creature's starting hit points.
    assertTrue(log, log.matches("(?s).*You kill the " + mob + "\nYou get " + mob.hpStart + " evoPoints\nYou get [0-9]+ gold!\n.*"));
    assertTrue(game.player.money > 0);
    assertEquals("HP: " + game.player.hpCurrent + "/100    Gold pieces: " + game.player.money, game.player.charSheetStats.get(0));
  }

  @Test
  public void socializingHugsAndTheLevelTakesATurn() throws Exception {
    DungeonsOfSpore.Mob mob = creatureBeside(m -> cute(m), 1);
    Game.arrow(PApplet.RIGHT);
    Game.key('s', 'S');
    assertEquals("You hug the " + mob + "\nThe " + mob + " hugs you\n", Game.log(2));
    assertEquals(101, game.player.hpCurrent);
  }

  @Test
  public void aChasingCreatureThatIsNotCuterThanMeanPokes() throws Exception {
    // Sign -1 picks a creature meaner than cute and 0 an equal one; each round is a new game, so
    // hit points start at 100.
    for (int sign : new int[] { -1, 0 }) {
      DungeonsOfSpore.Mob mob = creatureBeside(
          m -> Integer.signum(m.stat(game.STAT_CUTENESS) - m.stat(game.STAT_MEANNESS)) == sign, 1);
      Game.key('m', 'M');
      Matcher m = Pattern.compile("The " + mob + " pokes you for ([0-9]+) damage\n").matcher(Game.log(1));
      assertTrue(Game.log(1), m.matches());
      assertEquals(100 - Integer.parseInt(m.group(1)), game.player.hpCurrent);
    }
  }

  @Test
  public void aKilledPlayerStartsANewGame() throws Exception {
    creatureBeside(m -> !cute(m), 1);
    DungeonsOfSpore.Player dead = game.player;
    // Set on the sketch thread so that any poke of at least 1 is fatal; up to 50 turns are allowed
    // for it.
    Game.run(() -> dead.hpCurrent = 1);
    for (int i = 0; i < 50 && dead.hpCurrent > 0; i++) Game.key('m', 'M');
    assertTrue(Game.log(1).equals("Oh no! You have been killed!\n"));
    Game.frames(20);
    assertNotSame(dead, game.player);
    assertEquals(100, game.player.hpCurrent);
    assertEquals(0, game.currentLevel.levelSeed);
  }

  @Test
  public void theMouseOverACreatureFindsItsCard() throws Exception {
    DungeonsOfSpore.Mob mob = creatureBeside(m -> true, 0);
    // Level coordinates minus the scroll offsets give the screen column and row, and logLines
    // shifts the row down past the log.
    int column = mob.source.x - game.currentLevel.xOffset;
    int row = mob.source.y - game.currentLevel.yOffset + game.logLines;
    int mouseX = game.screenOffset + column * game.cellWidth + 8;
    int mouseY = (row - 1) * game.cellHeight + 10;
    Game.mouse(mouseX, mouseY);
    // The lookup takes screenOffset off both mouse coordinates, and the hovered cell must hold the
    // creature on top.
    DungeonsOfSpore.Cell hovered = game.screenCells.getCellAt(game.mouseX - game.screenOffset, game.mouseY - game.screenOffset);
    assertSame(mob, hovered.getTopObject());
    assertEquals(game.statsColumnWidth + mob.thumbnail.width, mob.getCardWidth());
  }
}
