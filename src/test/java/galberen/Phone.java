package galberen;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Test helper: the MIDlet in MicroEmulator, driven by the commands a user presses. */
public class Phone {

	/**
	 * Starts the MIDlet once in this JVM, with an empty record store; later calls find it running.
	 * MicroEmulator's event thread sometimes dies on its own command race while startApp changes
	 * the main form's commands; the emulator is then started again. A loaded machine may take many
	 * seconds to show the main form.
	 */
	public static synchronized void start() throws Exception {
		// At most three starts of the emulator before the test fails.
		for (int tries = 0; !started; tries++) {
			assertTrue("the main form never showed", tries < 3);
			// The memory record store gives each emulator start an empty store; the two impls
			// supply files and server sockets.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--impl",
					"org.microemu.cldc.file.FileSystem", "--impl", "standin.ServerSocketProtocol",
					"galberen.GalbeRen" });
			// 600 waits of 50 ms give each try 30 seconds to show the main form.
			for (int i = 0; i < 600 && !started; i++) {
				Thread.sleep(50);
				started = MIDletBridge.getCurrentMIDlet() instanceof GalbeRen && current() == GalbeRen.mainForm;
			}
		}
	}

	/**
	 * Once true it stays true, so every later start() returns at once.
	 */
	static boolean started;

	public static Display display() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(String what, Check c) throws Exception {
		// The check runs before each 20 ms sleep, so a condition already true returns at once; 15
		// seconds in all.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			if (c.ok())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for a screen with this title to be current. */
	public static Displayable screen(final String title) throws Exception {
		waitFor("screen " + title, () -> current() != null && title.equals(current().getTitle()));
		return current();
	}

	/** Waits for the MIDlet's main form to be current. */
	public static void waitMainForm() throws Exception {
		waitFor("the main form", () -> current() == GalbeRen.mainForm);
	}

	/** Opens a page of Advanced from the main form. */
	public static void advancedPage(String page) throws Exception {
		display().setCurrent(GalbeRen.mainForm);
		waitMainForm();
		press("Advanced");
		select(page);
		screen(page);
	}


	static Command find(Vector v, String label) {
		for (int i = 0; i < v.size(); i++)
			if (((Command) v.elementAt(i)).getLabel().equals(label))
				return (Command) v.elementAt(i);
		return null;
	}

	/** Presses the command with this label on the current screen or on one of its items. */
	public static void press(String label) throws Exception {
		Displayable d = current();
		// getCommands is read by reflection, as the test has no other way to reach a screen's
		// commands.
		Method screenCommands = Displayable.class.getDeclaredMethod("getCommands");
		screenCommands.setAccessible(true);
		Command c = find((Vector) screenCommands.invoke(d), label);
		if (c != null) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
			return;
		}
		if (d instanceof Form) {
			Form f = (Form) d;
			for (int i = 0; i < f.size(); i++) {
				Item item = f.get(i);
				// Item commands sit in a field of Item, read the same way.
				java.lang.reflect.Field cf = Item.class.getDeclaredField("commands");
				cf.setAccessible(true);
				c = find((Vector) cf.get(item), label);
				if (c != null) {
					// An item's command is delivered as the command getItemCommand returns for
					// that item.
					Method ic = Command.class.getDeclaredMethod("getItemCommand", Item.class);
					ic.setAccessible(true);
					MIDletBridge.getMIDletAccess().getDisplayAccess()
							.commandAction((Command) ic.invoke(c, item), d);
					return;
				}
			}
		}
		// Reached only when neither the screen nor any of its items has a command with this label.
		fail("no command " + label + " on " + d.getTitle());
	}

	/** Picks an entry of the current list, as the select key does. */
	public static void select(String entry) throws Exception {
		waitFor("a list", () -> current() instanceof List);
		List l = (List) current();
		for (int i = 0; i < l.size(); i++) {
			if (l.getString(i).equals(entry)) {
				// Only the first entry whose text matches exactly is picked.
				l.setSelectedIndex(i, true);
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, l);
				return;
			}
		}
		fail("no entry " + entry + " in " + l.getTitle());
	}

	/** Dismisses the current alert, as its Done key does. */
	public static void dismiss() {
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, current());
	}

	/** The item with this label on the current form. */
	public static Item item(String label) {
		Form f = (Form) current();
		for (int i = 0; i < f.size(); i++)
			if (label.equals(f.get(i).getLabel()))
				return f.get(i);
		fail("no item " + label);
		return null;
	}

	public static void type(String label, String text) {
		((TextField) item(label)).setString(text);
	}

	/** The item at this index of the current form. */
	public static Item item(int index) {
		return ((Form) current()).get(index);
	}

	/** Selects the entry of an exclusive or multiple choice group. */
	public static void choose(Choice cg, String entry, boolean on) {
		for (int i = 0; i < cg.size(); i++)
			if (cg.getString(i).startsWith(entry))
				cg.setSelectedIndex(i, on);
	}

	/** Every line of a window, its segments joined without their format chars. */
	public static String text(ScreenOutput w) {
		StringBuffer b = new StringBuffer();
		// The window's lines are read under their own lock.
		synchronized (w.witem.lines) {
			for (int i = 0; i < w.witem.lines.size(); i++) {
				String[] segs = (String[]) w.witem.lines.elementAt(i);
				for (int j = 0; j < segs.length; j++)
					b.append(segs[j].substring(1));
				b.append('\n');
			}
		}
		return b.toString();
	}

	/** A window's text as one line, so that wrapped lines read whole. */
	public static String flat(ScreenOutput w) {
		// Wrapping splits a message over lines; with the newlines gone a test can search it whole.
		return text(w).replace("\n", "");
	}

	public static void waitText(final ScreenOutput w, final String part) throws Exception {
		waitFor("'" + part + "' in " + w.getName(), () -> flat(w).contains(part));
	}

	/** Points the profile at this list index to a local server, through Configuration -> Edit. */
	public static void editProfile(String name, int port, String channels, String friends)
			throws Exception {
		display().setCurrent(GalbeRen.mainForm);
		waitMainForm();
		press("Configuration");
		screen("Profiles");
		select(name);
		screen("Config");
		type("Irc server", "localhost");
		type("Irc server port", "" + port);
		type("Channels", channels);
		type("Friends list seperated with ,", friends);
		press("Save");
		waitMainForm();
	}

	/** Connects the named profile from the profile list; returns its listener. */
	public static Listener connect(String name) throws Exception {
		// Counted before connecting, so the wait below ends only when a new listener has been
		// added.
		int before = GalbeRen.servers.size();
		display().setCurrent(GalbeRen.mainForm);
		waitMainForm();
		press("Configuration");
		screen("Profiles");
		List l = (List) current();
		for (int i = 0; i < l.size(); i++)
			if (l.getString(i).equals(name))
				l.setSelectedIndex(i, true);
		press("Connect");
		waitFor("a new connection", () -> GalbeRen.servers.size() > before);
		// The newest listener is the last one in servers.
		return (Listener) GalbeRen.servers.lastElement();
	}

	/** Points the profile at the peer, connects it, takes its login and answers its one join. */
	public static Listener joined(IrcPeer peer, String profile, String chan, String friends,
			String names) throws Exception {
		editProfile(profile, peer.port(), chan, friends);
		Listener l = connect(profile);
		peer.login("guest42");
		// The client joins with a leading '#', so "web" is answered as "#web".
		peer.join("guest42", chan.startsWith("#") ? chan : "#" + chan, names);
		return l;
	}

	/** Brings a window to the front, as the Windows list does. */
	public static void show(final ScreenOutput w) throws Exception {
		display().setCurrent(w.form);
		waitFor("window " + w.getName(), () -> current() == w.form);
	}

	/** Waits for the listener's window of this channel. */
	public static Channel channel(final Listener l, final String name) throws Exception {
		// Channels are keyed by their upper-cased name.
		waitFor("channel " + name, () -> l.channels.get(name.toUpperCase()) != null);
		return (Channel) l.channels.get(name.toUpperCase());
	}

	public static void assertHas(String what, String in) {
		assertTrue("expected '" + what + "' in: " + in, in.contains(what));
	}
}
