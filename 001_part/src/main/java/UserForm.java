import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Asks for the player's name and email, filled from the stored profile. OK leads to the
 * country picker, Back to the main menu.
 */
final class UserForm extends Form implements CommandListener {

	private final Ship160 midlet;
	final TextField nameField;
	final TextField emailField;
	final Command ok = new Command("OK", Command.OK, 1);
	/** True when the score is to be sent once the country is chosen. */
	boolean submitScore;
	String name = "";
	String email = "";
	String country = "";
	/** The score submission's query text after the name. */
	String details = "";

	UserForm(Ship160 midlet) {
		super("Your details");
		this.midlet = midlet;
		// The profile is "name::email::country::".
		String[] profile = { "", "", "" };
		String info = midlet.records.userInfo;
		for (int i = 0, end; i < 3 && (end = info.indexOf("::")) != -1; i++, info = info.substring(end + 2))
			profile[i] = info.substring(0, end);
		name = profile[0];
		email = profile[1];
		country = profile[2];
		nameField = new TextField("Name", name, 20, TextField.ANY);
		emailField = new TextField("Email", email, 40, TextField.EMAILADDR);
		append(nameField);
		append(emailField);
		addCommand(ok);
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		midlet.showMenu(c == ok ? 60 : 2);
	}

	/** Takes the typed name and email and keeps the last battle's score among the top five. */
	void store() {
		name = nameField.getString();
		email = emailField.getString();
		int score = midlet.game.score;
		int[] top = midlet.records.topScores;
		for (int i = 0; i < top.length; i++) {
			if (score > top[i]) {
				System.arraycopy(top, i, top, i + 1, top.length - 1 - i);
				top[i] = score;
				break;
			}
		}
		details = "&email=" + GameCanvas.encodeParam(email) + "&country="
				+ GameCanvas.encodeParam(country) + "&score=" + score;
	}
}
