package org.tordarex;

public class ConfigParams {

    /* Location co-ordinates in string datatype */
    public String mLat, mLon;
    /* Calculation method */
    public int mCalcMethod;
    /* TimeZone offset */
    public long mTZOffset;
    /* Sect */
    public int mSect;

    /* Constructor */
    ConfigParams(String lat_, String lon_, int calcMethod_, long tz_, int sect) {
        mLat = lat_;
        mLon = lon_;
        mCalcMethod = calcMethod_;
        mTZOffset = tz_;
        mSect = sect;
    }

    /**
     * Only the exact string "0" counts as unset, so "0.0" reads as configured; mLat must not be
     * null.
     */
    boolean isConfigured() {
      /* Lat 0 indicates uninitialized config params */
        return !mLat.equals("0");
    }
}
