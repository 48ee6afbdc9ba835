/*
 * Runs a turn-based, text-grid dungeon game as a Processing sketch. Each level is a rock grid
 * carved into rooms and tunnels and stocked with copies of creatures whose stats and thumbnails
 * are fetched over HTTP, shown through a scrolling window with fog of war. Key presses in
 * keyPressed move the player, attack, socialize, mutate or enter a level number, and each finished
 * action lets every registered Thing take a turn through Level.takeTurn. draw redraws every frame
 * from shared sketch state: the message log kept by the Player, the level window copied into the
 * screen Grid by setLevelCells, and a character sheet whose words are Trait objects placed on
 * screen cells so hovering shows a card. setup must give each library its family before restart
 * builds the Player, and the Player must exist before a Level is built.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.xml.XMLElement;

public class DungeonsOfSpore extends PApplet {

/**
 * Pixel margin applied by draw's translate and subtracted from the mouse position when hovering;
 * with 72 columns of 10 px this gives the 726-pixel window width (720 + 2 × 3).
 */
int screenOffset = 3;
/**
 * Rows 0 to 7 of the screen Grid hold the log and rows 36 to 39 the character sheet, leaving the
 * 28 rows between for the level window.
 */
int screenWidth = 72;
int screenHeight = 40;
/**
 * Log rows at the top; getOutput offsets history indices by this value, and draw writes text on
 * rows 1 to 7 only.
 */
int logLines = 8;
int charSheetLines = 4;
/**
 * A cell's symbol is drawn with its baseline at the cell's top-left corner, so the glyph sits in
 * the pixel band above; getCellAt adds one row for this.
 */
int cellWidth = 10;
int cellHeight = 14;
/**
 * Left part of a Mob card reserved for its stat list; Mob.getCardWidth adds the thumbnail width to
 * it.
 */
int statsColumnWidth = 80;


/**
 * Direction codes index Cell.neighbors; adding 1 modulo 4 turns clockwise on screen (right, down,
 * left, up), which continueTunnel relies on. Cell.getNeighbor also accepts 4 to 7 for diagonals.
 */
int DIR_RIGHT = 0;
int DIR_DOWN = 1;
int DIR_LEFT = 2;
int DIR_UP = 3;

/**
 * Percent chance, per cell of a room chosen to hold creatures, of spawning a creature copy there.
 */
int creatureDensity = 5;

/**
 * Creatures requested per search page; Level.createCreatures also passes it as the array size, so
 * the two agree.
 */
int creaturesPerLevel = 10;
int terrainCount = 10;
int tunnelCount = 50;
int roomCount = 70;

/**
 * Level size in cells; getEmptyCell and getCell sample x in 1..176 and y in 1..131 from these
 * values.
 */
int levelWidth = 180;
int levelHeight = 135;

int mutationCost = 120;

boolean announceNPCActions = true;

/**
 * Display names for Mob.baseStats; the length of this array (7) sizes every stats array, and its
 * entries line up with STAT_CUTENESS through STAT_SENSE.
 */
String[] creatureStats = {
  "Cuteness", "Meanness", "Health", "Speed", 
  "Cost", "Height", "Sense"
};
int STAT_CUTENESS = 0;
int STAT_MEANNESS = 1;
int STAT_HEALTH = 2;
int STAT_SPEED = 3;
int STAT_COST = 4;
int STAT_HEIGHT = 5;
int STAT_SENSE = 6;

int STAT_CARNIVORE = 7;
int STAT_HERBIVORE = 8;
int STAT_GLIDE = 9;
int STAT_STEALTH = 10;
int STAT_SPRINT = 11;

int STAT_STRIKE = 12;
int STAT_SPIT = 13;
int STAT_BITE = 14;
int STAT_CHARGE = 15;

int STAT_SING = 16;
int STAT_DANCE = 17;
int STAT_GESTURE = 18;
int STAT_POSTURE = 19;

/**
 * Words for GridObject's "$#" slot, indexed by optionalCount: 1 gives "one", 2 "two", and 11
 * through 20 all read "many".
 */
String[] numberWords = {
  "no", "one", "two", "three", "four", "five", "six", "seven",  "eight",  "nine", "ten", 
  "many", "many", "many", "many", "many", "many", "many", "many", "many", "many"
};

int enumCurrent = 0;

/**
 * Hands out the next integer on each call, so every classification field below gets a distinct
 * value in declaration order, starting at 1. Since values never collide across groups,
 * GridObject.is can test any of them against one properties array, and 0 (as given to the sponge)
 * matches none of them.
 */
public int enumClassification() {
  enumCurrent+=1;
  return enumCurrent;
}

/**
 * Size, cuteness, meanness and speed tags; Trait.getStatMods reads the cuteness and meanness ones.
 */
int 

BONUS_CUTE = enumClassification(), 
BONUS_SUPERCUTE = enumClassification(), 
BONUS_MEAN = enumClassification(), 
BONUS_SUPERMEAN = enumClassification(),

BONUS_TINY = enumClassification(),
BONUS_SMALL = enumClassification(),
BONUS_LARGE = enumClassification(),
BONUS_HUGE = enumClassification(),

BONUS_FAST = enumClassification(),
BONUS_SLOW = enumClassification(),
BONUS_SUPERFAST = enumClassification(),
BONUS_SUPERSLOW = enumClassification();


/**
 * Species groupings for Trait properties; field initializers run in text order, so these are set
 * before speciesLibrary below uses them.
 */
int 
MAMMAL = enumClassification(), 
REPITLE = enumClassification(), 
FISH = enumClassification(), 
FICTIONAL = enumClassification(),
AQUATIC = enumClassification(),
HERBIVORE = enumClassification(),
CARNIVORE = enumClassification(),
BIRD = enumClassification(),
INSECT = enumClassification(),
INVERTEBRATE = enumClassification(),
REPTILE = enumClassification(),
CEPHALOPOD = enumClassification(),
ARACHNID = enumClassification(),
HUMAN = enumClassification(),
OTHER_SPECIES = enumClassification();

/**
 * Species names for the player's primary and secondary species; each entry is its own template,
 * and setup points its family at this array so randomize draws replacements from it. Repeated
 * names raise their chance of being drawn.
 */
Trait[] speciesLibrary = {
  new Trait("cat", MAMMAL, CARNIVORE),  
  new Trait("kitten", MAMMAL, CARNIVORE, BONUS_SUPERCUTE), 
  new Trait("wolf", MAMMAL, CARNIVORE),  
  new Trait("dog", MAMMAL, CARNIVORE),   
  new Trait("bat", MAMMAL, CARNIVORE, HERBIVORE),   
  new Trait("puppy", MAMMAL, CARNIVORE, BONUS_SUPERCUTE), 

  new Trait("fish", MAMMAL, CARNIVORE, HERBIVORE), 
  new Trait("bear", MAMMAL, CARNIVORE, HERBIVORE),
  new Trait("meerkat", MAMMAL, CARNIVORE, HERBIVORE, BONUS_CUTE),  
  new Trait("puma", MAMMAL, CARNIVORE), 

  new Trait("lemur", MAMMAL, CARNIVORE, HERBIVORE, BONUS_CUTE),  
  new Trait("tiger", MAMMAL, CARNIVORE), 
  new Trait("leopard", MAMMAL, CARNIVORE),  
  new Trait("lion", MAMMAL, CARNIVORE),  

  new Trait("cheetah", MAMMAL, CARNIVORE), 
  new Trait("ape", MAMMAL, CARNIVORE, HERBIVORE), 
  new Trait("gorilla", MAMMAL, CARNIVORE, HERBIVORE),
  new Trait("monkey", MAMMAL, CARNIVORE, HERBIVORE),   
  new Trait("raccoon", MAMMAL, CARNIVORE),  

  new Trait("dolphin", MAMMAL, CARNIVORE),  
  new Trait("otter", MAMMAL, CARNIVORE, BONUS_SUPERCUTE), 
  new Trait("elephant", MAMMAL, HERBIVORE),  
  new Trait("moose", MAMMAL, HERBIVORE),  

  new Trait("elk", MAMMAL, HERBIVORE), 
  new Trait("antelope", MAMMAL, HERBIVORE),  
  new Trait("zebra", MAMMAL, HERBIVORE), 
  new Trait("rhino", MAMMAL, HERBIVORE),   
  new Trait("mouse", MAMMAL, HERBIVORE, BONUS_SUPERCUTE),  

  new Trait("rat", MAMMAL, HERBIVORE),  
  new Trait("pony", MAMMAL, HERBIVORE, BONUS_CUTE),  
  new Trait("giraffe", MAMMAL, HERBIVORE), 
  new Trait("panda", MAMMAL, HERBIVORE, BONUS_SUPERCUTE),

  new Trait("donkey", MAMMAL, HERBIVORE), 
  new Trait("camel", MAMMAL, HERBIVORE), 
  new Trait("llama", MAMMAL, HERBIVORE), 
  new Trait("yak", MAMMAL, HERBIVORE), 
  new Trait("gnu", MAMMAL, HERBIVORE),

  new Trait("hamster", MAMMAL, HERBIVORE, BONUS_SUPERCUTE), 
   new Trait("kangaroo", MAMMAL, HERBIVORE), 
   new Trait("koala", MAMMAL, HERBIVORE, BONUS_SUPERCUTE),
   new Trait("goat", MAMMAL, HERBIVORE), 

  new Trait("cow", MAMMAL, HERBIVORE),  
  new Trait("bunny", MAMMAL, HERBIVORE, BONUS_SUPERCUTE),  
  new Trait("goat", MAMMAL, HERBIVORE),  
  new Trait("sheep", MAMMAL, HERBIVORE),

  new Trait("unicorn", MAMMAL, HERBIVORE, BONUS_SUPERCUTE), 
   new Trait("whale", MAMMAL, HERBIVORE), 
   new Trait("manatee", MAMMAL, HERBIVORE), 
   new Trait("porpoise", MAMMAL, CARNIVORE),

   new Trait("manatee", MAMMAL, HERBIVORE), 
   new Trait("walrus", MAMMAL, HERBIVORE), 
   new Trait("man", MAMMAL, HUMAN, CARNIVORE, HERBIVORE),  
   new Trait("woman", MAMMAL, HUMAN, CARNIVORE, HERBIVORE),
   

  new Trait("human", MAMMAL, HUMAN, CARNIVORE, HERBIVORE),  
  new Trait("person", MAMMAL, HUMAN, CARNIVORE, HERBIVORE),

  new Trait("chameleon", REPTILE, CARNIVORE),
   new Trait("velociraptor", REPTILE, CARNIVORE), 
   new Trait("snake", REPTILE, CARNIVORE), 
   new Trait("anaconda", REPTILE, CARNIVORE), 

  new Trait("cobra", REPTILE, CARNIVORE), 
  new Trait("dragon", REPTILE, CARNIVORE), 
  new Trait("lizard", REPTILE, CARNIVORE),  
  new Trait("gecko", REPTILE, CARNIVORE), 

  new Trait("iguana", REPTILE, CARNIVORE),
   new Trait("carp", FISH, CARNIVORE), 
   new Trait("fish", FISH, HERBIVORE), 
   new Trait("guppy", FISH, HERBIVORE), 

   new Trait("salmon", FISH, HERBIVORE), 
   new Trait("shark", FISH, CARNIVORE),
   new Trait("octopus", CEPHALOPOD, CARNIVORE),  
   new Trait("squid", CEPHALOPOD, CARNIVORE),
   new Trait("bee", INSECT, HERBIVORE), 

   new Trait("wasp", INSECT, HERBIVORE), 
   new Trait("moth", INSECT, HERBIVORE), 
   new Trait("beetle", INSECT, HERBIVORE), 
   new Trait("fly", INSECT, HERBIVORE), 

   new Trait("butterfly", INSECT, HERBIVORE),  
   new Trait("ant", INSECT, HERBIVORE), 
   new Trait("spider", ARACHNID), 
   new Trait("lobster", ARACHNID), 

   new Trait("crab", ARACHNID), 
   new Trait("shrimp", ARACHNID), 
   new Trait("scorpion", ARACHNID),
   new Trait("parrot", BIRD, HERBIVORE), 
   new Trait("bird", BIRD, HERBIVORE), 

   new Trait("peacock", BIRD, HERBIVORE), 
   new Trait("chicken", BIRD, CARNIVORE), 
   new Trait("turkey", BIRD, HERBIVORE), 
   new Trait("eagle", BIRD, CARNIVORE), 

   new Trait("hawk", BIRD, CARNIVORE),  
   new Trait("sparrow", BIRD, CARNIVORE), 
   new Trait("phoenix", BIRD, HERBIVORE), 
   new Trait("robin", BIRD, CARNIVORE), 

   new Trait("kiwi", BIRD, HERBIVORE), 
   new Trait("vulture", BIRD, CARNIVORE), 
   new Trait("ostrich", BIRD, HERBIVORE), 
   new Trait("sponge", 0, HERBIVORE)};

/**
 * Color groups for colorLibrary entries; one color may carry several.
 */
int 

GREEN = enumClassification(), 
BLUE = enumClassification(), 
PURPLE = enumClassification(), 
RED = enumClassification(), 
PINK = enumClassification(), 
ORANGE = enumClassification(), 
YELLOW = enumClassification(),
NEUTRAL = enumClassification();

/**
 * Base texture words, built with the one-argument Trait constructor; setup makes this array the
 * family of its own entries, as it does for the coat and detail arrays.
 */
Trait[] baseScriptLibrary= { 
  new Trait("glossy"), new Trait("shiny"), new Trait("pearlescent"), 
  new Trait("opalescent"), new Trait("transluscent"),   
  new Trait("fuzzy"), new Trait("shaggy"), new Trait("scaly"), 
  new Trait("pebbled"), new Trait("motley"), new Trait("rumpled"), 

  new Trait("smooth"), new Trait("silky"), new Trait("wrinkled"), 
  new Trait("grizzled"), new Trait("glowing"), new Trait("faded"), 

  new Trait("shimmering"), new Trait("shimmery"), new Trait("glittery"), new Trait("metallic"), 
  new Trait("slimy"), new Trait("furry"), new Trait("fluffy"), 
  new Trait("feathery"), new Trait("prickly"), new Trait("spiky"), 
  new Trait("wooly"), new Trait("gelatinous")
};


Trait[] coatScriptLibrary= {
  new Trait("bellied"), new Trait("backed"), new Trait("headed"), 
  new Trait("striped"), new Trait("breasted"), new Trait("striped"), 
  new Trait("spotted"), new Trait("faced"), new Trait("ringed"), 
  new Trait("tipped"), new Trait("crowned"), 

  new Trait("shouldered"), new Trait("tailed"), new Trait("speckled"), 
  new Trait("streaked"), new Trait("checkered"), new Trait("dotted")};


Trait[] detailScriptLibrary= { 
  new Trait("spots"), new Trait("highlights"), new Trait("pinstripes"), 
  new Trait("scars"), new Trait("markings"), 
  new Trait("stripes"), new Trait("dots"), 

  new Trait("socks"), new Trait("spirals"), 
  new Trait("flowers"), new Trait("tattoos"), 
  new Trait("polka-dots"), new Trait("squiggles"), 

  new Trait("barnacles"), new Trait("joints"), 
  new Trait("freckles")};


/**
 * Color names drawn both for the player's three color traits and, through getOptionalColor, for
 * the "$*" slot in other text. Repeated names are likelier to be drawn.
 */
