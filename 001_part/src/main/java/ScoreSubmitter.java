/*
 * Sends a score by posting an empty form to a URL whose query carries the name and details, on a
 * thread of its own. It then shows the reply as the global position, or a failure; FIRE returns to
 * menu state 2.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Sends a battle's score to the scoreboard server and shows the player's global position. */
final class ScoreSubmitter extends Canvas implements Runnable {

	private final Ship160 midlet;
	private String url;
	private String message = "";

	ScoreSubmitter(Ship160 midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	/** details: the submission's query text after the name (email, country, score). */
	void submit(String details, String name) {
		// details is appended straight after the encoded name, so it must begin with '&'.
		url = "http://" + midlet.network.client.host + "/backend/submitscore.asp?game=BattleShip&name="
				+ GameCanvas.encodeParam(name) + details;
		message = "Submitting score...";
		// The post runs off the event thread, and the message stays shown until run replaces it.
		new Thread(this).start();
	}

	public void run() {
		// post gives null on an IOException or a status other than OK.
		String reply = midlet.network.client.post(new Hashtable(), url);
		message = reply == null ? "Submission failed" : "Global position: " + reply;
		repaint();
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE)
			midlet.showMenu(2);
	}

	protected void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		TextRenderer.drawText(g, message, getWidth() / 2, getHeight() / 2 - 12, 20,
				TextRenderer.NORMAL);
		TextRenderer.drawText(g, "FIRE: menu", getWidth() / 2, getHeight() / 2 + 4, 20,
				TextRenderer.SELECTED);
	}
}
