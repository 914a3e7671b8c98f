/*
 * Checked exception built from either an underlying cause or a plain message.
 */
package dorlaren.mobile.tds.backend.remote;

public class ServerConnectionException extends Exception {

	private static final long serialVersionUID = 4189144528620859496L;

	public ServerConnectionException(Throwable t) {
		super(t);
	}

	public ServerConnectionException(String message) {
		super(message);
	}
	
	

}
