import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Plays a multiplayer battle through the game server, which answers every post with the latest
 * game sent, "a" cells (each followed by ':') "b" placements "c" turn "d". connectMode 0 joins:
 * no game starts a new one as player 0, a game in progress is joined as the player whose turn it
 * is. connectMode 1 waits until the game sent comes back with this player's turn.
 */
final class NetworkScreen extends Canvas implements Runnable {

	Ship160 midlet;
	GameClient client;
	Hashtable params = new Hashtable();
	String gameData = "";
	private String message = "";
	private boolean failed;
	private Thread worker;

	NetworkScreen(Ship160 midlet) {
		this.midlet = midlet;
		client = new GameClient(midlet.host);
		setFullScreenMode(true);
	}

	protected void showNotify() {
		if (worker == null || !worker.isAlive()) {
			failed = false;
			worker = new Thread(this);
			worker.start();
		}
	}

	public void run() {
		BattleCanvas game = midlet.game;
		String url = client.buildUrl(client.host);
		// Only the post that sends the game carries it.
		params.remove("Data");
		if (midlet.connectMode == 0) {
			say("Connecting...");
			String reply = client.post(params, url);
			if (reply == null) {
				fail();
				return;
			}
			game.clearBoard();
			if (reply.length() > 0) {
				load(reply);
				// A finished game on the server makes way for a new one.
				if (game.over())
					game.clearBoard();
			}
			game.player = game.turn;
			showBattle();
		} else if (game.over()) {
			// The last shot was sent: the sender goes to the stats.
			game.end();
		} else {
			say("Waiting for opponent...");
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				String reply = client.post(params, url);
				if (reply == null) {
					fail();
					return;
				}
				if (turnOf(reply) == game.player) {
					load(reply);
					if (game.over())
						game.end();
					else
						showBattle();
					return;
				}
			}
		}
	}

	/** The turn in a game as the server sends it; -1 when it holds no game. */
	static int turnOf(String data) {
		int c = data.indexOf('c');
		int d = data.indexOf('d');
		return c < 0 || d < c ? -1 : Integer.parseInt(data.substring(c + 1, d));
	}

	/** Takes over a game received: cells, placements and turn. */
	void load(String data) {
		BattleCanvas game = midlet.game;
		int[] before = game.cells;
		int[] cells = new int[100];
		int at = 1;
		for (int i = 0; i < 100; i++) {
			int end = data.indexOf(':', at);
			cells[i] = Integer.parseInt(data.substring(at, end));
			at = end + 1;
		}
		game.cells = cells;
		game.ships.removeAllElements();
		String ships = data.substring(data.indexOf('b') + 1, data.indexOf('c'));
		for (int end; (end = ships.indexOf(';')) != -1; ships = ships.substring(end + 1))
			game.ships.addElement(ships.substring(0, end + 1));
		game.placements = game.ships.elements();
		game.turn = turnOf(data);
		for (int i = 0; i < 100; i++)
			if (BattleCanvas.square(cells, game.player, i) > 1
					&& BattleCanvas.square(before, game.player, i) < 2)
				game.firedAt(i);
	}

	private void showBattle() {
		BattleCanvas game = midlet.game;
		game.inProgress = false;
		game.initialize();
		game.reset();
		midlet.navigation.screen = 1;
		midlet.display.setCurrent(game);
	}

	private void say(String text) {
		message = text;
		repaint();
	}

	private void fail() {
		failed = true;
		say("Connection failed");
	}

	protected void keyPressed(int keyCode) {
		if (failed && (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE))
			midlet.showMenu(2);
	}

	protected void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		TextRenderer.drawText(g, message, getWidth() / 2, getHeight() / 2 - 12, 20,
				TextRenderer.NORMAL);
		if (failed)
			TextRenderer.drawText(g, "FIRE: menu", getWidth() / 2, getHeight() / 2 + 4, 20,
					TextRenderer.SELECTED);
	}
}
