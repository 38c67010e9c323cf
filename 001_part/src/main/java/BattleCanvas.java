import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The battle. One 10x10 board holds both fleets: cells[y * 10 + x] % 10 is player 0's square and
 * cells[y * 10 + x] / 10 player 1's, each 0 water, 1 ship, 2 missed shot, 3 hit ship. The player
 * places the fleet, then fires at the opponent's ocean. In single player the computer is player
 * 1 and fires back; in multiplayer each placed fleet and each shot hands the turn over.
 */
final class BattleCanvas extends Canvas {

	static final int[] FLEET = { 5, 4, 3, 3, 2 };
	static final int FLEET_SQUARES = 17;
	private static final int[] COLORS = { 0x003366, 0x999999, 0x6699CC, 0xFF0000 };

	Ship160 midlet;
	int[] cells = new int[100];
	/** The placed ships, each "owner,x,y,length,direction;". */
	Vector ships = new Vector();
	Enumeration placements = ships.elements();
	/** The player whose move it is. */
	int turn;
	/** The player this handset plays. */
	int player;
	boolean multiplayer;
	int shotsFired;
	int hits;
	int score;
	boolean inProgress;
	boolean finished;
	int cursorX;
	int cursorY;
	/** 0 across, 1 down. */
	int direction;
	/** Where the opponent fired last. */
	String news = "";
	private String title = "";
	private int size;
	private int left;
	private final Random random = new Random();

	BattleCanvas(Ship160 midlet) {
		this.midlet = midlet;
	}

	/** A new battle: empty board and counters; in single player the computer places its fleet. */
	void clearBoard() {
		cells = new int[100];
		ships.removeAllElements();
		shotsFired = 0;
		hits = 0;
		score = 0;
		turn = 0;
		player = 0;
		finished = false;
		news = "";
		// Multiplayer battles start from the network screen, single player ones from the menu.
		multiplayer = midlet.navigation.screen == 4;
		for (int i = 0; !multiplayer && i < FLEET.length;)
			if (place(1, random.nextInt(10), random.nextInt(10), FLEET[i], random.nextInt(2)))
				i++;
	}

	void initialize() {
		setFullScreenMode(true);
		size = Math.min(getWidth() - 8, getHeight() - 40) / 10;
		left = (getWidth() - size * 10) / 2;
		title = multiplayer ? "Multiplayer" : midlet.battleName();
	}

	void reset() {
		cursorX = 4;
		cursorY = 4;
		placements = ships.elements();
	}

	static int square(int[] cells, int owner, int i) {
		return owner == 0 ? cells[i] % 10 : cells[i] / 10;
	}

	private void setSquare(int owner, int i, int value) {
		cells[i] = owner == 0 ? cells[i] - cells[i] % 10 + value : value * 10 + cells[i] % 10;
	}

	int count(int owner, int value) {
		int n = 0;
		for (int i = 0; i < 100; i++)
			if (square(cells, owner, i) == value)
				n++;
		return n;
	}

	int placed(int owner) {
		int n = 0;
		for (int i = 0; i < ships.size(); i++)
			if (((String) ships.elementAt(i)).startsWith(owner + ","))
				n++;
		return n;
	}

	boolean over() {
		return count(0, 3) == FLEET_SQUARES || count(1, 3) == FLEET_SQUARES;
	}

	/** Whether a ship fits on the board on water, with its bow at x, y. */
	boolean fits(int owner, int x, int y, int length, int dir) {
		for (int k = 0; k < length; k++) {
			int sx = x + (1 - dir) * k;
			int sy = y + dir * k;
			if (sx > 9 || sy > 9 || square(cells, owner, sy * 10 + sx) != 0)
				return false;
		}
		return true;
	}

	boolean place(int owner, int x, int y, int length, int dir) {
		if (!fits(owner, x, y, length, dir))
			return false;
		for (int k = 0; k < length; k++)
			setSquare(owner, (y + dir * k) * 10 + x + (1 - dir) * k, 1);
		ships.addElement(owner + "," + x + "," + y + "," + length + "," + dir + ";");
		placements = ships.elements();
		return true;
	}

