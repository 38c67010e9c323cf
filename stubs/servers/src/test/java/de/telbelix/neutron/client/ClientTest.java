package de.telbelix.neutron.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import stubs.NeutronServer;

/** The library's calls, each answered through its listener callback by the service stand-in. */
public class ClientTest {

	private static final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
	private static final NeutronListener listener = (NeutronListener) Proxy.newProxyInstance(
			NeutronListener.class.getClassLoader(), new Class[] { NeutronListener.class },
			(proxy, method, args) -> calls.add(new Object[] { method.getName(), args }));
	private static HttpServer service;
	private NeutronSession session;

	@BeforeClass
	public static void startService() throws Exception {
		service = NeutronServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
		Headless.main(new String[] { "--appclassloader", "system", Host.class.getName() });
	}

	@AfterClass
	public static void stopService() {
		service.stop(0);
	}

	@Before
	public void login() throws Exception {
		session = new NeutronSession(MIDletBridge.getCurrentMIDlet(), "naval", "key", listener);
		calls.clear();
		session.login("ann", "secret", "de");
		assertEquals(0, next("loginReturn")[0]);
	}

	/** Waits for the listener's next call, which must be the named one; returns its arguments. */
	private static Object[] next(String callback) throws InterruptedException {
		Object[] call = calls.poll(15, TimeUnit.SECONDS);
		assertNotNull("no " + callback, call);
		assertEquals(callback, call[0]);
		return (Object[]) call[1];
	}

	private static void ok(String callback) throws InterruptedException {
		assertEquals(0, next(callback)[0]);
	}

	@Test
	public void registerAnonymousLoginThenAutoLoginWithItsCredentialsAndLogout() throws Exception {
		session.register("bob", "pass1", null);
		ok("loginReturn");
		assertEquals("sub-bob", Neutron.getSubscriptionId());
		session.anonymousLogin(null);
		next("debugReturn");
		ok("loginReturn");
		String guest = Neutron.userName;
		assertTrue(guest.startsWith("guest"));
		session.autoLogin(null);
		ok("loginReturn");
		assertEquals(guest, session.username);
		assertEquals("sub-" + guest, Neutron.getSubscriptionId());
		session.logout();
		ok("logoutReturn");
		assertNull(session.getSid());
	}

	@Test
	public void aWrongPasswordAndATakenNameAreRefusedWithoutANewSession() throws Exception {
		byte[] sid = session.getSid();
		session.login("ann", "wrong", null);
		assertEquals(NeutronListener.RC_WRONG_PASSWORD, next("loginReturn")[0]);
		session.register("ann", "secret", null);
		assertEquals(NeutronListener.RC_ALREADY_REGISTERED, next("loginReturn")[0]);
		assertArrayEquals(sid, session.getSid());
	}

	@Test
	public void pingWebPasswordAndRename() throws Exception {
		session.ping();
		ok("pingReturn");
		session.setWebPassword("newpass");
		assertEquals("newpass", next("setWebPasswordReturn")[1]);
		session.renameUser("anna", "secret");
		assertEquals((byte) 0, next("renameUserReturn")[1]);
		session.register("carl", "pw", null);
		ok("loginReturn");
		session.renameUser("anna", "pw");
		assertEquals((byte) 6, next("renameUserReturn")[1]);
		session.login("anna", "secret", null);
		ok("loginReturn");
		session.renameUser("ann", "secret");
		next("renameUserReturn");
	}

