package de.telbelix.neutron.client;

import javax.microedition.midlet.MIDlet;

/** A MIDlet that does nothing itself: the tests hand it to their sessions. */
public class Host extends MIDlet {

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
