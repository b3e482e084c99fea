package com.talbevan.arca;

import static com.talbevan.arca.Host.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs in a JVM of its own, as quitting ends the MIDlet. */
public class QuitTest {

	@Test
	public void quitFromTheMenu() throws Exception {
		start();
		choose("Quit");
		waitFor("the MIDlet to quit", 3000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
	}
}