	@Test
	public void scoresPositionsListsAndShadows() throws Exception {
		session.setScoreTableId("t1");
		session.setScore(300, (byte) 0, new String[] { "first" }, "");
		assertEquals("1", next("setScoreReturn")[1]);
		session.setShadow(500, new byte[] { 7, 8 }, (byte) 0, new String[] { "best" }, "");
		assertEquals("1", next("setScoreReturn")[1]);
		session.setScore(new String[] { "t1", "t2" }, 400, (byte) 0, new String[0], "");
		Object[] both = next("setScoreReturn");
		assertArrayEquals(new String[] { "t1", "t2" }, (String[]) both[1]);
		assertArrayEquals(new int[] { 2, 1 }, (int[]) both[2]);
		session.getScoresByPos(2, 5, "{i}", "", null);
		String[] ids = (String[]) next("getScoresByReturn")[1];
		assertEquals(2, ids.length);
		session.getScorePosition(ids[1]);
		assertEquals(3, next("getScorePositionReturn")[1]);
		session.getScoresById(ids[1], -2, 5, "{p}. {un} {s}", "", null);
		assertArrayEquals(new String[] { "1. ann 500", "2. ann 400", "3. ann 300" }, (String[]) next("getScoresByReturn")[1]);
		session.getScoresByUserID("ann", 0, 1, null, "", null);
		assertEquals(1, ((String[]) next("getScoresByReturn")[1]).length);
		session.getScoresByPos(1, 1, "{i}", "", null);
		String best = ((String[]) next("getScoresByReturn")[1])[0];
		session.getShadow(best);
		assertArrayEquals(new byte[] { 7, 8 }, (byte[]) next("getShadowReturn")[1]);
	}

	@Test
	public void buddiesActorInfoSkillStatsAndRating() throws Exception {
		session.setActorInfo(new String[] { "captain" });
		ok("setActorInfoReturn");
		session.skillSet(42);
		assertEquals(42, next("skillReturn")[1]);
		session.skillGet();
		assertEquals(42, next("skillReturn")[1]);
		session.register("dora", "pw", null);
		ok("loginReturn");
		session.buddySet("ann", new Byte((byte) 1));
		Object[] set = next("buddySetReturn");
		assertEquals("ann", set[1]);
		assertEquals("captain", set[3]);
		session.buddyGetList();
		Object[] list = next("buddyGetListReturn");
		assertEquals((byte) 1, list[1]);
		assertArrayEquals(new String[] { "ann" }, (String[]) list[3]);
		assertArrayEquals(new int[] { 42 }, (int[]) list[7]);
		session.getStatsForUserID("ann", "{un} skill {k}");
		assertArrayEquals(new String[] { "ann skill 42" }, (String[]) next("getStatsForUserReturn")[1]);
		session.rateGame((byte) 5);
		ok("rateGameReturn");
	}

	@Test
	public void gamesAndEventsReachTheOtherSideByPolling() throws Exception {
		session.gameCreateSkilled(2, 2, "skilled", 10);
		assertEquals((byte) 1, next("gameCreateReturn")[1]);
		session.gameCreateNamed(2, 2, "named");
		assertEquals((byte) 2, next("gameCreateReturn")[1]);
		session.gameAbortMatchmaking();
		assertEquals(Boolean.TRUE, next("abortMatchmakingReturn")[1]);
		session.gameCreateRandom(2, 2, "duel");
		Object[] created = next("gameCreateReturn");
		assertArrayEquals(new String[] { "ann" }, (String[]) created[3]);
		String asid = session.gameGetActive().getASID();
		session.gameCreateInvite(new String[] { "eve" }, 2, 2, "private");
		ok("gameCreateReturn");

		session.register("eve", "pw", null);
		ok("loginReturn");
		session.gameListInvitations(null);
		assertEquals(1, ((String[]) next("gamesListReturn")[1]).length);
		session.gameListOpen("{a}");
		assertArrayEquals(new String[] { asid }, (String[]) next("gamesListReturn")[1]);
		session.gameActivate(asid);
		assertArrayEquals(new String[] { "ann", "eve" }, (String[]) next("gameCreateReturn")[3]);
		Hashtable data = new Hashtable();
		data.put("shot", "B4");
		session.raiseEventInChannel((byte) 8, data, 60, (byte) 1, true, (byte) 0);
		ok("sendGameDataReturn");
		session.raiseEventForActor("ann", (byte) 7, (byte) 1, data, 60, (byte) 0);
		ok("sendGameDataReturn");
		session.gameQuitByAsid(asid);
		ok("deactivateQuitReturn");

		session.login("ann", "secret", null);
		ok("loginReturn");
		Object[] event = next("eventAction");
		assertEquals(8, event[0]);
		assertEquals(data, event[1]);
		assertEquals(7, next("eventAction")[0]);
	}

