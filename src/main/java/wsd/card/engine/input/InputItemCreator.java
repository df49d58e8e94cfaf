/*
 * Maps an element name from the parsed layout XML to a new, empty input item of the matching
 * subclass. Matching is exact and case-sensitive. An empty, null or unknown name yields null, and
 * the unknown case is also logged. Callers have to check for null before initializing the item.
 */
package wsd.card.engine.input;

import android.text.TextUtils;

import wsd.common.base.uti.MyDebug;

public class InputItemCreator {

    public static InputItemInfo createInputItemByType(String typeStr) {

        InputItemInfo iiiTemp = null;

        if (TextUtils.isEmpty(typeStr)) {
            iiiTemp = null;
        } else if (typeStr.equals("date")) {
            iiiTemp = new InputDateItem();
        } else if (typeStr.equals("image")) {
            iiiTemp = new InputImgItem();
        } else if (typeStr.equals("barcode")) {
            iiiTemp = new InputBarcodeItem();            
        } else if (typeStr.equals("list")) {
            iiiTemp = new InputListItem();
        } else if (typeStr.equals("tag")) {
            iiiTemp = new InputTagItem();
        } else if (typeStr.equals("text")) {
            iiiTemp = new InputTextItem();
        } else if (typeStr.equals("item")) {
            // item is the element for one entry inside a list element.
            iiiTemp = new InputListEleItem();
        } else if (typeStr.equals("spinner")) {
            iiiTemp = new InputSpinnerItem();
        }else if(typeStr.equals("identity")) {
            iiiTemp = new InputIdentityItem();
        }else if(typeStr.equals("buddy")) {
            iiiTemp = new InputBuddy();
        }else {
            MyDebug.i("Unknow xml ele name :" + typeStr);               
        }
        
        return iiiTemp;
    }
}
