/*
 * Holds the application settings, favourites (messages) and server profiles, and persists them in
 * the "config" record store. Record 1 holds the version string, record 2 the config fields, record
 * 3 the favourites and record 4 the profiles. Each record is a run of strings, each ended by a
 * zero char. load splits a record and parses each field by its position. save rebuilds one record
 * through setRecStoreConfig, setRecStoreProfile or messages, then getByteArray, and overwrites the
 * record whose id equals the save type. load wipes and recreates the store with defaults when the
 * layout or version does not match.
 */
package galberen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Handles the database, load & save.
 * Also keeps the config settings for the application
 */
public class Database {

    /**
     * Favourite strings, saved as record 3, one string per entry.
     */
    protected Vector messages = new Vector();

    /**
     * Config field 0; the fields below follow the index order of setRecStoreConfig.
     */
    protected String gateway = "http://irc-relay.example/wap/httpgateway";
    public static final int LITTLE_INFO = 0;
    public static final int NORMAL_INFO = 1;

    protected int debug = 1;
    protected int connection = 0;
    protected int polltime = 30;

    /**
     * Font codes 0, 1 or anything else, mapped to real font values by getFont.
     */
    protected int font_face = 0;
    protected int font_style = 0;
    protected int font_size = 2;

    protected boolean waitafterdata = true;
    /**
     * Filled from microedition.encoding on first run, falling back to ISO-8859-1.
     */
    protected String encoding = "";

    protected int maxLinesInWindow = 200;
    /**
     * Two random letters generated when the store is first created.
     */
    protected String userkey = "";

    protected boolean fastconnect = false;
    protected String notifier_PRIV = "";
    protected String notifier_CHAN = "";
    protected String notifier_FRIEND = "";

    protected String bluetoothstring = "";

    protected boolean gui_show_textfield = true;
    protected boolean gui_show_names = true;
    protected boolean gui_light = false;

    protected boolean gui_timestamp = false;

    /**
     * When true, DCCSend connects to dcc_proxy_server:dcc_proxy_port instead of waiting for the
     * peer.
     */
    protected boolean dcc_proxy = true;
    protected String dcc_proxy_server = "irc-relay.example";
    protected int dcc_proxy_port = 20000;

    protected boolean socket_poll = false;
    protected boolean show_motd = true;

    protected int window_width = -1;
    protected int window_height = -1;

    /**
     * Profile objects, saved as record 4 with ten fields each.
     */
    protected Vector profiles = new Vector();


    private Display display;


    public static final int CON_SOCKET = 0;
    public static final int CON_HTTPPOLL = 1;
    public static final int CON_BLUETOOTH = 2;


    /**
     * Number of fields in the config record...
     */
    private static final int NUMREC_CONFIG = 27;
    /**
     * Fields per profile. load reads tmp.length / 10 profiles and drops any leftover strings.
     */
    private static final int NUMREC_PROFILE = 10;
    private static final String NAMEOFSTORE = "config";
    /**
     * Stored in record 1; any mismatch discards all saved settings, favourites and profiles.
     */
    private static final String VERSION = "2.0 Beta 5";

    /**
     * These values are also the record ids that save writes to and load reads from.
     */
    public static final int SAVETYPE_CONFIG = 2;
    public static final int SAVETYPE_FAVORITES = 3;
    public static final int SAVETYPE_PROFILE = 4;

    /**
     * display is used only to show errors.
     */
    public Database(Display display) {
        this.display = display;
    }