Trait[] colorLibrary = {
  new Trait("mint-green", GREEN), new Trait ("green", GREEN), new Trait("pine-green", GREEN), 
  new Trait("jade", GREEN), new Trait("emerald", GREEN), new Trait("lime", GREEN), 

  new Trait("leaf-green", GREEN), new Trait("moss-green", GREEN), new Trait("jungle-green", GREEN), 
  new Trait("leaf-green", GREEN), new Trait("olive", GREEN), new Trait("", GREEN), 

  new Trait("sea-foam-green", GREEN, BLUE), 
  new Trait("blue", BLUE), new Trait("sapphire", BLUE), 
  new Trait("electric-blue", NEUTRAL), new Trait("cyan", BLUE), 

  new Trait("navy", BLUE), new Trait("turquoise", BLUE), 
  new Trait("aqua", BLUE), 

  new Trait("midight-blue", BLUE), new Trait ("denim-blue", BLUE), 

  new Trait("sky-blue", BLUE), new Trait("baby-blue", BLUE), 
  new Trait("cornflower", BLUE), new Trait("azure", BLUE), 

  new Trait("peacock-blue", BLUE), 
  new Trait("indigo", PURPLE, BLUE), new Trait("violet", PURPLE), new Trait("purple", PURPLE), 

  new Trait("lavender", PURPLE),  new Trait("mauve", PURPLE, PINK), 
  new Trait("magenta", PURPLE, RED, PINK), 
  new Trait("hyacinth", PURPLE), new Trait("periwinkle", PURPLE, BLUE), 

  new Trait("red", RED), new Trait("cranberry", RED), new Trait("crimson", RED), 

  new Trait("scarlet", RED), new Trait("burgundy", RED), 
  new Trait("brick-red", RED), new Trait("flame-red", RED), 

  new Trait("garnet", RED), new Trait("ruby", RED),  
  new Trait("salmon", PINK), new Trait("rosy", PINK), new Trait("carnation", PINK), 

  new Trait("peach", PINK, ORANGE), new Trait("pale-pink", PINK), new Trait("fuschia", PINK), 
  new Trait("pink", PINK), new Trait("peach", PINK, ORANGE), 
  new Trait("hot-pink", PINK), 
  new Trait("persimmon", ORANGE, RED), new Trait("orange", ORANGE), new Trait("carnelion", ORANGE), 

  new Trait("tangerine", ORANGE), new Trait("melon", ORANGE, PINK), 
  new Trait("yellow", YELLOW), new Trait("buttercup", YELLOW), new Trait("golden", YELLOW), 

  new Trait("lemon-yellow", YELLOW), new Trait("mustard", YELLOW), 
  new Trait("saffron", YELLOW), new Trait("amber", YELLOW), 

  new Trait("white", NEUTRAL), new Trait("black", NEUTRAL), new Trait("gray", NEUTRAL), 

  new Trait("beige", NEUTRAL), new Trait("brown", NEUTRAL), new Trait("sepia", NEUTRAL), 

  new Trait("nutmeg", NEUTRAL), new Trait("cinnamon", NEUTRAL), new Trait("ginger", NEUTRAL), 

  new Trait("silver", NEUTRAL), new Trait("mocha", NEUTRAL), new Trait("chocolate", NEUTRAL), 
  new Trait("sandy", NEUTRAL), new Trait("ivory", NEUTRAL), 

  new Trait("jet-black", NEUTRAL), new Trait("sandy", NEUTRAL), new Trait("copper", NEUTRAL, ORANGE), 
  new Trait("bronze", NEUTRAL, ORANGE), new Trait("champagne", NEUTRAL), new Trait("sandy", NEUTRAL), 
  new Trait("charcoal", NEUTRAL), new Trait("ginger", NEUTRAL, ORANGE)};


/**
 * Body-region tags for rigblock entries; several entries carry none.
 */
int 
SENSE_PART = enumClassification(), 
ARMS = enumClassification(), 
LEGS = enumClassification(), 
EYES = enumClassification(), 
TEETH = enumClassification();

/**
 * Body parts the player can gain through evolve. "$*" is replaced by a cached random color and
 * "$#" by a count word, so "$# burly arms" with optionalCount 2 reads "two burly arms".
 */
Trait[] rigblockLibrary = {
  new Trait("vicious fangs", TEETH), 
  new Trait("saber-teeth", TEETH), 
  new Trait("venomous fangs", TEETH), 
  new Trait("big, sad eyes", EYES), 

  new Trait("wee beady eyes", EYES), 
  new Trait("floppy ears", EYES), 
  new Trait("perky ears", EYES), 
  new Trait("feathery antennae", SENSE_PART), 
  new Trait("whiskers", SENSE_PART), 

  new Trait("glowing $* eyes", EYES), 
  new Trait("soft $* eyes", EYES), 
  new Trait("soulful $* eyes", EYES), 
  new Trait("$* cat-eyes", EYES), 
  new Trait("a pink nose", SENSE_PART), 

  new Trait("powerful tusks"), 
  new Trait("broad antlers"), 
  new Trait("tentacles"), 

  new Trait("$# powerful legs",LEGS), 
  new Trait("$# stubby legs",LEGS), 
  new Trait("$# heads"), 

  new Trait("$# burly arms",ARMS), 
  new Trait("$# fierce claws",ARMS), 
  new Trait("$# tiny paws",ARMS), 
  new Trait("$# graceful arms",ARMS), 

  new Trait("poisonous spikes"), 
  new Trait("flowing $* hair"), 
  new Trait("a flowing mane"), 

  new Trait("a braided tail"), 
  new Trait("a spiralling horn"), 
  new Trait("a barbed tail"), 
  new Trait("a spiked tail"), 
  new Trait("thick chitinous armor"), 
  new Trait("overlapping bony plates"), 

  new Trait("broad antlers"), 
  new Trait("gossamer wings"), 
  new Trait("leathery wings"), 
  new Trait("broad feathery wings"), 
  new Trait("long forked tongue")
};

// TERRAIN /////////////////////////////////

int 

BLOCKS_WATER = enumClassification(),
BLOCKS_AIR = enumClassification(),

BLOCKS_GROUND = enumClassification(),
BLOCKS_VIEW = enumClassification();

int
BLOCKS_SMALL = enumClassification(), 
BLOCKS_MEDIUM = enumClassification(), 
BLOCKS_LARGE = enumClassification(), 
BLOCKS_EPIC = enumClassification();

/**
 * Library terrains. Each Cell gets its own copy through setTerrain, so per-cell symbol changes
 * stay local, while the blocking tests read these BLOCKS_ properties. Rock, chasm, mountains,
 * waterfall and the water terrains block walking, which Thing.validCell and getEmptyCell test.
 */
Terrain
TER_ROCK = new Terrain("#", "solid rock", BLOCKS_VIEW, BLOCKS_GROUND, BLOCKS_WATER, BLOCKS_AIR),
TER_CHASM = new Terrain("#", "a bottomless chasm", BLOCKS_GROUND, BLOCKS_WATER),
TER_MOUNTAINS = new Terrain("^", "vast mountains", BLOCKS_VIEW, BLOCKS_GROUND, BLOCKS_WATER), 
TER_GRASSLAND = new Terrain(".", "lush grassland", BLOCKS_WATER),
TER_DUNES = new Terrain(".", "sand dunes", BLOCKS_WATER),
TER_CAVE = new Terrain(".", "a dark cave", BLOCKS_WATER, BLOCKS_AIR),
TER_ROOM = new Terrain(".", "a stone room", BLOCKS_WATER, BLOCKS_AIR),
TER_FOREST = new Terrain("!", "dense forest", BLOCKS_WATER, BLOCKS_AIR),
TER_PATH = new Terrain(",", "a path", BLOCKS_WATER),
TER_ROAD = new Terrain(",", "a broad road", BLOCKS_WATER),
TER_TUNNEL = new Terrain(".", "a dark tunnel", BLOCKS_WATER),
TER_RIVER = new Terrain("~", "a mighty river", BLOCKS_GROUND), 
TER_SEA = new Terrain("~", "a great sea", BLOCKS_GROUND),
TER_SUBTERRANEAN_LAKE = new Terrain("~", "a subterranean lake", BLOCKS_GROUND, BLOCKS_AIR),

TER_PLACID_LAKE = new Terrain("=", "a placid lake", BLOCKS_GROUND),
TER_SWAMP = new Terrain("=", "a murky swamp", BLOCKS_GROUND),
TER_OCEAN = new Terrain("~", "a vast ocean", BLOCKS_GROUND),
TER_WATERFALL = new Terrain("#", "an immense waterfall", BLOCKS_GROUND, BLOCKS_WATER),
TER_BROOK = new Terrain("~", "a shimmering brook", BLOCKS_GROUND);

/**
 * Terrains whose per-level cell records are reset at the start of each Level.
 */
Terrain[] terrainLibrary = {
  TER_ROCK, 
  TER_TUNNEL, TER_ROOM, TER_CHASM, 
  TER_SUBTERRANEAN_LAKE, TER_RIVER
};

// USES ////////////////////////////////////

int 
  USE_UP_LEVEL = enumClassification(), 
  USE_DOWN_LEVEL = enumClassification(),
  USE_MUTATE = enumClassification(),
  USE_RANDOM_FOUNTAIN = enumClassification(),
  USE_SMALL_MONEY = enumClassification();

/**
 * Item templates. They use the non-copy Thing constructors, which do not register with
 * currentLevel (still null while fields initialize); placed items are copies made with new
 * Thing(template), which do register.
 */
Thing 
OBJ_STAIRCASE_UP = new Thing(null, "/", "Up staircase", USE_UP_LEVEL),
OBJ_STAIRCASE_DOWN = new Thing(null, "\\", "Down staircase", USE_DOWN_LEVEL),
OBJ_HOUSE = new Thing(null, "H", "House"),
OBJ_CITYHALL = new Thing(null, "C", "City Hall"),
OBJ_FACTORY = new Thing(null, "F", "Factory"),
OBJ_ENTERTAINMENT = new Thing(null, "E", "Entertainment"),
OBJ_FOUNTAIN = new Thing(null, "F", "A fountain of bubbling $* liquid", USE_RANDOM_FOUNTAIN),
OBJ_SMALL_GOLD = new Thing(null, "G", "A small pile of gold", USE_SMALL_MONEY);

/**
 * Pool for randomThing, which picks uniformly, so repeats act as weights: a fountain comes up 3
 * times in 7, gold 2 in 7, each staircase 1 in 7.
 */
Thing[] objectLibrary = {
  OBJ_STAIRCASE_UP, OBJ_STAIRCASE_DOWN, 
  OBJ_FOUNTAIN, OBJ_FOUNTAIN, OBJ_FOUNTAIN, 
  OBJ_SMALL_GOLD, OBJ_SMALL_GOLD
};

/////////////////////////////////
// spore text library
/////////////////////////////////

String[][] biteStrings = 
  new String[][] {
  new String[] {
    "nips at"
  }
  , 

new String[] {
    "bites into"
  }
  , 

new String[] {
    "chomps down on"
  }
  , 

new String[] {
    "bites savagely into"
  }
  , 

new String[] {
    "tears viciously into"
  }
};

/**
 * Five tiers of wording, weakest first; "$d" marks a slot inside the text.
 */
String[][] strikeStrings = 
  new String[][] {
  new String[] {
    "grazes"
  }
  , 

new String[] {
    "lands a solid hit on"
  }
  , 

new String[] {
    "bashes"
  }
  , 

new String[] {
    "smashes $d, stunning $d"
  }
  , 

new String[] {
    "strikes a bone-crunching blow on"
  }
};

String[][] spitStrings = 
  new String[][] {
  new String[] {
    "spits lvl1 at"
  }
  , 

new String[] {
    "spits lvl2 at"
  }
  , 

new String[] {
    "spits lvl3 at"
  }
  , 

new String[] {
    "spits lvl4 at"
  }
  , 

new String[] {
    "spits lvl5 at"
  }
};

String[][] chargeStrings = 
  new String[][] {
  new String[] {
    "charges at"
  }
  , 

new String[] {
    "charges lvl2 at"
  }
  , 

new String[] {
    "charges lvl3 at"
  }
  , 

new String[] {
    "charges lvl4 at"
  }
  , 

new String[] {
    "charges lvl5 at"
  }
};

String[][] danceStrings = 
  new String[][] {
  new String[] {
    "performs an awkward little dance"
  }
  , 

new String[] {
    "hops and skips charmingly"
  }
  , 

new String[] {
    "make a graceful pirhouette"
  }
  , 

new String[] {
    "leaps and spins like a ballerina"
  }
  , 

new String[] {
    "dances with awe-inspiring expression and emotion"
  }
};

//////////////////////////////////
// Glyphs
//////////////////////////////////

// Reusable numerical patterns
int[] CHAR_000 = new int[]{0, 0, 0};
/**
 * Each array is one row of a three-column glyph, left to right, with 1 marking a filled square;
 * letters share these row arrays.
 */
int[] CHAR_100 = new int[]{1, 0, 0};
int[] CHAR_010 = new int[]{0, 1, 0};
int[] CHAR_001 = new int[]{0, 0, 1};
int[] CHAR_101 = new int[]{1, 0, 1};
int[] CHAR_110 = new int[]{1, 1, 0};
int[] CHAR_011 = new int[]{0, 1, 1};
int[] CHAR_111 = new int[]{1, 1, 1};

// 3x5 letter glyphs, one pattern per row
int[][] LETTER_A = new int[][] {
  CHAR_010, 
  CHAR_101, 
  CHAR_111, 
  CHAR_101, 
  CHAR_101
};
int[][] LETTER_D = new int[][] {
  CHAR_110, 
  CHAR_101, 
  CHAR_101, 
  CHAR_101, 
  CHAR_110
};
int[][] LETTER_E = new int[][] {
  CHAR_111, 
  CHAR_100, 
  CHAR_110, 
  CHAR_100, 
  CHAR_111
};
int[][] LETTER_F = new int[][] {
  CHAR_111, 
  CHAR_100, 
  CHAR_110, 
  CHAR_100, 
  CHAR_100
};
int[][] LETTER_H = new int[][] {
  CHAR_101, 
  CHAR_101, 
  CHAR_111, 
  CHAR_101, 
  CHAR_101
};
int[][] LETTER_I = new int[][] {
  CHAR_111, 
  CHAR_010, 
  CHAR_010, 
  CHAR_010, 
  CHAR_111
};
int[][] LETTER_L = new int[][] {
  CHAR_100, 
  CHAR_100, 
  CHAR_100, 
  CHAR_100, 
  CHAR_111
};
int[][] LETTER_M = new int[][] {
  CHAR_101, 
  CHAR_111, 
  CHAR_101, 
  CHAR_101, 
  CHAR_101
};
int[][] LETTER_O = new int[][] {
  CHAR_010, 
  CHAR_101, 
  CHAR_101, 
  CHAR_101, 
  CHAR_010
};
int[][] LETTER_P = new int[][] {
  CHAR_110, 
  CHAR_101, 
  CHAR_110, 
  CHAR_100, 
  CHAR_100
};
int[][] LETTER_R = new int[][] {
  CHAR_110, 
  CHAR_101, 
  CHAR_110, 
  CHAR_101, 
  CHAR_101
};
int[][] LETTER_S = new int[][] {
  CHAR_011, 
  CHAR_100, 
  CHAR_110, 
  CHAR_001, 
  CHAR_110
};
int[][] LETTER_Y = new int[][] {
  CHAR_101, 
  CHAR_101, 
  CHAR_010, 
  CHAR_010, 
  CHAR_010
};
int[][] LETTER_BOTTOMBAR = new int[][] {
  CHAR_000, 
  CHAR_000, 
  CHAR_000, 
  CHAR_000, 
  CHAR_111
};
int[][] LETTER_TOPBAR = new int[][] {
  CHAR_111, 
  CHAR_000, 
  CHAR_000, 
  CHAR_000, 
  CHAR_000
};
int[][] LETTER_SPACE = new int[][] {
  CHAR_000, 
  CHAR_000, 
  CHAR_000, 
  CHAR_000, 
  CHAR_000
};

