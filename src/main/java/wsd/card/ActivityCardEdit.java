/*
 * Lets the user fill in or edit a card. The card view built for the requested type asks for each
 * value through requestInput, which opens a date picker, list dialog, text dialog, buddy chooser
 * or the gallery plus a crop step. The result goes back through the InputResponse that came with
 * the request. The pending request is kept in the mInputSrc fields so dialog callbacks and
 * onActivityResult can answer it later. On finish the card is stored locally, or for a logged-in
 * user uploaded with its images and cached only after the server accepts it.
 */
package wsd.card;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import wsd.card.auth.BuddyInfo;
import wsd.card.auth.BuddyManager;
import wsd.card.auth.CardUserInfo;
import wsd.card.engine.CardBaseInfo;
import wsd.card.engine.CardInfo;
import wsd.card.engine.CardTemplate;
import wsd.card.engine.CardTmpAndInfoLoader;
import wsd.card.engine.CeriInputType;
import wsd.card.engine.CertiManager;
import wsd.card.engine.ResourceManager;
import wsd.card.engine.input.InputBuddy;
import wsd.card.engine.input.InputDateItem;
import wsd.card.engine.input.InputItemInfo;
import wsd.card.engine.input.InputLayer;
import wsd.card.engine.input.InputListItem;
import wsd.card.engine.input.InputResponse;
import wsd.card.engine.input.InputSpinnerItem;
import wsd.card.engine.input.InputTextItem;
import wsd.card.engine.view.CertViewUtil;
import wsd.card.engine.view.CusListDialog;
import wsd.card.engine.view.FCardView;
import wsd.card.network.MultipartRequest;
import wsd.card.network.ServerConst;
import wsd.card.network.VolleyInstance;
import wsd.card.util.ImageToSdCard;
import wsd.common.base.uti.MyDebug;
import wsd.card.util.ToastManager;
import wsd.card.util.UriUtil;
import wsd.common.base.uti.ViewFinder;
import wsd.common.base.auth.AuthManager;
import wsd.common.base.uti.Util;
import wsd.funny.card.R;

/**
 * Serves as the card view's input layer and value listener and as the loader's callback target, so
 * onCreate wires all three to this instance.
 */