    /**
     * Returns true when the store was created afresh with defaults, and also when an error stops
     * that path. Loading existing data returns false even if parsing later fails.
     */
    public boolean load() {
        boolean firstime = true;
        try {
            RecordStore rs = RecordStore.openRecordStore(NAMEOFSTORE, true);

            // A new store has 0 records, so it takes this branch. Thanks to ||, getRecord(1) is
            // only read when there are exactly 4 records.
            if (rs.getNumRecords() != 4 || !(new String(rs.getRecord(1))).equals(VERSION)) {
                // A record store must be closed before deleteRecordStore can remove it.
                rs.closeRecordStore();
                rs.deleteRecordStore(NAMEOFSTORE);
                // Records added to the fresh store get ids 1, 2, 3 and 4 in order, matching the
                // SAVETYPE ids.
                rs = RecordStore.openRecordStore(NAMEOFSTORE, true);

                byte[] tmp = VERSION.getBytes();
                rs.addRecord(tmp, 0, tmp.length);

                encoding = System.getProperty("microedition.encoding");
                if (encoding == null || encoding.equals(""))
                    encoding = "ISO-8859-1";

                userkey = "";

                //Random key...
                Random rnd = new Random();
                for (int i = 0; i < 2; i++) {
                    // The remainder lies in -24..24, abs gives 0..24, and adding 65 gives
                    // 'A'..'Y'. For example, -53 gives 3 and then 'D'.
                    int tmpint = Math.abs(rnd.nextInt() % 25) + 65;
                    userkey += String.valueOf((char) tmpint);
                }

                // Written after encoding and userkey are set, so record 2 holds those first-run
                // values.
                String[] def = setRecStoreConfig();
                byte[] recstore = getByteArray(def);
                rs.addRecord(recstore, 0, recstore.length);

                // An empty favourites record keeps id 3 in place, so a later
                // save(SAVETYPE_FAVORITES) has a record to overwrite.
                byte[] recstore_tmp = new byte[0];

                rs.addRecord(recstore_tmp, 0, recstore_tmp.length);


                //add some basic profiles when the config is created..
                Profile pr1 = new Profile();
                pr1.host = "irc.homelien.no";
                pr1.profilename = "EFNet";

                profiles.addElement(pr1);

                Profile pr2 = new Profile();


                pr2.autoconnect = false;
                pr2.profilename = "BitlBee";
                pr2.host = "im.bitlbee.org";
                pr2.port = 6667;
                pr2.startupScript = "NICKSERV identify <password>";
                profiles.addElement(pr2);

                byte[] recstore_p = getByteArray(setRecStoreProfile());
                rs.addRecord(recstore_p, 0, recstore_p.length);
            } else {
                //Config is loaded..
                firstime = false;

                // Split on the zero char; each index below must match its slot in
                // setRecStoreConfig. A record with fewer fields fails on the array index and is
                // reported by the catch below.
                String[] tmp = Utils.splitString(new String(rs.getRecord(SAVETYPE_CONFIG)), String.valueOf((char) 0));
                gateway = getRecordString(tmp, 0);
                debug = getRecordInt(tmp, 1);
                connection = getRecordInt(tmp, 2);
                polltime = getRecordInt(tmp, 3);

                font_face = getRecordInt(tmp, 4);
                font_style = getRecordInt(tmp, 5);
                font_size = getRecordInt(tmp, 6);

                waitafterdata = getRecordBoolean(tmp, 7);


                encoding = getRecordString(tmp, 8);

                maxLinesInWindow = getRecordInt(tmp, 9);
                userkey = getRecordString(tmp, 10);

                fastconnect = getRecordBoolean(tmp, 11);

                notifier_CHAN = getRecordString(tmp, 12);
                notifier_FRIEND = getRecordString(tmp, 13);
                notifier_PRIV = getRecordString(tmp, 14);

                gui_show_textfield = getRecordBoolean(tmp, 15);
                gui_show_names = getRecordBoolean(tmp, 16);
                gui_light = getRecordBoolean(tmp, 17);
                gui_timestamp = getRecordBoolean(tmp, 18);

                bluetoothstring = getRecordString(tmp, 19);

                dcc_proxy = getRecordBoolean(tmp, 20);
                dcc_proxy_server = getRecordString(tmp, 21);
                dcc_proxy_port = getRecordInt(tmp, 22);
                socket_poll = getRecordBoolean(tmp, 23);

                show_motd = getRecordBoolean(tmp, 24);

                window_width = getRecordInt(tmp, 25);
                window_height = getRecordInt(tmp, 26);


                //Get the favorites..

                String msgs = "";
                // getRecord returns null for a record holding no data, such as the empty one
                // created on first run.
                byte[] favorites = rs.getRecord(SAVETYPE_FAVORITES);
                if (favorites != null)
                    msgs = new String(favorites);
                messages = Utils.splitStringToVector(msgs, String.valueOf((char) 0));
                // Each favourite is saved followed by a zero char, so the last piece is the empty
                // tail after the last one.
                if (messages.size() > 0)
                    messages.removeElementAt(messages.size() - 1);


                msgs = "";
                byte[] profileRS = rs.getRecord(SAVETYPE_PROFILE);
                if (profileRS != null)
                    msgs = new String(profileRS);

                // The code also copes with a null result from the split.
                tmp = Utils.splitString(msgs, String.valueOf((char) 0));
                System.err.println("RSTORE: " + profileRS);
                System.err.println("RS: " + tmp);

                // Loaded profiles replace whatever was in memory.
                profiles.removeAllElements();

                if (tmp != null) {
                    int numOfProfiles = tmp.length / NUMREC_PROFILE;
                    for (int i = 0; i < numOfProfiles; i++) {

                        Profile profile = new Profile();


                        for (int j = 0; j < NUMREC_PROFILE; j++) {
                            // Profiles lie back to back: profile 1, field 3 (channels) is at index
                            // 13.
                            int dataPos = i * NUMREC_PROFILE + j;

                            switch (j) {
                                case 0:
                                    profile.host = getRecordString(tmp, dataPos);
                                    break;
                                case 1:
                                    profile.port = getRecordInt(tmp, dataPos);
                                    break;
                                case 2:
                                    profile.nick = getRecordString(tmp, dataPos);
                                    break;
                                case 3:
                                    profile.channels = getRecordString(tmp, dataPos);
                                    break;
                                case 4:
                                    profile.startupScript = getRecordString(tmp, dataPos);
                                    break;
                                case 5:
                                    profile.password = getRecordString(tmp, dataPos);
                                    break;
                                case 6:
                                    profile.realname = getRecordString(tmp, dataPos);
                                    break;
                                case 7:
                                    profile.friends = getRecordString(tmp, dataPos);
                                    break;
                                case 8:
                                    profile.autoconnect = getRecordBoolean(tmp, dataPos);
                                    break;
                                case 9:
                                    profile.profilename = getRecordString(tmp, dataPos);
                                    break;
                            }

                        }

                        profiles.addElement(profile);
                    }

                }
            }

            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            // Fields already parsed before the failure keep their new values; the rest keep their
            // old ones.
            e.printStackTrace();
            System.err.println("ERROR DATABASE");
            GalbeRen.writeError(e, display, GalbeRen.mainForm);
        }
        return firstime;
    }

