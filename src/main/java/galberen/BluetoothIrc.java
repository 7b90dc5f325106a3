package galberen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

/** Irc interface over a Bluetooth stream */
public class BluetoothIrc implements Irc {
    /** Bluetooth server UUID */
    public static final UUID UID = new UUID("102030405060708090A0B0C0D0E0F010", false);
    /** Data output stream */
    private DataOutputStream out;
    /** Data input stream */
    private DataInputStream in;
    /** Bluetooth data stream connection */
    private StreamConnection connection;
    /** Is the connection currently alive? */
    private boolean isconnected = false;
    /** Contains data to send */
    public Vector vectorSend;
    /** Contains data received */
    public Vector vectorReceive;
    /** The display */
    private Display display;
    /** Current database */
    private Database db;
    /** Bytes left over from the last read */
    private byte[] restbyte;
    /** Listener */
    private Listener listener;

    /**
     * Constructor for BluetoothIrc
     * 
     * @param db
     *            The current database
     * @param display
     *            The display
     * @param listener
     *            Listener
     */
    public BluetoothIrc(Database db, Display display, Listener listener) {
        this.db = db;
        vectorSend = new Vector();
        vectorReceive = new Vector();
        this.display = display;
        restbyte = null;
        this.listener = listener;
    }

    /** Is connected */
    public boolean isConnected() {
        return isconnected;
    }

    /** Set connected */
    public void setConnected(boolean isconnected) {
        this.isconnected = isconnected;
    }

    /** Sends and receives pending data */
    public void sendReceive(boolean nowait) throws IOException {
        // Nothing is read when no bytes are available, so a partial line is held in restbyte until
        // more data arrives.
        int av = in.available();
        if (av > 0) {
            // Bytes kept from the previous call go in front of the new ones, so a line split
            // across two reads is put back together.
            int offset = restbyte == null ? 0 : restbyte.length;
            byte[] bytes = new byte[offset + av];
            if (restbyte != null)
                System.arraycopy(restbyte, 0, bytes, 0, restbyte.length);
            in.readFully(bytes, offset, av);
            int start = 0;
            int i;
            // read message line by line
            for (i = 0; i < bytes.length; i++) {
                // Either CR or LF ends a line. The delimiter byte stays at the front of the next
                // segment, and trim() removes it there.
                if (bytes[i] == '\r' || bytes[i] == '\n') {
                    String res = Encoding.toString(bytes, start, i - start, db.encoding);
                    if (res != null) {
                        res = res.trim();
                        // Segments that are empty after trimming are dropped, such as the one
                        // between the CR and LF of a CRLF pair.
                        if (!res.equals("")) {
                            System.out.println("IN> " + res);
                            vectorReceive.addElement(res);
                        }
                    }// if
                    start = i;
                }// if
            }// for
            // remember extra bytes
            if (start != bytes.length) {
                restbyte = new byte[i - start];
                System.arraycopy(bytes, start, restbyte, 0, restbyte.length);
            }
        }
        // write fifo
        if (!vectorSend.isEmpty()) {
            // Each call writes at most the oldest queued line, in db.encoding, ended with CRLF.
            String write = (String) Utils.popFifo(vectorSend) + "\r\n";
            out.write(Encoding.getBytes(write, db.encoding));
            out.flush();
            System.out.println("OUT> " + write);
        }
        // wait some 100ms for no load
        if (av < 1) {
            try {
                Thread.sleep(100);
            } catch (java.lang.InterruptedException ex) {
            }
        }// if
    }

    /**
     * Locates bluetooth server
     * 
     * @param agent
     *            The available agent
     * @throws BluetoothStateException
     *             When the search is unavailable
     */
    private void findBlueToothServer(DiscoveryAgent agent) throws BluetoothStateException {

        // search for bluetooth server
        listener.console.writeInfo("Searching for bluetooth server");
        // Security 0 asks for neither authentication nor encryption, and false does not require
        // the master role. A null result means no server was found, and the cached string is
        // cleared.
        db.bluetoothstring = agent.selectService(UID, 0, false);
        if (db.bluetoothstring != null) {
            listener.console.writeInfo("BluetoothServer found");
            db.save(Database.SAVETYPE_CONFIG);
        }// if
    }

    /** Connect to it */
    public void connect(String host, int port) throws IOException, ConnectionNotFoundException {
        // search for discovery agent
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        DiscoveryAgent agent = local.getDiscoveryAgent();

        // connect to it
        listener.console.writeInfo("Search for BluetoothServer");
        // Found stays true only when the URL came from the cached database value. In that case a
        // failed open may retry once with a fresh search.
        boolean found = true;
        if (db.bluetoothstring == null || db.bluetoothstring.equals("")) {
            findBlueToothServer(agent);
            // we have newly found service
            found = false;
        }
        try {
            connection = (StreamConnection) Connector
                    .open(db.bluetoothstring, Connector.WRITE | Connector.READ);
        } catch (Exception e) {
            // perhaps out of date? if not found from search, execute it to
            // retrieve
            if (!found) {
                // rethrow as it was newly retrieved
                if (e instanceof IOException)
                    throw (IOException) e;
                else if (e instanceof javax.microedition.io.ConnectionNotFoundException)
                    throw (javax.microedition.io.ConnectionNotFoundException) e;
                else
                    throw new IOException(e.toString());
            }
            // The cached URL may be stale, so it is looked up again and opened once more; a second
            // failure propagates.
            listener.console.writeInfo("Could not find cached bluetooth server");
            findBlueToothServer(agent);
            connection = (StreamConnection) Connector
                    .open(db.bluetoothstring, Connector.WRITE | Connector.READ);
        }

        // create streams
        out = connection.openDataOutputStream();
        // The first line sent names the target host and port. It uses the platform default
        // encoding, not db.encoding.
        String write = host + ":" + port + "\n";
        out.write(write.getBytes());
        out.flush();
        in = connection.openDataInputStream();

        // set connected
        isconnected = true;
    }

    /** Disconnect */
    public void disconnect() throws IOException {
        // One sendReceive pass writes only the oldest queued line, so the quit goes out here only
        // if nothing else was waiting.
        writeLine("Quit :used WLIrc 2.0 Beta 5");
        sendReceive(false);
        // Errors while closing are ignored, so disconnect does not fail after the quit was
        // attempted.
        try {
            out.close();
            in.close();
            connection.close();
        } catch (Exception e) {
        }
    }

    /** Read a line until end marker occurs */
    public String readLine() throws IOException {
        if (!vectorReceive.isEmpty())
            return (String) Utils.popFifo(vectorReceive);
        else
            return null;
    }

    /** Take line payload and write out */
    public void writeLine(String line) throws IOException {
        // Null lines are ignored.
        synchronized (this) {
            if (line != null) {
                vectorSend.addElement(line);
            }
        }
    }

    /** Get listener */
    public Listener getListener() {
        return listener;
    }
}
