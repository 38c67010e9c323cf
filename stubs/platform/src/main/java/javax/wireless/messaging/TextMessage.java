package javax.wireless.messaging;

/** Stand-in for the WMA (JSR 120) text message: only the member the client calls. */
public interface TextMessage extends Message {

	void setPayloadText(String data);
}
