/*
 * Checks that parsed versions compare each field as a number and print back unchanged.
 */
package com.calralia.build.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

	@Test
	public void ordersNumerically() {
		assertTrue(Version.parse("1.10.0-1").compareTo(Version.parse("1.9.0-9")) > 0);
		assertTrue(Version.parse("1.9.0-10").compareTo(Version.parse("1.9.0-9")) > 0);
		assertEquals("7.10.3-12", Version.parse("7.10.3-12").toString());
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesOtherNames() {
		// Refused because the leading v and missing revision fail the whole-string match.
		Version.parse("v1.9.0");
	}

}