/**
 * Glyphs carved as chasm on level 0: glyph i covers columns 9 + 4i to 11 + 4i and rows 15 to 19,
 * leaving one blank column between glyphs, so the 22 glyphs end at column 95.
 */
int[][][] message = new int[][][]{
  LETTER_H, 
  LETTER_A, 
  LETTER_P, 
  LETTER_P, 
  LETTER_Y, 
  LETTER_SPACE, 
  LETTER_A, 
  LETTER_P, 
  LETTER_R, 
  LETTER_I, 
  LETTER_L, 
  LETTER_SPACE, 
  LETTER_F, 
  LETTER_O, 
  LETTER_O, 
  LETTER_L, 
  LETTER_S, 
  LETTER_SPACE, 
  LETTER_D, 
  LETTER_A, 
  LETTER_Y, 
  LETTER_SPACE
};

/**
 * Starts the sketch through Processing's launcher with a window background color and this class
 * name.
 */
public static void main(String args[]) {
  PApplet.main(new String[] { 
   "--bgcolor=#d4d0c8", 
   "DungeonsOfSpore"
  }
  );
}

/////////////////////

public void setup() {
  // 72 columns × 10 px plus a 3 px margin on each side gives 726; 40 rows × 14 px is 560, which
  // fits the 580-pixel height.
  size(726, 580);
  random(1);
  random(1);
  random(1);
  // Fonts load from the sketch's data folder; the grid and the character sheet both count one
  // character per cell.
  monospaced = loadFont("mono-16.vlw");
  labelFont = loadFont("labelFont.vlw");
  labelFontSmall = loadFont("LabelFontSmall2.vlw");
  labelFontItalic = loadFont("Dialog.italic-12.vlw");
  // Trait.clone and randomTrait copy family from library entries, and randomize later draws from
  // that family, so every library must have its family set before restart builds the Player.
  setFamily(speciesLibrary);
  setFamily(colorLibrary);
  setFamily(baseScriptLibrary);
  setFamily(coatScriptLibrary);
  setFamily(detailScriptLibrary);
  setFamily(rigblockLibrary);
  restart();
}

/**
 * Starts a fresh game; the Player must exist before loadLevel, since the Level constructor places
 * it. The HSB mode set here is what the fill calls assume, so fill(255, 0, 255) is white (zero
 * saturation, full brightness).
 */
public void restart() {
  player = new Player();
  loadLevel(0);
  frame = 0;
  colorMode(HSB);
  // A new screen Grid each game; its own cells remain in the log and character-sheet rows, while
  // setLevelCells overwrites the rows between with level cells every frame.
  screenCells = new Grid(screenWidth, screenHeight);
  player.addOutput("DUNGEONS OF SPORE");
  player.addOutput("You have fallen into a dark cave.");
  player.addOutput("It is too deep to climb out.");
  player.addOutput("Your only option is to venture even deeper.");
  player.addOutput("Use your arrow keys to move");
  // Clears any command or arrow left over from the previous game.
  inputDirection = -1;
  inputCommand = ' ';
}

/**
 * Input states: INPUT_ALL waits for keys, INPUT_TEXT collects a typed level number, and
 * INPUT_FINISHED tells keyPressed to run one world turn and return to INPUT_ALL.
 */
int inputMode = 0;
final int INPUT_ALL = 0;
final int INPUT_DIRECTION = 1;
final int INPUT_COMMAND = 2;
final int INPUT_TEXT = 3;
final int INPUT_FINISHED = 4;

/**
 * Last arrow pressed, or -1. It persists across key presses until a turn finishes, so an arrow
 * followed by 'a' or 's' acts in that direction.
 */
int inputDirection = -1;
char inputCommand = ' ';
String inputText;
String inputPrefix;
/**
 * Frames counted since needsRestart was set.
 */
int restartTicker = 0;

/**
 * Each frame restarts the game after a death once the ticker passes 10, which is the twelfth frame
 * after the flag is set, then refreshes the typing caret if needed and draws the log, the
 * character sheet and the level window.
 */
public void draw() {
  if (needsRestart && restartTicker > 10) {
    restart();
    needsRestart = false;
    restartTicker = 0;
  }
  if (needsRestart) restartTicker++;
  pushMatrix();
  translate(screenOffset, screenOffset);

  frame++;

  if (inputMode==INPUT_TEXT) {
    // The caret shows on 3 of every 6 frames.
    if (frame%6>2) player.setLastOutput(inputPrefix+inputText+"|");
    else player.setLastOutput(inputPrefix+inputText);
  }


  background(0);
  fill(255, 0, 255, 255);
  textFont(monospaced);

  // draw the most recent log lines
  for (int i = 1; i < logLines; i++) {
    // getOutput(i) is the (8 - i)th newest message, so the newest sits on row 7 just above the map
    // and older ones stack upward.
    text(player.getOutput(i), 0, (i)*cellHeight);
  }  

  // draw character sheet
  for (int i = 0; i<charSheetLines; i++) {
    // Sheet rows are 36 to 39. Each row's column-0 screen cell is passed so buildCharacterSheet
    // can place hoverable Trait objects along that row.
    int y_c = i + screenHeight - charSheetLines;
    Cell cell = screenCells.get(0, y_c);
    pushMatrix();
    translate(0, y_c*cellHeight);
    player.drawCharacterSheet(cell, i);
    popMatrix();
  }

  // The screen Grid holds only references, so the level cells must be copied in before it draws.
  setLevelCells();
  screenCells.draw();

  fill(255, 0, 255, 255);
  popMatrix();
}

/**
 * Builds a level from a seed and makes it current. The Level constructor already places the
 * player; add(player) then moves it to another random passable cell, and update reveals and
 * centers on that cell.
 */
public void loadLevel(int levelSeed) {
   currentLevel = new Level(levelSeed);
   currentLevel.add(player);
   player.update();
}

Level currentLevel;
int frame;
Player player;
Grid screenCells;
PFont labelFont;
PFont labelFontSmall;
PFont labelFontItalic;
PFont monospaced;
/**
 * highlightStart records when the mouse last moved; a hover card shows while millis() -
 * highlightStart is under highlightFull + highlightFade (100100 ms). The very negative start hides
 * cards until the first mouse move.
 */
int highlightStart = -9999999;
int highlightFull = 99900;
int highlightFade = 200;

boolean needsRestart = false;

////////

public void mouseMoved() {
  highlightStart = millis();
}

/**
 * Only arrow keys change inputDirection; letters leave it alone, so a direction chosen earlier
 * survives a following command key.
 */
public void setDirection() {
  if (key==CODED) {
    if (keyCode == UP) inputDirection = DIR_UP;
    if (keyCode == DOWN) inputDirection = DIR_DOWN ;
    if (keyCode == LEFT) inputDirection = DIR_LEFT;
    if (keyCode == RIGHT) inputDirection =  DIR_RIGHT;
  }
}

public void setCommand() {
  // This accepts codes 97 to 127, which covers the lowercase letters. Only 's', 'a', 'm' and 'c'
  // do anything.
  if (key>96 && key<128) {
    println("entered "+key);
    inputCommand = key;
  }
}

/**
 * Handles the level-number prompt. The first call (from 'c') opens it with an empty buffer, later
 * calls append typed characters, and ENTER parses the buffer as a level seed and loads it.
 * Processing's parseInt gives 0 for text that is not a number, which loads the fixed first level.
 */
public void getTextEntry() {
  if (key==ENTER) {
    player.setLastOutput(inputPrefix+inputText);
    loadLevel(PApplet.parseInt(inputText));
    inputMode = INPUT_FINISHED;
  }
  else if (inputMode == INPUT_TEXT) inputText += key;
  else {
    inputText="";
    inputPrefix = "Enter cheat code: ";
    player.addOutput("TYPE:");
    inputMode=INPUT_TEXT;
  }
}

/**
 * A key press may finish an action, and only then does the world advance. A command key finishes
 * at once, using the arrow given before it, or no target if there was none.
 */
public void keyPressed() {
  // Leaves a showing card at most highlightFade (200 ms) more, so typing hides hover cards quickly
  // while mouse motion brings them back.
  highlightStart = min(highlightStart, millis() - highlightFull); 

  if (inputMode == INPUT_TEXT) {
    getTextEntry();
  }
  else {
    setDirection();
    setCommand();
    Thing target = null;
    Cell targetCell = null;
    // The target is the top Thing in the adjacent cell, found before any command runs, so attack,
    // socialize and the move rule below all see the same object.
    if (inputDirection >= 0) targetCell = player.source.getNeighbor(inputDirection);
    if (targetCell != null) target = targetCell.getTopThing();

    switch (inputCommand) {
    case 's': // Socialize
      player.socializeWith(target);
      inputMode = INPUT_FINISHED;
      break;

    case 'a': // Attack
      player.attack(target);
      inputMode = INPUT_FINISHED;
      break;

    case 'm':
      player.mutate();
      inputMode = INPUT_FINISHED;
      break;

    case 'c': // Cheat code
      getTextEntry();
      break;

    default: // Any other letter is no command, so arrows move again
      inputCommand = ' ';
    }

    // Direction given without a command
    if (inputDirection >= 0 && inputCommand == ' ') {
      // A move goes ahead when the neighbor holds no Thing, or holds an item rather than a
      // creature, which Thing.move then pushes and so activates. canMove does not look at terrain,
      // so a step into rock is refused inside move but still ends the turn. A creature in the way
      // prints the hint and keeps the direction for the next key.
      if (player.canMove(inputDirection) || (target != null && !(target instanceof Mob)) ) {
        inputMode = INPUT_FINISHED;
        player.move(inputDirection);
      }
      else {
        player.addOutput("Press");
        player.addOutput(" 'a' to ATTACK");
        player.addOutput(" 's' to SOCIALIZE");
      }
    }
  }

  // The world turn runs only after a finished action. The sheet is rebuilt afterwards because
  // actions and creature turns can change traits, HP or gold.
  if (inputMode == INPUT_FINISHED) {
    println("Input finished!");
    currentLevel.takeTurn();
    inputMode = INPUT_ALL;
    inputDirection = -1;
    inputCommand = ' ';
    inputText = "";

    player.setCharacterSheet();
  }

  
}

/**
 * Copies the visible level window into screen rows 8 to 35: screen column x shows level column x +
 * xOffset. Positions outside the level become null and draw nothing. Example: with the player at
 * level (3, 4), xOffset is -32, so screen columns 0 to 31 stay empty.
 */
public void setLevelCells() {
  for (int x_value = 0; x_value < screenWidth; x_value++) {
    for (int y_value = 0; y_value < screenHeight-(logLines+charSheetLines); y_value++) {
      int y = y_value + logLines;
      screenCells.set(null, x_value, y);
      int level_x = x_value+currentLevel.xOffset;
      int level_y = y_value+currentLevel.yOffset;
      if (level_x < currentLevel.w && level_x >= 0 && level_y < currentLevel.h && level_y >= 0) {
        Cell cell = currentLevel.get(level_x, level_y);
        screenCells.set(cell, x_value, y);
      }
    }
  }
}

//////////////// CREATURE LOADING

////////////////////////////////
// Pull from Sporepedia
////////////////////////////////

public Mob[] loadCreaturesFromSporepedia(int creaturesNeeded) {
  // Fetches a random page of top-rated creature assets over HTTP, then one detail request per
  // asset for its stats, and builds Mob templates from them. The search offset is 0 to 289 and
  // comes from the seeded generator, so it follows the level seed.
  Mob[] creatures = new Mob[creaturesNeeded];
  int startIndex = (int)random(290);

  XMLElement xml = new XMLElement( this, "http://www.spore.com/rest/assets/search/TOP_RATED_NEW/"+startIndex+"/"+creaturesPerLevel+"/CREATURE" );

  XMLElement xmlList[] = xml.getChildren( "asset" );
  for ( int i = 0; i < xmlList.length; i++ ) {
    String id = xmlList[i].getChild( "id" ).getContent();

    XMLElement xml2 = new XMLElement( this, "http://www.spore.com/rest/creature/"+id);
    String name = xmlList[i].getChild( "name" ).getContent();
    String creator = xmlList[i].getChild( "author" ).getContent();

    // The thumbnail path splits the first nine characters of the id into three 3-character folders
    // before the full id, so it needs ids of at least nine characters.
    String imageUrl = "http://www.spore.com/static/thumb/"+id.substring(0,3)+"/"+id.substring(3,6)+"/"+id.substring(6,9)+"/" + id +".png";
    int[] stats = createCreatureStatsFromXML(xml2);
    // A template's grid symbol is the lowercase first letter of its name. Templates are not placed
    // on the board; makeRoomContaining places copies of them.
    creatures[i] = new Mob(loadImage(imageUrl), String.valueOf(name.toLowerCase().charAt(0)), name, stats);
    creatures[i].setCreator(creator);
    println("LOADED "+creatures[i]);
  }
  // A search may return fewer assets than requested; only the loaded creatures are kept.
  return (Mob[]) subset(creatures, 0, xmlList.length);
}

/**
 * Reads seven numeric stats from a creature detail document into an array ordered like
 * creatureStats; speed comes from the basegear element.
 */
public int[] createCreatureStatsFromXML(XMLElement xml) {
  int[] stats = new int[creatureStats.length];
  stats[STAT_CUTENESS] = PApplet.parseInt(xml.getChild("cuteness").getContent());
  stats[STAT_MEANNESS] = PApplet.parseInt(xml.getChild("meanness").getContent());
  stats[STAT_HEALTH] = PApplet.parseInt(xml.getChild("health").getContent());
  stats[STAT_SPEED] = PApplet.parseInt(xml.getChild("basegear").getContent());
  stats[STAT_COST] = PApplet.parseInt(xml.getChild("cost").getContent());
  stats[STAT_HEIGHT] = PApplet.parseInt(xml.getChild("height").getContent());
  stats[STAT_SENSE] = PApplet.parseInt(xml.getChild("sense").getContent());
  
  for (int i=0; i < stats.length; i++){
    println(creatureStats[i]+" "+stats[i]);
  }
  
  return stats; 
}

/**
 * Uniform pick from a non-empty array; random(n) stays below n, so the index is in range.
 */
public String getRandom(String[] list) {
  return list[(int) random(list.length)];
}

////////////////////////////////////////
////////////////////////////////////////
//
// PROBABILITY AND RISK
//
////////////////////////////////////////
////////////////////////////////////////


// roll 30 percent outcome = roll(30)

public boolean roll(float riskPercent) {
  // True with riskPercent percent probability: roll(30) is true about 30 times in 100, roll(0.2f)
  // about once in 500, a value of 0 or less never, and 100 or more always.
  if (random(100) < riskPercent) return true;
  else return false;
}

/**
 * One map square: four neighbor links set by Grid.initialize, a terrain copy, and a list of
 * everything occupying it, including its own Terrain (Terrain.setCell adds it) and any multi-cell
 * object that covers it.
 */
