/*
 * A private conversation screen for one nick, built on ScreenOutput. It adds Whois, Close and a
 * notify-list command whose label depends on whether the nick is already in the profile's friends
 * list. Both commandAction methods route to the same handler, which sends the WHOIS through the
 * Irc queue and edits and saves the friends string. Anything it does not handle goes to the
 * superclass.
 */
package galberen;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

public class Private extends ScreenOutput
{
    private Command closeCommand;
	private Command whoisCommand;
	private Command friendsCommand;
    /**
     * The command's label, not its identity, decides whether the friend command adds or removes.
     */
    private static String ADD_FRIEND = "Add to notifylist";  
    private static String REMOVE_FRIEND = "Remove from notifylist";

	public Private(Display display, Database db, Profile profile, Irc irc, String caption)
	{
		super(display, db, profile, irc, caption);
		
		Displayable d = getDisplayable();
		
		whoisCommand = new Command("Whois", Command.SCREEN,12);
		d.addCommand(whoisCommand);

		friendsCommand = new Command(ADD_FRIEND, Command.SCREEN,15);
        
        // The label is chosen once, here, from the profile's current friends list.
        if (Utils.exists(profile.getFriends(), getName()))
            friendsCommand = new Command(REMOVE_FRIEND, Command.SCREEN,15);
        d.addCommand(friendsCommand);
        
        closeCommand = new Command("Close", Command.SCREEN, 100);
        d.addCommand(closeCommand);
        d.setCommandListener(this);

	}

	public void write(String nick, String line, boolean highlight)
	{
		super.write(nick+"> "+line, highlight);
	}

    /**
     * Screen-level commands are forwarded to the item handler with the screen's item, so both
     * paths share one dispatch.
     */
    public void commandAction(Command c, Displayable s)
    {
        System.err.println("COMMAND :)");
        commandAction(c, witem);
    }
    
    public void commandAction(Command c, Item i)
    {
        try
        {
            System.err.println("COMMAND INIT");
            if (c == closeCommand)
            {
                System.err.println("CLOSING");
                close();
            }
            else if (c == whoisCommand)
            {
                irc.writeLine("WHOIS "+Utils.trimName(getName()));
            }
            else if (c == friendsCommand)
            {
                if (c.getLabel().equals(ADD_FRIEND))
                {
                    // getFriends returns null for an empty list, so the comma is added only when
                    // entries already exist: "" becomes "bob", and "amy" becomes "amy,bob".
                    if (profile.getFriends() != null)
                        profile.friends = profile.friends+",";
                    profile.friends = profile.friends+getName();
                }
                else
                {
					// Rebuilds the list without every case-insensitive match of this nick. For
					// example, "Bob,alice,BOB" with nick "bob" becomes "alice".
					String[] friends =profile.getFriends();
					String newString = "";
					
					for (int j = 0; friends != null && j < friends.length; j++)
					{
						if (!friends[j].toUpperCase().equals(getName().toUpperCase()))
						{
							if (newString.length() > 0)
								newString += ",";
							newString += friends[j];
						}
					}
					 profile.friends = newString;
                }   
				// Both the add and remove branches save the profile so that the change persists.
				db.save(Database.SAVETYPE_PROFILE);
            }
            else
                super.commandAction(c,i);
        }
        catch(IOException ex)
        {
            // I/O errors from the WHOIS send or the save are shown to the user instead of being
            // thrown.
            GalbeRen.writeError(ex, display, GalbeRen.mainForm);
        }
	}
    
    /**
     * The listener's private-chat table is keyed by the upper-cased nick, so that form is removed
     * before the screen itself closes.
     */
    public void close()
    {
        irc.getListener().privates.remove(getName().toUpperCase());
		super.close();
	}
}
