/*
 * Callback that receives the value entered for an input item together with the view it came from.
 */
package wsd.card.engine.input;

import android.view.View;

public interface InputResponse {

    public void onInputValue(View view, InputItemInfo iItem, String value);
}