class Cell {
  Cell neighbors[];
  /**
   * Occupants in insertion order; getTopThing returns the first Thing, so the earliest arrival is
   * the one shown and pushed.
   */
  ArrayList things;
  Terrain terrain;
  int x;
  int y;
  char c;
  boolean hidden;

  public Cell(int x, int y) {
    this.x = x; 
    this.y = y;
    neighbors = new Cell[4];
    things = new ArrayList();
  }

  /**
   * Draws nothing while undiscovered. A Thing covering several cells is drawn only from the cell
   * it starts at, so its whole symbol appears once; a covered cell still returns true so its
   * terrain is not drawn over it. Cells with neither show a space, as the log and sheet cells do.
   */
  public boolean draw() {
    if (!discovered) return false;

    Thing t = getTopThing();
    if (t != null) {
      if (t.source == this) text(t.toSymbol(), 0, 0);
      return true;
    }

    if (terrain != null) {
      text(terrain.toSymbol(), 0, 0);
      return true;
    }

    text(toSymbol(), 0, 0);
    return true;
  }
  
  /**
   * Counts the four orthogonal neighbors whose terrain shares a template with the given one; every
   * neighbor must already have terrain.
   */
  public int borders(Terrain terrain){
    int count = 0;
    for (int i=0;i<4;i++){
      Cell neighbor = getNeighbor(i);
      if (neighbor != null && neighbor.terrain.matches(terrain)) count++;
    }
    return count;
  }
  
  // Directions 4-7 are the diagonals: up-left, up-right, down-left, down-right
  public int diagonalBorders(Terrain terrain){
    int count = 0;
    for (int i=0;i<4;i++){
      // A diagonal is reached through the up or down neighbor, so it exists only when that
      // neighbor and its side neighbor both exist.
      Cell neighbor = getNeighbor(i + 4);
      if (neighbor != null && neighbor.terrain.matches(terrain)) count++;
    }
    return count;
  }
  
  /**
   * True when any orthogonal neighbor is missing, which is the outermost ring of cells.
   */
  public boolean isMapEdge(){
    for (int i=0;i<4;i++){
      Cell neighbor = getNeighbor(i);
      if (neighbor == null) return true;
    }
    return false;
  }
  
  
  public void setNeighbors(Cell right, Cell down, Cell left, Cell up) {
    neighbors[DIR_RIGHT] = right;
    neighbors[DIR_DOWN] = down;
    neighbors[DIR_LEFT] = left;
    neighbors[DIR_UP] = up;
  }

  /**
   * Directions 0 to 3 read the stored links. 4 and 5 step up then left or right, 6 and 7 step down
   * then left or right; if that first step is off the map the code falls through and returns null,
   * as it does for any value above 7.
   */
  public Cell getNeighbor(int direction) {
    // DIAGONAL NEIGHBORS /////////////
    Cell upCell = neighbors[DIR_UP];
    if (upCell != null) {
      if (direction == 4) return upCell.getNeighbor(DIR_LEFT);
      if (direction == 5) return upCell.getNeighbor(DIR_RIGHT);
    }

    Cell downCell = neighbors[DIR_DOWN];
    if (downCell != null) {
      if (direction == 6) return downCell.getNeighbor(DIR_LEFT);
      if (direction == 7) return downCell.getNeighbor(DIR_RIGHT);
    }
    //////////////////////////////////

    if (direction < 4) return neighbors[direction];
    else return null;
  }

  public void remove(GridObject thing) {
    things.remove(thing);
  }

  public void add(GridObject thing) {
    things.add(thing);
  }

  public float distanceTo(float x, float y) {
    float x1 = x - getX();
    float y1 = y - getY();
    return sqrt(x1*x1+y1*y1);
  }

  public String toString() {
    return "cell<" + x + ", " + y + ">";
  }

  public char toSymbol() {
    return ' ';
  }

  public String contentsToString() {
    String s = "[";
    for (int i = 0; i < things.size(); i++) {
      GridObject thing = (GridObject)things.get(i);
      s += thing.toString() + ", ";
    }
    s += "]";
    return s;
  }

  public void listContents() {
    for (int i = 0; i < things.size(); i++) {
      GridObject thing = (GridObject)things.get(i);
      text(thing.toString(), 5, i*12);
    }
  }

  /**
   * The blocking tests read the terrain's BLOCKS_ properties, so setTerrain must have run on this
   * cell.
   */
  public boolean	blocksView() {
    return terrain.is(BLOCKS_VIEW);
  }

  public boolean	blocksGround() {
    return terrain.is(BLOCKS_GROUND);
  }

  public boolean	blocksWater() {
    return terrain.is(BLOCKS_WATER);
  }

  public boolean	blocksAir() {
    return terrain.is(BLOCKS_AIR);
  }

  /**
   * Prefers a Thing, then the first other occupant (the cell's own Terrain or a character-sheet
   * Trait), and falls back to the terrain field only when the list is empty. Hover uses it, so
   * bare floor still shows its description.
   */
  public GridObject getTopObject() {
    for (int i = 0; i < things.size(); i++) {
      if (things.get(i) instanceof Thing) {
        return (Thing)things.get(i);
      }
    }
    for (int i = 0; i < things.size(); i++) {
      if (things.get(i) instanceof GridObject) {
        return (GridObject)things.get(i);
      }
    }
    return terrain;
  }
  
  /**
   * First occupant sharing a template with the given object, or null.
   */
  public GridObject getObjectOfType(GridObject object){
    for (int i = 0; i<things.size(); i++){
      GridObject g = (GridObject) things.get(i);
      if (g.matches(object)){
        return g;
      }
    }
    return null;
  }
  
  /**
   * First occupant carrying the classification, or null.
   */
  public GridObject getObjectWithProperty(int property){
    for (int i = 0; i<things.size(); i++){
      GridObject g = (GridObject) things.get(i);
      if (g.is(property)){
        return g;
      }
    }
    return null;
  }

  public Thing getTopThing() {
    for (int i = 0; i < things.size(); i++) {
      if (things.get(i) instanceof Thing) {
        return (Thing)things.get(i);
      }
    }
    return null;
  }

  /**
   * Installs a fresh copy of the given terrain after deleting the old copy so it leaves things.
   * The copy lets setWallSymbols change this cell's symbol without touching the library terrain,
   * and its setCell adds it to things.
   */
  public void setTerrain(Terrain terrain) {

    if (this.terrain!=null) this.terrain.delete();
    this.terrain = new Terrain(terrain);
    this.terrain.setCell(this);
  }

  /**
   * Finds the Terrain stored among the occupants, which setTerrain keeps in step with the terrain
   * field.
   */
  public Terrain getTerrain() {
    for (int i = 0; i < things.size(); i++) {
      if (things.get(i) instanceof Terrain) {
        return (Terrain)things.get(i);
      }
    }
    return null;
  }

  /**
   * Fog-of-war flag. New cells start visible; Level clears it on every cell and Grid.discover sets
   * it back, while screen cells keep it.
   */
  boolean discovered = true;
}

class Condition {
  int traitType;
}

/**
 * Rectangular store of Cells indexed [x][y] with bounds-checked access. Level extends it with
 * generation, and the screen uses one directly, with set swapping level cells in.
 */
class Grid {

  // Primarily for data storage, indexing and assignment
  Cell[][] cells;
  int w, h;

  Grid(int w, int h) {
    this.w = w;
    this.h = h;
    initialize();
  }
  
  // Sets all cells in grid to "undiscovered" for fog of war
  public void setAllToUndiscovered(){
    for (int x = 0; x < w; x++) {
      for (int y = 0; y < h; y++) {
        cells[x][y].discovered = false;
      }
    }
  }
  
  /**
   * Every cell must have terrain before this runs; only rock changes its symbol.
   */
  public void setWallSymbols(){
    for (int x = 0; x < w; x++) {
      for (int y = 0; y < h; y++) {
        cells[x][y].terrain.setWallSymbols();
      }
    }
  }

  /**
   * Two passes: every cell must exist before the second pass links them, since get returns null
   * outside the grid and, here, for any cell not yet made. Border cells get null links, which
   * isMapEdge and getNeighbor rely on.
   */
  public void initialize() {
    println("INITIALIZE");
    cells = new Cell[w][h];
    for (int x = 0; x < w; x++) {
      for (int y = 0; y < h; y++) {
        cells[x][y] = new Cell(x, y);
      }
    }
    for (int x = 0; x < w; x++) {
      for (int y = 0; y < h; y++) {
        cells[x][y].setNeighbors(
        get(x+1, y), 
        get(x, y+1), 
        get(x-1, y), 
        get(x, y-1)           
          );
      }
    }
  }

  /**
   * Walks the straight line from source to target in floor(distance) equal steps and checks only
   * the points strictly between, rounded to cells, so the endpoints never block and a wall can
   * itself be seen. From (0, 0) to (3, 4): distance 5, steps of (0.6, 0.8), checking (1, 1), (1,
   * 2), (2, 2) and (2, 3). Targets under two cells away are never blocked.
   */
  public boolean viewBlocked(Cell source, Cell target) {
    float dx = (target.x - source.x);
    float dy = (target.y - source.y);
    int divisions = (int)sqrt(dx*dx+dy*dy);
    float stepx = dx / divisions;
    float stepy = dy / divisions;
    float x = source.x;
    float y = source.y;
    for (int i = 1; i < divisions; i++) {
      Cell cell = get(round(x+i*stepx), round(y+i*stepy));
      if (cell == null || cell.blocksView()) return true;
    }

    return false;
  }

  /**
   * Marks cells inside the radius visible when their line of sight is clear. The test is strictly
   * less than radius, so with radius 9 the offset (9, 0) stays hidden while (8, 4), at about 8.94,
   * can show.
   */
  public void discover(Cell center, int radius) {
    for (int x = -radius; x <= radius; x++) {
      for (int y = -radius; y <= radius; y++) {
        int x1 = center.x + x;
        int y1 = center.y + y;
        if (sqrt(x*x+y*y) < radius) {
          Cell cell = get(x1, y1);          
          if (cell != null && !viewBlocked(center, cell)) {          
            cell.discovered = true;
          }
        }
      }
    }
  }

  /**
   * Returns null outside the grid, which callers treat as the map edge.
   */
  public Cell get(int x, int y) {
    if (x < 0 || x >= w) return null;
    if (y < 0 || y >= h) return null;
    return cells[x][y];
  }

  /**
   * Ignores out-of-range writes; the screen Grid uses null entries for blank positions.
   */
  public void set(Cell cell, int x, int y) {
    if (x < 0 || x >= w) return;
    if (y < 0 || y >= h) return;
    cells[x][y] = cell;
  }

  /**
   * Draws every non-null cell with its origin at the cell's top-left, then the hover card. It
   * loops over screenWidth by screenHeight, so it assumes a grid at least that large.
   */
  public void draw() {
    
    fill(255, 0, 255, 255);
    textFont(monospaced);

    for (int x = 0; x < screenWidth; x++) {
      for (int y = 0; y < screenHeight; y++) {
        if (cells[x][y] != null) {
          pushMatrix();
          translate(x*cellWidth, y*cellHeight);
          cells[x][y].draw();
          popMatrix();
        }
      }
    }

    // A card shows only for a discovered cell; the translate below moves to that cell's baseline,
    // the row under its pixel band, matching getCellAt.
    int hover_x = mouseX - screenOffset;
    int hover_y = mouseY - screenOffset;
    Cell cell = getCellAt(hover_x, hover_y);
    if (cell != null && cell.discovered) {
      GridObject thing = cell.getTopObject();
      if (thing != null) {
        pushMatrix();
        int x_value = hover_x/cellWidth; 
        int y_value = hover_y/cellHeight;
        translate(x_value*cellWidth, (y_value+1)*cellHeight);

        if (millis() - highlightStart < highlightFull + highlightFade) {
          thing.drawHighlighted(cell);
        }

        popMatrix();
      }
    }
  }

  /**
   * Glyphs sit above their baseline, so pixel band k belongs to cell row k + 1: y = 20 gives 20 /
   * 14 = 1, so row 2, whose symbol is drawn between y = 14 and y = 28.
   */
  public Cell getCellAt(float x, float y) {
    return get((int)(x/cellWidth), (int)(y/cellHeight)+1);
  }
}

/**
 * Base for anything on a grid: a symbol and description with optional "$#" and "$*" slots,
 * classification numbers tested by is, a size in cells, and a template link used by matches.
 * setCell keeps the object registered in every cell of its w by h rectangle.
 */
class GridObject {

  /**
   * Every overload stores its classifications in order and calls initialize last; being
   * overridable, initialize also runs subclass set-up such as Trait's.
   */
  GridObject(String symbol, String description) {
    this.symbol = symbol;
    this.description = description;
    initialize();
  }

  GridObject(String symbol, String description, int classification) {
    this.symbol = symbol;
    this.description = description;
    properties = new int[1];
    properties[0] = classification;
    initialize();
  }

  GridObject(String symbol, String description, int classification1, int classification2) {
    this.symbol = symbol;
    this.description = description;
    properties = new int[2];
    properties[0] = classification1;
    properties[1] = classification2;
    initialize();
  }

  GridObject(String symbol, String description, int classification1, int classification2, int classification3) {
    this.symbol = symbol;
    this.description = description;
    properties = new int[3];
    properties[0] = classification1;
    properties[1] = classification2;
    properties[2] = classification3;
    initialize();
  }

  GridObject(String symbol, String description, int classification1, int classification2, int classification3, int classification4) {
    this.symbol = symbol;
    this.description = description;
    properties = new int[4];
    properties[0] = classification1;
    properties[1] = classification2;
    properties[2] = classification3;
    properties[3] = classification4;
    initialize();
  }

  GridObject(String symbol, String description, int classification1, int classification2, int classification3, int classification4, int classification5) {
    this.symbol = symbol;
    this.description = description;
    properties = new int[5];
    properties[0] = classification1;
    properties[1] = classification2;
    properties[2] = classification3;
    properties[3] = classification4;
    properties[4] = classification5;
    initialize();
  }

  GridObject(String symbol, String description, int classification1, int classification2, int classification3, int classification4, int classification5, int classification6) {
    this.symbol = symbol;
    this.description = description;
    properties = new int[6];
    properties[0] = classification1;
    properties[1] = classification2;
    properties[2] = classification3;
    properties[3] = classification4;
    properties[4] = classification5;
    properties[5] = classification6;
    initialize();
  }

  /**
   * Takes the other's template, so copies of copies still point at the library root, then clones
   * its text and properties.
   */
  GridObject(GridObject other) {
    this.template = other.template;
    clone(other);
    initialize();
  }

  /**
   * Copies text and classifications into a new array, so later changes to this copy's properties
   * do not reach the source. Size, source cell, count and cached color are not copied.
   */
  public void clone(GridObject other) {
    template = other.template;
    description = other.description;
    symbol = other.symbol;
    properties = new int[other.properties.length];
    for (int i=0; i<properties.length; i++) {
      properties[i] = other.properties[i];
    }
  }

  /**
   * Two objects match when they share a template or one is the other's template. A cell's rock
   * copy matches TER_ROCK because the copy's template is TER_ROCK and TER_ROCK is its own
   * template; a changed symbol does not affect this.
   */
  public boolean matches(GridObject other) {
    if (this.template == other.template ||
      this.template == other ||
      this == other.template
      ) return true;
    return false;
  }

