import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game once per test JVM in MicroEmulator's headless host and drives it as a player
 * would: key presses on the canvas, then waits for the game thread to act on them.
 */
final class GameHost {

	// Key codes as the host's device gives them: its arrows and select key are the game actions.
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, NINE = 57, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static Game midlet;
	static GameCanvas canvas;

	static synchronized void start() throws Exception {
		// Runs once per JVM: a later call returns at once once the canvas is known, and
		// synchronized keeps two callers from starting two hosts.
		if (canvas != null) {
			return;
		}
		// The host runs on its own thread so this one can poll the MIDlet for its canvas.
		new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] {"--usesystemclassloader", "Game"});
			}
		}).start();
		// The canvas is read from the MIDlet, not from Display: a second thread asking Display for
		// the MIDlet's display while the game makes its own can leave the game on a display that
		// is never shown.
		Field canvasField = Game.class.getDeclaredField("canvas");
		canvasField.setAccessible(true);
		// Polls every 50 ms for up to 20 seconds until the canvas exists and is shown.
		long end = System.currentTimeMillis() + 20000;
		while ((canvas == null || !canvas.isShown()) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			midlet = (Game) MIDletBridge.getCurrentMIDlet();
			if (midlet != null) {
				canvas = (GameCanvas) canvasField.get(midlet);
			}
		}
		if (canvas == null || !canvas.isShown()) {
			throw new IllegalStateException("the game did not reach its canvas");
		}
	}

	/** Presses and releases a key, then waits until the game loop has taken it and acted. */
	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		long end = System.currentTimeMillis() + 2000;
		// Waits up to 2 seconds for the game loop to empty its key queue.
		Vector queue = (Vector) get("keyQueue");
		while (!queue.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			queue = (Vector) get("keyQueue");
		}
		// Taking the key off the queue is not yet acting on it, so one more tick's worth of time
		// is given.
		Thread.sleep(120);
	}

	/** Presses a key until the condition holds; the menu drops keys on some of its ticks. */
	static void pressUntil(int key, String what, Condition condition) throws Exception {
		// The condition is checked before each press, so nothing is pressed if it already holds;
		// at most 60 presses.
		for (int tries = 0; !condition.holds(); tries++) {
			if (tries == 60) {
				throw new AssertionError("no " + what + " after 60 presses of key " + key + " in state " + GameCanvas.gameState);
			}
			press(key);
		}
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// Polls every 20 ms for up to 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static Condition state(final int gameState) {
		return new Condition() {
			public boolean holds() {
				return GameCanvas.gameState == gameState;
			}
		};
	}

	/** Leaves whatever screen the game shows for the main menu, with the keys a player would use. */
	static void toMenu() throws Exception {
		start();
		// The menu counts as reached only in state 0 with stateTimer above 2; up to 200 rounds.
		for (int tries = 0; GameCanvas.gameState != 0 || (Integer) get("stateTimer") <= 2; tries++) {
			if (tries == 200) {
				throw new AssertionError("the menu was not reached from state " + GameCanvas.gameState);
			}
			int state = GameCanvas.gameState;
			// In play with no action running, FIRE ends a pause and the left soft key leaves for
			// the menu.
			if (state == 1 && (Integer) get("actionStep") == -1) {
				press(GameCanvas.paused ? FIRE : LEFT_SOFT);
			} else if (state == 2 || state == 3 || state == 4 || state == 9 || state == 11) {
				press(RIGHT_SOFT);
			} else if (state != 0) {
				press(FIRE);
			} else {
				Thread.sleep(50);
			}
		}
	}

	static void selectMenu(final int index) throws Exception {
		// The menu wraps around, so pressing RIGHT reaches any entry.
		pressUntil(RIGHT, "menu entry " + index, new Condition() {
			public boolean holds() throws Exception {
				return (Integer) get("menuIndex") == index;
			}
		});
	}

	/** Starts a new game from the menu and waits until its stage banner has gone. */
	static void newGame() throws Exception {
		toMenu();
		selectMenu(0);
		pressUntil(FIRE, "a started game", state(1));
		waitForPlay();
	}

	static void waitForPlay() throws Exception {
		waitFor("play", new Condition() {
			public boolean holds() throws Exception {
				// stateTimer stays below 20 while the stage banner shows, so 20 marks the start of
				// play.
				return GameCanvas.gameState == 1 && !GameCanvas.loading && (Integer) get("stateTimer") == 20;
			}
		});
	}

	/** Loads chapter-stage through the save prompt's "No", the way a player leaves a stage. */
	static void playStage(int chapter, int stage) throws Exception {
		newGame();
		// Cell 1, 23 is just left of the save sign on stage 1-1.
		placeHero(1, 23);
		pressUntil(RIGHT, "the save prompt", state(11));
		// While the prompt is open, chapter and stage are set one stage back, so "No" loads the
		// requested stage.
		GameCanvas.chapter = chapter;
		set("stage", stage - 1);
		press(RIGHT_SOFT);
		waitForPlay();
	}

	static SpawnSettings hero() throws Exception {
		return (SpawnSettings) get("hero");
	}

	/** Puts the hero on a cell, holding the game still meanwhile. */
	static void placeHero(int row, int column) throws Exception {
		// Paused so the game thread does not move the hero between these field writes; the sleeps
		// let a tick pass.
		GameCanvas.paused = true;
		Thread.sleep(150);
		SpawnSettings hero = hero();
		// Cells are 16 px wide and 12 px high: row 2, column 3 gives baseX 48 and baseY 24.
		hero.baseX = column * 16;
		hero.baseY = row * 12;
		hero.column = column;
		hero.row = row;
		hero.speedX = 0;
		hero.speedY = 0;
		GameCanvas.paused = false;
		Thread.sleep(250);
	}

	static byte tile(int row, int column) throws Exception {
		return ((byte[][]) get("tileMap"))[row][column];
	}

	static int[] items() throws Exception {
		return (int[]) get("items");
	}

	static String text() throws Exception {
		Vector lines = (Vector) get("textLines");
		return lines.isEmpty() ? "" : (String) lines.elementAt(0);
	}

	static int count(int kindFrom, int kindTo) throws Exception {
		Vector actors = (Vector) get("actors");
		int count = 0;
		for (int i = 0; i < actors.size(); i++) {
			int kind = ((SpawnSettings) actors.elementAt(i)).kind;
			// Both bounds count: count(5, 5) counts only kind 5.
			if (kind >= kindFrom && kind <= kindTo) {
				count++;
			}
		}
		return count;
	}

	/** Paints the canvas off screen; paint prints and swallows its own exceptions, so they are caught from System.err. */
	static String paintErrors() {
		return paint(null);
	}

	static String paint(Image image) {
		java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();
		java.io.PrintStream old = System.err;
		// Whatever paint prints to System.err is collected; finally restores the old stream even
		// if paint throws.
		System.setErr(new java.io.PrintStream(errors));
		try {
			// With no image, a fresh 240 x 320 image is drawn on and thrown away.
			Graphics graphics = (image == null ? Image.createImage(240, 320) : image).getGraphics();
			canvas.paint(graphics);
		} finally {
			System.setErr(old);
		}
		return errors.toString();
	}

	static Object get(String name) throws Exception {
		// Reads a private field of the canvas by its exact name.
		return field(name).get(canvas);
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(canvas, value);
	}

	static Object call(String name, Class[] types, Object[] arguments) throws Exception {
		// The types must match the declared parameters exactly, e.g. int.class, not Integer.class.
		Method method = GameCanvas.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(canvas, arguments);
	}

	private static Field field(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
