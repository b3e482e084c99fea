/*
 * Shows the splash pictures, then drives a sliding menu system: a main menu, options, a level
 * picker, scrolling text pages, a quit prompt and a multi-tap nickname editor. The constructor
 * starts a worker thread. It plays the splash sequence, then loops about every 67 ms. Each pass it
 * performs screen changes requested through nextScreen, menu scroll animations requested through
 * scrollUp and scrollDown, and caret timing. Key events set those fields or call handleAction, and
 * paint draws from screenState, slideX, scrollOffset and wrappedLines. Game progress and sound
 * flags live in static fields and the shared recordData byte array, which is written back to a
 * record store as its single record.
 */
package com.talbevan.arca;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * screenState values seen here: 0 splash or result hold, 1 main menu, 2 options, 3 instructions, 4
 * highscores, 5 level picker, 6 nickname for a new score, 8 about, 9 entered from 10, 10
 * alternative nickname, 11 quit prompt.
 */
public class MenuScreen extends Canvas implements Runnable
{
	// Pending menu scroll requests
	boolean scrollUp=false;
	boolean scrollDown=false;
	private Image menuImageInactive;
	private Image menuImageActive;
	private Image infoImage;
	private Image buttonsImage;
	private Image buttonStringsImage;

	private int menuItemWidth;
	private int menuItemHeight;
	private int softKeyHalfWidth;
	private int softKeyHeight;

	// Games progress and settings stuff
	public boolean skipDelays=false;
	public boolean returnToMenu=false;
	/**
	 * Ten-byte progress record laid out as in the loadRecords comment; loadRecords may replace it
	 * with the stored array, whose length becomes recordLength.
	 */
	private static byte recordData[] = new byte[10];
	private static int recordLength = 0;
	private Highscore highscores = null;
	
	/**
	 * Saved progress used by the Continue entry; set by applyRecords and saveProgress.
	 */
	private static int level=0;
	private static int lives=0;
	private static int score=0;
	private static int maxLevel=0;
	
	private Image backgroundImage;
	
	/**
	 * Indexed by the entries of menuItems; entries 8 and 9 are rewritten by updateSoundLabels, and
	 * "Back" at 11 closes the level list.
	 */
	private String menuLabels[] = {
						"Continue",
						"Start",
						"Options",
						"",
						"Highscores",
						"Instructions",
						"About",
						"Quit",
						"Sounds On",
						"Vibration On",
						"",
						"Back",
						"",
						"",
						""							
						};

	/**
	 * One row per menuIndex, each holding menuLabels indexes in display order; row 6 is rebuilt on
	 * entering the level picker, e.g. maxLevel 2 gives {15,16,17,11}.
	 */
	private int menuItems[][]= {
					{1,2,3,4,5,6,7},
					{0,1,2,3,4,5,6,7},
					{1,2,4,5,6,7}, 				// Main menu
					{0,1,2,4,5,6,7}, 			// Main menu with continue
					{8,9}, 						// Options
					{12,13,14},
					{}							// Levels (dynamic)
	};	
	

	/**
	 * Row screenState-1 gives the left and right soft key label as a row number in
	 * buttonStringsImage, with -1 hiding that key; rows 6 and 10 are rewritten by the nickname
	 * editor.
	 */
	private final int softKeyLayout[][]={
							{ -1,0 },
							{ 1,0 },
							{ -1,1 },
							{ -1,2},
							{ 1,0},
							{ 3,4},
							{ 1,0},

							{ -1,1},
							{ -1,3},
							{ 3,5},
							{ 6,7}
						};
	
	private int screenState=0;
	/**
	 * -1 means no screen change is pending; any other value is picked up by the worker loop.
	 */
	private int nextScreen=-1;
	Thread worker;
	GameMidlet midlet;
	/**
	 * Index 0 drives menu music and the "Sounds" label, index 1 the "Vibration" label; index 2 has
	 * no menu entry but is stored and restored.
	 */
	public static boolean[] soundSettings = new boolean[3];
	
	/**
	 * Row of menuItems being shown.
	 */
	private int menuIndex=0;
	/**
	 * Pixel shift of the menu during a scroll animation, between about -54 and 54, reset to 0 when
	 * it ends.
	 */
	private int scrollOffset=0;
	/**
	 * Horizontal pixel shift of the whole screen for slide transitions; 0 when at rest.
	 */
	private int slideX=0;
	
	private String nickname="";


	private final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private final Font monoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private final int fontHeight = plainFont.getHeight();
	/**
	 * Multi-tap letters per digit key, indexed [caseMode][digit]; caseMode 1 capitalizes one
	 * letter and falls back to 0 once that letter is committed.
	 */
	private final String keyTable[][] = {
					{".0",				 // .,0
					 " 1", 			 // space, 1
					 "abc2", 	 // a,b,c,2
					 "def3", 	 // d,e,f,3
					 "ghi4", 	 // g,h,i,4 
					 "jkl5",
					 "mno6",
					 "pqrs7",
					 "tuv8",
					 "wxyz9"},
					 {".0",				 // .,0
					 " 1", 			 // space, 1
					 "ABC2", 	 // A,B,C,2
					 "DEF3", 	 // D,E,F,3
					 "GHI4", 	 // G,H,I,4 
					 "JKL5",
					 "MNO6",
					 "PQRS7",
					 "TUV8",
					 "WXYZ9"},
					 {} // Replaced by the upper case table in the constructor
	};
	
