/*
 * Lists the feature entries the app can show, each with a server response code, a request code, a
 * label string, three color resources and one icon resource. newInstance turns a server code into
 * its entry by response code: "RealNameSystem" gives REAL_NAME_SYSTEM, "-1" gives NULL, and an
 * unknown or null code gives ALL_FUNCTION. getFunctionTypes builds the list of enabled entries,
 * and sort reorders such a list by a preferred order.
 */
package net.soldevel.Type;

import java.util.ArrayList;
import java.util.List;

import net.soldevel.R;

public enum FunctionType {
    NULL("-1", "-1", R.string.empty, R.color.transparent, R.color.transparent, R.color.transparent, R.drawable.flag_transparent),

    ALL_FUNCTION("empty", "", R.string.empty, R.color.transparent, R.color.transparent, R.color.transparent, R.drawable.flag_transparent),
    REAL_NAME_SYSTEM("RealNameSystem", "0", R.string.real_name_verification, R.color.background_bank, R.color.background_alipay, R.color.background_alipay, R.drawable.name),
    WAIT_FUNCTION("WaitFunction", "1", R.string.wait_function, R.color.background_bank, R.color.background_wechat, R.color.background_wechat, R.drawable.time),
    ;

    private String mResponseCode;
    private String mRequestCode;
    private int mName;
    private int mColor;
    private int mStrokeColor;
    private int mTextColor;
    private int mIconBackgroundRes;

    public static FunctionType newInstance(String code) {
        for (FunctionType type : FunctionType.values()) {
            if (type.getResponseCode().equals(code)) {
                return type;
            }
        }

        return ALL_FUNCTION;
    }

    FunctionType(String responseCode, String requestCode, int name, int color, int strokeColor, int textColor, int iconBackgroundRes) {
        mResponseCode = responseCode;
        mRequestCode = requestCode;
        mName = name;
        mColor = color;
        mStrokeColor = strokeColor;
        mTextColor = textColor;
        mIconBackgroundRes = iconBackgroundRes;
    }

    public String getResponseCode() {
        return mResponseCode;
    }

    public String getRequestCode() {
        return mRequestCode;
    }

    public int getName() { return mName; }

    public int getColor() {
        return mColor;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getIconBackgroundRes() {
        return mIconBackgroundRes;
    }

    /**
     * Both flags are unboxed, so neither may be null; the result lists REAL_NAME_SYSTEM before
     * WAIT_FUNCTION, e.g. (true, true) gives both and (false, false) an empty list.
     */
    public static List<FunctionType> getFunctionTypes(Boolean realNameSystem, Boolean waitFunction) {
        List<FunctionType> functionTypes = new ArrayList<>();

        if (realNameSystem)
            functionTypes.add(REAL_NAME_SYSTEM);

        if (waitFunction)
            functionTypes.add(WAIT_FUNCTION);

        return functionTypes;
    }

    /**
     * Walks the order array and keeps each entry found in the list, so the list [WAIT_FUNCTION,
     * REAL_NAME_SYSTEM] with the order [REAL_NAME_SYSTEM, WAIT_FUNCTION] comes back reversed. List
     * items missing from the array are dropped, and an entry repeated in the array is added each
     * time it appears.
     */
    public static List<FunctionType> sort(List<FunctionType> needSortedMethodTypeList, FunctionType[] sortedPayTypeArray) {
        List<FunctionType> sortedList = new ArrayList<>();

        for (FunctionType sortedType : sortedPayTypeArray) {
            for (FunctionType needSortedType : needSortedMethodTypeList) {
                if (sortedType == needSortedType) {
                    sortedList.add(sortedType);
                    break;
                }
            }
        }

        return sortedList;
    }
}
