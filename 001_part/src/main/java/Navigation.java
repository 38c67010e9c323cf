/**
 * Which screen the MIDlet shows, so that it can bring the same one back after a pause:
 * 0 the menu canvas, 1 the battle, 3 the score submitter, 4 the network screen.
 */
final class Navigation {

	int screen;
}
