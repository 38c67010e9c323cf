package de.telbelix.neutron.client;

import java.util.Hashtable;

/**
 * 
 * The interfaces for all Neutron request / response handlers.
 * 
 */
public interface NeutronListener {

    /** Footprint string of this interface */
    public static final String footprint = "{Footprint.Client.Listener}";

    /** Request Return Code: Success */
    public static final int RC_OK = 0;

    /** Request Return Code: General operation error (most likely the client caused that) */
    public static final int RC_OP_ERROR = 40;

    /** Request Return Code: Operation server error (client couldn't help) */
    public static final int RC_OP_SERVER = 41;

    /** Request Return Code: Operation network error (couldn't be served) */
    public static final int RC_OP_NETWORK_ERROR = 42;

    /** Request Return Code: Highscore max position exceeded */
    public static final int RC_HIGHSCORE_MAXPOS_EXCEEDED = 60;
        
    /**Request Return Code: score table not found*/
    public static final int RC_SCORE_TABLE_NOT_FOUND=118;
    
    /**Request Return Code: score not found*/
    public static final int RC_HIGHSCORE_NOT_FOUND=114;
    
    /**Request Return Code: invalid timframe*/
    public static final int RC_INVALID_TIMEFRAME=68;
    
    /**Request Return Code: command access denied*/
    public static final int RC_COMMAND_ACCESS_DENIED=55;
    
    /**Request Return Code: not registered error*/
    public static final int RC_NOT_REGISTERED=101;
    
    /**Request Return Code: already registered error*/
    public static final int RC_ALREADY_REGISTERED=102;
    
    /**Request Return Code: wrong password error*/
    public static final int RC_WRONG_PASSWORD=103;
    
    /**Request Return Code: username incorrect error*/
    public static final int RC_USERNAME_INCORRECT=119;
    
    /**Request Return Code: password incorrect error*/
    public static final int RC_PASSWORD_INCORRECT=120;
    
    /**Request Return Code: AI Too many actor sessions error*/
    public static final int RC_AI_TOO_MANY_ACTORSESSIONS=58;
    
    /**Request Return Code: appinstance not open error*/
    public static final int RC_APPINSTANCE_NOT_OPEN=104;
    
    /**Request Return Code: app not found error*/
    public static final int RC_APP_NOT_FOUND=105;
    
    /**Request Return Code: session not found error*/
    public static final int RC_SESSION_NOT_FOUND=106;
    
    /**Request Return Code: session expired error*/
    public static final int RC_SESSION_EXPIRED=107;
    
    /**Request Return Code: actor session not found error*/
    public static final int RC_ACTORSESSION_NOT_FOUND=108;
    
    /**Request Return Code: application not continuable error*/
    public static final int RC_APPLICATION_NOT_CONTINUABLE=109;
    
    /**Request Return Code: actor session not an emcee error*/
    public static final int RC_ACTORSESSION_NOT_EMCEE=110;
    
    /**Request Return Code: actor not found error*/
    public static final int RC_ACTOR_NOT_FOUND=111;
    
    /**Request Return Code: too few actor sessions error*/
    public static final int RC_TOO_FEW_ACTORSESSIONS=112;
    
    /**Request Return Code: actor session expirec error*/
    public static final int RC_ACTORSESSION_EXPIRED=113;
    
    /**Request Return Code: event not found error*/
    public static final int RC_EVENT_NOT_FOUND=115;
    
    /**Request Return Code: subscription not found error*/
    public static final int RC_SUBSCRIPTION_NOT_FOUND=116;
    
    /**Request Return Code: subscription locked error*/
    public static final int RC_SUBSCRIPTION_LOCKED=122;
    
    /**Request Return Code: subscription expired error*/
    public static final int RC_SUBSCRIPTION_EXPIRED=117;
    
    /**Request Return Code: subscription not allowed*/
    public static final int RC_SUBSCRIPTION_NOT_ALLOWED = 67;
    
    /**Request Return Code: serialno expired error*/
    public static final int RC_SERIALNO_EXPIRED=70;

    /**Request Return Code: serialno not found error*/
    public static final int RC_SERIALNO_NOT_FOUND=71;

    /**Request Return Code: N#cleus error due to Network Loss */
    public static final int RC_NETWORK_LOSS = 200;
    
