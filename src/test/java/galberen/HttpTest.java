package galberen;

import static galberen.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.HttpGateway;

/** The Http connection type through the gateway stand-in. */
public class HttpTest {
	static HttpGateway gateway;

	@BeforeClass
	public static void httpConnection() throws Exception {
		start();
		gateway = new HttpGateway(0);
		press("Advanced");
		select("Connection");
		screen("Connection");
		choose((ChoiceGroup) item("Connection type"), "Http", true);
		press("Save");
		waitMainForm();
	}

	static void httpPage(String gateways, boolean fast) throws Exception {
		advancedPage("Http");
		type("Gateway", gateways);
		type("Poll time", "1");
		// Item 2 of the Http page is the choice group holding the fast connect option.
		choose((ChoiceGroup) item(2), "Use fast connect", fast);
		press("Save");
		waitMainForm();
	}

	static String url() {
		return "http://localhost:" + gateway.port() + "/wap/httpgateway";
	}

	@Test
	public void connectsThroughTheNextGatewayAndRelaysBothWays() throws Exception {
		// Nothing listens on port 1, so the client reports that gateway and goes on to the next in
		// the list.
		httpPage("http://localhost:1/down," + url(), false);
		IrcPeer peer = new IrcPeer("UTF-8");
		Listener l = joined(peer, "EFNet", "#web", "", "guest42 bob");
		waitText(l.console, "Could not connect to gateway http://localhost:1/down");
		Channel ch = channel(l, "#web");
		peer.send(":bob!b@h PRIVMSG #web :over http");
		waitText(ch, "bob> over http");
		show(ch);
		ch.wTextField.setString("back at you");
		press("Send");
		peer.expect("PRIVMSG #web :back at you");
		peer.send(":bob!b@h PRIVMSG guest42 :private hi");
		waitFor("private window", () -> l.privates.get("BOB") != null);
		waitText((Private) l.privates.get("BOB"), "bob> private hi");
		show(ch);
		press("Disconnect");
		peer.expectEnd();
	}

	@Test
	public void fastConnectLetsTheGatewayLogInAndJoin() throws Exception {
		httpPage(url(), true);
		IrcPeer peer = new IrcPeer("UTF-8");
		// The test expects JOIN #fast and then JOIN #second, so the name without a leading '#' is
		// given one.
		editProfile("BitlBee", peer.port(), "fast,#second", "carol");
		Listener l = connect("BitlBee");
		peer.login("guest42");
		peer.join("guest42", "#fast", "guest42");
		peer.expect("JOIN #second");
		peer.expect("NICKSERV identify <password>");
		peer.expect("ISON carol");
		Channel ch = channel(l, "#fast");
		peer.send(":carol!c@h PRIVMSG #fast :quick");
		waitText(ch, "carol> quick");
		l.irc.setConnected(false);
		peer.expectEnd();
	}

	@Test
	public void gatewayErrorIsShownAsAlert() throws Exception {
		httpPage(url(), false);
		IrcPeer closed = new IrcPeer("UTF-8");
		// Closing the peer's server socket leaves its port unreachable, so the gateway returns an
		// error instead of relaying.
		closed.server.close();
		editProfile("EFNet", closed.port(), "#web", "");
		connect("EFNet");
		waitFor("error alert", () -> current() instanceof Alert
				&& ((Alert) current()).getString().contains("Could not reach IRC server localhost:" + closed.port()));
		assertHas("(Error from http gateway)", ((Alert) current()).getString());
	}
}
