package oracle.spatial.rdf.server;

/**
 * Enumerates Oracle Database versions (for improved checking/readability).
 */
public enum OracleDatabaseVersion {
	/**
	 * Each constant carries a double; the named releases from 18c on use X.1, e.g. 19.1, which
	 * keeps them ordered above 12.2.
	 */
	V_PRE_10_2(10.1), V_10_2(10.2), V_11_1(11.1), V_11_2(11.2), V_12_1(12.1), V_12_2(
			12.2), V_18c(18.1), V_19c(19.1), V_20c(20.1), V_21c(21.1), V_23c(23.1), V_25c(25.1);

	// Numeric version used for compatibility comparisons
	private double versionNum;

	OracleDatabaseVersion(double versionNum) {
		this.versionNum = versionNum;
	}

	public double getVersionNum() {
		return versionNum;
	}

	// Checks for compatibility: this version is compatible with another version
	// only if this version number is at least the other version number
	public boolean isCompatible(OracleDatabaseVersion requiredCompatVersion) {
		// Equal versions are compatible. For example, V_19c.isCompatible(V_12_2) is true (19.1 >=
		// 12.2), and the reverse is false.
		return versionNum >= requiredCompatVersion.getVersionNum();
	}

	public String toString() {
		return "Oracle Database Version " + versionNum;
	}

}
