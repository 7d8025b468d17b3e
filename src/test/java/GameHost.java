import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game once per test JVM in MicroEmulator's headless host and drives it as a player
 * would: key presses on the canvas, then waits for the game thread to act on them.
 */
final class GameHost {

	static Game midlet;
	static GameCanvas canvas;

	static synchronized void start() throws Exception {
		if (canvas != null) {
			return;
		}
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

	/** Presses and releases a key, then lets the game loop take it. */
	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(30);
		canvas.keyReleased(key);
		Thread.sleep(250);
	}

	static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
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

	/** Paints the canvas off screen; paint prints and swallows its own exceptions, so they are caught from System.err. */
	static String paintErrors() {
		java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();
		java.io.PrintStream old = System.err;
		System.setErr(new java.io.PrintStream(errors));
		try {
			Graphics graphics = Image.createImage(240, 320).getGraphics();
			canvas.paint(graphics);
		} finally {
			System.setErr(old);
		}
		return errors.toString();
	}

	static Object get(String name) throws Exception {
		return field(name).get(canvas);
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(canvas, value);
	}

	private static Field field(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
