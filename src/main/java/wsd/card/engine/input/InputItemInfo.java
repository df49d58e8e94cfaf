/*
 * Base class for every card input field, holding the shared geometry, text value, default value,
 * paint and child list. Items are built from parsed XML in order: initialWithSAXAttribute reads
 * position and size, processSAXStringValue records element text as the default, addSubInputItem
 * attaches children, and endOfSAXItemParse runs last. setScaleFactor then derives the scaled
 * geometry that draw uses. Subclasses override these hooks, while the base draw paints the value,
 * or the default when the value is empty, as white text.
 */
package wsd.card.engine.input;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import wsd.card.engine.CeriInputType;
import wsd.common.base.uti.Util;

public class InputItemInfo {
    
    /**
     * Private, so subclasses read and write it only through getTextValue and setTextValue, the
     * methods they override to rebuild their visuals.
     */
    private String mStringValue;

    protected TextPaint mPaint = new TextPaint();

    public float mWidth;
    public float mHeight;
    public float mPosX;
    public float mPosY;
    public String mIDName;
    /**
     * Fallback used when the text value is empty; set from element text during parsing.
     */
    public String mStringDefaultValue;

    /**
     * mWidth, mHeight, mPosX and mPosY are raw layout values, and the mScaled fields below hold
     * their scaled counterparts, which are what drawing uses.
     */
    protected float mScaleFactor = 1.0f;
    public float mScaledWidth;

    public float mScaledHeight;

    public float mScaledPosX;

    public float mScaledPosY;

    /**
     * Added to the y position because drawText places text by its baseline, so the text appears
     * below the item's top edge.
     */
    protected float mTextHeight = 1.0f;

    /**
     * Set once in the constructor; container subclasses compare it to sort the children they
     * receive.
     */
    public final CeriInputType mInputType;

    /**
     * Created on the first added child, so getSubInputItemList returns null for an item that never
     * received one.
     */
    protected List<InputItemInfo> mSubItemList = null;

    public InputItemInfo(CeriInputType tInputType) {
        super();
        mInputType = tInputType;
        mPaint.setColor(Color.WHITE);
    }
    /**
     * @param tStringValue the text value to set
     */
    public void setTextValue(String tStringValue) {
        mStringValue = tStringValue;
    }

    /**
     * @return the text value
     */
    public String getTextValue() {
        return mStringValue;
    }

    public void setScaleFactor(float fFactor) {
        mScaleFactor = fFactor;
        // Each scaled value is Util.mapUnit of the raw value and the current factor; nothing here
        // limits the factor's range.
        mScaledWidth = Util.mapUnit(mWidth, mScaleFactor);
        mScaledHeight = Util.mapUnit(mHeight, mScaleFactor);
        mScaledPosX = Util.mapUnit(mPosX, mScaleFactor);
        mScaledPosY = Util.mapUnit(mPosY, mScaleFactor);

        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Text height is the distance from the font's top to its descent plus 2, measured at the
        // paint's current size and then scaled like the geometry.
        mTextHeight = fm.descent - fm.top + 2;

        mTextHeight = Util.mapUnit(mTextHeight, mScaleFactor);
    }

    public void draw(Canvas tCanvas) {
        if (!TextUtils.isEmpty(mStringValue)) {
            tCanvas.drawText(mStringValue, mScaledPosX, mScaledPosY
                    + mTextHeight, mPaint);
        } else if (!TextUtils.isEmpty(mStringDefaultValue)) {
            tCanvas.drawText(mStringDefaultValue, mScaledPosX, mScaledPosY
                    + mTextHeight, mPaint);
        }
    }

    public List<InputItemInfo> getSubInputItemList() {
        return mSubItemList;
    }

    /**
     * A null child is refused with false; duplicates are kept.
     */
    public boolean addSubInputItem(InputItemInfo subItem) {
        if (subItem != null) {
            if (mSubItemList == null) {
                mSubItemList = new ArrayList<InputItemInfo>();
            }
            mSubItemList.add(subItem);
            return true;
        }
        return false;
    }

    public void processSAXStringValue(String strValue) {
        // Null or empty text is ignored, so an empty callback cannot wipe an earlier default, but
        // whitespace such as a newline with indentation still replaces it.
        if (strValue != null && strValue.length() > 0) {
            mStringDefaultValue = strValue;// the string may be ""\n
                                                   // "        " or other
                                                   // texture
        }
    }

    public boolean initialWithSAXAttribute(Attributes attributes) {

        for (int i = 0; i < attributes.getLength(); i++) {
            String attrLocalName = attributes.getLocalName(i);
            if (TextUtils.equals(attrLocalName, "width")) {
                // Float.valueOf throws NumberFormatException on a non-numeric width, height or
                // position, and the exception reaches the caller.
                mWidth = Float.valueOf(attributes.getValue(i));
            } else if (TextUtils.equals(attrLocalName, "height")) {
                mHeight = Float.valueOf(attributes.getValue(i));
            } else if (TextUtils.equals(attrLocalName, "pos_x")) {
                mPosX = Float.valueOf(attributes.getValue(i));
            } else if (TextUtils.equals(attrLocalName, "pos_y")) {
                mPosY = Float.valueOf(attributes.getValue(i));
            } else if (TextUtils.equals(attrLocalName, "name")) {
                mIDName = attributes.getValue(i);
            }
        }
        // Scaled fields start equal to the raw ones, so an item drawn before any setScaleFactor
        // call uses unscaled geometry.
        mScaledWidth = mWidth;
        mScaledHeight = mHeight;
        mScaledPosX = mPosX;
        mScaledPosY = mPosY;

        // Always true here; subclasses call this first and stop when it returns false.
        return true;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("{%s|%s:(%.1f,%.1f,%.1f,%.1f):%s/%s}",
                mInputType.toString(), mIDName, mPosX, mPosY, mWidth, mHeight,
                mStringValue, mStringDefaultValue);
    }

    /**
     * this function could be overrided to do some post work
     */
    public void endOfSAXItemParse() {
    }


}
