/*
 * Feeds a RecyclerView with one row per card type, each showing the type's display name, its card
 * count and a preview of the first card of that type. TypeListLoaderTask fetches the type records
 * for the current user, and in the same order the first card of each type, then swaps both lists
 * in on the main thread. Binding a row looks up that card's template by UUID. On a miss it starts
 * at most one CardInfoLoaderTask per type, and a card not found locally is passed to
 * RemoteInfoLoader. Card events relayed by the owner either redraw in place or trigger a full
 * reload.
 */
package wsd.card;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wsd.card.auth.CardUserInfo;
import wsd.card.engine.CardBaseInfo;
import wsd.card.engine.CardInfo;
import wsd.card.engine.CardTemplate;
import wsd.card.engine.CardTemplateManager;
import wsd.card.engine.CertiManager;
import wsd.card.engine.view.FCardView;
import wsd.card.util.UriUtil;
import wsd.common.base.uti.ViewFinder;
import wsd.common.base.auth.AuthManager;
import wsd.common.base.uti.MyDebug;
import wsd.funny.card.R;

public class AdapterCardTypeList extends RecyclerView.Adapter<AdapterCardTypeList.NormalTextViewHolder> {
    final private LayoutInflater mLayoutInflater;
    Context mContext;
    /**
     * The value 100 makes the loader query cards by creator, and any other value queries by
     * holder; it stays fixed for the adapter's life.
     */
    private int mListType;

