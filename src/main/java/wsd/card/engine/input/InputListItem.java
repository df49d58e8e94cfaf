/*
 * Implements a choice among list entries that are added as children during parsing. The text value
 * is an index into those entries. The chosen entry's text, or its default text when empty, is
 * shown through an inner text item, and scaling and drawing are delegated to that item.
 * initialWithSAXAttribute creates it and reads a one-based default index, and endOfSAXItemParse
 * shows that default entry once the children are known.
 */
package wsd.card.engine.input;

import android.graphics.Canvas;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import wsd.card.engine.CeriInputType;
import wsd.common.base.uti.MyDebug;

public class InputListItem extends InputItemInfo {
    
    public String mPrefix;
    public InputTextItem mTextVision;

    /**
     * Zero-based after parsing: a default attribute of 2 is stored as 1, and it stays 0 when the
     * attribute is absent.
     */
    public int mDefaultIndex = 0;
    /**
     * Entries in the order they were added; that order defines the indexes used by setTextValue.
     */
    public List<InputListEleItem> mListEleList = null;
    
    /**
     * Index of the shown entry; setTextValue keeps it between 0 and the entry count minus 1.
     */
    public int mCurrIndex = 0;

    public InputListItem() {
        super(CeriInputType.LIST);
    
    }



    
    /**
     * Returns one label per entry, in order, taking the default text where an entry's text is
     * empty; null when there are no entries.
     */
    public String[] getEleArray() {
        if(mListEleList == null || mListEleList.size() < 1) {
            return null;
        } else {
            String[] s = new String[mListEleList.size()];
            for(int i =0;i<mListEleList.size();i++) {
                InputListEleItem ile = mListEleList.get(i);
                if(TextUtils.isEmpty(ile.getTextValue())) {
                    s[i] = ile.mStringDefaultValue;
                } else {
                    s[i] = ile.getTextValue();
                }
            }
            return s;
        }
    }
    
    @Override
    public void setTextValue(String tStringValue) {
        super.setTextValue(tStringValue);
        int eleIndex; 
        try {
            // A non-numeric value is still stored by super.setTextValue, but the index and the
            // displayed text stay unchanged.
            eleIndex = Integer.valueOf(tStringValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            MyDebug.e("Can not parse list index: "+tStringValue);
            return;
        }
        if(mListEleList == null || mListEleList.size() < 1) {
            MyDebug.d("Ele list is null, can not setTextValue:"+ tStringValue);
            return;
        }
        // Out-of-range indexes are clamped: with three entries, -4 selects 0 and 9 selects 2.
        if(eleIndex < 0) {
            mCurrIndex = 0;
        } else if(eleIndex < mListEleList.size()) {
            mCurrIndex = eleIndex;
        } else {
            mCurrIndex = mListEleList.size()-1;
        }
        
        updateCurrUI();
    }
    
    

    private void updateCurrUI() {
        // Depends on mCurrIndex having been clamped by setTextValue just before.
        InputListEleItem ele = mListEleList.get(mCurrIndex);
        if(TextUtils.isEmpty(ele.getTextValue()) ) {
            
            mTextVision.setTextValue(ele.mStringDefaultValue);
        }else {
            mTextVision.setTextValue(ele.getTextValue());
        }
    }




    @Override
    public boolean initialWithSAXAttribute(Attributes attributes) {
        boolean res = super.initialWithSAXAttribute(attributes);
        if(!res) {
            return false;
        }
        if(mTextVision == null) {
            mTextVision = new InputTextItem();
        }
        mTextVision.initialWithSAXAttribute(attributes);
        
        for (int i = 0; i < attributes.getLength(); i++) {
            String attrLocalName = attributes.getLocalName(i);
            // One-based in the XML; mCurrIndex follows it, so the selection starts at the default
            // entry.
            if (TextUtils.equals(attrLocalName, "default")) {
                mDefaultIndex = Integer.valueOf(attributes.getValue(i));
                mDefaultIndex--;
                mCurrIndex = mDefaultIndex;
            }else if(TextUtils.equals(attrLocalName, "prefix")) {
                mPrefix = attributes.getValue(i);
            }
        }
        return true;
    }

    @Override
    public void setScaleFactor(float fFactor) {
        super.setScaleFactor(fFactor);
        if(mTextVision != null) {
            mTextVision.setScaleFactor(fFactor);
        }
        if(mListEleList != null) {
            for(InputListEleItem ele:mListEleList) {
                ele.setScaleFactor(fFactor);
            }
        }
    }

    @Override
    public void draw(Canvas tCanvas) {
        if(mTextVision != null) {
            mTextVision.draw(tCanvas);
        }
    }
    

    @Override
    public boolean addSubInputItem(InputItemInfo subItem) {
        if(subItem != null) {
            if(subItem.mInputType == CeriInputType.ELE) {
                if(mListEleList == null) {
                    mListEleList = new ArrayList<InputListEleItem>();
                }
                mListEleList.add((InputListEleItem) subItem);
            } else {
                MyDebug.e("addSubInputItem Can not add no=ELE subitem to InputListItem:"+subItem.mInputType);
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void endOfSAXItemParse() {
        // A default index outside the list, as "default" of 0 gives, keeps the shown text.
        if(mListEleList != null && mDefaultIndex >= 0 && mDefaultIndex < mListEleList.size()) {
            // Shows the entry's default text even if the entry already has a text value, unlike
            // updateCurrUI.
            mTextVision.setTextValue(mListEleList.get(mDefaultIndex).mStringDefaultValue);
        }
        
    }
    
    

}
