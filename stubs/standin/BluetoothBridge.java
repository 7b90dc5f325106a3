package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * Stand-in for the Bluetooth bridge, the PC end of the Bluetooth connection type (an outside
 * program): it registers a btspp service with the UUID the phone looks for, reads the phone's
 * "host:port" line, connects there and relays bytes both ways, serving one phone after another.
 * Start it on BlueCove's emulated stack: java -Dbluecove.stack=emulator
 * -Dbluecove.emu.rmiRegistryHost=localhost standin.BluetoothBridge
 */
public class BluetoothBridge implements Runnable {
	public static final String URL = "btspp://localhost:102030405060708090A0B0C0D0E0F010;name=IrcBridge";
	private StreamConnectionNotifier notifier;

	/** Registers the service; run() then serves phones until close(). */
	public BluetoothBridge() throws IOException {
		LocalDevice.getLocalDevice();
		notifier = (StreamConnectionNotifier) MicroeditionConnector.open(URL);
	}

	public void close() throws IOException {
		notifier.close();
	}

	public void run() {
		try {
			while (true)
				serve(notifier.acceptAndOpen());
		} catch (IOException e) {
		}
	}

	private void serve(StreamConnection phone) {
		try {
			InputStream fromPhone = phone.openInputStream();
			OutputStream toPhone = phone.openOutputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int b; (b = fromPhone.read()) != '\n';) {
				if (b == -1)
					throw new IOException("phone left before naming the server");
				line.write(b);
			}
			String target = new String(line.toByteArray(), "ISO-8859-1").trim();
			int colon = target.lastIndexOf(':');
			Socket irc = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
			Thread up = pump(fromPhone, irc.getOutputStream());
			pump(irc.getInputStream(), toPhone).join();
			up.join();
			irc.close();
		} catch (Exception e) {
			System.err.println("bridge: " + e);
		}
		try {
			phone.close();
		} catch (IOException e) {
		}
	}

	/** Copies in to out on a thread of its own; closes out when in ends. */
	private static Thread pump(final InputStream in, final OutputStream out) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					byte[] buf = new byte[1024];
					for (int n; (n = in.read(buf)) != -1;) {
						out.write(buf, 0, n);
						out.flush();
					}
				} catch (IOException e) {
				}
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		});
		t.start();
		return t;
	}

	public static void main(String[] args) throws IOException {
		BluetoothBridge b = new BluetoothBridge();
		System.out.println("Bluetooth bridge ready: " + LocalDevice.getLocalDevice().getBluetoothAddress());
		b.run();
	}
}
