package com.welvavex.mobile.geodetic;

/**
 * A geodetic datum: its ellipsoid and its shift from WGS84 in metres.
 */
public class Datum {

	public static final Datum WGS84 = new Datum("WGS84", 6378137.0, 1 / 298.257223563, 0, 0, 0);
	public static final Datum NAD83 = new Datum("NAD83", 6378137.0, 1 / 298.257222101, 0, 0, 0);
	public static final Datum NAD27 = new Datum("NAD27", 6378206.4, 1 / 294.9786982, -8, 160, 176);

	private static final Datum[] DATUMS = { WGS84, NAD83, NAD27 };

	private final String name;
	final double a;
	final double f;
	final double dx;
	final double dy;
	final double dz;

	private Datum(String name, double a, double f, double dx, double dy, double dz) {
		this.name = name;
		this.a = a;
		this.f = f;
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
	}

	public String getName() {
		return name;
	}

	/**
	 * The datum of that name (case ignored); WGS84 for an unknown or null name.
	 */
	public static Datum fromName(String name) {
		for (Datum datum : DATUMS) {
			if (datum.name.equalsIgnoreCase(name)) {
				return datum;
			}
		}
		return WGS84;
	}
}
