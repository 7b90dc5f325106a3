/*
 * Receives and sends files over IRC DCC and also offers plain file browsing. Each constructor
 * fixes `type`, and run, on its own thread, dispatches on it. For a receive, the confirmation
 * alert leads to commandAction, which starts the thread on Yes. recieveDCCSend then connects to
 * the sender and hands the stream to FileBrowser.writeFile. DCCSend picks a file, takes an address
 * and port from the proxy reply or from a local server socket, announces them to the peer over
 * `irc`, and streams the file out. Exceptions from any branch end up in GalbeRen.writeError.
 */
package galberen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Handles dcc file transfers and file browsing.
 */
public class DCC implements Runnable, CommandListener {
    /**
     * For a receive this is the name the peer offered; for a send it is the chosen path, later cut
     * down to its last component.
     */
    public String filename;
    /**
     * IPv4 address packed into a number, highest byte first.
     */
    public long longip;
    /**
     * Exact byte count to transfer.
     */
    public int filesize;
    public String port;
    /**
     * One of the TYPE_ constants below; set by the constructor and read only by run.
     */
    public int type;
    public Irc irc;
    public String nick;

    public Display display;
    public Displayable nextdisplay;
    /**
     * commandAction tells the two commands apart by identity.
     */
    private Command cok = new Command("Yes", Command.OK, 1);
    private Command ccancel = new Command("No", Command.CANCEL, 1);

    public final static int TYPE_DCC_SEND_RECIEVE = 0;
    public final static int TYPE_DCC_SEND_SEND = 1;
    public final static int TYPE_FILEBROWSE = 2;

    private Database db;

    /**
     * Browse-only constructor: irc, nick and db stay null, so only the TYPE_FILEBROWSE branch of
     * run can work with this object.
     */
    public DCC(Display display, Displayable nextdisplay) {
        this.display = display;
        this.nextdisplay = nextdisplay;
        type = TYPE_FILEBROWSE;
    }

    /**
     * Send constructor; no dialog is shown, so the caller starts a Thread on this object. db must
     * be set, because DCCSend reads the proxy settings from it.
     */
    public DCC(Irc irc, String nick,
               Display display, Displayable nextdisplay, Database db) {
        this.irc = irc;
        this.nick = nick;
        this.display = display;
        this.nextdisplay = nextdisplay;
        this.db = db;
        type = TYPE_DCC_SEND_SEND;
    }


    /**
     * Receive constructor; it shows the confirmation at once, and nothing is transferred until the
     * user answers.
     */
    public DCC(Display display, String filename, long longip, String port,
               int filesize, String nick, Displayable nextdisplay) {

        this.filename = filename;
        this.longip = longip;
        this.port = port;
        this.filesize = filesize;
        this.display = display;
        this.nick = nick;
        this.nextdisplay = nextdisplay;

        this.type = TYPE_DCC_SEND_RECIEVE;

        // The size is shown in whole KB by integer division: 5000 bytes shows as 4 KB.
        Alert sendAlert = new Alert("Dcc Recieve",
                "Do you want to recieve " + filename +
                        " (" + (filesize / 1024) + " KB" + " ) from " +
                        nick,
                null, AlertType.CONFIRMATION);
        sendAlert.addCommand(cok);
        sendAlert.addCommand(ccancel);
        sendAlert.setCommandListener(this);
        display.setCurrent(sendAlert);
    }

