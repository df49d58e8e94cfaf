/*
 * Builds a CardTemplate from card XML with SAX callbacks. A card element creates the template, and
 * each page element creates a PageTemplate that is added to the card when it closes. Every other
 * element is turned into an InputItemInfo by InputItemCreator and nested under the currently open
 * item, with a stack tracking the nesting. When an item closes with nothing left open above it, it
 * is attached to the current page. createFromSAX turns off external entities, runs the parse and
 * returns whatever template was built.
 */
package wsd.card.engine;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import wsd.card.engine.input.InputItemCreator;
import wsd.card.engine.input.InputItemInfo;
import wsd.common.base.uti.MyDebug;

public class SAXCardPraserHelper extends DefaultHandler {
    private InputItemInfo mIIICurr = null;
    private CardTemplate mCardTemplateInfo = null;
    private PageTemplate mPageTemplateInfo = null;
    /**
     * Open input items, innermost on top; mIIICurr always points at the top entry while the stack
     * is non-empty.
     */
    private Stack<InputItemInfo> mParseStack = new Stack<InputItemInfo>();

    public CardTemplate getCardTempleteInfo() {
        return mCardTemplateInfo;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // Trimmed, non-empty text goes to the innermost open item; whitespace between tags is
        // ignored.
        String str = new String(ch, start, length);
        str = str.trim();
        if (false == TextUtils.isEmpty(str)) {
            mIIICurr.processSAXStringValue(str);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    /**
     * 根标签解析开始事件
     * 
     * @see org.xml.sax.helpers.DefaultHandler#startDocument()
     */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Clears state so a handler can be reused for another document.
        mCardTemplateInfo = null;
        mIIICurr = null;
        mCardTemplateInfo = null;
        mParseStack.clear();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        if (localName.equals("card")) {
            mCardTemplateInfo = new CardTemplate();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attrLocalName = attributes.getLocalName(i);
                if (TextUtils.equals(attrLocalName, "name")) {
                    mCardTemplateInfo.mName = attributes.getValue(i);
                } else if (TextUtils.equals(attrLocalName, "dispatch")) {
                    CardTemplate.DispatchType dtype = CardTemplate.DispatchType.NONE;
                    String dispValue = attributes.getValue(i);
                    if (false == TextUtils.isEmpty(dispValue)) {
                        // The attribute value is upper-cased and matched against the enum names;
                        // an empty value means NONE, and a value matching no constant throws
                        // IllegalArgumentException.
                        dtype = CardTemplate.DispatchType.valueOf(dispValue.toUpperCase());
                    }
                    mCardTemplateInfo.mDispatchType = dtype;
                } else if (TextUtils.equals(attrLocalName, "height")) {
                    mCardTemplateInfo.mHeight = Float.valueOf(attributes.getValue(i));
                } else if (TextUtils.equals(attrLocalName, "width")) {
                    mCardTemplateInfo.mWidth = Float.valueOf(attributes.getValue(i));
                } else if (TextUtils.equals(attrLocalName, "live_anim")) {
                    mCardTemplateInfo.mLiveAnimID = attributes.getValue(i);
                } else {
                    MyDebug.i("Unknow attr name :" + attrLocalName);
                }
            }
        } else if (localName.equals("page")) {
            mPageTemplateInfo = new PageTemplate();
            for (int i = 0; i < attributes.getLength(); i++) {
                String attrLocalName = attributes.getLocalName(i);
                if (TextUtils.equals(attrLocalName, "background")) {
                    mPageTemplateInfo.setBgStr(attributes.getValue(i));
                } else {
                    MyDebug.i("Unknow attr name :" + attrLocalName);
                }
            }
        } else {
            // The element name selects the item type; a name that creates nothing is only logged.
            InputItemInfo iiiTemp = InputItemCreator.createInputItemByType(localName);
            if (null != iiiTemp) {
                // A nested item is added to its parent's children before it becomes the current
                // item.
                if (null != mIIICurr) {
                    mIIICurr.addSubInputItem(iiiTemp);
                }
                mIIICurr = iiiTemp;
                mParseStack.push(mIIICurr);
                mIIICurr.initialWithSAXAttribute(attributes);
            } else {
                MyDebug.i("Unknow xml ele name :" + localName);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equals("card")) {
            // Every parsed card gets the same scale factor of 15.
            mCardTemplateInfo.setScaleFactor(CardTemplate.S_SCALE_FACTOR);
        } else if (localName.equals("page")) {
            mCardTemplateInfo.addPageTemplate(mPageTemplateInfo);
            mPageTemplateInfo = null;
        } else if (null == InputItemCreator.createInputItemByType(localName)) {
            // startElement pushed nothing for this element, so nothing is popped
        } else {
            InputItemInfo iiiTemp = mParseStack.pop();
            if (null == iiiTemp) {
                MyDebug.e("Error, while parse, localName:" + localName);
            } else {
                mIIICurr.endOfSAXItemParse();
                // For a page holding item A that contains item B: closing B leaves A on the stack
                // and A becomes current again. Closing A empties the stack, so A, not B, is added
                // to the page.
                if (mParseStack.size() < 1) {
                    // 重要红线规则：根据规则，根节点直接子节点的特征，由该子节点记录到上层Page的输入项中
                    mPageTemplateInfo.addInputItemInfo(iiiTemp);
                    mIIICurr = null;
                } else {
                    // Peeks at the new top by popping and pushing it back.
                    mIIICurr = mParseStack.pop();
                    mParseStack.push(mIIICurr);
                }
            }
        }
    }

    /**
     * 解析卡片模板XML输入流
     * 
     * @param in
     * @return 解析得到的卡片模板
     */
    public static CardTemplate createFromSAX(InputStream in) {
        SAXCardPraserHelper h = new SAXCardPraserHelper();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);

        // 禁止解析外部实体
        try {
            // If the factory rejects these features, the failure is logged and parsing goes ahead
            // anyway.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            factory.newSAXParser().parse(in, h);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 解析完毕，返回结果
        return h.getCardTempleteInfo();
    }
}
