/*
 * Checks pick-ups, the tools box and each usable item by writing straight into the running
 * canvas's fields and watching its state, text lines and tile map. GameHost.items() hands back the
 * canvas's own array, so setting its elements changes what the hero holds. The helper use gives
 * the hero exactly one item, opens the box with NINE and fires on its first cell, so every item
 * test first needs a game in play state 1. waitForTile waits for effects that the game plays out
 * over later ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemTest {

	/** Gives the hero one item of a kind (index = kind - 33), puts it on a cell and uses the item from the tools box. */
	private static void use(int item, int row, int column, int facing) throws Exception {
		// placeHero pauses the game while it moves the hero, so the facing is written afterwards,
		// once play runs again.
		GameHost.placeHero(row, column);
		GameHost.hero().facing = facing;
		int[] items = GameHost.items();
		for (int i = 0; i < items.length; i++) {
			// Every other count is zeroed, so the one held item is what the reset selection of
			// column 0, row 0 points at when the box opens.
			items[i] = i == item ? 1 : 0;
		}
		GameHost.set("selectedCol", 0);
		GameHost.set("selectedRow", 0);
		GameHost.press(GameHost.NINE);
		assertEquals(9, GameCanvas.gameState);
		GameHost.press(GameHost.FIRE);
	}

	private static void waitForTile(final int row, final int column, final int tile) throws Exception {
		GameHost.waitFor("tile " + tile + " at " + row + ", " + column, new GameHost.Condition() {
			public boolean holds() throws Exception {
				// The tile alone is not enough: actionStep must also be back at -1, or the next
				// use could start while the effect is still running.
				return GameHost.tile(row, column) == tile && (Integer) GameHost.get("actionStep") == -1;
			}
		});
	}

	@Test
	public void walkingOntoItemsPicksThemUpAndTheArrowStackGivesFifty() throws Exception {
		GameHost.newGame();
		int[] items = GameHost.items();
		// A count of nine goes in first, and the assertion below shows that picking up this item
		// leaves it at nine.
		items[1] = 9;
		GameHost.pressUntil(GameHost.RIGHT, "a pick-up", GameHost.state(88));
		assertEquals("Got Bat's tooth", GameHost.text());
		assertEquals(9, items[1]);
		GameHost.press(GameHost.FIRE);
		// The first pick-up brings a second message after its own, and only a further fire press
		// returns to play.
		assertEquals("Press 9 to open Tools Box!", GameHost.text());
		GameHost.press(GameHost.FIRE);
		assertEquals(1, GameCanvas.gameState);
		GameHost.pressUntil(GameHost.RIGHT, "a pick-up", GameHost.state(88));
		assertEquals("Got Blood Bag", GameHost.text());
		assertEquals(1, items[2]);
		GameHost.press(GameHost.FIRE);
		assertEquals(1, GameCanvas.gameState);

		GameHost.placeHero(1, 17);
		// 45 arrows plus the bow's pick-up comes to 50, the amount asserted below.
		GameHost.set("arrows", 45);
		GameHost.pressUntil(GameHost.RIGHT, "the bow", GameHost.state(88));
		assertEquals("Got Bow and Arrow", GameHost.text());
		assertEquals(50, GameHost.get("arrows"));
		GameHost.press(GameHost.FIRE);

		// With 12 arrows the stack still leaves exactly 50, not 62, so it sets the count rather
		// than adding to it; standing on the cell is enough, hence waitFor instead of key presses.
		GameHost.set("arrows", 12);
		GameHost.placeHero(11, 2);
		GameHost.waitFor("the arrow stack's message", GameHost.state(88));
		assertEquals("Got 50 arrows", GameHost.text());
		assertEquals(50, GameHost.get("arrows"));
	}

	@Test
	public void theToolsBoxShowsTheHeldItemsAndCloses() throws Exception {
		GameHost.newGame();
		int[] items = GameHost.items();
		items[1] = 2;
		items[6] = 1;
		GameHost.set("selectedCol", 0);
		GameHost.set("selectedRow", 0);
		GameHost.press(GameHost.NINE);
		assertEquals(9, GameCanvas.gameState);
		assertEquals("", GameHost.paintErrors());
		GameHost.press(GameHost.RIGHT);
		assertEquals(1, GameHost.get("selectedCol"));
		// The scroll limit is recorded for the item in column 1, so the later comparison shows
		// that moving back to column 0 gives a different limit.
		final int scrollEnd = (Integer) GameHost.get("descScrollMax");
		GameHost.waitFor("the description scrolling", new GameHost.Condition() {
			public boolean holds() throws Exception {
				return (Integer) GameHost.get("descScroll") > 3;
			}
		});
		GameHost.press(GameHost.LEFT);
		assertEquals(0, GameHost.get("selectedCol"));
		assertTrue((Integer) GameHost.get("descScrollMax") != scrollEnd);
		GameHost.press(GameHost.DOWN);
		assertEquals(1, GameHost.get("selectedRow"));
		GameHost.press(GameHost.UP);
		assertEquals(0, GameHost.get("selectedRow"));
		// NINE closes the box as well as opening it, and the right soft key also closes an open
		// box.
		GameHost.press(GameHost.NINE);
		assertEquals(1, GameCanvas.gameState);
		GameHost.press(GameHost.NINE);
		GameHost.press(GameHost.RIGHT_SOFT);
		assertEquals(1, GameCanvas.gameState);
	}

	@Test
	public void batteryBloodBagAndHolyWaterWorkAndRunOut() throws Exception {
		GameHost.newGame();
		// The battery sets lightRadius to 0 and a timer above 440, and lowering that timer to 3
		// lets it run out within a few ticks.
		use(3, 2, 2, 0);
		assertEquals(0, GameHost.get("lightRadius"));
		assertTrue((Integer) GameHost.get("batteryTimer") > 440);
		assertEquals("", GameHost.paintErrors());
		GameHost.set("batteryTimer", 3);
		GameHost.waitFor("the flat battery", GameHost.state(88));
		assertEquals("Battery Flat!", GameHost.text());
		assertEquals(50, GameHost.get("lightRadius"));
		GameHost.pressUntil(GameHost.FIRE, "play", GameHost.state(1));

		GameHost.hero().health = 100;
		use(2, 2, 2, 0);
		// A blood bag adds 60, taking 100 to 160, but 170 only reaches 200, so health stops at
		// 200.
		assertEquals(160, GameHost.hero().health);
		GameHost.hero().health = 170;
		use(2, 2, 2, 0);
		assertEquals(200, GameHost.hero().health);

		use(5, 2, 2, 0);
		assertEquals("Use Holy Water to double strength", GameHost.text());
		GameHost.pressUntil(GameHost.FIRE, "play", GameHost.state(1));
		GameHost.placeHero(2, 2);
		// Under holy water a single fire press puts two arrows of kind 17 in the air.
		GameHost.pressUntil(GameHost.FIRE, "two arrows", new GameHost.Condition() {
			public boolean holds() throws Exception {
				return GameHost.count(17, 17) == 2;
			}
		});
		// Dropping the timer to 2 makes the effect run out almost at once, and its message shows.
		GameHost.set("holyWaterTimer", 2);
		GameHost.waitFor("the end of the holy water", GameHost.state(88));
		assertEquals("Holy Water is expired!", GameHost.text());
		GameHost.pressUntil(GameHost.FIRE, "play", GameHost.state(1));
	}

	@Test
	public void toolsWorkOnTheObjectBesideTheHero() throws Exception {
		GameHost.newGame();
		// Item 1 used from row 5, column 3 clears both cells of row 4 at columns 3 and 4, and the
		// item is used up.
		use(1, 5, 3, 0);
		assertEquals(0, GameHost.tile(4, 3));
		assertEquals(0, GameHost.tile(4, 4));
		assertEquals(0, GameHost.items()[1]);

		// Item 4 sets one tile at once, then changes the cells below it over later ticks, so the
		// test waits for the lowest one before checking the rest.
		use(4, 3, 8, 0);
		assertEquals(4, GameHost.tile(4, 8));
		waitForTile(7, 8, 6);
		assertEquals(5, GameHost.tile(5, 8));
		assertEquals(5, GameHost.tile(6, 8));

		use(4, 4, 12, 0);
		assertEquals(79, GameHost.tile(4, 13));
		waitForTile(8, 15, 8);
		assertEquals(-8, GameHost.tile(8, 16));

		use(6, 4, 17, 0);
		assertEquals(76, GameHost.tile(4, 18));
		waitForTile(8, 19, 74);
		assertEquals(74, GameHost.tile(8, 18));

		use(7, 5, 23, 0);
		waitForTile(8, 24, 20);
		assertEquals(73, GameHost.tile(4, 23));
		assertEquals(0, GameHost.tile(8, 25));
		assertEquals(0, GameHost.tile(8, 26));
		assertEquals(20, GameHost.tile(8, 27));

		byte[][] map = (byte[][]) GameHost.get("tileMap");
		// A column of tile 17 from row 13 down to the map's last row, under tile 69 at row 12,
		// lets the crack run to the bottom; crackX is -1 once it has ended there.
		map[12][5] = 69;
		for (int row = 13; row < map.length; row++) {
			map[row][5] = 17;
		}
		use(4, 11, 5, 0);
		GameHost.waitFor("the crack's end at the last row", new GameHost.Condition() {
			public boolean holds() throws Exception {
				return (Integer) GameHost.get("crackX") == -1;
			}
		});
		assertEquals(5, GameHost.tile(map.length - 1, 5));
	}

	@Test
	public void aToolWithNothingBesideTheHeroIsKept() throws Exception {
		GameHost.newGame();
		// With nothing beside the hero, use shows a message and the item count stays at 1.
		use(1, 2, 2, 0);
		assertEquals(88, GameCanvas.gameState);
		assertEquals("Can't use any object!", GameHost.text());
		assertEquals(1, GameHost.items()[1]);

		// Beetle shell and shroud at the map's edges, facing out of the map: item, row, column, facing.
		int last = ((byte[][]) GameHost.get("tileMap")).length - 1;
		// Rows 0 and last and columns 2 and 29, each with the hero facing off the map, so no
		// neighbouring cell exists.
		int[][] edges = {{6, 2, 1, 1}, {4, 0, 2, 0}, {6, 0, 2, 3}, {4, last, 2, 2}, {6, 2, 29, 0}};
		for (int i = 0; i < edges.length; i++) {
			// Each pass first closes the previous message, because use needs play state 1 before
			// NINE opens the box.
			GameHost.pressUntil(GameHost.FIRE, "play", GameHost.state(1));
			use(edges[i][0], edges[i][1], edges[i][2], edges[i][3]);
			assertEquals(88, GameCanvas.gameState);
			assertEquals("Can't use any object!", GameHost.text());
		}
	}
}