public class ActivityCardEdit extends ActivityBase implements InputLayer,
        FCardView.CardValueChangedListener, CardTmpAndInfoLoader.CardTmpLoadedListener {
    // --------------------------------------------------------------------------------------------
    public static final String PARA_CARD_TYPE = "create_new_type";
    /**
     * Intent extra keys: an empty or absent card id means a new card of the given type is created.
     */
    public static final String PARA_CARD_ID = "card_id";

    // activity result code
    private static final int ACT_CODE_INPUT_IMG_SEL = 2000;
    /**
     * Request codes for the gallery pick and the crop step; onActivityResult dispatches on them,
     * so they must stay distinct.
     */
    private static final int ACT_CODE_INPUT_IMG_CUT = 2010;

    // --------------------------------------------------------------------------------------------
    // new created
    boolean mNewCreated = false;

    /**
     * Set by every accepted input; together with mNewCreated it decides in finish whether anything
     * is saved or sent.
     */
    boolean mContentUpdated = false;

    ViewGroup frame_content;
    /**
     * Pending input request: view, item and response are stored by requestInput and read later by
     * the dialog callbacks and onActivityResult, which always answer whichever request was made
     * last.
     */
    View mInputSrcView;
    /**
     * Set only in onCardTmpLoaded; the image save, the value-change callback and finish all read
     * its card info, so they rely on that callback having set it.
     */
    CardTemplate mCardTmp;
    InputItemInfo mInputSrcItem;
    InputResponse mInputSrcResponse;
    FCardView mCardView;
    CusListDialog mListPicker;
    CardTmpAndInfoLoader mCardTmpLoader;

    /**
     * Loaded on the first buddy input and then kept for the activity's lifetime; it stays null
     * while no logged-in, non-guest user exists.
     */
    List<BuddyInfo> mBuddyList;

    // 要转换的图片大小
    private int mRequestedPicWidth;
    /**
     * Copied from the image input item and passed to the crop intent as its output size.
     */
    private int mRequestedPicHeight;

    // 选择的图片
   private String mSelectedTempImage;
    /**
     * Shown while the upload runs; each network listener dismisses it and clears the reference.
     */
    private MaterialDialog mProgressDialog;

    // -----------------------------------------------------
    // network
    private MultipartRequest mRemoteRequest;
    /**
     * Buddy uid chosen in the last buddy input; sent as card_assign_user_id when uploading.
     */
    private String mAssigedUserID = null;
    // -----------------------------------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_edit);
        this.frame_content=(ViewGroup)ViewFinder.findViewById(this, R.id.frame_content);
        ViewFinder.findViewById(this, R.id.bt_flip).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The pages are the card view's children, so flipping needs at least two;
                // otherwise a toast says there is only one page.
                if(mCardView.getChildCount()<2){
                    ToastManager.getInstance(getApplication()).show(R.string.gallery_page_count_single);
                }else{
                    mCardView.showNext(); 
                }
                
               
            }
        });
        // get paras
        String cardType = getIntent().getStringExtra(PARA_CARD_TYPE);
        String cardID = getIntent().getStringExtra(PARA_CARD_ID);
        // A non-empty id means an existing card is edited; anything else creates a new card of
        // cardType.
        if (TextUtils.isEmpty(cardID) == false) {
            mNewCreated = false;
        } else {
            mNewCreated = true;
        }
        // add card template to view
        mCardView = CertViewUtil.createCardView(cardType,
                this);
        mCardView.setInputLayer(this);
        mCardView.setCardEditable(true);
        mCardView.setInputChangeListener(this);
        frame_content.addView(mCardView);
        // load card
        mCardTmpLoader = new CardTmpAndInfoLoader(cardID,
                cardType, mNewCreated);
        mCardTmpLoader.setLoadListener(this);
        // The loader reports back through onCardTmpLoaded; until then mCardTmp is null.
        mCardTmpLoader.start();

    }

    @Override
    public void requestInput(FCardView viewSrc,
            InputItemInfo inputItem, InputResponse inputResponse) {
        // The request is stored before the null check, so even a rejected request replaces the
        // previous pending one, and the buddy id reset below means any later request clears an
        // earlier buddy assignment.
        mInputSrcView = viewSrc;
        mInputSrcItem = inputItem;
        mInputSrcResponse = inputResponse;
        // make sure reset it
        mAssigedUserID = null;

        // check
        if (mInputSrcView == null || mInputSrcItem == null
                || mInputSrcResponse == null)
            return;
        // go
        switch (mInputSrcItem.mInputType) {
        case IMG:
            // just down scale it if too large
            mRequestedPicWidth = (int) inputItem.mScaledWidth;
            // The item's scaled size becomes the crop output size in startPhotoZoom; ACTION_PICK
            // on the external images store opens a gallery chooser whose uri returns under
            // ACT_CODE_INPUT_IMG_SEL.
            mRequestedPicHeight = (int) inputItem.mScaledHeight;
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image/*");
            startActivityForResult(intent, ACT_CODE_INPUT_IMG_SEL);
            break;
        case DATE: {
            InputDateItem dateItem = (InputDateItem) mInputSrcItem;
            // The picker opens on the item's current year, month and day; the choice is answered
            // in mDlgDatePickerListener.
            DatePickerDialog d = new DatePickerDialog(this,
                    mDlgDatePickerListener, dateItem.getYear(),
                    dateItem.getMonthOfYear(), dateItem.getDayOfMonth());
            d.show();
        }
            break;
        case SPINNER: {
            InputSpinnerItem spinnerItem = (InputSpinnerItem) mInputSrcItem;
            // The stored spinner value is the chosen entry's index as text, so it is parsed back
            // to preselect that entry; with no value the first entry is preselected, e.g. a stored
            // "2" preselects the third item.
            int target_index = 0;
            if (spinnerItem.mValueList != null
                    && TextUtils.isEmpty(spinnerItem.mValueList
                            .getTextValue()) == false) {
                target_index = Integer.valueOf(spinnerItem.mValueList
                        .getTextValue());
            }
            new MaterialDialog.Builder(this)
            .items(spinnerItem.mValueList.getEleArray())
            .title(spinnerItem.mTag.mStringDefaultValue)
            .itemsCallbackSingleChoice(target_index, mDlgInputSpinner)
            .show();
        }
            break;
        case LIST: {
            InputListItem listItem = (InputListItem) mInputSrcItem;
            // The title comes from the item's text vision value; the first entry is always
            // preselected, and the chosen index is answered through mDlgInputSpinner as for a
            // spinner.
            String tag = listItem.mTextVision.getTextValue();
            new MaterialDialog.Builder(this)
            .items(listItem.getEleArray())
            .title(tag)
            .itemsCallbackSingleChoice(0, mDlgInputSpinner)
            .show();
        }
            break;
        case TEXT: {
            InputTextItem inputText = (InputTextItem) mInputSrcItem;
            CardTemplate tmpl = viewSrc.getCardTemplate();
            // The title falls back to the template name when the item has no hint; the upper
            // length bound is the item's maximum character count, or -1 when that count is zero or
            // less; the current value is prefilled and the result goes through mDlgInputText.
            new  MaterialDialog.Builder(this)
            .title(TextUtils.isEmpty(inputText.mHint)?tmpl.mName:inputText.mHint)
            .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
            .inputRange(1, inputText.mMaxCharCount>0?inputText.mMaxCharCount:-1)
            .positiveText(R.string.dialog_bt_ok)
            .negativeText(R.string.dialog_bt_cancle)
            .input("input_hint", mInputSrcItem.getTextValue(), true, mDlgInputText)
            .show();
        }
            break;
        case BUDDY:
        {
            // The buddy list needs a logged-in, non-guest user; without one a toast is shown and
            // no dialog opens.
            if(mBuddyList==null){
                // get buddy list
                CardUserInfo login_user = AuthManager.getInstance(this).getLoginUser(
                        CardUserInfo.class);
                if (login_user == null || login_user.isGuest()) {
                    ToastManager.getInstance(getApplication()).show(R.string.hint_no_login);
                    break;
                }
                mBuddyList = BuddyManager.getInstance(this).getBuddyList(
                        login_user.getUID());
            }
            
            // An empty list ends the request with a toast, so the chooser only appears with at
            // least one buddy.
            if (mBuddyList.size() < 1) {
                ToastManager.getInstance(getApplication()).show(R.string.hint_no_buddy);
                break;
            } else {
                // choose buddy, last entry adds a new one
                final MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(
                        this);

                for (BuddyInfo bi : mBuddyList) {
                    adapter.add(new MaterialSimpleListItem.Builder(this)
                            .content(bi.mName).icon(R.drawable.app_icon)
                            .backgroundColor(Color.WHITE).build());
                }
                // This extra entry is always last, so its index equals the buddy count; e.g. with
                // three buddies the adapter holds four items and index 3 opens the new-name
                // dialog.
                adapter.add(new MaterialSimpleListItem.Builder(this)
                        .content("Add new").icon(R.drawable.app_icon)
                        .iconPaddingDp(8).build());
                new MaterialDialog.Builder(this).title("Choose buddy")
                        .adapter(adapter, new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog,
                                    View itemView, int which, CharSequence text) {
                                dialog.dismiss();
                                int count = adapter.getCount();
                                // which >= count - 1 selects the trailing entry; a name typed
                                // there goes back through mDlgInputText as plain text and sets no
                                // assigned user id.
                                if (which >= count - 1) {
                                    // add new buddy
                                    new  MaterialDialog.Builder(ActivityCardEdit.this)
                                    .title("Fill ")
                                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                                    .inputRange(1, 10)
                                    .positiveText(R.string.dialog_bt_ok)
                                    .negativeText(R.string.dialog_bt_cancle)
                                    .input("input_hint", mInputSrcItem.getTextValue(), true, mDlgInputText)
                                    .show();
                                } else {
                                    // Adapter positions below the last entry match mBuddyList
                                    // positions, since buddies were added in list order.
                                    BuddyInfo bi = mBuddyList.get(which);
                                    // response with id
                                    mAssigedUserID = bi.getUID();
                                    // The value passed back is the buddy's name and uid combined
                                    // by InputBuddy.formatBuddyText.
                                    mInputSrcResponse
                                            .onInputValue(
                                                    mInputSrcView,
                                                    mInputSrcItem,
                                                    InputBuddy
                                                            .formatBuddyText(
                                                                    bi.mName,
                                                                    bi.getUID()));
                                }

                            }
                        }).show();

            }
        }
        break;

        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case ACT_CODE_INPUT_IMG_SEL: {
            // 取得返回的Uri,基本上选择照片的时候返回的是以Uri形式，但是在拍照中有得机子呢Uri是空的，所以要特别注意
            if (resultCode == RESULT_OK && data != null) {
                // Both branches store the image under the card's UUID and the input's id name.
                Uri uriSrc = data.getData();
                try {
                    // When this check returns false the picked image is decoded and saved at once
                    // without cropping; otherwise it goes through the crop step with a temporary
                    // file.
                    if (!Util.checkSDCardExit()) { // sd 卡不存在
                        Bitmap bitmap = ImageToSdCard
                                .makeBitmapFromUri(uriSrc);
                        MyDebug.i("CROP_BIG_PICTURE: bitmap = " + bitmap);
                        
                        // The path returned by saveCardBitmap, not the bitmap, is the value handed
                        // to the input response.
                        String url = ResourceManager.getInstance(this).saveCardBitmap(mCardTmp.getCardInfo().getUUID(), mInputSrcItem.mIDName, bitmap);
                        mInputSrcResponse.onInputValue(mInputSrcView, mInputSrcItem, url);
                        mContentUpdated = true;
                    } else {
                        // The temporary file has a fixed name in the external storage directory,
                        // so each crop overwrites the previous one.
                        mSelectedTempImage = Environment
                                .getExternalStorageDirectory().getPath()
                                + File.separator
                                + "FCARD_TMP"
                                + ".png";
                        startPhotoZoom(uriSrc, mSelectedTempImage);
                    }
                } catch (Exception e) {
                    // Any failure is only logged; the pending input gets no value and
                    // mContentUpdated stays unchanged.
                    e.printStackTrace();
                }

            }
        }
            break;
        case ACT_CODE_INPUT_IMG_CUT: {
            // mSelectedTempImage is null unless the crop branch ran, so a crop result without it
            // is ignored.
            if (resultCode == RESULT_OK && data != null
                    && mSelectedTempImage != null) {
                // The crop writes its output to the temp file rather than into the intent, so the
                // bitmap is read back from that path.
                Bitmap bitmap = ImageToSdCard.makeBitmapFromFile(
                        mSelectedTempImage, 0, 0);
                MyDebug.i("CROP_BIG_PICTURE: bitmap = " + bitmap);
                
                String url = ResourceManager.getInstance(this).saveCardBitmap(mCardTmp.getCardInfo().getUUID(), mInputSrcItem.mIDName, bitmap);
                mInputSrcResponse.onInputValue(mInputSrcView, mInputSrcItem, url);
                mContentUpdated = true;
                // remove file
                File file = new File(mSelectedTempImage);
                // The temp file is removed once its content has been saved through
                // ResourceManager.
                if (file.exists())
                    file.delete();
            }
        }
            break;
        }
    }

    /**
     * 图片裁剪方法
     */
    private void startPhotoZoom(Uri uri, String outPath) {
        // 原生的裁剪 intent
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Extras for the platform crop activity: square aspect, output size from
        // mRequestedPicWidth and mRequestedPicHeight, a PNG written to outPath through
        // EXTRA_OUTPUT, and return-data false so no bitmap travels in the result intent.
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", mRequestedPicWidth);
        intent.putExtra("outputY", mRequestedPicHeight);
        intent.putExtra("scale", true);

        // 裁剪完指定输出到哪
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outPath)));
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection

        // The result comes back as ACT_CODE_INPUT_IMG_CUT.
        startActivityForResult(intent, ACT_CODE_INPUT_IMG_CUT);
    }

    // ----------------------------------------------------------------------------------------------
    // card edit call back
    @Override
    public void onCardInputValueChanged(FCardView cardView,
            InputItemInfo tInputItem, String strNewValue) {
        // The value is stored in the card info for the page currently shown, keyed by the input's
        // id name, so an edit lands on the page it was made on.
        mContentUpdated = true;
        // Fields the card view fills itself (ID card: address, birthday, gender) are stored here.
        mCardTmp.getCardInfo().resetPageItemValue(cardView.getCurrPageIndex(), tInputItem.mIDName, strNewValue);
    }

  
    // -----------------------------------------------------------------
    // dialog input callbacks

    MaterialDialog.InputCallback mDlgInputText = new MaterialDialog.InputCallback() {
        // Shared by the text input and the new-buddy name dialog; the typed text is passed on
        // unchanged.
        @Override
        public void onInput(MaterialDialog dialog, CharSequence input) {
            mInputSrcResponse.onInputValue(mInputSrcView, mInputSrcItem,String.valueOf(input));
            mContentUpdated = true;
        }
    };

    /**
     * Used for spinner and list inputs: the value handed back is the selected index as text, e.g.
     * the third entry gives "2", which requestInput parses to preselect it next time; returning
     * true accepts the selection.
     */
    MaterialDialog.ListCallbackSingleChoice mDlgInputSpinner = new MaterialDialog.ListCallbackSingleChoice()  {

        @Override
        public boolean onSelection(MaterialDialog dialog, View itemView,
                int which, CharSequence text) {
            mInputSrcResponse.onInputValue(mInputSrcView, mInputSrcItem,
                    String.valueOf(which));
            mContentUpdated = true;
            return true;
        }
    };

    MaterialDialog.ListCallbackSingleChoice mDlgInputBuddy = new MaterialDialog.ListCallbackSingleChoice() {

        @Override
        public boolean onSelection(MaterialDialog dialog, View itemView,
                int which, CharSequence text) {
            mInputSrcResponse.onInputValue(mInputSrcView, mInputSrcItem,
                    String.valueOf(which));
            mContentUpdated = true;
            return true;
        }
    };

    DatePickerDialog.OnDateSetListener mDlgDatePickerListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        @SuppressLint("DefaultLocale")
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            // The picker's month is zero-based, hence the +1; year, month and day are zero-padded
            // to four, two and two digits, so month index 0 becomes "01".
            String strValue = String.format("%04d-%02d-%02d", year,
                    monthOfYear + 1, dayOfMonth);
            mInputSrcResponse.onInputValue(mInputSrcView, mInputSrcItem,
                    strValue);
            mContentUpdated = true;
        }
    };

    // ---------------------------------------------------
    // network response call back
    Response.ErrorListener mListenerError = new Response.ErrorListener() {
        // Clears the dialog and request, then shows the error's localized message; the activity
        // stays open, so leaving again offers the upload again.
        @Override
        public void onErrorResponse(VolleyError error) {
            mProgressDialog.dismiss();
            mProgressDialog =null;
            mRemoteRequest = null;
            onRemoteOperationRes(false, error.getLocalizedMessage());
        }
    };
    /**
     * Success needs the response code to equal ServerConst.SERVER_OK; any other code shows the
     * server's msg text and keeps the activity open.
     */
    Response.Listener<JSONObject> mListenerData = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            mRemoteRequest = null;
            mProgressDialog.dismiss();
            mProgressDialog =null;
            // parse json data
            if (response.optInt("code") == ServerConst.SERVER_OK) {
            } else {
                onRemoteOperationRes(false, response.optString("msg"));
                return;
            }
            // everything is ok
            onRemoteOperationRes(true, null);
        }
    };

    // -------------------------------------------------
    @Override
    public void finish() {
        // check if card updated
        CardUserInfo login_user = AuthManager.getInstance(getApplication())
                .getLoginUser(CardUserInfo.class);
        // Three outcomes: an existing card without edits just closes; with no logged-in user or a
        // guest the card is saved locally and a new or update broadcast carries its uri; otherwise
        // the user is asked whether to upload, and the activity closes only after the upload
        // succeeds or the user declines.
        if (mNewCreated == false && mContentUpdated == false) { 
            // do nothing
            super.finish();
        } else if (login_user == null || login_user.isGuest()) {// just save locally
            // local add or update
            if (mNewCreated) {
                CertiManager.getInstance(this).addOrUpdateNewCardInfo(
                        mCardTmp.getCardInfo());
                Intent i = new Intent("wsd.card.cardinfo.new");
                i.putExtra("card_uri", mCardTmp.getCardInfo().getUriStr());
                sendBroadcast(i);
            } else {
                CertiManager.getInstance(this).addOrUpdateNewCardInfo(
                        mCardTmp.getCardInfo());
                Intent i = new Intent("wsd.card.cardinfo.update");
                i.putExtra("card_uri", mCardTmp.getCardInfo().getUriStr());
                sendBroadcast(i);
            }
            super.finish();
        } else {// need ask if update to server
            new  MaterialDialog.Builder(this)
            .title(R.string.dialog_title_noti)
            .content(R.string.dialog_msg_save)
            .positiveText(R.string.dialog_bt_ok)
            .negativeText(R.string.dialog_bt_cancle)
            .onPositive(new MaterialDialog.SingleButtonCallback() {

                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // The operation name picks the add or update API endpoint; closing happens
                    // later in onRemoteOperationRes.
                    dialog.dismiss();
                    //remote add or update
                    doRemoteCardOperation(mCardTmp.getCardInfo(), mNewCreated?"card_add":"card_update");
                }
            })
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                    // Calls the base finish directly, since this class's finish would open the
                    // dialog again; declining closes without saving the edits locally.
                    ActivityCardEdit.super.finish();
                }
            })
            .show();
        }
    }

    /**
     * Only success caches the card and closes, again through the base finish; failure shows the
     * message and leaves the activity open.
     */
    private void onRemoteOperationRes(boolean remoteOK, String errorMsg) {
        if (remoteOK == false) {
            ToastManager.getInstance(getApplication()).show(errorMsg);
        } else {
            // add to local cache
            if (mNewCreated) {
                CertiManager.getInstance(this).addOrUpdateNewCardInfo(
                        mCardTmp.getCardInfo());
                // send cast message
                Intent i = new Intent("wsd.card.cardinfo.new");
                i.putExtra("card_uri", mCardTmp.getCardInfo().getUriStr());
                sendBroadcast(i);
            } else if (mContentUpdated) {
                CertiManager.getInstance(this).addOrUpdateNewCardInfo(
                        mCardTmp.getCardInfo());
                // send cast message
                Intent i = new Intent("wsd.card.cardinfo.update");
                i.putExtra("card_uri", mCardTmp.getCardInfo().getUriStr());
                sendBroadcast(i);
            }
            //leave
            super.finish();
        }
    }

    /**
     * Builds and queues the multipart upload: text fields hold the UUID, the card JSON and an
     * optional assigned user, and file fields hold each local resource file of the card keyed by
     * the input id parsed from its path.
     */
    private void doRemoteCardOperation(CardInfo ci, String operation) {

        Map<String, String> paras = new HashMap<String, String>();
        // --------------------------------------------------------
        // json info
        final String json_str = ci.toJSONObj().toString();
        paras.put("card_uuid", ci.getUUID());
        paras.put("info.json", json_str);
        // in case assign to others
        if (TextUtils.isEmpty(mAssigedUserID) == false) {
            paras.put("card_assign_user_id", mAssigedUserID);
        }
        // ---------------------------------------------------------------
        // images
        Map<String, String> paraImages = null;
        List<String> resFileList = ResourceManager.getInstance(this)
                .getLocalResFileListByCard(ci.getUUID());
        // With no resource files paraImages stays null; two files resolving to the same input id
        // keep only the later one, as HashMap put replaces the earlier entry.
        if (resFileList != null && resFileList.size() > 0) {
            paraImages = new HashMap<String, String>();
            for (String filePath : resFileList) {
                String inputID = ResourceManager.parseResInputID(filePath);

                paraImages.put(inputID, filePath);
            }
        }

        // ---------------------------------------------------------------------------------
        mRemoteRequest = new MultipartRequest(
                ServerConst.getAPIUrl(operation), mListenerError, mListenerData,
                paras,paraImages);
        // waiting
        mProgressDialog = new MaterialDialog.Builder(this)
        .title(R.string.dialog_title_waiting)
        .content(R.string.dialog_msg_waiting)
        .progress(true,0)
        .autoDismiss(false)
        .progressIndeterminateStyle(true).show();
        // The progress dialog is shown before queueing and does not auto-dismiss, so it stays
        // until one of the listeners dismisses it.
        VolleyInstance.getInstance(this).getQueue().add(mRemoteRequest);
    }

    @Override
    public void onCardTmpLoaded(CardTemplate template, CardBaseInfo baseInfo,
            final String cardID) {
        // The loader has reported, so its reference is dropped.
        mCardTmpLoader = null;
        mCardTmp = template;
        // A null template means the card is not available locally: RemoteInfoLoader is started
        // with the load action and a card uri built from the base info's type and UUID, and
        // mCardTmp stays null.
        if (mCardTmp == null) {// need load remote
            Intent i = new Intent(this, RemoteInfoLoader.class);
            i.putExtra("act_type", "wsd.card.ACT_LOAD_CARDINFO");
            i.putExtra("card_uri", UriUtil.createCardUri(baseInfo.getCardType(),
                    baseInfo.getUUID()));            
            startService(i);
        } else {
            // Binding the template gives the card view its content; from here mCardTmp is set for
            // the save paths.
            mCardView.setCardTemplate(mCardTmp);
        }
    }
    
}
