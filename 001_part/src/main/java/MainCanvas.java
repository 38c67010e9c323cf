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
 * Full-screen canvas that runs the menus, score screens and country picker as one state machine
 * keyed on `state`. Some states only act and move on inside `paint`: 12, 16, 20 to 23, 32, 33 and
 * 50.
 */
public final class MainCanvas extends Canvas implements Runnable {

	Ship160 midlet;
	/**
	 * `handleFire` derives states from menu positions: main menu index plus 10, pause menu index
	 * plus 20. Reordering `mainMenuItems` or `pauseMenuItems` changes which state each entry opens.
	 */
	int state;// 0=loading,1=intro,2=main menu,3=pause menu,10=game mode,11=instructions,13=top score,14=global score,15=about
	// 28=global score list,29=submit score,31=battle select,60=select country
	int progress = 0;
	int menu = 0;
	int sound = 0;
	int optionIndex = 0;
	int scroll = 0;
	int scoreCount = 0;
	int select_battle = 0;
	String[] highscore;
	private String recvData = "";
	private Thread fetcher;
	String[] instruction1 = { "Multiplayer", "Singleplayer" };
	/**
	 * Order matters: index 2 is relabelled by the sound toggle, and each index maps to state
	 * index+10, so "Exit" at 6 opens state 16.
	 */
	String[] mainMenuItems = { "Start Game", "Instructions", "Sound ON", "Top Score",
			"Global Scorecard", "About Pufferworks", "Exit" };
	String[] pauseMenuItems = { "Continue Game", "New Game", "Main menu", "Exit" };
	String[] battle = { "Battle of Trafalgar", "Battle of Midway",
			"Sevastopol Incident" };
	Player player;
	int width, middle;
	Image menuBackground, pointerImage, logoImage, introImage, selectBottomImage, selectTopImage;
	Image[] rank;
	String[] globalscore = { "Retrieval of Global",
			"Scorecard will depend","on carrier networks",
			"and handset compatibility" };
	String[] submit_score = { "Submit your score to",
			"compete with gamers", "all round the globe.",
			"(This feature will", "depend on carrier ",
			"networks and handset", "compatibility.)" };
	String[] message = { "Did you know that Fugu", "is a fatal delicacy?",
			"Now experience the same", "heart pounding but yet",
			"deliciously prepared", "menu of games @", "www.pufferworks.example.",
			"What r u waiting for?", "Get Hooked!" };
	String[] instr = { "Move your ships around", "using the keypad.",
			"Press 0 to rotate and", "5 to place. Once you",
			"place all your ships,", "the battle commences.",
			"Use the keypad to", "select a location to", "shoot and 5 to fire",
			"your guns. Good luck!" };
	/**
	 * 26 entries, one per row of `countries`. `countryRow` indexes both, so the two arrays must
	 * stay the same length.
	 */
	String letters[] = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l",
			"m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y",
			"z" };
	int countryRow = 0;
	int countryColumn = 0;
	String[][] countries;

	public MainCanvas(Ship160 midlet) {
		this.midlet = midlet;
		width = 128;
		middle = 64;
		setImage();
		countries = new String[][] {
				{ "Algeria", "Argentina", "Armenia", "Australia", "Austria",
						"Azerbaijan", "other" },
				{ "Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia",
						"Botswana", "Brazil", "Brunei", "Bulgaria", "other" },
				{ "Cambodia", "Canada", "Chile", "China", "Colombia",
						"Croatia", "Cuba", "Cyprus", "Czech Republic", "other" },
				{ "Denmark", "other" },
				{ "Ecuador", "Egypt", "Estonia", "Ethiopia", "other" },
				{ "Finland", "France", "other" },
				{ "Germany", "Ghana", "Greece", "other" },
				{ "Hong Kong", "Hungary", "other" },
				{ "India", "Indonesia", "Iran", "Ireland", "Israel", "Italy",
						"other" },
				{ "Jamaica", "Japan", "Jordan", "other" },
				{ "Kazakhstan", "Kenya", "Kuwait", "other" },
				{ "Latvia", "Lebanon", "Libya", "Lithuania", "other" },
				{ "Macao", "Macedonia", "Malaysia", "Mauritius", "Mexico",
						"Morocco", "other" },
				{ "Namibia", "Nepal", "Netherlands", "New Zealand", "Nigeria",
						"Norway", "other" },
				{ "Oman", "other" },
				{ "Pakistan", "Paraguay", "Peru", "Philippines", "Poland",
						"Portugal", "other" },
				{ "Qatar", "other" },
				{ "Romania", "Russia", "other" },
				{ "Saudi Arabia", "Serbia", "Singapore", "Slovakia",
						"Slovenia", "South Africa", "Spain", "Sri Lanka",
						"Sweden", "Switzerland", "Syria", "other" },
				{ "Taiwan", "Tanzania", "Thailand", "Turkey", "other" },
				{ "Uganda", "Ukraine", "United Arab Emirates", "United Kingdom",
						"United States", "Uruguay", "other" },
				{ "Venezuela", "Vietnam", "other" }, { "other" },
				{ "other" }, { "Yemen", "other" },
				{ "Zambia", "Zimbabwe", "other" }, };
		// If the player cannot be created, `player` stays null. Every later start/stop sits inside
		// a catch-all, so a null player only silences the music.
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(
					"/sound/intro.mid"), "audio/midi");
			player.prefetch();
			player.realize();
		} catch (IOException ioe) {
			System.out.println("" + ioe);
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads in order inside one catch-all, so the first missing resource leaves it and every later
	 * image null.
	 */
	final void setImage() {
		try {
			menuBackground = Image.createImage("/menu.png");
			pointerImage = Image.createImage("/pess.png");
			logoImage = Image.createImage("/fuguLogo.png");
			introImage = Image.createImage("/intro.png");
			selectBottomImage = Image.createImage("/select1.png");
			selectTopImage = Image.createImage("/select2.png");
			rank = new Image[10];
			rank[0] = Image.createImage("/rank.png");
			rank[1] = Image.createImage("/rank1.png");
			rank[2] = Image.createImage("/rank2.png");
			rank[3] = Image.createImage("/rank3.png");
			rank[4] = Image.createImage("/rank4.png");
			rank[5] = Image.createImage("/rank5.png");
			rank[6] = Image.createImage("/rank6.png");
			rank[7] = Image.createImage("/rank7.png");
			rank[8] = Image.createImage("/rank8.png");
			rank[9] = Image.createImage("/rank9.png");
		} catch (Exception e) {
		}
	}

	/**
	 * After this, every state that draws `menuBackground`, `introImage` or `rank` needs `setImage`
	 * to run again first.
	 */
	private void clearImage() {
		menuBackground = null;
		pointerImage = null;
		logoImage = null;
		introImage = null;
		selectBottomImage = null;
		selectTopImage = null;
		rank = null;
	}

	/**
	 * `t` is the line pitch in pixels; line j is drawn at y + j*t.
	 */
	private void glowingtext(Graphics g, String string[], int x, int y, int t) {
		for (int j = 0; j < string.length; j++) {
			TextRenderer.drawText(g, string[j], x, y + j * t, 20,
					TextRenderer.NORMAL);
		}
	}

	/**
	 * Rows are 15 px apart. The selected row gets a 2 px bar 10 px below its text, inset 10 px on
	 * each side.
	 */
	private void cursormenu(Graphics g, String string[], int selected, int y) {
		for (int j = 0; j < string.length; j++) {
			if (j == selected) {
				TextRenderer.drawText(g, string[j], middle, y + j * 15, 20,
						TextRenderer.SELECTED);
				g.setColor(0, 204, 255);
				g.fillRect(10, y + j * 15 + 10, width - 20, 2);
			} else
				TextRenderer.drawText(g, string[j], middle, y + j * 15, 20,
						TextRenderer.NORMAL);
		}
	}

	public final void paint(Graphics g) {
		switch (state) {

		case 0: {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, width, 160);
			// The bar grows 5 px per repaint and the test below is exact equality with its 70 px
			// width. The step must divide 70: 14 repaints here.
			progress = progress + 5;
			g.drawImage(logoImage, middle, 74, 3);
			g.setColor(255, 0, 0);
			g.fillRect(28, 130, 70, 8);
			g.setColor(0, 0, 0);
			g.fillRect(28, 130, progress, 8);
			if (progress == 70) {
				state = 1;
				progress = 0;
			}
			break;
		}
		case 18: {
			g.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 1: {
			g.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 2: {
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			cursormenu(g, mainMenuItems, menu, 50);
			break;
		}
		case 3: {
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			cursormenu(g, pauseMenuItems, menu, 50);
			break;
		}
		case 10: {
			// An active game is not shown here. State 33 reinitialises it and hands the display to
			// the game screen on the next paint.
			if (midlet.game.inProgress == true) {
				state = 33;
				break;
			}
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(selectTopImage, middle, 60, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(selectBottomImage, middle, 100, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0, 204, 255);
			// Only 0 and 1 are reachable from the keys; the frame marks which of the two images is
			// chosen.
			switch (optionIndex) {
			case 0: {
				g.drawRect(10, 53, width - 22, 30);
				break;
			}
			case 1: {
				g.drawRect(10, 93, width - 22, 30);
				break;
			}
			default: {
				// Do nothing
			}
			}
			break;
		}
		case 13: {
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			String[] top = { "Top5", "1", "2", "3", "4", "5" };
			// Needs at least five entries in `topScores`.
			String[] tscore = { "Score", "" + midlet.records.topScores[0], "" + midlet.records.topScores[1],
					"" + midlet.records.topScores[2], "" + midlet.records.topScores[3], "" + midlet.records.topScores[4] };
			int x = 40;
			int x2 = 80;
			for (int n = 0; n < top.length; n++) {
				g.setFont(Font.getFont(0, 0, 8));
				g.setColor(255, 255, 255);
				g.drawString(top[n], x, 50 + n * 15, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString(tscore[n], x2, 50 + n * 15, Graphics.TOP
						| Graphics.HCENTER);
				g.setColor(255, 0, 0);
				g.drawLine(10, 62 + n * 15, width - 20, 62 + n * 15);
			}
			break;
		}
		case 15: {
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			glowingtext(g, message, middle, 50, 12);
			break;
		}
		case 11: {
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			glowingtext(g, instr, middle, 50, 11);
			break;
		}
		// `sound == 0` means music on. The label at `mainMenuItems[2]` is kept in step, and a repaint
		// is requested because this state draws nothing itself.
		case 12: {// sound
			if (sound == 0) {
				try {
					player.stop();
				} catch (Exception ex) {
				}
				sound = 1;
				mainMenuItems[2] = "Sound OFF";
				state = 2;
				this.repaint();
				break;
			}
			try {
				player.start();
			} catch (Exception ex) {
			}
			sound = 0;
			mainMenuItems[2] = "Sound ON";
			state = 2;
			this.repaint();
			break;
		}
		case 14: {
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			glowingtext(g, globalscore, middle, 70, 12);
			TextRenderer.drawText(g, "(#)Back", width - 23, 140, 20,
					TextRenderer.NORMAL);
			TextRenderer.drawText(g, "Continue(*)", 30, 140, 20,
					TextRenderer.NORMAL);
			break;
		}
		case 16: { // exit button
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
			break;
		}
		// States 20 to 23 only redirect; the new state is drawn on the next repaint.
		case 20: {
			state = 10;
			break;
		}
		case 23: {
			state = 16;
			break;
		}

		case 21: {
			midlet.game.inProgress = false;
			state = 10;
			this.menu = 0;
			break;
		}
		case 22: {
			menu = 0;
			state = 2;
			break;
		}
		case 25: {
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			TextRenderer.drawText(g, "Shots fired: ", 32, 48, 0,
					TextRenderer.SELECTED);
			TextRenderer.drawText(g, "" + midlet.game.shotsFired, 95, 48, 0,
					TextRenderer.NORMAL);
			TextRenderer.drawText(g, "Accuracy %: ", 34, 61, 0,
					TextRenderer.SELECTED);
			// Guards the integer division. Example: 7 hits from 20 shots shows 35.
			if (midlet.game.shotsFired == 0)
				TextRenderer.drawText(g, "0", 95, 61, 0, TextRenderer.NORMAL);
			else
				TextRenderer.drawText(g, "" + (midlet.game.hits * 100 / midlet.game.shotsFired),
						95, 61, 0, TextRenderer.NORMAL);
			TextRenderer.drawText(g, "Total number of ", 12, 74, 0,
					TextRenderer.SELECTED);
			TextRenderer.drawText(g, "battles: ", 52, 85, 0,
					TextRenderer.SELECTED);
			TextRenderer.drawText(g, "" + midlet.records.battles, 95, 85, 0,
					TextRenderer.NORMAL);
			TextRenderer.drawText(g, "Total number of ", 12, 98, 0,
					TextRenderer.SELECTED);
			TextRenderer.drawText(g, "battles won: ", 32, 109, 0,
					TextRenderer.SELECTED);
			TextRenderer.drawText(g, "" + midlet.records.battlesWon, 95, 109, 0,
					TextRenderer.NORMAL);
			TextRenderer.drawText(g, "Battle success %: ", 6, 122, 0,
					TextRenderer.SELECTED);
			if (midlet.records.battles == 0)
				TextRenderer.drawText(g, "0", 95, 122, 0, TextRenderer.NORMAL);
			else
				TextRenderer.drawText(g, "" + (midlet.records.battlesWon * 100 / midlet.records.battles),
						95, 122, 0, TextRenderer.NORMAL);
			TextRenderer.drawText(g, "Score: ", 60, 135, 0,
					TextRenderer.SELECTED);
			TextRenderer.drawText(g, "" + midlet.game.score, 95, 135, 0,
					TextRenderer.NORMAL);
			break;
		}

		case 26: {
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Every badge is drawn dimmed first. The switch below redraws the current one with a
			// frame and its title.
			g.drawImage(rank[1], 9, 102, Graphics.TOP | Graphics.LEFT);
			g.drawImage(rank[2], 33, 102, Graphics.TOP | Graphics.LEFT);
			g.drawImage(rank[3], 57, 102, Graphics.TOP | Graphics.LEFT);
			g.drawImage(rank[4], 72, 102, Graphics.TOP | Graphics.LEFT);
			g.drawImage(rank[5], 87, 102, Graphics.TOP | Graphics.LEFT);
			g.drawImage(rank[6], 103, 102, Graphics.TOP | Graphics.LEFT);
			g.drawImage(rank[7], 18, 50, Graphics.TOP | Graphics.LEFT);
			g.drawImage(rank[8], 43, 50, Graphics.TOP | Graphics.LEFT);
			g.drawImage(rank[9], 76, 50, Graphics.TOP | Graphics.LEFT);
			g.drawImage(rank[0], middle, 102, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(rank[0], middle, 50, Graphics.TOP | Graphics.HCENTER);

			// Ranks 0 to 8 map to `rank[1]` to `rank[9]`; any other value gets no frame and no
			// title.
			switch (midlet.records.rank) {
			case 0: {
				g.drawImage(rank[1], 9, 102, Graphics.TOP | Graphics.LEFT);

				g.setColor(0, 204, 255);
				g.fillRect(9, 102, 24, 2);
				g.fillRect(9, 102, 2, 38);
				g.fillRect(9, 138, 24, 2);

				g.fillRect(31, 102, 2, 38);
				TextRenderer.drawText(g, "RANK: Seaman", middle, 150, 20,
						TextRenderer.NORMAL);
				break;
			}
			case 1: {
				g.drawImage(rank[2], 33, 102, Graphics.TOP | Graphics.LEFT);

				g.setColor(0, 204, 255);
				g.fillRect(33, 102, 24, 2);
				g.fillRect(33, 102, 2, 38);

				g.fillRect(33, 138, 24, 2);
				g.fillRect(55, 102, 2, 38);

				TextRenderer.drawText(g, "RANK: Chief Petty", middle, 150, 20,
						TextRenderer.NORMAL);
				break;
			}
			case 2: {
				g.drawImage(rank[3], 57, 102, Graphics.TOP | Graphics.LEFT);

				g.setColor(0, 204, 255);
				g.fillRect(57, 102, 15, 2);
				g.fillRect(57, 102, 2, 38);

				g.fillRect(57, 138, 15, 2);
				g.fillRect(70, 102, 2, 38);

				TextRenderer.drawText(g, "RANK: Lieutentant", middle, 150, 20,
						TextRenderer.NORMAL);
				break;
			}
			case 3: {
				g.drawImage(rank[4], 72, 102, Graphics.TOP | Graphics.LEFT);

				g.setColor(0, 204, 255);
				g.fillRect(72, 102, 15, 2);
				g.fillRect(72, 102, 2, 38);
				g.fillRect(72, 138, 15, 2);

				g.fillRect(85, 102, 2, 38);
				TextRenderer.drawText(g, "RANK: Commander", middle, 150, 20,
						TextRenderer.NORMAL);

				break;
			}
			case 4: {
				g.drawImage(rank[5], 87, 102, Graphics.TOP | Graphics.LEFT);

				g.setColor(0, 204, 255);
				g.fillRect(87, 102, 16, 2);
				g.fillRect(87, 102, 2, 38);
				g.fillRect(87, 138, 16, 2);

				g.fillRect(101, 102, 2, 38);
				TextRenderer.drawText(g, "RANK: Captain", middle, 150, 20,
						TextRenderer.NORMAL);

				break;
			}
			case 5: {
				g.drawImage(rank[6], 103, 102, Graphics.TOP | Graphics.LEFT);

				g.setColor(0, 204, 255);
				g.fillRect(103, 102, 16, 2);
				g.fillRect(103, 102, 2, 38);

				g.fillRect(103, 138, 16, 2);
				g.fillRect(117, 102, 2, 38);
				TextRenderer.drawText(g, "RANK: Rear Admiral", middle, 150, 20,
						TextRenderer.NORMAL);

				break;
			}
			case 6: {
				g.drawImage(rank[7], 18, 50, Graphics.TOP | Graphics.LEFT);

				g.setColor(0, 204, 255);
				g.fillRect(18, 50, 25, 2);
				g.fillRect(18, 50, 2, 38);

				g.fillRect(18, 86, 25, 2);
				g.fillRect(42, 50, 2, 38);

				TextRenderer
						.drawText(g, "RANK: Vice Admiral", middle, 150, 20,
								TextRenderer.NORMAL);
				break;
			}
			case 7: {
				g.drawImage(rank[8], 43, 50, Graphics.TOP | Graphics.LEFT);

				g.setColor(0, 204, 255);
				g.fillRect(43, 50, 33, 2);
				g.fillRect(43, 50, 2, 38);

				g.fillRect(43, 86, 33, 2);
				g.fillRect(74, 50, 2, 38);
				TextRenderer.drawText(g, "RANK: Admiral", middle, 150, 20,
						TextRenderer.NORMAL);

				break;
			}
			case 8: {
				g.drawImage(rank[9], 76, 50, Graphics.TOP | Graphics.LEFT);

				g.setColor(0, 204, 255);
				g.fillRect(76, 50, 34, 2);
				g.fillRect(76, 50, 2, 38);

				g.fillRect(76, 86, 34, 2);
				g.fillRect(108, 50, 2, 38);
				TextRenderer.drawText(g, "RANK: Fleet Admiral", middle, 150, 20,
						TextRenderer.NORMAL);

				break;
			}
			}
			break;
		}

		case 28: {
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Five visible rows starting at `scroll`. With `scroll` capped at 5 this reads up to
			// `highscore[9]`; a shorter list leaves the rows past its end empty.
			for (int row = 0; row < 5; row++) {
				g.setColor(255, 0, 0);
				g.drawLine(12, 72 + (row * 15), (width - 24), 72 + (row * 15));
				if (row + scroll < highscore.length && highscore[row + scroll] != null)
					TextRenderer.drawText(g, highscore[row + scroll], 64, 60 + row * 15,
							20, TextRenderer.NORMAL);
			}
			// Scroll markers: one when earlier rows exist, the other while `scroll` is below its
			// cap of 5.
			if (scroll > 0)
				TextRenderer.drawText(g, "}", 64, 141, 20, TextRenderer.NORMAL);
			if (scroll < 5)
				TextRenderer.drawText(g, "{", 64, 135, 20, TextRenderer.NORMAL);
			break;
		}
		case 29: {
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			glowingtext(g, submit_score, middle, 50, 12);
			TextRenderer.drawText(g, "(#)No", (width) - 18, 140, 20,
					TextRenderer.NORMAL);
			TextRenderer.drawText(g, "Yes(*)", 20, 140, 20,
					TextRenderer.NORMAL);
			break;
		}
		case 31: {
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			cursormenu(g, battle, select_battle, 80);
			break;
		}
		case 60: {// select country
			g.setColor(233, 233, 233);
			g.fillRect(0, 0, 240, 320);
			TextRenderer.drawText(g, "select your country", middle + 24, 10, 20, 0,
					TextRenderer.MUTED);
			TextRenderer.drawText(g, "{", 10, 30, 20, 0, TextRenderer.MUTED);
			TextRenderer.drawText(g, "}", width + 39, 30, 20, 0,
					TextRenderer.MUTED);
			// Only 15 letter slots fit. Once `countryRow` reaches 15 the strip shifts so the chosen
			// letter sits in the last slot. Example: `countryRow` 20 shows letters 6 to 20 and
			// highlights slot 14.
			for (int i = 0; i < 15; i++)
				if (countryRow < 15) {
					if (i == countryRow)
						TextRenderer.drawText(g, letters[i], 18 + (i * 10), 30, 20,
								0, TextRenderer.ACCENT);
					else
						TextRenderer.drawText(g, letters[i], 18 + (i * 10), 30, 20,
								0, TextRenderer.MUTED);
				} else if (i == 14)
					TextRenderer.drawText(g, letters[i + (countryRow - 14)], 18 + (i * 10),
							30, 20, 0, TextRenderer.ACCENT);
				else
					TextRenderer.drawText(g, letters[i + (countryRow - 14)], 18 + (i * 10),
							30, 20, 0, TextRenderer.MUTED);

			// Lists the countries filed under the chosen letter; `countryColumn` is the row within
			// that list.
			for (int j = 0; j < countries[countryRow].length; j++) {
				if (j == countryColumn)
					TextRenderer.drawText(g, countries[countryRow][j], middle + 24, 50
							+ (j * 10), 20, 0, TextRenderer.ACCENT);
				else
					TextRenderer.drawText(g, countries[countryRow][j], middle + 24, 50
							+ (j * 10), 20, 0, TextRenderer.MUTED);
			}
			g.drawImage(pointerImage, middle + 24, 190, Graphics.TOP | Graphics.HCENTER);
			break;
		}
		case 32: {
			try {
				if (sound == 0)
					player.stop();
			} catch (Exception ex) {
			}
			// Game setup happens before the display switch, so the game screen never shows the
			// previous board.
			midlet.game.clearBoard();
			midlet.game.finished = false;
			clearImage();
			midlet.game.initialize();
			midlet.game.reset();
			midlet.navigation.screen = 1;
			midlet.game.inProgress = false;
			midlet.display.setCurrent(midlet.game);
			break;
		}
		case 50: {
			midlet.menuCanvas.clearImage();
			midlet.game.initialize();
			midlet.game.reset();
			midlet.connectMode = 1;
			// The turn is flipped before it is serialised, so the value sent is the new one.
			if (midlet.game.turn == 0)
				midlet.game.turn = 1;
			else
				midlet.game.turn = 0;
			String cellText = "";
			String placementText = "";
			// Message layout: "a", then 100 cell values each followed by ':', then "b", the
			// placements, "c", the turn and "d".
			for (int i = 0; i < 100; i++)
				cellText = cellText + midlet.game.cells[i] + ":";
			// Drains the enumeration; it has no elements left after this loop.
			while (midlet.game.placements.hasMoreElements()) {
				placementText = placementText + midlet.game.placements.nextElement().toString();
			}
			midlet.network.gameData = "a" + cellText + "b" + placementText + "c" + midlet.game.turn + "d";
			System.out.println(midlet.game.turn + "" + midlet.network.gameData);
			midlet.network.params.put("Data", midlet.network.gameData);
			midlet.network.client.post(midlet.network.params, midlet.network.client.buildUrl(midlet.network.client.host));
			midlet.navigation.screen = 4;
			midlet.display.setCurrent(midlet.network);
			// A state with nothing to paint (the images are freed): a repaint before the network
			// screen shows sends nothing again.
			state = -1;
			break;
		}
		case 33: {
			try {
				if (sound == 0)
					player.stop();
			} catch (Exception ex) {
			}
			midlet.game.finished = false;
			clearImage();
			midlet.game.initialize();
			midlet.game.reset();
			midlet.game.inProgress = false;
			midlet.game.finished = false;
			midlet.navigation.screen = 1;
			midlet.display.setCurrent(midlet.game);
			break;
		}
		}
	}

	public final void keyPressed(int keyCode) {
		try {
			switch (getGameAction(keyCode)) {
			case Canvas.DOWN:
			// Down wraps in the menus and the country list, but stops at the ends for the image
			// choice and the score list.
			case KEY_NUM8: { /** moves cursor down in menu */
				if (state == 2) {
					if (menu >= mainMenuItems.length - 1)
						menu = 0;
					else
						menu++;
				} else if (state == 3) {
					if (menu >= pauseMenuItems.length - 1)
						menu = 0;
					else
						menu++;
				} else if (state == 31) {
					if (select_battle >= battle.length - 1)
						select_battle = 0;
					else
						select_battle++;
				} else if (state == 10) {
					if (optionIndex < 1)
						optionIndex++;
				} else if (state == 28) {
					if (scroll < 5)
						scroll++;
				}
				else if (state == 60) {
					if (countryColumn >= countries[countryRow].length - 1)
						countryColumn = 0;
					else
						countryColumn++;
				}
				break;
			}
			case Canvas.LEFT:
			case KEY_NUM4: {
				if (state == 60) {
					// Letters wrap from 0 to 25. `countryColumn` resets because the lists differ in
					// length.
					if (countryRow <= 0)
						countryRow = 25;
					else {
						countryRow -= 1;
						
					}
					countryColumn = 0;
				}
				break;
			}
			case Canvas.RIGHT:
			case KEY_NUM6: {
				if (state == 60) {
					if (countryRow >= 25)
						countryRow = 0;
					else {
						countryRow += 1;
					}
					countryColumn = 0;
				}
				break;
			}
			case Canvas.UP:
			case KEY_NUM2: { /** moves cursor up in menu */
				if (state == 2) {
					if (menu <= 0)
						menu = menu + (mainMenuItems.length - 1);
					else
						menu--;
				} else if (state == 3) {
					if (menu <= 0)
						menu = menu + (pauseMenuItems.length - 1);
					else
						menu--;
				} else if (state == 31) {
					if (select_battle <= 0)
						select_battle = select_battle + (battle.length - 1);
					else
						select_battle--;
				} else if (state == 10) {
					if (optionIndex > 0)
						optionIndex--;
				}
				else if (state == 28) {
					if (scroll > 0)
						scroll--;
				}
				else if (state == 60) {
					if (countryColumn <= 0)
						countryColumn = countryColumn + (countries[countryRow].length - 1);
					else
						countryColumn--;
				}
				break;
			}
			case Canvas.FIRE:
			case KEY_NUM5: { /** handles forwarding the calls to the next state */
				handleFire();
				break;
			}
			default:
				// Soft key -6 and '*' act alike, as do -7 and '#'. The screen-specific branches
				// must come before the general -6/'*' branch at the end.
				if (keyCode == -6 && state == 14
						|| keyCode == Canvas.KEY_STAR && state == 14) {
					// The request runs on a thread of its own, one at a time, so that the keys
					// and the screen go on meanwhile.
					if (fetcher == null || !fetcher.isAlive()) {
						fetcher = new Thread(this);
						fetcher.start();
					}
				} else if (keyCode == -7 && state == 14
						|| keyCode == Canvas.KEY_POUND && state == 14) {
					state = 2;
				} else if (keyCode == -6 && state == 29
						|| keyCode == Canvas.KEY_STAR && state == 29) {
					midlet.userForm.submitScore = true;
					midlet.display.setCurrent(midlet.userForm);
				} else if (keyCode == -7 && state == 29
						|| keyCode == Canvas.KEY_POUND && state == 29) {
					// Stores only when the score beats at least one of the five top scores.
					if (midlet.records.topScores[0] < midlet.game.score
							|| midlet.records.topScores[1] < midlet.game.score
							|| midlet.records.topScores[2] < midlet.game.score
							|| midlet.records.topScores[3] < midlet.game.score
							|| midlet.records.topScores[4] < midlet.game.score) {
						midlet.userForm.store();
						midlet.records.save();
					}
					state = 2;
				}
				else if (keyCode == -6
						|| keyCode == Canvas.KEY_STAR) {
						handleFire();
				}
				break;
			} // End of outer switch
		} catch (Exception ex) {

		}
	}

	public void run() {
		fetchGlobalScores();
	}

	private void fetchGlobalScores() {
		HttpConnection conn = null;
		InputStream inp = null;
		try {
			// Each byte read is cast straight to a char, so multi-byte text arrives unconverted.
			recvData = "";
			String url = "http://www.pufferworks.example/backend/globalhighscore1.asp?game=BattleShip&"
					+ "name=" + encode(midlet.userForm.name) + "&email=" + encode(midlet.userForm.email);
			int ch;
			conn = (HttpConnection) Connector.open(url);
			inp = conn.openInputStream();
			conn.getLength();
			conn.getResponseCode();
			while ((ch = inp.read()) != -1) {
				recvData = recvData + (char) ch;
			}
			parseScores();
		} catch (Exception ex) {
			state = 2;
			ex.printStackTrace();
		} finally {
			try {
				if (inp != null)
					inp.close();
				if (conn != null)
					conn.close();
			} catch (IOException e) {
			}
		}
	}

	// Percent-encodes a query parameter value as UTF-8
	private static String encode(String value) throws UnsupportedEncodingException {
		// A null value is encoded as the text "null", since `String.valueOf` turns null into that
		// word.
		byte[] bytes = String.valueOf(value).getBytes("UTF-8");
		String hex = "0123456789ABCDEF";
		StringBuffer out = new StringBuffer();
		for (int k = 0; k < bytes.length; k++) {
			// Masks off sign extension so bytes above 0x7F index the hex table correctly. Example:
			// a space becomes %20, and a two-byte UTF-8 character becomes two %XX groups.
			int c = bytes[k] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '-' || c == '_'
					|| c == '.' || c == '~') {
				out.append((char) c);
			} else {
				out.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 0x0F));
			}
		}
		return out.toString();
	}

	private void parseScores() {
		try {
			// Everything after the first '{' must be a bare integer count; any trailing text makes
			// `parseInt` throw, nothing is filled in and the main menu shows.
			String num = recvData.substring((recvData.indexOf('{') + 1),
					recvData.length());
			scoreCount = Integer.parseInt(num);
			highscore = new String[scoreCount];
			int i = 0;
			// Entries end with "~~". Text before the first marker becomes entry 0.
			while (recvData.indexOf("~~") != -1) {
				highscore[i] = recvData.substring(0, recvData.indexOf("~~"));
				recvData = recvData.substring(recvData.indexOf("~~") + 2);
				// The index stops at the last slot, so surplus entries overwrite it.
				if (i < scoreCount - 1) {
					i++;
				}
			}
			// The list screen opens once all entries are read, however many there are.
			state = 28;
			midlet.display.setCurrent(midlet.menuCanvas);
		} catch (Exception ex) {
			state = 2;
			ex.printStackTrace();
		}
	}

	private void handleFire() {
		switch (state) {
		case 1: {
			state = 2;
			break;
		}
		case 2: {
			// Example: "Top Score" at index 3 opens state 13. Only "Start Game" resets `menu`,
			// since state 10 reuses nothing from it.
			state = menu + 10;
			if (state == 10)
				menu = 0;
			break;
		}
		case 3: {
			state = menu + 20;
			break;
		}
		case 10: {
			// Choice 0 stops the music and passes control to the network screen; choice 1 goes to
			// battle selection.
			if (optionIndex == 0) {
				try {
					if (sound == 0)
						player.stop();
				} catch (Exception ex) {
				}
				midlet.connectMode = 0;
				midlet.navigation.screen = 4;
				midlet.display.setCurrent(midlet.network);
				break;
			} else {
				state = 31;
				break;
			}
		}
		case 18: {
			state = 50;
			break;
		}
		case 11: {
			state = 2;
			break;// return to menu
		}
		case 13: {
			state = 2;
			break; // high score screen
		}
		case 60: {
			midlet.userForm.country = countries[countryRow][countryColumn];
			midlet.userForm.store();
			// Stored as name, email and country, each followed by "::".
			midlet.records.userInfo = midlet.userForm.name+"::"+midlet.userForm.email+"::"+midlet.userForm.country+"::";
			midlet.records.save();
			if (midlet.userForm.submitScore == true){
				midlet.navigation.screen = 3;
				midlet.scoreSubmitter.submit(midlet.userForm.details,midlet.userForm.name);
				midlet.display.setCurrent(midlet.scoreSubmitter);
			}
			else
				state = 2;
			break;
		}
		case 25: {
			state = 26;
			break;
		}
		case 26: {
			state = 29;
			break;
		}
		case 28:
		case 15: {
			state = 2;
			break;
		}
		case 31: {
			state = 32;
			break;
		}
		}
	}

	public final void resume() {
		try {
			// Music resumes only when sound is on and the current state is not one that keeps it
			// silent.
			if (sound == 0 && state != 0 && state != 60 && state != 29 && state != 31 && state!=10 && state!=25)
				player.start();
		} catch (Exception ex) {
		}
		repaint();
	}

}// End
