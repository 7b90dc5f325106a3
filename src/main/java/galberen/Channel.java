package galberen;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

/** Displays a channel connection */
public class Channel extends ScreenOutput {
    /** Control list with commands */
    private List controlList;
    /** CTCP list with commands */
    private List ctcpList;
    /** Selection for op */
    private static final String OP = "Op";
    /** Deop */
    private static final String DEOP = "Deop";
    /** Voice */
    private static final String VOICE = "Voice";
    /** Devoice */
    private static final String DEVOICE = "Devoice";
    /** Kick */
    private static final String KICK = "Kick";
    /** Back */
    private static final String BACK = "[Back]";
    /** Ping */
    private static final String PING = "Ping";
    /** Time */
    private static final String TIME = "Time";
    /** Version */
    private static final String VERSION = "Version";

    /** Are we reading name list? */
    protected boolean readinglist = false;
    /** Channel topic */
    protected String topic = "";

    /**
     * Constructor for channel
     * 
     * @param display
     *            The current display
     * @param db
     *            The current database
     * @param connection
     *            The current connection
     * @param irc
     *            The irc interface
     * @param title
     *            The title name
     */
    public Channel(Display display, Database db, Profile connection, Irc irc, String title) {
        // set members
        super(display, db, connection, irc, title);
        list = new Vector();
        // Whether the name list or the messages show first comes from the database setting.
        showlist = db.gui_show_names;
        // add some specific commands
        witem.addCommand(namesCommand);
        witem.setDefaultCommand(namesCommand);
        witem.addCommand(topicCommand);
        witem.addCommand(closeCommand);
    }

    /** Add commands to witem */
    public void addCommandsWitem() {
        witem.addCommand(closeCommand);
        witem.addCommand(topicCommand);
        super.addCommandsWitem();
    }

    /** Add names command to item */
    public void addWitemNamesCommand() {
        witem.removeCommand(closeCommand);
        witem.removeCommand(topicCommand);
        super.addWitemNamesCommand();
    }

    /** Switch between channel and name list shown */
    public void switchNameList() {
        showlist = !showlist;
        witem.list_use = showlist;
        witem.setListWidth();
        witem.refreshGuiParameters();
        // This scrolls to the last full page, clamped at 0. For example, 50 lines with 10 per
        // screen gives position 40.
        witem.position = witem.lines.size() - witem.getMaxlinesScreen();
        if (witem.position < 0)
            witem.position = 0;
        // update commands
        if (!showlist)
            addCommandsWitem();
        else
            addWitemNamesCommand();
        witem.update();
    }

