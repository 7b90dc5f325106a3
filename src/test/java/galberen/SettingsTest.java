/*
 * Drives the MIDlet's settings screens the way a user would, through the Phone helpers, and checks
 * the stored result by loading a second Database. Before each test the MIDlet is started and the
 * main form is made current, so every test begins its navigation from the same command list. Each
 * value is set through the UI first and asserted only after a Save has brought the main form back.
 * Where a screen has no stored field to check, the test only asserts that the right screen opens
 * or closes.
 */
package galberen;

import static galberen.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Configuration, Notifiers, Display settings and Advanced, read back from the record store. */
public class SettingsTest {

	@Before
	public void mainForm() throws Exception {
		start();
		display().setCurrent(GalbeRen.mainForm);
		waitMainForm();
	}

	/**
	 * Builds a Database separate from the one the running MIDlet holds, so the assertions see only
	 * what load() brings back and not unsaved in-memory values.
	 */
	static Database reread() {
		Database db = new Database(display());
		db.load();
		return db;
	}

	/**
	 * Joins the profile names with commas and no spaces, so [EFNet, BitlBee] gives "EFNet,BitlBee"
	 * and an empty vector gives "".
	 */
	static String names(java.util.Vector profiles) {
		String s = "";
		for (int i = 0; i < profiles.size(); i++)
			s += (i > 0 ? "," : "") + ((Profile) profiles.elementAt(i)).profilename;
		return s;
	}

	@Test
	public void profilesEditNewAddRemoveAndReadBack() throws Exception {
		press("Configuration");
		screen("Profiles");
		select("EFNet");
		screen("Config");
		type("Nick", "");
		press("Save");
		// An empty Nick must stop the save with this alert text; the test then makes the main form
		// current itself instead of dismissing the alert.
		waitFor("warning", () -> current() instanceof Alert
				&& "Nick must be set".equals(((Alert) current()).getString()));
		display().setCurrent(GalbeRen.mainForm);
		waitMainForm();
		press("Configuration");
		select("EFNet");
		screen("Config");
		type("Nick", "neo");
		type("Real name", "Thomas A");
		press("Save");
		waitMainForm();
		// Index 0 is EFNet, as the order asserted below confirms.
		Profile p = (Profile) reread().profiles.elementAt(0);
		assertEquals("neo", p.nick);
		assertEquals("Thomas A", p.realname);

		press("Configuration");
		select("BitlBee");
		screen("Config");
		type("Profile Name", "Copy");
		// BitlBee keeps its name in the list asserted below, so New Profile adds a fourth entry
		// under the typed name rather than renaming the profile being edited.
		press("New Profile");
		screen("Profiles");
		press("Add profile");
		screen("Config");
		type("Profile Name", "Added");
		press("Save");
		waitMainForm();
		assertEquals("EFNet,BitlBee,Copy,Added", names(reread().profiles));
		press("Configuration");
		screen("Profiles");
		((List) current()).setSelectedIndex(1, true);
		press("Remove");
		waitFor("list without BitlBee", () -> ((List) current()).size() == 3);
		assertEquals("EFNet,Copy,Added", names(reread().profiles));
	}

	@Test
	public void configurationWithNoProfilesSavesANewOne() throws Exception {
		press("Configuration");
		screen("Profiles");
		while (((List) current()).size() > 0) {
			// n is copied into a final local so the lambda can wait for exactly one entry fewer on
			// each pass; the loop ends when the list is empty.
			final int n = ((List) current()).size();
			((List) current()).setSelectedIndex(0, true);
			press("Remove");
			waitFor("one fewer", () -> ((List) current()).size() == n - 1);
		}
		press("Cancel");
		waitMainForm();
		press("Configuration");
		// With no profiles left, Configuration opens the Config form directly instead of the
		// Profiles list.
		screen("Config");
		type("Profile Name", "Only");
		press("Save");
		waitMainForm();
		assertEquals("Only", names(reread().profiles));
	}

