import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

/** The naval battle for 240x320 screens: Ship160 with GameCanvas as its menu. */
public class Ship240 extends Ship160 {

	GameCanvas scoreScreen;

	public Ship240() {
		host = "www.seaworks.example";
	}

	Canvas createMenu() {
		return scoreScreen = new GameCanvas(this);
	}

	void setMenuState(int state) {
		scoreScreen.state = state;
	}

	void resumeMenu() {
		scoreScreen.refresh();
	}

	Player music() {
		return scoreScreen.player;
	}

	String battleName() {
		return scoreScreen.battleNames[scoreScreen.battleIndex];
	}
}