    /** Processes name and query commands */
    public void commandAction(Command c, Item item) {
        try {
            // check general commands first
            super.commandAction(c, item);
            // local management
            if (c == namesCommand) {
                switchNameList();
            } else if (c == closeCommand) {
                irc.writeLine("part " + getName());
                close();
            } else if (c == topicCommand) {
                // show topic alert
                Alert alert = new Alert("Topic", topic, null, AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
            } else if (controlList != null && c == List.SELECT_COMMAND) {
                String res = controlList.getString(controlList.getSelectedIndex());
                // The target nick is taken from the list title, which was set to the selected name
                // when the list was built.
                String nick = Utils.trimName(controlList.getTitle());
                if (OP.equals(res)) {
                    irc.writeLine("mode " + getName() + " +o " + Utils.trimName(nick));
                } else if (DEOP.equals(res)) {
                    irc.writeLine("mode " + getName() + " -o " + Utils.trimName(nick));
                } else if (VOICE.equals(res)) {
                    irc.writeLine("mode " + getName() + " +v " + Utils.trimName(nick));
                } else if (DEVOICE.equals(res)) {
                    irc.writeLine("mode " + getName() + " -v " + Utils.trimName(nick));
                } else if (KICK.equals(res)) {
                    irc.writeLine("kick " + getName() + " " + Utils.trimName(nick));
                    // A kick and [Back] leave the control list and return to the channel. Mode
                    // changes keep the list open.
                    show();
                    controlList = null;
                } else if (BACK.equals(res)) {
                    show();
                    controlList = null;
                }
            }
            // processes commands
            else if (c == whoisCommand) {
                String whois = (String) list.elementAt(witem.list_selected);
                irc.writeLine("whois " + Utils.trimName(whois));
                show();
            } else if (c == queryCommand && witem.list_use) {
                String who = (String) list.elementAt(witem.list_selected);
                irc.getListener().getPrivate(who, display, db, irc).show();
            } else if (c == controlCommand) {
                controlList = new List((String) list.elementAt(witem.list_selected), List.IMPLICIT);
                controlList.append(OP, null);
                controlList.append(DEOP, null);
                controlList.append(VOICE, null);
                controlList.append(DEVOICE, null);
                controlList.append(KICK, null);
                controlList.append(BACK, null);
                controlList.setCommandListener(this);
                display.setCurrent(controlList);
            } else if (c == ctcpCommand) {
                // A control list left open by a mode change would otherwise take this selection.
                controlList = null;
                ctcpList = new List((String) list.elementAt(witem.list_selected), List.IMPLICIT);
                ctcpList.append(VERSION, null);
                ctcpList.append(PING, null);
                ctcpList.append(TIME, null);
                ctcpList.setCommandListener(this);
                display.setCurrent(ctcpList);
            } else if (c == dccCommand) {
                // The DCC runs on its own thread. It receives the current screen so it can return
                // to it.
                DCC dcc = new DCC(irc, Utils.trimName((String) list.elementAt(witem.list_selected)),
                        display, display.getCurrent(), db);
                new Thread(dcc).start();
            } else if (ctcpList != null && c == List.SELECT_COMMAND) {
                String res = ctcpList.getString(ctcpList.getSelectedIndex());
                String nick = (String) list.elementAt(witem.list_selected);
                if (PING.equals(res)) {
                    // The random number is the key for the send time, stored as its decimal
                    // string. For example, 42 is stored under "42".
                    int number = new Random().nextInt();
                    // add to global ctcp hashtable keyed by the request number
                    GalbeRen.ctcplist.put(number + "", new Long(System.currentTimeMillis()));
                    irc.writeLine("PRIVMSG " + Utils.trimName(nick) + " :" + Listener.CTCP + "PING "
                            + number);
                } else if (VERSION.equals(res)) {
                    irc.writeLine("PRIVMSG " + Utils.trimName(nick) + " :" + Listener.CTCP
                            + "VERSION");
                } else if (TIME.equals(res)) {
                    irc.writeLine("PRIVMSG " + Utils.trimName(nick) + " :" + Listener.CTCP + "TIME");
                }
                ctcpList = null;
                show();
            }
        } catch (IOException ioe) {
            GalbeRen.writeError(ioe, display, GalbeRen.mainForm);
        }// try
    }

    /** Write a message in channel */
    public void write(String nick, String message, boolean isaction) {
        if (isaction) {
            // action message
            super.write("* " + nick + " " + message, isaction);
        } else {
            super.write(nick + "> " + message, isaction);
        }
    }

    /** Add an entry to name list at a sorted location */
    public void addName(String name) {
        int list_length = list.size();
        String upper = name.toUpperCase();
        for (int i = 0; i < list_length; i++) {
            // compareTo < 1 means the new name sorts at or before the entry, ignoring case. Equal
            // names go before the existing one. For example, "Bob" into [alice, Carol] lands at
            // index 1. Any prefix on the entry takes part in the comparison.
            if (upper.compareTo(((String) list.elementAt(i)).toUpperCase()) < 1) {
                list.insertElementAt(name, i);
                return;
            }
        }
        list.addElement(name);
    }

    /** Replaces a name, resorting in process */
    public void updateName(String nickold, String nicknew) {
        int list_length = list.size();
        for (int i = 0; i < list_length; i++) {
            // The stored entry is trimmed but nickold is not, so nickold must be a bare nick. If
            // it is not found, nicknew is not added.
            if (Utils.trimName((String) list.elementAt(i)).equals(nickold)) {
                // found name - remove
                list.removeElementAt(i);
                // re-add at sorted position
                addName(nicknew);
                // Removal shifts the indices and list_length is out of date, so the loop must end
                // here.
                return;
            }
        }
    }

    /** Update the header with number of users and topic */
    public void updateHeader() {
        // For example, "#chan[12]: hello" for 12 names with the topic "hello".
        witem.header = getName() + "[" + list.size() + "]: " + topic;
    }

    /** Has a given name? */
    public boolean hasName(String name) {
        // find
        int list_length = list.size();
        name = Utils.trimName(name);
        for (int i = 0; i < list_length; i++) {
            if (Utils.trimName((String) list.elementAt(i)).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Delete a name */
    public void deleteName(String name) {
        int list_length = list.size();
        for (int i = 0; i < list_length; i++) {
            // Only the stored entry is trimmed, so name must already be bare. Only the first match
            // is removed.
            if (Utils.trimName((String) list.elementAt(i)).equals(name)) {
                list.removeElementAt(i);
                return;
            }
        }
    }

    /** Closes the channel */
    public void close() {
        // Channels are keyed by the upper-cased name, so the same key form is needed to remove
        // this one.
        irc.getListener().channels.remove(getName().toUpperCase());
        super.close();
    }
}
