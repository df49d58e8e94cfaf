/*
 * Holds a date as a yyyy-MM-dd text value and displays it through child text items for the year,
 * month and day, plus optional tag children. All children are attached during parsing through
 * addSubInputItem. setTextValue splits the value, hands each part to the child at the same list
 * position, and caches the numbers with the month stored zero-based. Scaling and drawing are
 * forwarded to every child, so the text children must be added in year, month, day order.
 */
package wsd.card.engine.input;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import wsd.card.engine.CeriInputType;
import wsd.common.base.uti.MyDebug;

public class InputDateItem extends InputItemInfo {
    
    public static final String DATE_FORMAT_STR = "yyyy-MM-dd";

    /**
     * Pads year, month and day to four, two and two digits; for example 2014, 8, 26 gives
     * 2014-08-26.
     */
    public static final String STRING_FORMAT = "%04d-%02d-%02d";

    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat SDF = new SimpleDateFormat(
            DATE_FORMAT_STR);

    /**
     * TEXT children in the order they were added; positions 0, 1 and 2 receive the year, month and
     * day parts.
     */
    public List<InputTextItem> mDateList;

    /**
     * TAG children; they are scaled and drawn but never given a value here.
     */
    public List<InputTagItem> mTagList;

    private int mYear;
    /**
     * Zero-based, as in java.util.Calendar, while mDay keeps the day as written.
     */
    private int mMonth;
    private int mDay;

    public InputDateItem() {
        super(CeriInputType.DATE);

        mDateList = null;
        mTagList = null;
    }
    public int getYear() {
        return mYear;
    }
    public int getMonthOfYear() {
        return mMonth;
    }
    public int getDayOfMonth() {
        return mDay;
    }

    @Override
    public void setScaleFactor(float fFactor) {
        super.setScaleFactor(fFactor);

        if (mDateList != null) {
            for (InputTextItem iti : mDateList) {
                iti.setScaleFactor(fFactor);
            }
        }

        if (mTagList != null) {
            for (InputTagItem iti : mTagList) {
                iti.setScaleFactor(fFactor);
            }
        }
    }

    @Override
    public void setTextValue(String tStringValue) {
        super.setTextValue(tStringValue);
        if (!TextUtils.isEmpty(getTextValue())) {// "2014-08-26" >
                                                         // yyyy-mm-dd
            String[] dateRes = getTextValue().split("-");
            // Exactly three parts are required; 2014-08 or 2014-08-26-1 only logs an error and
            // leaves the cached numbers unchanged.
            if (dateRes != null && dateRes.length == 3) {// verify
                if (mDateList != null) {
                    for (int i = 0; i < dateRes.length; i++) {
                        InputTextItem iti = mDateList.get(i);
                        // Parts go to the children as strings, leading zeros kept, so 08 stays 08
                        // on screen.
                        iti.setTextValue(dateRes[i]);
                    }
                }
                // If one part is not a number, the fields parsed before it keep their new values
                // and the later ones keep their old values.
                try {
                    mYear = Integer.valueOf(dateRes[0]);
                    mMonth = Integer.valueOf(dateRes[1]);
                    // Example: 2014-08-26 gives year 2014, month 7 and day 26.
                    mMonth--;
                    mDay = Integer.valueOf(dateRes[2]);
                    // Out-of-range parts are only logged; 2014-00-05 still stores month -1.
                    if(mMonth < 0 || mDay < 0) {
                        MyDebug.e("Woront data formation:" + getTextValue()
                                + " (Month of Year, Day of month)");
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    MyDebug.e("Invalide data formation:" + getTextValue()
                            + " (yyyy-MM-dd)");
                }
            } else {
                MyDebug.e("Invalide data formation:" + getTextValue()
                        + " (yyyy-MM-dd)");
            }
        }
    }

    @Override
    public void draw(Canvas tCanvas) {

        if (mDateList != null) {
            for (InputTextItem iti : mDateList) {
                iti.draw(tCanvas);
            }
        }

        if (mTagList != null) {
            for (InputTagItem iti : mTagList) {
                iti.draw(tCanvas);
            }
        }

    }

    @Override
    public boolean addSubInputItem(InputItemInfo subItem) {
        if (subItem != null) {
            // Children are sorted by their declared type; any type besides TAG and TEXT is refused
            // and not kept.
            if (subItem.mInputType == CeriInputType.TAG) {
                if (mTagList == null) {
                    mTagList = new ArrayList<InputTagItem>();
                }
                mTagList.add((InputTagItem) subItem);

            } else if (subItem.mInputType == CeriInputType.TEXT) {
                if (mDateList == null) {
                    mDateList = new ArrayList<InputTextItem>();
                }
                mDateList.add((InputTextItem) subItem);

            } else {
                MyDebug.e("addSubInputItem Unknown input-type add to InputDateItem:"+subItem.mInputType);
                return false;
            }
            return true;
        }
        return false;
    }

}
