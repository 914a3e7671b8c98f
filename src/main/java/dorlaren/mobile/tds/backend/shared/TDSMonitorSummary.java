/*
 * Plain holder for one monitor alert summary row: group, next check, asset, driver, event date,
 * priority and message strings, plus boxed company location and alert object ids. It is not
 * Parcelable and does no parsing; every field starts null and is filled only through its setter.
 */
package dorlaren.mobile.tds.backend.shared;

public class TDSMonitorSummary {
	private String groupName;
	public String getGroupName() {
		return groupName;
	}
	
	public void setGroupName(String in) {
		groupName = in;
	}

	private String nextCheck;
	public String getNextCheck() {
		return nextCheck;
	}

	public void setNextCheck(String in) {
		nextCheck = in;
	}
	
	private String assetName;
	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	private String driverName;
	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	private String eventDate;
	public String getEventDate() {
		return eventDate;
	}

	public void setEventDate(String eventDate) {
		this.eventDate = eventDate;
	}

	/**
	 * Priority is a String here, whereas TDSMonitorGroup keeps its priority as an Integer.
	 */
	private String priority;
	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	private String message;
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	private Long companyLocationId;
	public Long getCompanyLocationId() {
		return companyLocationId;
	}

	public void setCompanyLocationId(Long companyLocationId) {
		this.companyLocationId = companyLocationId;
	}
	
	private Long alertObjectid;
	public Long getAlertObjectid() {
		return alertObjectid;
	}

	public void setAlertObjectid(Long alertObjectid) {
		this.alertObjectid = alertObjectid;
	}

}
