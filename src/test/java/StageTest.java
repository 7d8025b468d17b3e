/*
 * Checks stage loading, signs, saving, resuming and bosses, reaching stages either through play or
 * by writing chapter and stage and going through the save prompt's "No". record reads a saved slot
 * straight from the record store, so a test can compare the game's saved bytes with what it
 * expects. The boss helpers find the single kind-5 actor and keep the hero alive and stocked with
 * arrows while it is shot down. Tests share one game, so each starts with newGame or playStage.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StageTest {

	/** The record of a progress slot (0..2), found the way the game finds it. */
	private static byte[] record(int slot) throws Exception {
		// Opening with true creates the store if none exists; the enumeration is walked slot times
		// past its first id.
		RecordStore store = RecordStore.openRecordStore("rssave7", true);
		RecordEnumeration records = store.enumerateRecords(null, null, true);
		int recordId = records.nextRecordId();
		for (int i = 0; i < slot; i++) {
			recordId = records.nextRecordId();
		}
		byte[] record = store.getRecord(recordId);
		// The enumeration is destroyed and the store closed, and the game opens the same store
		// again later.
		records.destroy();
		store.closeRecordStore();
		return record;
	}

	/** Walks the hero onto the save sign of stage 1-1 and picks the second progress slot. */
	private static void toSavePrompt() throws Exception {
		GameHost.newGame();
		GameHost.placeHero(1, 23);
		GameHost.pressUntil(GameHost.RIGHT, "the save prompt", GameHost.state(11));
		GameHost.pressUntil(GameHost.DOWN, "the second slot", new GameHost.Condition() {
			public boolean holds() throws Exception {
				return (Integer) GameHost.get("saveSlot") == 1;
			}
		});
	}

	private static void readSign(int row, int column) throws Exception {
		// The hero starts one column left of the sign, so walking right reaches it.
		GameHost.placeHero(row, column - 1);
		GameHost.pressUntil(GameHost.RIGHT, "the sign's text", GameHost.state(8));
		GameHost.pressUntil(GameHost.FIRE, "play", GameHost.state(1));
	}

	/** Shoots at the boss from its left until it falls. */
	private static void beatBoss() throws Exception {
		final SpawnSettings boss = boss();
		boss.health = 20;
		GameHost.pressUntil(GameHost.FIRE, "a beaten boss", new GameHost.Condition() {
			public boolean holds() throws Exception {
				// The hero is moved back two columns left of the boss on every check, with full
				// health and 30 arrows, because the boss and its creatures keep moving and hurting
				// it.
				GameHost.placeHero(boss.baseY / 12, boss.baseX / 16 - 2);
				SpawnSettings hero = GameHost.hero();
				hero.facing = 0;
				hero.health = 200;
				GameHost.set("arrows", 30);
				return GameHost.count(5, 5) == 0;
			}
		});
	}

	private static SpawnSettings boss() throws Exception {
		GameHost.waitFor("the boss", new GameHost.Condition() {
			public boolean holds() throws Exception {
				return GameHost.count(5, 5) == 1;
			}
		});
		java.util.Vector actors = (java.util.Vector) GameHost.get("actors");
		for (int i = 0; ; i++) {
			if (((SpawnSettings) actors.elementAt(i)).kind == 5) {
				return (SpawnSettings) actors.elementAt(i);
			}
		}
	}

	@Test
	public void everyStageLoadsWithTheHeroOnOpenFloorAndItsExit() throws Exception {
		GameHost.newGame();
		// Stages per chapter, and the exit tile of each chapter's last stage; chapter 1's own
		// entry is never used, since its last stage looks for 26.
		int[] stages = {3, 4, 3, 4, 6};
		int[] bossSigns = {0, 118, 119, 117, 117};
		for (int chapter = 1; chapter <= 5; chapter++) {
			for (int stage = 1; stage <= stages[chapter - 1]; stage++) {
				// The save prompt's "No" loads the stage after the one set here.
				GameCanvas.chapter = chapter;
				GameHost.set("stage", stage - 1);
				// Setting state 11 directly puts the save prompt up without walking to a sign.
				GameCanvas.gameState = 11;
				final int next = stage;
				GameHost.pressUntil(GameHost.RIGHT_SOFT, "stage " + chapter + "-" + stage, new GameHost.Condition() {
					public boolean holds() throws Exception {
						return GameCanvas.gameState == 1 && !GameCanvas.loading && (Integer) GameHost.get("stage") == next;
					}
				});
				SpawnSettings hero = GameHost.hero();
				// The hero's starting cell must hold tile 0.
				assertEquals(0, GameHost.tile(hero.baseY / 12, hero.baseX / 16));
				// Stages before the last need 124; the last stage needs 26 in chapter 1 and the
				// chapter's boss sign otherwise, e.g. chapter 3, stage 3 looks for 119.
				int exit = stage < stages[chapter - 1] ? 124 : chapter > 1 ? bossSigns[chapter - 1] : 26;
				boolean found = false;
				byte[][] map = (byte[][]) GameHost.get("tileMap");
				for (int row = 0; row < map.length; row++) {
					for (int column = 0; column < map[row].length; column++) {
						found |= map[row][column] == exit;
					}
				}
				assertTrue(chapter + "-" + stage + " has no " + exit, found);
			}
		}
	}

	@Test
	public void aTipSignOpensItsTextOncePerStageAndTheSaveSignThePrompt() throws Exception {
		GameHost.newGame();
		GameHost.placeHero(10, 7);
		GameHost.pressUntil(GameHost.RIGHT, "the tip", GameHost.state(8));
		assertEquals(0, GameHost.get("textScroll"));
		assertEquals("", GameHost.paintErrors());
		GameHost.press(GameHost.DOWN);
		assertEquals(1, GameHost.get("textScroll"));
		GameHost.press(GameHost.FIRE);
		assertEquals(1, GameCanvas.gameState);
		GameHost.placeHero(10, 7);
		// Two presses from column 7 reach column 8 and leave state 1, so the same tip does not
		// open again in that stage.
		GameHost.press(GameHost.RIGHT);
		GameHost.press(GameHost.RIGHT);
		assertEquals(8, GameHost.hero().column);
		assertEquals(1, GameCanvas.gameState);

		GameHost.placeHero(1, 23);
		GameHost.pressUntil(GameHost.RIGHT, "the save prompt", GameHost.state(11));
		assertEquals("", GameHost.paintErrors());
	}

	@Test
	public void yesSavesTheRunAndNoDoesNotButBothLoadTheNextStage() throws Exception {
		toSavePrompt();
		GameHost.set("arrows", 27);
		GameHost.set("batteryTimer", 457);
		GameHost.items()[2] = 3;
		// FIRE answers yes, saving the values set just before into slot 1 as the expected record
		// shows.
		GameHost.press(GameHost.FIRE);
		GameHost.waitForPlay();
		assertEquals(2, GameHost.get("stage"));
		byte[] saved = record(1);
		assertArrayEquals(new byte[] {1, 1, 0, 0, 3, 0, 0, 0, 0, 0, 27, 45, 1}, saved);

		GameHost.placeHero(1, 18);
		GameHost.pressUntil(GameHost.RIGHT, "the save prompt", GameHost.state(11));
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForPlay();
		assertEquals(3, GameHost.get("stage"));
		// Answering "No" at the next sign still loads stage 3, and slot 1's bytes stay as they
		// were.
		assertArrayEquals(saved, record(1));
	}

	@Test
	public void resumeGoesOnAfterTheSavedStageOrStartsAnEmptySlotAtTheBeginning() throws Exception {
		toSavePrompt();
		GameHost.press(GameHost.FIRE);
		GameHost.waitForPlay();
		GameHost.toMenu();
		GameHost.selectMenu(1);
		GameHost.pressUntil(GameHost.FIRE, "the progress list", GameHost.state(2));
		GameHost.press(GameHost.DOWN);
		// Resuming slot 1, saved at stage 1, goes on at stage 2 of chapter 1.
		GameHost.press(GameHost.FIRE);
		GameHost.waitForPlay();
		assertEquals(1, GameCanvas.chapter);
		assertEquals(2, GameHost.get("stage"));

		GameHost.toMenu();
		GameHost.pressUntil(GameHost.FIRE, "the progress list", GameHost.state(2));
		GameHost.press(GameHost.UP);
		// UP lands on slot 2, which has no save, so resuming it starts at chapter 1, stage 1.
		assertEquals(2, GameHost.get("saveSlot"));
		GameHost.press(GameHost.FIRE);
		GameHost.waitForPlay();
		assertEquals(1, GameCanvas.chapter);
		assertEquals(1, GameHost.get("stage"));
	}

	@Test
	public void walkingLeftIntoTheExitEndsTheChapter() throws Exception {
		GameHost.playStage(1, 3);
		GameHost.pressUntil(GameHost.LEFT, "the save prompt", GameHost.state(11));
		// The chapter already reads 2 while the prompt shows, and "No" loads its first stage.
		assertEquals(2, GameCanvas.chapter);
		GameHost.press(GameHost.RIGHT_SOFT);
		GameHost.waitForPlay();
		assertEquals(2, GameCanvas.chapter);
		assertEquals(1, GameHost.get("stage"));
	}

	@Test
	public void aBossIsHurtOnlyAfterItsSignAndBeatingItOpensTheWayOrEndsTheGame() throws Exception {
		GameHost.playStage(2, 4);
		SpawnSettings boss = boss();
		GameHost.placeHero(boss.baseY / 12, boss.baseX / 16 - 3);
		GameHost.hero().facing = 0;
		final int arrows = (Integer) GameHost.get("arrows");
		GameHost.pressUntil(GameHost.FIRE, "a shot", new GameHost.Condition() {
			public boolean holds() throws Exception {
				return (Integer) GameHost.get("arrows") < arrows;
			}
		});
		GameHost.waitFor("the arrow's end", new GameHost.Condition() {
			public boolean holds() throws Exception {
				return GameHost.count(17, 17) == 0;
			}
		});
		// The boss still has 400 health after the shot, because arrows only hurt it once its sign
		// has been read.
		assertEquals(400, boss.health);
		readSign(3, 11);
		GameHost.waitFor("creatures called up", new GameHost.Condition() {
			public boolean holds() throws Exception {
				GameHost.hero().health = 200;
				// Creatures of kind 21 appear only after the sign; health is refilled each check
				// so the hero survives the wait.
				return GameHost.count(21, 21) > 0;
			}
		});
		beatBoss();
		// Beating the boss clears cells (2, 3) and (3, 3), the way left to the chapter's end.
		assertEquals(0, GameHost.tile(2, 3));
		assertEquals(0, GameHost.tile(3, 3));
		// A creature that the arrows killed may have left a pick-up there, whose message 5 closes.
		GameHost.pressUntil(GameHost.LEFT, "the end of the chapter", new GameHost.Condition() {
			public boolean holds() throws Exception {
				GameHost.placeHero(3, 3);
				GameHost.hero().health = 200;
				if (GameCanvas.gameState == 88) {
					GameHost.press(GameHost.FIRE);
				}
				return GameCanvas.gameState == 11;
			}
		});
		assertEquals(3, GameCanvas.chapter);

		GameHost.playStage(5, 6);
		boss();
		readSign(23, 14);
		// The boss drops rocks the more often, the more enemies are alive.
		GameHost.set("enemyCount", 4);
		GameHost.waitFor("falling rocks", new GameHost.Condition() {
			public boolean holds() throws Exception {
				GameHost.hero().health = 200;
				return GameHost.count(24, 24) > 0;
			}
		});
		beatBoss();
		// Beating the last chapter's boss shows the ending in state 100, and fire returns to the
		// menu.
		GameHost.waitFor("the ending", GameHost.state(100));
		assertEquals("", GameHost.paintErrors());
		GameHost.pressUntil(GameHost.FIRE, "the menu", GameHost.state(0));
	}
}
