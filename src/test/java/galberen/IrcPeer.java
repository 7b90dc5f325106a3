package galberen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;

/** Test helper: plays the IRC server on a loopback socket for one client. */
public class IrcPeer implements Runnable {
	public final ServerSocket server;
	public final String charset;
	private Socket socket;
	/**
	 * Written by the reader thread and read by the test thread.
	 */
	private volatile boolean closed;
	private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	public IrcPeer(String charset) throws Exception {
		this.charset = charset;
		// Port 0, loopback only; a backlog of 5, though run() accepts just one client.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this);
		// A daemon, so a peer no client ever reached does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/**
	 * Queues every line until end of stream or an error; either way closed is set afterwards.
	 */
	public void run() {
		try {
			socket = server.accept();
			BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), charset));
			for (String l; (l = r.readLine()) != null;)
				lines.put(l);
		} catch (Exception e) {
		}
		closed = true;
	}

	/** Waits for a line from the client that starts with this text; earlier lines are passed. */
	public String expect(String start) throws Exception {
		// Lines that do not match are dropped for good, so later expects cannot see them.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			String l = lines.poll(100, TimeUnit.MILLISECONDS);
			if (l != null && l.startsWith(start))
				return l;
		}
		fail("client never sent " + start);
		return null;
	}

	/** Waits for the client to close the connection. */
	public void expectEnd() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end && !closed)
			lines.poll(100, TimeUnit.MILLISECONDS);
		if (!closed)
			fail("client never closed the connection");
	}

	public void send(String line) throws Exception {
		// socket is set by run() only once the client has connected.
		OutputStream o = socket.getOutputStream();
		// IRC lines end in CRLF.
		o.write((line + "\r\n").getBytes(charset));
		o.flush();
	}

	/** Takes the login and answers 001, as a server does. */
	public void login(String nick) throws Exception {
		expect("NICK " + nick);
		expect("USER ");
		send(":irc.test 001 " + nick + " :Welcome");
	}

	/** Takes a JOIN and answers it with the join and the names list. */
	public void join(String nick, String chan, String names) throws Exception {
		expect("JOIN " + chan);
		send(":" + nick + "!u@h JOIN :" + chan);
		send(":irc.test 353 " + nick + " = " + chan + " :" + names);
		send(":irc.test 366 " + nick + " " + chan + " :End of NAMES list");
	}
}
