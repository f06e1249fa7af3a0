/*
 * Keeps the paging and date-filter state of one paginated list: a picked date, a search start and
 * end date, the current page as a decimal string, and flags for a load in progress, the last page
 * being reached and a filter having been used. Every setter returns the same instance so calls can
 * be chained. init() puts all seven fields back to the values they start with. The page string is
 * parsed on every step, so it must stay a plain integer.
 */
package net.soldevel.Helper;

public class PageManager {
    private String mDate = "";                      // 選擇的日期
    private String mSearchStartDate = "";           // 篩選起始日期
    private String mSearchEndDate = "";             // 篩選結束日期

    private String mCurrentPage = "1";              // 目前放到第幾頁
    private boolean mIsLoading;                     // 是否正在載入下一頁
    private boolean mIsLastPage;                    // 是否為最後一頁

    private boolean mIsSearching;                   // 是否有使用過篩選條件

    public void init() {
        mDate = "";
        mSearchStartDate = "";
        mSearchEndDate = "";
        mCurrentPage = "1";
        mIsLoading = false;
        mIsLastPage = false;
        mIsSearching = false;
    }

    public String getDate() {
        return mDate;
    }

    public PageManager setDate(String date) {
        mDate = date;
        return this;
    }

    public String getSearchStartDate() {
        return mSearchStartDate;
    }

    public PageManager setSearchStartDate(String searchStartDate) {
        mSearchStartDate = searchStartDate;
        return this;
    }

    public String getSearchEndDate() {
        return mSearchEndDate;
    }

    public PageManager setSearchEndDate(String searchEndDate) {
        mSearchEndDate = searchEndDate;
        return this;
    }

    public String getCurrentPage() {
        return mCurrentPage;
    }

    public PageManager addCurrentPage() {
        // Parses, adds one and formats back, e.g. "3" becomes "4"; there is no upper bound.
        mCurrentPage = "" + (Integer.parseInt(mCurrentPage) + 1);
        return this;
    }

    public PageManager minusCurrentPage() {
        // Steps back after a failed page request, so a retry asks for the same page. "1" stays.
        mCurrentPage = "" + Math.max(1, Integer.parseInt(mCurrentPage) - 1);
        return this;
    }

    /**
     * Takes any string as given; a non-numeric value makes the next add or minus throw
     * NumberFormatException.
     */
    public PageManager setCurrentPage(String currentPage) {
        mCurrentPage =  currentPage;
        return this;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public PageManager setLoading(boolean isLoading) {
        mIsLoading = isLoading;
        return this;
    }

    public boolean isLastPage() {
        return mIsLastPage;
    }

    public PageManager setLastPage(boolean isLastPage) {
        mIsLastPage = isLastPage;
        return this;
    }

    public boolean isSearching() {
        return mIsSearching;
    }

    public PageManager setSearching(boolean isSearching) {
        mIsSearching = isSearching;
        return this;
    }
}