  /**
   * Sets a one-row size as wide as the current symbol text and makes a root object its own
   * template. GridObject(GridObject) sets template before this runs, so only fresh library objects
   * become roots.
   */
  public void initialize() {
    h = 1;
    w = toSymbol().length();
    source = null;
    if (template == null) template = this;
  }

  /**
   * Linear search of the classification list; an object built with no classifications matches
   * nothing.
   */
  public boolean is(int classification) {
    for (int i = 0; i < properties.length; i++) {
      if (classification == properties[i]) return true;
    }
    return false;
  }

  /**
   * Leaves the old rectangle before the size changes, then re-registers; resizing without the
   * removal would leave stale entries in cells outside the new rectangle.
   */
  public void setDimensions(int w, int h) {
    this.removeFromBoard();
    this.w = w;
    this.h = h;
    this.addToBoard();
  }

  /**
   * Fills only the first slot: "$#" takes priority, then "$*". optionalCount must be 0 to 20 to
   * index numberWords.
   */
  public String toSymbol() {
    int substitute_at = symbol.indexOf("$#");
    if (substitute_at!=-1) {
      return symbol.substring(0, substitute_at) + numberWords[optionalCount] + symbol.substring(substitute_at+2, symbol.length());
    }
    substitute_at = symbol.indexOf("$*");
    if (substitute_at!=-1) {
      return symbol.substring(0, substitute_at) + getOptionalColor() + symbol.substring(substitute_at+2, symbol.length());
    }
    return symbol;
  }
  
  /**
   * Applies the same single-slot substitution to the description, which hover cards show.
   */
  public String toDescription() {
    int substitute_at = description.indexOf("$#");
    if (substitute_at!=-1) {
      return description.substring(0, substitute_at) + numberWords[optionalCount] + description.substring(substitute_at+2, description.length());
    }
    substitute_at = description.indexOf("$*");
    if (substitute_at!=-1) {
      return description.substring(0, substitute_at) + getOptionalColor() + description.substring(substitute_at+2, description.length());
    }
    return description;
  }

  public String getOptionalColor() {
    // The color is chosen once and cached, so the text stays the same on every redraw. Names are
    // limited to about 4 to 8 characters.
    if (optionalColor==null) {
      optionalColor = randomTrait(colorLibrary, 4, 4).symbol;
    }
    return optionalColor;
  }

  /**
   * Set by delete; Level.takeTurn still visits deleted Things, and their takeTurn returns false at
   * once.
   */
  boolean deleted = false;
  String symbol;
  String description;
  private int w, h;
  /**
   * Root object this one was copied from; a root points at itself after initialize.
   */
  GridObject template;
  /**
   * Classification numbers; stays empty for objects built without any.
   */
  int[] properties = new int[0];
  /**
   * Top-left cell of the object's rectangle, or null while off the board.
   */
  Cell source = null;

  public void drawCardDetails(int cardWidth, int cardHeight) {
    textFont(labelFont);
    fill(0, 0, 0, 255);
    text(toDescription(), 2, 14);
  }
  
  /**
   * Cell distance from this object's origin to the other's, positive when the other lies to the
   * right (or below, for getYOffset); both must be on a board.
   */
  public int getXOffset(GridObject other){
    return other.source.x - source.x;
  }
  
  public int getYOffset(GridObject other){
    return other.source.y - source.y;
  }

  String optionalColor;
  /**
   * Count shown for "$#"; Trait.initialize sets it to 1, 2 or 3.
   */
  int optionalCount;
  /**
   * Draws a translucent box over the object's whole rectangle, placed from its origin relative to
   * the hovered cell, then a pointer from the hovered cell's top-right corner to a card 15 px
   * right and 30 px up. The caller has already moved to the hovered cell's baseline.
   */
  public void drawHighlighted(Cell cell) {
    int x = -cell.x+source.x;
    int y = -cell.y+source.y;

    fill(160, 55, 255, 150);
    stroke(255, 0, 255, 130);

    translate(cellWidth*x, cellWidth*y);
    rect(0, 0, w*cellWidth, -h*cellHeight);

    float cursor_x = 15;
    float cursor_y = -30;
    beginShape();
    vertex(cellWidth, -cellHeight);
    vertex(cursor_x, cursor_y);    
    vertex(cursor_x + 10, cursor_y);
    endShape(); 

    translate(cursor_x, cursor_y);
    drawCard();
  }

  /**
   * A card is one text line tall; Thing adds room for a thumbnail.
   */
  public int getCardHeight() {
    return 22;
  }

  /**
   * Width of the description plus 3 px, measured in the current font; drawCard sets labelFont
   * first, so the measure matches the drawn text.
   */
  public int getCardWidth() {
    return (int)textWidth(toDescription())+3;
  }

  /**
   * The card's bottom-left is the current origin and it extends upward; details are drawn from its
   * top-left corner.
   */
  public void drawCard() {
    textFont(labelFont);
    int CARD_HEIGHT = getCardHeight();
    int CARD_WIDTH = getCardWidth();

    fill(160, 55, 255, 250);
    stroke(255, 0, 255, 130);
    rect(0, -CARD_HEIGHT, CARD_WIDTH, CARD_HEIGHT);
    pushMatrix();
    translate(0, -CARD_HEIGHT);
    drawCardDetails(CARD_WIDTH, CARD_HEIGHT);
    popMatrix();
  }

  /**
   * Leaves every cell of the old rectangle before source changes, otherwise the object would stay
   * listed there. A null cell is ignored and the object stays put.
   */
  public void setCell(Cell cell) {
    if (cell != null) {
      removeFromBoard();
      this.source = cell;
      addToBoard();
    }
  }

  public float distanceTo(float x, float y) {
    return source.distanceTo(x, y);
  }

  /**
   * Takes the object off the board but keeps its source, so offsets can still be read from it;
   * deleted marks it for the turn loop.
   */
  public void delete() {
    removeFromBoard();
    deleted = true;
  }

  /**
   * Adds this object to each cell of a w by h block going right then down from source. A missing
   * cell to the right stops that row's advance, so objects at the right edge are clipped.
   */
  private void addToBoard() {
    if (source != null) {
      Cell row_start = source;
      for (int y = 0; y < h; y++) {
        Cell cell = row_start;
        for (int x = 0; x < w; x++) {
          if (cell != null) {
            cell.add(this);
            cell = cell.getNeighbor(DIR_RIGHT);
          }
        }
        row_start = row_start.getNeighbor(DIR_DOWN);
      }
    }
    else {
      println("  couldn't add "+this+" to board");
    }
  }

  /**
   * Walks the same rectangle as addToBoard, so it must run before w, h or source change.
   */
  private void removeFromBoard() {  
    if (source != null) {
      Cell row_start = source;
      for (int y = 0; y < h; y++) {
        Cell cell = row_start;
        for (int x = 0; x < w; x++) {
          if (cell != null) {
            cell.remove(this);
            cell = cell.getNeighbor(DIR_RIGHT);
          }
        }
        row_start = row_start.getNeighbor(DIR_DOWN);
      }
    }
  }

  /**
   * Moves toward the neighbor in a direction from 0 to 7; Thing and Player override the Cell
   * version, so this entry point also applies their rules.
   */
  public boolean move(int direction) {
    return move(source.getNeighbor(direction));
  }

  public boolean move(Cell destination) {
    if (!validCell(destination)) return false;
    setCell(destination);
    return true;
  }

  /**
   * Any existing cell is valid here; Thing adds the terrain check.
   */
  public boolean validCell(Cell destination) {
    if (destination == null) return false;
    return true;
  }

  /**
   * The description, which randomTrait measures when limiting name length.
   */
  public String toString() {
    return description;
  }

  public String toDebugString() {
    String s = symbol + " " + description + " {";
    for (int i = 0; i < properties.length; i++) {
      s += " " + properties[i];
    }
    s += "}";
    return s;
  }
}

/**
 * A generated level: the constructor seeds the generator, loads creature templates, carves terrain
 * (a fixed corridor for seed 0, grown caves otherwise), places stairs and the player, and resets
 * fog. It also owns the list of Things that take turns, and xOffset and yOffset are the scroll
 * position that Player.update recenters.
 */
class Level extends Grid {

  int xOffset = 40;
  int yOffset = 40;

  int levelSeed;
  float depth = 0;

  Level(int levelSeed) {
    super(levelWidth, levelHeight);
    this.levelSeed = levelSeed;
    // Seeding before any random use ties the creature search offset and the generated layout to
    // the seed; the creatures fetched still depend on the search results.
    randomSeed(levelSeed);
    // Set before anything is placed, because Thing copies register through currentLevel.addThing
    // and staircase links read currentLevel.levelSeed.
    currentLevel = this;
    createCreatures();
    for (int i=0; i<terrainLibrary.length; i++) {
      terrainLibrary[i].resetCellsWithTerrain();
    }

    int setUndiscoveredTime = millis();
    setAllToUndiscovered();
    println("time to set all to undiscovered: "+(millis()-setUndiscoveredTime));

    int caveTime = millis();
    // Seed 0 is a fixed start: 88 overlapping rooms along columns 9 to 96 around rows 15 to 18,
    // each with a 9 percent creature chance and no treasure, a 4 percent fountain chance per
    // column, the glyph message cut in as chasm, and a down staircase at (99, 18).
    if (levelSeed == 0) {
      setAllTerrain(TER_ROCK);
      int corridorRooms = 88;
      for (int i=0; i<corridorRooms; i++) {
        makeRoomContaining(i+9, 15+(int)random(4), 9, 0);

        if (roll(4)) {
          new Thing(OBJ_FOUNTAIN).setCell(get(i+9, 17+(int)random(7)));
        }
      }
      for(int i=0; i<message.length; i++){
        int[][] letter = message[i]; 
        for(int x=0; x<3;x++){
          for(int y=0;y<5;y++){
            // Glyph rows are indexed [y][x].
            int block = letter[y][x];
            println(block);
            if(block==1){
              get(x+i*4+9,y+15).setTerrain(TER_CHASM);
            }
          }
        }
      }
      
      
      new Thing(OBJ_STAIRCASE_DOWN).setCell(get(99, 18));
    }
    else {

      setAllTerrain(TER_ROCK);
      
      growCaveLevel();
      
      println("time to grow the cave: "+(millis()-caveTime));
    }

    // Runs after all carving so every rock cell sees its final neighbors.
    setWallSymbols();
    int thingsTime = millis();
    // Two more down staircases go on random passable cells on every level, seed 0 included.
    int downStairs = 2;
    for (int i=0; i<downStairs; i++){
      Cell c = getEmptyCell();
      new Thing(OBJ_STAIRCASE_DOWN).setCell(c);
    }
    println("time place the things: "+(millis()-thingsTime)); 
    
    int stuffTime = millis();
    // Seed 0 puts the player at (3, 4) and other seeds at a random passable cell; loadLevel then
    // moves it again.
    if (levelSeed == 0){ 
      player.setCell(get(3, 4));
    }else 
    add(player);
    
    // Hides everything again, including cells revealed during generation; the player's next update
    // reveals the start area.
    setAllToUndiscovered();
    println("starting position "+player.toDebugString());
    
    println("time to do stuff: "+(millis()-stuffTime));

  }
  
  /**
   * The whole map is rock at this point, so getCell succeeds on its first sample. The start room
   * is carved first, and two long tunnels then run right and left.
   */
  public void growCaveLevel(){
    println("Grow cave level");
    int length = 210;
    Cell startingCell = getCell(TER_ROCK);
    makeRoomContaining(startingCell.x, startingCell.y, 50, 2);
    continueTunnel(startingCell, DIR_RIGHT, length);
    continueTunnel(startingCell, DIR_LEFT, length);
  }
  
  /**
   * A tunnel step is refused when it leaves the map, lands on the outer ring, or touches two or
   * more existing tunnel cells.
   */
  public boolean invalidNextTunnel(Cell c){
    if(c==null || c.borders(TER_TUNNEL)>1 || c.isMapEdge()) return true;
    else return false;
  }
  
  /**
   * Carves one cell and recurses into the next, one call per step of length. A rock cell becomes a
   * room 1 percent of the time, otherwise tunnel with a 5 percent gold chance; already carved
   * cells pass unchanged. The direction may then turn clockwise or counterclockwise (3 percent
   * each) or be forced right or left (6 percent each), later rolls overriding earlier ones.
   * Returns true when the length runs out and false when no next cell is found.
   */
  public boolean continueTunnel(Cell cell, int direction, int length){
    if(cell.terrain.matches(TER_ROCK)) {
      if(roll(1)) {
        makeRoomContaining(cell.x, cell.y, 50, 3);
      }
      else{
        cell.setTerrain(TER_TUNNEL);
        if(roll(5)){
          new Thing(OBJ_SMALL_GOLD).setCell(cell);
        }
      }
    }
    
    if(roll(3)) direction = (direction+1)%4;
    if(roll(3)) direction = ( direction+3 )%4;
    if(roll(6)) direction = DIR_RIGHT;
    if(roll(6)) direction = DIR_LEFT;
    
    length--;
    if (length == 0) return true;
    
    // While more than 40 steps remain, 2 percent of steps start a 20-step side branch from this
    // same cell; the branch's result is ignored.
    if (roll(2) && length > 40){
      // Branch off of this
      continueTunnel(cell, direction, 20);
    }
    
    Cell nextCell = cell.getNeighbor(direction);
    
    // Up to five random redirections are tried when the chosen next cell is refused.
    int pick = 5;
    while(invalidNextTunnel(nextCell) && pick > 0){
      direction = (int)random(4);
      nextCell = cell.getNeighbor(direction);
      pick--;
    }
    if (pick==0) return false;
    
    // If the rest of the tunnel fails, it is retried from the same next cell with the direction
    // turned clockwise, up to four times.
    int numTries = 4;
    while(!continueTunnel(nextCell, direction,length) && numTries>0){
      direction = (direction+1)%4;
      numTries--;
    }
    if (numTries==0) return false;
    return true;
  }

  /**
   * Places each Thing on a random passable cell; the list must hold only Things.
   */
  public void add(ArrayList things) {
    for (int i = 0; i < things.size(); i++) {
      Thing thing = (Thing)things.get(i);
      thing.setCell(getEmptyCell());
    }
  }
  
  public void add(Thing thing){
    thing.setCell(getEmptyCell());
  }

  public void offset(int x, int y) {
    xOffset += x;
    yOffset += y;
  }

  public int getXOffset() { 
    return xOffset;
  }

  public int getYOffset() { 
    return yOffset;
  }

  public void tunnel() {
    Cell c = getEmptyCell();


  }

  /**
   * Samples up to 350 random cells in columns 1 to w - 4 and rows 1 to h - 4 and returns the first
   * whose terrain does not block walking; occupants are not checked. If every sample misses, (0,
   * 0) is returned whatever it holds.
   */
  public Cell getEmptyCell() {
    Cell candidate;
    int checks = 350;
    for (int i = 0; i < checks; i++) {
      candidate = get((int)(random(w-4) + 1), (int)(random(h-4) + 1));
      if (!candidate.blocksGround()) return candidate;
    }
    return get(0, 0);
  }

  /**
   * Same sampling, looking for terrain that matches the given one; prints each candidate.
   */
  public Cell getCell(Terrain terrain) {
    Cell candidate;
    int checks = 350;
    for (int i = 0; i < checks; i++) {
      candidate = get((int)(random(w-4) + 1), (int)(random(h-4) + 1));
      
      println(candidate +" "+ candidate.terrain);
      if (candidate.terrain.matches(terrain)) {
        return candidate;
      }
    }
    println("Can't find any terrain of type: "+ terrain);
    return get(0, 0);
  }
  
