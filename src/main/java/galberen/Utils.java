/*
 * Static helpers for a chat client on a MIDP phone. They cover string splitting and joining,
 * case-insensitive lookups, URL encoding, nick-prefix stripping, channel-name tests and
 * file-extension-to-MIME lookup, plus user notifications through tone, MIDI, alert, vibration,
 * backlight and screen switching. splitStringToVector and getContentType both build on
 * splitString, and notifier keeps one MIDI player in a static field across calls.
 */
package galberen;

import com.nokia.mid.ui.DeviceControl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Utils {

	/**
	 * Created lazily on the first "S" notification and then reused, so the MIDI resource is loaded
	 * only once.
	 */
	private static Player player = null;
	
	public static boolean exists(String[] params, String search) {
		// A null array gives false; both sides are upper-cased, so "join" matches "JOIN".
		if (params != null)
			for (int i=0; i<params.length; i++)
				if (params[i].toUpperCase().equals(search.toUpperCase()))
					return true;
		return false;
	}


	/*
	 * Join an array of args back into a single
	 * string, separated by spaces.
	 * 
	 * For example : {"a", "b", "c", "d"} will be
	 * returned as "a b c d"
	 * 
	 * Using "from" permits to get the args from
	 * the 'from' position only.
	 */
	public static String argsfrom(String[] params, int from) {
		String arg = "";
		// A from at or past the end gives "". For example {"a","b","c"} from 1 builds "b c " and
		// the trim returns "b c".
		for (int i=from; i<params.length; i++)
			arg += params[i] + " ";
		return arg.trim();
	}
	
	
	/*
	 * Search for element in a vector and return
	 * the element in the vector that match
	 * the string. Return null if no element
	 * found.
	 */
	public static Object getElement(Vector v, String match) {
		if (v!=null) {
			Enumeration e = v.elements();
			while (e.hasMoreElements()) {
				// Every element must be a String or the cast fails; the stored element is returned
				// with its own case.
				String val = (String) e.nextElement();
				if (val.toUpperCase().equals(match.toUpperCase()))
					return val;
			}
		}
		return null;
	}
	
	
	
	/**
	 * Splits on each occurrence of sep and keeps empty pieces, so "a,,b" with "," gives
	 * {"a","","b"}. A null or empty string or separator returns null.
	 */
	public static String[] splitString(String string, String sep) {
		
		if (string != null
				&& !string.equals("")
				&& sep != null
				&& sep.length() != 0) {
			
			// Starts with room for 10 pieces and grows by 10 whenever it is full.
			String BIGSTRING[] = new String[10];
			int first=0;
			int index=0;
			int tot = 0;
			String tmpstring = string;
			
			while (index != -1) {
				// first stays 0, because tmpstring is cut past each match and the search restarts
				// at its new start.
				index = tmpstring.indexOf(sep, first);
				if (index != -1) {
					if (tot == BIGSTRING.length) {
						String OLD[] = BIGSTRING;
						BIGSTRING = new String[tot + 10];
						System.arraycopy(OLD, 0, BIGSTRING, 0, tot);
					}			
					BIGSTRING[tot] = tmpstring.substring(first, index);
					tot++;
					tmpstring = tmpstring.substring(
							index + sep.length(), tmpstring.length());
				}
			}
			
			
			/* Trim the array to its size and append the remaining part */
			String OLD[] = BIGSTRING;
			// The extra slot holds the text after the last separator, which is "" when the string
			// ends with sep.
			BIGSTRING = new String[tot + 1];
			System.arraycopy(OLD, 0, BIGSTRING, 0, tot);
			BIGSTRING[tot] = tmpstring;
			return BIGSTRING;
		}
		return null;
	}
	
	/*
	 * Return first element and
	 * delete it from the vector.
	 */
	public static Object popFifo(Vector v) {
		// An empty vector returns null; a null vector throws.
		if (!v.isEmpty()) {
			Object obj = v.firstElement();
			v.removeElementAt(0);
			return obj;
		}
		return null;
	}
	

	
	public static String URLencode(String string) {
		if (string != null) {
			StringBuffer buffer = new StringBuffer();
			int i = 0;
			for (;;) {
				try {
					// Reading past the end throws, and the catch below ends the loop.
					char c = string.charAt(i++);
					if ((c >= '0' && c <= '9')
							|| (c >= 'A' && c <= 'Z')
							|| (c >= 'a' && c <= 'z'))
						buffer.append(c);
					else {
						// Any other character becomes % plus lowercase hex: space gives "%20" and
						// a newline gives "%0a" through the padding zero.
						buffer.append("%");
						if (c <= 0xf)
							buffer.append("0");
						buffer.append(Integer.toHexString(c));
					}
				} catch (Exception e) {
					break;
				}
			}
			return buffer.toString();
		}
		return null;
	}

	
	/* Test if string has something or is empty */
	public static boolean hasNoValue(String string) {
		return (string == null
				|| string.equals("")
				|| string.getBytes().length == 0);
	}
	
	public static String toString(char c) {
		char cc[] = new char[1];
		cc[0] = c;
		return new String(cc);
	}
	
	
	
	public static String trimName(String name) {
		// Strips at most one leading mode character, so "@bob " gives "bob".
		char c = name.charAt(0);
		if (c == '@'
			|| c == '+'
			|| c == '~'
			|| c == '&'
			|| c == '%')
			return name.substring(1).trim();
		return name.trim();
	}
	
	
	/**
	 * Each option letter is tested case-sensitively and independently, so "sV" plays a short tone
	 * and vibrates.
	 */
	public static void notifier(String title, String txt, String opts, Database db, Display display, ScreenOutput ui) {
		
		Alert alert = new Alert(title, txt, null, AlertType.INFO);
		
		/* SOFT notification */
		if (opts.indexOf("s") != -1) {
			try {
				// Plays note 100 for 500 ms at volume 80.
				Manager.playTone(100, 500, 80);
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
		
		/* SOUND notification */
		if (opts.indexOf("S") != -1) {
			try {
				if (player == null)
					player = Manager.createPlayer(
							GalbeRen.wlirc.getClass().getResourceAsStream("icons/Greeting.mid"),
							"audio/midi");
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/* ALERT notification */
		if (opts.indexOf("A") != -1) {
			synchronized (display) {
				// A new alert is shown only when no alert is already on screen, so alerts do not
				// stack.
				if (!(display.getCurrent() instanceof Alert)) {
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert);
				}
			}
		}
		
		/* VIBRATE notification */
		if (opts.indexOf("V") != -1) {
			display.vibrate(1000);
		}
		
		/* FLASH notification */
		if (opts.indexOf("F") != -1) {
			display.flashBacklight(3000);
		}
		
		/* BACKGROUND notification */
		if (opts.indexOf("B") != -1) {
			System.err.println("ACTIVATE FROM BACKGROUND");
			// Without a ui, the app's background screen is shown instead.
			if (ui != null)
				display.setCurrent(ui.getDisplayable());
			else
				display.setCurrent(GalbeRen.background_display);
		}

	}

	
	
	

	public static Vector splitStringToVector(String string, String sep) {
		// A null result from splitString yields an empty vector.
		String array[] = splitString(string, sep);
		Vector v = new Vector();
		if (array != null) {
			for (int i=0; i<array.length; i++)
				v.addElement(array[i]);
		}
		return v;
	}

	
	
	public static boolean isChannel(String chan) {
		return (chan.startsWith("#")
				|| chan.startsWith("&")
				|| chan.startsWith("!")
				|| chan.startsWith(".")
				|| chan.startsWith("+")
				|| chan.startsWith("~"));
	}
	
	
	/**
	 * Pads values below 10, so 7 gives "07".
	 */
	public static String addPrezedingZero(int i) {
		if (i < 10)
			return "0" + i;
		else
			return "" + i;
	}

	
	public static void setLight(boolean light) {
		if (!light)
			return;
		try {
			// On phones without the Nokia API this throws and the method returns quietly.
			Class.forName("com.nokia.mid.ui.DeviceControl");
			DeviceControl.setLights(0, 100);
		} catch (Exception ex) {
			return;
		}
	}
	
	
	
	/*
	 * Return the mime-type
	 * associated to extension of file passed in parameter
	 */
	public static String getContentType(String filename) {
		
		String filenameLow = filename.toLowerCase();
		
		Hashtable ht = new Hashtable();
		ht.put("mp3", "audio/mp3");
		ht.put("mid", "audio/midi");
		ht.put("gif", "image/gif");
		ht.put("png", "image/png");
		ht.put("jpg", "image/jpg");
		ht.put("mpg", "video/mpeg");
		ht.put("amr", "audio/amr");
		ht.put("3gpp", "video/3gpp");
		ht.put("mp4", "video/mp4-es");
		ht.put("rm", "video/x-pn-realvideo");

		// The last piece after the final dot is the extension, so "Song.MP3" gives "mp3" and
		// "audio/mp3". Unknown extensions return null.
		String filestruct[] = splitString(filenameLow, ".");
		
		return (String)ht.get(filestruct[filestruct.length-1]);
	}
	
	
	/*
	 * Transform an unsigned byte
	 * to signed int
	 */
	public static int unsignedByteToInt(byte b) {
		// Masking drops the sign bits, so (byte)-1 gives 255.
		return b & 0xFF;
	}
	



	
}
