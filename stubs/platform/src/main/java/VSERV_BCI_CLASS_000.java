import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK class that shows an advert when the game ends. No advert is shown:
 * showAtEnd() only ends the MIDlet, as the real class does once its advert is closed.
 */
public class VSERV_BCI_CLASS_000 {

	private final MIDlet midlet;

	public VSERV_BCI_CLASS_000(MIDlet midlet) {
		this.midlet = midlet;
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
