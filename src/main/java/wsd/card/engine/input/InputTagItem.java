/*
 * Lays out one line-wrapped text item glyph by glyph and draws it on a Canvas. SAX attributes set
 * the style. initialTextStyle then configures mPaint and fills mCharPos with one x,y pair per
 * glyph, wrapping at the item's scaled width and stopping at the line limit. The layout is rebuilt
 * after attribute parsing, after a scale change and after a text change, and draw only replays
 * mCharPos. Both layout and drawing use mStringDefaultValue when the text value is empty.
 */
package wsd.card.engine.input;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.Arrays;

import org.xml.sax.Attributes;

import wsd.card.engine.CeriInputType;
import wsd.card.engine.TypefaceFactory;
import wsd.common.base.uti.Util;

public class InputTagItem extends InputItemInfo {

    public int mMaxCharCount = -1;
    /**
     * Most lines laid out; a character that would open line mLineCount + 1 ends the layout.
     */
    public int mLineCount = 1;
    public int mTextColor = Color.BLACK;
    /**
     * In item units; each layout pass maps it through Util.mapTextSizeUnit with the current scale
     * factor.
     */
    public float mTextSize = 10;
    public float mCharSpacing = 0;
    public float mLineSpacing = 0;
    public String mTypeFace = null;

    /**
     * Glyph positions as x,y pairs in text order, so its length / 2 is the number of glyphs drawn.
     */
    private float[] mCharPos;

    public InputTagItem() {
        super(CeriInputType.TAG);
    }

    @Override
    public void setScaleFactor(float fFactor) {
        // The base call comes first so mScaleFactor holds the new factor before spacing and text
        // size are mapped with it.
        super.setScaleFactor(fFactor);

        mCharSpacing = Util.mapUnit(mCharSpacing, mScaleFactor);
        mLineSpacing = Util.mapUnit(mLineSpacing, mScaleFactor);

        initialTextStyle();
    }

    @Override
    public void setTextValue(String tStringValue) {
        super.setTextValue(tStringValue);
        // Positions depend on the string, so the layout is redone for each new value.
        initialTextStyle();
    }

    @Override
    public void draw(Canvas tCanvas) {
        String strToDraw = getTextValue();
        if(TextUtils.isEmpty(getTextValue())) {
            strToDraw = mStringDefaultValue;
        }
        if(!TextUtils.isEmpty(strToDraw)) {
            // If layout stopped early at the line limit, mCharPos holds only the glyphs laid out,
            // and only those are drawn.
            tCanvas.drawPosText(strToDraw.toCharArray(), 0, mCharPos.length / 2, mCharPos, mPaint);
        }
    }

    /**
     * Reads attributes only if the base class accepted them. Unknown names are ignored, a
     * malformed number throws NumberFormatException, and a color Color.parseColor can't read
     * throws IllegalArgumentException.
     */
    @Override
    public boolean initialWithSAXAttribute(Attributes attributes) {
        if(super.initialWithSAXAttribute(attributes)) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String attrLocalName = attributes.getLocalName(i);

                if(TextUtils.equals(attrLocalName, "max")) {
                    mMaxCharCount = Integer.valueOf(attributes.getValue(i));
                }
                else if(TextUtils.equals(attrLocalName, "lines")) {
                    mLineCount = Integer.valueOf(attributes.getValue(i));
                }
                else if(TextUtils.equals(attrLocalName, "text_color")) {
                    mTextColor = Color.parseColor(attributes.getValue(i));
                }
                else if(TextUtils.equals(attrLocalName, "text_size")) {
                    mTextSize = Float.valueOf(attributes.getValue(i));
                }
                else if(TextUtils.equals(attrLocalName, "typeface")) {
                    mTypeFace = attributes.getValue(i);
                }
                else if(TextUtils.equals(attrLocalName, "spacing")) {
                    mCharSpacing = Float.valueOf(attributes.getValue(i));
                }
                else if(TextUtils.equals(attrLocalName, "line_space")) {
                    mLineSpacing = Float.valueOf(attributes.getValue(i));
                }
            }
            initialTextStyle();

            return true;
        }
        else {
            return false;
        }
    }

    private void initialTextStyle() {
        float tSize = Util.mapTextSizeUnit(mTextSize, mScaleFactor);
        mPaint.setTextSize(tSize);
        Typeface tf = TypefaceFactory.getTypeFace(mTypeFace);
        mPaint.setTypeface(tf);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setColor(mTextColor);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Line height runs from ascent, which is negative, down to descent.
        float tCharHeight   = fm.descent - fm.ascent;

        String strDisplay = getTextValue();
        if(TextUtils.isEmpty(strDisplay)) {
            strDisplay = mStringDefaultValue;
        }

        if(!TextUtils.isEmpty(strDisplay)) {
            float[] tCharWidth = new float[strDisplay.length()];

            mCharPos   = new float[strDisplay.length() * 2];

            mPaint.getTextWidths(strDisplay, tCharWidth);

            float tLineX = mScaledPosX;
            float tLineY = mScaledPosY + tCharHeight;

            mCharPos[0] = tLineX;

            // Example: ascent -10, top -12 and descent 3 give tCharHeight 13, so the first glyph's
            // y is mScaledPosY + 13 - 2 = mScaledPosY + 11.
            mCharPos[1] = tLineY - (fm.ascent - fm.top);

            // The first glyph skips the width check, so it is placed even if wider than the box;
            // the advance includes the spacing after it.
            tLineX += tCharWidth[0] + mCharSpacing;

            int tLineCount = 1;
            for (int i = 1; i < tCharWidth.length; i++) {
                // tLineX already holds the spacing after the previous glyph.
                if(tLineX + tCharWidth[i] > mScaledPosX + mScaledWidth) {
                    tLineY += mLineSpacing + tCharHeight;
                    tLineX = mScaledPosX;
                    // Example: with mLineCount 1, a sixth character (i = 5) that overflows makes
                    // tLineCount 2, so mCharPos is cut to 10 floats and draw shows five glyphs.
                    tLineCount++;

                    // Characters beyond the allowed lines are left out of mCharPos.
                    if(tLineCount > mLineCount) {
                        //skip other lines
                        mCharPos = Arrays.copyOf(mCharPos, i * 2);
                        return;
                    }
                }

                mCharPos[i*2] = tLineX;
                mCharPos[i*2 + 1] = tLineY - (fm.ascent - fm.top);
                tLineX += tCharWidth[i] + mCharSpacing;
            }
        }
    }
}
