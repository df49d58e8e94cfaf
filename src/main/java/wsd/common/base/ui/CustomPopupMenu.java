/*
 * A drop-down menu window shown just below an anchor view, listing MenuItemInfo rows in a ListView
 * through an inner adapter over a shared item list. Callers add or remove items, which refreshes
 * the adapter, set the anchor with setAnchorView, then call popup. Tapping a row dismisses the
 * window and then passes that item to the listener. Pressing the menu key while the list or its
 * root has focus also dismisses it.
 */
package wsd.common.base.ui;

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

import wsd.common.base.R;
import wsd.common.base.uti.MyDebug;

/**
 * 类似于ActionBar的menu弹窗
 * 
 *
 */
public class CustomPopupMenu extends PopupWindow {
	
	private static final String TAG = "CustomPopupMenu";
	
	/**
	 * The id is only handed back to the listener. Rows are matched by list position, and removal
	 * goes by reference because equals is not overridden.
	 */
	public static class MenuItemInfo {
		public MenuItemInfo(int id, String title, Drawable icon) {
			this.id = id;
			this.title = title;
			this.icon = icon;
		}
		
		public final int id;
		public final String title;
		public final Drawable icon;
	}
	
	public interface MenuItemClickListener {
		void onMenuItemClicked(MenuItemInfo menuItem);
	}
	
	
	private final ListView mListView;
	/**
	 * Backing list the adapter reads by position, so insertion order is the on-screen order.
	 */
	private final List<MenuItemInfo> mMenuItems = new ArrayList<MenuItemInfo>();
	private final LayoutInflater mInflater;
	private final PopMenuAdapter mAdapter;
	private MenuItemClickListener mListener;
	private View mAnchorView;
	/**
	 * Pixels the menu is raised above the anchor's bottom edge so the two overlap slightly.
	 */
	private static final int ANCHOR_OFFSET = 10;
	
	// 记录当前PopupMenu位置，防止多次new对象
    private final int mPos[] = new int[2];
    
	private class PopMenuAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vRes = convertView;
			if (vRes == null) {
				// Rows are made unfocusable so the ListView, not the row, receives clicks and key
				// events. The ViewHolder saves the findViewById lookups when a row is recycled.
				vRes = mInflater.inflate(R.layout.common_popmenu_item, null);
				vRes.setFocusable(false);
				vRes.setFocusableInTouchMode(false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) vRes.findViewById(R.id.iv_icon);
				viewHolder.title = (TextView) vRes.findViewById(R.id.tv_title);
				vRes.setTag(viewHolder);
			}
			
			MenuItemInfo mii = (MenuItemInfo)getItem(position);
			ViewHolder viewHolder = (ViewHolder)vRes.getTag();
			// A recycled row keeps its old text, so a null title must be cleared explicitly.
			if (mii.title != null)
				viewHolder.title.setText(mii.title);
			else
				viewHolder.title.setText("");
			// A null icon clears whatever drawable the recycled row showed.
			if (mii.icon != null)
				viewHolder.icon.setImageDrawable(mii.icon);
			else
				viewHolder.icon.setImageDrawable(null);
			return vRes;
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
			// The position doubles as the id; callers needing the item's own id read it from
			// MenuItemInfo.
			return position;
		}
	}
	
	private static class ViewHolder {
		public ImageView icon;
		public TextView title;
	}

	public CustomPopupMenu(Context context) {
		super(context);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = mInflater.inflate(R.layout.common_popmenu, null);
		mListView = (ListView) rootView.findViewById(R.id.oupeng_sort_menu_list);	
		mAdapter = new PopMenuAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setFocusable(true);
		mListView.setFocusableInTouchMode(true);
		final View.OnKeyListener keyEventHandler = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				MyDebug.d("keyEventHandler:" + keyCode);
				boolean handled = false;
				// Only the menu key's down event is consumed, so pressing menu while the window is
				// open closes it. The up event and every other key pass through unhandled.
				if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						handled = true;
						CustomPopupMenu.this.dismiss();
					}
				} 
				return handled;
			}
		};
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// The window closes before the listener runs. The item is read from mMenuItems at
				// the clicked position, which matches what the adapter showed.
				CustomPopupMenu.this.dismiss();
				if (mListener != null) {
					MenuItemInfo mii = mMenuItems.get(position);
					mListener.onMenuItemClicked(mii);
				}
			}
		});
		
		setContentView(rootView);
		// The window must be focusable for the list to receive the key events handled above.
		setFocusable(true);

		mListView.setOnKeyListener(keyEventHandler);
		mListView.requestFocus();
		// The same handler is set on both the list and the root, so the menu key closes the window
		// whichever of them holds focus.
		rootView.setOnKeyListener(keyEventHandler);
		
		setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

		// Width is fixed from a dimension resource, while height wraps to the number of rows.
		setWidth(context.getResources().getDimensionPixelSize(R.dimen.base_common_menu_width));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new PaintDrawable());
	}
	
	/**
	 * Null items are ignored. Each add refreshes the list at once.
	 */
	public void addMenuItem(MenuItemInfo mii) {
		if (mii != null) {
			mMenuItems.add(mii);
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	}
	
	public void clearMenuItem(){
		// An already empty list is left alone, without a refresh.
		if (mMenuItems != null && mMenuItems.size() >= 1) {
			mMenuItems.clear();
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	}
	
	public void removeMenuItem(MenuItemInfo mii){
		if (mMenuItems != null && mMenuItems.size() >= 1) {
			// An item not in the list leaves it unchanged, though the adapter is still notified.
			mMenuItems.remove(mii);
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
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

	public void popup() {
		// setAnchorView must be called first; a null anchor fails here. Example: an anchor at
		// screen x 20, y 100 with height 48 places the menu's top-left at 20, 138 (100 + 48 − 10).
		mAnchorView.getLocationOnScreen(mPos);
		showAtLocation(mAnchorView, Gravity.NO_GRAVITY, mPos[0], mPos[1]+ mAnchorView.getHeight() - ANCHOR_OFFSET);
	}
}
