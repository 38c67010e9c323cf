import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Posts form parameters to the servers of one host and returns the reply's body. */
final class GameClient {

	String host;

	GameClient(String host) {
		this.host = host;
	}

	/** The game server's address on the host. */
	String buildUrl(String host) {
		return "http://" + host + "/backend/battleship.asp";
	}

	/** The reply's body, or null when the server can't be reached or refuses. */
	String post(Hashtable params, String url) {
		HttpConnection conn = null;
		try {
			StringBuffer form = new StringBuffer();
			for (Enumeration keys = params.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				form.append(form.length() == 0 ? "" : "&").append(key).append('=')
						.append(GameCanvas.encodeParam((String) params.get(key)));
			}
			byte[] body = form.toString().getBytes();
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.openOutputStream();
			out.write(body);
			out.close();
			if (conn.getResponseCode() != HttpConnection.HTTP_OK)
				return null;
			InputStream in = conn.openInputStream();
			StringBuffer reply = new StringBuffer();
			for (int ch; (ch = in.read()) != -1;)
				reply.append((char) ch);
			in.close();
			return reply.toString();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (IOException e) {
			}
		}
	}
}