	/** Waits until a poll has carried the channel changes and was answered. */
	private static void polled() throws InterruptedException {
		for (int i = 0; i < 150 && NeutronSession.chActions.length > 0; i++)
			Thread.sleep(100);
		assertEquals(0, NeutronSession.chActions.length);
	}

	@Test
	public void channelEventsReachOnlyTheUsersInTheChannel() throws Exception {
		session.channelChange((byte) 1, (byte) 5, (byte) 0);
		polled();
		session.register("finn", "pw", null);
		ok("loginReturn");
		session.raiseEventInChannel((byte) 1, new Hashtable(), 60, (byte) 1, false, (byte) 5);
		ok("sendGameDataReturn");
		session.raiseEventInChannel((byte) 2, new Hashtable(), 60, (byte) 1, false, (byte) 6);
		ok("sendGameDataReturn");
		session.login("ann", "secret", null);
		ok("loginReturn");
		assertEquals(1, next("eventAction")[0]);

		session.channelChange((byte) 0, (byte) 0, (byte) 0);
		polled();
		session.login("finn", "pw", null);
		ok("loginReturn");
		session.raiseEventInChannel((byte) 3, new Hashtable(), 60, (byte) 1, false, (byte) 0);
		ok("sendGameDataReturn");
		session.raiseEventForActor("ann", (byte) 4, (byte) 1, new Hashtable(), 60, (byte) 0);
		ok("sendGameDataReturn");
		session.login("ann", "secret", null);
		ok("loginReturn");
		assertEquals(4, next("eventAction")[0]);
	}

	@Test
	public void customOperationPackagesAndUnpaidBilling() throws Exception {
		session.customOperation((byte) 9, new Hashtable());
		assertEquals(NeutronListener.RC_OP_ERROR, next("customOpReturn")[0]);
		session.setCustomServerUrl("http://neutron.service.example/custom/");
		Hashtable params = new Hashtable();
		params.put("Level", new Integer(3));
		session.customOperation((byte) 9, params);
		Object[] custom = next("customOpReturn");
		assertEquals((byte) 9, custom[1]);
		assertEquals(new Integer(3), ((Hashtable) custom[2]).get("Level"));
		session.getPackages("{i}", null);
		assertArrayEquals(new String[] { "coins100", "ship" }, (String[]) next("getPackagesReturn")[1]);
		session.billingInitPayment(null, "ship", "PP2", "1.99");
		assertEquals(NeutronListener.RC_BILLING_NOTINCLUDED, next("billingInitReturn")[0]);
	}

	@Test
	public void operationsGoOneAtATimeInOrderAndANetworkLossWaitsForResume() throws Exception {
		session.setActorInfo(new String[] { "a" });
		session.skillGet();
		session.ping();
		ok("setActorInfoReturn");
		ok("skillReturn");
		ok("pingReturn");

		int port = service.getAddress().getPort();
		service.stop(0);
		session.ping();
		Object[] loss = next("networkStatusReturn");
		assertEquals(NeutronListener.RC_NETWORK_LOSS, loss[0]);
		assertEquals(NeutronListener.RC_OP_NETWORK_ERROR, loss[1]);
		service = NeutronServer.start(port);
		Thread.sleep(300);
		assertTrue(calls.isEmpty());
		session.resumeCommunication(false);
		ok("pingReturn");
	}

	@Test
	public void premiumSmsIsSentAndPaymentsSendTheSmsTheyName() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			session.sendSMS("1234", "BUY 5");
			ok("sendSMSReturn");
			Hashtable payment = new Hashtable();
			payment.put("Status", new Byte((byte) 1));
			payment.put("BillingAction", new Byte((byte) 1));
			payment.put("SmsTo", "5555");
			payment.put("SmsTxt", "SHIP 1");
			session.billingProcessPayment(payment);
			ok("billingProcessPaymentReturn");
			ok("sendSMSReturn");
			payment.put("BillingAction", new Byte((byte) 0));
			session.billingProcessPayment(payment);
			ok("billingProcessPaymentReturn");
		} finally {
			System.setOut(out);
		}
		assertEquals("SMS to 1234: BUY 5\nSMS to 5555: SHIP 1\n", printed.toString());
	}
}
