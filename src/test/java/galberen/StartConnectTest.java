/*
 * Starts the MIDlet once for the whole class, so its tests share one running instance and whatever
 * state earlier tests leave behind. It covers three things: the start screen without a Connect
 * command, a login against an IrcPeer that ends in a channel exchange, and KOI8-R text in both
 * directions once the Russian encoding is saved.
 */
package galberen;

import static galberen.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartConnectTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	@Test
	public void startShowsMainFormWithoutConnect() throws Exception {
		assertSame(GalbeRen.mainForm, current());
		// The first item of the main form must contain its title, a space and VERSION.
		assertHas(GalbeRen.mainForm.getTitle() + " " + GalbeRen.VERSION, ((StringItem) GalbeRen.mainForm.get(0)).getText());
		press("Configuration");
		screen("Profiles");
		display().setCurrent(GalbeRen.mainForm);
		waitMainForm();
		// fail() also throws AssertionError, but its message lacks "no command Connect", so
		// assertHas below still fails the test in that case.
		try {
			press("Connect");
			fail("Connect is still on the main form after the expiry date");
		} catch (AssertionError expected) {
			assertHas("no command Connect", expected.getMessage());
		}
	}

	@Test
	public void connectLogsInRunsStartupScriptAndShowsChannel() throws Exception {
		IrcPeer peer = new IrcPeer("ISO-8859-1");
		Listener l = joined(peer, "BitlBee", "test", "alice", "guest42 @bob");
		// These lines must reach the peer during login, before any channel traffic is checked.
		peer.expect("NICKSERV identify <password>");
		peer.expect("ISON alice");
		Channel ch = channel(l, "#test");
		peer.send(":bob!b@h PRIVMSG #test :hello there");
		waitText(ch, "bob> hello there");
		assertTrue(ch.witem.getMaxlinesScreen() > 0);
		ch.wTextField.setString("hi all");
		show(ch);
		// The message is typed into the channel's text field and sent with the Send command, so it
		// goes out through the UI path.
		press("Send");
		peer.expect("PRIVMSG #test :hi all");
	}

	@Test
	public void koi8rProfileEncodingIsUsedBothWays() throws Exception {
		// The main form is made current here because another test may have left a channel screen
		// showing.
		display().setCurrent(GalbeRen.mainForm);
		press("Advanced");
		screen("Advanced");
		select("Text encoding");
		screen("Text encoding");
		choose((ChoiceGroup) item("Encoding"), "Russian", true);
		press("Save");
		waitMainForm();

		IrcPeer peer = new IrcPeer("KOI8-R");
		Listener l = joined(peer, "EFNet", "#ru", "", "guest42 boris");
		Channel ch = channel(l, "#ru");
		peer.send(":boris!b@h PRIVMSG #ru :\u043f\u0440\u0438\u0432\u0435\u0442");
		waitText(ch, "boris> \u043f\u0440\u0438\u0432\u0435\u0442");
		// The line is written straight through the connection, without the UI, so only the
		// outgoing encoding is being tested.
		l.irc.writeLine("PRIVMSG #ru :\u043c\u0438\u0440");
		peer.expect("PRIVMSG #ru :\u043c\u0438\u0440");
	}
}
