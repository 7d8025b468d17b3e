import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the Vserv ad SDK, which is not rebuilt here. It shows no ad: at the start it hands
 * over to the game at once, and at the end it ends the MIDlet.
 */
public class VservManager {

	public static boolean startMainApp = false;

	private Game midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = (Game) midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		midlet.constructorMainApp();
		midlet.startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
