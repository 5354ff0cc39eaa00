/*
 * Pairs a PrayerID with its due Date; fields are package-visible and also have getters.
 */
package org.tordarex;

import java.util.Date;

class ScheduleInfo {
	PrayerID prayerID;
	Date time;

	public ScheduleInfo(PrayerID id, Date tm) {
		prayerID = id;
		time = tm;
	}

	public PrayerID prayerID() {
		return prayerID;
	}

	public Date time() {
		return time;
	}
}