  /**
   * Scans column by column, so the match with the smallest x, then the smallest y, wins.
   */
  public GridObject getObjectOfType(GridObject object){
    GridObject obj;
    for (int x = 0; x < w; x++) {
      for (int y = 0; y < h; y++) {
        obj = cells[x][y].getObjectOfType(object);
        if (obj != null) return obj;
      }
    }
    return null;
  }
  
  /**
   * Same scan order; Link.activate uses it to find a level's up staircase, taking the leftmost one
   * if several exist.
   */
  public GridObject getObjectWithProperty(int property){
    GridObject obj;
    for (int x = 0; x < w; x++) {
      for (int y = 0; y < h; y++) {
        obj = cells[x][y].getObjectWithProperty(property);
        if (obj != null) return obj;
      }
    }
    return null;
  }

  /**
   * Carves a rectangle of room floor around the origin, each side 0 to about 14 cells and usually
   * short, because the random(12) part is scaled by a squared uniform value. Example: random(3) =
   * 1.5, random(12) = 8 and random(1) = 0.5 give 1.5 + 8 × 0.25 = 3.5, so 3 cells. Parts off the
   * map are skipped.
   */
  public void makeRoomContaining(int originX, int originY, float creatureProbability, float treasureProbability) {
    int top = (int)(random(3) + random(12) * pow(random(1), 2));
    int bottom = (int)(random(3) + random(12) * pow(random(1), 2));
    int left = (int)(random(3) + random(12) * pow(random(1), 2));
    int right = (int)(random(3) + random(12) * pow(random(1), 2));

    // A creature room holds one species: every spawn copies creatures[creatureIndex], and the
    // index advances once per creature room, wrapping around the list.
    boolean mobRoom = roll(creatureProbability);

    for (int x = -left; x <= right; x++) {
      for (int y = -top; y <= bottom; y++) {
        Cell cell = get(originX+x, originY+y);
        if (cell==null) continue;
        cell.setTerrain(TER_ROOM);
        if (mobRoom && roll(creatureDensity)) {
          Mob mob = new Mob(creatures[creatureIndex]);
          mob.setCell(cell);
        }
        else {
          // Cells that spawned no creature roll treasureProbability / 3 percent for a random
          // library item and treasureProbability percent for an up staircase; a probability of 0
          // places neither.
          if(roll(treasureProbability/3.0f)){
            Thing item = randomThing(objectLibrary, this);
            println("add "+item);
            item.setCell(cell);
          }
          if (roll(treasureProbability)) {
            Thing staircase = new Thing(OBJ_STAIRCASE_UP);
            println("add "+staircase);
            staircase.setCell(cell);
          }
        }
      }
    }
    if (mobRoom) {
      creatureIndex++;
      creatureIndex%=creatures.length;
    }
  }

  public void setAllTerrain(Terrain terrain) {
    for (int x=0; x<w; x++) {
      for (int y=0; y<h; y++) {
        cells[x][y].setTerrain(terrain);
      }
    }
  }



  /**
   * Gives every registered Thing a turn in registration order; the player acts through key input
   * instead. Deleted Things stay in the array and return at once.
   */
  public void takeTurn() {
    println("Everything takes a turn");
    for (int i=0; i<thingCount; i++) {
      Thing t = allThings[i];
      println(i+": "+t+" takes a turn");
      if (t != player) t.takeTurn();
    }
  }

  ////////////////////////////////
  // CREATURE LOADING
  ////////////////////////////////

  Mob[] creatures;
  /**
   * Next template to copy into a creature room.
   */
  int creatureIndex;

  /**
   * Replaces the templates each time a level is built, so each level fetches a new set.
   */
  public void createCreatures() {
    creatures = loadCreaturesFromSporepedia(creaturesPerLevel);
    creatureIndex=0;
  }

  /**
   * Fixed-capacity registry of up to 500 placed Things, filled by the Thing copy constructor;
   * entries are never removed.
   */
  Thing[] allThings = new Thing[500];
  int thingCount = 0;

  public void addThing(Thing thing) {
    allThings[thingCount] = thing;
    thingCount++;
  }
}

/**
 * A pair of level connections: the source belongs to a staircase and records its level's seed and
 * position, while its mate stands for the far end, with a fresh random seed and no position until
 * first used. Activating either end loads the level of the other.
 */
class Link{
  String name;
  boolean unset;
  Link mate;
  
  int levelSeed;
  int x;
  int y;
  
  // Source constructor
  Link(int levelSeed, int startX, int startY){
    this.levelSeed = levelSeed;
    x = startX;
    y = startY;
    
    mate = new Link(this);
    
    name = "Entrance";
  }
  
  // Mate constructor; position is set once the linked level is loaded
  Link(Link parent){
    x = -1;
    y = -1;
    
    // The far end's level seed is 0 to 99998, drawn from the shared generator.
    levelSeed = (int) random(99999);
    mate = parent;
    
    name = "Exit";
  } 
  
  /**
   * Loads the mate's level, then puts the player on the mate's staircase: on first use it adopts
   * the level's first up staircase and records its position; afterwards it looks up the Thing at
   * that position.
   */
  public void activate(){
    println("Activate:"+name + " "+x+" "+y + " mate: "+mate);
    loadLevel(mate.levelSeed);
    
    // Mate has no position yet
    if( mate.x<0 ){ 
      println("Set mate");
      Thing t = (Thing) currentLevel.getObjectWithProperty(USE_UP_LEVEL);
      println("Found link exit: "+t);
      // Pointing the arrival staircase back at the mate means using it loads this link's own level
      // and returns the player to the stairs it was created on. A level with no up staircase keeps
      // the player where loadLevel put it.
      if (t == null) return;
      t.link = mate;
      mate.x = t.source.x;
      mate.y = t.source.y;
      player.setCell(t.source);
    }
    else{
      // This branch needs the reloaded level to hold a Thing at the recorded spot, which depends
      // on the same seed rebuilding the same layout.
      Cell c = currentLevel.get(mate.x, mate.y);
      println (c + " "+mate.x+" "+mate.y);
      Thing t = c.getTopThing();
      println("Found link exit: "+t);
      t.link = mate;
      player.setCell(t.source);
    }
  }
  
  
}
/**
 * A creature: a template built from fetched or random stats, copied into rooms with stat-based HP
 * and attack. It wanders at random unless aggressionLevel is set, then steps toward (positive) or
 * away from (negative) its target each turn; bumping the player hugs or attacks by cuteness
 * against meanness.
 */
class Mob extends Thing {
  GridObject target;
  float aggressionLevel;
  int attackStrength;
  int hpStart;
  int hpCurrent;
  int[] baseStats;

  /**
   * The random HP and attack drawn first are replaced from the copied stats, so HP is health × 10
   * and attack equals meanness. Example: health 12 and meanness 7 give 120 HP and an attack of 7.
   */
  Mob(Mob mob) {
    super(mob);
    attackStrength = (int)(random(1) * random(1) * 140) + 1;
    hpStart = (int)(random(1) * random(1) * 140) + 1;
    hpCurrent = hpStart;
    
    baseStats = new int[creatureStats.length];

    for (int i = 0; i<baseStats.length; i++) {
      baseStats[i] = mob.baseStats[i];
    }
    
    setAggressiveness();
    
    hpStart = stat(STAT_HEALTH)*10;
    hpCurrent = hpStart;
    
    attackStrength = stat(STAT_MEANNESS);
  }

  /**
   * Builds a template or the player. The random HP of 1 to 140, skewed low by multiplying two
   * uniform values, stays for these; null stats give seven random values from 1 to 20, and a
   * supplied array is copied element by element, so it must not be longer than seven.
   */
  Mob(PImage thumbnail, String symbol, String name, int[] stats) {
    super(thumbnail, symbol, name);
    attackStrength = (int)(random(1) * random(1) * 140) + 1;
    hpStart = (int)(random(1) * random(1) * 140) + 1;
    hpCurrent = hpStart;
    
    baseStats = new int[creatureStats.length];
    // Randomly chosen base stats
    if (stats == null) {
      println("Create base stats");
      for (int i = 0; i<baseStats.length; i++) {
        println(i);
        baseStats[i] = (int) random(20) + 1;
      }
    }
    // Retrieved stats
    else {
      for (int i = 0; i<stats.length; i++) {
        println(i);
        baseStats[i] = stats[i];
      }
    }
  }

  /**
   * True when the neighbor exists and holds no Thing; terrain is not considered here.
   */
  public boolean canMove(int direction) {
    Cell cell = source.getNeighbor(direction);
    
    if (cell == null) return false;
    if (cell.getTopThing()==null) return true;
    return false;
  }

  /**
   * Two independent 0.2 percent rolls; if both hit, the second (chasing) wins. Most creatures keep
   * aggressionLevel 0 and wander.
   */
  public void setAggressiveness() {
    if (roll(0.2f)) {
      target = player;
      aggressionLevel = -1;
    }
    if (roll(0.2f)) {
      target = player;
      aggressionLevel = 1;
    }
  }

  /**
   * Adds the chase or flee note right-aligned on the title line and one stat per 14 px line from y
   * = 37, so the seventh stat sits at y = 121.
   */
  public void drawCardDetails(int cardWidth, int cardHeight) {
    super.drawCardDetails(cardWidth, cardHeight);
    
    textFont(labelFontSmall);

    String aggressionStatus = "";
    if (aggressionLevel > 0) aggressionStatus = "(chasing you)";
    if (aggressionLevel < 0) aggressionStatus = "(fleeing from you)";
    text(aggressionStatus, cardWidth-textWidth(aggressionStatus)-2, 14);
    
    textFont(labelFontSmall);
    
    for (int i=0; i<baseStats.length; i++) {
      text(creatureStats[i]+": "+baseStats[i], 14, 37+14*i);
    }
  }
  
  /**
   * Width is the 80 px stat column plus the thumbnail.
   */
  public int getCardWidth(){
    if (thumbnail != null) {
      return statsColumnWidth+thumbnail.width;}
    else return super.getCardWidth();
  }
  
  public void bite(int power){
    
  }
  
  public void strike(int power){
    
  }
  
  public void spit(int power){
    
  }
  
  public void charge(int power){
    
  }
  
  /**
   * Product of two uniform values times attackStrength, so hits average a quarter of it and are
   * often near zero: 0.5 × 0.6 × 30 gives 9.
   */
  public int getDamage(){
    return (int)(random(1)*random(1)*attackStrength);
  }
  
  /**
   * Called by Thing.move when this creature walks into another Thing; only the player reacts,
   * through interactWith.
   */
  public void push(Thing thing){
    if (thing instanceof Mob){
      Mob mob = (Mob) thing;
      interactWith(mob);
    }
  }

  public void drawHint() {
    textFont(labelFontSmall);
    text (this.toString(), 0, 12);
  }
  /**
   * Only Mobs can be hit. The damage source passed on is the player, so a creature the player hits
   * turns to chase it.
   */
  public void attack(Thing thing){
    if (thing instanceof Mob){
      Mob mob = (Mob)thing;
      int damage = getDamage();
      if (mob == player) player.addOutput("The "+this + " pokes you for "+damage+" damage");
      if (this == player) player.addOutput("You poke the "+mob + " for "+damage+" damage");
      mob.dealDamage(damage, player);
    }
  }
  /**
   * A hug of the player raises its HP by one, which can take it above hpStart; hugs between other
   * creatures only print for the player.
   */
  public void socializeWith(Thing thing){
    if (thing instanceof Mob){
      Mob mob = (Mob)thing;
            
      if (mob == player) {
        player.addOutput("The "+this + " hugs you");
        player.hpCurrent ++;
      }
      
      if (this == player) player.addOutput("You hug the "+mob);
    }
  }
  /**
   * A creature bumping the player hugs when its cuteness is strictly greater than its meanness;
   * ties attack.
   */
  public void interactWith(Mob mob){
    if (mob== player){
      // cuter than mean creatures hug, the rest attack
      if (stat(STAT_CUTENESS) > stat(STAT_MEANNESS)) socializeWith(mob);
      else attack(mob);
    }
  }
  public int stat(int statIndex) {
    return baseStats[statIndex];
  }

  /**
   * Picks a random direction, replaced when aggressive by the sign of the offset to the target
   * (reversed when fleeing); a vertical offset overrides a horizontal one. Example: a target 5
   * right and 3 up gives right, then up, so it moves up. If that move fails it tries all four
   * directions from a random start.
   */
  public boolean takeTurn() {
    if (deleted) return false;
    // A creature with no target takes the player, and a deleted target is dropped.
    if (target == null) target = player;
    if (target instanceof Thing){
      if ( ((Thing)target).deleted ) target = null;
    }
    
    int dir = (int) random(4);
    
    if (aggressionLevel != 0 && target != null) {
      int offsetX = getXOffset(target);
      int offsetY = getYOffset(target);
      
      if (aggressionLevel < 0){
        offsetX *= -1;
        offsetY *= -1;
      }
      
      int offX = constrain(offsetX,-1,1);
      int offY = constrain(offsetY,-1,1);
      if (offX==1) dir = DIR_RIGHT;
      if (offX==-1) dir = DIR_LEFT;
      if (offY==1) dir = DIR_DOWN;
      if (offY==-1) dir = DIR_UP;
    }
    
    if (move(dir)) return true;
    else{
      int first = (int) random(4);
      for (int i=0;i<4;i++){
        if (move((i+first)%4)) return true;
      }
      return false;
    }
  }
  
  public void loadTraits() {
    for (int i = 0; i<baseStats.length; i++) {
      baseStats[i] = (int) random(20) + 1;
    }
  }
  
  /**
   * Any hit makes the victim chase its source. At or below 0 HP it leaves the board; the player's
   * death sets needsRestart, and a kill by the player awards hpStart as evoPoints plus 1 to 20
   * gold.
   */
  public void dealDamage(int damage, Thing source) {
    hpCurrent -= damage;
     aggressionLevel = 1;
     target = source;
     
     // Warns below 10 HP, including on the killing blow.
     if (hpCurrent < 10){
       player.addOutput("The "+this+" is critically injured");
     }
     if (hpCurrent <= 0){
       delete();
       if (this==player){
         player.addOutput("Oh no! You have been killed!");
         needsRestart = true;
      }
       if (source == player && this != player){
         player.addOutput("You kill the "+this);
         player.givePoints(getPoints());
         player.giveTreasure(getTreasure());
       }
     }
  }
  
  public int getPoints(){
    return hpStart;
  }
  
  public ArrayList getTreasure(){
    return new ArrayList();
  }
}
/**
 * A named body part with a six-slot bonus array; toString gives the name.
 */
class Part {

  String name;
 
  Part(String name){
    this.name = name;
  } 

  public String toString(){
    return name;
  }

  int[] traitBonuses = new int[6];
  
}

Part[] partLibrary = {
  new Part("horns"), new Part("antlers"), new Part("tentacles"), new Part("pincers"), 
  new Part("fins"), new Part("butterfly wings"), new Part("fairy wings"), new Part("a luxurious mane"), 
  new Part("flowing hair"), new Part("feathers"), new Part("a single horn"), new Part("a barbed tail"), 
  new Part("a spiked tail"), new Part("a poisonous tail"), new Part("poisonous fangs"), 
  new Part("dragon wings"), new Part("cilia")
};

/**
 * The player's creature. Besides Mob stats it holds eight appearance Traits plus any gained
 * rigblocks, which evolve, devolve and mutate change and setCharacterSheet turns into the four
 * rows drawn by drawCharacterSheet. It also keeps the message log and the gold and evoPoint
 * totals.
 */
