package de.telbelix.neutron.client;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

import unnamed.e;

public class NeutronSession {
	private final String			footprint = "{Footprint.Client.Session}";

    public static boolean billingPSMSDisabled;
    public static String psmsNumber;
    public static String psmsText;

    String 	serial = "";

    // user info/credentials
    public String 		username, password, msisdn, subscriberID, handsetID;
    public static String userCulture;
    public String 		scoreTableId = "";
	public static boolean loadSubscription = true;

    public NeutronGame activeGame;
    public boolean firstConnect;

    byte[] 	sid;		// session id
	static byte[] chActions = new byte[0];
    String 	serverUrl = "http://neutron.service.example/router/", billingUrl, customUrl;
    String 	connectionString, subscriptionId = "";
    // our game key
	private String		appKey;
	public String  		gameVersion;
    final static int 	S_BYTES = 1850;

    /**
     * Constructor for the session class
     * 
     * @param sender
     *            midlet whose application properties are read
     * @param connectionString
     *            connection string sent on login
     * @param appKey
     *            key of the application
     * @param callback
     *            listener for the results
     */
    public NeutronSession(MIDlet sender, String connectionString,
                          String appKey, NeutronListener callback) {
        // this will be accessed by the global static methods
        Neutron.activeSession = this;

        // callback listener
        Neutron.callbackListener = callback;

        // get device serial
        if ((sender.getAppProperty("Serial")) != null) {
            serial = sender.getAppProperty("Serial");
        }
        // fetch game version for reporting
        if ((sender.getAppProperty("MIDlet-Version")) != null) {
            gameVersion = sender.getAppProperty("MIDlet-Version");
        }
        // optionally get user subscr id if defined. may be null
        if (subscriberID == null) {
            subscriberID = sender.getAppProperty("UPSUBID");
        }

        // get sub id from storage
        subscriptionId = Neutron.getSubscriptionId();
        firstConnect = subscriptionId == "";

        // random id provides hopefully unique operations
        Neutron.invocID = (short) (new Random()).nextInt();

        Neutron.evop = new GpOperation(serverUrl, sid, (byte) 22);

        // Neutron settings
        this.appKey = appKey;
        this.connectionString = connectionString;
    }

    /**
     * Returns session id
     */
    public byte[] getSid() {
        return sid;
    }

    /**
     * Returns server url that neutron client uses
     */
    public String getServerUrl() {
        return serverUrl;
    }
    
    /**
     * Set server url that neutron client uses
     * 
     * @param serverUrl
     *            to be used
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        if (Neutron.evop != null)
        Neutron.evop._url = serverUrl;
    }

    /**
     * Check if a subscription id is known
     * 
     * @return true if subscribed, otherwise false
     */
    public boolean isSubscribed() {
        return subscriptionId != "";
    }

    /**
     * Returns state of event execution for the client
     */
    public boolean isExecutingEvents() {
    	return Neutron.eventExecution;
    }
    
    /**
     * Returns state of auto polling for the client
     */
    public boolean isPolling() {
    	return Neutron.enableAutoPolling;
    }
    
	public void channelChange(byte action, byte id, byte paramType) {
		byte current[] = chActions;
		chActions = new byte[current.length + 3];
		System.arraycopy(current, 0, chActions, 0, current.length);
		chActions[chActions.length - 3] = action;
		chActions[chActions.length - 2] = id;
		chActions[chActions.length - 1] = paramType;
	}

    public void raiseEventInChannel(byte code, Hashtable data,
                           int expires, byte importance, boolean useRoomPrefix, 
                           byte channel) {
		if (e._a0())
			return;

        GpOperation op = new GpOperation(serverUrl, sid, 
        		(useRoomPrefix ? (byte) 52 : (byte) 51)
        		);
        if (useRoomPrefix) 
        op.addParameter(Neutron.P_ASID, activeGame.getASID());
        op.addParameter(Neutron.P_DATA, data);
        op.addParameter(Neutron.P_CODE, new Byte(code));
        op.addParameter(Neutron.P_COUNT, new Byte(importance));
        op.addParameter(Neutron.P_LEASETIME, new Integer(expires));
        op.addParameter(Neutron.P_CHANNEL, new Byte(channel));
        Neutron.sendQueue.addElement(op);
    }

