package galberen;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** The console for sending and receiving raw data */
public class Console extends ScreenOutput {

    /**
     * Constructor for Console
     * 
     * @param display
     *            The current Display
     * @param db
     *            The current Database
     * @param connection
     *            The current profile connection
     * @param irc
     *            The irc interface to use
     * @param title
     *            The title
     */
    public Console(Display display, Database db, Profile connection, Irc irc, String title) {
        // set members
        super(display, db, connection, irc, title);
    }

    /** Adds a text box */
    protected void addTextBox(Command c, Displayable d) {
        // Raw input is capped at 1000 characters.
        textbox = new TextBox("Write raw text", "", 1000, TextField.ANY);
        textbox.setCommandListener(this);
        textbox.addCommand(sendCommand);
        textbox.addCommand(cancelCommand);
        display.setCurrent(textbox);
    }

    /** Processes commands */
    public void commandAction(Command c, Displayable d) {
        super.commandAction(c, d);
    }

    /** Send data */
    protected void sendData(String data) throws IOException {
        irc.writeLine(data);
        // The sent line is echoed locally and the text box is dropped, so a new one is built on
        // the next add.
        write(data, false);
        show();
        textbox = null;
    }

    /** Write message in window */
    public void write(Message msg) {
        // Without debug on, only messages of type 3 reach the console.
        if (db.debug != Database.LITTLE_INFO || msg.getType() == 3) {
            super.write(msg);
        }// if
    }
}
