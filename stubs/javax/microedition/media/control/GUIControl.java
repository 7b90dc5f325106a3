package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for JSR-135's GUIControl, which the MicroEmulator jar lacks: only what FileBrowser uses.
 * MicroEmulator's players hand out no such control, so getControl("GUIControl") stays null.
 */
public interface GUIControl extends Control {
	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
