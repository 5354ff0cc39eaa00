package org.tordarex;

/**
 * A stored date: month is zero-based like Calendar.MONTH.
 */
class DateStruct {
	private final int mYear, mMonth, mDay;

	DateStruct(int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;
	}

	int getYear() {
		return mYear;
	}

	int getMonth() {
		return mMonth;
	}
}
