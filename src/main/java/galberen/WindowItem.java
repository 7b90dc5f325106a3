/*
 * Renders one chat window as a MIDP CustomItem: a gradient header with the title, a tab bar
 * listing every window in GalbeRen.allwindows, the wrapped message text with a scrollbar, and an
 * optional name list column on the right. addText passes each message to addTextTextArea, which
 * wraps it into screen lines made of segments, each led by a packed format char; draw decodes
 * those chars back into colours and fonts. A size change or a new list width makes
 * refreshGuiParameters rebuild whole messages from the stored lines, wrap them again and then
 * regenerate the pixel buffers in generategui. Keys scroll the text or move through the name list,
 * traverse switches windows, and the tab-strip offset GalbeRen.left_position_window is shared by
 * all windows. paint and the rebuild lock on lines, while addText and keyPressed lock on the item
 * itself.
 */
package galberen;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WindowItem extends CustomItem {
	
	protected String header;
	
	/**
	 * Index into lines of the first line drawn at the top of the text area.
	 */
	protected int position;
	private Database db;
	/**
	 * Read by other windows to colour this window's tab: 1 draws it red, any other nonzero value
	 * blue; paint resets it to 0.
	 */
	protected int windowstatus;
	private static final int BUTTON_POSITION_WINDOW_WIDTH=10;
	private static final int SPACE_BETWEEN_WINDOWS=10;
	
	private int height;
	
	private int width;
	
	private int screen_width;
	
	private int screen_height;
	
	/**
	 * Each element is a String[] holding one screen line as segments, each segment led by its
	 * packed format char.
	 */
	protected Vector lines;
	
	protected int headerColor;
	
	protected Font font;
	
	protected Font FONT_NAMELIST=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	
	private int[] rgbdata_header;
	
	private int[] rgbdata_scroll;
	
	private ScreenOutput so;
	
	/**
	 * Set once focus has entered this item, so the first DOWN traversal is absorbed and the next
	 * one lets focus leave.
	 */
	protected boolean IN=false;
	
	private int header_height=15;
	private int info_height=15;
	
	private static int SCROLL_WIDTH=7;
	
	/**
	 * list_position is the first visible name-list index, list_selected the highlighted one, and
	 * list_use tells whether keys act on the list instead of the text.
	 */
	protected int list_position=0;
	
	protected int list_selected=0;
	
	protected boolean list_use=false;
	
	private static int BORDERWIDTH=2;
	private static int OFFSETLEFT=BORDERWIDTH+1;
	
	
	/**
	 * Default width of the name column until setListWidth measures the names.
	 */
	private int list_width=62;
	private int getHeightoffset() {
		return header_height+info_height;
	}
	
	/**
	 * Space kept free on the right for the scrollbar, the name list when shown and 2 px, e.g.
	 * 7+62+2 = 71.
	 */
	private int getWidthOffset() {
		int a=SCROLL_WIDTH;
		if (so!=null && so.showlist) a+=list_width;
		return a+2;
	}
	/**
	 * Same rule as getMaxlinesScreen but measured in the name-list font, so one row stays free for
	 * the << / >> markers.
	 */
	private int getMaxElemsNameList() {
		int a=height-getHeightoffset();
		a/=FONT_NAMELIST.getHeight();
		a--;
		return a;
		
	}
	
	/**
	 * Width and height start at the screen size and are replaced by sizeChanged; db must already
	 * supply its header and info fonts because generategui runs here.
	 */
	public WindowItem(String header, Database db,ScreenOutput so,int screen_width,int screen_height) {
		super(null);
		this.header=header;
		this.db=db;
		this.so=so;
		this.screen_height=screen_height;
		this.screen_width=screen_width;
		this.width=screen_width;
		this.height=screen_height;
		
		font=db.getFont();
		lines=new Vector();
		position=0;
		
		windowstatus=0;
		
		generategui(this.screen_width,this.screen_height);
	}
	
	/**
	 * Builds the header gradient and the scrollbar track; with a zero or negative size it returns
	 * early and leaves the buffers as they were.
	 */
	private void generategui(int w,int h) {
		
		if (h<1 || w<1) return ;
		
		// Bar heights follow the fonts plus 2 px, so every value derived from getHeightoffset
		// changes after this call.
		header_height=db.getHeaderFont().getHeight()+2;
		info_height=db.getInfoFont().getHeight()+2;
		double widthD=w;
		rgbdata_header=new int[w*header_height];
		double pos=0;
		int r=0,g=0,b=0;
		int tr=0,tg=0,tb=0;
		int col;
		
		// horizontal colour fade per header row, start/end colours picked from the fade tables
		for (int y=0;y<header_height;y++) {
			// y/header_height is below 1, so posa stays in 0..14 and picks the fade entry for this
			// row.
			pos=y/((double)header_height);
			pos*=15;
			int posa=(int)pos;
			
			
				System.err.println("POS: "+posa);
			int addi=y*w;
			tr=(0xff0000&GalbeRen.PNG_HEADER_FADE_START[posa])>>16;
			tg=(0x00ff00&GalbeRen.PNG_HEADER_FADE_START[posa])>>8;
			tb=0x0000ff&GalbeRen.PNG_HEADER_FADE_START[posa];
			
			int tr2=(0xff0000&GalbeRen.PNG_HEADER_FADE_END[posa])>>16;
			int tg2=(0x00ff00&GalbeRen.PNG_HEADER_FADE_END[posa])>>8;
			int tb2=0x0000ff&GalbeRen.PNG_HEADER_FADE_END[posa];
			
			for (int x=0;x<w;x++) {
				// Linear blend across the width, e.g. tr=0, tr2=200, w=100, x=50 gives r=100; x/w
				// stays below 1, so the end colour is only approached.
				r=tr+(int)((x/widthD)*(tr2-tr));
				g=tg+(int)((x/widthD)*(tg2-tg));
				b=tb+(int)((x/widthD)*(tb2-tb));
				// Packs the channels as 0xRRGGBB in row-major order for drawRGB.
				col=65536*r+256*g+b;
				rgbdata_header[x+addi]=col;
			}
		}
		
		System.err.println("HEADER_CALC OK");
		
		// One copy of the PNG_SCROLL row per pixel row of the text area gives a track as tall as
		// the content.
		rgbdata_scroll=new int[SCROLL_WIDTH*(h-getHeightoffset())];
		
		for (int y=0;y<h-getHeightoffset();y++) {
			System.arraycopy(GalbeRen.PNG_SCROLL,0,rgbdata_scroll,y*SCROLL_WIDTH,SCROLL_WIDTH);
		}
		
	}
	
	/**
	 * Wrapping depends on the width, so a real change re-wraps every message; afterwards the tab
	 * strip is scrolled so this window's tab stays visible.
	 */
	protected void sizeChanged(int width,int height) {
		System.err.println("SIZECHANGED: "+width+"- "+height);
		if (width!=this.width || height!=this.height) {
			this.width=width;
			this.height=height;
			refreshGuiParameters();
		}
		setWindowRightPosition(GalbeRen.getElementPosition(so));
	}
	
	protected int getMinContentHeight() {
		return 50;
	}
	
	protected int getMinContentWidth() {
		return 50;
	}
	
	protected int getPrefContentHeight(int i) {
		return screen_height;
	}
	
	protected int getPrefContentWidth(int i) {
		return screen_width;
	}
	
	
	/**
	 * Drawing order matters: background, header, title, text, scrollbar, tab bar, name list, then
	 * the border on top of everything.
	 */
	protected void paint(Graphics g,int w,int h) {
		synchronized (lines) {
		windowstatus=0;
		
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,w,h);
		g.drawRGB(rgbdata_header,0,w,0,0,w,header_height,false);
		Font ft=db.getHeaderFont();
		g.setFont(ft);
		
		g.setColor(0xFFFFFF);
		int ypos=(header_height-ft.getHeight())/2;
		ypos+=BORDERWIDTH;
		g.drawString(header,3,ypos+BORDERWIDTH,g.TOP|g.LEFT);
		
		draw(g);
		g.setFont(font);
		
		g.setColor(0x000000);
		
		// A scrollbar appears only when there are more lines than fit on screen.
		int ml=getMaxlinesScreen();
		if (lines.size()>ml) {
			int p=getHeightoffset();
			double part_lines=(lines.size()*1.)/ml;
			// The thumb height is the content height divided by the number of screens of text, at
			// least 20 px; ipos adds the two 4 px caps plus margin to give the travel the thumb
			// needs.
			int ipos=(int)(((h-getHeightoffset())/part_lines))+8;
			double button_height=(h-getHeightoffset())/part_lines;
			if (button_height<20) {
				button_height=20;
				ipos=20+8;
			}
			
			// Maps position from 0..size-ml onto the track, e.g. size 40, ml 10, content 160,
			// offset 30: thumb 40, ipos 48, position 15 gives 0.5*112+30 = 86, then 87.
			p=(int)(((position*1.)/(lines.size()-ml))*(h-getHeightoffset()-ipos))+getHeightoffset();
			p++;
			int xoff=w-getWidthOffset();
			g.drawRGB(rgbdata_scroll,0,SCROLL_WIDTH,xoff,getHeightoffset(),SCROLL_WIDTH,h-getHeightoffset(),false);
			g.drawRGB(GalbeRen.PNG_SCROLLBUTTON_TOP,0,SCROLL_WIDTH,xoff,p,SCROLL_WIDTH,4,false);
			int[] arr=new int[SCROLL_WIDTH*(int)button_height];
			for (int i=0;i<(int)button_height;i++) {
				System.arraycopy(GalbeRen.PNG_SCROLLBUTTON_MIDDLE,0,arr,i*SCROLL_WIDTH,SCROLL_WIDTH);
			}
			g.drawRGB(arr,0,SCROLL_WIDTH,xoff,p+4,SCROLL_WIDTH,(int)button_height,false);
			g.drawRGB(GalbeRen.PNG_SCROLLBUTTON_BOTTOM,0,SCROLL_WIDTH,xoff,p+(int)button_height,SCROLL_WIDTH,4,false);
		}
		Stack allwindows=GalbeRen.allwindows;
		
		
		
		g.setColor(0xECE9D8);
		g.fillRect(0,header_height+1,w,info_height-1);
		g.setColor(0x909392);
		g.fillRect(0,header_height+info_height-1,w,1);
		
		g.setFont(db.getInfoFont());
		int offs=OFFSETLEFT;
		// When tabs are hidden on the left, a << marker is drawn and the first tab starts after
		// it.
		if (GalbeRen.left_position_window>0) {
			offs+=db.getInfoFont().stringWidth("<<")+3;
			g.setColor(0x000000);
			g.drawString("<<",1+BORDERWIDTH,header_height+2,g.TOP|g.LEFT);
		}
		for (int i=GalbeRen.left_position_window;i<allwindows.size();i++) {
			
			ScreenOutput so=(ScreenOutput) allwindows.elementAt(i);
			int tabwidth=db.getInfoFont().stringWidth(so.getName());
			
			// A tab that would overlap the reserved right edge is not drawn; >> marks the hidden
			// rest and the loop stops.
			if (offs+tabwidth>w-BUTTON_POSITION_WINDOW_WIDTH) {
				g.setColor(0x000000);
				g.drawString(">>",w-db.getInfoFont().stringWidth(">>")+1,header_height+2,g.TOP|g.LEFT);
				break;
			}
			
			// The active window's tab gets two orange lines on its top edge instead of a status
			// colour.
			if (so.witem.equals(this)) {
				g.setColor(0xFFC73C);
				g.drawLine(offs-3,header_height+2,offs+tabwidth+5,header_height+2);
				g.setColor(0xE68B2C);
				g.drawLine(offs-3,header_height+1,offs+tabwidth+5,header_height+1);
				g.setColor(0x000000);
			} else {
				if (so.witem.windowstatus==1) {
					g.setColor(0xFF0000);
				} else
				if (so.witem.windowstatus!=0) {
					g.setColor(0x0000FF);
				} else {
					g.setColor(0x000000);
				}
			}
			
			
			
			g.setFont(db.getInfoFont());
			ypos=(info_height-db.getInfoFont().getHeight())/2;
			ypos+=BORDERWIDTH;
			g.drawString(so.getName(),offs,header_height+ypos,g.TOP|g.LEFT);
			
			// Each tab takes its name width plus 10 px, and its separator is drawn in the last 5-6
			// px of that space.
			offs+=tabwidth+10;
			
			
			g.setColor(0xACA899);
			g.drawLine(offs-5,header_height,offs-5,header_height+info_height-1);
			g.setColor(0xFFFFFF);
			g.drawLine(offs-6,header_height,offs-6,header_height+info_height-1);
		}
		
		}
		
		// Drawn outside the lines lock; shows the entries of so.list from list_position, as many
		// as getMaxElemsNameList allows.
		if (so!=null && so.showlist) {
			g.setColor(0xCECECE);
			
			g.drawLine(w-list_width,header_height+info_height-1,w-list_width,h);
			
			
			g.setFont(FONT_NAMELIST);
			g.setColor(0x000000);
			int fontsize=FONT_NAMELIST.getHeight();
			
			int e=getMaxElemsNameList();
			for (int i=list_position;i<e+list_position && i<so.list.size();i++) {
				
				String str=(String)so.list.elementAt(i);
				
				int xpos=w-list_width+2;
				int ypos=getHeightoffset()+(i-list_position)*fontsize;
				// Selection colours apply only while the list has key focus.
				if (list_use) {
					if (list_selected==i) {
						g.setColor(0x316AC5);
						g.fillRect(xpos,ypos,list_width,fontsize);
						g.setColor(0xFFFFFF);
					} else {
						g.setColor(0);
					}
				}
				g.drawString(str,xpos,ypos,g.TOP|g.LEFT);
			}
			g.setColor(0xc5c3b8);
			// The markers show that list entries exist above or below the visible range.
			if (list_position>0) {
				g.drawString("<<",w-list_width+2,h-BORDERWIDTH-fontsize,g.TOP|g.LEFT);
			}
			if (so.list.size()>list_position+e) {
				g.drawString(">>",w-BORDERWIDTH,h-BORDERWIDTH-fontsize,g.TOP|g.RIGHT);
			}
			
			
		}
		
		g.setColor(0xECE9D8);
		g.drawRect(1,1,w-3,h-3);
		g.setColor(0xACA899);
		g.drawRect(0,0,w-1,h-1);
	}
	
	
	public void setFont(Font a) {
		font=a;
	}
	
	
	/**
	 * Locks on the item, as keyPressed does, so scrolling and adding text do not interleave.
	 */
	public synchronized void addText(Message mes) {
		
		if (mes!=null && mes.getText()!=null) {
			
			
			int size=lines.size();
			
			
			addTextTextArea(mes);
			// Follows new text only when the view already reached the old end, e.g. size 30, 10
			// lines shown, position 20: after two new lines position becomes 22; a view scrolled
			// up stays put.
			if (position+getMaxlinesScreen()>=size) position=lines.size()-getMaxlinesScreen();
			if (position<0) position=0;
		}
		
		if (so!=null) {
			// Repaints only while this window's form is the displayable on screen.
			if (((so.display.getCurrent().equals(so.form)))) {
				
				repaint();
			}
		}
	}
	
	/**
	 * Held keys repeat the same action as single presses.
	 */
	protected void keyRepeated(int keycode) {
		keyPressed(keycode);
	}
	
	/**
	 * Changes state under the item lock, then repaints after the lock is released.
	 */
	protected void keyPressed(int keycode) {
		
		boolean repa=false;
		synchronized (this) {
			
			// List focus is dropped when the name list has been hidden.
			if (!so.showlist && list_use) {
				list_use=false;
			}
			int k=lines.size();
			
			// 2 and 8 move the list selection, shifting the visible range by one when the
			// selection leaves it, or else scroll the text by one line.
			if (keycode==Canvas.KEY_NUM2) {
				if (list_use) {
					if (list_selected>0) {
						list_selected--;
						if (list_selected<list_position) {
							list_position--;
						}
						repa=true;
					}
				} else
				if (position>0) {
					position--;
					repa=true;
				}
			} else
			if (keycode==Canvas.KEY_NUM8) {
				if (list_use) {
					if (list_selected<so.list.size()-1) {
						list_selected++;
						if (list_selected>=list_position+getMaxElemsNameList()) {
							list_position++;
						}
						repa=true;
					};
				} else
				if (position+getMaxlinesScreen()<k) {
					position=position+1;
					repa=true;
				}
			} else
			if (keycode==Canvas.KEY_NUM4) {
				// 4 pages the list up and gives it focus; at the top of the list it returns focus
				// to the text and restores the window commands instead.
				if (list_position>0) {
					list_position-=getMaxElemsNameList();
					if (list_position<0) list_position=0;
					if (list_selected>=list_position+getMaxElemsNameList()) {
						list_selected=list_position;
					}
					repa=true;
					list_use=true;
				} else {
					so.addCommandsWitem();
					list_use=false;
					repa=true;
				}
			} else
			if (keycode==Canvas.KEY_NUM5) {
				// 5 toggles list focus and swaps in the command set for the list or for the
				// window.
				if (!so.showlist) {
					list_use=false;
				} else {
					list_use=!list_use;
					if (list_use) so.addWitemNamesCommand(); else so.addCommandsWitem();
					
				}
				repa=true;
			} else
			if (keycode==Canvas.KEY_NUM6) {
				// 6 pages the list down and clamps so the last page is full, e.g. 25 names, 10 per
				// page, position 10: 20 would pass the end, so 15.
				if (list_use) {
					int e=getMaxElemsNameList();
					if (list_position+e<so.list.size()) {
						list_position+=e;
						if (list_position+e>so.list.size()) list_position=so.list.size()-e;
						if (list_selected<list_position) list_selected=list_position;
						
					}
				} else if (so.showlist) {
					so.addWitemNamesCommand();
				}
				
				repa=true;
				list_use=true;
			} else
			if (keycode==Canvas.KEY_NUM3) {
				if (position>0) {
					int a=getMaxlinesScreen();
					if (position-a<0) {
						position=0;
					} else {
						position-=a;
					}
					repa=true;
				};
			} else
			if (keycode==Canvas.KEY_NUM9) {
				if (position+getMaxlinesScreen()<k) {
					int a=getMaxlinesScreen();
					
					// Page down clamps to the last full screen, e.g. k=50, a=10, position 35: 45 >
					// 40, so position becomes 40.
					if (position+a>k-a) {
						position=k-a;
					} else {
						position+=a;
					}
					repa=true;
				} 
			} else
			if (keycode==Canvas.KEY_NUM1) {
				position=0;
				repa=true;
			} else
			if (keycode==Canvas.KEY_NUM7) {
				// 7 jumps to the last screen; if all lines fit, position is left unchanged.
				k=k-getMaxlinesScreen();
				if (k>=0) {
					position=k;
				}
				
				repa=true;
			} else if (keycode==Canvas.KEY_STAR) {
				
				// * opens the text input on whichever window is shown; the loop variable shadows
				// the so field.
				for (int i=0;i<GalbeRen.allwindows.size();i++) {
					ScreenOutput so=(ScreenOutput)GalbeRen.allwindows.elementAt(i);
					if (so.getDisplayable().isShown()) { 
						so.addTextBox();
					}
				}
			} else if (keycode==Canvas.KEY_POUND && so instanceof Channel) {
				((Channel)so).switchNameList();
			}
			
			
			
			
		}
		if (repa) update();
	}
	/**
	 * Whole lines that fit below the two bars, minus one, e.g. (200-30)/14-1 = 11.
	 */
	public int getMaxlinesScreen() {
		return (height-getHeightoffset())/font.getHeight()-1;
	}
	
	/**
	 * Keeps at most db.maxLinesInWindow lines by dropping the oldest first.
	 */
	private void addElement(String[] a) {
		if (lines.size()>=db.maxLinesInWindow) lines.removeElementAt(0);
		lines.addElement(a);
	}
	
	// Splits a message into screen lines. Every segment starts with a char holding
	// colour (bits 4 and up), style (bits 1-3) and a start-of-message flag (bit 0).
	public void addTextTextArea(Message mes) {
		
		char[] c=mes.text.toCharArray();
		// Usable text width: the item width minus the right-hand reserve and the left inset.
		int pw=width-getWidthOffset()-OFFSETLEFT;
		
		int lastspace=0;
		int linewidth=0;
		int spacecut=0;
		
		String[] segments=new String[1];
		int count=0;
		
		int color=0;
		
		int style=font.getStyle();
		StringBuffer temp=new StringBuffer();
		boolean inBold=false,inInverse=false,inUnderline=false,newline=false;
		int oldcolor=0;
		// Type 7 messages already begin with a packed format char, and the message body starts
		// after it. Other types get a colour from getTypeColor, the font's style and bit 0 set,
		// marking the first segment of a message.
		if (mes.type!=7) {
			
			color=getTypeColor(mes);
			oldcolor=color;
			
			// Example: colour 13<<4 from getTypeColor gives 208; style 0; flag 1. The char is
			// therefore 208+0+1 = 209.
			temp.append((char) ((color<<4) + (style<<1) + 1));
		} else {
			color=c[0]>>4;
			oldcolor=color;
			temp.append(c[0]);
			c=mes.text.substring(1).toCharArray();
			
		}
		
		// Width measurements use a font matching the current style; it is replaced only when the
		// style changes.
		Font stylefont=Font.getFont(font.getFace(),font.getStyle()|Font.STYLE_BOLD,font.getSize());
		int toleft=0;
		
		for (int i=0;i<c.length;i++) {
			boolean last2=(i==c.length-1);
			
			boolean ok=true;
			
			switch (c[i]) {
				// Parses the digits after the colour char; toleft counts the consumed chars and is
				// added back when i rewinds to the last space.
				case Listener.COLOR:
				case Listener.HICOLOR: {
					
					String rest=mes.text.substring(i);
					int[] colorcode=getColorCodeString(rest);
					color=colorcode[0];
					
					toleft+=colorcode[1];
					i+=toleft;
					break;
				}
				case 0x0A: {
					// The format char after the newline is consumed here, not shown as text.
					char colorinfo=c[++i];
					last2=(i==c.length-1);
					// Bits 1-3 give the style, bits 4 and up the colour, matching the layout
					// written into segments.
					style=(colorinfo & 15)>>1;
					color=colorinfo>>4;
					toleft+=2;
					break;
				}
				
				case Listener.RESET: {
					style=font.getStyle();
					
					inBold=false;
					inUnderline=false;
					// 16 packs foreground 1 with background 0, which draw shows as black text on
					// no fill.
					color=16;
					toleft++;
					break;
				}
				
				case Listener.UNDERLINE: {
					if (!font.isUnderlined()) {
						if (inUnderline) {
							style-=4;
						} else {
							style|=4;
						}
						inUnderline=!inUnderline;
					}
					toleft++;
					break;
				}
				
				case Listener.BOLD: {
					if (!font.isBold()) {
						if (inBold) {
							// style-- clears the bold bit because inBold guarantees it was set;
							// underline uses bit 4 the same way.
							style--;
						} else {
							style|=1;
						}
						inBold=!inBold;
					}
					toleft++;
					break;
				}
				
				case Listener.INVERT: {
					if (inInverse) {
						color=oldcolor;
					} else {
						oldcolor=color;
						// Colour 1 packs foreground 0 with background 1, so draw shows white text
						// on a black fill.
						color=1;
					}
					inInverse=!inInverse;
					toleft++;
					break;
				}
					
				
				// No break: a space is measured and appended like any other char after its cut
				// point is recorded, and spacecut keeps the space itself.
				case ' ': {
					lastspace=i;
					spacecut=temp.length()+1;
				}
				default: {
					if (style!=stylefont.getStyle()) stylefont=Font.getFont(font.getFace(),style,font.getSize());
					linewidth+=stylefont.charWidth(c[i]);
					temp.append(c[i]);
					ok=false;
					// Ends the line when the next char, measured in the base font, would pass pw.
					if (!last2) if (linewidth+font.charWidth(c[i+1])>pw) {
						newline=true;
						ok=true;
					}
				}
			}
			
			
			if (last2) {
				newline=true;
				ok=true;
				lastspace=0;
			}
			
			
			if (ok)	{
				// Follow-on segments carry the current colour and style with bit 0 clear, so only
				// a message's first segment is flagged.
				char tt=(char) (((color)<<4)+(style<<1));
				
				// Word wrap: the partial word after the last space is cut off and i rewinds so it
				// starts the next line, keeping the first segment's format minus the flag.
				if (newline && lastspace>0) {
					int wtt=temp.charAt(0)>>1;
					wtt<<=1;
					tt=(char)wtt;
					i=lastspace+toleft;
					
					temp.delete(spacecut,temp.length());
				}
				
				// The segment array grows by 10 slots when full.
				if (segments.length==count) {
					String[] temp2=segments;
					segments=new String[10+segments.length];
					System.arraycopy(temp2,0,segments,0,count);
				}
				segments[count]=temp.toString();
				
				temp=new StringBuffer();
				temp.append(tt);
				
				count++;
				
				toleft=0;
				lastspace=0;
			}
			
			
			// The array is trimmed to count entries because draw iterates the whole length of the
			// array.
			if (newline) {
				if (segments.length>count) {
					String[] temp2=segments;
					segments=new String[count];
					System.arraycopy(temp2,0,segments,0,count);
				}
				
				// A space right after the cut is kept at the end of this line and skipped for the
				// next.
				if (!last2 && c[i+1]==' ') {
					segments[segments.length-1]=segments[segments.length-1]+" ";
				}
				
				
				addElement(segments);
				
				if (!last2) {
					if (c[i+1]==' ') i++;
					segments=new String[1];
					
					count=0;
					linewidth=0;
					newline=false;
				}
			}
			
			
		}
		
		
	}
	
	/**
	 * Draws up to getMaxlinesScreen lines from position, each line's segments placed left to
	 * right.
	 */
	public void draw(Graphics g) {
		
		
		int style;
		
		
		int ml=getMaxlinesScreen();
		
		int oldcolor=-1;
		for (int i=this.position;i<this.position+ml;i++) {
			int row=i-this.position;
			
			if (i>=lines.size())  {
				
				
				break;
			}
			String[] r=(String[]) lines.elementAt(i);
			
			int posl=OFFSETLEFT;
			
			for (int h=0;h<r.length;h++) {
				
				char cc=(r[h].charAt(0));
				// Font and colour are reset only when the format differs, ignoring the
				// start-of-message bit.
				if ((oldcolor>>1)!=(cc>>1)) {
					oldcolor=cc;
					style=(oldcolor & 15)>>1;
					
					// The foreground sits in bits 8 and up: the colour field already holds fg<<4
					// plus the background.
					cc>>=8;
					
					g.setColor(getColor(cc));
					g.setFont(Font.getFont(font.getFace(),style,font.getSize()));
				}
				
				// Bits 4-7 hold the background; 0 means no fill.
				int bgcolor=(oldcolor & 255)>>4;
				if (bgcolor>0) {
					int fgcolor=g.getColor();
					g.setColor(getColor(bgcolor));
					g.fillRect(posl,getHeightoffset()+row*font.getHeight(),font.stringWidth(r[h].substring(1)),font.getHeight());
					g.setColor(fgcolor);
				}
				g.drawString(r[h].substring(1),posl,getHeightoffset()+row*font.getHeight(),g.TOP|g.LEFT);
				
				
				
				
				// Advances by the width in the current segment font, so bold runs take their true
				// width.
				posl+=(g.getFont()).stringWidth(r[h].substring(1));
				
				
			}
			
			
			
		}
		
	}
	
	/**
	 * Picks a palette index for message types 2-6, else 1, and returns it shifted left by 4,
	 * leaving the low bits for a background index of 0.
	 */
	private int getTypeColor(Message mes) {
		int color=1;
		
		switch (mes.getType()) {
			case 2: {
				color=13;
				break;
			}
			
			case 3: {
				color=3;
				break;
			}
			
			case 4: {
				color=2;
				break;
			}
			case 5: {
				color=5;
				break;
			}
			
			case 6: {
				color=4;
				break;
			}
		}
		color<<=4;
		
		return color;
	}
	/**
	 * Palette indices 0-15 map to fixed RGB values; any other number is used as an RGB value
	 * directly.
	 */
	private int getColor(int no) {
		int r;
		switch (no) {
			case 1:
				r=0x000000;
				break;
			case 15:
				r=0xD2D2D2;
				break;
			case 14:
				r=0x7F7F7F;
				break;
			case 0:
				r=0xFFFFFF;
				break;
			case 2:
				r=0x00007F;
				break;
			case 3:
				r=0x007300;
				break;
			case 4:
				r=0xFF0000;
				break;
			case 5:
				r=0x7F0000;
				break;
			case 6:
				r=0x9C009C;
				break;
			case 7:
				r=0xFC7F00;
				break;
			case 8:
				r=0xFFFF00;
				break;
			case 9:
				r=0x00FC00;
				break;
			case 10:
				r=0x009393;
				break;
			case 11:
				r=0x00FFFF;
				break;
			case 12:
				r=0x0000FC;
				break;
			case 13:
				r=0xFF00FF;
				break;
			
			default:
				r=no;
		}
		
		return r;
	}
	
	/**
	 * Reads fg[,bg] digits after the leading control char, e.g. "4,12x" gives fg 4, bg 12,
	 * returning {(4<<4)+12 = 76, 4 chars consumed}; no digits give {16, 0}.
	 */
	private int[] getColorCodeString(String a) {
		int colorfg=1,colorbg=0;
		int pos=0;
		boolean hasAlreadyBackground=false;
		
		char c[]=a.toCharArray();
		StringBuffer sb=new StringBuffer();
		for (int i=1;i<c.length;i++) {
			if (c[i]==',' && sb.length()>0) {
				
				// A digit run beyond int range makes parseInt throw NumberFormatException.
				int j=Integer.parseInt(sb.toString());
					
				colorfg=j;
				
				pos=sb.length()+1;
				sb=new StringBuffer();
				hasAlreadyBackground=true;
			} else if (Character.isDigit(c[i])) {
				sb.append(c[i]);
			} else {
				break;
			}
		}
		
		if (sb.length()>0) {
			int j=Integer.parseInt(sb.toString());
			if (hasAlreadyBackground) {
				colorbg=j;
			} else {
				colorfg=j;
			}
		}
		
		
		int[] colorcode=new int[2];
		colorcode[0]=(colorfg<<4)+colorbg;
		colorcode[1]=pos+sb.length();
		
		return colorcode;
	}
	
	/**
	 * Returns true to keep focus inside the item and false to let the form move focus on.
	 */
	protected boolean traverse(int direction,int viewportWidth,int viewportHeight,int visRect_inout[]) {
		if (so==null) return false;
		
		if (!IN) {
			IN=true;
			if (direction==Canvas.DOWN) return true;
		}
		if (direction==Canvas.DOWN) {
			IN=false;
			return false;
		} else if (direction==Canvas.RIGHT) {
			// RIGHT shows the window after the one on screen, wrapping to the first and resetting
			// the tab strip to its left end.
			Enumeration e=GalbeRen.allwindows.elements();
			while (e.hasMoreElements()) {
				ScreenOutput so=(ScreenOutput)e.nextElement();
				if (so.getDisplayable().isShown()) {
					
					ScreenOutput nextsol=null;
					if (e.hasMoreElements()) nextsol=(ScreenOutput)e.nextElement();
					else {
						nextsol=(ScreenOutput)GalbeRen.allwindows.firstElement();
						GalbeRen.left_position_window=0;
					}
					
					nextsol.witem.IN=false;
					int pos=GalbeRen.getElementPosition(nextsol);
					setWindowRightPosition(pos);
					
					
					nextsol.show();
					return true;
				}
			}
			
			so.display.setCurrentItem(so.witem);
		} else if (direction==Canvas.LEFT) {
			
			// LEFT shows the previous window; wrapping to the last scrolls the strip right, and a
			// tab left of the strip pulls left_position_window back to it.
			for (int i=0;i<GalbeRen.allwindows.size();i++) {
				ScreenOutput so=(ScreenOutput)GalbeRen.allwindows.elementAt(i);
				if (so.getDisplayable().isShown()) {
					ScreenOutput sol;
					if (i==0) {
						sol=(ScreenOutput)GalbeRen.allwindows.lastElement();
						int o=GalbeRen.allwindows.size()-1;
						setWindowRightPosition(o);
					} else {
						sol=(ScreenOutput)GalbeRen.allwindows.elementAt(i-1);
					}
					sol.witem.IN=false;
					
					int pos=GalbeRen.getElementPosition(sol);
					if (pos<GalbeRen.left_position_window) {
						GalbeRen.left_position_window=pos;
					}
					
					sol.show();
					return true;
				}
					
				
			}
			
			so.display.setCurrentItem(so.witem);
			
			
		}
		
		// Any other direction, UP included, keeps focus here.
		return true;
	}
	
	/**
	 * Advances left_position_window until tab index fits within the item width.
	 */
	protected void setWindowRightPosition(int index) {
		// The loop bound limits the advance to the number of remaining tabs.
		for (int i=GalbeRen.left_position_window;i<GalbeRen.allwindows.size();i++) {
			if (hasSpaceForWindow(index)) break;
			else GalbeRen.left_position_window++;
		}
	}
	
	/**
	 * Adds up the tab widths from the first visible tab through index, counting the << button when
	 * tabs are hidden on the left.
	 */
	private boolean hasSpaceForWindow(int index) {
		int pos=0;
		if (GalbeRen.left_position_window>0) {
			pos+=BUTTON_POSITION_WINDOW_WIDTH;
		}
		for (int i=GalbeRen.left_position_window;i<=index;i++) {
			ScreenOutput x=(ScreenOutput)GalbeRen.allwindows.elementAt(i);
			pos+=(db.getInfoFont().stringWidth(x.getName())+SPACE_BETWEEN_WINDOWS);
			// BUTTON_POSITION_WINDOW_WIDTH is kept free at the right for the >> marker.
			if (pos>width-BUTTON_POSITION_WINDOW_WIDTH) return false;
		}
		
		return true;
	}
	
	/**
	 * Resets IN so the next entry again absorbs the first DOWN.
	 */
	protected void traverseOut() {
		IN=false;
		super.traverseOut();
	}
	
	public void update() {
		this.repaint();
		
	}
	
	/**
	 * Rebuilds each message's text from its stored lines and feeds it back as type 7 so it wraps
	 * for the new width; lines is copied and cleared first because addTextTextArea appends to it.
	 */
	public void refreshGuiParameters() {
		synchronized (lines) {
			System.err.println("REFRESHGUI!");
			Object[] e=new Object[lines.size()];
			lines.copyInto(e);
			lines.removeAllElements();
			
			StringBuffer a=null;
			char lastcb=0;
			char cb;
			for (int i=0;i<e.length;i++) {
				String[] line=(String[])e[i];
				cb=line[0].charAt(0);
				// A first line without bit 0 lost its message's start to the line limit, so it
				// begins the message it belongs to.
				if ((cb & 1)==1 || a==null) {
					System.err.println("BEGINNING OF LINE");
					if (a!=null) {
						System.err.println("MESSAGE:"+a.toString());
						addTextTextArea(new Message(a.toString(),7));
					}
					a=new StringBuffer();
					a.append(cb);
					lastcb=cb;
					
				}
				
				for (int h=0;h<line.length;h++) {
					cb=line[h].charAt(0);
					
					System.err.println("F: ["+line[h]+"]");
					// A format change adds '\n' plus the whole segment, which addTextTextArea
					// reads as a format switch; e.g. segments F1"ab", F2"cd" and next line F2"ef"
					// give F1 ab \n F2 cd ef.
					if (cb>>1!=lastcb>>1) {
						a.append('\n');
						a.append(line[h]);
						lastcb=cb;
					} else {
						a.append(line[h].substring(1));
					}
				}
				
				
				
				
			}
			// Flushes the last message, which has no following flagged line to trigger it.
			if (a!=null) {
				System.err.println("MESSAGE: "+a.toString());
				addTextTextArea(new Message(a.toString(),7));
			}
			
			
		}
		// The pixel buffers depend on the new size and bar heights.
		generategui(width,height);
	}
	
	/**
	 * Width becomes the widest name plus 5 px; the text is wrapped again only when that width
	 * changes.
	 */
	public void setListWidth() {
		if (so.showlist) {
			Enumeration e=so.list.elements();
			
			int max=0;
			String s;
			while (e.hasMoreElements()) {
				s=(String)e.nextElement();
				int r=FONT_NAMELIST.stringWidth(s);
				if (r>max) max=r;
			}
			max+=5;
			if (max!=list_width) {
				list_width=max;
				refreshGuiParameters();
			}
		}
	}
}
