/*
 * Represents one entry of a list input, read from an item element. Besides the common attributes
 * it records an integer category from the cate attribute.
 */
package wsd.card.engine.input;

import android.text.TextUtils;

import org.xml.sax.Attributes;

import wsd.card.engine.CeriInputType;

public class InputListEleItem extends InputItemInfo {
    
    public int mCate;

    public InputListEleItem() {
        super(CeriInputType.ELE);
    }

    @Override
    public boolean initialWithSAXAttribute(Attributes attributes) {
        boolean res = super.initialWithSAXAttribute(attributes);
        if(!res) {
            return false;
        }
        for (int i = 0; i < attributes.getLength(); i++) {
            String attrLocalName = attributes.getLocalName(i);
            if (TextUtils.equals(attrLocalName, "cate")) {
                // Only the first cate attribute is read, and a non-numeric value makes
                // Integer.valueOf throw.
                mCate = Integer.valueOf(attributes.getValue(i));;
                break;
            }
        }
        return true;
    }

}
