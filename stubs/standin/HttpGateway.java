package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the HTTP gateway (an outside server) that the Http connection type polls: it relays
 * each session to the IRC server named in its CONNECT or FC request. Bytes pass through untouched
 * (ISO-8859-1 both ways), so the phone's text encoding reaches the IRC server as it was sent.
 * Start: java standin.HttpGateway [port], then type http://localhost:PORT/wap/httpgateway into
 * Advanced -> Http.
 */
public class HttpGateway implements HttpHandler {
	private static final String BYTES = "ISO-8859-1";
	private final Hashtable sessions = new Hashtable();
	private final HttpServer server;
	private int lastId = 0;

	/** One relayed IRC connection and the lines it has received since the last poll. */
	class Session implements Runnable {
		final Socket socket;
		final Vector received = new Vector();
		String[] afterWelcome;

		Session(String hostPort) throws IOException {
			int colon = hostPort.lastIndexOf(':');
			socket = new Socket(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
			Thread t = new Thread(this, "gateway " + hostPort);
			t.setDaemon(true);
			t.start();
		}

		public void run() {
			try {
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1;) {
					if (b != '\n') {
						line.write(b);
						continue;
					}
					String l = new String(line.toByteArray(), BYTES).trim();
					line.reset();
					received.addElement(l);
					String[] words = l.split(" ");
					if (afterWelcome != null && words.length > 1 && words[1].equals("001")) {
						write(afterWelcome);
						afterWelcome = null;
					}
				}
			} catch (IOException e) {
			}
			close();
		}

		synchronized void write(String[] lines) throws IOException {
			OutputStream out = socket.getOutputStream();
			for (int i = 0; i < lines.length; i++)
				if (lines[i].trim().length() > 0)
					out.write((lines[i].trim() + "\r\n").getBytes(BYTES));
			out.flush();
		}

		/** Every line received since the last call, each ending in a newline. */
		String drain() {
			StringBuffer b = new StringBuffer();
			synchronized (received) {
				for (int i = 0; i < received.size(); i++)
					b.append(received.elementAt(i)).append('\n');
				received.removeAllElements();
			}
			return b.toString();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public HttpGateway(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
		server.createContext("/", this);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange ex) throws IOException {
		String reply;
		try {
			if (ex.getRequestMethod().equals("POST"))
				reply = poll(readAll(ex.getRequestBody()));
			else
				reply = command(query(ex.getRequestURI().getRawQuery()));
		} catch (Exception e) {
			reply = "$ERROR$\n" + e.getMessage();
		}
		byte[] body = reply.getBytes(BYTES);
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
		ex.close();
	}

	private String command(Hashtable q) throws IOException {
		String command = (String) q.get("command");
		if ("DISCONNECT".equals(command)) {
			Session s = (Session) sessions.remove(q.get("sessionid"));
			if (s != null)
				s.close();
			return "";
		}
		if (!"CONNECT".equals(command) && !"FC".equals(command))
			throw new IOException("unknown command " + command);
		Session s;
		try {
			s = new Session((String) q.get("data"));
		} catch (IOException e) {
			throw new IOException("Could not reach IRC server " + q.get("data") + ": " + e.getMessage());
		}
		if ("FC".equals(command)) {
			s.afterWelcome = fastConnectLines(q);
			s.write(((String) q.get("l")).split("\n"));
		}
		String id;
		synchronized (this) {
			id = "s" + (++lastId) + "x" + System.currentTimeMillis();
		}
		sessions.put(id, s);
		return id + "\n" + s.drain();
	}

	/** The joins, script lines and ISON that fast connect sends after the server's 001. */
	private static String[] fastConnectLines(Hashtable q) {
		Vector lines = new Vector();
		String[] channels = ((String) q.get("j")).split(",");
		for (int i = 0; i < channels.length; i++) {
			String c = channels[i].trim();
			if (c.length() > 0)
				lines.addElement("JOIN " + (c.startsWith("#") ? c : "#" + c));
		}
		String[] script = ((String) q.get("s")).split(";");
		for (int i = 0; i < script.length; i++)
			lines.addElement(script[i]);
		String friends = (String) q.get("f");
		if (friends.trim().length() > 0)
			lines.addElement("ISON " + friends);
		String[] a = new String[lines.size()];
		lines.copyInto(a);
		return a;
	}

	/** Body: "SR", the session, then lines to send, each ending in a newline. */
	private String poll(String body) throws IOException {
		String[] lines = body.split("\r?\n");
		Session s = lines.length > 1 ? (Session) sessions.get(lines[1].trim()) : null;
		if (s == null)
			throw new IOException("Unknown session");
		String[] out = new String[lines.length - 2];
		System.arraycopy(lines, 2, out, 0, out.length);
		s.write(out);
		String in = s.drain();
		return in.length() == 0 ? "ND\n" : in;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;)
			b.write(c);
		return new String(b.toByteArray(), BYTES);
	}

	/** Query values as the phone's URLencode writes them: %XX for each other char. */
	private static Hashtable query(String raw) {
		Hashtable q = new Hashtable();
		String[] pairs = raw == null ? new String[0] : raw.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq < 0)
				continue;
			String v = pairs[i].substring(eq + 1);
			StringBuffer b = new StringBuffer();
			for (int j = 0; j < v.length(); j++) {
				if (v.charAt(j) == '%' && j + 2 < v.length()) {
					b.append((char) Integer.parseInt(v.substring(j + 1, j + 3), 16));
					j += 2;
				} else
					b.append(v.charAt(j));
			}
			q.put(pairs[i].substring(0, eq), b.toString());
		}
		return q;
	}

	public static void main(String[] args) throws IOException {
		HttpGateway g = new HttpGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("HTTP gateway: http://localhost:" + g.port() + "/wap/httpgateway");
	}
}