	private int lastKey = -1;
	/**
	 * Count of committed nickname characters; when it is one less than the nickname length, the
	 * last character is still cycling.
	 */
	private int cursorPos=0;
	private int keyCycle=0;
	/**
	 * Counts 0 to 3 each frame; the caret shows on ticks 0 and 1.
	 */
	private int blinkTick=0;
	private int caseMode = 0;
	/**
	 * Frames left to show the case label; '#' sets it to 5, about a third of a second at 67 ms per
	 * frame.
	 */
	private int caseLabelTimer = 0;
	/**
	 * A pending character is committed once 1100 ms pass after this time.
	 */
	private long lastKeyTime=System.currentTimeMillis();

	/**
	 * Kept at selectedIndex-2 so the selection sits in the third row; -2 with selection 0 leaves
	 * two empty rows above.
	 */
	private int firstVisible = -2;
	private int selectedIndex = 0;
	private int visibleCount = 4;
	/**
	 * Vertical pixel offset of the text page, 0 or negative, moved one line height at a time.
	 */
	private int textScroll=0;

	/**
	 * Main menu position stored when leaving state 1 and restored on returning to it.
	 */
	private int savedFirstVisible=firstVisible;
	private int savedSelectedIndex=selectedIndex;

	private Vector wrappedLines=null;

	/**
	 * Splits text into lines no wider than 172 px in the bold font, stored in wrappedLines. A
	 * break may follow a space, comma, semicolon, '!' or '?', and that character stays at the line
	 * end. A newline forces a break, so "\n\n" yields an empty line. A single word wider than the
	 * limit is not split.
	 */
	private void wrapText(String text) {
		
		try {

			int length = text.length();
			String currentLine = "", currentWord = "";

			// A fresh vector each call, so the previous page's lines are dropped.
			wrappedLines=new Vector();

			for ( int i = 0; i < length; )
			{
				char c=text.charAt(i++);
				if (c=='\n') {
					// If the pending word no longer fits at a newline, the line and the word are
					// emitted as two lines.
					if (boldFont.stringWidth(currentLine+currentWord) > 172) {
						wrappedLines.addElement(currentLine);
						wrappedLines.addElement(currentWord);
					}
					else
						wrappedLines.addElement(currentLine+currentWord);
					currentLine = "";
					currentWord = "";
				}
				else if (c==' ' || c==','||c==';'||c=='!'||c=='?') {
					// The word and its separator join the current line only if they fit; otherwise
					// the line is emitted and the word starts the next one.
					if (boldFont.stringWidth(currentLine+currentWord+c) <= 172) {
						currentLine += currentWord+c;
					}
					else {
						wrappedLines.addElement(currentLine);
						currentLine = currentWord+c;	
					}
					currentWord = "";					
				}
				else
					currentWord += c;
			}
			// Flushes the text left after the last separator, using the same fit rule as a
			// newline.
			if (boldFont.stringWidth(currentLine+currentWord) <= 172) {
				wrappedLines.addElement(currentLine+currentWord);
			}
			else {
				wrappedLines.addElement(currentLine);
				wrappedLines.addElement(currentWord);
			}
		}
		catch (Throwable ex) {
			System.out.println(" wrapText() "+ ex);
		}

		
	}
	
	/**
	 * Order matters: loadImages sets the sizes paint uses, loadRecords fills recordData before
	 * applyRecords and loadSoundSettings read it, and the worker starts last because it repaints
	 * at once.
	 */
	public MenuScreen(GameMidlet mid) {
		midlet=mid;
		// Upper case mode 2 shares the capitalized table of mode 1.
		keyTable[2] = keyTable[1];
		soundSettings[0] =  soundSettings[1] =  soundSettings[2] = true;
		menuIndex=2;
		loadImages();
		loadRecords();
		applyRecords();
		loadSoundSettings();
		highscores=new Highscore();        
		setFullScreenMode(true);
			
		worker=new Thread(this);
		worker.start();
	}
	
	public final void showMenu(boolean setCurrent) {
				
		nextScreen=-1;
		screenState=1;  
		firstVisible=-2;
		selectedIndex=0;
		// Row 3, which adds Continue, is used only while the game is in state 5 with lives left;
		// otherwise row 2.
		menuIndex=2+((GameMidlet.gameScreen.state == 5 && GameMidlet.gameScreen.lives>0)?1:0);
		repaint();
		GameMidlet.gameScreen.sound.play();
		if (setCurrent)
			GameMidlet.display.setCurrent(this);		
	}
	
