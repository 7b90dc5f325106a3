package galberen;

import static galberen.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.BufferedReader;
import java.io.InputStreamReader;


import standin.BluetoothBridge;

/** The Bluetooth connection type on BlueCove's emulated stack, through the bridge stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
	static Process bridge;

	@BeforeClass
	public static void emulatedAir() throws Exception {
		// Port 0 asks the system for a free port, which is then closed so the emulator's registry
		// can bind it.
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		String port = "" + free.getLocalPort();
		free.close();
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryPort", port);
		// The emulator's server (the air) runs in this JVM; the bridge joins it from its own.
		com.intel.bluetooth.rmi.Server.start(port);
		bridge = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dbluecove.stack=emulator",
				"-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + port,
				BluetoothBridge.class.getName()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(bridge.getInputStream()));
		// Blocks until the bridge prints its ready line, echoing anything it prints before that.
		for (String line; !(line = out.readLine()).startsWith("Bluetooth bridge ready");)
			System.out.println("bridge: " + line);
		start();
		press("Advanced");
		select("Connection");
		screen("Connection");
		choose((ChoiceGroup) item("Connection type"), "Bluetooth", true);
		press("Save");
		waitMainForm();
	}

	/**
	 * One message each way over the radio link, then a check on whether the console showed a
	 * service search. Dropping the connection must send Quit and close the socket.
	 */
	static Listener session(boolean searches) throws Exception {
		IrcPeer peer = new IrcPeer("UTF-8");
		Listener l = joined(peer, "EFNet", "#blue", "", "guest42 bob");
		Channel ch = channel(l, "#blue");
		peer.send(":bob!b@h PRIVMSG #blue :by radio");
		waitText(ch, "bob> by radio");
		l.irc.writeLine("PRIVMSG #blue :and back");
		peer.expect("PRIVMSG #blue :and back");
		assertEquals(searches, flat(l.console).contains("Searching for bluetooth server"));
		l.irc.setConnected(false);
		peer.expect("Quit :used " + GalbeRen.mainForm.getTitle());
		peer.expectEnd();
		return l;
	}

	@Test
	public void a_searchesConnectsAndCachesTheService() throws Exception {
		session(true);
		Database db = new Database(display());
		db.load();
		assertTrue(db.bluetoothstring, db.bluetoothstring.startsWith("btspp://"));
	}

	@Test
	public void b_usesTheCachedService() throws Exception {
		session(false);
	}

	@Test
	public void c_withTheBridgeStoppedTheConnectEndsInAnAlert() throws Exception {
		// With the bridge gone, neither the cached URL nor a new search finds the service.
		bridge.destroy();
		bridge.waitFor();
		IrcPeer peer = new IrcPeer("UTF-8");
		editProfile("EFNet", peer.port(), "#blue", "");
		final Listener l = connect("EFNet");
		waitFor("error alert", () -> current() instanceof Alert && "Error".equals(current().getTitle()));
		// The cached URL failed, so the service was looked up once more, and not found.
		assertNull(l.console.db.bluetoothstring);
	}
}