    /**Request Return Code: N#cleus error due to Network Loss while Stream connection */
    public static final int RC_NETWORK_SETUP_ERROR = 202;
    
    /**Request Return Code: Network Security Error */
    public static final int RC_NETWORK_SECURITY_ERROR = 203;
    
    /**Request Return Code: Server Maintenance */
    public static final int RC_SERVER_MAINTENANCE = 503;

  
    /**Request Return Code: N#cleus error due to parallel login */
    public static final int RC_APPLICATION_NOT_UNIQUE = 201;
    
    /** Return code for error during message confirming */
    public static final int RC_CONFIRM_URL_MISSING = 300;
    
    /** Request Return Code: Confirm failed */
    public static final int RC_CONFIRM_FAILED = 301;

    /** Request Return Code: Billing - Unauthorized (BA's O.C.P. = UNAUTHORIZED (i.e. account locked) */
    public static final int RC_BILLING_UNAUTHORIZED = 401;

    /** Request Return Code: Billing - Account locked because Threshold of error limit has been reached in Block Time */
    public static final int RC_BILLING_THRESHOLD_LOCK = 409;

    /** Request Return Code: Billing - Account locked because Debiting Lock e.g. (Transaction in process) */
    public static final int RC_BILLING_DEBIT_LOCK = 412;

    /** Request Return Code: Billing - Not enough credits on account / device mitigated */
    public static final int RC_BILLING_OUT_OF_CHARGE = 413;

    /** Request Return Code: Billing - Pin or Password needed to process Billing */
    public static final int RC_BILLING_PIN_NEEDED = 402;

    /** Request Return Code: Billing - Not included */
    public static final int RC_BILLING_NOTINCLUDED = 403;

    /** Request Return Code: Billing - SMS unavailable / WMA needed */
    public static final int RC_BILLING_SMS_UNAVAILABLE = 404;

    /** Request Return Code: Parameter out of range */
    public static final int RC_PARAMETER_OUT_OF_RANGE = 62;

    /** Request Return Code: UserError sent in a list-Event */
    public static final int RC_USER_ERROR_LIST = 123;
    
    /** Request Return Code: Multiple lobbies error */
    public static final int RC_MULTIPLE_LOBBIES = 124;
    
    /** Request Return Code: Lobby not found error */
    public static final int RC_LOBBY_NOT_FOUND = 125;
    
    /** Request Return Code: Pool not found error */
    public static final int RC_POOL_NOT_FOUND = 128;
    
    /** Request Return Code: Authentication Redirect for MultiServer Nucleus Networks */
    public static final int RC_REDIRECT_REPEAT = 129;
        
    /** Request Return Code: Username includes bad words */
    public static final int RC_USERNAME_BADWORD = 130;

    /** Request Return Code: Password includes too bad words */
    public static final int RC_PASSWORD_BADWORD = 131;

    /** Request Return Code: Too many arguments/items/entities created */
    public static final int RC_LIMIT_REACHED = 132;
    
    /** Request Return Code: channel-based error code for channel LongTerm */  
    public static final int RCB_CHARGING_ERROR = 152;
    
    /** Request Return Code: channel-based error code for channel Transfer */
    public static final int RCB_POST_CHARGING_ERROR = 153;

    /** Request Return Code: channel-based error code for channel NumberRequest */
    public static final int RCB_TIMEOUT = 151;

    /** Request Return Code: channel-based error code for channel PriceRequest */
    public static final int RCB_PRICE_CHANGED = 150;

    /** Request Return Code: channel-based error code for channels PriceRequest, LongTerm and Transfer */
    public static final int RCB_PRICE_INVALID = 80;

    /** Request Return Code: channel-based error code for channels ConfirmationCancel and GetLifecycle */
    public static final int RCB_FATAL_SERVER_ERROR = 1;    
	    
    /** Request Return Code: channel-based error code for channels NumberRequest, PriceRequest, GetLifecycle, LongTerm and Transfer */
    public static final int RCB_FATAL_LOGIC_ERROR = 5;
	    
    /** Request Return Code: channel-based error code for channels NumberRequest and PriceRequest */
    public static final int RCB_NOT_INCLUDED = 403;

    /** Request Return Code: channel-based error code for channels NumberRequest and PriceRequest */
    public static final int RCB_WMA_UNAVAILABLE = 404;

