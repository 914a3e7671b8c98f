/*
 * Holds two string values, an encrypted user ID and a company location ID, set and read through
 * plain accessors with no checks or conversion.
 */
package dorlaren.mobile.tds.backend.shared;

public class WSRegistration {
	
	private String encryptedUserid;
	private String companyLocationID;
	
	public String getEncryptedUserid() {
		return encryptedUserid;
	}
	public void setEncryptedUserid(String encryptedUserid) {
		this.encryptedUserid = encryptedUserid;
	}
	public String getCompanyLocationID() {
		return companyLocationID;
	}
	public void setCompanyLocationID(String companyLocationID) {
		this.companyLocationID = companyLocationID;
	}
}
