/*
 * Calls the canvas's own private methods by reflection while the game waits at the menu, checking
 * blocking, walkable tiles, actor ordering, spawning, text wrapping and hits. Tests that swap the
 * canvas's map, actors or hero fields restore them in finally blocks, because every later test in
 * the suite runs on the same game. The helper actor builds an actor whose pixel position matches
 * its cell, and blocked reads the first collided flag after an update call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The rules the jobs rest on, called on the running game's own code while it waits at the menu. */
public class RulesTest {

	private static SpawnSettings actor(int kind, int row, int column) {
		// baseX and baseY follow from the cell at 16 × 12 pixels, and row and column are set to
		// match, so both kinds of position agree.
		SpawnSettings actor = new SpawnSettings(column * 16, row * 12, 0, 0, kind, true);
		actor.row = row;
		actor.column = column;
		return actor;
	}

	/** Whether an actor of the kind on the cell, moving by speedX and speedY, is blocked there. */
	private static boolean blocked(String update, int kind, int row, int column, int speedX, int speedY) throws Exception {
		SpawnSettings actor = actor(kind, row, column);
		actor.speedX = speedX;
		actor.speedY = speedY;
		GameHost.call(update, new Class[] {SpawnSettings.class}, new Object[] {actor});
		return actor.collided[0];
	}

	private static boolean walkable(int tile) throws Exception {
		return (Boolean) GameHost.call("isWalkable", new Class[] {int.class}, new Object[] {tile});
	}

	@Test
	public void wallsBlockWhileFloorSignsFlamesAndRopesLetThrough() throws Exception {
		GameHost.toMenu();
		Object levelMap = GameHost.get("tileMap");
		try {
			// A 3 × 4 map in which each assertion moves from one cell into a neighbouring one or
			// off the map's edge.
			GameHost.set("tileMap", new byte[][] {
					{0, 17, 0, 116},
					{0, 71, 0, 74},
					{0, 5, 0, 0}});
			// Moving right from (0, 0) into 17 is blocked, while 116 and 71 let the actor through;
			// from (2, 3) the move leaves the map's right edge and is blocked.
			assertTrue(blocked("checkHorizontalBlock", 1, 0, 0, 4, 0));
			assertFalse(blocked("checkHorizontalBlock", 1, 0, 2, 4, 0));
			assertFalse(blocked("checkHorizontalBlock", 1, 1, 0, 4, 0));
			assertTrue(blocked("checkHorizontalBlock", 1, 2, 3, 4, 0));
			assertFalse(blocked("checkVerticalBlock", 1, 0, 1, 0, 3));
			// Moving down from (1, 1) into 5 blocks kind 1, but kind 0 passes the same cell.
			assertTrue(blocked("checkVerticalBlock", 1, 1, 1, 0, 3));
			assertFalse(blocked("checkVerticalBlock", 0, 1, 1, 0, 3));
			assertFalse(blocked("checkVerticalBlock", 1, 2, 2, 0, -3));
			// Moving up from row 0 leaves the map and is blocked.
			assertTrue(blocked("checkVerticalBlock", 1, 0, 0, 0, -3));
		} finally {
			GameHost.set("tileMap", levelMap);
		}

		// 0, -8, 113 and 127 count as walkable, and 17 and 112 do not.
		assertTrue(walkable(0));
		assertTrue(walkable(-8));
		assertTrue(walkable(113));
		assertTrue(walkable(127));
		assertFalse(walkable(17));
		assertFalse(walkable(112));
	}

	@Test
	public void actorsStayOrderedByCellAndAreFoundByIt() throws Exception {
		Class[] types = {Vector.class, SpawnSettings.class};
		Vector actors = new Vector();
		SpawnSettings late = actor(1, 3, 5), early = actor(1, 0, 30), middle = actor(1, 2, 7);
		GameHost.call("insertActor", types, new Object[] {actors, late});
		GameHost.call("insertActor", types, new Object[] {actors, early});
		GameHost.call("insertActor", types, new Object[] {actors, middle});
		// insertActor orders actors by row before column, so (0, 30) comes before (2, 7), which
		// comes before (3, 5).
		assertEquals(early, actors.elementAt(0));
		assertEquals(middle, actors.elementAt(1));
		assertEquals(late, actors.elementAt(2));
		Class[] findTypes = {Vector.class, SpawnSettings.class, boolean.class};
		// With false, an exact cell match gives its index and a missing cell gives -1; with true,
		// (2, 8) gives 2, the index where that cell would fit in the order.
		assertEquals(1, GameHost.call("findActorIndex", findTypes, new Object[] {actors, actor(4, 2, 7), false}));
		assertEquals(-1, GameHost.call("findActorIndex", findTypes, new Object[] {actors, actor(4, 2, 8), false}));
		assertEquals(2, GameHost.call("findActorIndex", findTypes, new Object[] {actors, actor(4, 2, 8), true}));

		middle.row = 4;
		middle.baseY = 48;
		SpawnSettings sameCellHigher = actor(1, 4, 7);
		sameCellHigher.baseY -= 6;
		actors.addElement(sameCellHigher);
		GameHost.call("sortActors", new Class[] {Vector.class}, new Object[] {actors});
		assertEquals(early, actors.elementAt(0));
		assertEquals(late, actors.elementAt(1));
		// After middle moves to row 4, sortActors puts it last, and of the two actors on cell (4,
		// 7) the one 6 pixels higher comes first.
		assertEquals(sameCellHigher, actors.elementAt(2));
		assertEquals(middle, actors.elementAt(3));
	}