    //***************** Servlet/Nucleus specific return codes ******************
   
    /**Servlet/Nucleus specific return code: Service unavailable */
   public static final int RCB_SERVICE_UNAVAILABLE = 1;
	    
   /**Servlet/Nucleus specific return code: User unidentified */
   public static final int RCB_USER_UNIDENTIFIED = 2;

   /**Servlet/Nucleus specific return code: User too often billed */
   public static final int RCB_BILLED_TOO_OFTEN = 3;

   /**Servlet/Nucleus specific return code: Out of charge */
   public static final int RCB_OUT_OF_CHARGE = 1001;

   
    
    
    
    /** Specific values for networkStatusReturn(). Connecting started */
    public static final int RC_RT_CONNECT = 1024;

    /** Specific values for networkStatusReturn(). Disconnected from N#cleus/P2P network */
    public static final int RC_RT_DISCONNECT = 1025;

    /** Specific values for networkStatusReturn(). Exception occured in Thread that runs the communication */
    public static final int RC_RT_EXCEPTION = 1026;


    /** Event param key: Network-specific error-code (each integer code is linked to a textual message) #M7documented */
    public static final String EV_KEY_CODE = "Code";

    /** Event param key: Channel - used for Chat-Events or Event Channel Subscription requests #M7documented */
    public static final String EV_KEY_CHANNEL = "Channel";

    /** Event param key: Custom string   #M7documented */
    public static final String EV_KEY_INFO = "Data";

    /** Event param key: Nucleus actorNr  #M7documented */
    public static final String EV_KEY_ACTORNR = "ActorNr";

    /** Event param key: name of a user  #M7documented */
    public static final String EV_KEY_USERNAME = "Username";

    /** Event param key: info about which user the turn is for   #M7documented */
    public static final String EV_KEY_NEXTUSER = "Who";

    /** Event param key: chosen pollfrequency at the server   #M7documented */
    public static final String EV_KEY_POLLFREQ = "PollFreq";

    /** Event param key: pollfrequency while idle at the server   #M7documented */
    public static final String EV_KEY_POLLIDLE = "PollIdle";

    /** Event param key: multiplier of the pollfreq at the server  #M7documented  */
    public static final String EV_KEY_POLLMULT = "PollMult";

    /** Event param key: Nucleus count   #M7documented */
    public static final String EV_KEY_COUNT = "Count";

    /**Event param key: Nucleus actorSession   #M7documented */
    public static final String EV_KEY_ACTORSESSION = "ASID";

    /** Event param key: Nucleus group number online  #M7documented */
    public static final String EV_KEY_NUMONLINE = "NumOnline";

    /** Event param key: Nucleus group number playing  #M7documented */
    public static final String EV_KEY_NUMPLAYING = "NumPlaying";

    /** Event param key: ActorSession skill value  #M7documented */
    public static final String EV_KEY_SKILL = "Skill";

    /** Event param key: Nucleus number of buddies  #M7documented */
    public static final String EV_KEY_NUMBUD = "NumBud";

    /** Event param key: Nucleus number of online buddies  #M7documented */
    public static final String EV_KEY_NUMBUDON = "NumBudOn";

    /** Event param key: Nucleus number of invisible users  #M7documented */
    public static final String EV_KEY_NUMINV = "NumInv";

    /** Event param key: Nucleus number of ActorSessions  #M7documented */
    public static final String EV_KEY_NUM_AS = "NumAS";

    /** Event param key: Nucleus actorinformation - mayl be names, stats, etc.  #M7documented */
    public static final String EV_KEY_ACTORINFO = "ActorInfo";

    /** Event param key: Nucleus culture  #M7documented */
    public static final String EV_KEY_CULTURE = "Culture";

    /** Event param key: Nucleus number of Players  #M7documented */
    public static final String EV_KEY_M_PLAYERS = "NumPlaying";

    /** Event param key: Nucleus minimum number of Players  #M7documented */
    public static final String EV_KEY_M_MIPLAYERS = "MinAS";

    /** Event param key: Nucleus minimum number of Players  #M7documented */
    public static final String EV_KEY_M_MINPLAYERS = "MinAS";

    /** Event param key: Nucleus maximum number of Players  #M7documented */
    public static final String EV_KEY_M_MAXPLAYERS = "MaxAS";