class Player extends Mob {
  ArrayList charSheetSpecies;
  ArrayList charSheetRigBlocks;
  ArrayList charSheetEquipment;
  ArrayList charSheetStats;
  Trait baseScript;
  Trait coatScript;
  Trait detailScript;
  Trait baseColor;
  Trait coatColor;
  Trait detailColor;
  Trait primarySpecies;
  Trait secondarySpecies; 
  ArrayList rigblocks;
  
  /**
   * The Mob constructor gives random stats of 1 to 20; the species starts as a copy of the
   * library's "human" entry, while every other trait starts unset.
   */
  Player() {
    super(null, "@", "player", null);
    
    primarySpecies = new Trait(speciesLibrary, "primarySpecies");
    primarySpecies.clone(getTrait(speciesLibrary, "human"));
    
    println("primary species "+primarySpecies);
    secondarySpecies = new Trait(speciesLibrary, "secondarySpecies");
    baseScript = new Trait(baseScriptLibrary, "baseScript");
    coatScript = new Trait(coatScriptLibrary, "coatScript");
    detailScript = new Trait(detailScriptLibrary, "detailScript");
    baseColor = new Trait(colorLibrary, "baseColor");
    coatColor = new Trait(colorLibrary, "coatColor");
    detailColor = new Trait(colorLibrary, "detailColor");

    println("Primary species: "+primarySpecies);

    rigblocks = new ArrayList();
    hpStart = 100;
    hpCurrent = hpStart;
    money = 0;
    // Meanness is the player's attack value through getDamage, as it is for a Mob copy.
    baseStats[STAT_MEANNESS] = 30;
    attackStrength = stat(STAT_MEANNESS);
      

    setCharacterSheet();
  }
  
  public String pronoun(){
    return "you";
  }
  
  /**
   * The player hitting a creature: random damage as in getDamage, reported from whichever side
   * applies.
   */
  public void interactWith(Mob mob){
    int damage = getDamage();
    if (mob== player) player.addOutput("The "+this + " pokes you for "+damage+" damage");
    if (this != player && mob != player) player.addOutput("The "+this + " pokes the "+mob+" for "+damage+" damage");
    if (this == player) player.addOutput("You poke the "+mob + " for "+damage+" damage");
    mob.dealDamage(damage, player);
  }
  
  public boolean act(int type, char type2) {
    addOutput("You do "+type2);
    return true;
  }
  
  /**
   * After every move attempt, even a refused one or a staircase that loaded a new level, update
   * reveals and recenters around where the player now is.
   */
  public boolean move(Cell destination){
    boolean result = super.move(destination);
    update();
    return result;
  }
  
  public void drawCardDetails(int cardWidth, int cardHeight) {
    textFont(labelFont);
    fill(0, 0, 0, 255);
    text(toDescription(), 2, 14);
  }

  /**
   * Reveals a radius-9 circle and scrolls so the player sits at screen column 35 and map row 14 of
   * 28: xOffset = x - 36 + 1 and yOffset = y - 20 + 6.
   */
  public void update() {
    currentLevel.discover(source, 9);

    currentLevel.xOffset = source.x - screenWidth/2 + 1;  
    currentLevel.yOffset = source.y - screenHeight/2 + 6;
  }

  /**
   * Message log of 4000 slots; messages append at outputStart, and addOutput compacts it to the
   * newest eight when every slot is used.
   */
  String[] outputHistory = new String[4000];
  int outputStart = 0;

  public String getOutput(int line) {
    int index = outputStart + line - logLines;
    if (index < 0) return "";
    if (index >= outputStart) return "";
    return outputHistory[index];
  }

  public Cell moveCell(Cell source, int distance) {    
    Cell c = source;
    for (int i = 0; i < distance; i++) {
      if (c != null) c = c.getNeighbor(DIR_RIGHT);
    }    
    return c;
  }

  /**
   * A string of spaces as long as s.
   */
  public String getSpacer(String s) {
    String spacer = "";
    for (int i = 0; i<s.length(); i++) {
      spacer+=" ";
    }
    return spacer;
  }
  
  /**
   * Chooses "an" for words starting with a, e, i or o, and for u unless n follows, so "unicorn"
   * gets "a". A word starting with u must have a second character.
   */
  public boolean vowelStart(String s){
      char c = s.charAt(0);
      if (c=='a'|| c == 'A'||
          c =='e'|| c=='E'||
          c=='i'|| c=='I'||
          c=='o'|| c=='O') return true;
          
      else if(c=='u' || c=='U'){
        if (s.charAt(1)=='n') return false;
        else return true;
      }
      else return false;
      
  }

  /**
   * Row 0 is the description sentence, 1 the rigblocks, 2 HP and gold, and 3 equipment, which
   * setCharacterSheet leaves empty.
   */
  public void drawCharacterSheet(Cell source, int line) {
    // LINE DRAWING
    ArrayList row = null;
    if (line==0) row = charSheetSpecies;
    if (line==1) row = charSheetRigBlocks;
    if (line==2) row = charSheetStats;
    if (line==3) row = charSheetEquipment;

    String s = buildCharacterSheet(source, row);
    text(s, 0, 0);
  }
  
  /**
   * Moves right up to i cells but stops at the last column rather than returning null.
   */
  public Cell advance(Cell source, int i){
    Cell c = source;
    
    for (int j=0;j<i;j++){
      if (c.getNeighbor(DIR_RIGHT)==null) return c;
      else c = c.getNeighbor(DIR_RIGHT);
    }
    return c;
  }
  
  /**
   * Concatenates the row's text. Each GridObject entry is resized to its text width and placed on
   * the screen cells under that text, so hovering a word shows its trait card; an unset trait has
   * zero width and covers no cell. Runs every frame, re-placing the traits each time.
   */
  public String buildCharacterSheet(Cell source, ArrayList row) {
    Cell c = source;
    String s = "";
    for (int i = 0; i < row.size(); i++) {
      String sym = row.get(i) + "";      
      Object o = row.get(i);     

      if (o instanceof GridObject) {
        GridObject g = (GridObject)o;
        sym = g.toSymbol();
        g.setDimensions(sym.length(), 1);
        g.setCell(c);
      } 
      
      s += sym;
      c = advance(c, sym.length());
    }
    return s;
  }

  /**
   * Keeps each pattern paired with a color, then builds the sentence. A pattern without a color
   * gets a color whose name is at most about 7 to 14 characters. Example: coat red striped, base
   * shiny blue, cat-human, detail green spots reads "You are a red-striped shiny blue cat-human
   * with green spots".
   */
  public void setCharacterSheet() {
    if (coatScript.unset) coatColor.unset();
    if (detailScript.unset) detailColor.unset();
    
    if (!coatColor.unset && coatScript.unset) coatScript.randomize(7,7);
    if (!detailColor.unset && detailScript.unset) detailScript.randomize(7,7);
    
    if (coatColor.unset && !coatScript.unset) coatColor.randomize(7,7);
    if (detailColor.unset && !detailScript.unset) detailColor.randomize(7,7);
    
    // Words are assembled with index inserts; separators follow only traits that are set, and
    // unset traits contribute empty text.
    charSheetSpecies = new ArrayList();
    // BASES
    charSheetSpecies.add(baseScript);
    if (!baseScript.unset ) charSheetSpecies.add(" ");
    charSheetSpecies.add(baseColor);
    
    // COAT
    if (!baseColor.unset ) charSheetSpecies.add(" ");
    charSheetSpecies.add(0, coatScript);
    charSheetSpecies.add(0, coatColor);
    if (!coatScript.unset ) {
      charSheetSpecies.add(2, " ");
      charSheetSpecies.add(1, "-");
    }
    charSheetSpecies.add(secondarySpecies);
    if (!secondarySpecies.unset) charSheetSpecies.add("-");
    charSheetSpecies.add(primarySpecies);

    // TEXTURES
    charSheetSpecies.add(detailColor);
    charSheetSpecies.add(detailScript);
    if (!detailScript.unset) {
      // Inserts " with " before the detail color and a space between that color and the pattern.
      charSheetSpecies.add(charSheetSpecies.size()-2, " with ");
      charSheetSpecies.add(charSheetSpecies.size()-1, " ");
    }
    // "a" or "an" follows the first word the sheet shows, as buildCharacterSheet shows it.
    int word = 0;
    String start = "";
    // devolve never unsets the species, so this loop always reaches a non-blank word.
    while(start.trim().length()==0){
      Object o = charSheetSpecies.get(word++);
      start = (o instanceof GridObject) ? ((GridObject)o).toSymbol() : o+"";
    }
    
    // FINISHING
    if (vowelStart (start)) charSheetSpecies.add(0, "You are an ");
    else charSheetSpecies.add(0, "You are a ");
    
    // RIGBLOCKS ////
    charSheetRigBlocks = new ArrayList();
    // Each set rigblock is followed by " and "; unset ones add no text.
    for (int i=0; i<rigblocks.size(); i++) {
      Trait rigblock = (Trait) rigblocks.get(i);
      charSheetRigBlocks.add(rigblock);
      if (!rigblock.unset) charSheetRigBlocks.add(" and ");
    }

    charSheetEquipment = new ArrayList(); 

    charSheetStats = new ArrayList();
    charSheetStats.add("HP: "+hpCurrent+"/"+hpStart+"    Gold pieces: "+money);
  }

  
  /**
   * Walking into a creature damages it through interactWith; walking into anything else uses it.
   */
  public void push(Thing thing){
    if (thing instanceof Mob){
      Mob mob = (Mob)thing;
      interactWith(mob);
    }
    // ITEMS
    else{
      thing.activate();
    }
  }
  
  public void addOutput(String message) {
    // A full history keeps only its newest logLines entries, which are all the log shows.
    if (outputStart == outputHistory.length) {
      // Example: with 4000 entries, slots 3992 to 3999 move to 0 to 7 and the next message goes to
      // slot 8.
      arrayCopy(outputHistory, outputStart-logLines, outputHistory, 0, logLines);
      outputStart = logLines;
    }
    outputHistory[outputStart] = message;
    outputStart++;
  }

  /**
   * Overwrites the newest entry, which the typing prompt uses to redraw with or without its caret;
   * at least one message must exist.
   */
  public void setLastOutput(String message) {
    outputHistory[outputStart-1] = message;
  }
  
  public String toString(){
    return "player";
  }
  
  public String toDebugString(){
    return super.toDebugString() + " " + source + source.contentsToString();
  }

  /**
   * Clears one set trait, scanning from a random start and skipping the species. Returns false
   * when nothing but the species is set.
   */
  public boolean devolve() {
    addOutput("You devolve!");
    println("Devolve!");
    ArrayList traits = allTraits();
    int size = traits.size();
    int start = (int) random(size);

    for (int i = 0; i < size; i++) {
      int traitIndex = (i + start) % size;
      Trait trait = (Trait)traits.get(traitIndex);

      if (trait.unset || trait == primarySpecies) continue;

      trait.unset();
      setCharacterSheet(); 
      return true;
    }
    println("Could not evolve, everything is set");
    return false;
  }

  /**
   * Each pass first has a 5 percent chance to add a random rigblock, ending the call even if one
   * with that name exists; otherwise the next unset trait from a random start is randomized. A new
   * rigblock starts unset, so it shows no text until a later evolve picks and randomizes it.
   * Returns false only after every trait was set and no rigblock roll hit.
   */
  public boolean evolve() {
    addOutput("You evolve!");
    println("Evolve!");
    ArrayList traits = allTraits();
    int size = traits.size();
    int start = (int) random(size);

    for (int i = 0; i < size; i++) {
      if (roll(5)) {
        Trait rigblock = new Trait(rigblockLibrary, "rigblocks");
        if (!hasRigblock(rigblock.symbol)) rigblocks.add( rigblock);
        return true;
      }
      
      int traitIndex = (i + start) % size;
      Trait trait = (Trait)traits.get(traitIndex);

      if (!trait.unset) continue;

      trait.randomize();
      setCharacterSheet(); 
      return true;
    }
    println("Could not evolve, everything is set");
    return false;
  }

  /**
   * 15 percent chance to evolve, then 15 percent to devolve, each ending the call if it succeeds;
   * otherwise one set trait, possibly the species, is re-rolled to another member of its family.
   * Returns false only when nothing is set.
   */
  public boolean mutate() {
    if (roll(15) && evolve()) return true;
    if (roll(15) && devolve()) return true;
    addOutput("You mutate!");
    println("Mutate!");
    ArrayList traits = allTraits();
    int size = traits.size();
    int start = (int) random(size);

    for (int i = 0; i < size; i++) {
      println ("try mutating "+i);
      int traitIndex = (i + start) % size;
      Trait trait = (Trait)traits.get(traitIndex);
      if (trait.unset) continue;
      trait.randomize();
      setCharacterSheet();
      return true;
    }
    println("Could not mutate");
    return false;
  }

  /**
   * Compares names case-insensitively.
   */
  public boolean hasRigblock(String rigblockSymbol) {
    for (int i=0; i < rigblocks.size(); i++) {
      Trait rigblock = (Trait) rigblocks.get(i);
      if (rigblockSymbol.equalsIgnoreCase(rigblock.symbol)) return true;
    }
    return false;
  }
  
  /**
   * Fixed order: the eight appearance traits, then rigblocks in the order gained; evolve, devolve
   * and mutate index into it from a random start.
   */
  public ArrayList allTraits() {
    ArrayList all = new ArrayList();
    all.add(primarySpecies);
    all.add(secondarySpecies);
    all.add(baseScript);
    all.add(coatScript);
    all.add( detailScript);
    all.add(baseColor);
    all.add( coatColor);
    all.add(detailColor);

    for (int i = 0; i < rigblocks.size(); i++) {
      all.add(rigblocks.get(i));
    }

    return all;
  }
  
  int mutationPoints = 0;

  public boolean isFinished() {
    if (dir >= 0 && action >= 0) return true;
    else return false;
  }

  /**
   * Adds to the evoPoint total and reports it.
   */
  public void givePoints(int amount){
    addOutput("You get "+amount+" evoPoints");
    mutationPoints += amount;
  }
  
  int money;
  
  public void giveTreasure(ArrayList things){
    int amount = 1 + (int) random(20);
    addOutput("You get "+amount+" gold!");
    money += amount;   
  }

  public void printDebug() {
    String whiteSpace = "";
    println("<Player>");
    whiteSpace += " ";

    primarySpecies.printDebug(whiteSpace);
    secondarySpecies.printDebug(whiteSpace);
    baseColor.printDebug(whiteSpace);
    baseScript.printDebug(whiteSpace);
    coatColor.printDebug(whiteSpace);
    coatScript.printDebug(whiteSpace);
    detailColor.printDebug(whiteSpace);
    detailScript.printDebug(whiteSpace);

    println("</Player>");
  }
  

  String output = "Welcome to Spore Dungeons";
  int dir, action;
}
/**
 * Ground type of one cell: a copy of a library terrain whose BLOCKS_ properties govern walking and
 * sight, and whose symbol setWallSymbols may turn into wall art for rock bordering open ground.
 */
class Terrain extends GridObject {


  Terrain(String symbol, String description) {
    super(symbol, description);
  }

  Terrain(String symbol, String description, int classification) {
    super(symbol, description, classification);
  }
  
  Terrain(String symbol, String description, int classification1, int classification2) {
    super(symbol, description, classification1, classification2);
  }
  
