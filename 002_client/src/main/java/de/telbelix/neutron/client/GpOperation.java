/*
 * Runs one request/response exchange for a client operation. Callers fill a Byte-keyed parameter
 * table, choose an operation type and call execute. For OPT_N and OPT_CUST, execute serializes the
 * parameters through Neutron, posts them over an HttpConnection and deserializes the reply into
 * the return-value table. The integer result is either a transport status taken from the
 * NeutronListener codes or, when the transport succeeded, the code the server placed under P_ERR.
 * For OPT_PSMS the URL is handed to SenderPSMS instead and no HTTP exchange happens. reset clears
 * the tables and flags so an instance can be reused, keeping its URL and invocation id.
 */
package de.telbelix.neutron.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.e;

public class GpOperation {

	private final String footprint = "{Footprint.Transport.Operation}";
	
	/**
	 * Selects how execute talks to the server. Only OPT_N and OPT_CUST write a serialized body and
	 * parse the reply. OPT_PSMS takes the SMS path, and any other value opens the connection
	 * without writing a body.
	 */
	byte _opType;
	
	static final byte OPT_N = 0;
	static final byte OPT_GET = 1;
	static final byte OPT_PSMS = 3;
	static final byte OPT_TCP = 4;
	static final byte OPT_TCP_I = 5;
	static final byte OPT_CUST = 6;
	
	static final boolean DEBUG_INCOMING = false;
	
	/**
	 * When false, execute returns 0 right after an HTTP 200, without reading the body or looking
	 * up P_ERR.
	 */
	private boolean _doDeserialize = true;

	protected String _url = null;
	private String _serverError = null; 

	Hashtable _parameters = new Hashtable();
	Hashtable _returnValues = new Hashtable();
	
	/**
	 * opCode and invocID are passed to Neutron.serializeParameters with the parameters, and
	 * returnCode keeps the last result of execute.
	 */
	int returnCode;	byte opCode; short invocID; String errorHint; // protocol
	
	
	public GpOperation(String url, byte[] sessionId, byte operation) {
				
		this._url = url;
		this.opCode = operation;
		// Each new operation takes the next value of the shared Neutron.invocID counter, so
		// operations built one after another get consecutive ids.
		this.invocID = Neutron.invocID++;
		
		// The session id is sent as the P_SID parameter only when one is supplied, so a null id
		// leaves the parameter table empty.
		if (sessionId != null) {
			this.addParameter(Neutron.P_SID, sessionId);
		}
		
	}
	
	public void setUrl(String url) {
		_url = url;
	}
	
	
	/**
	 * Configures a confirm-style call: no request body is written, and an HTTP 200 yields 0
	 * without parsing a reply.
	 */
	public void setDoConfirm() {
		_opType = OPT_GET;
		_doDeserialize = false;	
	}
	
	public void setOpType(byte opType) {
		_opType = opType;
	}

	public void setDoDeserialize(boolean doIt) {
		_doDeserialize = doIt;
	}
	
	public void setOperation(byte operation) {
		opCode = operation;
	}
	
	public byte getOperation() {
		return opCode;
	}
	
	public void addParameter(Byte key, Object value) {
		_parameters.put(key, value);
	}

	public Hashtable getParameters() {
		return _parameters;
	}

	public Object getRetVal(Byte key) {
		return _returnValues.get(key);
	}	
	
	public Hashtable getRetVals() {
		return _returnValues;
	}
	
	/**
	 * Restores the constructed defaults, except that opCode becomes 100 and the URL and invocID
	 * are kept. Both tables are cleared in place, so Hashtable references obtained earlier from
	 * getParameters or getRetVals see them empty.
	 */
	public void reset() {
		opCode = 100;
		_parameters.clear();
		_returnValues.clear();
		_serverError = null;
		_opType = OPT_N;
		_doDeserialize = true;
	}
	
	private DataOutputStream dout = null;
	private DataInputStream din = null;
	
	
	final static byte[] headerBytes = {
		69, 71, 78, // "EGN"
		1, 3, 1, 4, 0, 0, 
		(byte) (6)
	};
	
	final static byte initTCPBytes[] = { (byte) 254, 0, 0, 0, 18, 0, 69, 71, 78, 0, 2, 2, 5, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0 };
	
	final static byte tcpHead[] = { -2, 0, 0, 0, 0, 1 };
	
	public static int debugOpCount = 0;
	public static int debugSerCount = 0;
	
