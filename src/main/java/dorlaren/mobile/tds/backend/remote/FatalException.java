/*
 * Checked exception wrapping a cause; loaders raise it when response parsing fails.
 */
package dorlaren.mobile.tds.backend.remote;

public class FatalException extends Exception {

	private static final long serialVersionUID = 4189144528620859496L;

	public FatalException(Throwable t) {
		super(t);
	}
	
	
	
}
