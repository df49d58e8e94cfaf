/*
 * Shows a dropdown list of MenuItemInfo entries in a PopupWindow just below an anchor view.
 * Entries live in mMenuItems, which PopMenuAdapter reads live; each add, remove or clear notifies
 * the adapter so the list redraws. Tapping a row dismisses the popup and hands that entry to the
 * MenuItemClickListener, and a MENU key press also dismisses it. setAnchorView must be called
 * before popup(), which reads the anchor's screen position.
 */
package wsd.card.engine.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import wsd.common.base.uti.MyDebug;
import wsd.funny.card.R;

public class CustomPopupMenu extends PopupWindow {
    private static final String TAG = "CustomPopupMenu";
    /**
     * the offset between the popUp and the anchor
     */
    private static final int ANCHOR_OFFSET = 10;

    private View mAnchorView;

    private MenuItemClickListener mListener;

    /**
     * menu items
     */
    private final List<MenuItemInfo> mMenuItems = new ArrayList<MenuItemInfo>();
    /**
     * Reused buffer for the anchor's x,y screen position, filled in popup().
     */
    private final int[] mPos = new int[2];

    private final LayoutInflater mInflater;

    /**
     * ListView for menu items
     */
    private final ListView mListView;

    /**
     * listView adapter
     */
    private final PopMenuAdapter mAdapter;

    public CustomPopupMenu(Context context) {
        super(context);

        // Kept for inflating rows in PopMenuAdapter.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rootView = mInflater.inflate(R.layout.common_popmenu, null);

        mListView = (ListView) rootView.findViewById(R.id.oupeng_sort_menu_list);
        mAdapter = new PopMenuAdapter();
        mListView.setAdapter(mAdapter);

        // The list takes focus so its key listener can see the MENU key.
        mListView.setFocusable(true);
        mListView.setFocusableInTouchMode(true);
        View.OnKeyListener keyEventHandler = new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                MyDebug.d("keyEventHandler:" + keyCode);
                boolean handled = false;
                // Only the key-down of MENU dismisses; other keys return false and pass on.
                if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
                        && event.getAction() == KeyEvent.ACTION_DOWN) {

                    dismiss();
                    handled = true;
                }
                return handled;
            }
        };
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v,
                                    int position, long id) {
                dismiss();
                if (mListener != null) {
                    // Rows map one to one onto mMenuItems, so position indexes it directly; the
                    // lookup runs after dismiss.
                    MenuItemInfo mii = mMenuItems.get(position);
                    mListener.onMenuItemClicked(mii);
                }
            }
        });

        setContentView(rootView);
        setFocusable(true);
        mListView.setOnKeyListener(keyEventHandler);
        mListView.requestFocus();
        rootView.setOnKeyListener(keyEventHandler);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // Width comes from a dimension resource; height wraps the list.
        setWidth(context.getResources().getDimensionPixelSize(R.dimen.base_common_menu_width));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new PaintDrawable());
    }

    /**
     * Null is ignored; duplicates are allowed, and list order is display order.
     */
    public void addMenuItem(MenuItemInfo mii) {
        if (mii != null) {
            mMenuItems.add(mii);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public void clearMenuItem() {
        // An empty list is a no-op and skips the refresh.
        if(mMenuItems != null && mMenuItems.size() >= 1) {
            mMenuItems.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * MenuItemInfo keeps Object.equals, so only the same instance is removed; an absent item
     * leaves the list unchanged.
     */
    public void removeMenuItem(MenuItemInfo mii) {
        if(mMenuItems != null && mMenuItems.size() >= 1) {
            mMenuItems.remove(mii);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    public void setOnMenuItemClickListener(MenuItemClickListener listener) {
        mListener = listener;
    }

    public void setAnchorView(View v) {
        mAnchorView = v;
    }

    public View getAnchorView() {
        return mAnchorView;
    }

    /**
     * Needs an anchor set; with a null anchor this throws NullPointerException. Example: an anchor
     * at screen (40, 200) that is 60 high puts the popup at (40, 250).
     */
    public void popup() {
        mAnchorView.getLocationOnScreen(mPos);
        showAtLocation(mAnchorView, Gravity.NO_GRAVITY, mPos[0], mPos[1] + mAnchorView.getHeight() - ANCHOR_OFFSET);
    }

    public interface MenuItemClickListener {
        void onMenuItemClicked(MenuItemInfo mii);
    }

    /**
     * Caches a row's icon and title views in its tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public ImageView icon;
        public TextView title;
    }

    private class PopMenuAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(
                        R.layout.common_popmenu_item, null);
                // Rows aren't focusable, so focus and item clicks stay with the ListView.
                v.setFocusable(false);
                v.setFocusableInTouchMode(false);

                ViewHolder holder = new ViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.iv_icon);
                holder.title = (TextView) v.findViewById(R.id.tv_title);
                v.setTag(holder);
            }
            MenuItemInfo mii = (MenuItemInfo) getItem(position);
            ViewHolder holder = (ViewHolder) v.getTag();
            // A null title is shown as empty text so a recycled row loses its old title.
            if (mii.title != null) {
                holder.title.setText(mii.title);
            }
            else {
                holder.title.setText("");
            }

            // A recycled row's old icon is cleared when this item has no icon.
            if (mii.icon != null) {
                holder.icon.setImageDrawable(mii.icon);
            }
            else {
                holder.icon.setImageDrawable(null);
            }

            return v;
        }

        @Override
        public int getCount() {
            return mMenuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Immutable menu entry; the listener gets this object back, so id can tell entries apart.
     */
    public static class MenuItemInfo {
        public final int id;
        public final String title;
        public final Drawable icon;

        public MenuItemInfo(int id, String title, Drawable icon) {
            this.id = id;
            this.title = title;
            this.icon = icon;
        }
    }

}
