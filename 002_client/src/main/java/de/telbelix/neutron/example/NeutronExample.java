/*
 * Runs one pass through the client library as a MIDlet that is also its own listener. startApp
 * sends the login, and each handler in the chain prints its result and sends the next request:
 * score table and score, then a score read, then ping, then logout. logoutReturn ends the MIDlet.
 * Each call is therefore made only after the answer to the one before it. Every other callback
 * only prints its name and result code. networkStatusReturn also ends the MIDlet, which cuts the
 * chain short at whatever step it had reached.
 */
package de.telbelix.neutron.example;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import de.telbelix.neutron.client.NeutronListener;
import de.telbelix.neutron.client.NeutronSession;

/**
 * The client library in short: logs in, sets and reads a score, pings and logs out, printing
 * each callback.
 */
public class NeutronExample extends MIDlet implements NeutronListener {

	/**
	 * Set in startApp before the first request is sent, so the handlers that use it to send the
	 * next step find it already set.
	 */
	private NeutronSession session;

	protected void startApp() {
		// The MIDlet itself is passed both as the MIDlet and as the listener, so every answer
		// arrives at one of the methods below.
		session = new NeutronSession(this, "naval-battle", "example-key", this);
		session.login("captain", "secret", null);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	private void print(String callback) {
		System.out.println(callback);
	}

	public void loginReturn(int r, byte userId) {
		print("loginReturn " + r);
		// The result code r is printed but not checked. The chain goes on to setScore whether or
		// not the login succeeded.
		session.setScoreTableId("main");
		session.setScore(1200, (byte) 0, new String[] { "example" }, "");
	}

	public void setScoreReturn(int r, String position) {
		print("setScoreReturn " + r + " position " + position);
		session.getScoresByPos(1, 5, null, "", null);
	}

	public void getScoresByReturn(int r, String[] players) {
		print("getScoresByReturn " + r);
		// A null array prints no rows, and the chain still goes on to ping.
		for (int i = 0; players != null && i < players.length; i++)
			print("  " + players[i]);
		session.ping();
	}

	public void pingReturn(int r) {
		print("pingReturn " + r);
		session.logout();
	}

	public void logoutReturn(int r) {
		print("logoutReturn " + r);
		// This ends the chain. destroyApp is empty, so nothing else is released when the MIDlet
		// ends.
		notifyDestroyed();
	}

	public void networkStatusReturn(int ret, int code) {
		print("networkStatusReturn " + ret + " " + code);
		// Ending here means a network status report at any step stops the chain, and logout is not
		// sent.
		notifyDestroyed();
	}

	public void eventAction(int event, Hashtable data) {
		print("eventAction " + event + " " + data);
	}

	public void nPeerReturn(byte mId, int ret, Hashtable pars, short code) {
		print("nPeerReturn " + ret);
	}

	public void renameUserReturn(int r, byte status) {
		print("renameUserReturn " + r);
	}

	public void setWebPasswordReturn(int r, String password) {
		print("setWebPasswordReturn " + r);
	}

	public void gamesListReturn(int r, String[] games) {
		print("gamesListReturn " + r);
	}

	/**
	 * This overload only prints. The chain continues from the setScoreReturn overload that takes a
	 * position string.
	 */
	public void setScoreReturn(int r, String[] players, int[] scores) {
		print("setScoreReturn " + r);
	}

	public void getScorePositionReturn(int r, int highscorePosition) {
		print("getScorePositionReturn " + r + " " + highscorePosition);
	}

	public void getShadowReturn(int r, byte[] val) {
		print("getShadowReturn " + r);
	}

	public void gameCreateReturn(int r, byte mode, short connId, String[] users) {
		print("gameCreateReturn " + r);
	}

	public void gameInviteReturn(int r, String[] users) {
		print("gameInviteReturn " + r);
	}

	public void sendGameDataReturn(int r) {
		print("sendGameDataReturn " + r);
	}

	public void getEventHistoryReturn(int r) {
		print("getEventHistoryReturn " + r);
	}

	public void getPackagesReturn(int r, String[] assetIds) {
		print("getPackagesReturn " + r);
	}

	public void billingInitReturn(int r) {
		print("billingInitReturn " + r);
	}

	public void billingProcessPaymentReturn(int r) {
		print("billingProcessPaymentReturn " + r);
	}

	public void sendSMSReturn(int r) {
		print("sendSMSReturn " + r);
	}

	public void deactivateQuitReturn(int r) {
		print("deactivateQuitReturn " + r);
	}

	public void startEndReturn(int r) {
		print("startEndReturn " + r);
	}

	public void buddyGetListReturn(int r, byte newBuddies, byte oldBuddies, String[] userIds,
			byte[] status, String[] userNames, String[] infos, int[] skills) {
		print("buddyGetListReturn " + r);
	}

	public void buddySetReturn(int r, String name, byte status, String info, String customInfo,
			String[] visibility) {
		print("buddySetReturn " + r);
	}

	public void skillReturn(int r, int skill) {
		print("skillReturn " + r + " " + skill);
	}

	public void setActorInfoReturn(int r) {
		print("setActorInfoReturn " + r);
	}

	public void abortMatchmakingReturn(int r, boolean aborted) {
		print("abortMatchmakingReturn " + r);
	}

	public void customOpReturn(int r, byte transaction, Hashtable keysAndValues) {
		print("customOpReturn " + r);
	}

	public void getStatsForUserReturn(int r, String[] stats) {
		print("getStatsForUserReturn " + r);
	}

	public void rateGameReturn(int r) {
		print("rateGameReturn " + r);
	}

	public void debugReturn(String message) {
		print("debugReturn " + message);
	}
}