    /**
     * Yes starts run on a new thread, so network and file work stay off the event thread. Either
     * answer returns to nextdisplay.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == cok) {
            (new Thread(this)).start();
        }
        display.setCurrent(nextdisplay);
    }

    /**
     * Connects to the sender's listening port and writes exactly filesize bytes to a local file.
     */
    public void recieveDCCSend() throws IOException {
        String ip = "";


        ip = new Long((longip & 0xff000000) >> 24).toString() + ".";
        ip += new Long((longip & 0x00ff0000) >> 16).toString() + ".";
        ip += new Long((longip & 0x0000ff00) >> 8).toString() + ".";
        ip += new Long((longip & 0x000000ff)).toString();


        System.err.println("IP: " + ip + ":" + port);
        StreamConnection sc = (StreamConnection) Connector.open("socket://" + ip + ":" + port, Connector.READ_WRITE);
        DataInputStream dis = sc.openDataInputStream();

        // Only the last path component of the offered name is used as the local file name.
        FileBrowser fb = new FileBrowser(display, nextdisplay);
        try {
            fb.writeFile(dis, filesize, baseName(filename));
        } finally {
            // Close failures are ignored; the connection is closed whether or not the file was
            // written.
            try {
                dis.close();
                sc.close();
            } catch (Exception e) {
            }
        }


    }

    /**
     * Returns the last component of a file name, without any directory part.
     */
    private static String baseName(String name) {
        // baseName accepts both '/' and '\\' as separators: "a/b\\c.txt" gives "c.txt". With no
        // separator, cut is -1 and the whole name is returned; a trailing separator gives "".
        if (name == null)
            return null;
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(cut + 1);
    }