    /** Event param key: Nucleus maximum skill    #M7documented */
    public static final String EV_KEY_M_MAXSKILL = "MaxSkill";

    /** Event param key: Nucleus average skill    #M7documented */
    public static final String EV_KEY_M_AVGSKILL = "AvgSkill";

    /** Event param key: Nucleus Matchmaking pool parameter    #M7documented */
    public static final String EV_KEY_POOL = "Pool";

    /** Event param key: Nucleus status of ActorSession / Room    #M7documented */
    public static final String EV_KEY_STATUS = "Status";

    /** Event param key: Nucleus unique game UserID    #M7documented */
    public static final String EV_KEY_USERID = "UserID";

    /** Event param key: User Lobby    #M7documented */
    public static final String EV_KEY_USERLOBBY = "Lobby";

    /** Event param key: Nucleus netowrk message    #M7documented */
    public static final String EV_KEY_ERROR = "Error";

    /** Event param key: UTC timestamp of server side, if web-reporting is activated     #M7documented */
    public static final String EV_KEY_UTC = "Utc";

    /** Billing multifuctional Event param key: Status code, describing the result of the assetrequest    #M7documented */
    public static final String EV_KEY_BILLSTATUS = "Status";

    /** Billing multifuctional Event param value: OK */
    public static final byte EV_BILLSTATUS_OK = 0;

    /** Billing multifuctional Event param value: Generic return code for Nucleus trasaction errors (caused probably by a wrong parameter) #M7documented */
    public static final byte EV_BILLSTATUS_ACTION = 1;

    /** Billing multifuctional Event param value: Generic return code for Billing error #M7documented */
    public static final byte EV_BILLSTATUS_ERROR = 2;

    /** Billing multifuctional Event param key: Billing action */
    public static final String EV_KEY_BILLACTION = "BillingAction";

    /** Billing action value */
    public static final byte BILLACTION_S2S = 0;

    /** Billing action value */
    public static final byte BILLACTION_SMSSEND = 1;

    /** Billing action value */
    public static final byte BILLACTION_VALIDATEMSISDN = 2;

    /** Billing action value */
    public static final byte BILLACTION_RELOGIN = 3;

    /** Billing multifuctional Event param key: URL    #M7documented */
    public static final String EV_KEY_URL = "URL";

    /** Billing multifuctional Event param key: Receiver adress to which Mobile Originate SMS messages should send to    #M7documented */
    public static final String EV_KEY_BILLSMSTO = "SmsTo";

    /** Billing multifuctional Event param key: The exact text of the message the Mobile needs to submit to the Receiver adress    #M7documented */
    public static final String EV_KEY_BILLSMSTXT = "SmsTxt";

    /** Billing multifuctional Event param key: Throwback/Indication if asset is locked to WMA - then it needs the BillingWMA.SDK for SMS UserInteraction    #M7documented */
    public static final String EV_KEY_BILLSMSWMA = "SmsWma";

    /** ID of the successfully bought asset.    #M7documented */
    public static final String EV_KEY_BILLASSETID = "AssetId";

    /** Id of the successfully bought asset instance.    #M7documented */
    public static final String EV_KEY_BILLASSETINSTANCEID = "AssetInstanceId";

    /** Billing multifuctional Event param key: Error Code    #M7documented */
    public static final String EV_KEY_BILLERROR = "ERR";

    /** Billing multifuctional Event param key: Debug information    #M7documented */
    public static final String EV_KEY_BILLDEBUG = "DBG";



    /** Event type: The client can return to interact (resuming application) */
    public static final byte EV_ACTIVATE = (byte) 0x00;

    /** Event type: The client is ready for interaction (suspending application) */
    public static final byte EV_DEACTIVATE = (byte) 0x01;

    /** Event type: Another client quit the game */
    public static final byte EV_QUIT = (byte) 0x02;

    /** Event type: Another client ended the game (possibly even the current match) */
    public static final byte EV_END = (byte) 0x03;

    /** Event type: A match has just started */
    public static final byte EV_START = (byte) 0x04;

    /** Event type: Another client joined the game */
    public static final byte EV_MATCH = (byte) 0x34;

    /** Event type: Another client joined the match */
    public static final byte EV_JOIN = (byte) 0x05;