	/**
	 * Results in order of checking: RC_OP_ERROR without a URL; 0 after a PSMS send; a security or
	 * IO code from the catch blocks; RC_SERVER_MAINTENANCE on HTTP 503; RC_OP_NETWORK_ERROR for
	 * other non-200 statuses; RC_OP_SERVER when _serverError is non-null; otherwise the server's
	 * P_ERR value. For example, a 200 reply carrying P_ERR 0 yields 0, and a 404 yields
	 * RC_OP_NETWORK_ERROR.
	 */
	public int execute() {
		returnCode = 0;
			
		// no target url
		if(_url == null) {
			returnCode = NeutronListener.RC_OP_ERROR;
			return returnCode;
		}

		
		// debugOpCount is lowered again in the finally block after the connection is closed.
		// debugSerCount restarts at zero for each call and marks how far the steps got.
		debugOpCount++;
		debugSerCount = 0;
		
    	HttpConnection connection = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		
    	try {
        	// The PSMS path returns before any HTTP connection is opened, and its exceptions are
        	// mapped to RCB_WMA_UNAVAILABLE by the catch blocks below.
        	if (_opType == OPT_PSMS) {
        		Connection psmsConnection = Connector.open(_url);
        		SenderPSMS.sendPSMS(psmsConnection);
        		psmsConnection.close();
        		return 0;
        	}
    		
        	connection = (HttpConnection) Connector.open(_url);
    		debugSerCount++;
    		
    		byte[] toSend = null;
    		
    		switch (_opType) {
    		case OPT_CUST:
    		case OPT_N:
    			
	    		// The body is serialized into one array first so its exact length can go into
	    		// Content-Length. HttpConnection request properties have to be set before the
	    		// output stream is opened.
	    		toSend = Neutron.serializeParameters(_parameters, false, opCode, invocID);
    			debugSerCount++;
				
    			connection.setRequestMethod(HttpConnection.POST);
    			connection.setRequestProperty("Content-Length", Integer.toString(toSend.length));
    			if (Neutron.setKeepAlive) connection.setRequestProperty("Connection", "Keep-Alive");

    			debugSerCount++;
    			outputStream = connection.openOutputStream();
 
        		debugSerCount++;

        		outputStream.write(toSend);
        		
        		// The network timer starts only after the body is written, and roundtripTime below
        		// is measured from this value.
        		HttpSender.timeNetworkStart = e._n(); 

        		HttpSender.byteCounter += toSend.length;
        		
        		debugSerCount++;
        		break;
    		}
                
        	// getResponseCode sends the request if it has not gone out yet and blocks until the
        	// status line arrives.
        	int responseCode = connection.getResponseCode();
        	    
        	// The difference is cast to short, so values outside the short range wrap.
        	Neutron.roundtripTime = (short) (e._n() - HttpSender.timeNetworkStart);
        		
        	debugSerCount++;
        	if (responseCode == 200) {
        		if (!_doDeserialize){
        			returnCode = 0;
        			return returnCode; 
        		}
        		
        		debugSerCount++;
 
        		int len = (int) connection.getLength();
        		
        		HttpSender.byteCounter += len;
   
        		inputStream = connection.openInputStream();
            	
            	switch (_opType) {
        		case OPT_CUST:
            	case OPT_N:
						 // Fills _returnValues in place, and the P_ERR entry placed there becomes
						 // the final result below.
						 Neutron.deserializeParameters(inputStream, _returnValues, true);
		        		 break;
            	}
        		debugSerCount++;
        	} else if (responseCode == 503) {
        		returnCode = NeutronListener.RC_SERVER_MAINTENANCE;
        		return returnCode; 
        	} else {
        		returnCode = NeutronListener.RC_OP_NETWORK_ERROR;
        	}
    		
        } catch (java.lang.SecurityException e) {
			// On the PSMS path a SecurityException, such as a refused permission to open the
			// connection, maps to the SMS-unavailable code; on the HTTP path it maps to the
			// network security code.
			if (_opType == OPT_PSMS) {
				return (returnCode = NeutronListener.RCB_WMA_UNAVAILABLE);
			} else {
				return (returnCode = NeutronListener.RC_NETWORK_SECURITY_ERROR);
			}
        	
        	
        } catch (java.io.IOException e) {
        	
        	if (_opType == OPT_PSMS) {
				return (returnCode = NeutronListener.RCB_WMA_UNAVAILABLE);
			} else {
				return (returnCode = NeutronListener.RC_OP_NETWORK_ERROR);
			}
        	
        } finally {
        	
        	debugSerCount++;
        	
    		// Stream close errors are swallowed so that the connection close below still runs.
    		try {
    			if (inputStream != null) inputStream.close();
    			if (outputStream != null) outputStream.close();
    		} catch (IOException   e) {
    			
    		}
    		
    		try {
    			if (connection != null) {
    				connection.close();
    			}
    			connection = null;
    			debugOpCount--;
    			
    		} catch (IOException   e) {
    			
    		}
        	
        }
    	
	// This overrides any non-early result, including RC_OP_NETWORK_ERROR from a non-200 status.
	if (_serverError != null) {
    		returnCode = NeutronListener.RC_OP_SERVER;
    	}
    	
		// Zero here means the transport succeeded, so the server's own code replaces it. This
		// requires an Integer stored under P_ERR.
		if (returnCode == 0) {
			// accepted -> actual error code from server
			returnCode = ((Integer) _returnValues.get(Neutron.P_ERR)).intValue();
		}
    	
		return returnCode;
    }


}
