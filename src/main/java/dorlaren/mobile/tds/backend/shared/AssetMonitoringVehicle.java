/*
 * Plain bean holding one vehicle's monitoring summary: name, address parts, geographic area and
 * network id, last report time with its formatted text, idle and run time, stop and alert counts,
 * miles traveled, motion state with its duration, driver name and company location id. It only
 * stores values through getters and setters and performs no checks. Unlike the other classes here
 * it does not implement Parcelable, so it cannot be passed to writeParcelable.
 */
package dorlaren.mobile.tds.backend.shared;

public class AssetMonitoringVehicle {

	/**
	 * The accessors keep the lowercase spelling, getObjectid and setObjectid, unlike the objectId
	 * accessors in the other classes.
	 */
	private Long objectid;
	private String name;
	private String address;
	private String city;
	private String state;
	private String geoArea;
	private String networkId;
	/**
	 * Raw value, with lastReportFormatted as its display text; nothing here keeps the two in step.
	 */
	private Long lastReport;
	private String lastReportFormatted;
	private Long idleTime;
	/**
	 * Boxed numbers let unset values stay null; callers that unbox them into primitives get a
	 * NullPointerException when a value is missing.
	 */
	private Integer stops;
	private Double milesTraveled;
	private Long runTime;
	/**
	 * openAlerts and totalAlerts are independent fields; nothing enforces that the open count
	 * stays within the total.
	 */
	private Integer openAlerts;
	private Integer totalAlerts;
	private String motionState;
	/**
	 * Paired with motionState; nothing links the two.
	 */
	private Long motionStateSeconds;
	private String driverName;
	/**
	 * Held as an id, whereas Alert carries company location names.
	 */
	private Long companyLocationId;
	
	public Long getObjectid() {
		return objectid;
	}
	public void setObjectid(Long objectid) {
		this.objectid = objectid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getGeoArea() {
		return geoArea;
	}
	public void setGeoArea(String geoArea) {
		this.geoArea = geoArea;
	}
	public String getNetworkId() {
		return networkId;
	}
	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}
	public Long getLastReport() {
		return lastReport;
	}
	public void setLastReport(Long lastReport) {
		this.lastReport = lastReport;
	}
	public String getLastReportFormatted() {
		return lastReportFormatted;
	}
	public void setLastReportFormatted(String lastReportFormatted) {
		this.lastReportFormatted = lastReportFormatted;
	}
	public Long getIdleTime() {
		return idleTime;
	}
	public void setIdleTime(Long idleTime) {
		this.idleTime = idleTime;
	}
	public Integer getStops() {
		return stops;
	}
	public void setStops(Integer stops) {
		this.stops = stops;
	}
	public Double getMilesTraveled() {
		return milesTraveled;
	}
	public void setMilesTraveled(Double milesTraveled) {
		this.milesTraveled = milesTraveled;
	}
	public Long getRunTime() {
		return runTime;
	}
	public void setRunTime(Long runTime) {
		this.runTime = runTime;
	}
	public Integer getOpenAlerts() {
		return openAlerts;
	}
	public void setOpenAlerts(Integer openAlerts) {
		this.openAlerts = openAlerts;
	}
	public Integer getTotalAlerts() {
		return totalAlerts;
	}
	public void setTotalAlerts(Integer totalAlerts) {
		this.totalAlerts = totalAlerts;
	}
	public String getMotionState() {
		return motionState;
	}
	public void setMotionState(String motionState) {
		this.motionState = motionState;
	}
	public Long getMotionStateSeconds() {
		return motionStateSeconds;
	}
	public void setMotionStateSeconds(Long motionStateSeconds) {
		this.motionStateSeconds = motionStateSeconds;
	}
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	public Long getCompanyLocationId() {
		return companyLocationId;
	}
	public void setCompanyLocationId(Long companyLocationId) {
		this.companyLocationId = companyLocationId;
	}
	
}
