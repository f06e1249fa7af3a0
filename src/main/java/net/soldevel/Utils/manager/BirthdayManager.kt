package net.soldevel.Utils.manager

import android.widget.EditText
import net.soldevel.presenter.activities.SettingRealnameActivity.BirthdayDateDialogItem
import net.soldevel.presenter.entities.DateList
import java.util.Calendar

/**
 * Birth-year choices run from Y-100 to Y-18 inclusive for current year Y, which is 83 entries.
 */
class BirthdayManager() {

    // MARK: Found EditText
    private var mDayEditText: EditText? = null
    private var mMonthEditText: EditText? = null
    private var mYearEditText: EditText? = null

    // MARK: The age of an adult
    private val ADULT_AGE = 18
    private val MAXIMUM_AGE = 100

    // MARK: Found Array for selector
    private val mYearArray: MutableList<BirthdayDateDialogItem> = ArrayList()
    private val mMonthArray: MutableList<BirthdayDateDialogItem> = ArrayList()
    private val mDayArray: MutableList<BirthdayDateDialogItem> = ArrayList()

    /**
     * The date is captured once at construction and never refreshed, so "today" stays fixed for
     * the life of the instance.
     */
    private val mCalendar: Calendar = Calendar.getInstance()

    /**
     * Days start at 31 because no month field is bound yet.
     */
    init {
        setYearArray()
        setMonthArray()
        setDayArray(31)
    }

    fun setUI(yearEditText: EditText, monthEditText: EditText, dayEditText: EditText) {
        this.mYearEditText = yearEditText
        this.mMonthEditText = monthEditText
        this.mDayEditText = dayEditText
    }

    fun getYearArray() : List<BirthdayDateDialogItem> {
        return mYearArray
    }

    fun getMonthArray() : List<BirthdayDateDialogItem> {
        return mMonthArray
    }

    fun getDayArray() : List<BirthdayDateDialogItem> {
        return mDayArray
    }

    // MARK: Private
    // MARK: Set date selector array
    private fun setYearArray() {
        mYearArray.clear()
        ((getCurrentYear() - MAXIMUM_AGE) .. (getCurrentYear() - ADULT_AGE)).forEach {
            mYearArray.add(BirthdayDateDialogItem(DateList(it.toString())))
        }
    }

    private fun setMonthArray() {
        mMonthArray.clear()
        (1..12).forEach {
            mMonthArray.add(BirthdayDateDialogItem(DateList(it.toString())))
        }
    }

    /**
     * Does nothing until setUI binds the fields. The month text must parse as an integer. Values
     * outside 1..12 leave the day list unchanged. February reads the year field, so an empty year
     * gives 28 days.
     */
    fun setDayArray() {
        if (mMonthEditText == null) {
            return
        }
        when(mMonthEditText!!.text.toString().toInt()) {
            1, 3, 5, 7, 8, 10, 12 -> {
                setDayArray(31)
            }
            2 -> {
                setDayArray(if (isLeapYear()) 29 else 28)
            }
            4, 6, 9, 11 -> {
                setDayArray(30)
            }
        }
    }

    private fun setDayArray(endDay: Int) {
        mDayArray.clear()
        (1..endDay).forEach {
            mDayArray.add(BirthdayDateDialogItem(DateList(it.toString())))
        }
    }

    /**
     * Determine leap year
     * @return:Leap year
     */
    private fun isLeapYear(): Boolean {
        if (mYearEditText?.text.toString().isEmpty()) {
            return false
        }
        // Gregorian rule. Years divisible by 400 are leap, and other centuries are not. For
        // example, 2000 is leap, 1900 is not, and 2004 is.
        val isLeapYear = ((mYearEditText?.text.toString().toInt() % 400) == 0) || ((mYearEditText?.text.toString().toInt() % 4) == 0 && ((mYearEditText?.text.toString().toInt() % 100) != 0))
        return isLeapYear
    }

    /**
     * Determine if it is the same or older than the current date
     * @return: true，The current date is the same day or before the adult date
     */
    fun isValidAdult(): Boolean {
        // Adult if born before year Y-18. In year Y-18 exactly, the birth month must be earlier
        // than this month, or the same month with a day no later than today. A birthday falling
        // today counts as adult, and empty fields give false.
        if (isYearValid()) {
            return true
        }
        if (isSameAgeAsAdult()) {
            if (isMonthValid()) {
                return true
            } else {
                // The day is compared only when the month equals the current month. An earlier
                // month was already accepted above.
                if (isSameMonth() && isDayValid()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Determine whether the year is before the adult year
     * @return:true， before the adult year
     */
    private fun isYearValid(): Boolean {
        return mYearEditText?.text.toString() != "" && mYearEditText?.text.toString().toLong() < (getCurrentYear() - ADULT_AGE)
    }

    /**
     * Determine if it is earlier than this month
     * @return:true， from last month
     */
    private fun isMonthValid(): Boolean {
        return mMonthEditText?.text.toString() != "" && mMonthEditText?.text.toString().toLong() < getCurrentMonth()
    }

    /**
     * 今日以前か判断
     * 如果是今天的日期，也算是在今天之前
     * @return:true， From today
     */
    private fun isDayValid(): Boolean {
        return mDayEditText?.text.toString() != "" && mDayEditText?.text.toString().toLong() <= getCurrentDay()
    }

    /**
     * Determine if it is the same as the adult date
     * @return:true,The same date as the age
     */
    private fun isSameAgeAsAdult(): Boolean {
        return mYearEditText?.text.toString() != "" && mYearEditText?.text.toString().toLong() == (getCurrentYear() - ADULT_AGE).toLong()
    }

    /**
     * Determine if it is the current month
     * @return:true， the same month as this month
     */
    private fun isSameMonth(): Boolean {
        return mMonthEditText?.text.toString() != "" && mMonthEditText?.text.toString().toLong() == getCurrentMonth().toLong()
    }

    /**
     * Get current year
     * @return: current year
     */
    private fun getCurrentYear(): Int {
        return mCalendar.get(Calendar.YEAR)
    }

    /**
     * get this month
     * @return:this month，from 1 to 12
     */
    private fun getCurrentMonth(): Int {
        // Calendar.MONTH counts from 0. Adding 1 matches the 1..12 values in the month list and
        // the month field.
        return mCalendar.get(Calendar.MONTH) + 1
    }

    /**
     * Get today's number
     * @return:today's number
     */
    private fun getCurrentDay(): Int {
        return mCalendar.get(Calendar.DAY_OF_MONTH)
    }
}
