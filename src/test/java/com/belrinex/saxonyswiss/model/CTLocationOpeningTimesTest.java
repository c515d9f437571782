/*
 * Checks that CTLocationOpeningTimes reads a JSON array with one entry per day, starting on
 * Monday, where each entry lists begin/end frames. Complete frames are kept. A day whose entry is
 * empty, is not an array, or holds only a frame without an end reads as closed. A week with no
 * entries counts as empty.
 */
package com.belrinex.saxonyswiss.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CTLocationOpeningTimesTest {

	@Test
	public void readsAWeekWithOneClosedDayAndDropsIncompleteFrames() throws Exception {
		String day = "[{\"begin\":\"09:00\",\"end\":\"12:00\"},{\"begin\":\"14:00\",\"end\":\"18:00\"}]";
		// Index 0 is Monday, so the empty third entry is Wednesday, the frame without an end is
		// Saturday and the bare string is Sunday; all three must read as closed.
		JSONArray week = new JSONArray("[" + day + "," + day + ",[]," + day + "," + day
				+ ",[{\"begin\":\"10:00\"}],\"closed\",[{\"begin\":\"1\",\"end\":\"2\"}]]");

		CTLocationOpeningTimes times = new CTLocationOpeningTimes(week);

		assertTrue(times.isMondayOpen());
		assertEquals(2, times.thuesday.size());
		assertEquals("14:00", times.friday.get(1).from);
		assertEquals("18:00", times.friday.get(1).to);
		assertFalse(times.isWednesdayOpen());
		assertFalse(times.isSaturdayOpen());
		assertFalse(times.isSundayOpen());
		assertFalse(times.isEmpty());
		assertTrue(new CTLocationOpeningTimes(new JSONArray()).isEmpty());
	}
}
