/*
 * Renders a barcode input field by building a bitmap from the current text, or from the default
 * value when the text is empty. The bitmap is wrapped in a drawable whose bounds match the item's
 * scaled rectangle. The drawable is rebuilt on every value change and every scale change, and draw
 * only paints it.
 */
package wsd.card.engine.input;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import wsd.card.CustomerApp;
import wsd.card.engine.CeriInputType;
import wsd.card.engine.ResourceManager;
import wsd.card.util.BarcodeUtil;
import wsd.common.base.uti.MyDebug;

public class InputBarcodeItem extends InputItemInfo {

    /**
     * Built by resetBarcodeImg; null when create2DCode returned null, and then draw paints
     * nothing.
     */
    private Drawable mDrawable;

    public InputBarcodeItem() {
        super(CeriInputType.BARCODE);
    }

    @Override
    public void setTextValue(String tStringValue) {
        super.setTextValue(tStringValue);

        if(!TextUtils.isEmpty(getTextValue())) {
            ResourceManager.getInstance(CustomerApp.sGlobalContext).deleteBitmapByURI(getTextValue());
        }
        resetBarcodeImg();
    }
    @Override
    public void setScaleFactor(float fFactor) {
        super.setScaleFactor(fFactor);
        resetBarcodeImg();
    }

    private void resetBarcodeImg() {
        Bitmap bitmap = null;
        if(!TextUtils.isEmpty(getTextValue())) {
            // create2DCode is asked for 300, 300 whatever the item's size; setBounds below
            // stretches the result into the scaled rectangle.
            bitmap =  BarcodeUtil.create2DCode(getTextValue(), 300, 300);
        } else {
            bitmap =  BarcodeUtil.create2DCode(mStringDefaultValue, 300, 300);
        }
        if(bitmap != null) {
            mDrawable = new BitmapDrawable(bitmap);
        } else {
            mDrawable = null;
        }
        MyDebug.i("InputImgItem:setScaleFactor, this:"+this+" \r\n mDrawable:"+mDrawable);
        if(mDrawable != null) {
            // Bounds come from the scaled fields, so a value set before any setScaleFactor call
            // uses the unscaled geometry that initialWithSAXAttribute copied into them.
            mDrawable.setBounds((int)mScaledPosX, (int)mScaledPosY,
                    (int)(mScaledPosX+mScaledWidth), (int)(mScaledPosY+mScaledHeight));
        }
    }

    @Override
    public void draw(Canvas tCanvas) {
        if(mDrawable != null) {
            mDrawable.draw(tCanvas);
        }
    }
}