  Terrain(String symbol, String description, int classification1, int classification2, int classification3) {
    super(symbol, description, classification1, classification2, classification3);
  }
  
  Terrain(String symbol, String description, int classification1, int classification2, int classification3, int classification4) {
    super(symbol, description, classification1, classification2, classification3, classification4);
  }
  
  Terrain(Terrain t){
    super(t);
  }
  
  /**
   * A rock cell with non-rock ground directly above or below is part of a horizontal wall; a
   * missing neighbor does not count as open.
   */
  public boolean isWallHorizontal(){
    if (!matches(TER_ROCK)) return false;
    
    boolean up, down;
    
    up =    (source.getNeighbor(DIR_UP)!=null)&&
                          !source.getNeighbor(DIR_UP).terrain.matches(TER_ROCK);
    
    down = (source.getNeighbor(DIR_DOWN)!=null) &&
                          !source.getNeighbor(DIR_DOWN).terrain.matches(TER_ROCK);
    if (!up && !down) return false;
    
    return true;
  }
  
  /**
   * Same test on the left and right neighbors for a vertical wall.
   */
  public boolean isWallVertical(){
   
    if (!matches(TER_ROCK)) return false;
    else{
     
      boolean left, right;
      left =   ( source.getNeighbor(DIR_LEFT)!=null)&& 
                        !source.getNeighbor(DIR_LEFT).terrain.matches(TER_ROCK);
      
      right = (  source.getNeighbor(DIR_RIGHT)!=null) && 
                        !source.getNeighbor(DIR_RIGHT).terrain.matches(TER_ROCK);
                        
      if (!left && !right) return false;
    }
    return true;
  }
  
  public boolean blocksSize(int size){
    return false;
  }
  
  /**
   * Chooses this rock copy's glyph: "+" where horizontal and vertical walls meet, "+" for rock
   * with no open orthogonal neighbor but an open or missing diagonal, "-" or "|" for straight
   * walls, and "#" left alone for rock surrounded by rock. Returns whether it changed the symbol.
   */
  public boolean setWallSymbols(){
    if (matches(TER_ROCK)){
      boolean wallHorizontal = isWallHorizontal();
      boolean wallVertical = isWallVertical();
      
      if (wallHorizontal && wallVertical) symbol = "+";
      else if (!wallHorizontal && !wallVertical && 
            source.diagonalBorders(TER_ROCK) < 4) symbol = "+";
      else if (!wallHorizontal && !wallVertical && 
            source.diagonalBorders(TER_ROCK) == 3 && 
            source.borders(TER_ROCK) != 1) symbol = "+";
      else if (wallHorizontal) symbol = "-";
      else if (wallVertical) symbol = "|";
      else return false;
      return true;
    }
    return false;
  }
  
  /**
   * Spreads this terrain as a random blob: each cell is painted only if roll(odds) passes, then
   * each of the four directions gets its own roll and recurses with odds × weighting. Example:
   * odds 80 and weighting 0.5 give 40, then 20, then 10, so growth fades with distance.
   * Overlapping paths may repaint cells.
   */
  public void growTerrainBlob(Cell startingPoint, float odds, float weighting){
    println("  growing from "+startingPoint+" pct "+odds);
    if (startingPoint ==null || !roll(odds)) return;
    startingPoint.setTerrain(new Terrain(this));

    if (roll(odds)){
      Cell right = startingPoint.getNeighbor(DIR_RIGHT);
      growTerrainBlob(right, odds*weighting, weighting);
    }
    if (roll(odds)){
      Cell below = startingPoint.getNeighbor(DIR_DOWN);
      growTerrainBlob(below, odds*weighting, weighting);
    }
    if (roll(odds)){
      Cell above = startingPoint.getNeighbor(DIR_UP);
      growTerrainBlob(above, odds*weighting, weighting);
    }
    if (roll(odds)){
      Cell left = startingPoint.getNeighbor(DIR_LEFT);
      growTerrainBlob(left, odds*weighting, weighting);
    }
  }
  
  /**
   * Also reports the cell to the root library terrain, reached through its template's template.
   */
  public void setCell(Cell cell){
    super.setCell(cell);
    Terrain rootTerrain = (Terrain)template.template;
    rootTerrain.addCellWithTerrain(cell);
  }
  
  public void addCellWithTerrain(Cell cell){
  }
  
  
  /**
   * Gives the library terrain a fresh record of levelWidth × levelHeight slots (24,300) for a new
   * level.
   */
  public void resetCellsWithTerrain(){
    println("Reset cells-with-terrain");
    cellsWithTerrain = new Cell[levelWidth*levelHeight];
    cellCount = 0;
  }
  
  Cell[] cellsWithTerrain;
  int cellCount = 0;
}
/**
 * Anything that occupies cells and can be pushed: items, staircases and creatures. Copies register
 * with the current level's turn list, and moving onto another Thing pushes it first and enters
 * only if it is gone afterwards.
 */
class Thing extends GridObject {

  Link link;
  PImage thumbnail;
  String creator;
  
  /**
   * The only Thing constructor that registers with currentLevel, so currentLevel must be set
   * before copying.
   */
  Thing(Thing thing){
    super(thing);
    thumbnail = thing.thumbnail;
    creator = thing.creator;
    currentLevel.addThing(this);
  }

  Thing(PImage thumbnail, String symbol, String description) {
    super(symbol, description);
    this.thumbnail = thumbnail;
  }
  
  Thing(PImage thumbnail, String symbol, String description, int classification) {
    super(symbol, description, classification);
    this.thumbnail = thumbnail;
     println("Created "+this.toDebugString());
  }
  
  Thing(PImage thumbnail, String symbol, String description, int classification1, int classification2) {
    super(symbol, description, classification1, classification2);
    this.thumbnail = thumbnail;
  }
  
  Thing(PImage thumbnail, String symbol, String description, int classification1, int classification2, int classification3) {
    super(symbol, description, classification1, classification2, classification3);
    this.thumbnail = thumbnail;
  }
  
  public void setCreator(String username){
    creator = username;
  }
  
  public void initialize(){
    super.initialize();
  }
  
  /**
   * Placing a staircase gives it a new Link from this level's seed and position, so every
   * placement, including a later move, creates a fresh far end.
   */
  public void setCell(Cell cell){
    super.setCell(cell);
    if(is(USE_UP_LEVEL)) link = new Link(currentLevel.levelSeed,source.x,source.y );
    if(is(USE_DOWN_LEVEL)) link = new Link(currentLevel.levelSeed,source.x,source.y );
  }
  
  public String getLine(int line) {
    return ""+symbol;
  }
  
  /**
   * Refuses missing cells and terrain that blocks walking, such as rock, chasm or water.
   */
  public boolean validCell(Cell destination) {
    if (destination == null) return false;
    if (destination.blocksGround()) return false;
    return true;
  }
  
  /**
   * Plain Things do nothing on their turn; Mob overrides this.
   */
  public boolean takeTurn(){
    if (deleted) return false;
    return true;
  }
  
  public String pronoun(){
    return "it";
  }
  
  public int getCardWidth(){
    if (thumbnail != null) return thumbnail.width;
    else return super.getCardWidth();
  }
  
  /**
   * Thumbnail height plus 35 px for the title line and credit.
   */
  public int getCardHeight() {
    if (thumbnail != null) {
      return thumbnail.height+35;
    }
    else return super.getCardHeight();
  }
  
  /**
   * Pushes any Thing in the way, then moves only if the cell holds no Thing afterwards; gold
   * deletes itself when pushed so the mover steps onto it, while a staircase stays and the mover
   * stays put. Returns true in both cases and false only for an invalid cell.
   */
  public boolean move(Cell destination){
    if (!validCell(destination)) return false;
    
    Thing top = destination.getTopThing();
    
    if(top != null){
      push(top);
      top = destination.getTopThing();
    }
    if (top==null) return super.move(destination);
    return true;
  }
  
  public void push(Thing thing){
    
  }
  
  /**
   * A staircase with a link loads the linked level; gold adds 1 to 20 to the player's money and
   * removes itself; a fountain rolls mutate (20 percent), evolve (60 percent) and devolve (20
   * percent) independently, so one drink can do several or none.
   */
  public void activate(){
    if(link!=null){
      println("ACTIVATE THE LINK!!!!!");
     if(is(USE_UP_LEVEL)) player.addOutput("You ascend the dark and winding staircase");
     if(is(USE_DOWN_LEVEL)) player.addOutput("You descend into the darkness");
      link.activate();
      println();
    }
    if (is(USE_SMALL_MONEY)){
      int amount = 1 + (int) random(20);
      player.addOutput("You pick up "+amount+" gold");
      println("MONEY!!!!");
      player.money += amount;
      
      delete();
    }
    if(is(USE_RANDOM_FOUNTAIN)){
      player.addOutput("You drink from the bubbling fountain.  You feel...strange");
      if(roll(20)) player.mutate();
      if(roll(60)) player.evolve();
      if(roll(20)) player.devolve();
    }
  }
  
  /**
   * Draws the thumbnail right-aligned 12 px below the card top and the creator credit
   * right-aligned 20 px above the bottom.
   */
  public void drawCardDetails(int cardWidth, int cardHeight) {
    super.drawCardDetails(cardWidth, cardHeight);
    if (thumbnail != null){
      float bottom = 12;
      image(thumbnail, cardWidth - thumbnail.width, bottom);
      
      textFont(labelFontItalic);
      text("by "+creator, cardWidth-textWidth("by "+creator) -2, cardHeight-20);
    }
  }
}

  /**
   * Uniform pick from the pool; the result is a new registered copy not yet on any cell.
   */
  public Thing randomThing(Thing[] things, Level level){
    Thing thing = things[ (int) random(things.length) ];
    return new Thing(thing);
  }


/**
 * One appearance word or body part. Library entries are templates; the player holds copies that
 * keep a role name as description and can be unset (shown as empty text), randomized to another
 * member of their family, or cloned from a chosen entry.
 */
class Trait extends GridObject{
  
  /**
   * True hides the trait: toSymbol gives "" and evolve may pick it. initialize sets it, so copies
   * start unset.
   */
  private boolean unset;
  Trait[] family;
  
  /**
   * Starts as an unset random member of the family, with the description replaced by the role
   * name, for example "baseColor".
   */
  Trait(Trait[] family, String description){
    super (randomTrait(family));
    this.description = description;
    this.family = family;
  }
  
  Trait(Trait template){
    super(template);
    family = template.family;
  }
  
  Trait(String symbol, int classification1, int classification2){
    super(symbol, symbol, classification1, classification2);
  }
  Trait(String symbol, int classification1, int classification2, int classification3){
    super(symbol, symbol, classification1, classification2, classification3);
  }
  Trait(String symbol, int classification1, int classification2, int classification3, int classification4){
    super(symbol, symbol, classification1, classification2, classification3, classification4);
  }
  Trait(String symbol, int classification){
    super(symbol, symbol, classification);
  }
  Trait(String symbol){
    super(symbol, symbol);
    unset=false;
  }
  
  /**
   * Takes another trait's word, template and properties but keeps this trait's role name, and
   * marks it set.
   */
  public void clone(Trait trait){
    String description = this.description;
    super.clone(trait);
    unset = false;
    family = trait.family;
    this.description = description;
  }
  
  /**
   * Every Trait, library entry or copy, starts unset with a count of 1 to 3; the one-argument
   * constructor then marks its entries set.
   */
  public void initialize(){
    super.initialize();
    unset = true; 
    optionalCount = (int) random(3) + 1;
  }
  
  public void printDebug(String whiteSpace){
    println(whiteSpace+symbol +" " + description + ": " + this+" ("+unset+")");
  }
  
  /**
   * Cuteness and meanness bonuses from BONUS_ tags: +5 for the super tags, +1 for the plain ones,
   * zero for every other stat.
   */
  public int[] getStatMods(){
    
    int[] mods = new int[creatureStats.length];
    
    if (is(BONUS_SUPERCUTE)) mods[STAT_CUTENESS]+=5;
    if (is(BONUS_CUTE)) mods[STAT_CUTENESS]+=1;
    if (is(BONUS_SUPERMEAN)) mods[STAT_MEANNESS]+=5;
    if (is(BONUS_MEAN)) mods[STAT_MEANNESS]+=1;
    
    return mods;
  }
  
  /**
   * Lists nonzero bonuses, each on the line for its stat index.
   */
  public void drawHint(){
    textFont(labelFontSmall);
    
    int[] mods = getStatMods();
    
    int printed = 0;
    
    float lineHeight = 12;
    for (int i=0; i<mods.length; i++){
      int mod = mods[i];
      if (mod != 0) {
        text(""+creatureStats[i]+": "+mod, 0, (i+1)*lineHeight );
        printed++;
      }
      if (printed == 0){
        text("NO BONUSES",0,lineHeight);
      }
    }
    
  }
  
  /**
   * Limits of 100 plus up to 100 let any name in these libraries through.
   */
  public boolean randomize(){
    return randomize(100,100);
  }
  
  /**
   * A trait with a "$#" count changes only its count 80 percent of the time: up by one half the
   * time, otherwise down, except that a count of one goes up, so here it never drops below 1.
   * Otherwise it becomes a copy of a random family member within the length limit, keeping its
   * role name.
   */
  public boolean randomize(int minimum, int spread){
    
    if (symbol.indexOf("$#")!=-1 && roll(80)){
      if(roll(50)) optionalCount++;
      else if (optionalCount<=1) optionalCount++;
      else optionalCount--;
      return true;
    }
    
    println ("randomize "+description + "....from "+this+" family "+family);
    Trait r = randomTrait(family, minimum, spread);
    clone(r);
    println ("    ...."+"to "+this);
    unset = false;
    return true;
  }
  
  public void setFamily(Trait[] family){
    this.family = family;
  }
  
  /**
   * Unset traits show as empty text, so they take no width on the sheet.
   */
  public String toSymbol(){
    if (unset) return "";
    else return super.toSymbol();
  }
  
  public void unset(){
    unset = true;
  }
}
  
  /**
   * Points every entry of a library at the library itself, so randomize on any copy draws from the
   * same list.
   */
  public void setFamily(Trait[] strands){
    println("set family");
    for (int i=0; i<strands.length; i++){
      strands[i].setFamily(strands);
    }
  }
  
  public Trait randomTrait(Trait[] strands){
    return randomTrait(strands,100,100);
  }
  
  /**
   * Picks a random index, then steps forward cyclically while the name is longer than minimum plus
   * a fresh random amount under spread, for at most 100 steps, and returns a new unset copy. With
   * (4, 4), "mint-green" (10 letters) is always passed over, and "green" (5) is accepted unless
   * the random amount is below 1.
   */
  public Trait randomTrait(Trait[] strands, int minimum, int spread){
    int tries = 100;
    println("get random trait from "+strands);
    int index = (int) random(strands.length);
    Trait strand = strands[index];
    
    while (strand.toString().length() > minimum + random(spread) && tries>0){
      index+=1;
      strand = strands[ index % strands.length ];
      tries--;
    }
    
    return new Trait(strand);
  }
  
  /**
   * Finds a library entry by name, ignoring case, or returns null; library entries use their name
   * as description.
   */
  public Trait getTrait(Trait[] traitLibrary, String wantedName){
    for ( int i=0;i<traitLibrary.length;i++){
       Trait trait = traitLibrary[i];
        if (trait.description.equalsIgnoreCase(wantedName) ) return trait;
    }
     println("CANNOT FIND TRAIT: "+wantedName+" in "+traitLibrary);
    return null;
  }

}
