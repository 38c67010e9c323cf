import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import stubs.BackendServer;

/**
 * Runs a MIDlet in MicroEmulator without a window, as the README's commands run it with one.
 * Keys go in through the emulator's display, and the screen is read as the text it draws.
 */
final class Emulator {

	static final int FIRE = -5;
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;

	/** The tests of jobs run in both MIDlets. */
	static Collection<Object[]> midlets() {
		return Arrays.asList(new Object[][] { { "Ship160" }, { "Ship240" } });
	}

	/** Starts the backend stand-in and points the JVM's proxy setting at it. */
	static HttpServer backend() throws IOException {
		HttpServer backend = BackendServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.getAddress().getPort()));
		return backend;
	}

	/** Starts the MIDlet on an empty record store. */
	static Ship160 start(String midlet) throws Exception {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		return restart(midlet);
	}

	/** Starts the MIDlet on the records that the last one left. */
	static Ship160 restart(String midlet) throws Exception {
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", midlet });
		Ship160 ship = (Ship160) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> current() != null);
		return ship;
	}

	static void stop() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
		MIDletBridge.notifyDestroyed();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			display().keyPressed(key);
			settle();
		}
	}

	/** Waits until the events queued so far have been handled. */
	static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(done::countDown);
		done.await(5, TimeUnit.SECONDS);
	}

	/** Paints the current screen once and returns the text it drew. */
	static String screen() throws InterruptedException {
		Text text = new Text();
		display().paint(text);
		settle();
		return text.drawn.toString();
	}

	/** Paints the current screen until it draws the given text. */
	static String screenWith(String expected) throws InterruptedException {
		String drawn = "";
		for (int i = 0; i < 50 && !drawn.contains(expected); i++) {
			Thread.sleep(20);
			drawn = screen();
		}
		return drawn;
	}

	/** Paints the menu canvas once, shown or not, as a repaint does; a failure in paint is thrown. */
	static String paintMenu(Ship160 ship) {
		Text text = new Text();
		if (ship instanceof Ship240)
			((Ship240) ship).scoreScreen.paint(text);
		else
			ship.menuCanvas.paint(text);
		return text.drawn.toString();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
	}

	/** The state of the MIDlet's menu canvas. */
	static int state(Ship160 ship) {
		return ship instanceof Ship240 ? ((Ship240) ship).scoreScreen.state : ship.menuCanvas.state;
	}

	/** Waits until the menu canvas is shown in the given state. */
	static void waitForState(Ship160 ship, int state) throws InterruptedException {
		waitFor(() -> state(ship) == state && current() == ship.menu);
		assertEquals(state, state(ship));
	}

	/** From the splash to the main menu. */
	static void toMainMenu(Ship160 ship) throws InterruptedException {
		waitForState(ship, 1);
		press(FIRE);
		waitForState(ship, 2);
	}

	/** From the main menu, with Start Game chosen, to a single player battle. */
	static void startSingleBattle(Ship160 ship) throws InterruptedException {
		press(FIRE);
		waitForState(ship, 10);
		press(DOWN, FIRE);
		waitForState(ship, 31);
		press(FIRE);
		waitFor(() -> current() == ship.game);
	}

	/** Places the fleet across rows 0, 2, 4, 6 and 8 from the left edge. */
	static void placeFleet(Ship160 ship) throws InterruptedException {
		ship.game.direction = 0;
		for (int row = 0; row < 10; row += 2) {
			ship.game.cursorX = 0;
			ship.game.cursorY = row;
			press(FIRE);
		}
	}

	/** Fires at the opponent's ships until the last one is hit. */
	static void sinkOpponent(Ship160 ship) throws InterruptedException {
		BattleCanvas game = ship.game;
		for (int i = 0; i < 100; i++) {
			if (BattleCanvas.square(game.cells, 1 - game.player, i) == 1) {
				game.cursorX = i % 10;
				game.cursorY = i / 10;
				press(FIRE);
			}
		}
	}

	/** From the main menu through a won single player battle to the submit prompt. */
	static void toSubmitPrompt(Ship160 ship) throws InterruptedException {
		startSingleBattle(ship);
		placeFleet(ship);
		sinkOpponent(ship);
		waitForState(ship, 25);
		press(FIRE);
		// Ship160 shows the rank on a screen of its own.
		if (state(ship) == 26)
			press(FIRE);
		waitForState(ship, 29);
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		file.delete();
	}

	/** Graphics that keeps the text drawn, one line a string, but not the black glow behind it. */
	static final class Text extends Graphics {
		final StringBuilder drawn = new StringBuilder();
		private Font font = Font.getDefaultFont();
		private int color;

		public void drawString(String s, int x, int y, int anchor) {
			if (color != 0)
				drawn.append(s).append('\n');
		}

		public void setColor(int rgb) {
			color = rgb;
		}

		public void setColor(int r, int g, int b) {
			color = (r << 16) | (g << 8) | b;
		}

		public void setFont(Font font) {
			this.font = font;
		}

		public Font getFont() {
			return font;
		}

		public void fillRect(int x, int y, int w, int h) {
		}

		public void drawRect(int x, int y, int w, int h) {
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
		}

		public void drawImage(Image img, int x, int y, int anchor) {
			if (img == null)
				throw new NullPointerException("image not loaded");
		}
	}
}
