/*
 * Activity base that builds a shared screen: a custom title bar that doubles as a back button, a
 * row of icon buttons made from a menu resource, and a content container the subclass fills.
 * onCreate runs the hooks in a fixed order: onCreateStart before the window exists,
 * onCreateContentView for the body, then onCreateFinish once the menu row is built. Subclasses
 * pick the layout, bar color, menu and back behaviour by overriding the protected methods. They
 * receive menu picks in onMenuClicked, whether the item was tapped in the row or chosen from a
 * dropdown.
 */
package wsd.common.base;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import wsd.common.base.ui.CustomPopupMenu;
import wsd.common.base.uti.ViewFinder;

public class BackableActivity extends SysEventActivity {
	protected View actionBar;
	protected ViewGroup action_menu_container;
	protected ViewGroup frame_action_bar;
	protected Drawable icon;
	protected ImageView iconView;
	/**
	 * Read only in onCreate, so this flag and icon must be set before or during onCreateStart;
	 * later changes do not touch the bar.
	 */
	protected boolean showActionBar = true;
	protected TextView titleView;

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setActionBarVisibility(boolean visible) {
		showActionBar = visible;
	}

	protected View onCreateContentView(Bundle savedInstanceState) {
		return null;
	}

	protected void onCreateStart(Bundle savedInstanceState) {
	}

	protected void onCreateFinish(Bundle savedInstanceState) {
	}

	protected ColorStateList getActionBarColor() {
		return getResources().getColorStateList(
				R.color.base_common_action_bar_back_nm);
	}

	protected boolean isActionBarOverlay() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, which gives a subclass its last chance to set the inputs
		// read below.
		onCreateStart(savedInstanceState);
		super.onCreate(savedInstanceState);

		// The title feature must be removed before setContentView, which throws if called the
		// other way round.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (isActionBarOverlay()) {
			setContentView(R.layout.base_common_activity_overlay);
		} else {
			setContentView(R.layout.base_common_activity_top);
		}

		ViewGroup contentContainer = (ViewGroup) this
				.findViewById(R.id.content_container);
		action_menu_container = (ViewGroup) findViewById(R.id.action_menu_container);
		frame_action_bar = (ViewGroup) ViewFinder.findViewById(this,
				R.id.frame_action_bar);

		final ColorStateList scl = getActionBarColor();
		// Only the default color of the state list is used; returning null keeps the layout's own
		// background.
		if (scl != null) {
			frame_action_bar.setBackgroundColor(scl.getDefaultColor());
		}

		actionBar = findViewById(R.id.action_bar);
		titleView = (TextView) actionBar.findViewById(R.id.title);
		iconView = (ImageView) actionBar.findViewById(R.id.icon);

		if (showActionBar) {
			frame_action_bar.setVisibility(View.VISIBLE);
			// The whole bar, not just an arrow, triggers onBackPressed.
			actionBar.setOnClickListener(mBackClick);

			titleView.setText(getTitle());

			if (icon != null) {
				iconView.setImageDrawable(icon);
				iconView.setVisibility(View.VISIBLE);
			} else {
				iconView.setVisibility(View.GONE);
			}
		} else {
			frame_action_bar.setVisibility(View.GONE);
		}

		final View contentView = onCreateContentView(savedInstanceState);
		if (contentView != null) {
			contentContainer.addView(contentView);
		}

		initMenu();
		onCreateFinish(savedInstanceState);

		contentContainer.requestLayout();
	}

	private void initMenu() {
		final int menuID = getMenuResID();
		// The default resource id of 0 means no menu row is built.
		if (menuID > 0) {
			// The menu is inflated into a standalone MenuBuilder, not the window's options menu,
			// so its items appear only as the buttons built here.
			Menu menuOrgin = new MenuBuilder(this);
			getMenuInflater().inflate(menuID, menuOrgin);
			for (int i = 0; i < menuOrgin.size(); i++) {
				final MenuItem subItem = menuOrgin.getItem(i);
				View viewMenu = getMenuView(subItem);
				viewMenu.setOnClickListener(mMenuClick);
				// The item is stored as the tag so the one shared listener can tell which button
				// was pressed.
				viewMenu.setTag(subItem);
				action_menu_container.addView(viewMenu);
			}
		}
	}

	protected View getMenuView(MenuItem menuItem) {
		final ImageView iv = new ImageView(this);
		// Each button is a square the size of a launcher icon showing the item's icon.
		final int iconSize = (int) getResources().getDimension(
				android.R.dimen.app_icon_size);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(iconSize,
				iconSize);
		iv.setLayoutParams(lp);
		iv.setImageDrawable(menuItem.getIcon());
		return iv;
	}

	protected int getMenuResID() {
		return 0;
	}

	private final View.OnClickListener mBackClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	private final View.OnClickListener mMenuClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final MenuItem subItem = (MenuItem) v.getTag();
			// An item with a submenu opens a dropdown anchored at its button; any other item
			// reports its id directly.
			if (subItem.hasSubMenu()) {
				final SubMenu sm = subItem.getSubMenu();
				updateAndPopMenu(sm, v);
			} else {
				onMenuClicked(subItem.getItemId());
			}
		}
	};

	protected void onMenuClicked(int menuID) {

	}

	private CustomPopupMenu mPopMenu;

	private final CustomPopupMenu.MenuItemClickListener mPopMenuItemClick = new CustomPopupMenu.MenuItemClickListener() {

		@Override
		public void onMenuItemClicked(CustomPopupMenu.MenuItemInfo mii) {
			onMenuClicked(mii.id);
		}
	};

	private void updateAndPopMenu(SubMenu sm, View anchor) {
		// The popup is created once and reused; a tap while it is showing is ignored.
		if (mPopMenu == null) {
			mPopMenu = new CustomPopupMenu(this);
			mPopMenu.setOnMenuItemClickListener(mPopMenuItemClick);
		}

		if (!mPopMenu.isShowing()) {
			mPopMenu.clearMenuItem();
			final int count = sm.size();
			// An empty submenu leaves the popup cleared and returns without showing it.
			if (count < 1) {
				return;
			}

			for (int i = 0; i < count; i++) {
				final MenuItem mi = sm.getItem(i);
				final CustomPopupMenu.MenuItemInfo mii = new CustomPopupMenu.MenuItemInfo(
						mi.getItemId(), (String) mi.getTitle(), mi.getIcon());
				mPopMenu.addMenuItem(mii);
			}

			mPopMenu.showAsDropDown(anchor);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// The platform implementation is not called; subclasses override onBack to intercept, and
		// the default finishes.
		onBack();
	}

	protected void onBack() {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void setTitle(CharSequence title) {
		// Before onCreate builds the bar, titleView is null and the call is dropped; the first
		// text comes from getTitle in onCreate.
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	public void setTitle(int titleId) {
		if (titleView != null) {
			titleView.setText(titleId);
		}
	}

	@Override
	public void setTitleColor(int textColor) {
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
	}
}