	@Test
	public void notifierTypesReadBackAndCancelReturnsToList() throws Exception {
		press("Notifiers");
		screen("Notifiers");
		select("Friends");
		screen("Friends");
		choose((ChoiceGroup) item(0), "Beep", true);
		choose((ChoiceGroup) item(0), "Vibrate", true);
		press("Save");
		screen("Notifiers");
		// Beep and Vibrate together must be stored as "sV"; the flags read back next must select
		// entries 1 and 4 of the six.
		assertEquals("sV", reread().notifier_FRIEND);
		select("Friends");
		screen("Friends");
		boolean[] flags = new boolean[6];
		((ChoiceGroup) item(0)).getSelectedFlags(flags);
		assertArrayEquals(new boolean[] { false, true, false, false, true, false }, flags);
		choose((ChoiceGroup) item(0), "MessageBox", true);
		// MessageBox is chosen but not saved; Test only has to raise an alert titled "Test".
		press("Test");
		waitFor("test alert", () -> current() instanceof Alert && "Test".equals(current().getTitle()));
		display().setCurrent(GalbeRen.mainForm);
		waitMainForm();
		press("Notifiers");
		select("Private");
		screen("Private");
		// Cancel on a notifier page returns to the Notifiers list, and a second Cancel returns to
		// the main form.
		press("Cancel");
		screen("Notifiers");
		press("Cancel");
		waitMainForm();

		press("Advanced");
		screen("Advanced");
		select("Connection");
		screen("Connection");
	}

	@Test
	public void displaySettingsAndFontReadBack() throws Exception {
		press("Display settings");
		screen("Display settings");
		choose((ChoiceGroup) item(0), "Nicklist", false);
		choose((ChoiceGroup) item(0), "Show motd", false);
		// Unchecking Nicklist and Show motd and choosing "No extra window" must read back as
		// gui_show_names false, show_motd false and debug 0.
		choose((ChoiceGroup) item("Information"), "No extra window", true);
		type("Max lines in window", "50");
		type("Window height", "120");
		press("Save");
		waitMainForm();
		Database db = reread();
		assertFalse(db.gui_show_names);
		assertFalse(db.show_motd);
		assertEquals(0, db.debug);
		assertEquals(50, db.maxLinesInWindow);
		assertEquals(120, db.window_height);

		press("Display settings");
		screen("Display settings");
		press("Change font");
		screen("Config font");
		// Item 3 of the font form is a WindowItem preview, which must already hold lines and room
		// on screen before any font choice.
		WindowItem preview = (WindowItem) item(3);
		assertTrue(preview.getMaxlinesScreen() > 0);
		assertTrue(preview.lines.size() > 0);
		choose((ChoiceGroup) item("Size"), "Large", true);
		choose((ChoiceGroup) item("Style"), "Bold", true);
		press("Save");
		waitMainForm();
		db = reread();
		// The asserted numbers are the stored codes for Large and Bold.
		assertEquals(0, db.font_size);
		assertEquals(1, db.font_style);
	}

	@Test
	public void advancedPagesReadBack() throws Exception {
		press("Advanced");
		screen("Advanced");
		select("Connection");
		screen("Connection");
		choose((ChoiceGroup) item("Connection type"), "Http", true);
		choose((ChoiceGroup) item(0), "Socket poll", true);
		press("Save");
		waitMainForm();
		Database db = reread();
		assertEquals(1, db.connection);
		assertTrue(db.socket_poll);
		assertTrue(db.dcc_proxy);

		press("Advanced");
		screen("Advanced");
		select("Http");
		screen("Http");
		type("Gateway", "http://localhost:8080/gw");
		type("Poll time", "2");
		choose((ChoiceGroup) item(2), "Use fast connect", true);
		press("Save");
		waitMainForm();
		press("Advanced");
		select("Dcc");
		screen("Dcc");
		type("Proxy server", "localhost");
		type("Port", "2000");
		press("Save");
		waitMainForm();
		press("Advanced");
		select("Text encoding");
		screen("Text encoding");
		// The Other text is filled before Other is chosen; the lower-casing lets the check pass
		// whatever case the stored name has.
		type("Other", "UTF-16BE");
		choose((ChoiceGroup) item("Encoding"), "Other", true);
		press("Save");
		waitMainForm();
		press("Advanced");
		select("Server");
		screen("Server");
		assertEquals(0, ((javax.microedition.lcdui.Form) current()).size());
		// A single reread checks the Http, Dcc and Text encoding saves together.
		db = reread();
		assertEquals("http://localhost:8080/gw", db.gateway);
		assertEquals(2, db.polltime);
		assertTrue(db.fastconnect);
		assertEquals("localhost", db.dcc_proxy_server);
		assertEquals(2000, db.dcc_proxy_port);
		assertEquals("utf-16be", db.encoding.toLowerCase());
	}
}
