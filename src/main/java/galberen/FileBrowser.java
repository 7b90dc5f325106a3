/*
 * Lets the user pick a file to load, or a folder to save into, on the device file system, and can
 * play or display media files found there. browseFile runs a polling loop on the calling thread.
 * commandAction on the UI thread and getDirContent pass it work through the volatile fields files,
 * filename and playfile. A fresh listing in files redraws the list, a set playfile opens a player,
 * and a non-null filename ends the loop. writeFile and getFile build on this to store and read
 * whole files.
 */
package galberen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.GUIControl;

public class FileBrowser  implements Runnable,CommandListener{
    private List list;
    private Display display;
    private Command open=new Command("Open",Command.OK,1),
    save=new Command("Save",Command.OK,2),
    show=new Command("Show",Command.OK,2),
    close=new Command("Close",Command.BACK,2),
    cancel=new Command("Cancel",Command.CANCEL,4),
    background=new Command("Background",Command.BACK,2);
    private String curdir="/";
    /**
     * Set by getDirContent and cleared by browseFile once the list is rebuilt; volatile because
     * another thread writes it while browseFile polls.
     */
    private volatile Enumeration files=null;
    /**
     * A non-null filename ends the browse loop, and an empty string marks cancel; playfile names a
     * file in curdir that the loop should open in a player.
     */
    private volatile String filename=null,playfile=null;
    private Displayable olddisplay;
    private boolean write;
    /**
     * When true, picking a file with Open shows it instead of returning its name.
     */
    public boolean onlybrowse=false;
    /**
     * Last player created; kept so Close can stop it and the next show can close it.
     */
    private Player player;
    
    /**
     * Create a new filebrowser
     * @param display Display
     * @param olddisplay Displayable
     */
    public FileBrowser(Display display,Displayable olddisplay) {
        this.display=display;
        this.olddisplay=olddisplay;
    }
    
    /**
     * Open the file browser
     * @param write If true, the browser will allow browsing to a directory for writing some data to that directory;
     * if false, you can open a file and read from that file
     * @return Filename
     */
    public String browseFile(boolean write) {
        this.write=write;
        if(write) list= new List("Save file",List.IMPLICIT);
        else list=new List("Load file",List.IMPLICIT);
        (new Thread(this)).start();
        // Polls every 10 ms until a command sets filename; listings and play requests are handled
        // here on the calling thread, so this call blocks.
        while(filename==null) {
            if(files!=null) {
                list.deleteAll();
                if(!curdir.equals("/")) list.append("..",null);
                while(files.hasMoreElements()) {
                    String n=files.nextElement().toString();
                    // In write mode only entries ending with the separator, which are directories,
                    // are listed, since only a folder can be chosen.
                    if(!write||(write&&n.endsWith(FILE_SEPARATOR))) list.append(n,null);
                }
                // Cleared so the same listing is not redrawn on the next pass.
                files=null;
                list.addCommand(open);
                list.setSelectCommand(open);
                list.addCommand(show);
                list.addCommand(cancel);
                if(write) list.addCommand(save);
                list.setCommandListener(this);
                // If a play request is pending, its loading form stays on screen instead of the
                // list.
                if(playfile==null) display.setCurrent(list);
            }
            if(playfile!=null) {
            try {
                // A player left running in the background gives way to the new one.
                if(player!=null) player.close();
                // The stream is opened read-only from the current directory, and Utils derives the
                // content type from the file name.
                player=Manager.createPlayer(
                        ((FileConnection)Connector.open("file://"+
                  curdir+playfile,Connector.READ)).openDataInputStream(),
                  Utils.getContentType(playfile));
            
            
            player.realize();
		    Form f = new Form(playfile);
            GUIControl gc;
            f.addCommand(close);
            // Players with a visual part get their display item on the form; others only play, so
            // Background lets the user return to the list while playback continues.
            if((gc=(GUIControl)player.getControl("GUIControl"))!=null)
                f.append((Item)gc.initDisplayMode(GUIControl.USE_GUI_PRIMITIVE,null));
            else {
                 f.addCommand(background);
            }
		    f.setCommandListener(this);
		    player.start();
		    display.setCurrent(f);
            } catch (MediaException e) {
                display.setCurrent(new Alert("Cannot show file!"),list);
            } catch (Exception e) {
                e.printStackTrace();
                display.setCurrent(new Alert("Cannot show file!"),list);
            }
           
            // Cleared whether playing worked or failed, so each show request is tried once.
            playfile=null;
                }
                  
            try {
                Thread.sleep(10);
            } catch(InterruptedException e) {}
        }
        display.setCurrent(olddisplay);
        // Cancel stores an empty string so the loop can end, and the caller receives null.
        if(filename!=null&&filename.equals("")) return null;
        return filename;
    }
    