    /**
     * onBindViewHolder stores each row's position as the view tag, so a click maps straight back
     * to the type record at that index.
     */
    View.OnClickListener mViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mEventListener != null) {
                int pos = (Integer)v.getTag();
                CertiManager.TypeCardRecordInfo tci = mSavedCardTypeList.get(pos);
                mEventListener.onCardItemClick(pos, tci, mListType);
            }
        }
    };

    public interface AdpaterEventListener {
        void onCardItemClick(int pos, CertiManager.TypeCardRecordInfo tcri, int listType);
        void onCardTypeListLoaded(List<CertiManager.TypeCardRecordInfo> cardTypeList);
    }

    /**
     * Parallel lists: index i of both describes the same type. A finished load replaces them
     * together, and both may become null when the user has no cards.
     */
    List<CertiManager.TypeCardRecordInfo> mSavedCardTypeList = new ArrayList<>();
    List<CardBaseInfo> mTypeFirstBaseInfo = new ArrayList<>();
    /**
     * Templates keyed by card UUID; cleared on every reload so rows are rebuilt from fresh data.
     */
    Map<String, CardTemplate> mCardTmpList = new HashMap<>();
    /**
     * Running card loaders keyed by card type, so binding the same row again while its card loads
     * starts no second task.
     */
    Map<String, CardInfoLoaderTask> mTaskLoader = new HashMap<>();

    AdpaterEventListener mEventListener;
    /**
     * Non-null only while a type-list load is in flight; reloadData uses it as a busy flag.
     */
    TypeListLoaderTask mTaskTypList;

    public AdapterCardTypeList(Context context,  int listType) {
        mContext = context;
        mListType = listType;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public int getListType() {
        return mListType;
    }
    public void setAdapterEventListener(AdpaterEventListener listner){
        mEventListener = listner;
    }

    /**
     * A reload asked for while one is running is dropped, not queued, so changes made during that
     * load show only after a later reload.
     */
    public void reloadData() {
        if(mTaskTypList != null) {
            MyDebug.d("mTaskTypList already running");
        }else {
            mCardTmpList.clear();
            mTaskTypList = new TypeListLoaderTask();
            mTaskTypList.execute();
        }
    }

    /**
     * Redraws in place only when the changed card is the one previewed for its type and its
     * template is already cached. For example, an update to the second card of some type fails the
     * UUID check and changes nothing.
     */
    public void onCardInfoUpdated(String cardURI) {
        CardInfo ci = CertiManager.getInstance(mContext).loadCardInfoByUUID(UriUtil.parseCardUUID(cardURI));
        if(ci != null) {
            int targetIndex = findListIndex(ci.getCardType());
            if(targetIndex >= 0) {
                CardBaseInfo cbi = mTypeFirstBaseInfo.get(targetIndex);
                if(cbi != null && TextUtils.equals(cbi.getUUID(), ci.getUUID())) {
                    CardTemplate ct = mCardTmpList.get(cbi.getUUID());
                    if(ct != null) {
                        ct.setCardInfo(ci);
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Creation and removal can change per-type counts and which card comes first, so both rebuild
     * the whole list.
     */
    public void onCardInfoCreated(String cardURI) {
        reloadData();
    }

    public void onCardInfoRemove(String cardURI) {
        reloadData();
    }

    /**
     * A failed local load dropped this card's template, so the redraw makes onBindViewHolder start
     * a fresh loader for visible rows.
     */
    public void onCardInfoLoaded(String cardURI) {
        notifyDataSetChanged();
    }

    /**
     * Linear search for the first record of that type; returns -1 for an empty type or an empty
     * list.
     */
    private int findListIndex(String cardType) {
        int res = -1;
        if(TextUtils.isEmpty(cardType)) return res;
        if(mSavedCardTypeList == null || mSavedCardTypeList.size() < 1) return res;

        int listCount = mSavedCardTypeList.size();
        for(int idx = 0; idx < listCount; idx++) {
            CertiManager.TypeCardRecordInfo tcri = mSavedCardTypeList.get(idx);
            if(TextUtils.equals(tcri.mType, cardType)) {
                res = idx;
                break;
            }
        }
        return res;
    }

    @Override
    public NormalTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NormalTextViewHolder(mLayoutInflater.inflate(R.layout.list_item_main_card, parent, false));
    }

    @Override
    public void onBindViewHolder(NormalTextViewHolder holder, int position) {
        CertiManager.TypeCardRecordInfo ti = mSavedCardTypeList.get(position);
        holder.tv_type.setText(CardTemplateManager.getInstance(mContext).getDisplayTypeName(ti.mType));
        holder.tv_count.setText(mContext.getResources().getString(R.string.main_item_card_count, ti.mCardCount));
        holder.mCardView.setTag(position);
        holder.mCardView.setOnClickListener(mViewClickListener);

        // Relies on mTypeFirstBaseInfo lining up with mSavedCardTypeList index for index.
        CardBaseInfo cbi = mTypeFirstBaseInfo.get(position);
        CardTemplate ct = mCardTmpList.get(cbi.getUUID());
        // On a miss the row is drawn with a null template for now; the loader's completion calls
        // notifyDataSetChanged, and this bind runs again with the template.
        if(ct == null) {
            Object obj = mTaskLoader.get(ti.mType);
            if(obj != null) {
                // Task already running, please waitting ...
            }else {
                CardInfoLoaderTask tmpTask = new CardInfoLoaderTask();
                mTaskLoader.put(ti.mType, tmpTask);
                tmpTask.execute(mTypeFirstBaseInfo.get(position));
            }
        }
        holder.ccv_card.setCardTemplate(ct);
    }

    @Override
    public int getItemCount() {
        // A finished load may store a null list, which counts as zero rows.
        return (mSavedCardTypeList == null) ? 0 : mSavedCardTypeList.size();
    }

    // ViewHolder
    public static class NormalTextViewHolder extends RecyclerView.ViewHolder {
        CardView mCardView;
        TextView tv_type;
        TextView tv_count;
        FCardView ccv_card;

        NormalTextViewHolder(View view) {
            super(view);
            mCardView = (CardView) ViewFinder.findViewById(view, R.id.frame_cv);
            tv_type = (TextView) ViewFinder.findViewById(view, R.id.tv_type);
            tv_count = (TextView) ViewFinder.findViewById(view, R.id.tv_count);
            ccv_card = (FCardView) ViewFinder.findViewById(view, R.id.ccv_card);
        }
    }

    /**
     * Uses the application context set in CustomerApp.onCreate, so that must have run before
     * reloadData.
     */
    public class TypeListLoaderTask extends AsyncTask<String, Integer, List<CertiManager.TypeCardRecordInfo>> {
        List<CardBaseInfo> mResListBaseInfo;
        @Override
        protected List<CertiManager.TypeCardRecordInfo> doInBackground(String... params) {
            CertiManager cm = CertiManager.getInstance(CustomerApp.sGlobalContext);
            CardUserInfo cui = AuthManager.getInstance(CustomerApp.sGlobalContext).getLoginUser(CardUserInfo.class);

            List<CertiManager.TypeCardRecordInfo> res;
            if(mListType == 100) {
                res = cm.dbGetTypeCardRecordByCreator(cui.getUID());
            }else {
                res = cm.dbGetTypeCardRecordByHolder(cui.getUID());
            }

            // One first-card lookup per type, in the same order, builds the list that runs
            // parallel to res.
            if(res != null && res.size() > 0) {
                mResListBaseInfo = new ArrayList<>();
                for(int i = 0; i < res.size(); i++) {
                    CertiManager.TypeCardRecordInfo tcri = res.get(i);
                    CardBaseInfo cbi;
                    if(mListType == 100) {
                        cbi = cm.dbGetFirstSendCardByType(cui.getUID(), tcri.mType);
                    }else {
                        cbi = cm.dbGetFirstReceivCardByType(cui.getUID(), tcri.mType);
                    }
                    mResListBaseInfo.add(cbi);
                }
            }else {
                mResListBaseInfo = null;
            }

            return  res;
        }

        @Override
        protected void onPostExecute(List<CertiManager.TypeCardRecordInfo> result) {
            // Cleared first so a reload asked for from the listener callback below can start.
            mTaskTypList = null;

            mSavedCardTypeList = result;
            // Written in doInBackground; AsyncTask makes it visible here on the main thread.
            mTypeFirstBaseInfo = mResListBaseInfo;
            if(mEventListener != null) {
                mEventListener.onCardTypeListLoaded(result);
            }
            AdapterCardTypeList.this.notifyDataSetChanged();
        }
    }

    /**
     * Loads one card from local storage and builds a template of the card's type around it.
     */
    public class CardInfoLoaderTask extends AsyncTask<CardBaseInfo, Integer, CardTemplate> {
        CardBaseInfo mBaseInfo;
        @Override
        protected CardTemplate doInBackground(CardBaseInfo... params) {
            mBaseInfo = params[0];
            CardTemplate res;
            CardInfo ci = CertiManager.getInstance(CustomerApp.sGlobalContext).loadCardInfoByUUID(mBaseInfo.getUUID());
            if(ci != null) {
                res = CardTemplateManager.getInstance(CustomerApp.sGlobalContext).recreateCardTemplateByType(mBaseInfo.getCardType());
                res.setCardInfo(ci);
            }else {
                res = null;
            }
            return res;
        }

        @Override
        protected void onPostExecute(CardTemplate result) {
            assert result != null && mTaskLoader != null;
            // Dropping the type's entry lets a later bind try again, which the redraw after a
            // remote load depends on.
            mTaskLoader.remove(mBaseInfo.getCardType());
            if(result != null) {
                mCardTmpList.put(mBaseInfo.getUUID(), result);
                notifyDataSetChanged();
            }else {
                // A later BC_CARDINFO_LOADED broadcast with remote_res set reaches
                // onCardInfoLoaded, whose redraw retries the local load.
                mCardTmpList.remove(mBaseInfo.getUUID());

                // Not in local storage: ask the service to load it remotely
                Intent i = new Intent(mContext, RemoteInfoLoader.class);
                i.putExtra("act_type","wsd.card.ACT_LOAD_CARDINFO");
                i.putExtra("card_uri",mBaseInfo.getUriStr());
                mContext.startService(i);
            }

        }
    }
}
