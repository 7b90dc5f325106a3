package standin;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.cldc.socket.ServerSocketConnection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in MicroEmulator extension (load it with --impl standin.ServerSocketProtocol): MicroEmulator
 * 2.0.4 rejects the MIDP form "socket://" for a server socket on a system-assigned port. This opens
 * one on a free port and hands every other socket URL on to MicroEmulator's own socket connection.
 */
public class ServerSocketProtocol extends ConnectorAdapter implements ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("socket", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		if (name.equals("socket://") || name.equals("socket://:"))
			return new ServerSocketConnection(0);
		return new org.microemu.cldc.socket.Connection().open(name);
	}
}
