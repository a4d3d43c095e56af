package com.renbera.helpers;

/**
 * A dotted version such as "26.5.0", compared part by part as numbers.
 */
public class DotVersion implements Comparable<DotVersion> {

	private String version;
	private int[] parts;

	/**
	 * A null, empty or non-numeric string gives the unusable version "", which sorts below all.
	 */
	public DotVersion(String version) {
		this.version = "";
		this.parts = new int[0];
		// Only digits joined by single dots pass, so "1..2", "1.", "-1" and "1.0a" all give the
		// empty version with no parts.
		if(version != null && version.matches("\\d+(\\.\\d+)*")) {
			String[] pieces = version.split("\\.");
			parts = new int[pieces.length];
			for(int i = 0; i < pieces.length; i++) {
				parts[i] = Integer.parseInt(pieces[i]);
			}
			this.version = version;
		}
	}

	public String getVersion() {
		return version;
	}

	/**
	 * 1 when this version is greater, -1 when it is smaller, 0 when equal ("1.0" equals "1").
	 */
	@Override
	public int compareTo(DotVersion other) {
		// A missing part counts as 0, so "1.2" equals "1.2.0", and parts compare as numbers, so
		// "1.10" is above "1.9".
		for(int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
			int mine = i < parts.length ? parts[i] : 0;
			int theirs = i < other.parts.length ? other.parts[i] : 0;
			if(mine != theirs) {
				return mine > theirs ? 1 : -1;
			}
		}
		return 0;
	}
}
