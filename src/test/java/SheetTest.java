import static org.junit.Assert.*;

import org.junit.Test;

public class SheetTest {
  DungeonsOfSpore game;

  /** The text of a line of the character sheet, as draw() shows it. */
  String sheetLine(int line) throws Exception {
    return Game.run(() -> {
      DungeonsOfSpore.Player player = game.player;
      // The sheet fills the last charSheetLines rows of the screen, so line n starts n rows into
      // that block.
      DungeonsOfSpore.Cell start = game.screenCells.get(0, game.screenHeight - game.charSheetLines + line);
      return player.buildCharacterSheet(start, line == 0 ? player.charSheetSpecies : player.charSheetRigBlocks);
    });
  }

  @Test
  public void mutatingChangesTheTraitsOnTheSheet() throws Exception {
    game = Game.sketch();
    Game.run(() -> { game.restart(); return null; });
    String before = sheetLine(0) + sheetLine(1);
    // A mutation can leave both lines as they were, so up to 20 presses are tried, each logging
    // one of three verbs.
    for (int i = 0; i < 20 && before.equals(sheetLine(0) + sheetLine(1)); i++) {
      Game.key('m', 'M');
      assertTrue(Game.log(1).matches("You (mutate|evolve|devolve)!\n"));
    }
    assertNotEquals(before, sheetLine(0) + sheetLine(1));

    int rigblocks = Game.run(() -> {
      // Calling evolve directly 300 times must grow more than one rigblock.
      for (int i = 0; i < 300; i++) game.player.evolve();
      return game.player.rigblocks.size();
    });
    assertTrue("rigblocks: " + rigblocks, rigblocks > 1);
  }

  /** Sets the player's primary species and base color, or leaves the color unset for null. */
  String sheetOf(String species, String baseColor) throws Exception {
    Game.run(() -> {
      game.restart();
      DungeonsOfSpore.Player player = game.player;
      player.primarySpecies.clone(game.getTrait(game.speciesLibrary, species));
      if (baseColor != null) player.baseColor.clone(game.getTrait(game.colorLibrary, baseColor));
      player.setCharacterSheet();
      return null;
    });
    return sheetLine(0);
  }

  @Test
  public void theArticleFollowsTheFirstShownWord() throws Exception {
    game = Game.sketch();
    assertEquals("You are an otter", sheetOf("otter", null));
    assertEquals("You are a unicorn", sheetOf("unicorn", null));
    // An empty color name is skipped when the article is chosen, so the article follows otter, yet
    // the empty name keeps its space and two spaces remain.
    assertEquals("You are an  otter", sheetOf("otter", ""));
  }

  @Test
  public void aColoredRigblockShowsAColorName() throws Exception {
    game = Game.sketch();
    Game.run(() -> {
      game.restart();
      DungeonsOfSpore.Player player = game.player;
      DungeonsOfSpore.Trait rigblock = game.new Trait(game.rigblockLibrary, "rigblocks");
      rigblock.clone(game.getTrait(game.rigblockLibrary, "glowing $* eyes"));
      player.rigblocks.add(rigblock);
      player.setCharacterSheet();
      return null;
    });
    String shown = sheetLine(1);
    // The placeholder becomes a lowercase color word, and with only this rigblock the line ends in
    // ' and '.
    assertTrue(shown, shown.matches("glowing [a-z-]* eyes and "));
    assertFalse(shown, shown.contains("null"));
  }
}