    public void run() {
        try {
            getDirContent();
        } catch(Exception e) {
            e.printStackTrace();
            GalbeRen.writeError(e,display,olddisplay);
        }
    }
    
    public void commandAction(Command command,Displayable displayable) {
        System.err.println("COMMAND:"+command);
        // Close stops and frees the player but does not close it; the next show closes it before
        // creating a new one.
        if(command==close) {
            display.setCurrent(list);
            try {
            	player.stop();
                player.deallocate();
            } catch(Exception e) {}
            return;
        }
        // Returns to the list without stopping the player.
        if(command==background) {
            display.setCurrent(list);
            return;
        }
        if(command==cancel) {
            filename="";
            return;
        }
        if(command==save) {
            // Save returns the current directory, which ends the loop in browseFile.
            filename=curdir;
            return;
        }
        if(command==open) {
            String n=list.getString(list.getSelectedIndex());
            if(n.equals("..")) {
                //go one dir up
                String[] parts=Utils.splitString(curdir,FILE_SEPARATOR);
                String newdir="";
                for(int i=0;i<parts.length-2;i++)
                    newdir+=parts[i]+FILE_SEPARATOR;
                curdir=newdir;
            } else {
                // Names ending in the separator are directories and are entered.
                if(n.endsWith(FILE_SEPARATOR)) {
                    curdir+=n;
                } else {
                   // In browse-only mode, picking a file shows it instead of returning it. The show
                   // check below then runs on the same selection.
                   if(!onlybrowse) filename=curdir+n;
                   else command=show;
                }
            }
            // This runs even after a file was picked, so the list reloads for the current
            // directory; a file shown in browse-only mode keeps the list, so that the selection
            // read below is still the picked file.
            if(command==open) try {
                // Runs on the UI thread; the new listing reaches the list through files on the
                // next poll.
                getDirContent();
            } catch(Exception e) {
                e.printStackTrace();
                GalbeRen.writeError(e,display,olddisplay);
            }
        }
        if(command==show) {
            String n=list.getString(list.getSelectedIndex());
            if(!(n.endsWith(FILE_SEPARATOR)||n.equals(".."))) {
                    Form f = new Form(n);
            		// Shown until the loop in browseFile replaces it with the player form or an
            		// error alert.
            		f.append(new Gauge("Loading",false,Gauge.INDEFINITE,3));
            		display.setCurrent(f);
	                // Only records the request; the player is created by the loop in browseFile.
	                playfile=n;
                 }
        }
    }
    
    public byte[] getFile(String file) throws IOException {
        byte[] tmp=null;
        FileConnection fc=(FileConnection)Connector.open("file://"+file,Connector.READ);
        DataInputStream dis=fc.openDataInputStream();
        try {
            // The whole file is read into one array sized from fileSize, and the stream and
            // connection are closed even if reading fails.
            tmp=new byte[(int)fc.fileSize()];
            dis.readFully(tmp);
        } finally {
            dis.close();
            fc.close();
        }
        return tmp;
    }
    
    /**
     * Asks for a target folder, then copies size bytes from dis into a new file named after the
     * last part of name. Copying stops after the first chunk shorter than 1024 bytes: for size
     * 2500 it writes 1024, 1024 and 452; for size 2048 it writes two full chunks and then an empty
     * one.
     */
    public void writeFile(DataInputStream dis,int size,String name) throws IOException {
        // strip any leading path from the name
    	for(;name.indexOf(FILE_SEPARATOR)!=-1;name=name.substring(name.indexOf(FILE_SEPARATOR)+1));
    	// Blocks until the user saves or cancels.
    	String filename=browseFile(true);
    	// Cancel in the folder picker stores nothing.
    	if(filename==null) return;
        System.err.println("FILENAME: "+filename+name);
        FileConnection fc=(FileConnection)Connector.open("file://"+filename+name,Connector.WRITE);
        fc.create();        
        DataOutputStream dos=fc.openDataOutputStream();
        int chunk=1024;
        int total=0;
        while(chunk==1024) {
            if(chunk+total>size) chunk=size-total;
            total+=chunk;
            byte[] input=new byte[chunk];
            dis.readFully(input);
            dos.write(input);
            dos.flush();
       }
       dos.close();
       fc.close();
    }
    
    public static final String FILE_SEPARATOR="/";
    
    /**
     * Loads the current directory into files, where the loop in browseFile picks it up; at "/" the
     * file system roots are listed without opening a connection.
     */
    public void getDirContent() throws IOException {
        Enumeration ret=null;
        FileConnection fc=null;
        System.err.println("DIR: "+curdir);
        if(curdir.equals("/")) {
            ret=FileSystemRegistry.listRoots();
        } else {
            fc=(FileConnection)Connector.open("file://"+curdir,Connector.READ);
            try {
                if(fc!=null) ret=fc.list();
            } finally {
                fc.close();
            }
        }
        files=ret;
    }
    
}
