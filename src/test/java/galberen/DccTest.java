package galberen;

import static galberen.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.DccProxy;

/** DCC send and receive, and the file browser, on MicroEmulator's FileConnection. */
public class DccTest {
	static File root;
	static IrcPeer peer;
	static Channel ch;
	static byte[] data = new byte[3000];

	@BeforeClass
	public static void connectWithFiles() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		System.setProperty("user.home", home.getPath());
		root = new File(home, ".microemulator/filesystem/c");
		new File(root, "music").mkdirs();
		new Random(7).nextBytes(data);
		Files.write(new File(root, "send.bin").toPath(), data);
		Files.copy(Paths.get("src/main/resources/galberen/icons/Greeting.mid"), new File(root, "Greeting.MID").toPath());
		Files.write(new File(root, "gone.mid").toPath(), data);
		start();
		peer = new IrcPeer("UTF-8");
		ch = channel(joined(peer, "EFNet", "#dcc", "", "guest42 bob"), "#dcc");
	}

	/** Waits for the file list to hold these entries, then opens the named one. */
	static void open(String entry, final String... shown) throws Exception {
		waitFor("files " + Arrays.toString(shown), () -> {
			if (!(current() instanceof List))
				return false;
			List l = (List) current();
			String all = "";
			for (int i = 0; i < l.size(); i++)
				all += l.getString(i) + ",";
			for (String s : shown)
				if (!all.contains(s + ","))
					return false;
			return true;
		});
		if (entry == null)
			return;
		List l = (List) current();
		for (int i = 0; i < l.size(); i++)
			if (l.getString(i).equals(entry))
				l.setSelectedIndex(i, true);
		press("Open");
	}

	static void proxy(boolean on) throws Exception {
		advancedPage("Connection");
		choose((ChoiceGroup) item(0), "Use DCC proxy", on);
		press("Save");
		waitMainForm();
	}

	static void dccPage(int port) throws Exception {
		advancedPage("Dcc");
		type("Proxy server", "localhost");
		type("Port", "" + port);
		press("Save");
		waitMainForm();
	}

	/** Picks send.bin for bob from the channel's nick list. */
	static void pickForBob() throws Exception {
		show(ch);
		if (!ch.witem.list_use)
			ch.witem.keyPressed(Canvas.KEY_NUM5);
		ch.witem.list_selected = 0;
		press("Dcc send");
		open("c/", "c/");
		open("send.bin", "..", "music/", "send.bin");
	}

	/** Sends send.bin to bob from the channel's nick list; returns what bob receives. */
	static byte[] sendToBob(String offer) throws Exception {
		pickForBob();
		String[] dcc = peer.expect("PRIVMSG bob :\u0001DCC SEND send.bin ").split(" ");
		if (offer != null)
			assertEquals(offer, dcc[5]);
		assertEquals("3000", dcc[7]);
		Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(dcc[6]));
		byte[] got = new byte[3000];
		new DataInputStream(s.getInputStream()).readFully(got);
		assertEquals(-1, s.getInputStream().read());
		s.close();
		return got;
	}

	@Test
	public void dccSendDirect() throws Exception {
		proxy(false);
		assertArrayEquals(data, sendToBob(null));

		// Cancel in the file picker offers nothing and shows no error.
		show(ch);
		press("Dcc send");
		open(null, "c/");
		press("Cancel");
		waitFor("channel again", () -> current() == ch.form);
		Thread.sleep(500);
		assertFalse(current() instanceof Alert);
	}

	@Test
	public void dccSendThroughProxy() throws Exception {
		DccProxy p = new DccProxy(0);
		proxy(true);
		dccPage(p.port());
		assertArrayEquals(data, sendToBob("2130706433"));

		// A proxy whose 7-byte reply arrives in two parts.
		ServerSocket split = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		dccPage(split.getLocalPort());
		pickForBob();
		Socket phone = split.accept();
		OutputStream o = phone.getOutputStream();
		o.write(new byte[] { 0, 127, 0 });
		o.flush();
		Thread.sleep(300);
		o.write(new byte[] { 0, 1, 0x4E, 0x20 });
		o.flush();
		String[] dcc = peer.expect("PRIVMSG bob :\u0001DCC SEND send.bin ").split(" ");
		assertEquals("2130706433 20000", dcc[5] + " " + dcc[6]);
		byte[] got = new byte[3000];
		new DataInputStream(phone.getInputStream()).readFully(got);
		assertArrayEquals(data, got);
		phone.close();
		split.close();
	}

	@Test
	public void dccReceiveStoresTheWholeFile() throws Exception {
		ServerSocket sender = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		peer.send(":bob!b@h PRIVMSG guest42 :\u0001DCC SEND ../got.bin 2130706433 " + sender.getLocalPort()
				+ " 3000\u0001");
		waitFor("offer", () -> current() instanceof Alert && "Dcc Recieve".equals(current().getTitle()));
		press("Yes");
		Socket s = sender.accept();
		open("c/", "c/");
		open(null, "..", "music/");
		press("Save");
		OutputStream o = s.getOutputStream();
		o.write(data, 0, 500);
		o.flush();
		Thread.sleep(500);
		o.write(data, 500, data.length - 500);
		o.flush();
		final File got = new File(root, "got.bin");
		waitFor("stored file", () -> got.length() == 3000);
		assertArrayEquals(data, Files.readAllBytes(got.toPath()));
		s.close();

		// Cancel in the folder picker: nothing is stored and the sender is hung up on.
		peer.send(":bob!b@h PRIVMSG guest42 :\u0001DCC SEND kept.bin 2130706433 " + sender.getLocalPort()
				+ " 3000\u0001");
		waitFor("offer", () -> current() instanceof Alert && "Dcc Recieve".equals(current().getTitle()));
		press("Yes");
		s = sender.accept();
		open("c/", "c/");
		press("Cancel");
		s.setSoTimeout(10000);
		assertEquals(-1, s.getInputStream().read());
		Thread.sleep(500);
		assertFalse(current() instanceof Alert);
		assertTrue(Files.walk(root.getParentFile().toPath()).noneMatch(f -> f.toString().contains("kept")));
		s.close();
		sender.close();
	}

	@Test
	public void fileBrowserFoldersAndBack() throws Exception {
		display().setCurrent(GalbeRen.mainForm);
		waitMainForm();
		press("FileBrowser");
		open("c/", "c/");
		// Show opens the file under its own name, not a lower-cased one.
		open("Greeting.MID", "..", "music/", "Greeting.MID");
		waitFor("the player's form", () -> "Greeting.MID".equals(current().getTitle()) && ((Form) current()).size() == 0);
		press("Close");
		// A file gone since the list was read ends in an alert, back to the list.
		new File(root, "gone.mid").delete();
		open("gone.mid", "..", "gone.mid");
		screen("Cannot show file!");
		dismiss();
		open("music/", "..", "music/", "send.bin");
		open("..", "..");
		open("..", "..", "music/", "send.bin");
		open(null, "c/");
		press("Cancel");
		waitMainForm();
	}
}