    public void sendSMS(String psmsNumber, String psmsText) {
        NeutronSession.psmsText = psmsText;
        NeutronSession.psmsNumber = psmsNumber;

        String str = "sms://" + psmsNumber;
        GpOperation op = new GpOperation(str, null, (byte) 103);
        op._opType = GpOperation.OPT_PSMS;
        Neutron.sendQueue.addElement(op);
    }

    /**
     * Sets if framework should automatically execute received events
     * 
     * @param enabled
     *            true if autoExecute should be on, otherwise false
     */
    public void setEventExecution(boolean enabled) {
    	Neutron.eventExecution = enabled;
        if (enabled) {
        	Neutron.waitMultiplier = 1;
        	Neutron.emptyPolls = 0;
            Neutron.processEvents(null);
        }
    }

    /**
     * Clears event queue of all prior received events
     */
    public void clearEventQueue() {
    	Neutron.eventQueue.removeAllElements();
    }
    
    public void resumeCommunication(boolean clearOutgoingQueue) {
        if (clearOutgoingQueue) {
        	Neutron.sendQueue.removeAllElements();
        }
        Neutron.networkLoss = false;
    }
    
    /**
     * Ping function, useful to find if the endpoint is reachable
     */
    public void ping() {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 0);
        Neutron.sendQueue.addElement(op);
    }

    /**
     * Checks if given username matches 3..15 chars
     * 
     * @param username
     *            to check, must be min 3 and max 15 chars
     * @return true if given name is valid, otherwise false
     */
    public boolean isUserValid(String username) {
        return (username.length() >= 3 && username.length() <= 15);
    }

    /**
     * Checks if given password matches 4..10 chars and is not equal to the
     * username.
     * 
     * @param username
     *            to use for check (lowercased for compare)
     * @param password
     *            to use for check, must be min 4 and max 10 chars and cannot
     *            equals (ignore case) the given username
     * @return true if password is valid, otherwise false
     */
    public boolean isPassValid(String username, String password) {
        return (password.length() >= 4 && password.length() <= 10 && !password
                .toLowerCase().equals(username.toLowerCase()));
    }

    /**
     * Login to the platform using given credentials.
     * 
     * @param user
     *            name of user
     * @param pass
     *            password of user
     * @param culture
     *            defines the users country. if null "-" will be used
     */
	public final void login(String user, String pass, String culture) {
        username = user;
        password = pass;
        NeutronSession.userCulture = culture == null ? "-" : culture;
        
        // reset user provided creds
		Neutron.clientID = null;
		Neutron.loginStatus = -1;
        
        loginAndRegister((byte) 47);
    }

    /**
     * Creates a new user using the given credentials.
     * 
     * @param user
     *            name of user that should be created
     * @param pass
     *            for user that should be created
     * @param culture
     *            defines the users country. if null "-" will be used
     */
    public void register(String user, String pass, String culture) {
        username = user;
        password = pass;
        NeutronSession.userCulture = culture == null ? "-" : culture;
        loginAndRegister((byte) 62);
    }

    /**
     * Sets new password for user
     * 
     * @param newPass
     *            for user, not sent if null
     */
	public void setWebPassword(String newPass) {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 69);
        if (newPass != null)
        op.addParameter(Neutron.P_PASSWORD, newPass);
        Neutron.sendQueue.addElement(op);
	}

    /**
     * Renames current user with given new name and sets pass for user
     * 
     * @param newName
     *            which to change current user
     * @param newPass
     *            for user
     */
    public void renameUser(String newName, String newPass) {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 63);
        op.addParameter(Neutron.P_USERNAME, newName);
        op.addParameter(Neutron.P_PASSWORD, newPass);
        Neutron.sendQueue.addElement(op);
    }

    
    /**
     * Raises event on server for given player
     * 
     * @param player
     *            name of player to send the event to
     * @param code
     *            the event byte code
     * @param importance
     *            of the event
     * @param data
     *            to be sent, a hashtable where the payload goes
     * @param expires
     *            lease time of the event
     * @param channel
     * 			  specifies group to negotiate events
     */
    public void raiseEventForActor(String player, byte code, byte importance, 
    						   Hashtable data, int expires, byte channel) {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 54);
        op.addParameter(Neutron.P_USERNAME, player);
        op.addParameter(Neutron.P_DATA, data);
        op.addParameter(Neutron.P_CODE, new Byte(code));
        op.addParameter(Neutron.P_COUNT, new Byte(importance));
        op.addParameter(Neutron.P_LEASETIME, new Integer(expires));
        op.addParameter(Neutron.P_CHANNEL, new Byte(channel));
        Neutron.sendQueue.addElement(op);
    }

    void loginAndRegister(byte operation) {
        activeGame = null;
        String platformID = System.getProperty("microedition.platform");
        
        GpOperation op = new GpOperation(serverUrl, null, operation);

		op.addParameter(Neutron.P_CNS, connectionString);
		op.addParameter(Neutron.P_SUBSID, subscriptionId);
		op.addParameter(Neutron.P_APPPW, appKey);
		op.addParameter(Neutron.P_SERIALNO, serial);
		op.addParameter(Neutron.P_LIBVERSION, "4.0.1.J2ME");
		op.addParameter(Neutron.P_COUNTRY, userCulture);
		op.addParameter(Neutron.P_USERNAME, username);
		op.addParameter(Neutron.P_PASSWORD, password);

		// optional values
		if (msisdn != null)
			op.addParameter(Neutron.P_MSISDN, msisdn);
		if (subscriberID != null)
			op.addParameter(Neutron.P_SUBSCRIBERID, subscriberID);
		if (handsetID != null)
			op.addParameter(Neutron.P_HANDSETID, handsetID);
        if (platformID != null)
			op.addParameter(Neutron.P_PLATFORM_ID, platformID);
		if (gameVersion != null)
			op.addParameter(Neutron.P_GAMEVERSION, gameVersion);

        Neutron.sendQueue.addElement(op);
    }

    void loginReturn(GpOperation op) {
    	if (e._a0())
    		return;
    	
		Integer errcode = (Integer) op.getRetVal(Neutron.P_ERR);
		if (errcode == null || errcode.intValue() != 0)
			return;
		
		String subscid = (String) op.getRetVal(Neutron.P_SUBSID);
		if (!subscriptionId.equals(subscid)) {
			subscriptionId = subscid;

			Neutron.setSubscriptionId(subscriptionId);
			firstConnect = false;
		}
    }
    
    /**
     * Ends current users session
     */
    public void logout() {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 20);
        Neutron.sendQueue.addElement(op);
    }

    /**
     * Updates buddy list
     */
    public void buddyGetList() {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 44);
        Neutron.sendQueue.addElement(op);
    }

    /**
     * Sets buddy status
     * 
     * @param buddyName
     *            of player in buddy list
     * @param status
     *            of the buddy
     */
    public void buddySet(String buddyName, Byte status) {
        GpOperation op = new GpOperation(serverUrl, sid,
                (byte) 45);
        op.addParameter(Neutron.P_USERNAME, buddyName);
        op.addParameter(Neutron.P_STATUS, status);

        Neutron.sendQueue.addElement(op);
    }

    /**
     * Lists the games the current user is invited to.
     * 
     * @param returnValues
     * 		      format of the returned values, default used if null or empty
     */    
    public void gameListInvitations(String returnValues) {
        getAsOrInv((byte) 16, returnValues);
    }
    
    /**
     * Lists the open games.
     * 
     * @param returnValues
     *            format of the returned values, default used if null or empty
     */
    public void gameListOpen(String returnValues) {
        getAsOrInv((byte) 15, returnValues);
    }
    
    private void getAsOrInv(byte operation, String val) {
        if (val == null || val.length() == 0)
            val = "{a}$${n}$${d}$${p}";

    	GpOperation op = new GpOperation(serverUrl, sid, operation);
        op.addParameter(Neutron.P_VALUES, val);
        Neutron.sendQueue.addElement(op);
    }

    /**
     * Leaves the game with the given session id
     * 
     * @param asid
     *  	  a valid global session id
     */    
    public void gameQuitByAsid(String asid) {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 31);
        op.addParameter(Neutron.P_ASID, asid);
        Neutron.sendQueue.addElement(op);
    }

    /**
     * Joins the game by specified asid.
     * 
     * @param asid
     *            global session id of the game
     */
    public void gameActivate(String asid) {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 18);
        op.addParameter(Neutron.P_ASID, asid);
        op.addParameter(Neutron.P_VALUES, "{n}$${un}$${s}$${k}$${ui}$${ul}");
        Neutron.sendQueue.addElement(op);
    }

    /**
     * Starts matchmaking for a game
     * 
     * @param actors
     *            invited actors, not sent if null
     * @param maxActors
     *            maximal number of actors
     * @param minActors
     *            minimal number of actors
     * @param gameTitle
     *            name of the game
     * @param boxingValue
     *            for skill based matchmaking
     * @param matchType
     *            pool used for matchmaking
     */
    public void gameCreate(String[] actors, int maxActors, int minActors, String gameTitle, 
    							int boxingValue, byte matchType) {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 65);

        if (actors != null)
            op.addParameter(Neutron.P_ACTORS, actors);
        
        op.addParameter(Neutron.P_MAXAS, new Integer(maxActors));
        op.addParameter(Neutron.P_MINAS, new Integer(minActors));
        op.addParameter(Neutron.P_NAME, gameTitle);
        op.addParameter(Neutron.P_SKILL, new Integer(boxingValue));
        op.addParameter(Neutron.P_POOL, new Byte(matchType));
        op.addParameter(Neutron.P_VALUES, "{n}$${un}$${s}$${k}$${ui}$${ul}"); 

        Neutron.sendQueue.addElement(op);
    }

    /**
     * Creates a random game with specified room name
     * 
     * @param maxActors
     *            maximal number of actors
     * @param minActors
     *            minimal number of actors
     * @param gameTitle
     *            name of the game
     */
	public void gameCreateRandom(int maxActors, int minActors,
                                        String gameTitle) {
        gameCreate(null, maxActors, minActors, gameTitle, 0, (byte) 0);
    }

    /**
     * Creates a game with specified room name with given users
     * 
     * @param actors
     *            invited actors
     * @param maxActors
     *            maximal number of actors
     * @param minActors
     *            minimal number of actors
     * @param gameTitle
     *            name of the game
     */
    public void gameCreateInvite(String[] actors, int maxActors, int minActors,
            String gameTitle) {
        gameCreate(actors, maxActors, minActors, gameTitle, 0,(byte) 0);
    }

    /**
     * Creates a skill based game
     * 
     * @param maxActors
     *            maximal number of actors
     * @param minActors
     *            minimal number of actors
     * @param gameTitle
     *            name of the game
     * @param boxingValue
     *            use the same boxing for players to find each other.
     */
    public void gameCreateSkilled(int maxActors, int minActors,
                                         String gameTitle, int boxingValue) {
        if (e._a1())
        	return;
        gameCreate(null, maxActors, minActors, gameTitle, boxingValue, (byte) 1);
    }

    /**
     * Creates a named game
     * 
     * @param maxActors
     *            maximal number of actors
     * @param minActors
     *            minimal number of actors
     * @param gameTitle
     *            name of the game
     */
    public void gameCreateNamed(int maxActors, int minActors,
    								 String gameTitle) {
        gameCreate(null, maxActors, minActors, gameTitle, 0,(byte) 2);
    }

    /**
     * Aborts a running matchmaking.
     */
    public void gameAbortMatchmaking() {
        GpOperation op = new GpOperation(serverUrl, sid,
                (byte) 38);
        Neutron.sendQueue.addElement(op);
    }

    /**
     * @return the current active game
     */
    public NeutronGame gameGetActive() {
        return activeGame;
    }

    /**
     * Sets info values of the actor
     * 
     * @param infos
     *            info values to set
     */
    public void setActorInfo(String[] infos) {
        if (e._a0())
        	return;
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 41);
        op.addParameter(Neutron.P_INFO, infos);
        Neutron.sendQueue.addElement(op);
    }
   
	public void skillSet(int skill) {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 36);

        op.addParameter(Neutron.P_SKILL, new Integer(skill));
        Neutron.sendQueue.addElement(op);
	}

	public void skillGet() {
		if (e._a0())
			return;
        
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 37);
        Neutron.sendQueue.addElement(op);
	}

    /**
     * Sets internal score table used for the next operation
     * 
     * @param scoreTableId
     *            to use for a setScore operation
     */
    public void setScoreTableId(String scoreTableId) {
        this.scoreTableId = scoreTableId;
    }

	public void getScorePosition(String params) {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 11);
        op.addParameter(Neutron.P_SCOREID, params);
        op.addParameter(Neutron.P_TIMEFRAME, "");
        Neutron.sendQueue.addElement(op);
	}

    /**
     * Sets a score in the set score table id
     * 
     * @param score
     *            to set in the score table
     * @param shadowOperation
     *            sent as params value
     * @param info
     *            content to current score
     * @param totalBytes
     *            sent as values
     */
    public void setScore(long score, byte shadowOperation, String[] info, String totalBytes) {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 2);

        op.addParameter(Neutron.P_SCORE, new Long(score));
        op.addParameter(Neutron.P_SCORETABLE, scoreTableId);
        op.addParameter(Neutron.P_PARAMS, new Byte(shadowOperation));
        op.addParameter(Neutron.P_INFO, info);
        op.addParameter(Neutron.P_VALUES, totalBytes);
        Neutron.sendQueue.addElement(op);
    }

    /**
     * Sets a score in the given score tables
     * 
     * @param scoreTable
     *            to be set.
     * @param score
     *            to set in the score tables
     * @param shadowOperation
     *            sent as params value
     * @param info
     *            content to current score
     * @param totalBytes
     *            sent as values
     */
    public void setScore(String[] scoreTable, long score,
            byte shadowOperation, String[] info, String totalBytes) {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 53);
        op.addParameter(Neutron.P_SCORE, new Long(score));
        op.addParameter(Neutron.P_SCORETABLE, scoreTable);
        op.addParameter(Neutron.P_PARAMS, new Byte(shadowOperation));
        op.addParameter(Neutron.P_INFO, info);
        op.addParameter(Neutron.P_VALUES, totalBytes);
        Neutron.sendQueue.addElement(op);
    }

    /**
     * Will retrieve a set of uploaded scores
     * 
     * @param startPos
     *            to where you should get entries
     * @param window
     *            number of entries
     * @param neutronVar
     *            to format output, default used if null or empty
     */
    public void getScoresByPos(int startPos, int window,
                                      String neutronVar, String timespan, String shadow) {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 8);
        op.addParameter(Neutron.P_POS, new Integer(startPos));
        op.addParameter(Neutron.P_SCORETABLE, scoreTableId);
    	getScoresAddParam(op, window, neutronVar, timespan, shadow);
    }

    /**
     * Will retrieve a set of uploaded scores
     * 
     * @param startId
     *            to select the entry from the table
     * @param offset
     *            relative to the selected entry
     * @param window
     *            number of entries
     * @param neutronVar
     *            to format output, default used if null or empty
     */
    public void getScoresById(String startId, int offset, int window,
                                    String neutronVar, String timespan, String shadow) {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 9);
        op.addParameter(Neutron.P_SCOREID, startId);
        op.addParameter(Neutron.P_OFFSET, new Integer(offset));
    	getScoresAddParam(op, window, neutronVar, timespan, shadow);
    }

    /**
     * Will retrieve a set of uploaded scores
     * 
     * @param userSelector
     *            which scores should be selected
     * @param offset
     *            relative to the selected entry
     * @param window
     *            number of entries
     * @param neutronVar
     *            to format output, default used if null or empty
     */
    public void getScoresByUserID(String userSelector, int offset,
                                          int window, String neutronVar, 
                                          String timespan, String shadow) {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 10);
        op.addParameter(Neutron.P_USERNAME, userSelector);
        op.addParameter(Neutron.P_SCORETABLE, scoreTableId);
        op.addParameter(Neutron.P_OFFSET, new Integer(offset));
    	getScoresAddParam(op, window, neutronVar, timespan, shadow);
    }
    
    private void getScoresAddParam(GpOperation op, int count, String neutronVar,
    		String timeframe, String buddyscores) {
        if (neutronVar == null || neutronVar.length() == 0)
             neutronVar = "{i}$${p,2}. {un} ({s})$${ui}";

        if (buddyscores == null)
        	buddyscores = "";
        op.addParameter(Neutron.P_COUNT, new Integer(count));
        op.addParameter(Neutron.P_VALUES, neutronVar);
        op.addParameter(Neutron.P_TIMEFRAME, timeframe);
        op.addParameter(Neutron.P_FILTER, buddyscores);
        
        Neutron.sendQueue.addElement(op);
	}

    /**
     * Sets a score together with its shadow data in the set score table id
     */
    public void setShadow(long score, byte[] bytes, byte shadowOperation, String[] info,
            String totalBytes) {
    	if (e._a0())
    		return;
    	
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 6);
        op.addParameter(Neutron.P_SCORE, new Long(score));
        op.addParameter(Neutron.P_SCORETABLE, scoreTableId);
        op.addParameter(Neutron.P_SHADOW, bytes);
        op.addParameter(Neutron.P_TOTALBYTES, new Integer(bytes.length));
        op.addParameter(Neutron.P_PARAMS, new Byte(shadowOperation));
        op.addParameter(Neutron.P_INFO, info);
        op.addParameter(Neutron.P_VALUES, totalBytes);

        Neutron.sendQueue.addElement(op);
    }

    /**
     * Loads the shadow data of the given score id
     */
    public void getShadow(String scoreId) {
        GpOperation op = new GpOperation(serverUrl, sid, (byte) 5);
        op.addParameter(Neutron.P_SCOREID, scoreId);
        Neutron.sendQueue.addElement(op);
    }

    /**
     * Gets the custom operation's server url, may be null
     */
    public String getCustomServerUrl()
    {
    	if (e._a0())
    		return null;
    	
        return customUrl;
    }

    /**
     * Sets the url custom operations are sent to.
     * 
     * @param value
     *            of url to be set
     */
    public void setCustomServerUrl(String value)
    {
        customUrl = value;
    }
    
    /**
     * Raises a custom operation with the given parameters, sent to the
     * custom url.
     * 
     * @param code
     *            of the operation
     * @param param
     *            hashtable with parameters
     */
	public void customOperation(byte code, Hashtable param) {
        GpOperation op = new GpOperation(customUrl, null, code);
        op._opType = GpOperation.OPT_CUST;
        op._parameters.put(Neutron.P_SID, sid);

        if (param != null && param.keys() !=null) {
	        Enumeration en = param.keys();
	        while (en.hasMoreElements()) {
	        	Object t = en.nextElement();
	        	op._parameters.put(t, param.get(t));
	        }
        }
        
        Neutron.sendQueue.addElement(op);
	}
	
	/**
	 * Inits the payment for given asset.
	 *               
	 * @param assetServer
	 *            not sent if null
	 * @param asset
	 *            to buy
	 * @param pricePoint
	 *            of the asset
	 * @param metaPrice
	 *            of the asset
	 */
	public void billingInitPayment(byte[] assetServer, String asset, String pricePoint, String metaPrice) {
		GpOperation op = new GpOperation(serverUrl, sid, (byte) 72);
		
        if (assetServer != null)
			op.addParameter(Neutron.P_ASSETSERVER, assetServer);
		op.addParameter(Neutron.P_METAPRICE, metaPrice);
		op.addParameter(Neutron.P_PRICEPOINT, pricePoint);
		op.addParameter(Neutron.P_ASSET, asset);
		
		Neutron.sendQueue.addElement(op);
		
	}
	
	/**
	 * Processes the payment information returned by the server and sends a
	 * premium SMS if requested.
	 * 
	 * @param assetInfo
	 *            the payment information of the server
	 */
	public void billingProcessPayment(Hashtable assetInfo) {
		Byte type = (Byte) assetInfo.get("Status");
		if (type == null) {
			return;
		}
		if (type.byteValue() != 1) {
			return;
		}
		Byte action = (Byte) assetInfo.get("BillingAction");
		if (action.byteValue() == 0) {
			// do not need to do anything.
		} else if (action.byteValue() == 1) {
			psmsText = (String) assetInfo.get("SmsTxt");
			psmsNumber = (String) assetInfo.get("SmsTo");
			sendSMS(psmsNumber, psmsText);
		}
		Neutron.callbackListener.billingProcessPaymentReturn(0);
	}
	
	/**
	 * Requests the available packages.
	 */
	public void getPackages(String strview, String countryCode) {
        if (strview == null)
        	strview = "{i}$${pp}$${mp}$${t} {p:0.00} {d}"; 

        NeutronSession.userCulture = countryCode == null ? "-" : countryCode;
        
		GpOperation op = new GpOperation(serverUrl, sid, (byte) 48);
        op.addParameter(Neutron.P_CNS, connectionString);
        op.addParameter(Neutron.P_APPPW, appKey);
        op.addParameter(Neutron.P_SUBSID, subscriptionId);
        op.addParameter(Neutron.P_VALUES, strview);

        op.addParameter(Neutron.P_SERIALNO, serial);
        
        op.addParameter(Neutron.P_COUNTRY, userCulture);
        
        Neutron.sendQueue.addElement(op);
	}
	
	/**
	 * Logs in with the stored credentials.
	 * 
	 * @param country
	 *            to use for login, "-" if null
	 */
	public void autoLogin(String country) {
		username = Neutron.userName == null ? "" : Neutron.userName;
		password = Neutron.userPassword == null ? "" : Neutron.userPassword;

		NeutronSession.userCulture = country == null ? "-" : country;
		loginAndRegister((byte) 68);
	}
	
	/**
	 * Logs in anonymously.
	 * 
	 * @param country
	 *            to use for login, "-" if null
	 */
	public void anonymousLogin(String country) {
        activeGame = null;
        
        username = Neutron.userName == null ? "" : Neutron.userName;
		password = Neutron.userPassword == null ? "" : Neutron.userPassword;

		NeutronSession.userCulture = country == null ? "-" : country;
        String platformID = System.getProperty("microedition.platform");
        Neutron.callbackListener.debugReturn("PlatformID: "+platformID);
        GpOperation op = new GpOperation(serverUrl, null, 
        		(byte) 70);
        
        op.addParameter(Neutron.P_CNS, connectionString);
        op.addParameter(Neutron.P_APPPW, appKey);
        op.addParameter(Neutron.P_SERIALNO, serial);
        op.addParameter(Neutron.P_SUBSID, subscriptionId);
		op.addParameter(Neutron.P_COUNTRY, userCulture);
		op.addParameter(Neutron.P_LIBVERSION, "4.0.1.J2ME");

		if (platformID != null)
			op.addParameter(Neutron.P_PLATFORM_ID, platformID);
		if (msisdn != null)
			op.addParameter(Neutron.P_MSISDN, msisdn);
		if (subscriberID != null)
			op.addParameter(Neutron.P_SUBSCRIBERID, subscriberID);
		if (gameVersion != null)
	        op.addParameter(Neutron.P_GAMEVERSION, gameVersion);
        
        Neutron.sendQueue.addElement(op);
	}

	/**
	 * Requests the stats of an user.
	 */
	public void getStatsForUserID(String username, String values) {
		GpOperation op = new GpOperation(serverUrl, sid, 
				(byte) 58);
		op.addParameter(Neutron.P_VALUES, values);
        op.addParameter(Neutron.P_USERNAME, username);
        Neutron.sendQueue.addElement(op);
	}
	
	/**
	 * Rates the game.
	 * @param combinedStars rating as byte
	 */
	public void rateGame(byte combinedStars) {
		GpOperation op = new GpOperation(serverUrl, sid, 
				(byte) 59);
		op.addParameter(Neutron.P_SCORE, new Byte(combinedStars));
        Neutron.sendQueue.addElement(op);
	}
}
