/*
 * Opens the main menu, picks its sixth entry and presses fire until the host's current MIDlet is
 * no longer the game, then clears the canvas's running field.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Ends the MIDlet, so it runs last in JobsSuite. */
public class ExitTest {

	@Test
	public void theMenusExitEndsTheMidlet() throws Exception {
		GameHost.toMenu();
		GameHost.selectMenu(5);
		GameHost.pressUntil(GameHost.FIRE, "the end of the MIDlet", new GameHost.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != GameHost.midlet;
			}
		});
		assertNotSame(GameHost.midlet, MIDletBridge.getCurrentMIDlet());
		GameHost.set("running", false);
	}
}
