package galberen;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public class Listener implements Runnable {
	public static final char     CTCP              = '\u0001';
	public static final char    ACTIONCODE         = '\u0001';
	public static final char    COLOR              = '\u0003';
	public static final char    HICOLOR            = '\u0004';
	public static final char    BOLD               = '\u0002';
	public static final char    UNDERLINE          = '\u001F';
	public static final char    RESET              = '\u0011';
	public static final char    ITALIC             = '#';
	public static final char    INVERT              = '\u0016';

	
	private Database db;
	protected Profile profile;
	protected Irc irc;
	private Display display;
	private Hashtable whois;
	private boolean startup;
	

	protected Console console; 
	protected Hashtable channels;
	protected Hashtable privates;
	
	public Listener(Display display,Database db,Profile profile) {
		startup = false;
		this.display = display;
		this.db = db;
		this.profile = profile;
				
		
		whois = new Hashtable();
		channels = new Hashtable();
		privates = new Hashtable();
	}

	public void run() {
		start();
	}
	
	private void listen() throws IOException {
		String msg = null;
		String[] friends;
		
		friends = profile.getFriends();
		
		long isontime = System.currentTimeMillis();
		long pingtime = System.currentTimeMillis();
		
		
		
		while(irc.isConnected()) {
			msg = irc.readLine();
			// "ND" signals that no data was available
			if (msg == null || msg.equals("ND")) {
				boolean resetread = db.waitafterdata;
				if (startup) {
					resetread = true;
				}
				irc.sendReceive(resetread);
			} else {
				checkMessage(msg);
			}
			
			if (friends != null && isontime+60000 < System.currentTimeMillis()) {
				String nicks = "";
				for (int i = 0; i < friends.length; i++) {
					nicks = nicks + friends[i] + " ";
				}
				irc.writeLine("ISON " + nicks);
				friends = profile.getFriends();
				isontime = System.currentTimeMillis();
			}
			if (db.connection == Database.CON_SOCKET && db.socket_poll && pingtime+5000 < System.currentTimeMillis()) {
				irc.writeLine("PING :"+profile.host);
				pingtime = System.currentTimeMillis();
			}
		}
		irc.disconnect();
	}
	
	private void checkMessage(String msg) throws IOException {
		String input[] = Utils.splitString(msg," ");
		String args = "";
		String key = input[1];
		int colonIdx = msg.indexOf(":",2);
		if (colonIdx != -1) {
			args = msg.substring(colonIdx+1);
		}
		
		if (msg.substring(0,4).toUpperCase().equals("PING")) {
			irc.writeLine("PONG " + msg.substring(5));
			console.writeInfo("PING? PONG!");
		} else if (key.equals("PONG")) {
			if (!db.socket_poll) {
				console.writeInfo("PONG from server "+input[0].substring(1));
			}
		} else if (key.equals("NOTICE")) {
			boolean servernotice;
			String from;
			Message m;
			Enumeration e;
			
			servernotice = input[0].indexOf("!") == -1;
			from = servernotice ? input[2] : input[0].substring(1,input[0].indexOf("!"));
			m = new Message("-"+from+"- "+args, 5);
			e = GalbeRen.allwindows.elements();
			
			if (!servernotice && args != null) {
				if (args.length() > 0 && args.charAt(0) == CTCP) {
					args = args.substring(1);
					args = args.toUpperCase();
					if (args.startsWith("PING") && input.length > 4) {
						Long lng = (Long)GalbeRen.ctcplist.get(input[4]);
						if (lng != null) {
							long tid = (System.currentTimeMillis() - lng.longValue()) / 1000;
							console.write(new Message("["+from+" PING reply]:"+tid+" sec",6));
						}
					
				
					} else if (args.startsWith("VERSION")) {
						console.write(new Message("["+from+" VERSION reply]:"+args.substring(8),6));
					}
				
					return;
				}
			}
			
			while(e.hasMoreElements()) {
				ScreenOutput c = (ScreenOutput)e.nextElement();
				if (!servernotice && !(c instanceof Console)) {
					c.write(m);
				} else if (servernotice && c instanceof Console) {
					c.write(m);
				}
			}

			
		} else if (input[0].indexOf("!") != -1) {
			String nick;
			nick = input[0].substring(1, input[0].indexOf("!"));	
			if (args != null && args.length() > 0 && args.charAt(0) == CTCP && !args.startsWith("\001ACTION")) {
				if (args.indexOf("DCC SEND") == 1) {
					String dcc[] = Utils.splitString(args," ");
					if (dcc.length > 5) {
						try {
							new DCC(display, dcc[2], Long.parseLong(dcc[3]), dcc[4], Integer.parseInt(dcc[5]), nick, display.getCurrent());
						} catch (NumberFormatException nfe) {
							console.writeInfo("Invalid DCC SEND request from " + nick);
						}
					}
				}
				if (args.indexOf("FINGER") == 1) {
					System.err.println("JA1");
					irc.writeLine("NOTICE " + nick + " :"+CTCP+"FINGER dont FINGER me!, i am not a tool"+CTCP);
				}
				if (args.indexOf("VERSION") == 1) {
					irc.writeLine("NOTICE " + nick + " :"+CTCP+"VERSION WLIrc "+GalbeRen.VERSION+" (" + System.getProperty("microedition.platform") + " - " + System.getProperty("microedition.locale") + " )"+CTCP);
				}
				if (args.indexOf("TIME") == 1) {
					Calendar cal = Calendar.getInstance();
					String timestring = 
						cal.get(Calendar.YEAR) + "." + 
						(cal.get(Calendar.MONTH)+1) + "." + 
						cal.get(Calendar.DATE)+ " " + 
						cal.get(Calendar.HOUR_OF_DAY) + ":" +
						cal.get(Calendar.MINUTE) + ":" + 
						cal.get(Calendar.SECOND);
					irc.writeLine("NOTICE " + nick + " :"+CTCP+"TIME "+timestring+CTCP);
					GalbeRen.wlirc.resumeRequest();
					display.vibrate(1000);
					System.err.println("RESUMEREQUEST");
				}
				if (args.indexOf("PING") == 1) {
					String[] ping = Utils.splitString(args," ");
					if (ping.length > 1) {
						irc.writeLine("NOTICE " + nick + " :"+CTCP+"PING "+ping[1] );
					}
				}
			} else if (key.equals("PRIVMSG")) {
				if (Utils.isChannel(input[2])) {
					Channel chan;
					chan = getChannel(input[2],display,db,irc);
					boolean action = false;
					if (args.startsWith("\001ACTION")) {
						args = args.substring(7,args.length());
						action = true;
					}
					chan.write(nick,args,action);
					Utils.notifier(chan.getName(), nick+"\n"+args, db.notifier_CHAN, db, display, chan);
				} else {
					Private priv;
					priv = getPrivate(nick,display,db,irc);
					boolean action = false;
					if (args.startsWith("\001ACTION")) {
						args = args.substring(7,args.length());
						action = true;
					}
					Utils.notifier(nick, args, db.notifier_PRIV, db, display, priv);
					priv.write(nick, args, action);
				}
			} else if ("NICK".equals(key)) {
				nickChange(args, nick);
				if (nick.toUpperCase().equals(profile.nick.toUpperCase())) {
					profile.nick = args;
				}
			} else if ("QUIT".equals(key)) {
				Enumeration e;
				e = channels.elements();
				
				while(e.hasMoreElements()) {
					Channel ch = (Channel)e.nextElement();
					if (ch.hasName(nick)) {
						ch.write(new Message(nick+" has quit irc ("+args+")",4));
						ch.deleteName(nick);
					}
					ch.updateHeader();
				}
			} else if ("JOIN".equals(key)) {
				String chan = args;
				Channel ch;
				ch = getChannel(chan, display, db, irc);
				ch.writeInfo(nick + " has joined " + chan);
				ch.addName(nick);
				ch.witem.setListWidth();
				ch.updateHeader();
			} else if ("PART".equals(key)) {
				String chan = input[2];
				Channel ch;
				ch = (Channel)channels.get(chan.toUpperCase());
				if (ch != null) {
					ch.writeInfo(nick + " left " + chan);
					ch.deleteName(nick);
					ch.witem.setListWidth();
					ch.updateHeader();
				}
			} else if ("KICK".equals(key)) {
				String chan = input[2];
				Channel ch = getChannel(chan, display, db, irc);
				String kick = input[3];
				if (kick.toUpperCase().equals(profile.nick.toUpperCase())) {
					String out = "You have been kicked from " + chan + " of " + nick + " (" + args + ")";
					console.writeInfo(out);
					Alert alert;
					alert = new Alert("Kicked",out,null,AlertType.INFO);
					alert.setTimeout(3000);
					display.setCurrent(alert,console.getDisplayable());
				} else {
					String out = kick + " have been kicked from " + chan + " of " + nick + " (" + args + ")";
					ch.deleteName(kick);
					ch.witem.setListWidth();
					ch.updateHeader();
					ch.writeInfo(out);
				}
			} else if ("TOPIC".equals(key)) {
				Channel ch;
				ch = getChannel(input[2],display,db,irc);
				String out = nick+" changed topic to '"+args+"'";
				ch.topic = args;
				ch.writeInfo(out);
				ch.updateHeader();
			} else if ("MODE".equals(key)) {
				String chan = input[2];
				Channel ch = getChannel(chan,display,db,irc);
				String mcode = input.length > 3 ? input[3] : "";
				int i = 0;
				String out = nick+" sets mode: "+Utils.argsfrom(input,3);
				String nicksmode;
				// each +/- may be followed by o/v flags, each consuming one nick argument
				for (int ti = 0; ti < mcode.length(); ti++) {
					char c = mcode.charAt(ti);
					if (c != '-' && c != '+') {
						break;
					}
					for (int ti2 = ti+1; ti2 < mcode.length(); ti2++) {
						char mode = mcode.charAt(ti2);
						if (mode != 'v' && mode != 'o') {
							break;
						}
						if (4+i >= input.length) {
							break;
						}
						i++;
						ti++;
						String remnick = input[3+i];
						ch.deleteName(remnick);
						nicksmode = "";
						if (c == '+') {
							if (mode == 'o') {
								nicksmode = "@";
							} if (mode == 'v') {
								nicksmode = "+";
							}
								
						}
						ch.addName(nicksmode+remnick);
					}
							
				}
				ch.writeInfo(out);
				console.writeInfo("Mode on chan "+chan+" is: "+args);
				ch.witem.setListWidth();
				return;
			}
		} else {
			Channel ch;
			String to,nicklist;
			int code = 0;
			Hashtable wtable = whois;
			try {
				code = Integer.parseInt(input[1]);
			} catch (NumberFormatException nfe) {
				code = 0;
			}
			to = input.length > 3 ? input[3] : "";
			ch = null;
			switch(code) {
			case 1:
				if (console.changenick != null) {
					profile.nick = console.changenick;
					console.changenick = null;
				}
				startupscript();
				break;
			case 303:
				nicklist = args;
				Vector newusers = new Vector();
				if (!Utils.hasNoValue(nicklist)) {
					String onlineusers[] = Utils.splitString(nicklist," ");
					for (int i = 0; i < onlineusers.length; i++) {
						newusers.addElement(onlineusers[i]);
						boolean found = false;
						for (int ti = 0; ti < profile.onlineusers.size(); ti++) {
							if (onlineusers[i].toUpperCase().equals(
									((String)profile.onlineusers.elementAt(ti)).toUpperCase())) {
								found = true;
								break;
							}
						}
						if (!found) {
							Private priv;
							priv = getPrivate(onlineusers[i],display,db,irc);
							Utils.notifier("Friend", onlineusers[i]+" is online!", db.notifier_FRIEND, db, display, priv);
							priv.write(new Message(onlineusers[i]+" is online!",3));
						}
					}
				}
				
				for (int i = 0; i < profile.onlineusers.size(); i++) {
					boolean found = false;
					for (int ti = 0; ti < newusers.size(); ti++) {
						if (((String)newusers.elementAt(ti)).toUpperCase().equals(
								((String)profile.onlineusers.elementAt(i)).toUpperCase())) {
							found = true;
							break;
						}
					}

					if (!found) {
						String onlineuser = Utils.trimName((String)profile.onlineusers.elementAt(i));
						Private priv;
						priv = (Private)privates.get(onlineuser.toUpperCase());
						Utils.notifier("Friend", onlineuser+" is offline!", db.notifier_FRIEND, db, display, priv);
						Message m = new Message(onlineuser+" is offline!",3);
						if (priv != null) {
							priv.write(m);
						}
						console.write(m);
					}
				}

				profile.onlineusers = newusers;
				break;
			case 311:
				to = input[3];
				String whois = "Nick: " + to + "\n";
				whois += "Name: " + args + "\n";
				whois += "Address: " + input[4] + "@" + input[5] + "\n";
				addWhois(to,whois);
				break;
			case 312:
				to = input[3];
				addWhois(to,"Server: " + args + "\n");
				break;
			case 317:
				to = input[3];
				addWhois(to,"Idle: " + input[4] + "seconds\n");
				break;
			case 318:
				to = input[3];
				String out = (String)wtable.get(to);
				Alert a = new Alert("Whois",out,null,AlertType.INFO);
				a.setTimeout(Alert.FOREVER);
				display.setCurrent(a);
				wtable.remove(to);
				break;
			case 319:
				to = input[3];
				addWhois(to, "Channels: " + args + "\n");
				break;
			case 332:
				to = input[3];
				ch = getChannel(to,display,db,irc);
				ch.topic = args;
				ch.writeInfo("Topic is '"+args+"'");
				ch.updateHeader();
				return;
			case 353:
				to = input[4];
				ch = getChannel(to,display,db,irc);
				
				
				if (!ch.readinglist) {
					ch.list.removeAllElements();
					ch.readinglist = true;
				}
				String[] listnicks = Utils.splitString(args," ");
				for (int i = 0; i < listnicks.length; i++) {
					ch.addName(listnicks[i]);
				}
				break;
			case 366:
				to = input[3];
				ch = getChannel(to,display,db,irc);
				ch.readinglist = false;
				
				nicklist = "";
				
				Enumeration e = ch.list.elements();
				if (ch.list.size() < 10 && !ch.showlist) {
					while(e.hasMoreElements()) {
						nicklist += e.nextElement();
						if (e.hasMoreElements()) {
							nicklist += ", ";
						}
					}
					
					ch.writeInfo("Nicks in channel: " + nicklist);
				}
				ch.witem.setListWidth();
				ch.updateHeader();
				break;

			case 372:
				if (!db.show_motd) {
					args = null;
				}
				break;
			case 401:
				Alert alert;
				alert = new Alert(to,"No such nick "+to,null,AlertType.WARNING);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert);
				break;
			default:
			}
			if (!Utils.hasNoValue(args))
				console.write(args,false);
		}
	}
	
	protected static String authstring(Profile m_profile) {
		String auth = "";
		if (!Utils.hasNoValue(m_profile.password)) {
			auth += "PASS " + m_profile.password + "\n";
		}
		auth += "NICK " + m_profile.nick + "\n";
		auth += "USER " + m_profile.nick+" Wireless Wireless :" + m_profile.realname;
		
		return auth;
		
	}
	
	
	private void start() {
		try {
			startup = true;
			GalbeRen.background_display = console.getDisplayable();
			console.writeInfo("Connecting to " + profile.host + " at " + profile.port);
			
			irc.connect(profile.host,profile.port);
			if (!db.fastconnect || db.connection != Database.CON_HTTPPOLL) { 
				irc.writeLine(authstring(profile));
			}
			listen();

		} catch (Exception ioe) {
			GalbeRen.writeError(ioe, display, GalbeRen.mainForm);
			cleanup();
		}
		GalbeRen.mainForm.removeCommand(GalbeRen.wlirc.resumeCommand);
		GalbeRen.mainForm.addCommand(GalbeRen.wlirc.connectCommand);
	}

	private void startupscript() throws IOException {
		if (!db.fastconnect || db.connection != Database.CON_HTTPPOLL) {		
			console.writeInfo("Connected to server, starting startupscript");
			
			String[] channels = profile.getChannels();
			
			if (channels != null) {
				for (int i = 0; i < channels.length; i++) {
					if (!Utils.isChannel(channels[i])) {
						channels[i] = "#"+channels[i];
					}
					irc.writeLine("JOIN "+channels[i]);
				}
			}
						
			if (!Utils.hasNoValue(profile.startupScript)) {
				String scripts[] = Utils.splitString(profile.startupScript,";");
				for (int i = 0; i < scripts.length; i++) {
					irc.writeLine(scripts[i]);
				}
			}
			if (!Utils.hasNoValue(profile.friends)) {
				irc.writeLine("ISON "+profile.friends);
			}
		}
		startup = false;
		
	}
	
	private void addWhois(String nick, String values) {
		String oldvalues = (String)whois.get(nick);
		String newvalues;
		if (oldvalues != null) {
			newvalues = oldvalues + values;
		} else {
			newvalues = values;
		}
		whois.put(nick,newvalues);
	}

	private String nickChange(String to, String from) {
		System.err.println("NICK: "+to+" - "+from);
		String msg = from + " is now known as " + to;
		Enumeration chans;
		chans = channels.elements();
		while (chans.hasMoreElements()) {
			Channel ch = (Channel)chans.nextElement();
			if (ch.hasName(from)) {
				ch.writeInfo(msg);
				ch.deleteName(from);
				ch.addName(to);
				ch.updateHeader();
			}
		}
		Private priv;
		priv = (Private)privates.get(from.toUpperCase());
		if (priv != null) {
			privates.remove(from.toUpperCase());
			privates.put(to.toUpperCase(), priv);
		}
		return to;
	}
	
	
    public synchronized Channel getChannel(String channel, Display display, Database db, Irc irc) {
        channel = channel.trim();
        Channel chan;
        chan = (Channel)this.channels.get(channel.toUpperCase());
        if (chan == null) {
            chan = new Channel(display, db, profile, irc, channel);
            this.channels.put(channel.toUpperCase(), chan);
            chan.show();
        }
        return chan;
    }
    
    public synchronized Private getPrivate(String nick, Display display, Database db, Irc irc) {
        nick = Utils.trimName(nick);
        Private priv;
        priv = (Private)this.privates.get(nick.toUpperCase());
        if (priv == null) {
            priv = new Private(display, db, profile, irc, nick);
            this.privates.put(nick.toUpperCase(), priv);
            priv.show();
        }
        return priv;
    }

    
    
    public void cleanup() {
    	channels.clear();
    	privates.clear();
    	console.clear();
    }
}
