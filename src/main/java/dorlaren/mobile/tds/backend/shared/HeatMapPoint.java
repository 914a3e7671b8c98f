/*
 * Immutable coordinate with its weight; it has only getters, so a point's values are fixed when it
 * is constructed.
 */
package dorlaren.mobile.tds.backend.shared;

/**
 * A weighted point of the heat map layer.
 */
public class HeatMapPoint {

	private final double lat;
	private final double lon;
	private final double intensity;

	public HeatMapPoint(double lat, double lon, double intensity) {
		this.lat = lat;
		this.lon = lon;
		this.intensity = intensity;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public double getIntensity() {
		return intensity;
	}
}