	/**
	 * Builds a 190 px wide panel from parts of infoImage: a 28 px top strip at y 50, sixteen 12 px
	 * body rows from y 78, and an 8 px bottom strip at y 262. Each drawImage is shifted so the
	 * wanted part of the image falls inside a clip set just before it.
	 */
	public final void drawScrollBackground(Graphics g) {
		int x, y;

		x=slideX+25;
		y=50;

		int width=190;


		g.setClip(x,y,width,28);
		g.drawImage(infoImage,x,y,0);

		// Draw body
		for (int i=0;i<16;i++) {
			// Draw left edge
			g.setClip(x,78+12*i,6,12);
			// clipRect intersects with the body area, so rows past 184 px are cut off: row 15
			// starts at y 258 and shows only 4 px.
			g.clipRect(x,78,6,184);
			g.drawImage(infoImage,x,50+12*i,0);
				// Draw middle tiles
				for (int j=0;j<9;j++) {
					g.setClip(x+6+20*j,78+12*i,20,12);
					g.clipRect(x+6,78,178,184);
					g.drawImage(infoImage,x+6+20*j-12,78+12*i-28,0);
				}
				// Draw right edge
				g.setClip(x+width-6,78+12*i,6,12);
				g.clipRect(x+width-6,78,6,184);
				g.drawImage(infoImage,x+width-6,50+12*i,0);

		}
		// Bottom strip: left corner, nine middle tiles clipped to width-14, then the right corner.
		g.setClip(x,262,7,8);
		g.drawImage(infoImage,x-39,234,0);
		for (int j=0;j<9;j++) {
			g.setClip(x+7+20*j,262,20,8);
			g.clipRect(x+7,262,width-14,8);
			g.drawImage(infoImage,x+7+20*j-47,234,0);
		}
		g.setClip(x+width-7,262,7,8);
		g.drawImage(infoImage,x+width-32-7,234,0);
	}
	
	/**
	 * The screen is fixed at 240x320. Splash state draws only a corner mark. Menu states draw
	 * items around the selection, text states draw wrapped lines with an optional scroll bar, and
	 * nickname states draw the input box. Soft keys come last for every non-splash state.
	 */
	public final void paint(Graphics g)
    {
        try
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 320);
            
            // Draw background if possible
            if (backgroundImage != null) {
            	// Centered whatever its size; the splash pictures and title are set here by the
            	// worker thread.
            	g.drawImage(backgroundImage, (getWidth()-backgroundImage.getWidth())/2, (getHeight()-backgroundImage.getHeight())/2, 0);
            }

			// During splash a white 9x5 box with a downward triangle of rows 7, 5, 3 and 1 px
			// marks the bottom-right corner.
			if (screenState == 0) {
				g.fillRect(getWidth()-9,getHeight()-5,9,5);
				g.setColor(0x51199a);
				g.fillRect(getWidth()-8,getHeight()-4,7,1);
				g.fillRect(getWidth()-7,getHeight()-3,5,1);
				g.fillRect(getWidth()-6,getHeight()-2,3,1);
				g.fillRect(getWidth()-5,getHeight()-1,1,1);
			}
            	
