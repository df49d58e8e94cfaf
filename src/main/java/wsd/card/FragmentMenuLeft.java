/*
 * Builds the left slide menu: a header with the logged-in user's portrait and name, and an
 * expandable list whose group titles come from a string-array resource. Group 0 opens the about
 * screen. Group 1 sends the user's name and avatar to the customer-service SDK and opens its chat
 * screen. Group 2 expands into the buddy list. CacheLoader reads that list off the main thread
 * into mBuddyList and then refreshes the adapter. A receiver registered in onCreateView and
 * unregistered in onDestroy reacts to login, logout and buddy-list-loaded broadcasts by refreshing
 * the header and reloading or clearing the list.
 */
package wsd.card;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.meiqia.core.MQManager;
import com.meiqia.core.callback.OnClientInfoCallback;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wsd.card.auth.BuddyInfo;
import wsd.card.auth.BuddyManager;
import wsd.card.auth.CardUserInfo;
import wsd.card.common.view.CircleNetworkImageView;
import wsd.card.network.VolleyInstance;
import wsd.card.util.ToastManager;
import wsd.common.base.uti.ViewFinder;
import wsd.common.base.auth.AuthManager;
import wsd.common.base.uti.MyDebug;
import wsd.funny.card.R;

public class FragmentMenuLeft extends Fragment {
    /**
     * Backs the children of group 2. It stays null until the first CacheLoader finishes, and a
     * load also returns null when no user is logged in; each load replaces the whole list, while
     * logout clears it in place.
     */
    private List<BuddyInfo> mBuddyList;
    ExpandableListView ex_oper_list;