    /** Event type: Turn Event (given due to state transitions in TurnBased mode) */
    public static final byte EV_TURN = (byte) 0x06;

    /** Event type: A text message from another client has been received */
    public static final byte EV_TXTMSG = (byte) 0x07;

    /** Event type: Data from another client has been received */
    public static final byte EV_DATA = (byte) 0x08;

    /** Event type: Some status updates */
    public static final byte EV_STATUS = (byte) 0x32;

    /** Event type: Match abort */
    public static final byte EV_INV = (byte) 0x33;

    /** Event type: Nucleus poll Event */
    public static final byte EV_POLL = (byte) 0x35;

    /** Event type: Nucleus news Event */
    public static final byte EV_NEWS = (byte) 0x36;

    /** Event type: Nucleus announcement Event */
    public static final byte EV_ANNOUNCEMENT = (byte) 0x37;

    /** Event type: Nucleus upsell Event */
    public static final byte EV_DEMO_OFFER = (byte) 0x38;

    /** Event type: New buddy Event */
    public static final byte EV_NEW_BUDDY = (byte) 0x39;


    /** Event type: Response for the Login */
    public static final byte EV_LOGINRESPONSE = (byte) 0x46;

    /** Event type: Response for the Registration */
    public static final byte EV_REGISTERRESPONSE = (byte) 0x47;

    /** Event type: Response for the Rename */
    public static final byte EV_RENAMED = (byte) 0x48;

    /** Event type: Billing result called by callback */
    public static final byte EV_BILLING_RESULT = (byte) 0x49;

    /** Event type: A lobby has been joined */
    public static final byte EV_RT_JOIN = (byte) 0x5A;

    /** Event type: A lobby has been left */
    public static final byte EV_RT_LEAVE = (byte) 0x5B;

    /** Event type: Nearly like a post-event.. used to send sync-data */
    public static final byte EV_RT_DATA = (byte) 0x63;

    /** Event parameter key: Contains the netClientID of the user that sent the event to you */
    public static final Byte EV_RT_KEY_ACTORNR = new Byte((byte) 0x9);

    /** Event parameter key: A list with actors inside the lobby */
    public static final Byte EV_RT_KEY_ACTORLIST = new Byte((byte) 0xB);

    /**  Event parameter key: describes the user error */
    public static final Byte EV_RT_KEY_CODE = new Byte((byte) 0x3C);

    /**  Session sharing: Starts common data sharing, every client knows the others data.. each data key has to be unique */
    public static final byte EV_CUSTOM = (byte) 100;


    /** Code of M7 network event M7_EV_STATUS: ok */
    public static final byte M7_EV_STATUS_OK = (byte) 0;
    /** Code of M7 network event M7_EV_STATUS: M7 not registered */
    public static final byte M7_EV_STATUS_NOREG = (byte) 1;
    /** Code of M7 network event M7_EV_STATUS: M7 registered */
    public static final byte M7_EV_STATUS_REG = (byte) 2;
    /** Code of M7 network event M7_EV_STATUS: M7 registered and renamed */
    public static final byte M7_EV_STATUS_REGRENAMED = (byte) 3;
    /** Code of M7 network event M7_EV_STATUS: user renamed on server-side (possibly incorrect name) */
    public static final byte M7_EV_STATUS_RENAMED = (byte) 4;
    /** Code of M7 network event M7_EV_STATUS: rename error */
    public static final byte M7_EV_STATUS_ERR = (byte) 5;
    /** Code of M7 network event M7_EV_STATUS: rename not done */
    public static final byte M7_EV_STATUS_NOT_RENAMED = (byte) 6;


    /** State of M7 Login results: Login is ok */
    public static final byte LOGIN_STATUS_OK = (byte) 0;

    /** State of M7 Login results: Login is completed by webservice */
    public static final byte LOGIN_STATUS_WAIT = (byte) 1;

    /** State of M7 Register results: Register is ok */
    public static final byte STATUS_OK = (byte) 0;

    /** State of M7 Register results: Registration is completed by webservice */
    public static final byte STATUS_WAIT = (byte) 1;

    /** Buddy status bit: visible */
    public static final byte BUDDY_ST_BIT_VISIBLE = (byte) 0x01;

    /** Buddy status bit: online */
    public static final byte BUDDY_ST_BIT_ONLINE = (byte) 0x02;