    /**
     * Offers a chosen file to `nick` and streams it out, either through the configured proxy or
     * over a connection the peer opens to us.
     */
    public void DCCSend() throws IOException {

        ServerSocketConnection ssc = (ServerSocketConnection) Connector.open("socket://");
        System.err.println("LOCALADDRESS: " + ssc.getLocalAddress() + ":" + ssc.getLocalPort());
        String[] tmp = Utils.splitString(ssc.getLocalAddress(), ".");
        //convert the dotted address to a number

        long longip = Long.parseLong(tmp[0]) * (1 << 24) + Long.parseLong(tmp[1]) * (1 << 16) +
                Long.parseLong(tmp[2]) * (1 << 8) + Long.parseLong(tmp[3]);

        FileBrowser fb = new FileBrowser(display, nextdisplay);
        // Returns the picked path, or null when the picker is cancelled.
        filename = fb.browseFile(false);
        // Cancel in the file picker offers nothing.
        if (filename == null) {
            ssc.close();
            return;
        }

        FileConnection fc = (FileConnection) Connector.open("file://" + filename, Connector.READ);

        // Keeps only the text after the last '/': "/e:/music/a.mp3" becomes "a.mp3", the name
        // announced to the peer.
        while (filename.indexOf("/") != -1) {
            filename = filename.substring(filename.indexOf("/") + 1);
        }

        // fileSize returns a long; the transfer loop counts in int.
        filesize = (int) fc.fileSize();

        //connection to the receiver or the proxy
        StreamConnection socket = null;
        DataOutputStream oStream = null;

        String ip = "";
        int port = 0;
        //Use the dcc proxy
        if (db.dcc_proxy) {
            // Proxy mode: the connection goes out to the relay, which replies with the address and
            // port the peer will be told. The same socket then carries the file data.
            System.err.println("CONNECTO TO: " + db.dcc_proxy_server + " " + db.dcc_proxy_port);
            socket = (StreamConnection) Connector.open("socket://" + db.dcc_proxy_server + ":" + db.dcc_proxy_port, Connector.READ_WRITE);
            System.err.println("CONNECTED");
            DataInputStream iStream = socket.openDataInputStream();
            oStream = socket.openDataOutputStream();


            //proxy reply: bytes 1-4 are the ip, bytes 5-6 the port
            byte[] temp = new byte[7];
            // All 7 reply bytes are read, however the reply is split; byte 0 is skipped.
            iStream.readFully(temp, 0, 7);
            // Index 0 of the reply is skipped; parsing starts at byte 1.
            int i = 1;

            // Example reply bytes 1-6 of 10,0,0,5,0x4E,0x20 give longip 167772165 and port
            // 78*256+32 = 20000.
            longip = 0;
            longip += 16777216 * new Integer(Utils.unsignedByteToInt(temp[i])).longValue();
            i++;
            longip += 65536 * new Integer(Utils.unsignedByteToInt(temp[i])).longValue();
            i++;
            longip += 256 * new Integer(Utils.unsignedByteToInt(temp[i])).longValue();
            i++;
            longip += new Integer(Utils.unsignedByteToInt(temp[i])).longValue();
            i++;

            port = Utils.unsignedByteToInt(temp[i]) << 8;
            i++;
            port = port + Utils.unsignedByteToInt(temp[i]);
            i++;

            // The NOTICE shows the relay host name; ip2 is built only for the log line.
            ip = db.dcc_proxy_server;
            String ip2 = new Long((longip & 0xff000000) >> 24).toString() + ".";
            ip2 += new Long((longip & 0x00ff0000) >> 16).toString() + ".";
            ip2 += new Long((longip & 0x0000ff00) >> 8).toString() + ".";
            ip2 += new Long((longip & 0x000000ff)).toString();


            System.err.println("IP PORT: " + longip + " - " + ip2 + " - " + port);
        }
        //no proxy, incoming connection
        else {
            // Without a proxy, the peer is told the server socket's own address and port.
            ip = ssc.getLocalAddress();
            port = ssc.getLocalPort();
        }

        irc.getListener().console.write(new Message("Sending file " + filename + " to " + nick, 6));
        irc.writeLine("NOTICE " + nick + " :DCC Send " + filename + " (" + ip + ")");
        // CTCP request framed by \001: the peer reads the file name, the decimal address, the port
        // and the size, in that order.
        irc.writeLine("PRIVMSG " + nick + " :\001DCC SEND " + filename + " " + longip + " " + port + " " + filesize);

        DataInputStream dis = null;
        //when we are not using proxy we wait for an incoming connection
        if (!db.dcc_proxy) {
            // Blocks until the peer connects. It has to come after the offer above, because the
            // peer only learns the port from that message.
            socket = ssc.acceptAndOpen();
            oStream = socket.openDataOutputStream();
        }


        System.err.println("PRE SEND");

        dis = fc.openDataInputStream();
        // readed starts at 1024 so the loop is entered. Each pass reads at most the remaining
        // bytes, and the loop stops after the first short chunk. With filesize 2500, the chunks
        // are 1024, 1024 and 452. With 2048, a final empty chunk of 0 ends the loop. With 0, a
        // single empty pass ends it.
        int readed = 1024;
        int readed_total = 0;

        while (readed == 1024) {
            System.err.println("WRITING: " + readed);
            //don't read more than filesize..
            if (readed + readed_total > filesize)
                readed = filesize - readed_total;

            readed_total += readed;
            byte[] temp = new byte[readed];
            dis.readFully(temp);
            oStream.write(temp);
            oStream.flush();
        }
        System.err.println("AFT SEND");

        try {
            oStream.close();
            // Every stream is closed, including the unused server socket in proxy mode; close
            // errors are swallowed.
            socket.close();
            dis.close();
            fc.close();
            ssc.close();
        } catch (Exception e) {
        }

        irc.getListener().console.write(new Message("File " + filename + " sent to " + nick, 6));

    }

    /**
     * Thread entry point; whichever branch type selects runs, and any exception is shown over the
     * current screen.
     */
    public void run() {
        try {
            switch (type) {
                case TYPE_DCC_SEND_RECIEVE:
                    recieveDCCSend();
                    break;
                case TYPE_DCC_SEND_SEND:
                    DCCSend();
                    break;
                case TYPE_FILEBROWSE:
                    FileBrowser fb = new FileBrowser(display, nextdisplay);
                    // The picker is opened only for browsing; its result is discarded.
                    fb.onlybrowse = true;
                    fb.browseFile(false);
            }

        } catch (Exception e) {
            GalbeRen.writeError(e, display, display.getCurrent());
        }
    }

}
