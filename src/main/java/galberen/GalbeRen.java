/*
 * Runs as the entry point and settings interface of an IRC client on a MIDP device. It builds a
 * main form whose commands open screens for profiles, connection transport, notifiers and display,
 * all backed by one Database that startApp loads once and each Save writes back. Both
 * commandAction methods dispatch by comparing the incoming command, and sometimes the screen it
 * came from, against fields. Widget fields are created when a screen opens and read when Save is
 * pressed, so a Save only works after the same screen has been opened. Connecting goes through
 * addServer, which builds a Listener, a transport and a Console, records the listener in the
 * static servers list and starts its thread.
 */
package galberen;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Registered as the listener for form commands, for the item commands of the Test and Change font
 * buttons, and for item state changes; only the font form sets the item state listener, so
 * itemStateChanged sees only the font choice groups.
 */
public class GalbeRen extends MIDlet implements
		CommandListener, ItemCommandListener, ItemStateListener {
	public static final String VERSION = "2.0 Beta 5";
	protected static Hashtable ctcplist = new Hashtable();

	private Display display;
	protected static Form mainForm;
	protected static ScreenOutput debugWindow;

	private Database db;

	/**
	 * Text fields and choice groups are recreated each time their screen opens, and some are
	 * shared between screens: tfgateway holds the HTTP gateway on the Http page and the proxy
	 * server on the Dcc page, so Save reads whichever one the current page created.
	 */
	private TextField tfgateway = null;
	private TextField tfhost = null;
	private TextField tfnick = null;
	private TextField tffriends = null;
	private TextField tfrealname = null;
	private TextField tfchannel = null;
	private TextField tfpolltime = null;
	private TextField tfwindowwidth = null;
	private TextField tfwindowheight = null;

	private ChoiceGroup cggui = null;
	private ChoiceGroup cgwait = null;
	private ChoiceGroup cgconnection = null;
	private ChoiceGroup cgnotifiertype = null;
	private ChoiceGroup cgnotify = null;
	private ChoiceGroup cgdcc = null;
	private ChoiceGroup cgdebug = null;
	private ChoiceGroup cgencoding = null;
	private ChoiceGroup cgautoconnect = null;

	private TextField tfStartupScript = null;
	private TextField tfpassword = null;

	private TextField tfport = null;
	private TextField tfEncoding = null;
	private TextField tfProfileName = null;
	private TextField tfmaxLinesWindow = null;

	// Lists og Forms
	private List notifyList = null;
	/**
	 * Stays null until Advanced is chosen; after that, commandAction treats a SELECT_COMMAND that
	 * reaches the advanced branch as a pick from this list.
	 */
	private List advancedList = null;
	private List profileList = null;

	/**
	 * Non-null only while a notifier page is open; its Save and Cancel branches come before the
	 * general okCommand and cancelCommand branches, so the notifier page never reaches them.
	 */
	private Form notifyForm = null;

	// Commands
	private Command exitCommand = new Command("Exit", Command.SCREEN, 5);
	/**
	 * On the main form this connects every profile marked for autoconnect; on the profile list it
	 * connects only the selected profile.
	 */
	protected Command connectCommand = new Command("Connect", Command.SCREEN, 1);
	private Command configCommand = new Command("Configuration", Command.SCREEN,
			2);
	private Command newprofileCommand = new Command("New Profile",
			Command.SCREEN, 2);
	private Command removeCommand = new Command("Remove", Command.SCREEN, 2);
	private Command advancedCommand = new Command("Advanced", Command.SCREEN, 3);
	private Command okCommand = new Command("Save", Command.SCREEN, 1);
	private Command editCommand = new Command("Edit", Command.SCREEN, 1);
	private Command cancelCommand = new Command("Cancel", Command.SCREEN, 1);
	private Command guiCommand = new Command("Display settings", Command.SCREEN,
			4);
	private Command fontCommand = new Command("Change font", Command.SCREEN, 4);
	private Command testCommand = new Command("Test", Command.OK, 4);
	private Command notifyCommand = new Command("Notifiers", Command.SCREEN, 4);

	private Command addProfileCommand = new Command("Add profile",
			Command.SCREEN, 4);

	/**
	 * Handled by showing the console of element 0 of servers, the first listener that addServer
	 * started.
	 */
	protected Command resumeCommand = new Command("Resume connection",
			Command.SCREEN, 1);
	
	
	protected Command fileBrowser = new Command("FileBrowser", Command.SCREEN, 5);

	// Forms
	private Form configForm;

	// String items
	private StringItem buttonFont = null;
	private StringItem buttonTest = null;

	// STATIC
	private static final String AUTOCONNECT = "Enable profile";
	private static final String ADVANCED_CONNECTION = "Connection";
	private static final String ADVANCED_HTTP = "Http";
	private static final String ADVANCED_DCC = "Dcc";
	private static final String ADVANCED_SERVER = "Server";
	private static final String ADVANCED_ENCODING = "Text encoding";

	private static final String DCC_PROXY = "Use DCC proxy";
	private static final String SOCKET_POLL = "Socket poll";

	private static final String NOTIFIER_TYPE_ALERT = "MessageBox";
	private static final String NOTIFIER_TYPE_SOUND = "Beep";
	private static final String NOTIFIER_TYPE_LOUD_SOUND = "Midi tones";
	private static final String NOTIFIER_TYPE_VIBRATE = "Vibrate";
	private static final String NOTIFIER_TYPE_FLASHLIGT = "Flashlight";
	private static final String NOTIFIER_TYPE_BACKGROUND = "Activate from background";

	private static final String NOTIFY_FRIEND = "Friends";
	private static final String NOTIFY_PRIV = "Private";
	private static final String NOTIFY_CHAN = "Channels";

	private static final String CON_SOCKET = "Socket";
	private static final String CON_HTTPPOLL = "Http";
	private static final String CON_BLUETOOTH = "Bluetooth";

	private static final String INFO_LITTLE = "No extra window";
	private static final String INFO_NORMAL = "Status window";
	private static final String INFO_DEBUG = "Debug window";

	private static final String USE_WAIT = "Force sending of data";
	private static final String USE_FAST = "Use fast connect ";

	// GuI forms

	private static final String FONT = "Change font";
	private static final String FONT_LARGE = "Large";
	private static final String FONT_MEDIUM = "Medium";
	private static final String FONT_SMALL = "Small";

	private static final String FONT_MONOSPACE = "Monospace";
	private static final String FONT_PROPOTIONAL = "Propotional";
	private static final String FONT_SYSTEM = "System";

	private static final String FONT_PLAIN = "Plain";
	private static final String FONT_BOLD = "Bold";
	private static final String FONT_ITALIC = "Italic";

	private static final String GUI_SHOW_NAME = "Nicklist";
	private static final String GUI_SHOW_TEXTFIELD = "Textfield";
	private static final String GUI_LIGHT = "Backlight";
	private static final String GUI_TIMESTAMP = "Timestamp";
	private static final String GUI_SHOW_MOTD = "Show motd";

	/**
	 * Holds Listener objects in the order addServer started them.
	 */
	protected static Vector servers;
	/**
	 * Searched by getElementPosition to find the index of a ScreenOutput.
	 */
	protected static Stack allwindows;

	private ChoiceGroup cgsize = null;
	private ChoiceGroup cgtype = null;
	private ChoiceGroup cgstyle = null;
	private WindowItem fontPreviewItem = null;
	// The font settings when the font form opened; Cancel puts them back.
	private int[] fontAtOpen = null;

	private Command fontOkCommand = new Command("Save", Command.SCREEN, 1);
	private Command guiOkCommand = new Command("Save", Command.SCREEN, 1);

	private Form fontform;
	private Form guiform;

	private boolean firstTime;

	/**
	 * Pixel arrays filled by loadPictures from images on the class path; if loading fails, the
	 * arrays not yet filled stay null.
	 */
	protected static int[] PNG_SCROLL;
	protected static int[] PNG_SCROLLBUTTON_TOP;
	protected static int[] PNG_SCROLLBUTTON_MIDDLE;
	protected static int[] PNG_SCROLLBUTTON_BOTTOM;
	protected static int[] PNG_HEADER_FADE_START;
	protected static int[] PNG_HEADER_FADE_END;

	/**
	 * Set to the instance in the constructor so static code can reach it.
	 */
	protected static GalbeRen wlirc = null;
	/**
	 * The screen that startApp shows on every start or resume; it is set to mainForm on the first
	 * start.
	 */
	protected static Displayable background_display = null;
	/**
	 * Index in db.profiles of the profile shown on the Config form; Save writes the edited profile
	 * back at this index.
	 */
	private int config_position = 0;
	protected static int left_position_window = 0;

	/**
	 * Creates the main form, the empty window stack, the server list and the Database; the
	 * database is only loaded in startApp, which also fills the main form.
	 */
	public GalbeRen() {
		wlirc = this;

		System.out.println("STARTING");

		display = Display.getDisplay(this);
		firstTime = true;

		mainForm = new Form("WLIrc");
		allwindows = new Stack();
		db = new Database(display);
		servers = new Vector();
		debugWindow = null;
	}

	/**
	 * Called on the first start and on each resume after pauseApp; the firstTime flag keeps
	 * loading and form setup to the first call.
	 */
	public void startApp() {
		if (firstTime) {
			db.load();

			// Load of the pictures
			loadPictures();

			String appVersion = "WLIrc " + GalbeRen.VERSION;

			mainForm.append(appVersion + "\n");
			mainForm.append("By ExampleAuthor");

			mainForm.addCommand(connectCommand);
			mainForm.addCommand(configCommand);
			mainForm.addCommand(advancedCommand);
			mainForm.addCommand(notifyCommand);
			mainForm.addCommand(guiCommand);
			mainForm.addCommand(fileBrowser);
			mainForm.addCommand(exitCommand);

			mainForm.setCommandListener(this);

			background_display = mainForm;
			firstTime = false;
		}

		display.setCurrent(background_display);

		// A stored width or height below 1 means the size of the shown screen is used instead. For
		// example, window_height 0 on a screen of height 300 becomes 300.
		if (display.getCurrent() != null) {
			if (db.window_height < 1)
				db.window_height = display.getCurrent().getHeight();
			if (db.window_width < 1)
				db.window_width = display.getCurrent().getWidth();

		}
		if (db.gui_light)
			Utils.setLight(true);
		// Once the calendar year passes a fixed limit, an alert stays over the current screen and
		// Connect is removed from the main form.
		if (Calendar.getInstance().get(Calendar.YEAR) > 2007) {
			Alert alert = new Alert("Beta version has expired! please download the newest version");
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert, display.getCurrent());
			mainForm.removeCommand(connectCommand);
		}

	}

	/**
	 * Handles the two button items. Test fires the notifiers ticked on the open notifier page,
	 * which may not be saved yet. Change font builds the font form.
	 */
	public void commandAction(Command command, Item item) {

		if (command == testCommand) {
			Utils.notifier("Test", "This is a test", getNotifierTypes(), db,
					display, null);
		} else if (command == fontCommand) {
			fontform = new Form("Config font");
			cgsize = new ChoiceGroup("Size", ChoiceGroup.EXCLUSIVE);
			cgsize.append(FONT_LARGE, null);
			cgsize.append(FONT_MEDIUM, null);
			cgsize.append(FONT_SMALL, null);
			cgsize.setSelectedIndex(db.font_size, true);
			fontform.append(cgsize);

			cgtype = new ChoiceGroup("Type", ChoiceGroup.EXCLUSIVE);
			cgtype.append(FONT_MONOSPACE, null);
			cgtype.append(FONT_PROPOTIONAL, null);
			cgtype.append(FONT_SYSTEM, null);
			cgtype.setSelectedIndex(db.font_face, true);
			fontform.append(cgtype);

			cgstyle = new ChoiceGroup("Style", ChoiceGroup.EXCLUSIVE);
			cgstyle.append(FONT_PLAIN, null);
			cgstyle.append(FONT_BOLD, null);
			cgstyle.append(FONT_ITALIC, null);
			cgstyle.setSelectedIndex(db.font_style, true);
			fontform.append(cgstyle);
			fontform.setItemStateListener(this);

			// Writes the selected indices back to db and snapshots them; Cancel restores this
			// snapshot after itemStateChanged has changed db for the preview.
			db.font_face = cgtype.getSelectedIndex();
			db.font_size = cgsize.getSelectedIndex();
			db.font_style = cgstyle.getSelectedIndex();
			fontAtOpen = new int[] { db.font_face, db.font_size, db.font_style };

			// The preview is as wide as the form and 70 high; itemStateChanged swaps its font on
			// each change.
			fontPreviewItem = new WindowItem("Preview", db, null, fontform
					.getWidth(), 70);
			fontPreviewItem
					.addText(new Message("QWERTYUIOPASDFGHJKLZXCVBNM 1234567890",
							1));
			fontform.append(fontPreviewItem);

			fontform.addCommand(fontOkCommand);
			fontform.addCommand(cancelCommand);
			fontform.setCommandListener(this);

			display.setCurrent(fontform);
		}

	}

	/**
	 * The first matching branch wins. List.SELECT_COMMAND is shared by profileList, notifyList and
	 * advancedList; the notifier branch is told apart by the list the command came from, the
	 * advanced branch by advancedList being non-null. Reordering branches changes which screen
	 * handles a command.
	 */
	public void commandAction(Command command, Displayable disp) {
		System.out.println("Command " + command);

		// Selecting an entry in the profile list edits it
		if (display.getCurrent().equals(profileList)
				&& command == List.SELECT_COMMAND)
			command = editCommand;

		// destroyApp does nothing, so exiting only ends the MIDlet through notifyDestroyed.
		if (command == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		} else if (command == resumeCommand) {
			((Listener) GalbeRen.servers.elementAt(0)).console.show();
		} else if (command == fileBrowser) {
			(new Thread(new DCC(display, display.getCurrent()))).start();
		} else if (disp == notifyList && command == List.SELECT_COMMAND) {
			// The list entry text becomes the form title, which the Save branch later uses to pick
			// the notifier setting to update.
			String selected = notifyList
					.getString(notifyList.getSelectedIndex());
			notifyForm = new Form(selected);

			cgnotifiertype = new ChoiceGroup("Select type", ChoiceGroup.MULTIPLE);
			cgnotifiertype.append(NOTIFIER_TYPE_ALERT, null);
			cgnotifiertype.append(NOTIFIER_TYPE_SOUND, null);
			cgnotifiertype.append(NOTIFIER_TYPE_LOUD_SOUND, null);
			cgnotifiertype.append(NOTIFIER_TYPE_FLASHLIGT, null);
			cgnotifiertype.append(NOTIFIER_TYPE_VIBRATE, null);
			cgnotifiertype.append(NOTIFIER_TYPE_BACKGROUND, null);

			boolean selected_flags[] = new boolean[6];
			String dbNotify = "";

			// An unknown title leaves dbNotify empty, so no flag is ticked.
			if (selected.equals(NOTIFY_CHAN))
				dbNotify = db.notifier_CHAN;
			else if (selected.equals(NOTIFY_FRIEND))
				dbNotify = db.notifier_FRIEND;
			else if (selected.equals(NOTIFY_PRIV))
				dbNotify = db.notifier_PRIV;

			// Each notifier type is stored as one letter, and the checkbox order matches the order
			// in getNotifierTypes. For example, "AV" ticks MessageBox (index 0) and Vibrate (index
			// 4).
			selected_flags[0] = dbNotify.indexOf("A") > -1;
			selected_flags[1] = dbNotify.indexOf("s") > -1;
			selected_flags[2] = dbNotify.indexOf("S") > -1;
			selected_flags[3] = dbNotify.indexOf("F") > -1;
			selected_flags[4] = dbNotify.indexOf("V") > -1;
			selected_flags[5] = dbNotify.indexOf("B") > -1;

			cgnotifiertype.setSelectedFlags(selected_flags);
			notifyForm.append(cgnotifiertype);

			notifyForm.addCommand(okCommand);
			notifyForm.addCommand(cancelCommand);
			notifyForm.setCommandListener(this);

			// The button's default command is testCommand, which reaches the item version of
			// commandAction.
			buttonTest = new StringItem("Test", selected, StringItem.BUTTON);
			buttonTest.addCommand(testCommand);
			buttonTest.setDefaultCommand(testCommand);
			buttonTest.setItemCommandListener(this);
			notifyForm.append(buttonTest);

			display.setCurrent(notifyForm);
		} else if (notifyForm != null && disp.equals(notifyForm)
				&& command == okCommand) {
			// Reads the ticked boxes into a letter string such as "sB" and stores it in the
			// setting named by the form title.
			String notifiertypes = getNotifierTypes();
			String title = notifyForm.getTitle();

			if (title.equals(NOTIFY_CHAN))
				db.notifier_CHAN = notifiertypes;
			else if (title.equals(NOTIFY_PRIV))
				db.notifier_PRIV = notifiertypes;
			else if (title.equals(NOTIFY_FRIEND))
				db.notifier_FRIEND = notifiertypes;
			// Settings are saved as SAVETYPE_CONFIG, while changes to the profile list use
			// SAVETYPE_PROFILE.
			db.save(Database.SAVETYPE_CONFIG);

			// Returns to the notifier list rather than the main form, so the other notifiers can
			// be edited next.
			display.setCurrent(notifyList);
			notifyForm = null;

		} else if (notifyForm != null && disp.equals(notifyForm)
				&& command == cancelCommand) {
			notifyForm = null;
			display.setCurrent(notifyList);

		} else if (command == connectCommand) {
			// From the profile list, the list index is also the index into db.profiles, because
			// addProfiles appends the entries in the same order.
			if (display.getCurrent().equals(profileList)) {

				addServer(
						(Profile) db.profiles.elementAt(profileList
								.getSelectedIndex()), display, db);
			} else {
				Enumeration e = db.profiles.elements();
				while (e.hasMoreElements()) {
					Profile p = (Profile) e.nextElement();
					System.err.println("profile: " + p);
					// Profiles that are not enabled are skipped, so Connect on the main form with
					// no enabled profile does nothing.
					if (!p.autoconnect)
						continue;
					// The first enabled profile without a nick stops the loop; enabled profiles
					// before it have already been connected.
					if (p.nick == null || p.nick.equals("")) {
						Alert a = new Alert("Warning",
								"Nick must be set! (Is set under config)",
								null, AlertType.WARNING);
						a.setTimeout(Alert.FOREVER);
						display.setCurrent(a);
						return;
					} else {
						addServer(p, display, db);
					}
				}
			}
		} else if (command == newprofileCommand) {
			// Builds a new profile from the fields of the open Config form, so the current entries
			// are kept under a new list entry.
			Profile p = new Profile();
			try {
				p = setProfile(p);
			} catch (NumberFormatException e) {
				writeError(e, display, configForm);
				return;
			}
			// Saved before the list is rebuilt, so the list shows the stored profiles.
			db.profiles.addElement(p);
			db.save(Database.SAVETYPE_PROFILE);
			addProfiles();
		} else if (command == removeCommand) {
			// Removes the profile at the selected list index and redraws the list from
			// db.profiles.
			db.profiles.removeElementAt(profileList.getSelectedIndex());
			db.save(Database.SAVETYPE_PROFILE);
			addProfiles();
		} else if (command == configCommand) {

			// With two or more profiles the list is shown; otherwise profile 0 is edited directly.
			if (db.profiles.size() > 1)
				addProfiles();
			else {
				// As with Add profile, an empty profile is appended first so that Save has an
				// element at index 0.
				if (db.profiles.size() == 0)
					db.profiles.addElement(new Profile());
				addConfiguration(db, 0);
			}
		} else if (advancedList != null && command == List.SELECT_COMMAND) {
			// Each advanced page is a new configForm titled with the list entry; the Save branch
			// matches that title to know which fields to read.
			System.err.println("HI: ");
			String item = advancedList.getString(advancedList
					.getSelectedIndex());
			configForm = new Form(item);
			System.err.println("NAME: " + item);
			if (item.equals(ADVANCED_CONNECTION)) {
				cgconnection = new ChoiceGroup("Connection type",
						ChoiceGroup.EXCLUSIVE);
				cgconnection.append(CON_SOCKET, null);
				cgconnection.append(CON_HTTPPOLL, null);
				cgconnection.append(CON_BLUETOOTH, null);
				// The index follows the entry order: 0 socket, 1 http, 2 bluetooth, as the comment
				// in addServer also states.
				cgconnection.setSelectedIndex(db.connection, true);

				cgdcc = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
				cgdcc.append(DCC_PROXY, null);
				cgdcc.append(SOCKET_POLL, null);

				// Flag 0 is the DCC proxy and flag 1 is socket polling; Save reads them back in
				// the same order.
				boolean selected_flags[] = new boolean[2];
				selected_flags[0] = db.dcc_proxy;
				selected_flags[1] = db.socket_poll;

				cgdcc.setSelectedFlags(selected_flags);

				configForm.append(cgdcc);
				configForm.append(cgconnection);
			} else if (item.equals(ADVANCED_DCC)) {
				tfgateway = new TextField("Proxy server", db.dcc_proxy_server,
						50, TextField.ANY);
				tfport = new TextField("Port", new Integer(db.dcc_proxy_port)
						.toString(), 5, TextField.NUMERIC);
				configForm.append(tfgateway);
				configForm.append(tfport);
			} else if (item.equals(ADVANCED_HTTP)) {
				tfgateway = new TextField("Gateway", db.gateway, 800,
						TextField.URL);
				configForm.append(tfgateway);

				tfpolltime = new TextField("Poll time", new Integer(db.polltime)
						.toString(), 4, TextField.NUMERIC);
				configForm.append(tfpolltime);

				cgwait = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
				cgwait.append(USE_WAIT, null);
				cgwait.append(USE_FAST, null);

				boolean selected_flags[] = new boolean[2];
				selected_flags[0] = db.waitafterdata;
				selected_flags[1] = db.fastconnect;

				cgwait.setSelectedFlags(selected_flags);
				configForm.append(cgwait);
			} else if (item.equals(ADVANCED_ENCODING)) {
				cgencoding = new ChoiceGroup("Encoding", ChoiceGroup.EXCLUSIVE);
				// 8859-1 8859-2 Koi8r cp1251 cp1257
				cgencoding.append("Western europe (ISO-8859-1)", null);
				cgencoding.append("Eastern europe (ISO-8859-2)", null);
				cgencoding.append("Russian (Koi8r)", null);
				cgencoding.append("Cyrrilic (cp1251)", null);
				cgencoding.append("Baltic (cp1257)", null);
				// An exclusive group always has one entry selected, so "Other" needs an entry of its
				// own to reach the default case when saved.
				cgencoding.append("Other", null);

				String tmpencoding = "";
				// The stored value is lowercased in db itself before matching, so later reads also
				// see lower case until an encoding is saved.
				db.encoding = db.encoding.toLowerCase();
				System.err.println("DBENC: " + db.encoding);
				if (db.encoding.equals("iso-8859-1")) {
					cgencoding.setSelectedIndex(0, true);
				} else if (Encoding.isiso8859_2(db.encoding)) {
					cgencoding.setSelectedIndex(1, true);
				} else if (Encoding.iskoi8r(db.encoding)) {
					cgencoding.setSelectedIndex(2, true);
				} else if (Encoding.iscp1251(db.encoding)) {
					cgencoding.setSelectedIndex(3, true);
				} else if (Encoding.iscp1257(db.encoding)) {
					cgencoding.setSelectedIndex(4, true);
				} else {
					cgencoding.setSelectedIndex(5, true);
					// Only an encoding that matches none of the listed ones is copied into the
					// Other field.
					tmpencoding = db.encoding;
				}
				configForm.append(cgencoding);

				tfEncoding = new TextField("Other", tmpencoding, 15,
						TextField.ANY);
				configForm.append(tfEncoding);
			}

			// The Server entry matches no case, so its page has only Save and Cancel, and Save
			// there stores the config unchanged.
			configForm.addCommand(okCommand);
			configForm.addCommand(cancelCommand);
			configForm.setCommandListener(this);
			display.setCurrent(configForm);
		} else if (command == advancedCommand) {
			// Http is listed only when http polling is the saved connection, and Dcc only when the
			// proxy is enabled, so these pages depend on the Connection settings saved earlier.
			advancedList = new List("Advanced", List.IMPLICIT);
			advancedList.append(ADVANCED_CONNECTION, null);
			advancedList.append(ADVANCED_SERVER, null);
			advancedList.append(ADVANCED_ENCODING, null);

			if (db.connection == Database.CON_HTTPPOLL)
				advancedList.append(ADVANCED_HTTP, null);
			if (db.dcc_proxy)
				advancedList.append(ADVANCED_DCC, null);
			advancedList.setCommandListener(this);
			display.setCurrent(advancedList);
		} else if (command == notifyCommand) {
			// Cancel is the only command added; choosing an entry sends SELECT_COMMAND, which the
			// notifier branch handles.
			notifyList = new List("Notifiers", List.IMPLICIT);
			notifyList.append(NOTIFY_FRIEND, null);
			notifyList.append(NOTIFY_CHAN, null);
			notifyList.append(NOTIFY_PRIV, null);
			notifyList.addCommand(cancelCommand);
			notifyList.setCommandListener(this);
			display.setCurrent(notifyList);
		} else if (command == editCommand) {
			// Reached from the Edit command or from the conversion of SELECT_COMMAND on the
			// profile list.
			addConfiguration(db, profileList.getSelectedIndex());
		} else if (command == addProfileCommand) {
			// An empty profile is appended so that config_position points at an existing element;
			// it stays in db.profiles if the form is cancelled.
			db.profiles.addElement(new Profile());
			addConfiguration(db, db.profiles.size() - 1);
		} else if (command == editCommand) {
			db.profiles.removeElementAt(profileList.getSelectedIndex());
			db.save(Database.SAVETYPE_PROFILE);
		} else if (command == okCommand) {
			// Every Save screen is a Form. A title of "Config" means the profile form; any other
			// title names an advanced page.
			String title = ((Form) disp).getTitle();

			if (title.equals("Config")) {
				// With no Config form open there are no profile fields to read, so Save just
				// returns to the main form.
				if (tfhost == null) {
					display.setCurrent(mainForm);
					return;
				}

				if (tfnick.getString() == null || tfnick.getString().equals("")) {
					Alert a = new Alert("Warning", "Nick must be set", null,
							AlertType.WARNING);
					a.setTimeout(Alert.FOREVER);
					display.setCurrent(a);
					return;
				}

				// Edits the profile in place at the index set by addConfiguration.
				Profile p = (Profile) db.profiles.elementAt(config_position);

				try {
					p = setProfile(p);
				} catch (NumberFormatException e) {
					writeError(e, display, configForm);
					return;
				}
				// The profile is saved here, and the config is saved again below, as on every Save
				// path.
				db.profiles.setElementAt(p, config_position);
				db.save(Database.SAVETYPE_PROFILE);

			} else {

				// Advanced
				System.err.println("TITLE: " + title);
				if (title.equals(ADVANCED_CONNECTION)) {
					// Stores the selected index directly, so the entry order must match the
					// Database connection constants.
					db.connection = cgconnection.getSelectedIndex();
					boolean selected_flags[] = new boolean[2];
					// The flag order matches the one the Connection page set up: 0 proxy, 1 socket
					// poll.
					cgdcc.getSelectedFlags(selected_flags);
					db.socket_poll = selected_flags[1];
					db.dcc_proxy = selected_flags[0];
				} else if (title.equals(ADVANCED_DCC)) {
					// The field must hold digits. TextField.NUMERIC limits what can be typed but
					// does not stop it being empty, which shows an error and keeps the page.
					try {
						db.dcc_proxy_port = Integer.parseInt(tfport.getString());
					} catch (NumberFormatException e) {
						writeError(e, display, configForm);
						return;
					}
					db.dcc_proxy_server = tfgateway.getString();
				} else if (title.equals(ADVANCED_HTTP)) {
					db.gateway = tfgateway.getString();
					boolean selected_flags[] = new boolean[2];
					cgwait.getSelectedFlags(selected_flags);
					db.waitafterdata = selected_flags[0];
					db.fastconnect = selected_flags[1];
					try {
						db.polltime = Integer.parseInt(tfpolltime.getString());
					} catch (NumberFormatException e) {
						writeError(e, display, configForm);
						return;
					}
				} else if (title.equals(ADVANCED_ENCODING)) {
					int index = cgencoding.getSelectedIndex();

					System.err.println("ENCODING: " + index);
					// Each index maps to a fixed name; index 5 (Other) takes the free text as
					// typed. For example, index 2 stores "KOI8R".
					switch (index) {
					case 0:
						db.encoding = "ISO-8859-1";
						break;
					case 1:
						db.encoding = "ISO-8859-2";
						break;
					case 2:
						db.encoding = "KOI8R";
						break;
					case 3:
						db.encoding = "CP1251";
						break;
					case 4:
						db.encoding = "CP1257";
						break;
					default:
						db.encoding = tfEncoding.getString();
					}
					System.err.println("ENC: " + db.encoding);
				}
			}
			// Shared by the profile and advanced paths; branches that fail to parse have already
			// returned without saving.
			db.save(Database.SAVETYPE_CONFIG);

			// Dropping the widget references makes the profile Save branch return early until a
			// Config form is opened again.
			tfhost = null;
			tfgateway = null;
			configForm = null;
			cgdebug = null;
			cgconnection = null;
			cgwait = null;
			tfchannel = null;
			tfpolltime = null;
			tfnick = null;
			tffriends = null;
			tfrealname = null;
			tfStartupScript = null;
			tfpassword = null;
			tfport = null;
			tfEncoding = null;
			tfmaxLinesWindow = null;
			display.setCurrent(mainForm);
		} else if (command == cancelCommand) {
			tfhost = null;
			tfgateway = null;
			configForm = null;
			cgconnection = null;
			cgdebug = null;
			tfchannel = null;
			tfnick = null;
			tfrealname = null;
			tfpolltime = null;
			tffriends = null;

			// cgsize is non-null only while the font form is open, so the font is restored only
			// when cancelling that form.
			if (cgsize != null) {
				db.font_face = fontAtOpen[0];
				db.font_size = fontAtOpen[1];
				db.font_style = fontAtOpen[2];
			}
			cgsize = null;
			cgtype = null;
			cgstyle = null;
			tfStartupScript = null;
			tfpassword = null;
			tfport = null;
			tfEncoding = null;
			tfmaxLinesWindow = null;
			display.setCurrent(mainForm);
		} else if (command == guiCommand) {
			// Uses guiOkCommand instead of okCommand, so its Save is handled by the branch that
			// checks cggui.
			guiform = new Form("Display settings");

			cggui = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
			cggui.append(GUI_SHOW_TEXTFIELD, null);
			cggui.append(GUI_SHOW_NAME, null);
			cggui.append(GUI_LIGHT, null);
			cggui.append(GUI_TIMESTAMP, null);
			cggui.append(GUI_SHOW_MOTD, null);

			boolean selected_flags[] = new boolean[5];
			selected_flags[0] = db.gui_show_textfield;
			selected_flags[1] = db.gui_show_names;
			selected_flags[2] = db.gui_light;
			selected_flags[3] = db.gui_timestamp;
			selected_flags[4] = db.show_motd;

			cggui.setSelectedFlags(selected_flags);
			guiform.append(cggui);

			buttonFont = new StringItem(null, FONT, StringItem.BUTTON);
			buttonFont.addCommand(fontCommand);
			buttonFont.setDefaultCommand(fontCommand);
			buttonFont.setItemCommandListener(this);
			guiform.append(buttonFont);

			guiform.addCommand(guiOkCommand);
			guiform.addCommand(cancelCommand);
			guiform.setCommandListener(this);

			// Only two levels are offered, so db.debug is 0 or 1 after a save from this form.
			cgdebug = new ChoiceGroup("Information", ChoiceGroup.EXCLUSIVE);
			cgdebug.append(INFO_LITTLE, null);
			cgdebug.append(INFO_NORMAL, null);
			cgdebug.setSelectedIndex(db.debug, true);

			guiform.append(cgdebug);

			tfmaxLinesWindow = new TextField("Max lines in window", new Integer(
					db.maxLinesInWindow).toString(), 5, TextField.NUMERIC);
			guiform.append(tfmaxLinesWindow);

			tfwindowheight = new TextField("Window height", new Integer(
					db.window_height).toString(), 5, TextField.NUMERIC);
			tfwindowwidth = new TextField("Window Width", new Integer(
					db.window_width).toString(), 5, TextField.NUMERIC);
			guiform.append(tfwindowheight);
			guiform.append(tfwindowwidth);
			display.setCurrent(guiform);
		} else if (command == fontOkCommand && cgsize != null) {
			// itemStateChanged has already written each change to db for the preview. Only this
			// branch saves them; Cancel puts back the values the form opened with.
			db.font_face = cgtype.getSelectedIndex();
			db.font_size = cgsize.getSelectedIndex();
			db.font_style = cgstyle.getSelectedIndex();
			db.save(Database.SAVETYPE_CONFIG);
			cgsize = null;
			cgtype = null;
			cgstyle = null;
			display.setCurrent(mainForm);

		} else if (command == guiOkCommand && cggui != null) {
			// Flag order matches the order the boxes were appended in the guiCommand branch.
			boolean[] tmpselect = new boolean[5];
			cggui.getSelectedFlags(tmpselect);
			db.gui_show_textfield = tmpselect[0];
			db.gui_show_names = tmpselect[1];
			db.gui_light = tmpselect[2];
			db.gui_timestamp = tmpselect[3];
			db.show_motd = tmpselect[4];
			db.debug = cgdebug.getSelectedIndex();
			// All three fields must hold digits for parseInt to succeed; an empty one shows an
			// error and keeps the form. A window size below 1 is replaced by the screen size in
			// startApp.
			try {
				// A failure part way through leaves the values already parsed in db, but they are
				// not saved.
				db.maxLinesInWindow = Integer.parseInt(tfmaxLinesWindow.getString());
				db.window_height = Integer.parseInt(tfwindowheight.getString());
				db.window_width = Integer.parseInt(tfwindowwidth.getString());
			} catch (NumberFormatException e) {
				writeError(e, display, guiform);
				return;
			}
			db.save(Database.SAVETYPE_CONFIG);
			display.setCurrent(mainForm);
			cggui = null;
			guiform = null;
			buttonFont = null;
			// Applies the backlight choice at once rather than waiting for the next startApp.
			Utils.setLight(db.gui_light);

		} else {
			// Any command not matched above, such as Cancel on the advanced list, returns to the
			// main form.
			display.setCurrent(mainForm);
		}

	}

	/**
	 * The port is parsed first, so a bad port throws before any field of p is changed. All fields
	 * read here must come from the last addConfiguration call.
	 */
	private Profile setProfile(Profile p) {
		p.port = Integer.parseInt(tfport.getString());

		p.host = tfhost.getString();
		p.autoconnect = cgautoconnect.isSelected(0);
		p.channels = tfchannel.getString();
		p.nick = tfnick.getString();
		p.realname = tfrealname.getString();
		p.friends = tffriends.getString();
		p.profilename = tfProfileName.getString();
		p.startupScript = tfStartupScript.getString();
		p.password = tfpassword.getString();
		return p;
	}

	/**
	 * Sets config_position before building the form. With no profiles, a new Profile fills the
	 * form but is not stored in db.profiles.
	 */
	private void addConfiguration(Database db, int clickWhat) {
		config_position = clickWhat;
		Profile p;
		if (db.profiles.size() == 0)
			p = new Profile();
		else
			p = (Profile) db.profiles.elementAt(clickWhat);

		configForm = new Form("Config");

		cgautoconnect = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
		cgautoconnect.append(AUTOCONNECT, null);

		boolean selected_flags[] = new boolean[1];
		selected_flags[0] = p.autoconnect;

		cgautoconnect.setSelectedFlags(selected_flags);
		configForm.append(cgautoconnect);

		tfProfileName = new TextField("Profile Name", p.profilename, 20,
				TextField.ANY);
		configForm.append(tfProfileName);

		tfnick = new TextField("Nick", p.nick, 20, TextField.ANY);
		configForm.append(tfnick);

		tfrealname = new TextField("Real name", p.realname, 50,
				TextField.ANY);
		configForm.append(tfrealname);

		tfchannel = new TextField("Channels", p.channels, 600,
				TextField.ANY);
		configForm.append(tfchannel);

		tfhost = new TextField("Irc server", p.host, 200,
				TextField.ANY);
		configForm.append(tfhost);

		tfport = new TextField("Irc server port", (new Integer(p.port))
				.toString(), 5, TextField.NUMERIC);
		configForm.append(tfport);

		tffriends = new TextField("Friends list seperated with ,", p.friends,
				100, TextField.ANY);
		configForm.append(tffriends);

		tfStartupScript = new TextField(
				"Startup script (server commands separeted with ';'",
				p.startupScript, 1000, TextField.ANY);
		configForm.append(tfStartupScript);

		tfpassword = new TextField("Server password", p.password, 10,
				TextField.PASSWORD);
		configForm.append(tfpassword);

		// New Profile stores the entries as an additional profile, while Save overwrites the one
		// at config_position.
		configForm.addCommand(okCommand);
		configForm.addCommand(newprofileCommand);
		configForm.addCommand(cancelCommand);
		configForm.setCommandListener(this);

		display.setCurrent(configForm);
	}

	/**
	 * Entries are appended in db.profiles order, so a list index is also a profile index; a new
	 * list is built each call.
	 */
	private void addProfiles() {
		profileList = new List("Profiles", List.IMPLICIT);
		Enumeration x = db.profiles.elements();

		while (x.hasMoreElements()) {
			Profile p = (Profile) x.nextElement();
			profileList.append(p.profilename, null);
		}

		profileList.addCommand(editCommand);
		profileList.addCommand(connectCommand);
		profileList.addCommand(addProfileCommand);
		profileList.addCommand(cancelCommand);
		profileList.addCommand(removeCommand);

		profileList.setCommandListener(this);
		display.setCurrent(profileList);
	}

	/**
	 * Turns the ticked boxes into letters in a fixed order. For example, Beep and Activate from
	 * background give "sB", and no ticks give an empty string. A notifier page must be open,
	 * because cgnotifiertype is read.
	 */
	private String getNotifierTypes() {
		String notifytype = "";

		boolean selected_flags[] = new boolean[6];
		cgnotifiertype.getSelectedFlags(selected_flags);

		if (selected_flags[0])
			notifytype += "A";
		if (selected_flags[1])
			notifytype += "s";
		if (selected_flags[2])
			notifytype += "S";
		if (selected_flags[3])
			notifytype += "F";
		if (selected_flags[4])
			notifytype += "V";
		if (selected_flags[5])
			notifytype += "B";
		return notifytype;
	}

	/**
	 * Clears the screen; startApp shows background_display again on resume.
	 */
	public void pauseApp() {

		display.setCurrent(null);
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * The alert stays until it is dismissed, and then the device shows disp, which is the form the
	 * user was editing.
	 */
	public static void writeError(Exception ex, Display d, Displayable disp) {
		ex.printStackTrace();
		System.err.println("ERROR> " + ex.toString());
		Alert a = new Alert("Error", ex.getMessage(), null, AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		d.setCurrent(a, disp);
	}

	/**
	 * The cast relies on the font form being the only one that registers this listener. db changes
	 * at once so the preview can use db.getFont; only fontOkCommand saves it.
	 */
	public void itemStateChanged(Item item) {
		ChoiceGroup cg = (ChoiceGroup) item;

		if (cg.equals(cgsize)) {
			db.font_size = cgsize.getSelectedIndex();
		} else if (cg.equals(cgstyle)) {
			db.font_style = cgstyle.getSelectedIndex();
		} else if (cg.equals(cgtype)) {
			db.font_face = cgtype.getSelectedIndex();
		}
		fontPreviewItem.font = db.getFont();
		fontPreviewItem.update();
	}

	/**
	 * Slices the scroll button image, 7 pixels wide, into rows 0 to 3 (top), row 4 (middle) and
	 * rows 5 to 8 (bottom). The header image gives two 15-pixel columns, x 0 for the fade start
	 * and x 1 for the fade end.
	 */
	public void loadPictures() {
		try {

			Image sb = Image.createImage("/icons/scrollbutton.png");
			PNG_SCROLLBUTTON_TOP = new int[7 * 4];
			sb.getRGB(PNG_SCROLLBUTTON_TOP, 0, 7, 0, 0, 7, 4);
			PNG_SCROLLBUTTON_MIDDLE = new int[7 * 1];
			sb.getRGB(PNG_SCROLLBUTTON_MIDDLE, 0, 7, 0, 4, 7, 1);
			PNG_SCROLLBUTTON_BOTTOM = new int[7 * 4];
			sb.getRGB(PNG_SCROLLBUTTON_BOTTOM, 0, 7, 0, 5, 7, 4);

			Image s = Image.createImage("/icons/scroll.png");
			PNG_SCROLL = new int[7 * 1];
			s.getRGB(PNG_SCROLL, 0, 7, 0, 0, 7, 1);

			Image h = Image.createImage("/icons/header.png");

			PNG_HEADER_FADE_START = new int[15 * 1];
			h.getRGB(PNG_HEADER_FADE_START, 0, 1, 0, 0, 1, 15);
			PNG_HEADER_FADE_END = new int[15 * 1];
			h.getRGB(PNG_HEADER_FADE_END, 0, 1, 1, 0, 1, 15);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns 0 when elem is not found, the same result as for the first window.
	 */
	public static int getElementPosition(ScreenOutput elem) {
		for (int j = 0; j < allwindows.size(); j++) {
			if (elem.equals(allwindows.elementAt(j)))
				return j;
		}
		return 0;
	}

	/**
	 * Picks the transport from db.connection; any value other than bluetooth or http polling uses
	 * a socket.
	 */
	public static void addServer(Profile p, Display d, Database db) {
		Irc i;
		Listener l = new Listener(d, db, p);

		// connection: 0 = socket, 1 = http polling, 2 = bluetooth
		if (db.connection == Database.CON_BLUETOOTH) {
			i = new BluetoothIrc(db, d, l);
		} else if (db.connection == Database.CON_HTTPPOLL) {
			i = new PollHttpIrc(db, d, l);
		} else {
			i = new SocketIrc(db, d, l);
		}
		// The transport and console are assigned before the thread starts, so the listener's run
		// sees both from its first step.
		l.irc = i;
		l.console = new Console(d, db, p, i, p.profilename);

		d.setCurrent(l.console.getDisplayable());
		// The listener is recorded before its thread runs, so resumeCommand can find the first
		// server.
		servers.addElement(l);
		new Thread(l).start();
	}
}
