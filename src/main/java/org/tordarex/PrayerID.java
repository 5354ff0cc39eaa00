/*
 * Prayer and solar event ids; DbAdapter stores their ordinals, so order matters.
 */
package org.tordarex;

enum PrayerID {
	UNKNOWN, FAJR, DHUHR, ASR, MAGHRIB, ISHA,
	SUNRISE, SUNSET, IMSAAK
}