    /** Buddy status bit: same game */
    public static final byte BUDDY_ST_BIT_SAMEGAME = (byte) 0x04;

    /** Buddy status bit: playing */
    public static final byte BUDDY_ST_BIT_PLAYING = (byte) 0x08;

    /** Buddy status bit: owns game */
    public static final byte BUDDY_ST_BIT_OWNSGAME = (byte) 0x10;

    /** Buddy status bit: removed */
    public static final byte BUDDY_ST_BIT_REMOVED = ((byte) 0x80);

    /** Channel-type: Never changes, must be short    */
    public static final byte CHT_SHORT_GLOBAL = (byte) 0;

    /** Channel-type: Never changes, can be longer (short is meant to be very short !)    */
    public static final byte CHT_LONG_GLOBAL = (byte) 1;

    /** Channel-type: Unique for this game-session    */
    public static final byte CHT_APP_LIFE = (byte) 2;

    /** Channel sub type: Used for confirmation */
    public static final byte CH_TICK = (byte) 0;

    /** Channel sub type: User has subscribed to the channel */
    public static final byte CH_JOIN = (byte) 1;

    /** Channel sub type: User left the channel */
    public static final byte CH_LEAVE = (byte) 2;

    /** Channel sub type: Server creates Channel (only channel creator gets the tick) */
    public static final byte CH_CREATE = (byte) 3;

    /** Channel sub type: Server wants to skip old channels */
    public static final byte CH_SKIPOLD = (byte) 4;

    /**
     * Called upon reception. This method has to be implemented to receive event callbacks using the NeutronClient<br>
     * 
     * @param event received event code
     * @param data data sent by the event
     */

    void eventAction(int event, Hashtable data);

    /**
     * Automatically called when: Connecting, disconnecting
     * @param ret  If "RC_RT_EXCEPTION" is passed as ret, the code contains the exception textkey (debugReturn method
     * gives you a plaintext)
     * @param code should be the textual description of the returncode.
     */
    void networkStatusReturn(int ret, int code);

    /**
     * Returncode Listener
     * @param mId message id
     * @param ret return code
     * @param pars returned parameters
     * @param code additional code
     */
    void nPeerReturn(byte mId, int ret, Hashtable pars, short code);

    /**
     * Returncode Listener
     * @param r  If "RC_RT_EXCEPTION" is passed as ret, the code contains the exception textkey (debugReturn method
     * gives you a plaintext)
     * @param userId
     */
    void loginReturn(int r, byte userId);

    /**
     * status is a byte, and the M7_EV_STATUS_* codes 0 to 6 fit it. The type does not limit status
     * to those codes, so any byte value can arrive and a handler needs a default branch.
     */
    void renameUserReturn(int r, byte status);

    /**
     * Returncode Listener
     * 
     * @param r  If "RC_RT_EXCEPTION" is passed as ret, the code contains the exception textkey (debugReturn method
     * gives you a plaintext)
     * @param password 
     */
    void setWebPasswordReturn(int r, String password);

    /**
     * Only the return code comes back, so the outcome is read solely by comparing r with the RC_*
     * constants.
     */
    void logoutReturn(int r);

    /**
     * Interface methods are implicitly public and abstract, so the explicit public here and on the
     * other callbacks changes nothing. Implementing methods must still be declared public. String
     * games[] is the same type as String[] games.
     */
    public void gamesListReturn(int r,String games[]);

    /**Returncode Listener
     * @param r  If "RC_RT_EXCEPTION" is passed as ret, the code contains the exception textkey (debugReturn method gives you a plaintext)
     *@param position
     */
    void setScoreReturn(int r,String position);
    
    /**Returncode Listener
     * @param r  If "RC_RT_EXCEPTION" is passed as ret, the code contains the exception textkey (debugReturn method gives you a plaintext)
     *@param players
     *@param scores
     */
    void setScoreReturn(int r,String players[],int scores[]);
    
    /**Returncode Listener
     * @param r  If "RC_RT_EXCEPTION" is passed as ret, the code contains the exception textkey (debugReturn method gives you a plaintext)
     *@param players
     */
    void getScoresByReturn(int r,String players[]);
    
