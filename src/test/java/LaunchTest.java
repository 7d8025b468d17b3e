import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {

	@Test
	public void theHostStartsTheGameThroughTheAdStandInAtTheMenu() throws Exception {
		GameHost.start();
		assertTrue(VservManager.startMainApp);
		assertEquals(0, GameCanvas.gameState);
		assertEquals("", GameHost.paintErrors());
	}
}
