/*
 * Checked exception carrying no message or cause; only the implicit default constructor exists.
 */
package dorlaren.mobile.tds.backend.remote;

public class PasswordExpiredException extends Exception {

	private static final long serialVersionUID = 6391335277300843485L;

	
	
}
