package wsd.card.engine.input;

/**
 * ID number item (<identity>): edited and drawn like a text item, at most 18 characters unless the
 * template says otherwise. FCardIDView fills address, birthday and gender from the number.
 */
public class InputIdentityItem extends InputTextItem {

    public InputIdentityItem() {
        super();
        mMaxCharCount = 18;
    }
}
