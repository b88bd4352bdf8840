package com.calralia.build.utils;

import java.util.regex.Matcher;

/**
 * A release version made of major, minor, patch and revision, written like 7.10.3-12. Versions
 * are ordered numerically by major, then minor, patch and revision.
 */
public class Version implements Comparable<Version> {

	private final int major;
	private final int minor;
	private final int patch;
	private final int revision;

	public Version(final int major, final int minor, final int patch, final int revision) {
		super();
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.revision = revision;
	}

	/**
	 * Parses a version name such as 7.10.3-12.
	 * 
	 * @param version The version name
	 * @return The version
	 * @throws IllegalArgumentException If the name is not a version
	 */
	public static Version parse(final String version) {
		final Matcher matcher = Definitions.VERSION_AND_REVISION_PATTERN.matcher(version);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Not a version: \"" + version + "\".");
		}
		return new Version(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
				Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)));
	}

	/**
	 * Gets the major number
	 * 
	 * @return The major number
	 */
	public int getMajor() {
		return major;
	}

	/**
	 * Gets the minor number
	 * 
	 * @return The minor number
	 */
	public int getMinor() {
		return minor;
	}

	/**
	 * Gets the patch number
	 * 
	 * @return The patch number
	 */
	public int getPatch() {
		return patch;
	}

	/**
	 * Gets the revision
	 * 
	 * @return The revision
	 */
	public int getRevision() {
		return revision;
	}

	@Override
	public int compareTo(final Version other) {
		int result = Integer.compare(major, other.major);
		if (result == 0) {
			result = Integer.compare(minor, other.minor);
		}
		if (result == 0) {
			result = Integer.compare(patch, other.patch);
		}
		if (result == 0) {
			result = Integer.compare(revision, other.revision);
		}
		return result;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch + "-" + revision;
	}

}
