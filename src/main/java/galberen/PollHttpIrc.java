/*
 * Keeps an IRC session alive through one or more HTTP gateways by polling instead of holding a
 * socket open. connect tries each comma-separated gateway in turn, and the first one that answers
 * supplies the session id and is used for all later requests. Outgoing lines wait in vectorSend
 * until sendReceive posts them in one batch. Every line in a response is appended to
 * vectorReceive, and readLine drains that queue without blocking. Failed polls are counted, and
 * further polls slow to a fixed five-second wait until one succeeds.
 */
package galberen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

public class PollHttpIrc implements Irc
{
    /**
     * Session id from the first response line of the connect request; it is sent both as the
     * JSESSIONID cookie and inside each poll body.
     */
    private String mSession = null;
    private Database db;
    private Display display;
    /**
     * Number of consecutive failed polls; it is reset to zero by the next successful poll.
     */
    private int erroroccured = 0;
    /**
     * FIFO of lines received from the gateway, filled by readData and emptied by readLine.
     */
    public Vector vectorReceive;
    /**
     * FIFO of lines waiting to be sent, filled by writeLine and drained in full by each
     * sendReceive.
     */
    public Vector vectorSend;
    /**
     * Gateway URL that accepted the connect; it stays null until connect succeeds, and disconnect
     * and sendReceive both post to it.
     */
    private String gateway = null;
    private Listener listener;
    /**
     * Polling stops when this is cleared: sendReceive returns during its wait as soon as it sees
     * false.
     */
    private boolean isconnected = false;
    
    public PollHttpIrc(Database db, Display display, Listener listener)
    {
        this.db       = db;
        this.display  = display;
        vectorReceive = new Vector();
        vectorSend    = new Vector();
        this.listener = listener;
    }

    /**
     * On failure, each gateway except the last is only logged and the next is tried. The last
     * failure is rethrown, and a non-IOException is wrapped in one. The loop stops at the first
     * gateway that connects.
     */
    public synchronized void connect(String host, int port) throws IOException, GatewayException
    {
        String [] gateways = Utils.splitString(db.gateway, ",");
        for (int i = 0; i < gateways.length; i++)
        {
            try
            {
                // The first gateway is tried silently; the message appears only for fallbacks.
                if (i > 0)
                {
                    listener.console.writeInfo("Trying to connect with gateway "+gateways[i]);
                }
                internalConnect(gateways[i], host, port);
                gateway = gateways[i];
                break;
            }
            catch(Exception e)
            {
                if (i < gateways.length-1)
                {
                    listener.console.writeInfo("Could not connect to gateway "+gateways[i]+" ("+e.toString()+")");   
                }
                else
                {
                    if (e instanceof IOException)
                        throw (IOException)e;
                    else
                        throw new IOException(e+"("+e.toString()+")");
                }
            }
        }
    }
    /**
     * Makes one GET request to the gateway. The command and target server go in the query string,
     * and the session id comes back as the first line of the reply.
     */
    private synchronized void internalConnect(String gw, String host, int port) throws IOException, GatewayException
    {
        HttpConnection connection = null;
        DataInputStream stream = null;

        try
        {
            isconnected = true;                     // Sets connect status to connected.
            String data = host+":"+port;            // data = "host:port"
            String command;
            // Fast connect sends the login string, startup script, channels and friends along with
            // the connect, each URL-encoded separately.
            if (db.fastconnect)
                command = "FC&l="+Utils.URLencode(Listener.authstring(listener.profile))+"&s="+Utils.URLencode(listener.profile.startupScript)+"&j="+Utils.URLencode(listener.profile.channels)+"&f="+Utils.URLencode(listener.profile.friends);
            else
                command = "CONNECT";
            // host and port travel together as "host:port" in the data parameter, for example
            // "irc.example:6667".
            connection = (HttpConnection)Connector.open(gw+"?version="+Utils.URLencode(GalbeRen.VERSION)+"&command="+command+"&data="+Utils.URLencode(data)+"&uid="+db.userkey,  Connector.READ_WRITE);
            setConnection(connection);              // Sets headers.
            // In MIDP, reading a header moves the connection out of setup and sends the request;
            // the returned value is discarded.
            connection.getHeaderField("Set-cookie"); 
            if (connection.getResponseCode() !=  HttpConnection.HTTP_OK)
                throw new GatewayException("Could not connect to gateway (HTTP errorcode "+connection.getResponseCode()+")");
            stream = connection.openDataInputStream();

            // The session id is taken from the head of the receive queue, so the queue must be
            // empty before this call or an older line would be taken as the id.
            readData(stream);
            // First line returned by the gateway is the session id
            mSession = (String)vectorReceive.firstElement();
            vectorReceive.removeElementAt(0);
       }
       catch (IOException ioex)
       {
           // Any I/O failure is rethrown with a "Could not connect: " prefix so that connect can
           // report it or try the next gateway.
           throw new IOException("Could not connect: "+ioex.toString());
       }
       finally
       {
           if ( stream != null ) stream.close();
           if ( connection != null ) connection.close();
           stream = null;
           connection = null;
       }
    }

    /**
     * Tells the gateway to end the session. Failures are printed to standard error and never
     * thrown, so disconnect cannot stop a shutdown.
     */
    public void disconnect()  throws IOException
    {
        HttpConnection connection = null;
        DataInputStream stream = null;
        
        try
        {
            connection = (HttpConnection)Connector.open(gateway+"?command=DISCONNECT&sessionid="+Utils.URLencode(mSession),  Connector.READ);
            setConnection(connection);
            if (mSession!= null) connection.setRequestProperty("Cookie", "JSESSIONID="+mSession.trim());
            // Opening the input stream sends the request; the reply itself is never read.
            stream = connection.openDataInputStream();
       }
       catch ( IOException ioex ) {
           System.err.println(ioex);
       }
       finally {
           if ( stream != null ) stream.close();
           if ( connection != null ) connection.close();
           stream = null;
           connection = null;
       }
       return;
    }
    
