/*
 * Stores a buddy as one text value of the form name|id and shows only the name through an inner
 * text item. The inner item is created while the attributes are parsed and reads the same geometry
 * attributes. It then receives the parsed name on each setTextValue and the parsed default name at
 * the end of parsing. Scaling and drawing are delegated to it, so initialWithSAXAttribute has to
 * run before setTextValue or endOfSAXItemParse.
 */
package wsd.card.engine.input;

import android.graphics.Canvas;
import android.text.TextUtils;

import org.xml.sax.Attributes;

import wsd.card.engine.CeriInputType;

public class InputBuddy extends InputItemInfo {
    /**
     * Created on the first successful initialWithSAXAttribute; it holds the displayed name, never
     * the id.
     */
    public InputTextItem mTextVision;
    
    public InputBuddy() {
        super(CeriInputType.BUDDY);
    }
    
    public static String formatBuddyText(String name, String id) {
        
        // Example: name x with id 7 gives x|7, an empty name gives |7, an empty id gives x|, and
        // both empty give null.
        return (TextUtils.isEmpty(name) && TextUtils.isEmpty(id))  ? null : //invalid buddy
            (TextUtils.isEmpty(name) ? String.format("|%s", id) : 
            (TextUtils.isEmpty(id) ? String.format("%s|", name) : String.format("%s|%s", name, id)));
        
    }

    public String getBuddyID() {
    	return parseBuddyID(getTextValue());
    }
    
    public String getBuddyName() {
    	return parseBuddyName(getTextValue());
    }
    
    /* (non-Javadoc)
     * @see wsd.card.engine.input.InputItemInfo#setTextValue(java.lang.String)
     */
    @Override
    public void setTextValue(String tStringValue) {
        super.setTextValue(tStringValue);
        mTextVision.setTextValue(parseBuddyName(getTextValue()));
    }
    
    private String parseBuddyID(String textValue) {

        if(TextUtils.isEmpty(textValue))
        	return "";

        // split takes a regular expression, so the bar is escaped. "|7" splits to "" and "7",
        // while "x|" loses its trailing empty field and leaves one element, so its id is "".
        String[] splitArray = textValue.split("\\|");
        if(splitArray.length < 2)
        	return "";
        
        return splitArray[1];
    }

    private String parseBuddyName(String textValue) {

        if(TextUtils.isEmpty(textValue))
        	return "";

        String[] splitArray = textValue.split("\\|");
        // For |7 this yields the empty string, because a leading empty field is kept by split.
        return splitArray[0];
    }

    /* (non-Javadoc)
     * @see wsd.card.engine.input.InputItemInfo#initialWithSAXAttribute(org.xml.sax.Attributes)
     */
    @Override
    public boolean initialWithSAXAttribute(Attributes attributes) {
        boolean result = super.initialWithSAXAttribute(attributes);
        if(!result) {
            return false;
        }
        if(mTextVision == null) {
            mTextVision = new InputTextItem();
        }
        mTextVision.initialWithSAXAttribute(attributes);
        return true;
    }
    
    /* (non-Javadoc)
     * @see wsd.card.engine.input.InputItemInfo#setScaleFactor(float)
     */
    @Override
    public void setScaleFactor(float fFactor) {
        super.setScaleFactor(fFactor);
        if(mTextVision != null) {
            mTextVision.setScaleFactor(fFactor);
        }
    }
    
    /* (non-Javadoc)
     * @see wsd.card.engine.input.InputItemInfo#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(Canvas tCanvas) {
        // Only the name is painted; the id is never drawn.
        if(mTextVision != null) {
            mTextVision.draw(tCanvas);
        }
    }
    
    @Override
    public void endOfSAXItemParse() {
        if(!TextUtils.isEmpty(mStringDefaultValue)) {
            // Only the name part of the default reaches the inner item, so a default of x|7
            // displays x.
            mTextVision.mStringDefaultValue = parseBuddyName(mStringDefaultValue);
        }
    }

}