            else {
            	g.setFont(plainFont);
            	boolean drawScrollBar=false;
            	int scrollBarY=0;
            	int scrollBarHeight=0;
            	
				// Handle main menu screen cases
            	if (screenState==1 ||
                    screenState==2 ||
					screenState==5 ||
					screenState==7) {

					int offset;
					int dx;
					int x=slideX;

                	g.setClip(x, 32, getWidth(), 228);
                	// Draws one item before and two after the visible window so items sliding in
                	// during a scroll animation are drawn.
                	for (int i=firstVisible-1;i<firstVisible+visibleCount+2;i++) {
                		if (i<0)
                			continue;
                		if (menuItems[menuIndex].length>i) {
                			// Pixel distance from the selected item, forced non-positive so dx
                			// shifts items left the farther they are: two rows below at rest gives
                			// -92 and dx 6-23 = -17.
                			offset=(i-firstVisible)*46+scrollOffset-(selectedIndex-firstVisible)*46;
                			if (offset>0)
                				offset=-offset;
	                		dx=6+offset/4;
	                		if (selectedIndex == i) {
	                			g.drawImage(menuImageActive,
	                						x+(getWidth()-menuItemWidth)/2+dx,
	                						32+(i-firstVisible)*46-1+46/2-menuItemHeight/2+scrollOffset,
	                						0);
	                			g.setColor(0xffffff);
	                			g.setFont(boldFont);
	                		}
	                		else {
	                			g.setColor(0);
	                			g.drawImage(menuImageInactive,
	                						x+(getWidth()-menuItemWidth)/2+dx,
	                						32+(i-firstVisible)*46-1+46/2-menuItemHeight/2+scrollOffset,
	                						0);
	                			g.setFont(plainFont);
	                		}
	                		// Give additional labels for levels
	                		if (menuIndex==6 && i!=maxLevel+1) {
            					g.drawString("Level "+(menuItems[6][i]-14),x+26+50+dx,32+(i-firstVisible)*46+(46-plainFont.getHeight())/2+scrollOffset,Graphics.TOP|Graphics.LEFT);
	                		}
	                		else
	                			g.drawString(menuLabels[menuItems[menuIndex][i]],x+26+50+dx,32+(i-firstVisible)*46+(46-plainFont.getHeight())/2+scrollOffset,Graphics.TOP|Graphics.LEFT);
                		}	
                	}
                	g.setFont(plainFont);                	
            	}

				// Handle text screens
            	else if (screenState==3 ||
                         screenState==4 ||
						 screenState==8 ||
						 screenState==9 ||
						 screenState==11) {

					drawScrollBackground(g);

					// Text clip starts 30 px right of slideX and is trimmed to the 240 px screen
					// while sliding.
					int clipX=slideX+30;
					int clipW=178;
					if (clipX+178>240)
						clipW=240-clipX;
					if (clipX<0)
						clipX=0;
	            	g.setClip(clipX,80,clipW,180);
	            	g.setColor(0xffffff);
	            	g.setFont(boldFont);
	            	int firstVisibleIndex=-1;
	            	// Lines are font height plus 2 px apart; with a 12 px font, 14 px lines give
	            	// 12 lines in the 180 px area.
	            	int maxLines = 180/(plainFont.getHeight()+2);

	            	if (wrappedLines!=null) {
		            	for (int i=0;i<wrappedLines.size();i++) {
		            		// Skips lines entirely above the area, draws those starting above its
		            		// bottom, and stops at the first line below it.
		            		if (textScroll+(i+1)*(plainFont.getHeight()+2)<=0)
		        				continue;
		            		if (textScroll+(i)*(plainFont.getHeight()+2)<180) {
		            			if (firstVisibleIndex==-1)
		            				firstVisibleIndex=i;
		            			g.drawString((String)wrappedLines.elementAt(i),slideX+30+1,80+textScroll+i*(plainFont.getHeight()+2),Graphics.TOP|Graphics.LEFT);
		            		}
		            		else
		            			break;
		            	}
	            	}
	            	if (maxLines < wrappedLines.size()) {
	            		drawScrollBar=true;
	            		scrollBarHeight=173*maxLines/wrappedLines.size();
	            		scrollBarY=83+(173-scrollBarHeight)*firstVisibleIndex/(wrappedLines.size()-maxLines);

	            	}
            	}
            	else if (screenState==6 ||
            			 screenState==10) {

            		drawScrollBackground(g);
            		
					g.setClip(0,0,240,320);
					g.setColor(0xffbe31);
					// Input box at y 138, one font height tall; the nickname is bottom-aligned
					// inside it.
					g.fillRect(slideX+31,138,158,fontHeight);
					g.setColor(0x808080);
					g.drawRect(slideX+31,138,158,fontHeight);

            		g.setColor(0);
					g.setFont(plainFont);
					if (screenState == 6) {
						g.drawString("Your score:",slideX+26+6,84,Graphics.TOP|Graphics.LEFT);
						g.drawString(Integer.toString(GameMidlet.gameScreen.score),slideX+26+6,84+14,Graphics.TOP|Graphics.LEFT);
						g.drawString("Enter nickname:",slideX+26+6,112,Graphics.TOP|Graphics.LEFT);
					}
					else {
						g.drawString("Choose",slideX+26+6,84,Graphics.TOP|Graphics.LEFT);
						g.drawString("alternative",slideX+26+6,84+14,Graphics.TOP|Graphics.LEFT);
						g.drawString("nickname:",slideX+26+6,84+28,Graphics.TOP|Graphics.LEFT);
					}
					g.setColor(0x40);
					g.drawString(nickname,slideX+31+2,138+fontHeight,Graphics.LEFT|Graphics.BOTTOM);
				
	                // Caret is a 1x8 line just after the text, visible on half of every four
	                // frames.
	                if ( ( blinkTick >> 1 ) % 2 == 0 ) {
	                	g.fillRect(slideX+31+2+plainFont.stringWidth(nickname),(138+fontHeight)-1-8,1,8);
	                }
	                
	                if ( caseLabelTimer > 0 )
	                {
	                    g.setColor( 0xffffff );
	                    g.fillRect( 0, 0, 22, 12 );
	                    g.setColor( 0x000000 );
	                    g.drawRect( 0, 0, 22, 12 );
	
	                    if ( caseMode == 0 )
	                    {
	                        g.drawString( "abc", 2, 2, Graphics.TOP | Graphics.LEFT );
	                    }
	                    else if ( caseMode == 1 )
	                    {
	                        g.drawString( "Abc", 2, 2, Graphics.TOP | Graphics.LEFT );
	                    }
	                    else if ( caseMode == 2 )
	                    {
	                        g.drawString( "ABC", 2, 2, Graphics.TOP | Graphics.LEFT );
	                    }
	                }
				}
            	
            	// Track line with small end caps at the right edge of the text panel, then the 3
            	// px wide thumb.
            	if (drawScrollBar) {
            		g.setColor(0xffffff);
            		g.fillRect(slideX+30+178-4,83,1,173);
            		g.fillRect(slideX+30+178-5,81,3,1);
            		g.fillRect(slideX+30+178-4,80,1,1);
            		g.fillRect(slideX+30+178-5,173+4+80,3,1);
            		g.fillRect(slideX+30+178-4,173+5+80,1,1);
            		g.fillRect(slideX+30+178-5,scrollBarY,3,scrollBarHeight);
            	}
            	
            	g.setClip(0,0,240,320);
                // buttonsImage holds the left and right key shapes side by side;
                // buttonStringsImage stacks 9 label rows, so each label is clipped to one row and
                // the image is shifted up by row times row height.
                if (softKeyLayout[screenState-1][0] != -1) {
                	g.setClip(0, 320-softKeyHeight, softKeyHalfWidth, softKeyHeight);
                	g.drawImage(buttonsImage, 0, 320-softKeyHeight, 0);
                	g.setClip((softKeyHalfWidth-buttonStringsImage.getWidth())/2,320-softKeyHeight/2-2,buttonStringsImage.getWidth(),buttonStringsImage.getHeight()/9);
                	
                	g.drawImage(buttonStringsImage, (softKeyHalfWidth-buttonStringsImage.getWidth())/2, 320-softKeyHeight/2-2-softKeyLayout[screenState-1][0]*buttonStringsImage.getHeight()/9, 0);
                }
                if (softKeyLayout[screenState-1][1] != -1) {
                	g.setClip(240-softKeyHalfWidth, 320-softKeyHeight, softKeyHalfWidth, softKeyHeight);
                	// Drawn at 240-2*half so only its right half lands in the right key clip.
                	g.drawImage(buttonsImage, 240-2*softKeyHalfWidth, 320-softKeyHeight, 0);
                	g.setClip(240-softKeyHalfWidth+(softKeyHalfWidth-buttonStringsImage.getWidth())/2,320-softKeyHeight/2-2,buttonStringsImage.getWidth(),buttonStringsImage.getHeight()/9);
                	
                	g.drawImage(buttonStringsImage, 240-softKeyHalfWidth+(softKeyHalfWidth-buttonStringsImage.getWidth())/2, 320-softKeyHeight/2-2-softKeyLayout[screenState-1][1]*buttonStringsImage.getHeight()/9, 0);
                }
            	
	        }

        }
        catch(Exception e)
        {
			System.out.println("paint "+e);
        }
    }
    

	public final void updateSoundLabels() {
			menuLabels[8]="Sounds "+(MenuScreen.soundSettings[0]?"On":"Off");
            menuLabels[9]="Vibration "+(MenuScreen.soundSettings[1]?"On":"Off");
	}
	
    
	/**
	 * Splash runs 3, 2 and 2 seconds on three pictures, creates the game screen and starts the
	 * music, then loops forever handling transitions, scrolling, menu returns and caret timing.
	 */
	public final void run() {
		try {
            repaint();
			// Splash pictures are shown for 3, 2 and 2 seconds unless the right soft key has set
			// skipDelays.
			if (!skipDelays)
            	Thread.sleep(3000);
			// The old picture is released and collected before the next is decoded.
			backgroundImage=null;
			System.gc();
            backgroundImage = Image.createImage("/img/talbevan.png");            
            repaint();
			if (!skipDelays)
            	Thread.sleep(2000);
            // Created here, before the menu uses GameMidlet.gameScreen for state, score and sound.
            GameMidlet.gameScreen = new GameScreen();
            backgroundImage = Image.createImage("/img/arc-title.png");            
            repaint();
			if (!skipDelays)
            	Thread.sleep(2000);
        	GameMidlet.gameScreen.sound.play();
            repaint();
		}
		catch (Exception e) {
			System.out.println("MS run"+e);
		}

        screenState=1;

        repaint();
        serviceRepaints();

	// Each pass handles one pending transition, then scroll requests, then returnToMenu, then
	// nickname timing, then waits out the rest of 67 ms.
	while(true) {
		try {
			long startTime=System.currentTimeMillis();

			if (nextScreen!=-1) {
				if (screenState!=nextScreen) {
					// Slides out in 20 px steps of 20 ms each, 12 steps to reach -240.
					while (slideX>-240) {
						slideX-=20;
						repaint();
						serviceRepaints();
						Thread.sleep(20);
					}
				}
				// Leaving the main menu keeps its position for case 1 to restore.
				if (screenState==1) {
					savedFirstVisible=firstVisible;
					savedSelectedIndex=selectedIndex;					
				}
                switch (nextScreen) {
                    case 1:
                        firstVisible=savedFirstVisible;
                        selectedIndex=savedSelectedIndex;
                        menuIndex=2+((GameMidlet.gameScreen.state == 5 && GameMidlet.gameScreen.lives>0)?1:0);
                        break;
                    case 2:
                        firstVisible=-2;
                        selectedIndex=0;
						menuIndex=4;
						updateSoundLabels();
                        break;
                    case 3:
						wrapText("Instructions\n"+
								 "Move platform and destroy the wall with your ball!\n"+
								 "There are different bricks in the wall. Some of them cannot be destroyed, while other ones may have surpises for your.\n"+
								 "Get as many bonuses as you can. Your platform will become longer and even get different guns if you find corresponding bonuses!\n"+
								 "Destroy the wall and enjoy Ball'n'Roll!\n\n"+
								 "Controls:\n"+
								 "4, Left - Move left\n"+
								 "6, Right - Move right\n"+
								 "5, Fire - Action (use gun and other bonuses)"			 
								 );
						textScroll=0;
                        break;
                    case 4:
						wrapText(highscores.describe());
                        textScroll=0;
                        break;
                    case 8:
						wrapText("About\n"+
								 "Ball'n'Roll V. 1.0\n"+
								 "(C) Example Studio 2005\n"+
								 "www.studio.example"
								 );
						textScroll=0;
                        break;
                    case 11:
						wrapText("Are you sure you want to quit the application?");
						textScroll=0;
                        break;
                    case 5:
						// Level entries 15+i for levels 0..maxLevel, so list position equals level
						// number, followed by Back (label 11).
						menuItems[6]=new int[maxLevel+2];
						for (int i=0;i<=maxLevel;i++)
							menuItems[6][i]=15+i;
						menuItems[6][maxLevel+1]=11;
						firstVisible=-2;
						selectedIndex=0;
						menuIndex=6;
						break;
                    case 6:
                    case 10:
                    {
                        caseLabelTimer = 0;
                        caseMode = 0;

	                    // Empty nickname: left key shows label row 3 and right key is hidden;
	                    // otherwise right shows row 4 or 5 and left row 8, with the cursor past
	                    // the last character.
	                    if ( nickname.equals( "" ) )
                        {
	                        softKeyLayout[nextScreen-1][0] = 3;
	                        softKeyLayout[nextScreen-1][1] = -1;
	                        cursorPos = 0;
                        }
                        else
                        {
                            softKeyLayout[nextScreen-1][1] = (nextScreen==6)?4:5;
                            softKeyLayout[nextScreen-1][0] = 8;
                            cursorPos = nickname.length();
                        }

                        keyCycle = 0;
                        lastKey = -1;
                        break;
                    }
				}				
				
				if (screenState!=nextScreen) {
					screenState=nextScreen;
					slideX=260;
					// Slides the new screen in from 260 to 0 in 20 px steps.
					while (slideX>0) {
						slideX-=20;
						repaint();
						serviceRepaints();
						Thread.sleep(20);
					}
				}
				else {
					repaint();
					serviceRepaints();
				}
				// A screen picked while this one slid in is kept for the next pass.
				if (nextScreen==screenState)
					nextScreen=-1;
			}
			
			// Ignored on the last item; continue skips the frame wait.
			if (scrollDown) {
				scrollDown=false;
				if (selectedIndex+1>=menuItems[menuIndex].length)
					continue;
				scrollOffset=0;
				// Six 9 px steps per row change, then the offset is reset before the index moves.
				while (scrollOffset>-46) {
					scrollOffset-=9;
					repaint();
					Thread.sleep(20);
				}
				scrollOffset=0;
				selectedIndex++;
				// Keeps the new selection in the third visible row.
				firstVisible=selectedIndex-2;
				repaint();
			}
				
			if (scrollUp) {
				scrollUp=false;
				if (selectedIndex==0)
					continue;
				scrollOffset=0;
				while (scrollOffset<46) {
					scrollOffset+=9;
					repaint();
					Thread.sleep(20);
				}
				scrollOffset=0;
				selectedIndex--;
				firstVisible=selectedIndex-2;
				repaint();
			}

			// Set from outside this class; handled here on the worker thread.
			if (returnToMenu) {
				returnToMenu=false;
				screenState=1;
				showMenu(true);
			}

			if ( screenState == 6 || screenState == 10 )
			{
				
				// Frame counter for the caret blinking
				blinkTick = (blinkTick+1)%4;
				// After 1100 ms without a key the pending character is committed, and a one-letter
				// capital mode returns to lower case.
				if ( System.currentTimeMillis() - lastKeyTime > 1100 && cursorPos < nickname.length())
				{
					if ( caseMode == 1 )
					{
						caseMode = 0;
					}
					
					cursorPos++;
				}
                
                if ( caseLabelTimer > 0 )
                {
                    --caseLabelTimer;
                }
                
                repaint(); // We are blinking a caret
			}

			long workTime = System.currentTimeMillis() - startTime;
			// Paces the loop at about 15 frames per second.
			if (workTime < 67)
				Thread.sleep(67 - workTime);

		}

		catch (Throwable ex) {
			System.out.println(ex);
		}
	}
	}

	/**
	 * action 0 means back or left soft key and 1 means select, right soft key or fire. The main
	 * menu dispatches on the selected entry's menuLabels index. Other states mostly set
	 * nextScreen, so the worker thread performs the change.
	 */
	public final void handleAction(int action) {
	// Read in every state from the current row, even on screens that do not use it.
	int type=menuItems[menuIndex][selectedIndex];
		switch (screenState) {
			case 1: {       	
				if (action==1) {
					if (type==7) { // Quit
						midlet.exit();
						return;
					}
					if (type==0) { // Continue game
						GameMidlet.gameScreen.state=0;
					    GameMidlet.gameScreen.startGame(level,lives,score);
					    GameMidlet.gameScreen.sound.stop();					    
					    GameMidlet.display.setCurrent(GameMidlet.gameScreen);
						return;
					}
					// With no level beyond the first reached, a new game starts at level 0 with 4
					// lives; otherwise the level picker opens.
					if (type==1) { // Level selection
						if (maxLevel==0)
							try {
								GameMidlet.gameScreen.state=5;
								GameMidlet.gameScreen.startGame(0,4,0);
								GameMidlet.gameScreen.sound.stop();
								GameMidlet.display.setCurrent(GameMidlet.gameScreen);
								return;
							}
							catch (Throwable ex) {
								System.out.println("maxLevel==0 "+ex);
							}
						else
							nextScreen=5;
						return;
					}
					if (type==2) { // Options
						nextScreen=2;
						return;
					}
					if (type==3) { // Header
						return;
					}
					if (type==4) { // Highscores
						nextScreen=4;
						return;
					}
					if (type==5) { // Instructions
						nextScreen=3;
						return;
					}
					if (type==6) { // About
						nextScreen=8;
						return;
					}
				}
				break;
			}
			case 2:
				if (action==0) {
					saveSoundSettings();
                    nextScreen=1;
					return;
				}
				// Toggles the flag matching the row, 0 sounds or 1 vibration; sounds also start or
				// stop the music at once.
				soundSettings[selectedIndex]=!soundSettings[selectedIndex];
				updateSoundLabels();
				repaint();
				if (selectedIndex==0) {
					if (soundSettings[selectedIndex])
						GameMidlet.gameScreen.sound.play();
					else
						GameMidlet.gameScreen.sound.stop();
				}
				break;
			case 3:
			case 4:
			case 8:
				nextScreen=1;
				return;
			case 5:
				// Back leaves, as does selecting the last entry, which is Back at index
				// maxLevel+1.
				if (action==0 || (action==1 && selectedIndex==maxLevel+1)) {
                    nextScreen=1;
					return;
				}
				// Selection index equals the level number because of how case 5 built the list.
				GameMidlet.gameScreen.state=5;
			    GameMidlet.gameScreen.startGame(selectedIndex,4,0);
			    GameMidlet.gameScreen.sound.stop();
			    GameMidlet.display.setCurrent(GameMidlet.gameScreen);
				return;
			case 6:
			case 10:
				// Left key deletes the last character; with an empty nickname it leaves to the
				// main menu.
				if (action==0) {
					if (nickname.length()>0) {
						nickname=nickname.substring(0,nickname.length()-1);
						lastKey = -1;
						cursorPos=nickname.length();
						if ( cursorPos == 0 )
                        {
                            softKeyLayout[screenState-1][0] = 3;
                            softKeyLayout[screenState-1][1] = -1;
                        }
						repaint();
					}
					else
						nextScreen=1;
					return;
				}
				// Right key with a nickname: state 10 moves to 9, state 6 records the score, saves
				// the table and shows it.
				if (action==1) {
					if (nickname.length()>0) {
						if ( screenState == 10 )
                        {
	                        nextScreen = 9;
	                        return;
                        }
                        
                        highscores.addScore(nickname,GameMidlet.gameScreen.score);
						nextScreen = 4;
		     			highscores.save();
					}
				}
				break;
			// Left key quits here; any other action returns to the menu.
			case 11:
                if (action==0) {
                    midlet.exit();
                    return;
                }
				nextScreen=1;
				return;
		}
	}
	
    /**
     * Splash keys only set skipDelays. Key -12 acts as back, or opens the quit prompt from the
     * main menu. Soft keys go to handleAction. Nickname states take multi-tap input, and other
     * keys map to game actions.
     */
    public final void keyPressed(int keyCode)	{
		if (screenState==0) {
			if (keyCode==-7) { // Soft 2
				skipDelays=true;
			}
			return;
		}
		
		if (keyCode==-12) {
			if (screenState==2 ||
				screenState==5 ||
				screenState==7) {
				handleAction(0);
				return;
			}
			if (screenState==3 ||
				screenState==4 ||
				screenState==8 ||
				screenState==9) {
				handleAction(1);
				return;
			}
			if (screenState==1) {
				nextScreen=11;
			}
			return;
		}

 		if (keyCode==-6) { // Soft 1
				handleAction(0);
				return;
		}
		
		if (keyCode==-7) { // Soft 2
			handleAction(1);
			return;
		}
		
        // Nickname entry: keys beyond the twelfth character are ignored.
        if ( screenState == 6 || screenState == 10 )
        {
            if ( cursorPos >= 12 )
            {
                return;
            }

            if ( keyCode >= '0' && keyCode <= '9' )
            {
                // Pressing 2 twice quickly gives "a" then "b"; 2 then 3 commits "a" and appends
                // "d"; 2 after the timeout appends a new "a".
                if ( cursorPos == nickname.length() )
                {
                    keyCycle = 0;
                }
                else if ( lastKey != keyCode )
                {
                    if ( caseMode == 1 )
                    {
                        caseMode = 0;
                    }
                    
                    // A different key commits the pending character first; reaching 12 stops
                    // before adding another.
                    keyCycle = 0;
                    ++cursorPos;
                    if ( cursorPos == 12 )
                    {
                        return;
                    }
                }
                else
                {
                    // Same key cycles through its letters, wrapping to the first.
                    keyCycle = ( keyCycle + 1 ) % keyTable[caseMode][keyCode - '0'].length();
                }

                // A pending character is replaced in place; otherwise the new one is appended.
                if ( cursorPos < nickname.length() )
                {
                    nickname = nickname.substring(0,nickname.length()-1);
                    nickname = nickname + keyTable[caseMode][keyCode - '0'].charAt(keyCycle);
                }
                else
                {
                    nickname = nickname + keyTable[caseMode][keyCode - '0'].charAt(keyCycle);
                }
                
                softKeyLayout[screenState-1][1] = (screenState==6)?4:5;
                softKeyLayout[screenState-1][0] = 8;
                repaint();
            }
            else if ( keyCode == '#' )
            {
                // '#' commits any pending character, moves to the next of the three case modes and
                // shows the label.
                if ( cursorPos < nickname.length())
                {
                    cursorPos++;
                }
                
                caseMode = ( caseMode + 1 ) % 3;
                caseLabelTimer = 5;
                repaint();
            }
            
            lastKey = keyCode;
            lastKeyTime = System.currentTimeMillis();
			
			return;
        }

		int action=-1;
		
		try {
        	// getGameAction throws for key codes with no mapping, leaving action at -1.
        	action=getGameAction(keyCode);
		}
		catch (Exception ex) {
		}

		// Keys 2, 4, 6, 8 and 5 map to the MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE,
		// overriding what getGameAction returned.
		if (keyCode==KEY_NUM2)
			action=UP;
		if (keyCode==KEY_NUM4)
			action=LEFT;
		if (keyCode==KEY_NUM6)
			action=RIGHT;
		if (keyCode==KEY_NUM8)
			action=DOWN;
		if (keyCode==KEY_NUM5)
			action=FIRE;

        switch (action) {
			case FIRE:{
				handleAction(1);
				break;
			}
			case UP: {
				if (screenState==1 ||
					screenState==2 ||
					screenState==5 ||
					screenState==7)
					scrollUp=true;
				else
					if (screenState==3 ||
						screenState==4 ||
						screenState==8 ||
						screenState==9 ||						
						screenState==11) {
						// Scrolls back up one line, never past the top.
						if (textScroll<0) {
							textScroll+=plainFont.getHeight()+2;
							repaint();
						}	
					}
				break;
			}
			case DOWN: {
				if (screenState==1 ||
					screenState==2 ||
					screenState==5 ||
					screenState==7)
					scrollDown=true;
				else
					if (screenState==3 ||
						screenState==4 ||
						screenState==8 ||
						screenState==9 ||						
						screenState==11) {
						// Scrolls down one line only while the text still reaches past the 180 px
						// area.
						if (textScroll+wrappedLines.size()*(plainFont.getHeight()+2)>180) {
							textScroll-=plainFont.getHeight()+2;
						}	
						repaint();
					}
				break;					
			}
		}
    }
    
	/**
	 * Raises maxLevel to the level reached in memory only; saveProgress writes it to the store.
	 */
	public final void showResult(boolean setCurrent) {
		if (GameMidlet.gameScreen.level>maxLevel)
			maxLevel=GameMidlet.gameScreen.level;
		
		// Splash state is held until the worker slides to the picked screen.
		screenState=0;
		// Without a score go straight to the highscores
		if (GameMidlet.gameScreen.score>0)
			nextScreen=6;
		else
			nextScreen=4;
		repaint();
		GameMidlet.gameScreen.sound.play();
        if(setCurrent)
            GameMidlet.display.setCurrent(this);
	}
	
	
	/**
	 * Record layout: byte 1 level, 2 lives, 3-4 score, 5 highest level reached, 6-8 sound flags (1
	 * = on). Bytes 0 and 9 are written as zero. Only the first record in the store is read.
	 */
	public final void loadRecords() {
        
        // Zero means no record was read, which selects the defaults below.
        recordLength = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("ballnrolldb", true);
            if (rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                // Replaces the shared array with the stored one, so its length follows the stored
                // record.
                recordData = re.nextRecord();
                recordLength = recordData.length;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }

        // Defaults: no progress, sound flags on; stored only on a later save.
        if (recordLength == 0) {
            try {
            	recordLength = 10;
				recordData[0] = recordData[1] = recordData[2] = recordData[3] = recordData[4] = recordData[5] = 0;
                recordData[6] = recordData[7] = recordData[8] = 1;
                recordData[9] = 0;
            } catch (Exception e) {
            }
        }		
	}
	
    /**
     * Deleting and recreating the store keeps exactly one record, which loadRecords reads back;
     * failures are ignored.
     */
    public static final void saveRecords() {
        try {
            RecordStore.deleteRecordStore("ballnrolldb");
        } catch (Exception e) {
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("ballnrolldb", true);
            rs.addRecord(recordData, 0, recordLength);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }	

	public final void applyRecords() {
		if (recordLength>0)
			try {
				level=recordData[1];
				lives=recordData[2];
				// Score is two unsigned bytes, high first: bytes 1 and 44 give 300.
				score=(recordData[3]&0xff)*256+(recordData[4]&0xff);
				maxLevel=recordData[5];
			}
			catch (Exception ex) {
			}
	}

	public static final void saveProgress(int level,int lives,int score) {
		MenuScreen.lives=lives;
		MenuScreen.level=level;
		MenuScreen.score=score;
		if (MenuScreen.level>maxLevel)
			maxLevel=MenuScreen.level;
		recordData[1] = (byte) MenuScreen.level;
		recordData[2] = (byte) MenuScreen.lives;					
		// Keeps 16 bits: 70000 is stored as 17 and 112 and reads back as 4464.
		recordData[3] = (byte) (MenuScreen.score/256);
		recordData[4] = (byte) (MenuScreen.score%256);
		recordData[5] = (byte) MenuScreen.maxLevel;
		saveRecords();
	}
	
	public final void loadSoundSettings() {
		soundSettings[0]=soundSettings[1]=soundSettings[2]=true;
		if (recordLength>0) {
			// Only a stored value of exactly 1 means on.
			soundSettings[0]=(recordData[6]==1);
			soundSettings[1]=(recordData[7]==1);		
			soundSettings[2]=(recordData[8]==1);		
        }
	}

    public final void saveSoundSettings() {
        recordData[6] = (byte) (soundSettings[0] ? 1 : 0);
        recordData[7] = (byte) (soundSettings[1] ? 1 : 0);
        recordData[8] = (byte) (soundSettings[2] ? 1 : 0);
        saveRecords();
	}
	
	public final void loadImages() {
		try {
			menuImageInactive=Image.createImage("/img/menu2_inact.png");
			menuImageActive=Image.createImage("/img/menu2_act.png");
			infoImage=Image.createImage("/img/info.png");
			buttonsImage=Image.createImage("/img/buttons.png");
			buttonStringsImage=Image.createImage("/img/button_strs.png");
			// The first splash picture is loaded here, before the worker thread starts.
			backgroundImage=Image.createImage("/img/playfon.png");
		}
		catch (Exception ex) {
		}
		
		menuItemWidth=menuImageInactive.getWidth();
		menuItemHeight=menuImageInactive.getHeight();
		// Half the width because the image holds both key shapes side by side.
		softKeyHalfWidth=buttonsImage.getWidth()/2;
		softKeyHeight=buttonsImage.getHeight();
	}

}
