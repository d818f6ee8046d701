package com.valrolor.sima.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The option values that the sitemap rests on: anything but a listed key adds nothing. */
public class ValuesTest {

	@Test
	public void unknownKeysAddNothing() {
		// Only "1" selects Level; any other key, numeric or not, falls back to None.
		assertEquals(PriorityValues.Level, PriorityValues.find("1"));
		assertEquals(PriorityValues.None, PriorityValues.find("2"));
		assertEquals(PriorityValues.None, PriorityValues.find("x"));
		// "0" (the default), an unknown key and null all give null, so no changefreq is written.
		assertEquals("never", ChangeFreqValues.find("7"));
		assertNull(ChangeFreqValues.find("0"));
		assertNull(ChangeFreqValues.find("8"));
		assertNull(ChangeFreqValues.find(null));
	}
}
