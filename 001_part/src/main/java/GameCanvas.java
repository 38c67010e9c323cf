/*
 * A full-screen canvas that runs the menus, info screens, score screens and country picker as a
 * state machine keyed on the int field state. keyPressed either moves a cursor index or calls
 * handleSelect, which sets the next state, and paint draws whatever the current state shows.
 * Several states (SOUND, CONTINUE, NEWGAME, MAIN, LEVELUP, 50, and GAMEPLAY while a game is in
 * progress) do their work inside paint and then change state, so they take effect only when a
 * paint happens. refresh starts the music for menu-like states and requests that paint. The global
 * scorecard is fetched over HTTP on a separate thread through run, and its parsed rows are shown
 * once the state becomes SHOWGLOBALSCORECARD.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Runnable is used only for the scorecard fetch thread started from keyPressed; run does nothing
 * else.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	static final int INTRO = 0;
	static final int TITLE = 1;
	static final int MAINMENU = 2;
	static final int GAMEMENU = 3;
	/**
	 * handleSelect sets state to menuIndex + GAMEPLAY on the main menu, so these values from 10 to
	 * 16 must follow the order of mainMenuItems. For example, "Top Score" at index 3 gives 13,
	 * which is SHOWTOPFIVE, and "Exit" at index 6 gives 16.
	 */
	static final int GAMEPLAY = 10;
	static final int INSTRUCTIONS = 11;
	static final int SOUND = 12;
	static final int EXIT = 16;
	static final int SHOWTOPFIVE = 13;
	static final int SHOWSTATS = 25;
	static final int SUBMITYOURSCORE = 29;
	static final int RETREIVINGGLOBALSCORECARD = 14;
	static final int SHOWGLOBALSCORECARD = 28;

	static final int STARTBATTLE = 31;
	static final int ABOUT = 15;
	/**
	 * On the game menu handleSelect sets state to menuIndex + CONTINUE, so values 20 to 23 follow
	 * the order of menuItems. "Exit" at index 3 gives 23, which is LEVELUP, and paint then turns
	 * that into EXIT.
	 */
	static final int CONTINUE = 20;
	static final int NEWGAME = 21;
	static final int MAIN = 22;
	static final int LEVELUP = 23;

	/**
	 * Current screen. Besides the named constants it also takes the bare values 18 (intro image
	 * before a send), 50 (build and post the game data) and 60 (country picker).
	 */
	int state;
	/**
	 * Filled width in pixels of the intro bar, running from 0 to 100. paint advances it, so the
	 * intro only moves on as paints happen.
	 */
	int introProgress;
	/**
	 * Cursor shared by the main menu and the game menu. NEWGAME, MAIN and choosing Start Game
	 * reset it to 0, so a menu never opens with an index left over from the other one.
	 */
	int menuIndex;
	/**
	 * 0 means music on and 1 means off. Only the SOUND case flips it.
	 */
	int soundOff;
	/**
	 * Index of the first global scorecard row shown. keyPressed keeps it between 0 and 5.
	 */
	int scoreScroll;
	Ship240 midlet;
	int scoreCount;
	/**
	 * Selected row in the battle list. It wraps at both ends.
	 */
	int battleIndex;
	/**
	 * Choice on the GAMEPLAY selection screen, 0 (top) or 1 (bottom). Unlike the menus it stops at
	 * the ends instead of wrapping.
	 */
	int optionIndex;
	
	Image introImage;
	Image menuBackground;
	Image logoImage;
	Image selectBottomImage;
	Image selectTopImage;
	Image rankHeaderImage;
	Image rankIcon1;
	Image rankIcon2;
	Image rankIcon3;
	Image rankIcon4;
	Image rankIcon5;
	Image rankIcon6;
	Image rankIcon7;
	Image rankIcon8;
	Image rankIcon9;
	/**
	 * MIDI player for the menu music. It stays null if creation fails, and every later call on it
	 * sits in a try that swallows exceptions.
	 */
	Player player;
	/**
	 * The screen size is fixed at 240 by 320 in the constructor rather than read from the canvas,
	 * so all the hard-coded coordinates below assume that size.
	 */
	int screenHeight;
	int screenWidth;
	int centerX;
	int centerY;
	
	String[] menuItems		= { "Continue Game", "New Game", "Main menu", "Exit"};
	/**
	 * Index 2 is rewritten to "Sound ON" or "Sound OFF" by the SOUND case, so the label always
	 * reflects soundOff.
	 */
	String[] mainMenuItems	= { "Start Game", "Instructions", "Sound ON", "Top Score", "Global Scorecard", "About Seaworks", "Exit"};
	String []battleNames 	= { "Battle of Trafalgar", "Battle of Midway", "Sevastopol Incident" };
	String[] scorecardInfo	= {	"Retrieval of Global",
								"Scorecard will depend"	,
								"on carrier networks"	,
								"and handset compatibility"};
	String[] submitInfo 	= { "Submit your score to",
								"compete with gamers" 	,
								"all round the globe.",
								"(This feature will",
								"depend on carrier ",
								"networks and handset",
								"compatibility.)"};
	String[] didYouKnowText = {	"Did you know that Fugu",
								"is a fatal delicacy?",
								"Now experience the same",
								"heart pounding but yet",
								"deliciously prepared",
								"menu of games @",
								"www.seaworks.example.",
								"What r u waiting for?",
								"Get Hooked!" };
	String[] helpText = {	"Move your ships around",
							"using the keypad.",
							"Press 0 to rotate and",
							"5 to place. Once you",
							"place all your ships,",
							"the battle commences.",
							"Use the keypad to",
							"select a location to",
							"shoot and 5 to fire",
							"your guns. Good luck!"
							};
	
	/**
	 * Letters for the picker strip. Index i names row i of countries, which has 26 rows, so
	 * countryRow runs from 0 to 25.
	 */
	String [] alphabet =  {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
	
	/**
	 * Stays null until a fetch is parsed, then holds one slot per entry the server reported.
	 */
	String[] globalScores;
	/**
	 * Raw response text. parseScores consumes it from the front as it splits entries.
	 */
	private String responseBuffer;
	/**
	 * Last fetch thread. keyPressed checks it so that only one fetch runs at a time.
	 */
	private Thread fetcher;
	
	/* current letter selected in the country menu */
	int countryRow;
	
	/* current country selected under that letter */
	int countryColumn;
	
	/**
	 * image drawn at the bottom of the country selection screen
	 */
	Image pointerImage;
	/**
	 * country names grouped by initial letter
	 */
	String [][] countries = {{"Algeria",
							"Argentina",
							"Armenia",
							"Australia",
							"Austria",
							"Azerbaijan",
							"other"},
							{"Bahrain",
							"Bangladesh",
							"Belgium",
							"Bolivia",
							"Bosnia",
							"Botswana",
							"Brazil",
							"Brunei",
							"Bulgaria",
							"other"},
							{"Cambodia",
							"Canada",
							"Chile",
							"China",
							"Colombia",
							"Croatia",
							"Cuba",
							"Cyprus",
							"Czech Republic",
							"other"},
							{"Denmark",
							"other"},
							{"Ecuador",
							"Egypt",
							"Estonia",
							"Ethiopia",
							"other"},
							{"Finland",
							"France",
							"other"},
							{"Germany",
							"Ghana",
							"Greece",
							"other"},
							{"Hong Kong",
							"Hungary",
							"other"},
							{"India",
							"Indonesia",
							"Iran",
							"Ireland",
							"Israel",
							"Italy",
							"other"},
							{"Jamaica",
							"Japan",
							"Jordan",
							"other"},
							{"Kazakhstan",
							"Kenya",
							"Kuwait",
							"other"},
							{"Latvia",
							"Lebanon",
							"Libya",
							"Lithuania",
							"other"},
							{"Macao",
							"Macedonia",
							"Malaysia",
							"Mauritius",
							"Mexico",
							"Morocco",
							"other"},
							{"Namibia",
							"Nepal",
							"Netherlands",
							"New Zealand",
							"Nigeria",
							"Norway",
							"other"},
							{"Oman",
							"other"},
							{"Pakistan",
							"Paraguay",
							"Peru",
							"Philippines",
							"Poland",
							"Portugal",
							"other"},
							{"Qatar",
							"other"},
							{"Romania",
							"Russia",
							"other"},
							{"Saudi Arabia",
							"Serbia",
							"Singapore",
							"Slovakia",
							"Slovenia",
							"South Africa",
							"Spain",
							"Sri Lanka",
							"Sweden",
							"Switzerland",
							"Syria",
							"other"},
							{"Taiwan",
							"Tanzania",
							"Thailand",
							"Turkey",
							"other"},
							{"Uganda",
							"Ukraine",
							"United Arab Emirates",
							"United Kingdom",
							"United States",
							"Uruguay",
							"other"},
							{"Venezuela",
							"Vietnam",
							"other"},
							{"other"},
							{"other"},
							{"Yemen",
							"other"}, 
							{"Zambia",
							"Zimbabwe",
							"other"}
							};
						
	
	public GameCanvas(Ship240 mid)
	{
		midlet = mid;

		// The centre is half of 240 by 320. Many texts and images are anchored on centerX.
		screenWidth = 240;
		screenHeight = 320;

		centerX = 120;
		centerY = 160;	

		// All images share one try, so the first resource that fails to load leaves that image and
		// every later one null. Drawing then throws inside paint.
		try
		{
			logoImage = Image.createImage("/fuguLogo.png");		
			introImage = Image.createImage("/intro.png");
			selectBottomImage = Image.createImage("/select1.png");
			selectTopImage = Image.createImage("/select2.png");
			rankHeaderImage = Image.createImage("/rank.png");
			rankIcon1 = Image.createImage("/rank1.png");
			rankIcon2 = Image.createImage("/rank2.png");
			rankIcon3 = Image.createImage("/rank3.png");
			rankIcon4 = Image.createImage("/rank4.png");
			rankIcon5 = Image.createImage("/rank5.png");
			rankIcon6 = Image.createImage("/rank6.png");
			rankIcon7 = Image.createImage("/rank7.png");
			rankIcon8 = Image.createImage("/rank8.png");
			rankIcon9 = Image.createImage("/rank9.png");
		}
		catch(Exception e)
		{
		}//close try...catch

		// Menu images get their own try, so a failure above does not stop the menu background and
		// pointer from loading.
		loadMenuImages();
		try
		{
			// prefetch moves the player to PREFETCHED, which already includes realizing, so the
			// later realize call has nothing left to do. Failures are only printed, and player may
			// stay null.
			player = Manager.createPlayer(getClass().getResourceAsStream("/sound/intro.mid"), "audio/midi");
			player.prefetch();
			player.realize();
		} // end try
		catch (IOException ioex)
		{
			System.out.println(ioex+"");
		} // end catch
		catch (MediaException muex)
		{
			muex.printStackTrace();
		} // end catch
	}///close constructor

	/**
	 * Package-visible so the two menu images can be loaded again apart from the constructor. A
	 * failure is swallowed and leaves the field null.
	 */
	final void loadMenuImages()
	{
		try
		{
			menuBackground = Image.createImage("/menu.png");
			pointerImage = Image.createImage("/pess.png");
		}
		catch(Exception e)
		{
		}
	}

	// Draw an array of text lines to the graphics context with vertical spacing vspace
	private void drawSpacedLines(Graphics g, String[] lines, int x, int y, int vspace)
	{
		// Line i is drawn at y + i * vspace. For example, the ten help lines from y 110 with
		// vspace 14 end at y 236.
		for (int i = 0; i < lines.length; i++)
		{
			TextRenderer.drawText(g, lines[i], x, y + i * vspace, 20, TextRenderer.NORMAL);
		} // end for
	} // end drawSpacedLines
	
	// Draw the contents of a menu to the graphics context.
	// curr = current menu item, y = top left y coord.
	private void drawMenuList(Graphics g, String[] items, int curr, int y)
	{
		// Rows are 25 pixels apart. The selected row also gets a 160-by-2 cyan bar from x 40 to
		// 200, centred on centerX. For example, with y 110 and curr 3 the text is at 185 and the
		// bar at 199.
		for (int i = 0; i < items.length; i++)
		{
			if (i == curr)
			{
				TextRenderer.drawText(g, items[i], centerX, y + i * 25, 20, TextRenderer.SELECTED);
				g.setColor(0, 0xCC, 0xFF);
				g.fillRect(40, y + i * 25 + 14, 160, 2);
			} // end if
			else
			{
				TextRenderer.drawText(g, items[i], centerX, y + i * 25, 20, TextRenderer.NORMAL);
			} // end else
		} // end for
	} // close drawMenuList		

	
	/**
	 * Draws the current state. States that only change state or start an action draw nothing in
	 * that paint.
	 */
	public final void paint(Graphics g)
	{
		switch (state)
		{
			case INTRO:
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// The bar advances before it is drawn, so the first intro frame already shows 5
				// pixels filled.
				introProgress += 5;
				g.drawImage(logoImage, centerX, centerY, Graphics.VCENTER|Graphics.HCENTER);
				g.setColor(255, 0, 0);
				g.fillRect(70, 250, 100, 8);
				g.setColor(0, 0, 0);
				g.fillRect(70, 250, introProgress, 8);
				// The bar is 100 pixels wide, so introProgress is also its filled width, and it is
				// full after 20 paints. The step of 5 must divide 100 exactly because the check is
				// for equality.
				if (introProgress == 100)
				{
					state = TITLE;
					introProgress = 0;
				}
				break;

			case TITLE:
				g.drawImage(introImage, 0, 0, Graphics.TOP|Graphics.LEFT);
				break;

			case MAINMENU:
				g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
				drawMenuList(g, mainMenuItems, menuIndex, 110);
				break;

			case GAMEMENU:
				g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
				drawMenuList(g, menuItems, menuIndex, 110);
				break;

			case GAMEPLAY:
				// inProgress is true when a game is under way, and in that case this paint draws
				// nothing. It stops the music when sound is on, clears the game flags and hands
				// the display to the game screen with navigation screen 1.
				if (midlet.game.inProgress == true)
				{
					try
					{
						if (soundOff == 0)
							player.stop();
					} // end try
					catch (Exception ex)
					{
					} // end catch
					midlet.game.inProgress = false;
					midlet.game.finished = false;
					midlet.navigation.screen = 1;
					midlet.display.setCurrent(midlet.game);
				} // end if
				else
				{
					g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
					g.drawImage(selectTopImage, centerX, 140, Graphics.TOP|Graphics.HCENTER);
					g.drawImage(selectBottomImage, centerX, 200, Graphics.TOP|Graphics.HCENTER);
					g.setColor(0, 0xCC, 0xFF);

					// Draw selection box on currently selected menu item
					switch (optionIndex)
					{
						case 0:
							g.drawRect(60, 133, 120, 30);
							break;

						case 1:
							g.drawRect(60, 193, 120, 30);
							break;
					} // end switch
				} // end else
				break;
				
			case INSTRUCTIONS:
				g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
				drawSpacedLines(g, helpText, centerX, 110, 14);
				break;

			case SOUND:
				// The toggle draws nothing itself. It switches state back to MAINMENU and calls
				// repaint so that the next paint shows the menu with the new label.
				if (soundOff == 0)
				{
					try
					{
						player.stop();
					} // end try
					catch (Exception e)
					{
					} // end catch
					soundOff = 1;
					mainMenuItems[2] = "Sound OFF";
					state = MAINMENU;
					repaint();
				} // end if
				else
				{
					try
					{
						player.start();
					} // end try
					catch (Exception e)
					{
					} // end catch
					soundOff = 0;
					mainMenuItems[2] = "Sound ON";
					state = MAINMENU;
					repaint();
				} // end else
				break;

			case SHOWTOPFIVE:
				g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
				// Row 0 is the header, and rows 1 to 5 read topScores indexes 0 to 4, so records
				// must hold at least five scores.
				String[] recordText = { "Top5", "1", "2", "3", "4", "5" };
				String[] scoreText = { "Score", "" + midlet.records.topScores[0], "" + midlet.records.topScores[1],
									   "" + midlet.records.topScores[2], "" + midlet.records.topScores[3], "" + midlet.records.topScores[4] };

				// Row i's text sits at y 117 + 25i, with a red rule 18 pixels lower at 135 + 25i.
				for (int i = 0; i < recordText.length; i++)
				{
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					g.setColor(255, 255, 255);
					g.drawString(recordText[i], 80, 117 + i * 25, Graphics.TOP|Graphics.HCENTER);

					g.drawString(scoreText[i], 160, 117 + i * 25, Graphics.TOP|Graphics.HCENTER);

					g.setColor(255, 0, 0);
					g.drawLine(23, 135 + i * 25, 210, 135 + i * 25);
				} // end for
				break;

			case RETREIVINGGLOBALSCORECARD:
				g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
				drawSpacedLines(g, scorecardInfo, centerX, 140, 14);
				TextRenderer.drawText(g, "Back", 190, 260, 20, TextRenderer.NORMAL);
				TextRenderer.drawText(g, "Continue", 50, 260, 20, TextRenderer.NORMAL);
				break;

			case SUBMITYOURSCORE:
				g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
				drawSpacedLines(g, submitInfo, centerX, 120, 14);
				TextRenderer.drawText(g, "No", 190, 260, 20, TextRenderer.NORMAL);
				TextRenderer.drawText(g, "Yes", 50, 260, 20, TextRenderer.NORMAL);
				break;
			case STARTBATTLE:
				g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
				drawMenuList(g, battleNames, battleIndex, 110);
				break;

			case ABOUT:
				g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
				drawSpacedLines(g, didYouKnowText, centerX, 110, 14);
				break;

			case SHOWSTATS:
				g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
				TextRenderer.drawText(g, "Shots fired: ", 72, 90, 0, TextRenderer.SELECTED);	
				TextRenderer.drawText(g, midlet.game.shotsFired + "", 150, 90, 0, TextRenderer.NORMAL);
				TextRenderer.drawText(g, "Accuracy %: ", 74, 110, 0, TextRenderer.SELECTED);
				// Integer division truncates the percentage. For example, 7 hits from 20 shots
				// gives 35. The zero check avoids dividing by zero before any shot.
				if (midlet.game.shotsFired == 0)
					TextRenderer.drawText(g, 0 + "", 150, 110, 0, TextRenderer.NORMAL);
				else
					TextRenderer.drawText(g, midlet.game.hits * 100 / midlet.game.shotsFired + "", 150, 110, 0, TextRenderer.NORMAL);
				TextRenderer.drawText(g, "Total number of ", 48, 130, 0, TextRenderer.SELECTED);
				TextRenderer.drawText(g, "battles: ", 94, 145, 0, TextRenderer.SELECTED);	
				TextRenderer.drawText(g, midlet.records.battles + "", 150, 145, 0, TextRenderer.NORMAL);
				TextRenderer.drawText(g, "Total number of ", 48, 165, 0, TextRenderer.SELECTED);
				TextRenderer.drawText(g, "battles won: ", 68, 180, 0, TextRenderer.SELECTED);	
				TextRenderer.drawText(g, midlet.records.battlesWon + "", 150, 180, 0, TextRenderer.NORMAL);
				TextRenderer.drawText(g, "Battle success %: ", 40, 200, 0, TextRenderer.SELECTED);
				// Same guard and truncation as accuracy. For example, 2 wins in 3 battles shows
				// 66.
				if (midlet.records.battles == 0)
					TextRenderer.drawText(g, "0" , 150, 200, 0, TextRenderer.NORMAL);
				else
					TextRenderer.drawText(g, midlet.records.battlesWon * 100 / midlet.records.battles + "", 150, 200, 0, TextRenderer.NORMAL);
				TextRenderer.drawText(g, "Score: ", 104, 220, 0, TextRenderer.SELECTED);
				TextRenderer.drawText(g, midlet.game.score + "", 150, 220, 0, TextRenderer.NORMAL);
				g.setColor(255, 255, 255);
				g.drawLine(8, 240, 232, 240);
				// All nine rank icons are drawn first at fixed x positions. The switch below then
				// redraws only the current rank's icon with a cyan frame and its name.
				g.drawImage(rankIcon1, 19, 260, Graphics.TOP|Graphics.LEFT);					
				g.drawImage(rankIcon2, 43, 260, Graphics.TOP|Graphics.LEFT);
		
				g.drawImage(rankIcon3, 67, 260, Graphics.TOP|Graphics.LEFT);
	
				g.drawImage(rankIcon4, 82, 260, Graphics.TOP|Graphics.LEFT);
	
				g.drawImage(rankIcon5, 97, 260, Graphics.TOP|Graphics.LEFT);
	
				g.drawImage(rankIcon6, 113, 260, Graphics.TOP|Graphics.LEFT);
	
				g.drawImage(rankIcon7, 129, 260, Graphics.TOP|Graphics.LEFT);
	
				g.drawImage(rankIcon8, 154, 260, Graphics.TOP|Graphics.LEFT);
	
				g.drawImage(rankIcon9, 187, 260, Graphics.TOP|Graphics.LEFT);
	
				g.drawImage(rankHeaderImage, centerX, 260, Graphics.TOP|Graphics.HCENTER);
				// Rank values 0 to 8 each frame one icon, and the frame width equals the gap to
				// the next icon's x. For example, rank 2 at x 67 has the next icon at 82, so it is
				// 15 wide with its right edge bar at 80. Any other value draws neither frame nor
				// rank text.
				switch (midlet.records.rank)
				{
					case 0:
						g.drawImage(rankIcon1, 19, 260, Graphics.TOP|Graphics.LEFT);
						g.setColor(0, 0xCC, 0xFF);
						g.fillRect(19, 260, 24, 2);
						g.fillRect(19, 260, 2, 38);
						g.fillRect(19, 296, 24, 2);
						g.fillRect(41, 260, 2, 38);
						TextRenderer.drawText(g, "RANK: Seaman", 20, 247, 0, TextRenderer.NORMAL);
						break;
					case 1:
						g.drawImage(rankIcon2, 43, 260, Graphics.TOP|Graphics.LEFT);
						g.setColor(0, 0xCC, 0xFF);
						g.fillRect(43, 260, 24, 2);
						g.fillRect(43, 260, 2, 38);
						g.fillRect(43, 296, 24, 2);
						g.fillRect(65, 260, 2, 38);
						TextRenderer.drawText(g, "RANK: Chief Petty", 20, 247, 0, TextRenderer.NORMAL);
						break;
					case 2:
						g.drawImage(rankIcon3, 67, 260, Graphics.TOP|Graphics.LEFT);
						g.setColor(0, 0xCC, 0xFF);
						g.fillRect(67, 260, 15, 2);
						g.fillRect(67, 260, 2, 38);
						g.fillRect(67, 296, 15, 2);
						g.fillRect(80, 260, 2, 38);
						TextRenderer.drawText(g, "RANK: Lieutentant", 20, 247, 0, TextRenderer.NORMAL);
						break;						
					case 3:
						g.drawImage(rankIcon4, 82, 260, Graphics.TOP|Graphics.LEFT);
						g.setColor(0, 0xCC, 0xFF);
						g.fillRect(82, 260, 15, 2);
						g.fillRect(82, 260, 2, 38);
						g.fillRect(82, 296, 15, 2);
						g.fillRect(95, 260, 2, 38);
						TextRenderer.drawText(g, "RANK: Commander", 20, 247, 0, TextRenderer.NORMAL);
						break;						
					case 4:
						g.drawImage(rankIcon5, 97, 260, Graphics.TOP|Graphics.LEFT);
						g.setColor(0, 0xCC, 0xFF);
						g.fillRect(97, 260, 16, 2);
						g.fillRect(97, 260, 2, 38);
						g.fillRect(97, 296, 16, 2);
						g.fillRect(111, 260, 2, 38);
						TextRenderer.drawText(g, "RANK: Captain", 20, 247, 0, TextRenderer.NORMAL);
						break;						
					case 5:
						g.drawImage(rankIcon6, 113, 260, Graphics.TOP|Graphics.LEFT);
						g.setColor(0, 0xCC, 0xFF);
						g.fillRect(113, 260, 16, 2);
						g.fillRect(113, 260, 2, 38);
						g.fillRect(113, 296, 16, 2);
						g.fillRect(127, 260, 2, 38);
						TextRenderer.drawText(g, "RANK: Rear Admiral", 20, 247, 0, TextRenderer.NORMAL);
						break;						
					case 6:
						g.drawImage(rankIcon7, 129, 260, Graphics.TOP|Graphics.LEFT);
						g.setColor(0, 0xCC, 0xFF);
						g.fillRect(129, 260, 25, 2);
						g.fillRect(129, 260, 2, 38);
						g.fillRect(129, 296, 25, 2);
						g.fillRect(152, 260, 2, 38);
						TextRenderer.drawText(g, "RANK: Vice Admiral", 20, 247, 0, TextRenderer.NORMAL);
						break;						
					case 7:
						g.drawImage(rankIcon8, 154, 260, Graphics.TOP|Graphics.LEFT);
						g.setColor(0, 0xCC, 0xFF);
						g.fillRect(154, 260, 33, 2);
						g.fillRect(154, 260, 2, 38);
						g.fillRect(154, 296, 33, 2);
						g.fillRect(185, 260, 2, 38);
						TextRenderer.drawText(g, "RANK: Admiral", 20, 247, 0, TextRenderer.NORMAL);
						break;						
					case 8:
						g.drawImage(rankIcon9, 187, 260, Graphics.TOP|Graphics.LEFT);
						g.setColor(0, 0xCC, 0xFF);
						g.fillRect(187, 260, 34, 2);
						g.fillRect(187, 260, 2, 38);
						g.fillRect(187, 296, 34, 2);
						g.fillRect(219, 260, 2, 38);
						TextRenderer.drawText(g, "RANK: Fleet Admiral", 20, 247, 0, TextRenderer.NORMAL);
						break;
				} // end switch
				break;
			case EXIT:
			/* End the Game */
				midlet.destroyApp(false);
				VSERV_BCI_CLASS_000 ad = new VSERV_BCI_CLASS_000(midlet);
				ad.showAtEnd();
				break;

			// Shows the intro picture. Selecting here moves to state 50, which builds and sends
			// the game data on the next paint.
			case 18:
				g.drawImage(introImage, 0, 0, Graphics.TOP|Graphics.LEFT);
				break;
			
			case SHOWGLOBALSCORECARD:
				g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);		
				TextRenderer.drawText(g, "GLOBAL SCORECARD", centerX, 117, 20, TextRenderer.NORMAL);
				// Five rows at a time, with text at y 142 + 25i and red rules at 160 + 25i. The
				// rows start at globalScores index scoreScroll.
				for (int i = 0; i < 5; i++)
				{
					g.setColor(255, 0, 0);
					g.drawLine(23, 160 + i * 25, 210, 160 + i * 25);
					// A list shorter than ten leaves the rows past its end empty.
					if (scoreScroll + i < globalScores.length && globalScores[scoreScroll + i] != null)
						TextRenderer.drawText(g, globalScores[scoreScroll + i], 120, 142 + i * 25, 20, TextRenderer.NORMAL);	
				}
					
				// The upper marker shows while rows lie above the window. The lower one shows
				// while scoreScroll is below the cap of 5 that keyPressed enforces.
				if(scoreScroll > 0)						
					TextRenderer.drawText(g, "{", 120, 280, 20, TextRenderer.NORMAL);
				if(scoreScroll < 5)
					TextRenderer.drawText(g, "}", 120, 274, 20, TextRenderer.NORMAL);
				
				
				break;
		
			// Draws nothing. The next paint runs the GAMEPLAY case, which returns to the game if
			// one is in progress.
			case CONTINUE:
				state = GAMEPLAY;
				break;
				
			// Clearing inProgress makes the following GAMEPLAY paint show the two-option selection
			// screen instead of jumping back into the old game.
			case NEWGAME:
				midlet.game.inProgress = false;
				state = GAMEPLAY;
				menuIndex = 0;
				break;
					
			case MAIN:
				menuIndex = 0;
				state = MAINMENU;
				break;
				
			// Reached through the game menu's Exit item. The next paint runs EXIT.
			case LEVELUP:
				state = EXIT;
				break;
			case 50:
				// Each visit to this state flips the turn between 0 and 1 before it is written into
				// the game data.
				midlet.connectMode = 1;
				if(midlet.game.turn == 0)
					midlet.game.turn = 1;
				else
					midlet.game.turn = 0;
				String cellText = "";
				String placementText = "";
				// Reads exactly 100 cells, indexes 0 to 99, so cells must hold at least that many.
				for(int i = 0; i < 100; i++)
				{
					cellText += midlet.game.cells[i] + ":";
				}
				// Reads placements to its end, so each element's toString is concatenated with no
				// separator between them.
				while(midlet.game.placements.hasMoreElements())
				{ 
					placementText += midlet.game.placements.nextElement().toString();
				}
		
				// The game data layout is "a", each of the 100 cells followed by ':', "b", the
				// placements joined with no separator, "c", the turn, and "d". With every
				// cell 0, nothing placed and turn 1, this gives "a0:0:...0:bc1d".
				midlet.network.gameData = "a" + cellText + "b" + placementText + "c" + midlet.game.turn + "d";
				System.out.println(midlet.game.turn + "" + midlet.network.gameData);
				// The encoded game data goes into the request parameters under the key "Data". The
				// post is made to the URL built from the client's host, and the network screen is
				// shown with navigation screen 4.
				midlet.network.params.put("Data", midlet.network.gameData);
				midlet.network.client.post(midlet.network.params, midlet.network.client.buildUrl(midlet.network.client.host));
				midlet.navigation.screen = 4;
				midlet.display.setCurrent(midlet.network);	
				// Back to the hand-over picture: a repaint before the network screen shows sends
				// nothing again.
				state = 18;
				break;
			// Country picker on a light grey background: a strip of letters across the top, the
			// countries for the chosen letter below it, and the pointer image at the bottom.
			case 60:
				g.setColor(233, 233, 233);
				g.fillRect(0, 0, screenWidth, screenHeight);
				TextRenderer.drawText(g, "select your country", 120, 10, 20, 0, TextRenderer.MUTED);
				TextRenderer.drawText(g, "{", 42, 30, 20, 0, TextRenderer.MUTED);
				TextRenderer.drawText(g, "}", 199, 30, 20, 0, TextRenderer.MUTED);
				// The strip shows 15 letters. Once countryRow reaches 15 the strip shifts so that
				// the chosen letter sits in the last slot. For example, countryRow 20 shows
				// letters from index 6 to 20 and highlights index 20.
				for(int i = 0; i < 15; i++)
				{
					if(countryRow < 15)
					{
						if(i == countryRow)
							TextRenderer.drawText(g, alphabet[i], 50 + i*10, 30, 20, 0, TextRenderer.ACCENT);
						else
							TextRenderer.drawText(g, alphabet[i], 50 + i*10, 30, 20, 0, TextRenderer.MUTED);
					} else {
						if(i == 14)
							TextRenderer.drawText(g, alphabet[i + (countryRow - 14)], 50 + i*10, 30, 20, 0, TextRenderer.ACCENT);
						else
							TextRenderer.drawText(g, alphabet[i + (countryRow - 14)], 50 + i*10, 30, 20, 0, TextRenderer.MUTED);
							
					}
					
				}
				// Countries are listed 10 pixels apart from y 50. The longest row, with 12
				// entries, ends at y 160.
				for(int i = 0; i < countries[countryRow].length; i++)
				{
					if(i == countryColumn)
						TextRenderer.drawText(g, countries[countryRow][i], 120, 50 + i*10, 20, 0, TextRenderer.ACCENT);
					else
						TextRenderer.drawText(g, countries[countryRow][i], 120, 50 + i*10, 20, 0, TextRenderer.MUTED);
				}
				
				g.drawImage(pointerImage, 120, 280, Graphics.TOP|Graphics.HCENTER);
				break;
		}//end switch
	}//close paint()

	
	public final void keyPressed(final int key)
	{
		try
		{
			// Up and down move whichever cursor belongs to the current state. Left and right
			// change the country letter only in state 60. Fire selects, and soft keys fall through
			// to the default branch.
			switch(getGameAction(key))
			{
				case UP:
				case KEY_NUM2:
					if (state == MAINMENU)
					{
						// Wraps at the top. For example, from index 0 the main menu goes to 0 + 6
						// = 6, the last item.
						menuIndex = (menuIndex <= 0) ? (menuIndex + (mainMenuItems.length - 1)) : (menuIndex - 1);
					} // end if
					else if (state == GAMEMENU)
					{
						menuIndex = (menuIndex <= 0) ? (menuIndex + (menuItems.length - 1)) : (menuIndex - 1);
					} // end else if
					else if (state == STARTBATTLE)
					{
						battleIndex = battleIndex <= 0? (battleIndex + (battleNames.length - 1)):(battleIndex - 1);
					} // end else if
					else if(state == GAMEPLAY)
					{
						if (optionIndex > 0)
							optionIndex--;
					} // end else if
					else if (state == SHOWGLOBALSCORECARD)
					{
						if(scoreScroll > 0)
							scoreScroll--;
					} // end else if
					else if(state == 60)
					{
		      				// Wraps within the current letter's list, whose length differs from
		      				// row to row.
		      				countryColumn = countryColumn <=0 ? (countryColumn  + (countries[countryRow].length - 1)) : (countryColumn  - 1);
					}

					break;
				
				case DOWN:
				case KEY_NUM8:
					if (state == MAINMENU)
					{
						// Wraps from the last item back to 0.
						menuIndex = (menuIndex >= mainMenuItems.length - 1) ? 0 : (menuIndex + 1);
					} // end if
					else if (state == GAMEMENU)
					{
						menuIndex = (menuIndex >= menuItems.length - 1) ? 0 : (menuIndex + 1);
					} // end else if
					else if(state == STARTBATTLE)
					{
						battleIndex =  battleIndex >= battleNames.length - 1? 0 : battleIndex + 1;
					}	
					else if(state == GAMEPLAY)
					{
						if (optionIndex < 1)
							optionIndex++;
					} // end else if
					else if (state == SHOWGLOBALSCORECARD)
					{						
						// The cap of 5 matches the limit paint uses for its lower scroll marker.
						if(scoreScroll < 5)
							scoreScroll++;
					} // end else if
					else if(state == 60)
					{
		      				countryColumn = countryColumn >=(countries[countryRow].length - 1) ? 0 : (countryColumn  + 1);
					}
					break;
				
				case RIGHT:
				case KEY_NUM6:
					if(state == 60)
					{
		     				// Row wraps from 25 back to 0. The column resets because rows differ
		     				// in length. For example, column 11 in the S row would run past the
		     				// end of the T row, which has 5 entries.
		     				countryRow = countryRow >= (25) ? 0 : (countryRow + 1);
		     				countryColumn = 0;
					}
					break;
				case LEFT:
				case KEY_NUM4:
					if(state == 60)
					{
						// Wraps from 0 to 25 and resets the column for the same reason as moving
						// right.
						countryRow = countryRow <= 0 ? (countryRow + (25)) : (countryRow - 1);
						countryColumn = 0;
					}
					break;
	
				case FIRE:
				case KEY_NUM5:
					handleSelect();
					break;

				default:
					// -6 and -7 are the left and right soft keys
					if (key == -6 && state == RETREIVINGGLOBALSCORECARD)
					{
						// The request runs on a thread of its own, one at a time, so that the
						// keys and the screen go on meanwhile.
						if (fetcher == null || !fetcher.isAlive())
						{
							fetcher = new Thread(this);
							fetcher.start();
						}
						return;
					} // end if
	
					if (key == -7 && state == RETREIVINGGLOBALSCORECARD)
					{	
						state = MAINMENU;
						return;
					} // end if
	
					if (key == -6 && state == SUBMITYOURSCORE) 
					{	
						midlet.userForm.submitScore = true;
						midlet.display.setCurrent(midlet.userForm);
						return;
					} // end if
	
					if (key == -7 && state == SUBMITYOURSCORE) 
					{
						// The score is stored only if it beats at least one of the five top
						// scores. For example, with tops 500, 400, 300, 200 and 100, a score of
						// 150 beats 100, so the form is stored and the records saved. A score of
						// 100 ties the lowest and saves nothing.
						if(midlet.records.topScores[0] >= midlet.game.score &&
							midlet.records.topScores[1] >= midlet.game.score &&
							midlet.records.topScores[2] >= midlet.game.score &&
							midlet.records.topScores[3] >= midlet.game.score &&
							midlet.records.topScores[4] >= midlet.game.score) 
						{
							state = MAINMENU;
							return;
						} // end if
						else
						{
							midlet.userForm.store();
							midlet.records.save();
							state = MAINMENU;
							return;									
						} // end else
					} // end if
					// In every other state the left soft key acts like Fire.
					if (key == -6)
					{
						handleSelect();
					}
				} // end switch
		} // end try
		catch (Exception e)
		{
		} // end catch
	} // end keyPressed

	/**
	 * Body of the fetch thread, which keeps the network wait off the event thread.
	 */
	public void run()
	{
		fetchGlobalScores();
	} // end run

	/**
	 * Builds a GET URL with the game, name and email as query parameters and opens it. It reads
	 * the whole body into responseBuffer and hands it to parseScores. Any failure returns the user
	 * to the main menu, and the finally block closes the stream and the connection in every case.
	 */
	private void fetchGlobalScores()
	{
		HttpConnection http = null;
		InputStream input = null;
		try 
		{		
			responseBuffer = "";
			StringBuffer sbf_url = new StringBuffer();
			sbf_url.append("http://www.seaworks.example/backend/globalhighscore1.asp").append("?");
			sbf_url.append("game"
					+ "=" + "BattleShip");
			sbf_url.append("&").append("name").append("=").append(encodeParam(midlet.userForm.name));
			sbf_url.append("&").append("email").append("=").append(encodeParam(midlet.userForm.email));
			String url = sbf_url.toString();
			http = (HttpConnection) Connector.open(url);
			input = http.openInputStream();				// prepare the stream to get the raw data
			http.getLength();
			http.getResponseCode();
			int ch;
			// Each byte read becomes one char, so the buffer holds one char per byte of the
			// response.
			while ( (ch = input.read()) != -1)						// read the data
			{
				responseBuffer += (char)ch;
			} // end while
			parseScores();
		} // end try
		catch (Exception ex)
		{
			state = MAINMENU;
			ex.printStackTrace();
		} // end catch
		finally
		{
			try
			{
				if (input != null)
					input.close();
				if (http != null)
					http.close();
			} // end try
			catch (IOException e)
			{
			} // end catch
		} // end finally
	} // end fetchGlobalScores

	// Percent-encode a value for use as a URL query parameter
	static String encodeParam(String value)
	{
		// String.valueOf turns a null name or email into the text "null", so a missing field is
		// still sent.
		String text = String.valueOf(value);
		byte[] bytes;
		try
		{
			// UTF-8 bytes are encoded one by one. For example, "é" becomes %C3%A9 and a space
			// becomes %20. If UTF-8 is unavailable, the platform's default encoding is used
			// instead.
			bytes = text.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			bytes = text.getBytes();
		}
		String hex = "0123456789ABCDEF";
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			int ch = bytes[i] & 0xFF;
			// Letters, digits and "-", "_", ".", "~" pass through unchanged. Every other byte is
			// escaped.
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
					|| ch == '-' || ch == '_' || ch == '.' || ch == '~')
			{
				out.append((char) ch);
			}
			else
			{
				out.append('%');
				// The high and low nibbles index the hex digits. For example, '@' (0x40) becomes
				// "%40".
				out.append(hex.charAt(ch >> 4));
				out.append(hex.charAt(ch & 0xF));
			}
		}
		return out.toString();
	} // end encodeParam

	/**
	 * The response is expected as entries each ended by "~~", followed by '{' and the entry count.
	 * For example, "A~~B~~{2" gives a count of 2 and entries "A" and "B". The trailing "{2" holds
	 * no "~~", so the loop stops there.
	 */
	private void parseScores()
	{
		try
		{
			// The count is everything after the first '{' to the end. If there is no '{', indexOf
			// returns -1 and the whole buffer is parsed as the number, which normally throws and
			// lands in the catch.
			String countString = responseBuffer.substring(responseBuffer.indexOf('{') + 1, responseBuffer.length());
			scoreCount = Integer.parseInt(countString);
			// paint shows rows scoreScroll to scoreScroll + 4, with scoreScroll up to 5, so it
			// reads those of indexes 0 to 9 that this array holds.
			globalScores = new String[scoreCount];
			// A count of 0 gives an empty array, so the first entry then throws and the catch
			// below returns to the main menu.
			int ix = 0;		
			while (responseBuffer.indexOf("~~") != -1)
			{			
				globalScores[ix] = responseBuffer.substring(0, responseBuffer.indexOf("~~"));
				responseBuffer = responseBuffer.substring(responseBuffer.indexOf("~~") + 2);
				// The index stops at scoreCount - 1, so any entries past the count overwrite the
				// last slot.
				if (ix < (scoreCount - 1))
				{
					ix++;
				} // end if
			} // end while
			// The screen switches once all entries are read, however many there are.
			state = SHOWGLOBALSCORECARD;
			midlet.display.setCurrent(midlet.scoreScreen);
		} // end try
		catch (Exception e)
		{
			// An answer that is no scorecard sends the user back to the main menu.
			state = MAINMENU;
			e.printStackTrace();
		} // end catch
	} // end parseScores

	private void handleSelect()
	{
		// Chooses the next state for the current screen when the user selects. Some states also
		// hand the display to another screen.
		switch (state)
		{
			case TITLE:
				state = MAINMENU;
				break;
		
			case MAINMENU:
				// Worked example: "Global Scorecard" at index 4 gives 14, which is
				// RETREIVINGGLOBALSCORECARD. Only Start Game resets menuIndex, so the game menu
				// opens on its first item.
				state = menuIndex + GAMEPLAY;
				if (state == GAMEPLAY)
					menuIndex = 0;
				break;

			case GAMEMENU:
				// Worked example: "New Game" at index 1 gives 21, which is NEWGAME.
				state = menuIndex + CONTINUE;
				break;

			case INSTRUCTIONS:
				state = MAINMENU;
				break;

			case SHOWTOPFIVE:
				state = MAINMENU;
				break;

			case ABOUT:
				state = MAINMENU;
				break;

			case 18:
				state = 50;
				break;

			// After the statistics, the user is offered score submission.
			case SHOWSTATS:
				state = SUBMITYOURSCORE;
				break;

			case GAMEPLAY:
				// Option 0 opens the network screen with connectMode 0. Option 1 goes to the battle
				// list.
				if (optionIndex == 0)
				{
					try
					{
						if (soundOff == 0)
							player.stop();
					} // end try
					catch (Exception ex)
					{
					} // end catch
					midlet.connectMode = 0;
					midlet.navigation.screen = 4;
					midlet.display.setCurrent(midlet.network);
				} // end if
				else
					state = STARTBATTLE;
				break;
			// Stops the music if it is on, resets the game through clearBoard, initialize and
			// reset, and clears finished and inProgress. It then shows the game screen with
			// navigation screen 1.
			case STARTBATTLE:
				try
				{
					if (soundOff == 0)
						player.stop();
				} // end try
				catch (Exception ex)
				{
				} // end catch
				midlet.game.clearBoard();
				midlet.game.finished = false;
				midlet.game.initialize();
				midlet.game.reset();
				midlet.navigation.screen = 1;
				midlet.game.inProgress = false;
				midlet.display.setCurrent(midlet.game);				
				break;

			case SHOWGLOBALSCORECARD:
				state = MAINMENU;
				break;

			case 60:
				// countryColumn is kept in range by the key handling, so this picks the
				// highlighted country.
				midlet.userForm.country = countries[countryRow][countryColumn];
				midlet.userForm.store();
				// userInfo has the form name::email::country::, with a trailing separator.
				midlet.records.userInfo = midlet.userForm.name + "::"+ midlet.userForm.email + "::" + midlet.userForm.country+ "::";
				midlet.records.save();
				// submitScore is set only by the left soft key on the submit screen. In that case
				// the result screen follows country selection; otherwise the user returns to the
				// main menu.
				if (midlet.userForm.submitScore == true)
				{
					midlet.navigation.screen = 3;
					// The result screen gets the form's details and name, and becomes current with
					// navigation screen 3.
					midlet.scoreSubmitter.submit(midlet.userForm.details, midlet.userForm.name);
					midlet.display.setCurrent(midlet.scoreSubmitter);
				} // end if
				else
					state = MAINMENU;
				break;
			} // end switch
	} // end handleSelect

	/**
	 * Starts the music only in menu and info states. The intro, picker, submit, battle list,
	 * gameplay selection and statistics screens stay silent. It then requests a paint, which also
	 * advances the intro bar and runs any pending state change.
	 */
	public final void refresh()
	{
		try
		{
			if (soundOff == 0 && state != INTRO && state != 60 && state != SUBMITYOURSCORE && state != STARTBATTLE && state != GAMEPLAY && state != SHOWSTATS)
				player.start();
		} // end try
		catch (Exception e)
		{
		} // end catch
		repaint();
	} // end refresh
} // end GameCanvas