    public boolean isConnected()
    {
        return isconnected;
    }

    public void setConnected(boolean boolMode)
    {
        isconnected = boolMode;
    }

    /**
     * Never blocks: it returns the oldest received line, or null when the queue is empty.
     */
    public String readLine() throws IOException
    {
        if (!vectorReceive.isEmpty())
            return (String)Utils.popFifo(vectorReceive);
        return null;
    }

    /**
     * Waits, then sends every queued line and stores the reply lines in one POST. The wait is
     * fixed at five seconds after an error; otherwise it lasts up to polltime seconds.
     */
    public synchronized void sendReceive(boolean force) throws IOException,GatewayException
    {
        HttpConnection connection = null;         
        String outputString = "";
        DataInputStream stream = null;
        OutputStream dos = null;
        int i = db.polltime;
        if (erroroccured > 0)
        {
            try { Thread.sleep(5000); } catch(InterruptedException e) { }
        }
        else
        {
            // Wait up to polltime seconds, unless there is something to send right away
            while(i > 0)
            {
                if (!isconnected)
                    return;

                // Example: with polltime 10 and force set, a queued "PRIVMSG" line ends the wait
                // after the next one-second check. A queue headed by an "ISON" line waits the full
                // 10 seconds.
                if (!vectorSend.isEmpty() && force && !((String)vectorSend.firstElement()).startsWith("ISON"))
                    break;
                try { Thread.sleep(1000); } catch(InterruptedException e) { }
                 i--;
            }
        }

        try
        {
            // The size is read once, so lines that writeLine adds while this loop runs stay queued
            // for the next poll.
            for (int j = 0, n = vectorSend.size(); j < n; j++ )
            {
                String tmpString = (String)Utils.popFifo(vectorSend);
                outputString = outputString + tmpString +"\n";
            }
            connection = (HttpConnection)Connector.open(gateway,  Connector.READ_WRITE);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Connection", "close");
            if (mSession!= null) connection.setRequestProperty("Cookie", "JSESSIONID="+mSession.trim());

            // The body is "SR", the session id and then the newline-separated lines, encoded with
            // the configured charset.
            String request = "SR\r\n" + mSession + "\r\n" + outputString;

            byte tmp2[] = Encoding.getBytes(request, db.encoding);
            dos = connection.openOutputStream();
            dos.write(tmp2);

            stream = connection.openDataInputStream();
            readData(stream);
            // Only a full round trip clears the error count and restores the normal polltime wait.
            erroroccured = 0;
         }
        catch(IOException ex)
        {
            // The whole batch goes back as one entry at the front of the queue, ahead of lines
            // queued since; its lines already end in "\n". An empty batch is not queued.
            if (outputString.length() > 0)
                vectorSend.insertElementAt(outputString, 0);
            erroroccured++;

            // The fifth consecutive failure is reported to the caller; failures one to four only
            // requeue the batch.
            if (erroroccured == 5)
                throw new IOException("Could not connect to http server!");
        }
        finally
        {
            // Close errors are swallowed so they cannot hide the result of the poll.
            try
            {
                if ( stream != null ) stream.close();
                if ( dos != null ) dos.close();
                if ( connection != null ) connection.close();
                stream = null;
                connection = null;
                dos = null;
           }
           catch(Exception closeEx) { }
        }
    }

    /**
     * Reads the reply byte by byte. Each CR or LF ends a line, which is decoded and trimmed and,
     * when non-blank, appended to vectorReceive. Bytes after the last CR or LF are never queued.
     */
    private void readData(DataInputStream stream) throws IOException
    {
        ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();
            
        int read = 0;
        while((read = stream.read()) != -1)
        {
            // A CRLF pair yields one line: CR ends it, and LF then finds only an empty line, which
            // is skipped.
            if (read == 10 || read == 13)
            {
                String tmpString = Encoding.toString(tmpStream.toByteArray(), 0, tmpStream.size(), db.encoding);
                if (tmpString != null)
                {
                    tmpString = tmpString.trim();
                    if (!tmpString.equals(""))
                    {
                        // The "$ERROR$" marker makes the rest of the stream the error message,
                        // with each byte taken as one char. Lines queued before the marker stay in
                        // vectorReceive.
                        if (tmpString.equals("$ERROR$"))
                        {
                            StringBuffer tmpStringBuffer = new StringBuffer();
                            while ( (read = stream.read()) != -1)
                            {
                                tmpStringBuffer.append((char)read);
                            }
                            throw new GatewayException(tmpStringBuffer.toString());
                        }
                        vectorReceive.addElement(tmpString);
                        tmpStream.reset();
                     }
                }
            }
            else
            {
                tmpStream.write(read);
            }
        }
    }

    /**
     * Null or blank lines are dropped. Other lines are stored untrimmed and only sent by the next
     * sendReceive.
     */
    public void writeLine(String line) throws IOException
    {
        if ( line != null && !line.trim().equals("") )
        {
            vectorSend.addElement(line);
        }
    }

    /**
     * Must run before the request is sent, while the connection can still accept a method and
     * headers.
     */
    private void setConnection(HttpConnection connection) throws IOException
    {
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
        connection.setRequestProperty("Connection", "close");
    }
    public Listener getListener() {
        return listener;
    }
}