	/** Fires at square i of the owner's ocean; a square fired at before takes no second shot. */
	boolean fire(int owner, int i) {
		int s = square(cells, owner, i);
		if (s > 1)
			return false;
		setSquare(owner, i, s + 2);
		return true;
	}

	/** Tells the player where the opponent fired at their ocean. */
	void firedAt(int i) {
		news = "Enemy: " + (char) ('A' + i % 10) + (i / 10 + 1)
				+ (square(cells, player, i) == 3 ? " hit" : " miss");
	}

	/** The player fires at the cursor. */
	void shoot() {
		int opponent = 1 - player;
		int i = cursorY * 10 + cursorX;
		if (!fire(opponent, i))
			return;
		shotsFired++;
		if (square(cells, opponent, i) == 3) {
			hits++;
			score += 10;
		}
		if (count(opponent, 3) == FLEET_SQUARES)
			score += 100;
		if (multiplayer) {
			handOver();
			return;
		}
		if (!over()) {
			int target;
			do
				target = random.nextInt(100);
			while (!fire(player, target));
			firedAt(target);
		}
		if (over())
			end();
	}

	/** Multiplayer: the menu's hand-over screen, whose FIRE sends the game. */
	private void handOver() {
		placements = ships.elements();
		midlet.showMenu(18);
	}

	/** The fleet with all squares hit has lost. */
	void end() {
		finished = true;
		Records records = midlet.records;
		records.battles++;
		if (count(player, 3) < FLEET_SQUARES)
			records.battlesWon++;
		records.rank = Math.min(records.battlesWon, 8);
		records.save();
		midlet.showMenu(25);
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == -6 || keyCode == KEY_STAR) {
			inProgress = true;
			midlet.showMenu(3);
			return;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		if (action == UP || keyCode == KEY_NUM2)
			cursorY = Math.max(0, cursorY - 1);
		else if (action == DOWN || keyCode == KEY_NUM8)
			cursorY = Math.min(9, cursorY + 1);
		else if (action == LEFT || keyCode == KEY_NUM4)
			cursorX = Math.max(0, cursorX - 1);
		else if (action == RIGHT || keyCode == KEY_NUM6)
			cursorX = Math.min(9, cursorX + 1);
		else if (keyCode == KEY_NUM0)
			direction = 1 - direction;
		else if (action == FIRE || keyCode == KEY_NUM5) {
			int ship = placed(player);
			if (ship == FLEET.length)
				shoot();
			else if (place(player, cursorX, cursorY, FLEET[ship], direction) && multiplayer
					&& ship == FLEET.length - 1)
				handOver();
		}
		repaint();
	}

	protected void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		TextRenderer.drawText(g, title, getWidth() / 2, 0, 20, TextRenderer.SELECTED);
		int top = 14;
		int ship = placed(player);
		boolean placing = ship < FLEET.length;
		// Placing shows the player's own ocean, the battle the opponent's with its ships hidden.
		int shown = placing ? player : 1 - player;
		for (int i = 0; i < 100; i++) {
			int s = square(cells, shown, i);
			g.setColor(COLORS[!placing && s == 1 ? 0 : s]);
			g.fillRect(left + i % 10 * size, top + i / 10 * size, size - 1, size - 1);
		}
		String status;
		if (placing) {
			int length = FLEET[ship];
			g.setColor(fits(player, cursorX, cursorY, length, direction) ? 0x00FF00 : 0xFF0000);
			g.drawRect(left + cursorX * size, top + cursorY * size,
					size * (direction == 0 ? length : 1) - 1, size * (direction == 0 ? 1 : length) - 1);
			status = "Place ship of " + length;
		} else {
			g.setColor(0xFFFF00);
			g.drawRect(left + cursorX * size, top + cursorY * size, size - 1, size - 1);
			status = "You " + count(player, 1) + "  Enemy " + count(1 - player, 1);
		}
		TextRenderer.drawText(g, status, left, top + 10 * size + 1, 0, TextRenderer.NORMAL);
		TextRenderer.drawText(g, news, left, top + 10 * size + 13, 0, TextRenderer.NORMAL);
	}
}