    /**
     * Each string gets a zero char appended: {"a","1"} becomes a\0 1\0. Through concatenation, a
     * null element is written as the text "null".
     */
    private byte[] getByteArray(String[] def) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        for (int i = 0; i < def.length; i++) {
            bout.write((def[i] + String.valueOf((char) 0)).getBytes());
        }
        return bout.toByteArray();
    }

    /**
     * Help function to get a string from the recordstore
     */
    private String getRecordString(String[] tmp, int i) throws Exception {
        String bindata = tmp[i];
        // Surrounding whitespace is trimmed away on load.
        return (bindata != null ? bindata.trim() : "");
    }

    /**
     * Help function to get a boolean value from the recordstore
     */
    private boolean getRecordBoolean(String[] tmp, int i) throws Exception {
        String bindata = tmp[i];
        // Only "1" counts as true; any other text, including "", gives false.
        return (bindata != null && bindata.equals("1"));
    }

    /**
     * Help function to get a int value from the recordstore
     */
    private int getRecordInt(String[] tmp, int i) throws Exception {
        String bindata = tmp[i];
        // parseInt throws on "" or other non-numeric text, which load's catch then reports.
        return (bindata != null ? Integer.parseInt(bindata) : 0);
    }

    /**
     * Converts a boolean value to '1' or '0'
     */
    private String toString(boolean val) {
        return (val ? "1" : "0");
    }

    /**
     * @return System font
     */
    public Font getFont() {
        // Codes map as: style 0 plain, 1 bold, else italic; size 0 large, 1 medium, else small;
        // face 0 monospace, 1 proportional, else system. The defaults (0, 0, 2) give monospace,
        // plain, small.
        int style = (font_style == 0 ? Font.STYLE_PLAIN :
                (font_style == 1 ? Font.STYLE_BOLD : Font.STYLE_ITALIC));

        int size = (font_size == 0 ? Font.SIZE_LARGE :
                (font_size == 1 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));

        int face = (font_face == 0 ? Font.FACE_MONOSPACE :
                (font_face == 1 ? Font.FACE_PROPORTIONAL : Font.FACE_SYSTEM));

        return Font.getFont(face, style, size);
    }

    /**
     * @return Font/style/size used for message header
     */
    public Font getHeaderFont() {
        // Headers use the same font as the message text.
        return getFont();
    }

    /**
     * @return Font/style/size used for info-messages
     */
    public Font getInfoFont() {
        return getFont();
    }

    /**
     * Save the settings to the database
     *
     * @param type - which type of config we are saving...
     */
    public void save(int type) {
        // A type other than the three constants leaves recstoretmp null; getByteArray then throws,
        // and the error is shown.
        try {
            String[] recstoretmp = null;

            if (type == SAVETYPE_CONFIG)
                recstoretmp = setRecStoreConfig();
            else if (type == SAVETYPE_FAVORITES) {
                recstoretmp = new String[messages.size()];
                for (int i = 0; i < recstoretmp.length; i++)
                    recstoretmp[i] = (String) messages.elementAt(i);
            } else if (type == SAVETYPE_PROFILE) {
                recstoretmp = setRecStoreProfile();
            }

            RecordStore rs = RecordStore.openRecordStore(NAMEOFSTORE, true);
            byte[] recstore = getByteArray(recstoretmp);
            // setRecord needs an existing record; load creates ids 2 to 4 when it builds the
            // store.
            rs.setRecord(type, recstore, 0, recstore.length);
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            GalbeRen.writeError(e, display, GalbeRen.mainForm);
        }
    }

    /**
     * Help function to format the data
     *
     * @return An array thats is ready to be saved to the recordstore
     */
    private String[] setRecStoreConfig() {
        // The slot order here is the on-disk layout that load reads back by index; there are
        // NUMREC_CONFIG slots.
        String[] recstoretmp = new String[NUMREC_CONFIG];

        recstoretmp[0] = gateway;
        recstoretmp[1] = new Integer(debug).toString();
        recstoretmp[2] = new Integer(connection).toString();
        recstoretmp[3] = new Integer(polltime).toString();

        recstoretmp[4] = new Integer(font_face).toString();
        recstoretmp[5] = new Integer(font_style).toString();
        recstoretmp[6] = new Integer(font_size).toString();

        recstoretmp[7] = toString(waitafterdata);
        recstoretmp[8] = encoding;
        recstoretmp[9] = new Integer(maxLinesInWindow).toString();
        recstoretmp[10] = userkey;

        recstoretmp[11] = toString(fastconnect);
        recstoretmp[12] = notifier_CHAN;
        recstoretmp[13] = notifier_FRIEND;
        recstoretmp[14] = notifier_PRIV;

        recstoretmp[15] = toString(gui_show_textfield);
        recstoretmp[16] = toString(gui_show_names);
        recstoretmp[17] = toString(gui_light);
        recstoretmp[18] = toString(gui_timestamp);

        recstoretmp[19] = bluetoothstring;

        recstoretmp[20] = toString(dcc_proxy);
        recstoretmp[21] = dcc_proxy_server;
        recstoretmp[22] = new Integer(dcc_proxy_port).toString();
        recstoretmp[23] = toString(socket_poll);

        recstoretmp[24] = toString(show_motd);

        recstoretmp[25] = new Integer(window_width).toString();
        recstoretmp[26] = new Integer(window_height).toString();

        return recstoretmp;
    }

    private String[] setRecStoreProfile() {

        Enumeration en = profiles.elements();

        // pos counts profiles, so the second profile fills slots 10 to 19 and the array has
        // exactly 10 slots per profile.
        String[] recstoretmp = new String[NUMREC_PROFILE * profiles.size()];

        int pos = 0;

        while (en.hasMoreElements()) {

            Profile prof = (Profile) en.nextElement();

            recstoretmp[pos*NUMREC_PROFILE +0] = prof.host;
            recstoretmp[pos*NUMREC_PROFILE +1] = new Integer(prof.port).toString();
            recstoretmp[pos*NUMREC_PROFILE +2] = prof.nick;
            recstoretmp[pos*NUMREC_PROFILE +3] = prof.channels;
            recstoretmp[pos*NUMREC_PROFILE +4] = prof.startupScript;
            recstoretmp[pos*NUMREC_PROFILE +5] = prof.password;
            recstoretmp[pos*NUMREC_PROFILE +6] = prof.realname;
            recstoretmp[pos*NUMREC_PROFILE +7] = prof.friends;
            // Stored as "1" or "0", matching getRecordBoolean on load.
            recstoretmp[pos*NUMREC_PROFILE +8] = toString(prof.autoconnect);
            recstoretmp[pos*NUMREC_PROFILE +9] = prof.profilename;

            pos++;
        }

        return recstoretmp;
    }


}
