/*
 * Provides one chat window: a Form that holds a WindowItem showing messages and, when
 * db.gui_show_textfield is set, an inline TextField for input; without it a separate TextBox is
 * opened for typing. Windows are pushed onto the shared GalbeRen.allwindows vector, which close()
 * and the Windows list use to switch screens. Commands from the item, the text field, the text
 * boxes and the lists all funnel into commandAction(Command, Item). It tells requests apart by the
 * Command object and by which of the textbox, favlist, dynlist and delfavlist fields is non-null.
 * Typed text goes through sendData, which turns slash commands into IRC lines queued on irc, and
 * through write, which stamps messages and appends them to the WindowItem.
 */
package galberen;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ScreenOutput  implements CommandListener, ItemStateListener, ItemCommandListener{
    protected Display  display;
    protected Irc      irc;
    protected Database db;
    protected Profile  profile;

    /**
     * Titles of the text boxes built in commandAction; the okCommand branch compares the open
     * textbox title with CHANGE_NICK and JOIN_CHANNEL to pick its action, so these must match the
     * titles passed to the TextBox constructors.
     */
    private static final String CHANGE_NICK = "Change nick";
    private static final String JOIN_CHANNEL = "Join channel";
    private static final String QUERY = "Query";

    /**
     * Non-null only while a separate text entry screen is open; getTextBoxData, setTextBoxData,
     * Cancel and the favorites handling use it to choose between that box and wTextField.
     */
    protected TextBox          textbox;
    protected Command          msgCommand;
    protected Command          saveCommand;
    protected Command          autoCompleteCommand;
    protected Command          deleteCommand;
    protected Command          sendCommand;
    protected Command          cancelCommand;
    protected Command          okCommand;
    protected Command          colorCommand;
    protected Command          boldCommand;
    protected Command          underlineCommand;
    protected Command          whoisCommand;
    protected Command          ctcpCommand;
    protected Command          dccCommand;
    protected Command          controlCommand;
    protected Command          namesCommand;
    protected Command          closeCommand;
    protected Command          topicCommand;
    protected Command          backgroudCommand;
    private   Command          disconnectCommand;
    private   Command          windowsCommand;
    private   Command          mainMenuCommand;
    protected Form             form;
    protected WindowItem       witem;//window
    protected TextField        wTextField;
    private   String           name;
    /**
     * Each list field is set when its List is shown and set back to null once a selection or
     * cancel is done with it, so the null checks in commandAction tell which list a SELECT_COMMAND
     * came from.
     */
    private   List             dynlist;
    private   List             favlist;
    private   List             delfavlist;
    protected Command          nickCommand;
    protected Command          joinCommand;
    protected Command          queryCommand;
    /**
     * Holds the nick last requested through the Change nick box.
     */
    protected String           changenick;
    protected boolean          showlist;
    protected Vector           list;
    /**
     * Command labels; NAMES, VIEWTOPIC and CLOSE are used for the names, topic and close commands.
     */
    private static final String CTCP     = "Ctcp";
    private static final String NAMES     = "Names";
    private static final String VIEWTOPIC = "View topic";
    private static final String CLOSE     = "Close";
    
    public ScreenOutput(Display display, Database db, Profile profile, Irc irc, String name) {
        changenick = null;
        showlist = false;
        // A Console is left out of allwindows when debug is LITTLE_INFO; every other window is
        // pushed, so it appears in the Windows list and close() can fall back to it.
        if( db.debug != Database.LITTLE_INFO || !(this instanceof Console)) {
            GalbeRen.allwindows.push(this);
        }
        this.profile = profile;
        this.display = display;
        this.name = name;
        this.db = db;
        this.irc = irc;
        // In LCDUI a lower priority number ranks a command higher, so Send and Ok at 1 come before
        // the formatting and menu commands.
        autoCompleteCommand = new Command("Favorites", Command.SCREEN, 2);
        saveCommand = new Command("Save Fav", Command.SCREEN, 3);
        deleteCommand = new Command("Delete Fav", Command.SCREEN, 4);
        sendCommand = new Command("Send", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        okCommand = new Command("Ok", Command.OK, 1);
        colorCommand = new Command("Insert color char", Command.SCREEN, 6);
        boldCommand = new Command("Insert bold char", Command.SCREEN, 6);
        underlineCommand = new Command("Insert Underline char", Command.SCREEN, 6);
        msgCommand = new Command("Msg", Command.OK, 10);
        windowsCommand = new Command("Windows", Command.SCREEN, 20);
        joinCommand = new Command("Join", Command.SCREEN, 30);
        queryCommand = new Command("Query", Command.SCREEN, 40);
        nickCommand = new Command("Change nick", Command.SCREEN, 50);
        disconnectCommand = new Command("Disconnect", Command.SCREEN, 70);
        backgroudCommand = new Command("Run in background", Command.SCREEN, 80);
        whoisCommand = new Command("Whois",Command.SCREEN,80);
        dccCommand = new Command("Dcc send",Command.SCREEN,80);
        controlCommand = new Command("Control",Command.SCREEN,80);
        mainMenuCommand = new Command("Main Menu",Command.SCREEN,80);
        namesCommand =  new Command(NAMES,Command.SCREEN,500);
        topicCommand = new Command(VIEWTOPIC,Command.SCREEN,15);
        closeCommand = new Command(CLOSE,Command.SCREEN,100);
        ctcpCommand =  new Command(CTCP,Command.SCREEN,100);

        // The screen size is measured from the Displayable currently shown and cached in db only
        // if not yet set, so later windows reuse the first values; when nothing is shown yet, the
        // stored values stay unchanged.
        if (display.getCurrent() != null) {
            if (db.window_height < 1) {
                db.window_height = display.getCurrent().getHeight();
            }
            if (db.window_width < 1) {
                db.window_width = display.getCurrent().getWidth();
            }
        }
        form = new Form(null);
        form.setItemStateListener(this);
        int window_height = db.window_height;
        int window_width = db.window_width;
        // The text field's preferred height is taken off the window height so both fit on the
        // form; if the field is at least as tall as the whole window, only 5 pixels are taken off.
        // E.g. window 200 and field 30 give the WindowItem 170.
        if (db.gui_show_textfield) {
            wTextField = new TextField(null, null, 255, TextField.ANY);
            wTextField.setLayout(Item.LAYOUT_LEFT);
            int newWindowHeight = 5;
            int itemh = wTextField.getPreferredHeight();
            if (itemh < window_height) {
                newWindowHeight = itemh;
            }
            window_height = window_height - newWindowHeight;
        }
        witem = new WindowItem(name, db, this, window_width, window_height);
        witem.setPreferredSize(window_width, window_height);
        witem.setItemCommandListener(this);
        witem.headerColor = 0xC8C8FF;
        // Starts with the normal window menu; addWitemNamesCommand swaps in the set used for a
        // selected name.
        addCommandsWitem();
        witem.setLayout(Item.LAYOUT_CENTER);
        form.append(witem);
        if (db.gui_show_textfield) { 
            wTextField.addCommand(sendCommand);
            wTextField.addCommand(saveCommand);
            wTextField.addCommand(autoCompleteCommand);
            wTextField.addCommand(deleteCommand);
            wTextField.addCommand(cancelCommand);
            wTextField.addCommand(colorCommand);
            wTextField.addCommand(boldCommand);
            wTextField.addCommand(underlineCommand);
            // Send is the default command, so the device's select key sends the typed line.
            wTextField.setDefaultCommand(sendCommand);

            wTextField.setItemCommandListener(this);
            form.append(wTextField);
        }
    }

    /**
     * Restores the normal window menu by removing the four per-name actions and adding the general
     * ones, with Msg as the default; LCDUI ignores removing an absent command or adding one
     * already present, so this can be called repeatedly.
     */
    public void addCommandsWitem() {
        witem.removeCommand(whoisCommand);
        witem.removeCommand(controlCommand);
        witem.removeCommand(ctcpCommand);
        witem.removeCommand(dccCommand);
        witem.addCommand(msgCommand);
        witem.addCommand(windowsCommand);
        witem.addCommand(disconnectCommand);
        witem.addCommand(backgroudCommand);
        witem.addCommand(joinCommand);
        witem.addCommand(nickCommand);
        witem.addCommand(queryCommand);
        witem.addCommand(mainMenuCommand);
        witem.setDefaultCommand(msgCommand);
    }
    /**
     * Switches to the per-name menu: the general commands are removed, Query stays and becomes the
     * default, and Whois, Control, Ctcp and Dcc send are added.
     */
    public void addWitemNamesCommand() {
        witem.removeCommand(msgCommand);
        witem.removeCommand(windowsCommand);
        witem.removeCommand(disconnectCommand);
        witem.removeCommand(backgroudCommand);
        witem.removeCommand(joinCommand);
        witem.removeCommand(nickCommand);
        witem.removeCommand(mainMenuCommand);
        witem.addCommand(whoisCommand);
        witem.addCommand(controlCommand);
        witem.addCommand(ctcpCommand);
        witem.addCommand(dccCommand);
        witem.setDefaultCommand(queryCommand);
    }
    /**
     * Own lines become message type 2 and others type 1; write(Message) counts both as chat
     * traffic for the window status.
     */
    public void write(String s, boolean own) {
        write(new Message(s, ((own) ? 2
                              : 1) ));
    }

    /**
     * Sets the window status before appending: 0 when this form is on screen, 1 for a chat line
     * (type 1 or 2) in a hidden window, and 3 for any other type, such as info lines. With
     * gui_timestamp on, m.text itself is changed to carry a "[hour:minute:second] " prefix built
     * with Utils.addPrezedingZero.
     */
    public void write(Message m) {
        if (getDisplayable().isShown()) {
            witem.windowstatus = 0;
        }
        else {
            if (m.getType() == 1 || m.getType() == 2) {
                witem.windowstatus = 1;
            }
            else {
                witem.windowstatus = 3;
            }
        }
        if (db.gui_timestamp) {
            Calendar c = Calendar.getInstance();
            String str = Utils.addPrezedingZero(c.get(Calendar.HOUR_OF_DAY)) + ":" +
                Utils.addPrezedingZero(c.get(Calendar.MINUTE)) + ":" +
                Utils.addPrezedingZero(c.get(Calendar.SECOND));
            m.text = "[" + str + "] " + m.text;
        }
        witem.addText(m);
    }

    /**
     * Info lines are type 3, so in a hidden window they set status 3 rather than 1.
     */
    public void writeInfo(String s) {
        write(new Message("*** " + s, 3));
    }
    public Displayable getDisplayable() {
        return form;
    }

    public String getName() {
        return name;
    }

    public void show() {
        display.setCurrent(form);
    }

    /**
     * Removes this window and shows the most recently pushed remaining one; if none remain, it
     * shows the console form of this connection's listener.
     */
    public void close() {
        GalbeRen.allwindows.removeElement(this);
        if (GalbeRen.allwindows.size() > 0) {
            ScreenOutput m = (ScreenOutput) GalbeRen.allwindows.lastElement();
            display.setCurrent(m.form);
        }
        else {
            display.setCurrent(irc.getListener().console.form);
        }
    }

    /**
     * Empties the WindowItem's stored lines.
     */
    public void clear() {
        witem.lines.removeAllElements();
    }

    /**
     * With the inline field this only moves focus to it; otherwise a fresh TextBox is built on
     * each call, and setting textbox tells Send, Cancel and the favorites code that a separate
     * screen is open.
     */
    protected void addTextBox() {
        if (db.gui_show_textfield) {
            display.setCurrentItem(wTextField);
        }
        else {
            textbox = new TextBox("Write text", "", 1000, TextField.ANY);
            textbox.setCommandListener(this);
            textbox.addCommand(sendCommand);
            textbox.addCommand(saveCommand);
            textbox.addCommand(autoCompleteCommand);
            textbox.addCommand(deleteCommand);
            textbox.addCommand(cancelCommand);
            textbox.addCommand(colorCommand);
            textbox.addCommand(boldCommand);
            textbox.addCommand(underlineCommand);
            display.setCurrent(textbox);
        }
    }

    /**
     * Returns to this window and clears textbox first, so each path below runs with the input
     * screen closed. Lines without a leading '/' go to this window's name as a PRIVMSG. Slash
     * lines are matched by case-insensitive prefix, and any other slash line is sent raw without
     * its slash.
     */
    protected void sendData(String s) throws IOException {
        show();
        textbox = null;
        if (s != null && s.length() > 0) {
            if (s.charAt(0) == '/') {
                if (s.toUpperCase().startsWith("/MSG")) {
                    // "/msg bob hi there" splits into four pieces; the words from index 2 are
                    // joined with a trailing space, giving "PRIVMSG bob :hi there ". With only a
                    // nick, an empty message is sent, and with no nick nothing happens.
                    String[] arr = Utils.splitString(s, " ");
                    if (arr.length > 1) {
                        String msg = "";
                        for (int i = 2; i < arr.length; i++) {
                            msg = msg + arr[i] + " ";
                        }
                        irc.writeLine("PRIVMSG " + arr[1] + " :" + msg);
                        write(new Message("Message to " + arr[1] + ": " + msg, 3));
                    }
                }
                else if (s.toUpperCase().startsWith("/ME")) {
                    // text after the "/me" command
                    String action = s.substring(3).trim();
                    irc.writeLine("PRIVMSG " + getName() + " :" + 
                                  Listener.ACTIONCODE + "ACTION " + action +
                                  Listener.ACTIONCODE);
                    // Own /me echoes use type 2, while plain own lines below are echoed as type 1.
                    write("* " + profile.nick + " " + action, true);
                }
                else if (s.toUpperCase().startsWith("/CLEAR")) {
                    clear();
                    write(new Message("window cleared!", 3));
                }
                else if (s.toUpperCase().startsWith("/SERVER")) {
                    // The new profile copies only nick and realname; host and port come from the
                    // command. "/server host" uses port 6667, "/server host 7000" parses the port,
                    // and an unparsable port quietly keeps 6667. Any other word count reports the
                    // usage and stops.
                    Profile p = new Profile();
                    p.nick = profile.nick;
                    p.realname = profile.realname;
                    String[] arr = Utils.splitString(s, " ");
                    int port = 6667;
                    if (arr.length == 3) {
                        try {
                            port = Integer.parseInt(arr[2]);
                        }
                        catch (Exception e) {}
                    }
                    else if (arr.length != 2) {
                        writeInfo("invalid input: /connect server [port]");
                        return;
                    }
                    p.host = arr[1];
                    p.port = port;
                    p.profilename = p.host;
                    GalbeRen.addServer(p, display, db);
                }
                else {
                    // E.g. "/whois bob" is queued as "whois bob".
                    irc.writeLine(s.substring(1));
                    write(new Message("RAW MESSAGE: " + s, 3));
                }
            }
            else {
                irc.writeLine("PRIVMSG " + getName() + " :" + s);
                write(profile.nick + "> " + s, false);
            }
        }
    }

    /**
     * Appends the current input text to the favorites in db and saves them; duplicates are not
     * checked, so saving the same text twice stores it twice.
     */
    protected void saveData() {
        String s = getTextBoxData();
        db.messages.addElement(s); 
        db.save(Database.SAVETYPE_FAVORITES);
        display.setCurrent(new Alert("Saved", "Saved", null,
                                     AlertType.INFO));
    }

    /**
     * Lists the favorites in db order, so the selected index maps straight to db.messages; the
     * last branch of commandAction removes that index.
     */
    protected void deleteData() {
        delfavlist = new List("Delete favorites", List.IMPLICIT);
        for (int i = 0; i < db.messages.size(); i++) {
            delfavlist.append(db.messages.elementAt(i).toString(), null);
        }
        delfavlist.addCommand(cancelCommand);
        delfavlist.setCommandListener(this);
        display.setCurrent(delfavlist);
    }

    /**
     * Requires either an open TextBox or the wTextField created when gui_show_textfield is set.
     */
    private String getTextBoxData() { 
        if (textbox != null ) {
            return textbox.getString();
        }
        else {
            return wTextField.getString();
        }
    }
    private void setTextBoxData(String str) {
        if (textbox != null ) {
            textbox.setString(str);
        }
        else {
            wTextField.setString(str);
        }
    }
    /**
     * A typed backslash in the inline field acts as a send key. If the character before the caret
     * is '\\', the text with that one character cut out is sent and the field is emptied. E.g.
     * "hi\" with the caret at 3 sends "hi". The cast relies on a TextField being the only item on
     * the form that reports state changes.
     */
    public void itemStateChanged(Item item) {
        TextField txtField = (TextField) item;
        String txt = txtField.getString();
        if (txtField.getCaretPosition() > 0) {
            System.err.println(txt.charAt(txtField.getCaretPosition() - 1));
        }
        if (txtField.getCaretPosition() > 0
            && (txt.charAt(txtField.getCaretPosition() - 1)) == '\\') {
            try { 
                sendData(txt.substring(0, txtField.getCaretPosition() - 1)
                         + txt.substring(txtField.getCaretPosition()));
            }
            catch (IOException e) {
                GalbeRen.writeError(e,display,GalbeRen.mainForm);
            }
            txtField.setString(""); 
        }
    }

    /**
     * Dispatches every command of this window. The background and main menu checks run on their
     * own, before the main chain. The favorites selection is handled ahead of that chain and
     * returns early.
     */
    public void commandAction(Command c, Item item) {
        System.err.println("commandAction ITEM" + item);
        try {
            // Keeps this form in GalbeRen.background_display and pauses the MIDlet.
            if (c == backgroudCommand) {
                GalbeRen.background_display = getDisplayable();
                GalbeRen.wlirc.pauseApp();
            }
            // Swaps Connect for Resume on the main form before showing it.
            if (c == mainMenuCommand) {
                GalbeRen.mainForm.addCommand(GalbeRen.wlirc.resumeCommand);
                GalbeRen.mainForm.removeCommand(GalbeRen.wlirc.connectCommand);
                display.setCurrent(GalbeRen.mainForm);
            }
            // Join, Change nick and Query each open a 30-character TextBox; its title is matched
            // later in the okCommand branch to choose the action.
            if (c == joinCommand) {
                textbox = new TextBox("Join channel", "", 30, TextField.ANY);
                textbox.setCommandListener(this);
                textbox.addCommand(okCommand);
                textbox.addCommand(cancelCommand);
                display.setCurrent(textbox);
            }
            else if (c == nickCommand) {
                textbox = new TextBox("Change nick", "", 30, TextField.ANY);
                textbox.setCommandListener(this);
                textbox.addCommand(okCommand);
                textbox.addCommand(cancelCommand);
                display.setCurrent(textbox);
            }
            else if (c == queryCommand && !witem.list_use) {
                textbox = new TextBox("Query", "", 30, TextField.ANY);
                textbox.setCommandListener(this);
                textbox.addCommand(okCommand);
                textbox.addCommand(cancelCommand);
                display.setCurrent(textbox);
            }
            else if (c == disconnectCommand) {
                Enumeration enu = GalbeRen.servers.elements();
                while (enu.hasMoreElements()) {
                    Listener listener = (Listener) enu.nextElement();
                    listener.irc.setConnected(false);
                    listener.irc.getListener().cleanup();
                }
                display.setCurrent(GalbeRen.mainForm);
            }
            else if (c == msgCommand) {
	      addTextBox();
            }
            else if (c == windowsCommand) {
                dynlist = new List("Windows", List.IMPLICIT);
                Enumeration enu = GalbeRen.allwindows.elements();
                while (enu.hasMoreElements()) {
                    ScreenOutput w = (ScreenOutput) enu.nextElement();
                    dynlist.append(w.getName(), null);
                }
                dynlist.setCommandListener(this);
                display.setCurrent(dynlist);
            }
            else if (dynlist != null && c == List.SELECT_COMMAND) {
                String name = dynlist.getString(dynlist.getSelectedIndex());
                Enumeration enu = GalbeRen.allwindows.elements();
                while (enu.hasMoreElements()) {
                    ScreenOutput w = (ScreenOutput) enu.nextElement();
                    if (name.equals(w.getName())) {
                        w.show();
                    }
                }
                dynlist = null;
            }
            // Copies the chosen favorite into whichever input is active. The return keeps the same
            // SELECT_COMMAND from also reaching the delete branch.
            if (favlist != null && c == List.SELECT_COMMAND) {
                if (textbox != null) {
                    textbox.setString(favlist.getString(favlist.getSelectedIndex()));
                    display.setCurrent(textbox);
                }
                else {
                    wTextField.setString(favlist.getString(favlist.getSelectedIndex()));
                    display.setCurrentItem(wTextField);
                }
                favlist = null;
                return;
            }
            // Favorites work as completion: entries starting with the typed text are collected, or
            // all of them when Utils.hasNoValue reports no text. One match is inserted at once,
            // several are shown as a list, and with no match the whole store is listed; an empty
            // store gives an alert. E.g. favorites hello, help and bye with "hel" typed show a
            // two-entry list.
            if (c == autoCompleteCommand) {
                System.err.println("OK " + db.messages.size());
                String txt = getTextBoxData();
                favlist = new List("Favorites", List.IMPLICIT);
                for (int i = 0; i < db.messages.size(); i++) {
                    String s = db.messages.elementAt(i).toString();
                    if (Utils.hasNoValue(txt) || s.startsWith(txt)) {
                        favlist.append(s, null);
                    }
                }
                if (favlist.size() == 1) {
                    setTextBoxData(favlist.getString(0));
                    favlist = null;
                }
                else if (favlist.size() > 1) {
                    favlist.setCommandListener(this);
                    display.setCurrent(favlist);
                }
                else {
                    for (int i = 0; i < db.messages.size(); i++) {
                        String s = db.messages.elementAt(i).toString();
                        favlist.append(s, null);
                    }
                    if (favlist.size() > 0) {
                        favlist.setCommandListener(this);
                        display.setCurrent(favlist);
                    }
                    else {
                        favlist = null;
                        display.setCurrent(new Alert("No favorites exists"));

                    }
                }
            }
            else if (c == saveCommand) {
                saveData();
            }
            else if (c == deleteCommand) {
                deleteData();
            }
            else if (c == sendCommand) {
                // Send reads and clears the field when the command came from a TextField;
                // otherwise, as for commands routed from a Displayable, it reads the TextBox,
                // which must then be open.
                String s;
                if (item instanceof TextField) {
                    TextField txtField = (TextField) item;
                    s = txtField.getString();
                    txtField.setString("");
                }
                else {
                    s = textbox.getString();
                }
                sendData(s);
            }
            else if (c == cancelCommand) {
                if (delfavlist != null && textbox != null) {
                    display.setCurrent(textbox);
                    delfavlist = null;
                }
                else { 
                    show();
                    textbox = null;
                }
            }
            else if (c == okCommand) {
                // The box title decides the action; any title other than Join channel or Change
                // nick is treated as a query.
                if (textbox.getTitle().equals(JOIN_CHANNEL)) {
                    String str = textbox.getString();
                    // A leading '#' is added when missing, so "java" joins "#java".
                    if (!str.startsWith("#")) {
                        str = "#" + str;
                    }
                    show();
                    irc.writeLine("JOIN " + str);
                    textbox = null;
                }
                else if (textbox.getTitle().equals(CHANGE_NICK)) {
                    String str = textbox.getString();
                    irc.writeLine("NICK " + str);
                    // Only the requested nick is recorded; no reply from the server is awaited
                    // here.
                    changenick = str;
                    show();
                    textbox = null;
                }
                else { // query
                    String str = textbox.getString();
                    // Unlike the join and nick branches, this one does not call show().
                    irc.getListener().getPrivate(str, display, db, irc);
                    textbox = null;
                }
            }
            else if (c == colorCommand) {
                // Formatting characters are appended to the end of the text, not at the caret.
                setTextBoxData(getTextBoxData() + Utils.toString(Listener.COLOR));
            }
            else if (c == underlineCommand) {
                setTextBoxData(getTextBoxData() + Utils.toString(Listener.UNDERLINE));
            }
            else if (c == boldCommand) {
                setTextBoxData(getTextBoxData() + Utils.toString(Listener.BOLD));
            }
            else if (delfavlist != null && delfavlist.isShown() && c == List.SELECT_COMMAND) {
                db.messages.removeElementAt(delfavlist.getSelectedIndex());
                db.save(Database.SAVETYPE_FAVORITES);
                display.setCurrent(new Alert("Deleted", "Deleted", null,
                                             AlertType.INFO), (textbox != null) ? (Displayable) textbox : form);
                delfavlist = null;
            }
        }
        catch (IOException e) {
            GalbeRen.writeError(e,display,GalbeRen.mainForm);
        }
        
    }
    /**
     * Commands from the TextBox and the lists are passed on as if they came from witem, so Send
     * sees witem rather than a TextField and reads the TextBox.
     */
    public void commandAction(Command c, Displayable d) {
        commandAction(c, witem);
    }
}
