/*
 * Contract for asking for a new value for an input item, answered through InputResponse.
 */
package wsd.card.engine.input;

import wsd.card.engine.view.FCardView;

public interface InputLayer {

    public void requestInput(FCardView tFCardView, InputItemInfo iItem,
            InputResponse tResponse);
}
