/*
 * Covers play after a new game: the first stage loading with its banner, walking and blocking, the
 * circle of light, arrows and creatures, lives and mission failure, and pausing. Seeded Random
 * objects are set into the canvas so that the creatures behave the same on each run. Pixel checks
 * paint into an off-screen 240 × 320 image and read single pixels back with getRGB.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {

	@Test
	public void startLoadsTheFirstStageAndShowsItsBanner() throws Exception {
		GameHost.toMenu();
		GameHost.selectMenu(0);
		GameHost.pressUntil(GameHost.FIRE, "a started game", GameHost.state(1));
		GameHost.waitFor("the loaded stage", new GameHost.Condition() {
			public boolean holds() {
				return !GameCanvas.loading;
			}
		});
		assertEquals(1, GameCanvas.chapter);
		assertEquals(1, GameHost.get("stage"));
		// A stateTimer below 20 means the banner is still counting; waitForPlay then waits for it
		// to reach 20.
		assertTrue((Integer) GameHost.get("stateTimer") < 20);
		assertEquals("", GameHost.paintErrors());
		GameHost.waitForPlay();
		assertEquals("", GameHost.paintErrors());
	}

	@Test
	public void theHeroWalksUntilAWallOrTheMapEdgeInACircleOfLight() throws Exception {
		GameHost.newGame();
		final SpawnSettings hero = GameHost.hero();
		GameHost.pressUntil(GameHost.DOWN, "a step down", new GameHost.Condition() {
			public boolean holds() {
				// Rows are 12 pixels high, so a baseY above 12 means the hero has left row 1.
				return hero.baseY > 12;
			}
		});
		Image screen = Image.createImage(240, 320);
		assertEquals("", GameHost.paint(screen));
		int[] pixel = new int[1];
		// One pixel 20 pixels right of the hero and 40 down is lit, and the corner pixel at 200,
		// 300, outside the light, is black.
		screen.getRGB(pixel, 0, 1, hero.baseX + 20, 40, 1, 1);
		assertEquals(6567680, pixel[0] & 0xFFFFFF);
		screen.getRGB(pixel, 0, 1, 200, 300, 1, 1);
		assertEquals(0, pixel[0] & 0xFFFFFF);

		GameHost.placeHero(5, 7);
		for (int i = 0; i < 4; i++) {
			GameHost.press(GameHost.RIGHT);
		}
		// 112 is 7 × 16, the starting column, so all four presses leave the hero where it was; at
		// column 0 the map edge stops it the same way.
		assertEquals(112, hero.baseX);
		GameHost.placeHero(12, 0);
		for (int i = 0; i < 3; i++) {
			GameHost.press(GameHost.LEFT);
		}
		assertEquals(0, hero.baseX);

		// Walking right into tile 21 with the way above it open, the hero slides up around it.
		byte[][] map = (byte[][]) GameHost.get("tileMap");
		map[13][12] = 21;
		map[12][10] = 17;
		GameHost.placeHero(13, 11);
		GameHost.press(GameHost.RIGHT);
		// A baseY below 13 × 12 = 156 shows the hero moved up off row 13 instead of only being
		// stopped.
		assertTrue(hero.baseY < 13 * 12);
	}

	@Test
	public void arrowsFlyAndKillCreaturesButNotWithNoneLeft() throws Exception {
		GameHost.newGame();
		GameHost.set("random", new Random(4));
		GameHost.placeHero(17, 16);
		GameHost.waitFor("the creatures in the light", new GameHost.Condition() {
			public boolean holds() throws Exception {
				return GameHost.count(1, 15) > 0;
			}
		});
		final int creatures = GameHost.count(1, 15);
		final SpawnSettings hero = GameHost.hero();
		hero.facing = 0;
		// pressUntil is needed because a press can be dropped; arrows reaching 29 confirms that
		// one shot went off.
		GameHost.pressUntil(GameHost.FIRE, "a shot", new GameHost.Condition() {
			public boolean holds() throws Exception {
				return (Integer) GameHost.get("arrows") == 29;
			}
		});
		GameHost.pressUntil(GameHost.FIRE, "a dead creature", new GameHost.Condition() {
			public boolean holds() throws Exception {
				// Each check puts the hero back on row 17 at full health, so the creatures can
				// neither push it away nor kill it during the wait.
				hero.baseY = 17 * 12;
				hero.health = 200;
				return GameHost.count(1, 15) < creatures;
			}
		});

		GameHost.set("arrows", 0);
		GameHost.waitFor("no arrow in the air", new GameHost.Condition() {
			public boolean holds() throws Exception {
				return GameHost.count(17, 17) == 0;
			}
		});
		// With no arrows left, none of twelve presses puts an arrow in the air, and the count
		// stays at 0.
		for (int i = 0; i < 12; i++) {
			GameHost.press(GameHost.FIRE);
			assertEquals(0, GameHost.count(17, 17));
		}
		assertEquals(0, GameHost.get("arrows"));
	}

	@Test
	public void creaturesHurtTheHeroWhoRespawnsThenFailsTheMission() throws Exception {
		GameHost.newGame();
		GameHost.set("random", new Random(7));
		GameHost.set("lives", 1);
		GameHost.placeHero(15, 21);
		final SpawnSettings hero = GameHost.hero();
		hero.health = 20;
		GameHost.waitFor("a respawn", new GameHost.Condition() {
			public boolean holds() throws Exception {
				// A respawn is seen as lives at 0, health back at 100 and an action other than 5,
				// the one a killing hit sets; the respawn also gives 20 arrows.
				return (Integer) GameHost.get("lives") == 0 && hero.health == 100 && hero.action != 5;
			}
		});
		assertEquals(20, GameHost.get("arrows"));
		hero.health = 20;
		// With no lives left, the next death shows state 44, and the game returns to the menu
		// without a key press.
		GameHost.waitFor("Mission Failed", GameHost.state(44));
		assertEquals("", GameHost.paintErrors());
		GameHost.waitFor("the menu", GameHost.state(0));
	}

	@Test
	public void pausingTheGameWaitsForFive() throws Exception {
		GameHost.newGame();
		GameHost.midlet.pauseApp();
		assertTrue(GameCanvas.paused);
		GameHost.midlet.startApp();
		assertEquals("", GameHost.paintErrors());
		// While paused, RIGHT leaves the hero on column 1 (baseX 16), and only FIRE resumes;
		// hideNotify pauses the same way.
		GameHost.press(GameHost.RIGHT);
		assertEquals(16, GameHost.hero().baseX);
		GameHost.press(GameHost.FIRE);
		assertFalse(GameCanvas.paused);

		GameHost.canvas.hideNotify();
		assertTrue(GameCanvas.paused);
		GameHost.press(GameHost.FIRE);
		assertFalse(GameCanvas.paused);
		GameHost.press(GameHost.RIGHT);
		assertTrue(GameHost.hero().baseX > 16);
	}
}
