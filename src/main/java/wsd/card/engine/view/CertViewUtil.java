/*
 * Picks the card view class for a type string: "id" gets FCardIDView, and any other value, null
 * included, gets a plain FCardView.
 */
package wsd.card.engine.view;

import android.content.Context;
import android.text.TextUtils;

public class CertViewUtil {

    public static FCardView createCardView(String type, Context viewCtx) {
        FCardView vRes;

        if (TextUtils.equals(type, "id")) {
            vRes = new FCardIDView(viewCtx);
        }
        else {
            vRes = new FCardView(viewCtx);
        }

        return vRes;
    }
}
