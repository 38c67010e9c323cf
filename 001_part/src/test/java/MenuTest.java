/*
 * Runs every menu test once per MIDlet listed by Emulator.midlets, starting a fresh ship before
 * each test and stopping the emulator after it. Each test works the ship only through key presses.
 * It then checks the result by waiting on the ship's state number, reading the painted screen text
 * or comparing the current displayable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.microemu.MIDletBridge;

/** The menus of both MIDlets, driven by their keys. */
@RunWith(Parameterized.class)
public class MenuTest {

	/**
	 * The {0} pattern labels each run with the MIDlet string, which JUnit also passes to the
	 * constructor.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> midlets() {
		return Emulator.midlets();
	}

	private final String midlet;
	private Ship160 ship;

	public MenuTest(String midlet) {
		this.midlet = midlet;
	}

	@Before
	public void start() throws Exception {
		ship = Emulator.start(midlet);
	}

	@After
	public void stop() throws Exception {
		Emulator.stop();
	}

	@Test
	public void splashBarFillsThenTitleThenFireOpensMainMenu() throws Exception {
		// Before any key is pressed the ship reports state 0, and toMainMenu must then reach a
		// screen offering "Start Game".
		assertEquals(0, Emulator.state(ship));
		Emulator.toMainMenu(ship);
		assertTrue(Emulator.screen().contains("Start Game"));
	}

	@Test
	public void mainMenuWrapsBothWaysAndOpensTheEntries() throws Exception {
		Emulator.toMainMenu(ship);
		// UP twice from where the menu opens must reach the entry for state 15, and DOWN twice
		// from state 2 the entry for state 10, so the cursor moves and lands in both directions.
		Emulator.press(Emulator.UP, Emulator.UP, Emulator.FIRE);
		Emulator.waitForState(ship, 15);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(ship, 2);
		Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		Emulator.waitForState(ship, 10);
	}

	@Test
	public void instructionsAndAboutShowTheirTextAndFireGoesBack() throws Exception {
		Emulator.toMainMenu(ship);
		Emulator.press(Emulator.DOWN, Emulator.FIRE);
		// One DOWN from the opening entry shows the instruction text, and FIRE on that text must
		// lead back to state 2.
		assertTrue(Emulator.screen().contains("Press 0 to rotate and"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(ship, 2);
		Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		assertTrue(Emulator.screen().contains("Get Hooked!"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(ship, 2);
	}

	@Test
	public void soundEntryTurnsTheMusicOffAndOn() throws Exception {
		Emulator.toMainMenu(ship);
		Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		// FIRE on the sound entry flips its label from ON to OFF, and a second FIRE on the same
		// screen flips it back.
		assertTrue(Emulator.screenWith("Sound OFF").contains("Sound OFF"));
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.screenWith("Sound ON").contains("Sound ON"));
	}

	@Test
	public void topScoreShowsTheFiveStoredScores() throws Exception {
		// The scores are saved and the MIDlet restarted, so the top-score screen shows what was
		// read back from the record store rather than the values still in memory.
		ship.records.topScores = new int[] { 510, 420, 330, 240, 150 };
		ship.records.save();
		Emulator.stop();
		ship = Emulator.restart(midlet);
		Emulator.toMainMenu(ship);
		Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		String screen = Emulator.screenWith("150");
		// Each score must end a line, so "150" cannot pass by matching inside a longer number.
		for (String score : new String[] { "510", "420", "330", "240", "150" })
			assertTrue(screen, screen.contains(score + "\n"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Emulator.toMainMenu(ship);
		assertSame(ship, MIDletBridge.getCurrentMIDlet());
		Emulator.press(Emulator.UP, Emulator.FIRE);
		// Choosing the exit entry must end the MIDlet, so the bridge stops returning this ship as
		// the current one.
		Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != ship);
		assertNotSame(ship, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void afterAPauseTheSameScreenComesBack() throws Exception {
		Emulator.toMainMenu(ship);
		Emulator.press(Emulator.DOWN, Emulator.FIRE);
		Emulator.waitForState(ship, 11);
		// A pause and restart on the state-11 screen must keep the menu displayable current and
		// the state at 11.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Emulator.settle();
		assertSame(ship.menu, Emulator.current());
		assertEquals(11, Emulator.state(ship));

		Emulator.press(Emulator.FIRE, Emulator.UP);
		Emulator.startSingleBattle(ship);
		// The menu is made current during this pause, yet startApp must still bring the battle
		// canvas back, so resuming restores the game rather than the last displayable shown.
		MIDletBridge.getMIDletAccess().pauseApp();
		Emulator.display().setCurrent(ship.menu);
		MIDletBridge.getMIDletAccess().startApp();
		Emulator.waitFor(() -> Emulator.current() == ship.game);
		assertSame(ship.game, Emulator.current());
	}
}