    /**Returncode Listener
     * @param r  If "RC_RT_EXCEPTION" is passed as ret, the code contains the exception textkey (debugReturn method gives you a plaintext)
     *@param highscorePosition
     */
    void getScorePositionReturn(int r,int highscorePosition);

    /**
     * The signature says nothing about the length of val or whether it can be null, so check both
     * before indexing.
     */
    void getShadowReturn(int r, byte[] val);

    /**
     * connId is a signed short, covering -32768 to 32767. If the sending side treats it as
     * unsigned, 40000 arrives as -25536, and connId & 0xFFFF recovers 40000.
     */
    public void gameCreateReturn(int r, byte mode, short connId, String[] users);

    /**
     * No count parameter comes with users, so its length is the only size information a handler
     * gets.
     */
    public void gameInviteReturn(int r, String[] users);

    /**
     * Returncode Listener
     * 
     * @param r  If "RC_RT_EXCEPTION" is passed as ret, the code contains the exception textkey (debugReturn method
     * gives you a plaintext)
     */
    void sendGameDataReturn(int r);

    public void getEventHistoryReturn(int r);

    /**
     * Callers that index assetIds must treat an empty array and a null reference as separate
     * cases.
     */
    void getPackagesReturn(int r, String[] assetIds);

    /**
     * Some return codes share values across groups. RCB_NOT_INCLUDED and RC_BILLING_NOTINCLUDED
     * are both 403, and RCB_WMA_UNAVAILABLE and RC_BILLING_SMS_UNAVAILABLE are both 404. So r
     * alone cannot tell which meaning applies, and a switch that lists both names of a pair fails
     * to compile as a duplicate case label.
     */
    void billingInitReturn(int r);

    /**
     * The same overlap applies here. RCB_FATAL_SERVER_ERROR and RCB_SERVICE_UNAVAILABLE are both
     * 1, so a handler that switches on r can list only one of those names.
     */
    void billingProcessPaymentReturn(int r);

    public void sendSMSReturn(int r);

    void deactivateQuitReturn(int r);
    
    void startEndReturn(int r);
    
    public void pingReturn(int r);

    /**
     * Each status entry is a signed byte, so BUDDY_ST_BIT_REMOVED, written as (byte) 0x80, equals
     * -128. If these entries carry the BUDDY_ST_BIT_* flags, test each one with a mask such as
     * (status[i] & BUDDY_ST_BIT_REMOVED) != 0, because a check like status[i] > 0 treats a removed
     * entry as negative. newBuddies and oldBuddies are signed bytes too, so a count above 127
     * arrives negative: 200 reads as -56 unless masked with 0xFF.
     */
    void buddyGetListReturn(int r, byte newBuddies, byte oldBuddies, String[] userIds, byte[] status, String[] userNames, String[] infos, int[] skills);

    /**
     * visibility uses the C-style declarator and is a String[]. status is a signed byte; if it
     * carries BUDDY_ST_BIT_* flags, the sign rule described for buddyGetListReturn applies.
     */
    void buddySetReturn(int r,String name, byte status,String info,String customInfo,String visibility[]);

    /**
     * skill is a plain int, and the signature sets no range for it, so zero and negative values
     * are possible.
     */
    void skillReturn(int r, int skill);

    void setActorInfoReturn(int r);

    /**
     * aborted arrives separately from r, so a handler reads both rather than inferring one from
     * the other.
     */
    void abortMatchmakingReturn(int r, boolean aborted);

    /**
     * keysAndValues is a raw Hashtable, so the handler must cast each value it reads. Hashtable
     * never stores null keys or values, so a missing entry shows up only as get returning null.
     * Keys of type Byte, like the EV_RT_KEY_* constants, match only a Byte lookup, because
     * Byte.equals rejects an Integer holding the same number. transaction is a signed byte, so
     * values above 127 read as negative.
     */
    void customOpReturn(int r, byte transaction, Hashtable keysAndValues);

    /**
     * stats arrives as text, so any numeric entry must be parsed by the handler, which also has to
     * deal with values that fail to parse.
     */
    public void getStatsForUserReturn(int r,String stats[]);

    /**
     * Every implementing class must define all of these callbacks, this one included. Adding a
     * method or changing a signature here breaks each implementer until it is updated.
     */
    public void rateGameReturn(int r);

    /**
     * Called on debug notifications
     * @param message  the debug message
     */
    void debugReturn(String message);
}
