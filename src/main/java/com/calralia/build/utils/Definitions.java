package com.calralia.build.utils;

import java.util.regex.Pattern;

/**
 * Definitions shared by the build tools.
 */
public final class Definitions {

	/**
	 * A release version tag name such as 7.10.3-12. Groups 1 to 4 are major, minor, patch and
	 * revision.
	 */
	public static final Pattern VERSION_AND_REVISION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)-(\\d+)");

	private Definitions() {
		super();
	}

}
