/*
 * Carries IRC lines over a MIDP socket connection. writeLine queues outgoing lines and readLine
 * takes received ones from a queue; neither touches the socket. sendReceive does the I/O and must
 * be called repeatedly after connect. Each pass reads whatever bytes are available, splits them
 * into lines and writes at most one queued line.
 */
package galberen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

public class SocketIrc implements Irc {

    private DataOutputStream out;
    private DataInputStream in;
    private StreamConnection connection;
    private boolean isconnected = false;

    /**
     * FIFO queues shared between the I/O pass and callers; of the queue methods, only writeLine is
     * synchronized.
     */
    public Vector vectorSend;
    public Vector vectorReceive;
    private Display display;
    private Database db;
    private byte[] restbyte; //Rest of the string from the server
    private Listener listener;


    public SocketIrc(Database db, Display display, Listener listener) {
        this.db = db;
        vectorSend = new Vector();
        vectorReceive = new Vector();
        this.display = display;
        this.restbyte = null;
        this.listener =listener;
    }

    public boolean isConnected() {
        return isconnected;
    }
    public void setConnected(boolean b){
        isconnected=b;
    }

    /**
     * Reads only as many bytes as available() reports, so input never blocks. Bytes held over from
     * the previous pass go in front of the new ones. Each CR or LF ends a line, which is decoded
     * with db.encoding, trimmed and queued if not empty, so CRLF pairs yield no blank entries. The
     * bytes from the last terminator onward are kept in restbyte for the next pass.
     */
    public void sendReceive(boolean nowait) throws IOException {
        int pos = 0;
        int len = in.available();
        if (len > 0) {
            int resty = (restbyte == null) ? 0 : restbyte.length;
            byte[] arr = new byte[resty + len];
            if (restbyte != null) {
                System.arraycopy(restbyte, 0, arr, 0, restbyte.length);
            }
            in.readFully(arr, resty, len);
            int t;
            for (t = 0; t < arr.length; t++) {
                if ((arr[t] == 13) || (arr[t] == 10)) {//end of line
                    String s = Encoding.toString(arr, pos, t - pos,
                                                 db.encoding);
                    if (s != null) {
                        s = s.trim();
                        if (!s.equals("")) {
                            System.out.println("IN> " +s);
                            vectorReceive.addElement(s);
                        }
                    }
                    pos = t;
                } 
            }
            if (pos != arr.length ) {
                restbyte = new byte[arr.length - pos];
                System.arraycopy(arr, pos, restbyte, 0, restbyte.length );
            }
        }
        if (!vectorSend.isEmpty()) {
            String s = (String) Utils.popFifo(vectorSend) + "\r\n";
            out.write(Encoding.getBytes(s, db.encoding));
            out.flush();
            System.out.println( "OUT> " + s);
        }
        // When nothing arrived, sleeps 100 ms so a polling loop does not spin.
        if (len < 1) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {}
        }
    }

    public void connect(String host, int port) throws IOException,
        ConnectionNotFoundException {
        String name = "socket://" + host + ":" + port;
        System.err.println("URL: " + name);
        connection = (StreamConnection) Connector.open(name,Connector.READ_WRITE);
        out = connection.openDataOutputStream();
        in = connection.openDataInputStream();
        isconnected = true;
    }

    /**
     * Queues a QUIT line and runs one sendReceive pass before closing; errors while closing are
     * ignored.
     */
    public void disconnect() throws IOException {
        writeLine(("Quit :used WLIrc 2.0 Beta 5 (" +
                   System.getProperty("microedition.platform") + ")"));
        sendReceive(false);
        try {
            out.close();
            in.close();
            connection.close();
        }
        catch (Exception e) {}
    }

    /**
     * Returns the oldest received line, or null when none is waiting, so callers poll.
     */
    public String readLine() throws IOException {
        if (!vectorReceive.isEmpty()) {
            return ((String) Utils.popFifo(vectorReceive));
        }
        else {
            return null;
        }
    }

    /**
     * Null lines are dropped; the rest wait for sendReceive, which writes one line per pass.
     */
    public synchronized void writeLine(String s) throws IOException {
        if (s != null) {
            vectorSend.addElement(s);
        }
    }
    public Listener getListener() {
        return listener;
    }
}
