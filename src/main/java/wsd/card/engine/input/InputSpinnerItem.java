/*
 * Combines a list choice with an optional tag, both attached as children during parsing. Scaling
 * and drawing are forwarded to whichever children exist, with the list drawn before the tag. A
 * non-empty text value is passed on to the list as its index. Each child slot holds one item, so a
 * second child of the same type replaces the first.
 */
package wsd.card.engine.input;

import android.graphics.Canvas;
import android.text.TextUtils;

import wsd.card.engine.CeriInputType;
import wsd.common.base.uti.MyDebug;

public class InputSpinnerItem extends InputItemInfo {
    
    public InputListItem mValueList;
    public InputTagItem mTag;

    
    public InputSpinnerItem() {
        super(CeriInputType.SPINNER);
        mValueList = null;
        mTag = null;
        
    }

    /* (non-Javadoc)
     * @see wsd.card.engine.input.InputItemInfo#setScaleFactor(float)
     */
    @Override
    public void setScaleFactor(float fFactor) {
        super.setScaleFactor(fFactor);

        if(mValueList != null) {
            mValueList.setScaleFactor(fFactor);
        }
        if(mTag != null) {
            mTag.setScaleFactor(fFactor);
        }
    }
    
    @Override
    public void setTextValue(String tStringValue) {       
        super.setTextValue(tStringValue);
        
      // An empty value is stored here but not passed on, so the list keeps its current selection.
      if(mValueList!= null && !TextUtils.isEmpty(tStringValue))
      {
          mValueList.setTextValue(tStringValue);
      }
    }
    

    /* (non-Javadoc)
     * @see wsd.card.engine.input.InputItemInfo#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(Canvas tCanvas) {
        
        if(mValueList!=null)
        {
                     // The list's own draw paints only its inner text item, so the spinner shows
                     // the chosen entry's label.
                     mValueList.draw(tCanvas);
        }
        if(mTag!=null)
        {
            mTag.draw(tCanvas);
        }

    }



    /* (non-Javadoc)
     * @see wsd.card.engine.input.InputItemInfo#addSubInputItem(wsd.card.engine.input.InputItemInfo)
     */
    @Override
    public boolean addSubInputItem(InputItemInfo subItem) {
        if(subItem != null) {
            if(subItem.mInputType == CeriInputType.TAG) {
                mTag = (InputTagItem)subItem;
                 }	
            else if(subItem.mInputType == CeriInputType.LIST) {
                // Replaces any list added before; the list's entries must already be attached to
                // it for setTextValue to change the shown text.
                mValueList = (InputListItem)subItem;
                }
            else
            {
                // Any type other than TAG or LIST is refused and not kept.
                MyDebug.e("addSubInputItem Can not add subitem to InputComposedItem:"+subItem.mInputType);
                return false;
            }
            return true;
        }
        return false;
    }

}
