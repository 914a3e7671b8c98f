/*
 * Checked exception built from a cause or a message; the loaders use the message form when
 * offline.
 */
package dorlaren.mobile.tds.backend.remote;

public class NetworkNotConnectedException extends Exception {

	private static final long serialVersionUID = 1469879794531336702L;

	public NetworkNotConnectedException(Throwable t) {
		super(t);
	}

	public NetworkNotConnectedException(String message) {
		super(message);
	}
	
	
}
