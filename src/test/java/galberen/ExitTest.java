/*
 * Checks that pressing Exit on the main form ends the MIDlet in the emulator.
 */
package galberen;

import static galberen.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		start();
		press("Exit");
		waitFor("the emulator's launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GalbeRen));
	}
}
