package galberen;

import java.util.Vector;

/**
 * Settings of one connection profile; channels and friends are kept as comma-separated strings.
 */
public class Profile
{
    // Short description
	protected String profilename = "New profile";

	// Connect information
    protected boolean autoconnect = true;
    // Connect automatically when WLirc starts up

    protected String host = "";
    // Server hostname

    protected int port = 6667;
    // Server port

	protected String password = "";
    // Server password

    // User information
    protected String nick = "guest42";
    // Nickname

    protected String realname = "WLirc user";
    // Real name

    protected String startupScript = "";
    // Commands carried out when the connection is established, typically this is where you identify yourself
    
    // Configuration information
    protected String channels = "#WLIrc";
    // #Channel1,#Channel2,#Channel3, ... etc

	protected Vector onlineusers = new Vector();

    protected String friends = "";
    // A comma delimited user list of people you want WLirc to keep an eye out for when they sign in or out

    public Profile()
    {}
    
    /**
     * Returns null, not an empty array, when channels holds no value, so callers must check for
     * null.
     */
    public String[] getChannels()
    {
        if (Utils.hasNoValue(channels))
            return null;
        else
            return Utils.splitString(channels, ",");
    }
    
    /**
     * Same rule as getChannels: null when no friends are set. Private relies on this null to
     * decide whether a comma is needed before adding a name.
     */
    public String[] getFriends()
    {
        if (Utils.hasNoValue(friends))
            return null;
        else
            return Utils.splitString(friends, ",");
    }  

}
