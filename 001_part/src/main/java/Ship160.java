import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The naval battle for 128x160 screens, with MainCanvas as its menu. It creates the screens that
 * the menu hands over to and repaints the menu canvas on a timer while it is shown, since the
 * menu canvas moves on only inside paint.
 */
public class Ship160 extends MIDlet {

	Display display;
	Navigation navigation;
	Records records;
	UserForm userForm;
	BattleCanvas game;
	NetworkScreen network;
	ScoreSubmitter scoreSubmitter;
	MainCanvas menuCanvas;
	/** Multiplayer: 0 joins a game, 1 waits for the game sent to come back. */
	int connectMode;
	/** Host of the scoreboard and the game server. */
	String host = "www.pufferworks.example";
	Canvas menu;
	private Timer timer;

	protected void startApp() {
		if (display == null) {
			display = Display.getDisplay(this);
			navigation = new Navigation();
			records = new Records();
			userForm = new UserForm(this);
			game = new BattleCanvas(this);
			network = new NetworkScreen(this);
			scoreSubmitter = new ScoreSubmitter(this);
			menu = createMenu();
			menu.setFullScreenMode(true);
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					if (display.getCurrent() == menu)
						menu.repaint();
				}
			}, 100, 100);
		}
		switch (navigation.screen) {
		case 1:
			display.setCurrent(game);
			break;
		case 3:
			display.setCurrent(scoreSubmitter);
			break;
		case 4:
			display.setCurrent(network);
			break;
		default:
			display.setCurrent(menu);
		}
		resumeMenu();
	}

	protected void pauseApp() {
		stopMusic();
	}

	protected void destroyApp(boolean unconditional) {
		stopMusic();
		if (timer != null)
			timer.cancel();
	}

	private void stopMusic() {
		try {
			music().stop();
		} catch (Exception e) {
		}
	}

	/** Shows the menu canvas in the given state. */
	void showMenu(int state) {
		setMenuState(state);
		navigation.screen = 0;
		display.setCurrent(menu);
		resumeMenu();
	}

	Canvas createMenu() {
		return menuCanvas = new MainCanvas(this);
	}

	void setMenuState(int state) {
		// The images may have been freed when the battle started.
		menuCanvas.setImage();
		menuCanvas.state = state;
	}

	void resumeMenu() {
		menuCanvas.resume();
	}

	Player music() {
		return menuCanvas.player;
	}

	/** The battle chosen on the battle list. */
	String battleName() {
		return menuCanvas.battle[menuCanvas.select_battle];
	}
}
