package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the DCC proxy (an outside server) that DCC send uses when "Use DCC proxy" is on. For
 * each client it opens a listening socket for the receiver, answers 7 bytes (one unused, the IPv4
 * address 127.0.0.1, the port high byte first) and relays the client's bytes to the receiver that
 * connects there. Start: java standin.DccProxy [port], then Advanced -> Dcc: localhost and that port.
 */
public class DccProxy implements Runnable {
	private final ServerSocket server;

	public DccProxy(int port) throws IOException {
		server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this, "dcc proxy");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void run() {
		try {
			while (true) {
				final Socket client = server.accept();
				new Thread(new Runnable() {
					public void run() {
						relay(client);
					}
				}).start();
			}
		} catch (IOException e) {
		}
	}

	private void relay(Socket client) {
		try {
			ServerSocket forReceiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			int port = forReceiver.getLocalPort();
			OutputStream toClient = client.getOutputStream();
			toClient.write(new byte[] { 0, 127, 0, 0, 1, (byte) (port >> 8), (byte) port });
			toClient.flush();
			Socket receiver = forReceiver.accept();
			forReceiver.close();
			InputStream in = client.getInputStream();
			OutputStream out = receiver.getOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			out.flush();
			receiver.close();
		} catch (IOException e) {
		}
		try {
			client.close();
		} catch (IOException e) {
		}
	}

	public static void main(String[] args) throws IOException {
		DccProxy p = new DccProxy(args.length > 0 ? Integer.parseInt(args[0]) : 20000);
		System.out.println("DCC proxy on localhost:" + p.port());
		synchronized (p) {
			try {
				p.wait();
			} catch (InterruptedException e) {
			}
		}
	}
}
