/*
 * Tests online scores in each MIDlet against a local HTTP server. Setup stores user info in the
 * ship's records and restarts, so the form fields come from storage. The submitted method posts
 * scores straight to the server's submitscore path to seed the global table. The tests then drive
 * the submit prompt, the user form, the country picker and the scorecard by keys and state
 * numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import com.sun.net.httpserver.HttpServer;

/** Scores online in both MIDlets, against the backend stand-in reached through the proxy setting. */
@RunWith(Parameterized.class)
public class OnlineTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> midlets() {
		return Emulator.midlets();
	}

	private final String midlet;
	private HttpServer backend;
	private Ship160 ship;

	public OnlineTest(String midlet) {
		this.midlet = midlet;
	}

	@Before
	public void start() throws Exception {
		backend = Emulator.backend();
		ship = Emulator.start(midlet);
		// The info is saved before the restart, so the form later reads it back from the record
		// store. Its fields are separated and ended by "::".
		ship.records.userInfo = "Ann Lee::ann@mail.example::France::";
		ship.records.save();
		Emulator.stop();
		ship = Emulator.restart(midlet);
		Emulator.toMainMenu(ship);
	}

	@After
	public void stop() throws Exception {
		Emulator.stop();
		backend.stop(0);
	}

	private void submitted(String name, int score) throws Exception {
		// The name is encoded with GameCanvas.encodeParam, the same call the MIDlet uses, and
		// reading one byte waits until the server has answered.
		try (InputStream in = new URL("http://" + ship.host + "/backend/submitscore.asp?game=BattleShip&name="
				+ GameCanvas.encodeParam(name) + "&email=x&country=y&score=" + score).openStream()) {
			in.read();
		}
	}

	@Test
	public void yesSubmitsTheScoreWithNameEmailAndCountryAndShowsThePosition() throws Exception {
		submitted("Bob", 500);
		Emulator.toSubmitPrompt(ship);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitFor(() -> Emulator.current() == ship.userForm);
		assertEquals("Ann Lee", ship.userForm.nameField.getString());
		assertEquals("ann@mail.example", ship.userForm.emailField.getString());
		// The name is changed before OK so the test can check that the edited value, not the
		// stored one, is saved.
		ship.userForm.nameField.setString("Zoë Ann");
		Emulator.display().commandAction(ship.userForm.ok, ship.userForm);
		Emulator.waitForState(ship, 60);
		assertTrue(Emulator.screen().contains("Algeria"));
		// Letters and countries wrap: left from a is z, up from Zambia is "other".
		Emulator.press(Emulator.LEFT);
		assertTrue(Emulator.screen().contains("Zimbabwe"));
		Emulator.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.UP, Emulator.UP);
		String screen = Emulator.screen();
		assertTrue(screen, screen.contains("Bulgaria"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(() -> Emulator.current() == ship.scoreSubmitter);
		assertTrue(Emulator.screenWith("Global position: 2").contains("Global position: 2"));
		// On acceptance the stored user info is replaced with the edited name and the chosen
		// country. The details string carries the encoded email, with '@' sent as %40, plus the
		// country and the score.
		assertEquals("Zoë Ann::ann@mail.example::Bulgaria::", ship.records.userInfo);
		assertEquals(270, ship.records.topScores[0]);
		assertEquals("&email=ann%40mail.example&country=Bulgaria&score=270", ship.userForm.details);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(ship, 2);

		Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		Emulator.waitForState(ship, 14);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForState(ship, 28);
		screen = Emulator.screen();
		// The seeded 500 must rank first and this submission second, each entry shown as "rank.
		// name score" on its own line.
		assertTrue(screen, screen.contains("1. Bob 500\n2. Zoë Ann 270\n-\n"));
	}

	@Test
	public void globalScorecardListsTheTenBestAndScrolls() throws Exception {
		// Eleven scores from 10 to 110 are seeded, while the card lists ten, so the test expects
		// 110 down to 20.
		for (int i = 1; i <= 11; i++)
			submitted("Player " + i, i * 10);
		Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		Emulator.waitForState(ship, 14);
		// SOFT_RIGHT goes back to state 2 and FIRE reopens state 14, so the scorecard is fetched
		// on a second visit.
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForState(ship, 2);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(ship, 14);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForState(ship, 28);
		String screen = Emulator.screen();
		assertTrue(screen, screen.contains("1. Player 11 110\n2. Player 10 100\n"));
		// Nine DOWNs scroll far enough that rows 6 and 10 appear on screen together.
		for (int i = 0; i < 9; i++)
			Emulator.press(Emulator.DOWN);
		screen = Emulator.screen();
		assertTrue(screen, screen.contains("6. Player 6 60\n") && screen.contains("10. Player 2 20\n"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(ship, 2);
	}

	@Test
	public void theScorecardIsFetchedWhileTheKeysGoOnAndShowsAShortList() throws Exception {
		// In place of the backend, a server that answers two entries once the test lets it.
		CountDownLatch answer = new CountDownLatch(1);
		backend.stop(0);
		// Port 0 lets the system pick a free port, which is then put into http.proxyPort so the
		// MIDlet's requests reach this server.
		backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		backend.createContext("/", exchange -> {
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// Entries are separated by "~~", and the test only requires the two entries to show as
			// separate lines.
			byte[] body = "1. Ann 90~~2. Bob 80~~{2".getBytes("ISO-8859-1");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		backend.start();
		System.setProperty("http.proxyPort", String.valueOf(backend.getAddress().getPort()));
		Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		Emulator.waitForState(ship, 14);
		long start = System.nanoTime();
		Emulator.press(Emulator.SOFT_LEFT);
		// SOFT_LEFT must return within two seconds while the server holds its answer for up to
		// ten, so the fetch cannot block key handling.
		assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
		answer.countDown();
		Emulator.waitForState(ship, 28);
		// The menu is repainted before the text is read, so the list that arrived after the key
		// press is on screen.
		String screen = Emulator.paintMenu(ship);
		assertTrue(screen, screen.contains("1. Ann 90\n2. Bob 80\n"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(ship, 2);
	}

	@Test
	public void backOnTheFormReturnsToTheMainMenu() throws Exception {
		Emulator.display().setCurrent(ship.userForm);
		Emulator.waitFor(() -> Emulator.current() == ship.userForm);
		// A new BACK command, not one held by the form, must still lead to state 2.
		Emulator.display().commandAction(new Command("Back", Command.BACK, 1), ship.userForm);
		Emulator.waitForState(ship, 2);
	}

	@Test
	public void withTheBackendStoppedContinueReturnsToTheMainMenu() throws Exception {
		// With no server the scorecard fetch fails, and SOFT_LEFT must bring the ship back to
		// state 2 with the menu displayable current.
		backend.stop(0);
		Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		Emulator.waitForState(ship, 14);
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForState(ship, 2);
		assertSame(ship.menu, Emulator.current());
	}
}