    /**
     * Routes the three custom actions registered in onCreateView; any other action is ignored.
     */
    BroadcastReceiver mReceiverSysEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if (TextUtils.equals("wsd.card.login", act)) {
                onLogin();
            }
            else if (TextUtils.equals("wsd.card.logout", act)) {
                onLogout();
            }
            else if (TextUtils.equals("wsd.card.BC_BUDDY_LIST_LOADED", act)) {
                // A broadcast without the remote_res extra counts as success, so it can still
                // trigger a reload.
                boolean res=intent.getBooleanExtra("remote_res",true);
                onBuddyListLoaded(res);
            }
        }
    };
    /**
     * Group titles; the array length is the group count, and click handling treats positions 0, 1
     * and 2 as about, chat and buddies.
     */
    private String[] mOperList;
    public class AdapterSlideLeft extends BaseExpandableListAdapter {
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            MyDebug.invoked("getChildView:"+groupPosition);
            // Reuses the recycled row when the list offers one; the holder stored as its tag
            // avoids repeated view lookups.
            View res = convertView;
            if (res == null) {
                res = LayoutInflater.from(getActivity()).inflate(R.layout.slider_left_child_item, null);
                //init view holder
                ViewHolderSub vhs = new ViewHolderSub();
                vhs.portrait = (CircleNetworkImageView) ViewFinder.findViewById(res, R.id.portrait);
                vhs.name = (TextView) ViewFinder.findViewById(res, R.id.name);

                res.setTag(vhs);
            }

            // bind data
            ViewHolderSub vhs = (ViewHolderSub) res.getTag();
            // Only group 2 ever reports children, so this check just keeps the buddy lookup out of
            // other groups.
            if (groupPosition == 2) {

                BuddyInfo vc = mBuddyList.get(childPosition);
                vhs.name.setText(vc.mName);
                vhs.portrait.setImageUrl(vc.mPortraitURL, VolleyInstance.getInstance(getContext()).getImageLoader());

            }

            return res;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // For example, three loaded buddies give three rows under group 2; every other group,
            // and a null list, give 0.
            int res =0;
            if (groupPosition==2 && mBuddyList !=null) {
                res =mBuddyList.size();
            }
            MyDebug.invoked("getChildrenCount:"+res);
            return res;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // Stays 0 until onActivityCreated fills mOperList, so the list shows nothing before
            // then.
            return mOperList ==null?0: mOperList.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View res = convertView;

            if (res == null) {
                res = LayoutInflater.from(getActivity()).inflate(R.layout.slider_left_group_item, null);
                //init view holder
                ViewHolderGroup vhg = new ViewHolderGroup();
                vhg.group_name = (TextView) ViewFinder.findViewById(res, R.id.group_name);
                res.setTag(vhg);
            }

            // bind data
            ViewHolderGroup vhg = (ViewHolderGroup) res.getTag();
            vhg.group_name.setText(mOperList[groupPosition]);

            return res;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Must be true for onChildClick to fire on buddy rows.
            return true;
        }

        private class ViewHolderGroup {
            public TextView group_name;

        }
        private class ViewHolderSub {
            public TextView name;
            public CircleNetworkImageView portrait;
        }
    }
    AdapterSlideLeft mAdapterSliderLeft;
    TextView name;
    CircleNetworkImageView potrait;
    ViewGroup frame_info;

    /**
     * Looks up the logged-in user and that user's buddy list in the background; onPostExecute runs
     * on the main thread, so the adapter is updated there.
     */
    private class CacheLoader extends AsyncTask<String,Integer,List<BuddyInfo>> {
        @Override
        protected List<BuddyInfo> doInBackground(String... params) {
            CardUserInfo cui= AuthManager.getInstance(getContext()).getLoginUser(CardUserInfo.class);
            // No logged-in user means a null result, which getChildrenCount treats as no buddies.
            List<BuddyInfo> res=cui==null?null: BuddyManager.getInstance(getContext()).getBuddyList(cui.getUID());
            return res;
        }

        @Override
        protected void onPostExecute(List<BuddyInfo> result) {
            // Clearing the reference marks that no load is running, which onBuddyListLoaded checks
            // before starting another.
            mCacheLoader=null;
            mBuddyList=result;
            mAdapterSliderLeft.notifyDataSetChanged();
        }
    }
    int primaryPreselect;
    CacheLoader mCacheLoader;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vRes=inflater.inflate(R.layout.slider_left, null);

        ex_oper_list=(ExpandableListView) ViewFinder.findViewById(vRes,R.id.ex_oper_list);
        name=(TextView) ViewFinder.findViewById(vRes,R.id.name);
        potrait=(CircleNetworkImageView) ViewFinder.findViewById(vRes,R.id.potrait);
        frame_info=(ViewGroup) ViewFinder.findViewById(vRes,R.id.frame_info);

        // doInit uses the views found just above, so it must run after these lookups.
        doInit();

        updateUserInfo();

        IntentFilter ift=new IntentFilter();
        ift.addAction("wsd.card.login");
        ift.addAction("wsd.card.logout");
        ift.addAction("wsd.card.BC_BUDDY_LIST_LOADED");

        // Registered on the activity; onDestroy unregisters it from the same activity.
        getActivity().registerReceiver(mReceiverSysEvent, ift);

        return vRes;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView has already attached the adapter, so the groups only appear once
        // the list next redraws.
        mOperList=getActivity().getResources().getStringArray(R.array.oper_list);
    }

    private void doInit() {
        potrait.setDefaultImageResId(R.drawable.portrait);
        potrait.setErrorImageResId(R.drawable.portrait);

        mAdapterSliderLeft=new AdapterSlideLeft();
        ex_oper_list.setAdapter(mAdapterSliderLeft);

        ex_oper_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                MyDebug.invoked();
                // Returning true consumes the click so the group does not expand; group 2 with
                // buddies returns false, letting the list toggle it.
                boolean res=false;
                if (groupPosition==0) {
                    res=true;
                    Intent i=new Intent(getActivity(),ActivityAbout.class);
                    startActivity(i);
                }else if(groupPosition==1){
                    res=true;
                    CardUserInfo userInfo=AuthManager.getInstance(getContext()).getLoginUser(CardUserInfo.class);
                    Map<String,String> info=new HashMap<>();
                    info.put("name",userInfo.mName);
                    info.put("avatar",userInfo.mPortraitURL);
                    // The result callbacks do nothing, and the chat screen is started right after
                    // this call, so it opens whatever the outcome.
                    MQManager.getInstance(getContext()).setClientInfo(info, new OnClientInfoCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure(int code, String message) {

                        }
                    });
                    Intent intentFeedback = new Intent(getActivity(), MQConversationActivity.class);
                    getContext().startActivity(intentFeedback);
                }else{
                    // An empty or missing buddy list shows a hint and consumes the click, so group
                    // 2 never expands with no rows.
                    if (mBuddyList == null || mBuddyList.size() < 1) {
                        res = true;
                        ToastManager.getInstance(getContext()).show(R.string.hint_no_buddy);
                    }
                }
                return res;
            }
        });
        ex_oper_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (2 == groupPosition) {
                    // childPosition indexes the same list getChildView bound, so the row clicked
                    // maps to this buddy.
                    BuddyInfo bi=mBuddyList.get(childPosition);
                    Intent i = new Intent(getActivity(), ActivityUserInfo.class);
                    // The buddy travels as a fastjson string; is_friend true marks it as someone
                    // else's profile, unlike the header click, which passes false for the user's
                    // own.
                    i.putExtra("getStringExtra", JSON.toJSONString(bi));
                    i.putExtra("is_friend",true);
                    startActivity(i);
                }
                // Every child click is reported as handled.
                return true;
            }
        });

        mAdapterSliderLeft=new AdapterSlideLeft();
        ex_oper_list.setAdapter(mAdapterSliderLeft);

        frame_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CardUserInfo userInfo=AuthManager.getInstance(getContext()).getLoginUser(CardUserInfo.class);
                Intent i;
                // Guests and a missing user are sent to the login screen instead of a profile.
                if (userInfo!=null && !userInfo.isGuest()){
                    i = new Intent(getActivity(), ActivityUserInfo.class);
                    i.putExtra("getStringExtra", JSON.toJSONString(userInfo));
                    i.putExtra("is_friend",false);
                }else {
                    i = new Intent(getActivity(), ActivityLogin.class);
                }
                getActivity().startActivity(i);
            }
        });

        // Starts the first buddy load as soon as the menu is built.
        mCacheLoader=new CacheLoader();
        mCacheLoader.execute();
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mReceiverSysEvent);
        super.onDestroy();
    }

    private void updateUserInfo() {
        CardUserInfo cui= AuthManager.getInstance(getContext()).getLoginUser(CardUserInfo.class);
        // A guest is shown exactly like a logged-out user: the default name and the default
        // portrait.
        if (cui != null && !cui.isGuest()) {
            potrait.setImageUrl(cui.mPortraitURL, VolleyInstance.getInstance(getContext()).getImageLoader());
            name.setText(cui.mName);
        }
        else {
            name.setText(R.string.default_user_name);
            potrait.setImageResource(R.drawable.portrait);
        }
    }
    private void onLogin() {
        updateUserInfo();

        // A new load starts on every login, whether or not an earlier one is still running.
        mCacheLoader=new CacheLoader();
        mCacheLoader.execute();
    }
    private void onLogout() {
        updateUserInfo();

        // Clearing instead of nulling leaves an empty list, so group 2 reports 0 children and its
        // click shows the no-buddy hint.
        if (mBuddyList != null) {
            mBuddyList.clear();
        }
        mAdapterSliderLeft.notifyDataSetChanged();
    }

    private void onBuddyListLoaded(boolean res) {
        // Reloads only when the remote fetch succeeded and no load is in flight; for example, a
        // broadcast that arrives while a login-triggered load is pending is ignored.
        if (res && mCacheLoader==null){
            mCacheLoader=new CacheLoader();
            mCacheLoader.execute();
        }
    }
}
