/*
 * Displays an image input field whose text value is a URI, or the default value when the text is
 * empty. The bitmap for that URI is fetched from the resource manager and stretched into the
 * item's scaled rectangle through a scale matrix. The bitmap and the matrix are rebuilt on every
 * value change and every scale change. Parsing also records an image kind from the type attribute.
 */
package wsd.card.engine.input;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextUtils;

import org.xml.sax.Attributes;

import wsd.card.CustomerApp;
import wsd.card.engine.CeriInputType;
import wsd.card.engine.ResourceManager;
import wsd.common.base.uti.MyDebug;

public class InputImgItem extends InputItemInfo {

    public enum ImgType {
        PORTRAIT,LANDVIEW,TAG,
    }
    /**
     * Stays null when the element has no type attribute; any type value other than portrait or tag
     * becomes LANDVIEW.
     */
    public ImgType mImgType;
    private Bitmap mBitmap;

    /**
     * Maps bitmap pixels onto the scaled width and height; the same instance is reused on every
     * reset.
     */
    private Matrix mScaleMatrix = new Matrix();
    
    public InputImgItem() {
        super(CeriInputType.IMG);
    }

    
    @Override
    public void setTextValue(String tStringValue) {
        MyDebug.i("InputImgItem:setTextValue:" +tStringValue);
        // The bitmap cached under the old URI is released only when the value really changes, so
        // setting the same URI again keeps it.
        if(!TextUtils.isEmpty(getTextValue())) {
            if(!TextUtils.equals(tStringValue, getTextValue())) {
                ResourceManager.getInstance(CustomerApp.sGlobalContext).deleteBitmapByURI(getTextValue());
            }
        }
        super.setTextValue(tStringValue);

        resetBitmap();
    }



    private void resetBitmap() {
        String targetURI = getTextValue();
        if(TextUtils.isEmpty(getTextValue())) {
             targetURI = mStringDefaultValue;
        }
        if(TextUtils.isEmpty(targetURI)) {
            // With both value and default empty there is no bitmap, so draw paints nothing and the
            // matrix keeps its last scale.
            mBitmap = null;
        } else {
            mBitmap = ResourceManager.getInstance(CustomerApp.sGlobalContext).getBitmapFromURI(targetURI);
            if(mBitmap != null) {
                // Example: a 200 by 100 bitmap in a 100 by 100 scaled box gives sX 0.5 and sY 1.0,
                // so the aspect ratio is not kept.
                float sX = mScaledWidth / mBitmap.getWidth();
                float sY = mScaledHeight / mBitmap.getHeight();
                mScaleMatrix.setScale(sX, sY);
            }
        }
    }
    @Override
    public boolean initialWithSAXAttribute(Attributes attributes) {
        boolean res = super.initialWithSAXAttribute(attributes);
        if(!res) {
            return false;
        }
        // The image type is only set when a "type" attribute is present
        for(int i=0;i<attributes.getLength();i++) {
            String tAttrLocalname = attributes.getLocalName(i);
            if(TextUtils.equals(tAttrLocalname, "type")) {
                String tTypeString = attributes.getValue(i);
                if(TextUtils.equals(tTypeString, "portrait")) {
                    mImgType = ImgType.PORTRAIT;
                } else if(TextUtils.equals(tTypeString, "tag")) {
                    mImgType = ImgType.TAG;
                } else {
                    mImgType = ImgType.LANDVIEW;
                }
                break;
            }
        }
        
        return true;
    }

    @Override
    public void setScaleFactor(float fFactor) {
        super.setScaleFactor(fFactor);
        resetBitmap();
    }

    
    @Override
    public void draw(Canvas tCanvas) {
        if(mBitmap != null) {
            // save and restore keep the translation from carrying over into later drawing on the
            // same canvas.
            tCanvas.save();
            tCanvas.translate(mScaledPosX, mScaledPosY);
            tCanvas.drawBitmap(mBitmap, mScaleMatrix, null);
            tCanvas.restore();
        }
    }


}
