/*
 * Drives each MIDlet in turn through a single player battle with emulated keys. It checks fleet
 * placement, shot counting, the pause menu, the stats screen and the records kept in RMS. Each
 * test starts at the main menu on an empty record store and destroys the MIDlet afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** A single player battle in both MIDlets, from the battle list to the stats and the records. */
@RunWith(Parameterized.class)
public class BattleTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> midlets() {
		return Emulator.midlets();
	}

	private final String midlet;
	private Ship160 ship;
	private BattleCanvas game;

	public BattleTest(String midlet) {
		this.midlet = midlet;
	}

	@Before
	public void start() throws Exception {
		ship = Emulator.start(midlet);
		game = ship.game;
		Emulator.toMainMenu(ship);
	}

	@After
	public void stop() throws Exception {
		Emulator.stop();
	}

	@Test
	public void theChosenBattleOpensWithItsNameAndTheFleetIsPlacedByKeys() throws Exception {
		Emulator.press(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
		Emulator.waitFor(() -> Emulator.current() == game);
		String screen = Emulator.screen();
		assertTrue(screen, screen.contains("Battle of Midway") && screen.contains("Place ship of 5"));
		// In single player, clearBoard has already placed the computer's fleet as player 1: 17
		// ship squares.
		assertEquals(BattleCanvas.FLEET_SQUARES, game.count(1, 1));

		// The cursor starts in the centre; the ship of 5 runs off the board from column 9.
		Emulator.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
		// Across from column 9, the ship of 5 would reach column 13, so fits fails and nothing is
		// placed.
		assertEquals(0, game.placed(0));
		// Key 0 turns the direction to down, so from (9, 4) the ship covers rows 4 to 8 of column
		// 9.
		Emulator.press('0', Emulator.FIRE);
		assertEquals(1, game.placed(0));
		for (int y = 4; y < 9; y++)
			assertEquals(1, BattleCanvas.square(game.cells, 0, y * 10 + 9));
		// Over the placed ship, the next one is refused; moved left with 4 it fits.
		Emulator.press(Emulator.FIRE);
		assertEquals(1, game.placed(0));
		// Key 4 moves to column 8 and key 2 up to row 3, where the ship of 4 going down covers
		// rows 3 to 6.
		Emulator.press('4', '2', Emulator.FIRE);
		assertEquals(2, game.placed(0));
		assertEquals(1, BattleCanvas.square(game.cells, 0, 3 * 10 + 8));
		assertTrue(Emulator.screen().contains("Place ship of 3"));
	}

	@Test
	public void eachShotIsAnsweredByTheComputerAndCountedOnce() throws Exception {
		Emulator.startSingleBattle(ship);
		Emulator.placeFleet(ship);
		// With all five ships placed, each ocean still shows 17 unhit ship squares.
		assertTrue(Emulator.screen().contains("You 17  Enemy 17"));
		Emulator.press(Emulator.FIRE);
		assertEquals(1, game.shotsFired);
		// The computer's answer marks player 0's ocean with a miss (2) or a hit (3).
		assertEquals(1, game.count(0, 2) + game.count(0, 3));
		// The same square again takes no shot, and the computer does not fire either.
		Emulator.press(Emulator.FIRE);
		assertEquals(1, game.shotsFired);
		assertEquals(1, game.count(0, 2) + game.count(0, 3));
		assertTrue(Emulator.screen().contains("Enemy: "));
	}

	@Test
	public void pauseMenuContinuesStartsAgainOrLeaves() throws Exception {
		Emulator.startSingleBattle(ship);
		Emulator.placeFleet(ship);
		Emulator.press(Emulator.FIRE);
		int[] board = game.cells.clone();
		// '*' works like the left soft key: it marks the battle in progress and opens menu state
		// 3.
		Emulator.press('*');
		Emulator.waitForState(ship, 3);
		assertTrue(Emulator.screen().contains("Continue Game"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(() -> Emulator.current() == game);
		assertSame(game, Emulator.current());
		assertTrue(Arrays.equals(board, game.cells));

		Emulator.press(Emulator.SOFT_LEFT, Emulator.DOWN, Emulator.FIRE);
		Emulator.waitForState(ship, 10);
		assertFalse(game.inProgress);
		Emulator.press(Emulator.DOWN, Emulator.FIRE, Emulator.FIRE);
		Emulator.waitFor(() -> Emulator.current() == game);
		// A new battle empties the ship list, so player 0 has placed nothing.
		assertEquals(0, game.placed(0));

		Emulator.press('*', Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		Emulator.waitForState(ship, 2);
	}

	@Test
	public void sinkingTheFleetShowsStatsRankAndNoKeepsTheScoreAfterARestart() throws Exception {
		// These seeded scores make the won battle's 270 land third and push 10 out.
		ship.records.topScores = new int[] { 900, 500, 100, 50, 10 };
		Emulator.startSingleBattle(ship);
		Emulator.placeFleet(ship);
		Emulator.sinkOpponent(ship);
		assertTrue(game.finished);
		Emulator.waitForState(ship, 25);
		String stats = Emulator.screen();
		// sinkOpponent fires only at ship squares, so 17 shots make 17 hits and 100 percent
		// accuracy.
		assertTrue(stats, stats.contains("Shots fired: \n17\n") && stats.contains("Accuracy %: \n100\n"));
		// 270 is 17 hits at 10 points each plus 100 for hitting the last fleet square.
		assertTrue(stats, stats.contains("battles won: \n1\n") && stats.contains("Score: \n270\n"));
		// Ship240 shows the rank on the stats screen, Ship160 on a screen of its own.
		if (!stats.contains("RANK: Chief Petty")) {
			Emulator.press(Emulator.FIRE);
			assertTrue(Emulator.screenWith("RANK: Chief Petty").contains("RANK: Chief Petty"));
		}
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(ship, 29);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForState(ship, 2);

		Emulator.stop();
		ship = Emulator.restart(midlet);
		// Restarting on the same record store reads back what was saved, with 270 now third.
		assertTrue(Arrays.equals(new int[] { 900, 500, 270, 100, 50 }, ship.records.topScores));
		assertEquals(1, ship.records.battles);
		assertEquals(1, ship.records.battlesWon);
		// rank is min(battlesWon, 8), so one win gives rank 1.
		assertEquals(1, ship.records.rank);
	}

	@Test
	public void aScoreThatBeatsNoneOfTheTopFiveIsNotKept() throws Exception {
		// Every entry exceeds the 270 this battle scores, so there is no place for it.
		ship.records.topScores = new int[] { 900, 800, 700, 600, 500 };
		Emulator.toSubmitPrompt(ship);
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitForState(ship, 2);
		assertTrue(Arrays.equals(new int[] { 900, 800, 700, 600, 500 }, ship.records.topScores));
	}
}
