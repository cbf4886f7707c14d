/*
 * Holds a version as an array of ints parsed from a dotted string and orders two versions part by
 * part, numerically. A part that one version lacks reads as 0, so 4.1 equals 4.1.0 and 4.10 is
 * above 4.9.
 */
package com.lanretro.vsep.vmware;

/**
 * A dotted version number such as 4.1.0; missing parts read as 0 when compared
 */
public class VersionNumber {

	private final int[] parts;

	public VersionNumber(int[] parts) {

		// Cloned so that changes the caller later makes to its array cannot alter this version.
		this.parts = parts.clone();
	}

	/**
	 * @param version dotted version, for example "4.1.0"
	 */
	public VersionNumber(String version) {

		String[] strParts = version.trim().split("\\.");
		parts = new int[strParts.length];
		// A part that is not a decimal integer makes parseInt throw NumberFormatException.
		for (int i = 0; i < strParts.length; i++) parts[i] = Integer.parseInt(strParts[i]);
	}

	/**
	 * @return less than 0, 0 or more than 0 as this version is lower than, equal to or higher than the other
	 */
	public int compare(VersionNumber other) {

		// Runs to the longer length so that trailing parts count: 4.1 against 4.1.1 compares 0
		// with 1 at index 2 and returns less than 0.
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {

			int result = Integer.compare(part(i), other.part(i));
			if (result != 0) return result;
		}
		return 0;
	}

	private int part(int i) {

		return i < parts.length ? parts[i] : 0;
	}

	@Override
	public String toString() {

		StringBuilder version = new StringBuilder();
		for (int part : parts) version.append(version.length() == 0 ? "" : ".").append(part);
		return version.toString();
	}
}
