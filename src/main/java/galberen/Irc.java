/*
 * Defines what each protocol handler provides: connecting and disconnecting, reading and writing
 * single lines, a send-and-receive step with a no-wait flag, connection state, and its listener.
 */
package galberen;

import java.io.IOException;

/*
 * IRC protocol handler - all protocols must implement this
 * Interface
 */
public interface Irc {
    
	public void connect(String address,int port) throws IOException;
	public void disconnect() throws IOException;
	public String readLine() throws IOException;
	public void writeLine(String text) throws IOException;
	public void sendReceive(boolean nowait) throws IOException;
    public boolean isConnected();
    public void setConnected(boolean v);
    public Listener getListener();
}
