/*
 * Lays out and draws a line-wrapped text item glyph by glyph, as InputTagItem does, and also
 * shifts each line to a gravity read from the attributes. initialTextStyle sets up mPaint, places
 * glyphs left to right in mCharPos, wraps at the scaled width and calls alignLine for each
 * finished line; draw then replays mCharPos. The layout is redone after attribute parsing, after a
 * scale change and after a text change. mStringDefaultValue is laid out when the text is empty.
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

public class InputTextItem extends InputItemInfo {

    public int mMaxCharCount = -1;
    public int mLineCount = 1;
    public int mTextColor = Color.BLACK;
    public float mTextSize = 10;
    public float mCharSpacing = 0;
    public float mLineSpacing = 0;
    public String mTypeFace = null;
    public String mHint;
    /**
     * Line alignment from the "gravity" attribute; LEFT unless that value names a Paint.Align
     * constant exactly.
     */
    Paint.Align mAlign = Paint.Align.LEFT;
    private float[] mCharPos;
    public InputTextItem() {
        super(CeriInputType.TEXT);
    }

    @Override
    public void setScaleFactor(float fFactor) {
        // Base call first so mScaleFactor is current when spacing and text size are mapped.
        super.setScaleFactor(fFactor);

        mCharSpacing = Util.mapUnit(mCharSpacing, mScaleFactor);
        mLineSpacing = Util.mapUnit(mLineSpacing, mScaleFactor);

        initialTextStyle();
    }

    @Override
    public void setTextValue(String tStringValue) {
        super.setTextValue(tStringValue);
        initialTextStyle();
    }

    @Override
    public void draw(Canvas tCanvas) {
        String strToDraw = getTextValue();
        if(TextUtils.isEmpty(getTextValue())) {
            strToDraw = mStringDefaultValue;
        }
        if(!TextUtils.isEmpty(strToDraw)) {
            // When the line limit is reached, mCharPos holds only the glyphs laid out, and only
            // those are drawn.
            tCanvas.drawPosText(strToDraw.toCharArray(), 0, mCharPos.length / 2, mCharPos, mPaint);
        }
    }

    /**
     * Parses attributes only after the base class accepts them. Unknown names are skipped and
     * malformed numbers or colors throw, while a bad gravity is caught and becomes LEFT.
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
                else if(TextUtils.equals(attrLocalName, "hint")) {
                    mHint = attributes.getValue(i);
                }
                else if(TextUtils.equals(attrLocalName, "line_space")) {
                    mLineSpacing = Float.valueOf(attributes.getValue(i));
                }
                else if(TextUtils.equals(attrLocalName, "gravity")) {
                    try {
                        // Paint.Align.valueOf is case-sensitive, so only LEFT, CENTER or RIGHT
                        // match; anything else, null included, lands in the catch.
                        mAlign = Paint.Align.valueOf(attributes.getValue(i));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        mAlign = Paint.Align.LEFT;
                    }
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
        // Each x below is the left edge of its glyph; with CENTER or RIGHT gravity each line is
        // then moved by half or all of the width it leaves free in the box.
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setColor(mTextColor);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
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

            // The first glyph goes on line one without a width check.
            mCharPos[0] = tLineX;

            // Baseline y for the first line: one character height below the top, raised by ascent
            // - top.
            mCharPos[1] = tLineY - (fm.ascent - fm.top);

            tLineX += tCharWidth[0] + mCharSpacing;

            int tLineCount = 1;
            // Index of the first glyph on the current line, which is the start of the range
            // alignLine shifts.
            int tLineStart = 0;
            for (int i = 1; i < tCharWidth.length; i++) {
                if(tLineX + tCharWidth[i] > mScaledPosX + mScaledWidth) {
                    // The line ends at the previous glyph's right edge, so the trailing spacing is
                    // taken back off tLineX.
                    alignLine(tLineStart, i, tLineX - mCharSpacing);
                    tLineStart = i;
                    tLineY += mLineSpacing + tCharHeight;
                    tLineX = mScaledPosX;
                    tLineCount++;

                    // Stops the layout; the rest of the characters are left out.
                    if(tLineCount > mLineCount) {
                        //skip other lines
                        mCharPos = Arrays.copyOf(mCharPos, i * 2);
                        // The line just finished was aligned before the limit check, so every kept
                        // line is aligned when layout stops early.
                        return;
                    }
                }

                mCharPos[i*2] = tLineX;
                mCharPos[i*2 + 1] = tLineY - (fm.ascent - fm.top);
                tLineX += tCharWidth[i] + mCharSpacing;
            }
            // Aligns the last line, which the loop never wraps; this is not reached when layout
            // stops at the line limit.
            alignLine(tLineStart, tCharWidth.length, tLineX - mCharSpacing);
        }
    }

    /** Moves the glyphs from..to-1 of a line ending at lineEnd to the item's gravity. */
    private void alignLine(int from, int to, float lineEnd) {
        float tFree = mScaledPosX + mScaledWidth - lineEnd;
        // Example: a box at x 0 with width 100 and a line ending at 70 leaves 30 free, so RIGHT
        // shifts by 30, CENTER by 15 and LEFT by 0; only x values change.
        float tShift = mAlign == Paint.Align.RIGHT ? tFree : mAlign == Paint.Align.CENTER ? tFree / 2 : 0;
        for (int i = from; i < to; i++) {
            mCharPos[i*2] += tShift;
        }
    }
}
