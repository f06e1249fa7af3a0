/*
 * Splits a millisecond count into days, hours, minutes, seconds and milliseconds once, at
 * construction. Each part is then returned as a decimal string, with zero-padded variants for
 * minutes and seconds.
 */
package net.soldevel.presenter.entities;

public class MilliSecondFormatter {

    /**
     * Unit sizes in milliseconds. They fit in int, and multiplying them by the long fields below
     * keeps the arithmetic in long.
     */
    private static final int UNIT_DAY = 24*60*60*1000;
    private static final int UNIT_HOUR = 60*60*1000;
    private static final int UNIT_MINUTE = 60*1000;
    private static final int UNIT_SECOND = 1000;

    private long mDay;
    private long mHour;
    private long mMinute;
    private long mSecond;
    private long mMilliSecond;

    public MilliSecondFormatter(long milliSeconds) {
        {
            // Each part subtracts the larger units already taken. For 90,061,001 ms that gives 1
            // day, 1 hour, 1 minute, 1 second and 1 ms. Java division truncates toward zero, so
            // -1500 gives second -1 and millisecond -500.
            mDay = milliSeconds/UNIT_DAY;
            mHour = (milliSeconds - mDay*UNIT_DAY)/UNIT_HOUR;
            mMinute = (milliSeconds - mDay*UNIT_DAY - mHour*UNIT_HOUR)/UNIT_MINUTE;
            mSecond = (milliSeconds - mDay*UNIT_DAY - mHour*UNIT_HOUR - mMinute*UNIT_MINUTE)/UNIT_SECOND;
            mMilliSecond = milliSeconds - mDay*UNIT_DAY - mHour*UNIT_HOUR - mMinute*UNIT_MINUTE - mSecond*UNIT_SECOND;
        }
    }

    public String getDay() {
        return String.valueOf(mDay);
    }

    public String getHour() {
        return String.valueOf(mHour);
    }

    public String getMinute() {
        return String.valueOf(mMinute);
    }

    public String getSecond() {
        return String.valueOf(mSecond);
    }

    public String getMilliSecond() {
        return String.valueOf(mMilliSecond);
    }

    public String getMinuteZeroPadding() {
        // Pads only single-character values, so 5 becomes "05" and 12 stays "12"; a negative value
        // such as -1 already has two characters and is left as it is.
        return ((String.valueOf(mMinute)).length() == 1) ? ("0" + mMinute) : ("" + mMinute);
    }

    public String getSecondZeroPadding() {
        return ((String.valueOf(mSecond)).length() == 1) ? ("0" + mSecond) : ("" + mSecond);
    }

    public boolean equalUntilSecond(MilliSecondFormatter anotherTime) {
        // Milliseconds are ignored, so two times that differ only below one second compare equal;
        // days have no upper bound.
        return (getDay().equals(anotherTime.getDay()) &&
                getHour().equals(anotherTime.getHour()) &&
                getMinute().equals(anotherTime.getMinute()) &&
                getSecond().equals(anotherTime.getSecond()));
    }
}