	@Test
	public void aBossMinionCountsOnceAndHurtsTheHeroItTouches() throws Exception {
		GameHost.toMenu();
		Object levelMap = GameHost.get("tileMap"), levelActors = GameHost.get("actors");
		SpawnSettings hero = GameHost.hero();
		int heroX = hero.baseX, heroY = hero.baseY, health = hero.health, enemies = (Integer) GameHost.get("enemyCount");
		try {
			GameHost.set("tileMap", new byte[4][4]);
			GameHost.set("actors", new Vector());
			SpawnSettings boss = actor(5, 1, 1);
			boss.facing = 0;
			// Attack kind 23 from a boss adds one actor and raises enemyCount by one.
			GameHost.call("spawnAttack", new Class[] {SpawnSettings.class, int.class}, new Object[] {boss, 23});
			assertEquals(1, ((Vector) GameHost.get("actors")).size());
			assertEquals(enemies + 1, GameHost.get("enemyCount"));

			hero.baseX = 16;
			hero.baseY = 12;
			GameHost.set("hurtCooldown", 24);
			// A kind-23 actor on cell (1, 1), where the hero stands at 16, 12, takes 20 health in
			// one update once hurtCooldown is at 24.
			GameHost.call("updateActor", new Class[] {SpawnSettings.class}, new Object[] {actor(23, 1, 1)});
			assertEquals(health - 20, hero.health);
		} finally {
			GameHost.set("tileMap", levelMap);
			GameHost.set("actors", levelActors);
			GameHost.set("enemyCount", enemies);
			GameHost.set("hurtCooldown", 24);
			hero.baseX = heroX;
			hero.baseY = heroY;
			hero.health = health;
			hero.action = 0;
		}
	}

	@Test
	public void textWrapsAtNewlinesAndAtTheWidth() throws Exception {
		GameHost.toMenu();
		Class[] types = {String.class, int.class};
		GameHost.call("wrapText", types, new Object[] {"one\ntwo\n", 180});
		// A trailing newline still ends a line, so "one\ntwo\n" gives three lines, the last one
		// empty.
		assertEquals(3, ((Vector) GameHost.get("textLines")).size());
		assertEquals("two", ((Vector) GameHost.get("textLines")).elementAt(1));
		assertEquals("", ((Vector) GameHost.get("textLines")).elementAt(2));

		String wide = "mmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmm";
		GameHost.call("wrapText", types, new Object[] {wide + "\nend", 60});
		Vector lines = (Vector) GameHost.get("textLines");
		StringBuffer joined = new StringBuffer();
		// Forty m's at width 60 split into several lines, each shorter than the whole, that join
		// back into the original with nothing lost; "end" stays on its own last line.
		for (int i = 0; i < lines.size() - 1; i++) {
			assertTrue(((String) lines.elementAt(i)).length() < wide.length());
			joined.append(lines.elementAt(i));
		}
		assertEquals(wide, joined.toString());
		assertEquals("end", lines.lastElement());
	}

	@Test
	public void hitsTakeHealthAndKillButNotDuringACutscene() throws Exception {
		GameHost.toMenu();
		Class[] types = {SpawnSettings.class, SpawnSettings.class, int.class};
		SpawnSettings creature = actor(3, 1, 1);
		creature.health = 40;
		GameHost.call("hitActor", types, new Object[] {null, creature, 20});
		// A hit of 20 on 40 health leaves 20 and sets action 3.
		assertEquals(20, creature.health);
		assertEquals(3, creature.action);
		// With actionStep at 9 the hit changes nothing; the finally block restores -1 so the next
		// hit counts.
		GameHost.set("actionStep", 9);
		try {
			GameHost.call("hitActor", types, new Object[] {null, creature, 20});
		} finally {
			GameHost.set("actionStep", -1);
		}
		assertEquals(20, creature.health);
		GameHost.call("hitActor", types, new Object[] {null, creature, 20});
		assertEquals(0, creature.health);
		// A hit that brings health to 0 sets action 5.
		assertEquals(5, creature.action);
	}
}
