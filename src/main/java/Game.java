/*
 * Runs the game as a MIDlet behind start and end ads. The first startApp builds an ad settings
 * table and hands it to VservManager.showAtStart; once VservManager.startMainApp is true, startApp
 * shows the game canvas and pauseApp may pause it. showEndAd drops the canvas and shows the end ad
 * the same way. Static flags stop either ad setup from running twice.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {

	private GameCanvas canvas;
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	/**
	 * Set and never cleared here, so each ad is set up at most once.
	 */
	static boolean isStartInstanceRunning = false;
	static boolean isEndInstanceRunning = false;

	protected void startMainApp() {
		
		Display.getDisplay(this).setCurrent(canvas);
	}
	protected void pauseMainApp() {
		// Pause only while a level is running and not loading
		if (GameCanvas.gameState == 1
				&& !GameCanvas.loading) {
			GameCanvas.paused = true;
		}
		// Called even when the level is not paused, so the platform always learns the app is
		// paused.
		notifyPaused();
	}
	protected void destroyApp(boolean unconditional) {

	}

	public final void showEndAd() {
		canvas = null;
		destroyApp(false);
		vservMidlet = this;
		if (isEndInstanceRunning) {
			return;
		}
		isEndInstanceRunning = true;
		configHashTable = new Hashtable();
		configHashTable.put("cache", "YOUR_ZONE_ID");
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("viewMandatory", "false");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("showAt", "both");
		configHashTable.put("supportedScreens",
				"352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("showAds", "true");
		VservManager vservManager = new VservManager(vservMidlet,
				configHashTable);
		vservManager.showAtEnd();
	}

	protected void pauseApp() {
		// pauseMainApp runs only once VservManager.startMainApp is set, the same flag startApp
		// checks.
		if (!VservManager.startMainApp)
			return;
		pauseMainApp();
	}
	
	public void constructorMainApp() {
		canvas = new GameCanvas(this);
	}
	protected void startApp() {
		if (VservManager.startMainApp) {
			startMainApp();
			return;
		}

		if (isStartInstanceRunning) {
			return;
		}
		isStartInstanceRunning = true;
		configHashTable = new Hashtable();
		configHashTable.put("cache", "YOUR_ZONE_ID");
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("viewMandatory", "false");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("showAt", "both");
		configHashTable.put("supportedScreens",
				"352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("showAds", "true");

		VservManager vservManager = new VservManager(this, configHashTable);
		vservManager.showAtStart();
	}
}
