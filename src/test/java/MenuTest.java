/*
 * Checks the main menu and the screens reached from it, with every key sent through GameHost so
 * that each press is taken by the game loop before the next check. The menu holds entries 0 to 5
 * and wraps at both ends. The last test leaves play for the menu and comes back, checking that the
 * stage and the hero's position survive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	private static int menuIndex() throws Exception {
		return (Integer) GameHost.get("menuIndex");
	}

	@Test
	public void theHostStartsTheGameThroughTheAdStandInAtAMenuThatCycles() throws Exception {
		GameHost.start();
		// The host start leaves the static startMainApp flag set, and the game only reaches its
		// canvas after that.
		assertTrue(VservManager.startMainApp);
		GameHost.toMenu();
		assertEquals("", GameHost.paintErrors());
		GameHost.selectMenu(0);
		// UP from entry 0 reaches 5 and DOWN from 5 reaches 0, so the list wraps both ways; LEFT
		// also steps backwards.
		GameHost.pressUntil(GameHost.UP, "the last entry", new GameHost.Condition() {
			public boolean holds() throws Exception {
				return menuIndex() == 5;
			}
		});
		GameHost.pressUntil(GameHost.DOWN, "the first entry", new GameHost.Condition() {
			public boolean holds() throws Exception {
				return menuIndex() == 0;
			}
		});
		GameHost.pressUntil(GameHost.LEFT, "the last entry", new GameHost.Condition() {
			public boolean holds() throws Exception {
				return menuIndex() == 5;
			}
		});
	}

	@Test
	public void descriptionAndAboutScrollByPagesAndReturnToTheMenu() throws Exception {
		GameHost.toMenu();
		GameHost.selectMenu(2);
		GameHost.pressUntil(GameHost.FIRE, "the description", GameHost.state(3));
		assertEquals("Key Control:", GameHost.text());
		assertEquals("", GameHost.paintErrors());
		// DOWN moves the description by a page of four lines and UP moves it back to 0.
		GameHost.press(GameHost.DOWN);
		assertEquals(4, GameHost.get("textScroll"));
		GameHost.press(GameHost.UP);
		assertEquals(0, GameHost.get("textScroll"));
		GameHost.press(GameHost.RIGHT_SOFT);
		assertEquals(0, GameCanvas.gameState);

		GameHost.selectMenu(4);
		GameHost.pressUntil(GameHost.FIRE, "the about screen", GameHost.state(4));
		assertEquals("Example Studio Inc.", GameHost.text());
		GameHost.press(GameHost.DOWN);
		// On the about screen DOWN leaves textScroll at 0.
		assertEquals(0, GameHost.get("textScroll"));
		GameHost.press(GameHost.RIGHT_SOFT);
		assertEquals(0, GameCanvas.gameState);
	}

	@Test
	public void theSoundEntryStopsAndStartsTheLoopingMusic() throws Exception {
		GameHost.toMenu();
		GameHost.selectMenu(3);
		GameHost.pressUntil(GameHost.FIRE, "the sound off", new GameHost.Condition() {
			public boolean holds() throws Exception {
				// Sound off also drops the player, and the next fire press makes a new one; the
				// wait for state 0 makes sure the menu is showing again.
				return !(Boolean) GameHost.get("soundOn");
			}
		});
		assertNull(GameHost.get("player"));
		GameHost.pressUntil(GameHost.FIRE, "the sound on", new GameHost.Condition() {
			public boolean holds() throws Exception {
				return (Boolean) GameHost.get("soundOn") && GameCanvas.gameState == 0;
			}
		});
		assertNotNull(GameHost.get("player"));
	}

	@Test
	public void theLeftSoftKeyLeavesPlayAndTheRightSoftKeyGoesBack() throws Exception {
		GameHost.newGame();
		GameHost.placeHero(3, 5);
		GameHost.press(GameHost.LEFT_SOFT);
		assertEquals(0, GameCanvas.gameState);
		GameHost.pressUntil(GameHost.RIGHT_SOFT, "play again", GameHost.state(1));
		GameHost.waitForPlay();
		assertEquals(1, GameHost.get("stage"));
		// 80 is column 5 × 16, the cell placed before leaving, so going back to play keeps the
		// hero where it was instead of reloading the stage.
		assertEquals(80, GameHost.hero().baseX);
		assertFalse(GameCanvas.loading);
		assertEquals("", GameHost.paintErrors());
	}
}
