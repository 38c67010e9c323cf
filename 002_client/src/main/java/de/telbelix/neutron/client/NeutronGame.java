package de.telbelix.neutron.client;

/** The game the session takes part in, as the server created or activated it. */
public class NeutronGame {

	private final String asid;

	NeutronGame(String asid) {
		this.asid = asid;
	}

	/** The game's session id, which identifies it on the server. */
	public String getASID() {
		return asid;
	}
}
