package galberen;

import static galberen.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs of a connected profile: one connection, the server played by the test. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectedJobsTest {
	static IrcPeer peer;
	static Listener l;
	static Channel ch;

	@BeforeClass
	public static void connectProfile() throws Exception {
		start();
		peer = new IrcPeer("UTF-8");
		l = joined(peer, "EFNet", "#chan", "alice", "guest42 @bob carol");
		peer.expect("ISON alice");
		ch = channel(l, "#chan");
	}

	static void say(ScreenOutput w, String line) throws Exception {
		show(w);
		w.wTextField.setString(line);
		press("Send");
	}

	@Test
	public void channelEventsChangeNickListAndHeader() throws Exception {
		peer.send(":dave!d@h JOIN :#chan");
		waitText(ch, "dave has joined #chan");
		waitFor("dave in the names", () -> ch.hasName("dave"));
		peer.send(":dave!d@h NICK :davy");
		waitText(ch, "dave is now known as davy");
		peer.send(":davy!d@h PART #chan :bye");
		waitText(ch, "davy left #chan");
		waitFor("davy gone", () -> !ch.hasName("davy"));
		peer.send(":bob!b@h MODE #chan +v carol");
		waitText(ch, "bob sets mode: +v carol");
		assertTrue(ch.list.contains("+carol"));
		peer.send(":bob!b@h TOPIC #chan :new topic");
		waitText(ch, "bob changed topic to 'new topic'");
		peer.send(":bob!b@h KICK #chan carol :out");
		waitText(ch, "carol have been kicked from #chan of bob (out)");
		peer.send(":bob!b@h QUIT :gone");
		waitText(ch, "bob has quit irc (gone)");
		waitFor("header", () -> "#chan[1]: new topic".equals(ch.witem.header));
		show(ch);
		press("View topic");
		waitFor("topic alert", () -> current() instanceof Alert
				&& "new topic".equals(((Alert) current()).getString()));
		peer.send(":bob!b@h JOIN :#chan");
		peer.send(":carol!c@h JOIN :#chan");
		waitFor("names back", () -> ch.list.size() == 3);

		peer.send(":guest42!u@h JOIN :#side");
		Channel side = channel(l, "#side");
		peer.send(":erin!e@h JOIN :#side");
		waitFor("erin in #side", () -> side.hasName("erin"));
		peer.send(":erin!e@h NICK :erin2");
		waitText(side, "erin is now known as erin2");
		assertTrue(side.hasName("erin2"));
		show(side);
		press("Close");
		peer.expect("part #side");
		assertNull(l.channels.get("#SIDE"));
	}

	@Test
	public void channelMessagesAndCommands() throws Exception {
		peer.send(":bob!b@h PRIVMSG #chan :hello there");
		waitText(ch, "bob> hello there");
		peer.send(":bob!b@h PRIVMSG #chan :\u0001ACTION dances\u0001");
		waitText(ch, "* bob  dances");
		say(ch, "/me waves");
		peer.expect("PRIVMSG #chan :\u0001ACTION waves\u0001");
		waitText(ch, "* guest42 waves");
		say(ch, "/msg bob a word");
		peer.expect("PRIVMSG bob :a word");
		waitText(ch, "Message to bob: a word");
		say(ch, "/mode #chan +i");
		peer.expect("mode #chan +i");
		waitText(ch, "RAW MESSAGE: /mode #chan +i");
		peer.send(":bob!b@h PRIVMSG #chan :\u0003,5 after a bare colour code");
		waitText(ch, "bob> ,5 after a bare colour code");
		peer.send(":bob!b@h PRIVMSG #chan :\u00034red\u0003 plain");
		waitText(ch, "bob> red plain");
		press("Names");
		press("Names");
		assertHas("bob> red plain", flat(ch));
		say(ch, "/clear");
		waitText(ch, "window cleared!");
		assertEquals("window cleared!\n", text(ch));

		// A long message over a three-line window loses its first line; the window still rewraps.
		ch.db.maxLinesInWindow = 3;
		String words = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen "
				+ "fifteen sixteen seventeen eighteen nineteen twenty twentyone twentytwo twentythree end";
		peer.send(":bob!b@h PRIVMSG #chan :" + words);
		waitText(ch, "twentythree end");
		assertTrue(text(ch).split("\n").length == 3 && !flat(ch).contains("bob>"));
		press("Names");
		press("Names");
		ch.db.maxLinesInWindow = 200;
		assertHas("twentythree end", flat(ch));
	}

	@Test
	public void consoleAnswersServerAndCtcp() throws Exception {
		peer.send("PING :irc.test");
		peer.expect("PONG :irc.test");
		peer.send(":bob!b@h PRIVMSG guest42 :\u0001VERSION\u0001");
		peer.expect("NOTICE bob :\u0001VERSION " + GalbeRen.mainForm.getTitle() + " " + GalbeRen.VERSION);
		peer.send(":bob!b@h PRIVMSG guest42 :\u0001PING 77\u0001");
		peer.expect("NOTICE bob :\u0001PING 77");
		peer.send(":bob!b@h PRIVMSG guest42 :\u0001FINGER\u0001");
		peer.expect("NOTICE bob :\u0001FINGER dont FINGER me!");
		peer.send(":bob!b@h PRIVMSG guest42 :\u0001TIME\u0001");
		peer.expect("NOTICE bob :\u0001TIME ");
		peer.send(":bob!b@h NOTICE guest42 :\u0001VERSION BobClient 1\u0001");
		waitText(l.console, "[bob VERSION reply]:BOBCLIENT 1");
		peer.send(":irc.test 372 guest42 :- motd line");
		waitText(l.console, "- motd line");

		peer.send(":irc.test 311 guest42 bob b host.test * :Bob B");
		peer.send(":irc.test 312 guest42 bob irc.test :Test server");
		peer.send(":irc.test 318 guest42 bob :End of WHOIS");
		waitFor("whois alert", () -> current() instanceof Alert
				&& ((Alert) current()).getString().startsWith("Nick: bob\nName: Bob B\nAddress: b@host.test\nServer: Test server"));
		peer.send(":irc.test 311 guest42 bob b host.test * :Bob B");
		peer.send(":irc.test 317 guest42 bob 3 :seconds idle");
		peer.send(":irc.test 318 guest42 bob :End of WHOIS");
		waitFor("second whois alert, its reply once", () -> current() instanceof Alert
				&& "Nick: bob\nName: Bob B\nAddress: b@host.test\nIdle: 3seconds\n".equals(((Alert) current()).getString()));
		peer.send(":irc.test 401 guest42 zed :No such nick");
		waitFor("no such nick alert", () -> current() instanceof Alert
				&& "No such nick zed".equals(((Alert) current()).getString()));
	}

	@Test
	public void favoritesSavePickDelete() throws Exception {
		say(ch, "");
		ch.wTextField.setString("first fav");
		press("Save Fav");
		show(ch);
		ch.wTextField.setString("second fav");
		press("Save Fav");
		Database reread = new Database(display());
		reread.load();
		assertEquals("first fav,second fav", join(reread.messages));

		show(ch);
		ch.wTextField.setString("");
		press("Favorites");
		screen("Favorites");
		select("second fav");
		waitFor("picked favourite", () -> "second fav".equals(ch.wTextField.getString()));
		show(ch);
		ch.wTextField.setString("fir");
		press("Favorites");
		assertEquals("first fav", ch.wTextField.getString());
		press("Delete Fav");
		screen("Delete favorites");
		select("first fav");
		waitFor("deleted", () -> ch.db.messages.size() == 1);
		screen("Deleted");
		dismiss();
		waitFor("channel again", () -> current() == ch.form);
		reread.load();
		assertEquals("second fav", join(reread.messages));
	}

	static String join(java.util.Vector v) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < v.size(); i++)
			b.append(i > 0 ? "," : "").append(v.elementAt(i));
		return b.toString();
	}

	@Test
	public void friendsWatchReportsOnlineAndOffline() throws Exception {
		peer.send(":irc.test 303 guest42 :alice");
		waitFor("private window", () -> l.privates.get("ALICE") != null);
		waitText((Private) l.privates.get("ALICE"), "alice is online!");
		peer.send(":irc.test 303 guest42 :");
		waitText(l.console, "alice is offline!");
	}

	@Test
	public void nickListCommands() throws Exception {
		show(ch);
		if (!ch.witem.list_use)
			ch.witem.keyPressed(Canvas.KEY_NUM5);
		ch.witem.list_selected = 0;
		assertEquals("bob", ch.list.elementAt(0));
		press("Whois");
		peer.expect("whois bob");
		press("Control");
		screen("bob");
		select("Op");
		peer.expect("mode #chan +o bob");
		// The control list stays open after a mode change; here the user leaves it for another
		// window and comes back, so the Ctcp list below is the next list picked from.
		show(ch);
		String[][] ctcp = { { "Ping", "PRIVMSG bob :\u0001PING " }, { "Version", "PRIVMSG bob :\u0001VERSION" },
				{ "Time", "PRIVMSG bob :\u0001TIME" } };
		for (int i = 0; i < ctcp.length; i++) {
			press("Ctcp");
			screen("bob");
			select(ctcp[i][0]);
			peer.expect(ctcp[i][1]);
			waitFor("channel again", () -> current() == ch.form);
		}
		press("Control");
		screen("bob");
		select("[Back]");
		waitFor("channel again", () -> current() == ch.form);
		press("Control");
		screen("bob");
		select("Kick");
		peer.expect("kick #chan bob");
		waitFor("channel again", () -> current() == ch.form);
		press("Query");
		waitFor("query window", () -> l.privates.get("BOB") != null
				&& current() == ((Private) l.privates.get("BOB")).form);
		show(ch);
		ch.witem.keyPressed(Canvas.KEY_NUM5);
		assertFalse(ch.witem.list_use);
	}

	@Test
	public void notifierAndTimestampOnChannelMessage() throws Exception {
		display().setCurrent(GalbeRen.mainForm);
		waitMainForm();
		press("Notifiers");
		screen("Notifiers");
		select("Channels");
		screen("Channels");
		choose((ChoiceGroup) item(0), "MessageBox", true);
		press("Save");
		screen("Notifiers");
		display().setCurrent(GalbeRen.mainForm);
		waitMainForm();
		press("Display settings");
		screen("Display settings");
		choose((ChoiceGroup) item(0), "Timestamp", true);
		press("Save");
		waitMainForm();
		peer.send(":carol!c@h PRIVMSG #chan :ping me");
		waitFor("message box", () -> current() instanceof Alert
				&& "#chan".equals(current().getTitle()));
		assertEquals("carol\nping me", ((Alert) current()).getString());
		assertTrue(flat(ch).matches(".*\\[\\d\\d:\\d\\d:\\d\\d\\] carol> ping me.*"));
	}

	@Test
	public void privateWindowSendWhoisAndNotifyList() throws Exception {
		peer.send(":zed!z@h PRIVMSG guest42 :psst");
		waitFor("private window", () -> l.privates.get("ZED") != null);
		Private p = (Private) l.privates.get("ZED");
		waitText(p, "zed> psst");
		say(p, "hi zed");
		peer.expect("PRIVMSG zed :hi zed");
		press("Whois");
		peer.expect("WHOIS zed");
		press("Add to notifylist");
		assertEquals("alice,zed", l.profile.friends);
		press("Close");
		assertNull(l.privates.get("ZED"));

		peer.send(":alice!a@h PRIVMSG guest42 :hey");
		waitFor("private window", () -> l.privates.get("ALICE") != null);
		show((Private) l.privates.get("ALICE"));
		press("Remove from notifylist");
		assertEquals("zed", l.profile.friends);

		peer.send(":zed!z@h PRIVMSG guest42 :back");
		waitFor("private window", () -> l.privates.get("ZED") != null);
		show((Private) l.privates.get("ZED"));
		press("Remove from notifylist");
		assertEquals("", l.profile.friends);
		press("Remove from notifylist");
		assertEquals("", l.profile.friends);
	}

	@Test
	public void windowsDialogsMainMenuAndDisconnect() throws Exception {
		show(ch);
		if (ch.witem.list_use)
			ch.witem.keyPressed(Canvas.KEY_NUM5);
		press("Join");
		screen("Join channel");
		((TextBox) current()).setString("extra");
		press("Ok");
		peer.expect("JOIN #extra");
		press("Query");
		screen("Query");
		((TextBox) current()).setString("dave");
		press("Ok");
		waitFor("query window", () -> l.privates.get("DAVE") != null);
		show(ch);
		press("Change nick");
		screen("Change nick");
		((TextBox) current()).setString("guest43");
		press("Ok");
		peer.expect("NICK guest43");
		press("Windows");
		screen("Windows");
		select("dave");
		waitFor("dave's window", () -> current() == ((Private) l.privates.get("DAVE")).form);
		show(ch);
		press("Main Menu");
		waitMainForm();
		press("Resume connection");
		waitFor("console", () -> current() == l.console.form);
		show(ch);
		press("Disconnect");
		peer.expect("Quit :used " + GalbeRen.mainForm.getTitle() + " " + GalbeRen.VERSION);
		waitMainForm();
	}
}
