/*
 * Lists the user's cards grouped by type and switches from the action-bar navigation between the
 * list built with type 100 (created cards) and the one built with type 200 (held cards). Each
 * switch builds a new AdapterCardTypeList and reloads it. While its view exists the fragment
 * listens for card and account broadcasts and routes them to whichever adapter is current. It
 * handles the adapter's callbacks to open the gallery for a tapped type and to show the empty
 * text, and its floating button starts creating a card of a chosen template type.
 */
package wsd.card;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.List;

import wsd.card.engine.CardTemplateManager;
import wsd.card.engine.CertiManager;
import wsd.common.base.uti.ViewFinder;
import wsd.common.base.uti.MyDebug;
import wsd.funny.card.R;

public class FragmentMainCardList extends Fragment implements AdapterCardTypeList.AdpaterEventListener, ActionBar.OnNavigationListener {
    List<String> mCardTypeList;

    FloatingActionButton bt_add;

    AdapterCardTypeList mAdapter;
    RecyclerView rv_card_list;
    TextView tv_empty;
    /**
     * Starts at 100, matching navigation item 0; only onNavigationItemSelected changes it.
     */
    private int mSaveType = 100;

    /**
     * Reads mAdapter at delivery time, so after a navigation switch events reach the new adapter.
     */
    BroadcastReceiver mReceiverSysEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            MyDebug.i("mReceiverSysEvent from FragmentMainCardList: " + act);
            if (TextUtils.equals("wsd.card.cardinfo.update", act)) {
                String cardURI = intent.getStringExtra("card_uri");
                mAdapter.onCardInfoUpdated(cardURI);
            } else if (TextUtils.equals("wsd.card.cardinfo.new", act)) {
                String cardURI = intent.getStringExtra("card_uri");
                mAdapter.onCardInfoCreated(cardURI);
            } else if (TextUtils.equals("wsd.card.cardinfo.del", act)) {
                String cardURI = intent.getStringExtra("card_uri");
                mAdapter.onCardInfoRemove(cardURI);
            } else if (TextUtils.equals("wsd.card.BC_CARDLIST_CREATED_REFRESH", act)) {
                // Each list reacts only to the refresh broadcast for its own kind of list.
                if (mAdapter.getListType() == 100) {
                    mAdapter.reloadData();
                }
            } else if (TextUtils.equals("wsd.card.BC_CARDLIST_HOLDED_REFRESH", act)) {
                if (mAdapter.getListType() == 200) {
                    mAdapter.reloadData();
                }
            } else if (TextUtils.equals("wsd.card.BC_CARDINFO_LOADED", act)) {
                // Only remote results need a redraw here, since the adapter's local loads redraw
                // on completion.
                boolean remote_load = intent.getBooleanExtra("remote_res", false);
                if(remote_load) {
                    String cardURI = intent.getStringExtra("card_uri");
                    mAdapter.onCardInfoLoaded(cardURI);
                }
            }
            else if(TextUtils.equals("wsd.card.BC_CARD_STATUS_APPLIED", act)) {
                if(mSaveType == 200) {
                    mAdapter.reloadData();
                }
            }
            else if(TextUtils.equals("wsd.card.login", act)) {
                // Login, logout and a new buddy each reload the current list for whoever is logged
                // in.
                mAdapter.reloadData();
            }
            else if(TextUtils.equals("wsd.card.BC_BUDDY_ADDED", act)) {
                mAdapter.reloadData();
            }
            else if(TextUtils.equals("wsd.card.logout", act)) {
                mAdapter.reloadData();
            }
        }
    };

    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, hence the lint suppression; the fragment's container attaches
        // it.
        View vRes = inflater.inflate(R.layout.slider_content, null);

        bt_add = (FloatingActionButton) ViewFinder.findViewById(vRes, R.id.bt_add);
        bt_add.setOnClickListener(mClickNewCard);

        rv_card_list = (RecyclerView) ViewFinder.findViewById(vRes, R.id.rv_card_list);
        rv_card_list.setLayoutManager(new LinearLayoutManager(getActivity()));

        tv_empty = (TextView) ViewFinder.findViewById(vRes, R.id.tv_empty);

        // Built from mSaveType, so a view recreated after a switch keeps the chosen list.
        mAdapter = new AdapterCardTypeList(getActivity(), mSaveType);
        mAdapter.setAdapterEventListener(this);
        rv_card_list.setAdapter(mAdapter);
        mAdapter.reloadData();

        IntentFilter ift = new IntentFilter();
        ift.addAction("wsd.card.cardinfo.update");
        ift.addAction("wsd.card.cardinfo.new");
        ift.addAction("wsd.card.cardinfo.del");
        ift.addAction("wsd.card.BC_CARDLIST_CREATED_REFRESH");
        ift.addAction("wsd.card.BC_CARDLIST_HOLDED_REFRESH");
        ift.addAction("wsd.card.BC_CARDINFO_LOADED");
        ift.addAction("wsd.card.BC_CARD_STATUS_APPLIED");
        ift.addAction("wsd.card.login");
        ift.addAction("wsd.card.logout");
        ift.addAction("wsd.card.BC_BUDDY_ADDED");
        // Registered on the activity and paired with unregisterReceiver in onDestroyView, so
        // events reach mAdapter only while this view exists.
        getActivity().registerReceiver(mReceiverSysEvent, ift);

        return vRes;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(mReceiverSysEvent);
        super.onDestroyView();
    }

    View.OnClickListener mClickNewCard = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog shows display names, but the chosen index is looked up in
            // getTemplateTypeList, so both lists must hold the same types in the same order.
            List<String> cardTypeList = CardTemplateManager.getInstance(getContext()).getTemplateTypeDisplayList();
            String[] array = new String[cardTypeList.size()];
            cardTypeList.toArray(array);
            new MaterialDialog.Builder(getActivity()).
                    items(array).
                    title(R.string.selector_card_type).
                    itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            // Fetched on the first selection and kept for later dialogs.
                            if(mCardTypeList == null) {
                                mCardTypeList = CardTemplateManager.getInstance(getContext()).getTemplateTypeList();
                            }
                            Intent i = new Intent(getActivity(), ActivityCardEdit.class);
                            i.putExtra("create_new_type", mCardTypeList.get(which));
                            startActivity(i);
                        }
                    }).show();
        }
    };

    @Override
    public void onCardItemClick(int pos, CertiManager.TypeCardRecordInfo tcri, int listType) {
        Intent i = new Intent(getActivity(), ActivityGallery.class);
        // The gallery gets the type and the list type, so it opens the same created or held cards
        // as the tapped row.
        i.putExtra("card_type", tcri.mType.toString());
        i.putExtra("load_send", listType);
        startActivity(i);
    }

    @Override
    public void onCardTypeListLoaded(List<CertiManager.TypeCardRecordInfo> cardTypeList) {
        if(cardTypeList == null || cardTypeList.size() <= 0) {
            tv_empty.setVisibility(View.VISIBLE);
        }else {
            tv_empty.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Item 0 selects 100 and shows the add button; item 1 selects 200 and hides it; choosing
        // the current item again does nothing. Example: while on 100, choosing item 1 sets 200,
        // hides the button, sets the held-list empty text and reloads.
        boolean needRloadData = false;
        if(itemPosition == 0 && mSaveType != 100) {
            mSaveType = 100;
            bt_add.setVisibility(View.VISIBLE);
            needRloadData = true;
        }
        if(itemPosition == 1 && mSaveType != 200) {
            mSaveType = 200;
            bt_add.setVisibility(View.GONE);
            needRloadData = true;
        }
        if(needRloadData) {
            if(mSaveType == 100) {
                tv_empty.setText(R.string.card_list_empty_send);
            }else {
                tv_empty.setText(R.string.card_list_empty_receiv);
            }
            // A new adapter is needed because the list type is fixed when one is constructed.
            mAdapter = new AdapterCardTypeList(getActivity(), mSaveType);
            mAdapter.setAdapterEventListener(this);
            rv_card_list.setAdapter(mAdapter);
            mAdapter.reloadData();
        }

        // Every selection is reported as handled.
        return true;
    }
}
