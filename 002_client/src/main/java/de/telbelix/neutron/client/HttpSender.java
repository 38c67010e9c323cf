/*
 * Runs GpOperation objects on a background thread that the constructor starts. send stores one
 * pending request. The loop wakes every 50 ms, executes that request when none is running, and
 * passes the finished operation to Neutron.receiveResponse. Results that are network errors, or
 * that arrive after setObsolete, are dropped. setShutDown ends the loop after the current sleep,
 * and the static counters and timers are shared with GpOperation.execute.
 */
package de.telbelix.neutron.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.StreamConnection;

import unnamed.e;

///HttpSender
/// executes queued operations on its own thread and hands the responses to Neutron
public class HttpSender implements Runnable {

	private final String footprint = "{Footprint.Transport.Sender}";
	
	public static final boolean TCP_AVAILABLE = false;
	static final byte TCP_HEADER_BYTES = 6;
	public static boolean tcpUsed = false;
	
	private GpOperation request = null;
	volatile boolean obsolete = false;
	volatile boolean shutDown = false;
	boolean running = false;
	
	
	boolean initDone = false;
	boolean initSent = false; 
	int result = -1;
	
    protected static StreamConnection sConn;
    protected static DataInputStream is;
    protected static DataOutputStream os;
	protected String url;
	
	public static String error;
	public static volatile int debugSenderCount;
	
	Hashtable retVals = new Hashtable();
	
	static GpOperation tcpOp;

	public HttpSender() {
		// byteCounter is static, so creating any sender resets the byte statistics that
		// GpOperation.execute adds to.
		byteCounter = 0;
		shutDown = false;
		new Thread(this).start();
	}

  void send(GpOperation op) {
    this.obsolete = false;
    this.request = op;
  }
  
  void setShutDown() {
    this.shutDown = true;
  }
  
  void setObsolete() {
    this.obsolete = true;
  }
  
  int waitForBytes = TCP_HEADER_BYTES;
  boolean waitsForHeader = true;	
  int msgType = 0; 
  
  static final byte MSGT_INIT = 0;
  static final byte MSGT_OP = 1;
  static final byte MSGT_EV = 2;
  
  public static int byteCounter = 0;	// stat: number of http bytes  

  static long timeNetworkStart; 
  static long timeExecuteStart;
  
  int read;
  byte[] inBuff;
  byte[] inBuffHead;
  
  public void run() {
    debugSenderCount++;
    while (!obsolete) {
      
      // An operation starts only when TCP is not in use or its init has completed, and never while
      // another is running.
      if (request != null && (!tcpUsed || initDone) && !running) {
    	  running = true;
    	  
    	  timeExecuteStart = e._n();
    	  result = request.execute();
    	  
    	  // A stale or network-failed result is not delivered, but the request slot is cleared
    	  // either way so the next send can be picked up.
    	  if (!obsolete && result != NeutronListener.RC_OP_NETWORK_ERROR) {
    		  Neutron.receiveResponse(request);
        	  Neutron.roundtripExecuteTime = (short) (e._n() - timeExecuteStart);
    	  }
    	  result = -1;
    	  running = false;
    	  request = null;
      }  
      
      try { 
    	  Thread.sleep(50);
      } catch (InterruptedException e) { }
      
      // Shutdown becomes obsolete only after the sleep, so the loop exits at its next condition
      // check.
      if (shutDown) obsolete = true;
    }

    debugSenderCount--;
  }
}
