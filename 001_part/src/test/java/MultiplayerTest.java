/*
 * Plays multiplayer battles in each MIDlet through a game relay reached with the ship's own
 * network client, while the test acts as the other handset. A game travels as one string: "a", the
 * 100 cell values each followed by ':', "b", the placements, "c", the turn and "d". Data builds
 * that string, cells parses its cell part back, and relay posts a game or, given null, fetches the
 * stored one. A ship square adds 1 to a cell for owner 0 and 10 for owner 1, and the tests add 2
 * or 20 on top to mark a hit on that owner's square.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import com.sun.net.httpserver.HttpServer;

/**
 * Multiplayer in both MIDlets through the game relay of the backend stand-in. The test plays the
 * other handset: it reads the game from the relay and posts its moves there.
 */
@RunWith(Parameterized.class)
public class MultiplayerTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> midlets() {
		return Emulator.midlets();
	}

	private final String midlet;
	private HttpServer backend;
	private Ship160 ship;
	private BattleCanvas game;

	public MultiplayerTest(String midlet) {
		this.midlet = midlet;
	}

	@Before
	public void start() throws Exception {
		// The relay server is started before the ship, and every test opens in the main menu with
		// game holding the ship's canvas.
		backend = Emulator.backend();
		ship = Emulator.start(midlet);
		game = ship.game;
		Emulator.toMainMenu(ship);
	}

	@After
	public void stop() throws Exception {
		Emulator.stop();
		backend.stop(0);
	}

	/** The other handset's fleet across rows 1, 3, 5, 7 and 9; returns its placements. */
	private static String placeOther(int[] cells, int owner) {
		String placements = "";
		for (int k = 0; k < 5; k++) {
			// Ship k fills row 2k+1 from column 0. For k = 0 and owner 1, cells 10 to 14 gain 10
			// each and the placement is "1,0,1,5,0;", which is the same string the load test
			// expects back.
			for (int x = 0; x < BattleCanvas.FLEET[k]; x++)
				cells[(2 * k + 1) * 10 + x] += owner == 0 ? 1 : 10;
			placements += owner + ",0," + (2 * k + 1) + "," + BattleCanvas.FLEET[k] + ",0;";
		}
		return placements;
	}

	private static String data(int[] cells, String placements, int turn) {
		StringBuilder data = new StringBuilder("a");
		for (int i = 0; i < 100; i++)
			data.append(cells[i]).append(':');
		return data.append('b').append(placements).append('c').append(turn).append('d').toString();
	}

	private static int[] cells(String data) {
		// Skipping the leading "a" and stopping at the first "b" keeps only the cell values, so
		// the placements and turn are left out.
		String[] values = data.substring(1, data.indexOf('b')).split(":");
		int[] cells = new int[100];
		for (int i = 0; i < 100; i++)
			cells[i] = Integer.parseInt(values[i]);
		return cells;
	}

	private String relay(String data) {
		Hashtable params = new Hashtable();
		if (data != null)
			params.put("Data", data);
		// The post goes through the ship's own client to the URL built from ship.host. With no
		// Data parameter, the tests read the answer as the game the relay holds.
		return ship.network.client.post(params, ship.network.client.buildUrl(ship.host));
	}

	private void multiplayer() throws InterruptedException {
		Emulator.press(Emulator.FIRE);
		// From the main menu, FIRE opens state 10, and FIRE there must make the battle canvas
		// current.
		Emulator.waitForState(ship, 10);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(() -> Emulator.current() == game);
		assertSame(game, Emulator.current());
	}

	/** Places the fleet, and on the hand-over screen FIRE sends it. */
	private void placeAndSend() throws InterruptedException {
		Emulator.placeFleet(ship);
		sendMove();
	}

	private void sendMove() throws InterruptedException {
		// State 18 is the hand-over screen, and FIRE there must make the network screen current.
		Emulator.waitForState(ship, 18);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(() -> Emulator.current() == ship.network);
		assertSame(ship.network, Emulator.current());
	}

	@Test
	public void firstHandsetStartsANewGameAsPlayer0AndSendsItsFleet() throws Exception {
		multiplayer();
		assertEquals(0, game.player);
		assertTrue(Emulator.screen().contains("Multiplayer"));
		placeAndSend();
		// A repaint of the menu before the network screen shows sends nothing again.
		Emulator.paintMenu(ship);
		assertTrue(Emulator.screenWith("Waiting").contains("Waiting for opponent"));
		String sent = relay(null);
		// After sending its fleet as player 0 the handset passes the turn to 1. The whole relay
		// string must equal what data builds from the canvas cells and the sent placements, so it
		// carries no other field.
		assertEquals(1, NetworkScreen.turnOf(sent));
		assertEquals(BattleCanvas.FLEET_SQUARES, game.count(0, 1));
		assertEquals(data(game.cells, sent.substring(sent.indexOf('b') + 1, sent.indexOf('c')), 1), sent);
		assertEquals(5, sent.split(";").length - 1);
	}

	@Test
	public void secondHandsetJoinsAsPlayer1AndTheTurnsAlternateOneShotEach() throws Exception {
		int[] cells = new int[100];
		// The relay already holds player 0's fleet with turn 1, so joining loads that game and
		// this handset becomes player 1.
		String theirs = placeOther(cells, 0);
		relay(data(cells, theirs, 1));
		multiplayer();
		assertEquals(1, game.player);
		assertEquals(BattleCanvas.FLEET_SQUARES, game.count(0, 1));
		assertTrue(Emulator.screen().contains("Place ship of 5"));
		placeAndSend();
		String sent = relay(null);
		assertEquals(0, NetworkScreen.turnOf(sent));
		// Ten placements means this fleet was appended after the five received, and the turn goes
		// back to 0.
		assertEquals(10, sent.split(";").length - 1);

		// The other handset hits square A1 of this one's fleet and hands the turn back.
		cells = cells(sent);
		cells[0] += 20;
		relay(data(cells, sent.substring(sent.indexOf('b') + 1, sent.indexOf('c')), 1));
		Emulator.waitFor(() -> Emulator.current() == game);
		assertSame(game, Emulator.current());
		String screen = Emulator.screen();
		assertTrue(screen, screen.contains("You 16  Enemy 17") && screen.contains("Enemy: A1 hit"));
		Emulator.press(Emulator.FIRE);
		// One FIRE is exactly one shot, after which the move goes out and the turn returns to 0.
		assertEquals(1, game.shotsFired);
		sendMove();
		sent = relay(null);
		assertEquals(0, NetworkScreen.turnOf(sent));
		assertEquals(2, BattleCanvas.square(cells(sent), 0, 44));
	}

	@Test
	public void whenAFleetIsAllHitBothHandsetsEndTheBattle() throws Exception {
		multiplayer();
		placeAndSend();
		// The other handset places its fleet, all hit but square A2.
		String sent = relay(null);
		int[] cells = cells(sent);
		String placements = sent.substring(sent.indexOf('b') + 1, sent.indexOf('c')) + placeOther(cells, 1);
		// Starting at 11 skips cell 10, which is A2 (column 0, row 1) of owner 1's row-1 ship.
		// Every other owner-1 ship square gets +20, so the shot at cursor (0,1) is the last one
		// needed.
		for (int i = 11; i < 100; i++)
			if (cells[i] / 10 == 1)
				cells[i] += 20;
		relay(data(cells, placements, 0));
		Emulator.waitFor(() -> Emulator.current() == game);
		game.cursorX = 0;
		game.cursorY = 1;
		Emulator.press(Emulator.FIRE);
		assertEquals(110, game.score);
		Emulator.waitForState(ship, 18);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(ship, 25);
		// The relay copy shows cell 10 as a hit for owner 1, which is ship 1 plus hit 2 in that
		// owner's digit, giving 3.
		assertEquals(3, BattleCanvas.square(cells(relay(null)), 1, 10));
		assertEquals(1, ship.records.battlesWon);
	}

	@Test
	public void aHandsetWhoseFleetIsAllHitLosesWhenTheGameComesBack() throws Exception {
		multiplayer();
		placeAndSend();
		String sent = relay(null);
		int[] cells = cells(sent);
		String placements = sent.substring(sent.indexOf('b') + 1, sent.indexOf('c')) + placeOther(cells, 1);
		// Every square of this handset's fleet, which is owner 0 here, becomes 3. The fleet is
		// therefore all hit when the game arrives, and the ship must reach state 25 as a loss
		// without making a move.
		for (int i = 0; i < 100; i++)
			if (cells[i] % 10 == 1)
				cells[i] += 2;
		relay(data(cells, placements, 0));
		Emulator.waitForState(ship, 25);
		assertTrue(game.finished);
		assertEquals(1, ship.records.battles);
		assertEquals(0, ship.records.battlesWon);
	}

	@Test
	public void withTheServerStoppedTheNetworkScreenSaysSoAndFireReturnsToTheMenu() throws Exception {
		// With the relay down, the network screen reports the failure, and FIRE leads to state 2
		// instead of the game.
		backend.stop(0);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(ship, 10);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(() -> Emulator.current() == ship.network);
		assertTrue(Emulator.screenWith("Connection failed").contains("Connection failed"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(ship, 2);
	}

	@Test
	public void aReceivedGameIsLoadedWithItsCellsPlacementsAndTurn() throws Exception {
		int[] cells = new int[100];
		String placements = placeOther(cells, 1);
		cells[99] = 3;
		// Load is called directly, without the relay, and must copy the cells, the turn and all
		// five placements into the canvas. turnOf gives -1 for an empty string.
		ship.network.load(data(cells, placements, 1));
		assertTrue(Arrays.equals(cells, game.cells));
		assertEquals(1, game.turn);
		assertEquals(5, game.placed(1));
		assertEquals("1,0,1,5,0;", game.placements.nextElement());
		assertEquals(-1, NetworkScreen.turnOf(""));
	}
}
