/*
 * A LinearLayout tab bar whose four tab views and login-status text are found among its inflated
 * children in onFinishInflate. The host activity is supplied afterwards, and it decides which tab
 * is disabled as the current screen and where clicks lead. The library tab navigates back, the
 * shop and about tabs start activities, and the my-pages tab is delegated to a listener.
 * setLoggedIn switches the status label between login and logout.
 */
package com.soldelia.ebokus.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.app.HelpActivity;
import com.soldelia.ebokus.app.MainActivity;
import com.soldelia.ebokus.app.StoreActivity;

public class DitoTabBar extends LinearLayout implements View.OnClickListener {

	private static final int TAB_LIBRARY = 0;
	private static final int TAB_SHOP = 1;
	private static final int TAB_ABOUT = 2;
	private static final int TAB_MY_PAGES = 3;
	/**
	 * The order here must match the TAB_ indices, because mTabs is filled in this order and
	 * setActiveTab disables by index.
	 */
	private static final int[] RES_IDS = new int[] { R.id.tab_library, R.id.tab_shop, R.id.tab_about, R.id.tab_my_pages };
	
	public static interface OnLoginLogoutClickListener {
		void onLoginLogoutClick();
	}
	
	private OnLoginLogoutClickListener mLoginLogoutListener;
	
	private TextView mTxtLoginStatus;
	
	private View[] mTabs;

	
	private Activity mHostActivity;
	
	
	public DitoTabBar(Context context) {
		super(context);
	}
	
	public DitoTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DitoTabBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Call this only after inflation, because setActiveTab reads mTabs. For example, a
	 * StoreActivity host disables index 1, the shop tab. Hosts of any other type leave every tab
	 * enabled.
	 */
	public void setHostActivity(Activity hostActivity) {
		mHostActivity = hostActivity;
		int activeTabIndex = -1;
		if (hostActivity instanceof MainActivity) {
			activeTabIndex = TAB_LIBRARY;
		} else if (hostActivity instanceof HelpActivity) {
			activeTabIndex = TAB_ABOUT;
		} else if (hostActivity instanceof StoreActivity) {
			activeTabIndex = TAB_SHOP;
		}
		
		if (activeTabIndex != -1) {
			setActiveTab(activeTabIndex);
		}
	}
	
	public void setOnLoginLogoutClickListener(OnLoginLogoutClickListener loginLogoutListener) {
		mLoginLogoutListener = loginLogoutListener;
	}
	
	
	private void setActiveTab(int index) {
		for (int i = 0; i < mTabs.length; i++) {
			// The active tab is disabled rather than highlighted, so the current screen's tab
			// cannot be tapped again.
			mTabs[i].setEnabled(i != index);
		}
	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTabs = new View[RES_IDS.length];
		for (int i = 0; i<RES_IDS.length; i++) {
			// Every id in RES_IDS must exist in the layout; otherwise tab is null and the next
			// call throws.
			View tab = findViewById(RES_IDS[i]);
			tab.setOnClickListener(this);
			mTabs[i] = tab;
		}
		mTxtLoginStatus = (TextView)findViewById(R.id.txt_login_status);
	}
	
	@Override
	public void onClick(View v) {
		// Clicks that arrive before setHostActivity has been called are ignored.
		if (mHostActivity != null) {
			
			Intent i = null;
			switch (v.getId()) {
			case R.id.tab_library:
				// The library tab goes back rather than starting an activity, so i stays null and
				// no new screen is launched.
				mHostActivity.onBackPressed();
				break;
			case R.id.tab_shop:
				i = new Intent(getContext(), StoreActivity.class);
				break;
			case R.id.tab_about:
				i = new Intent(getContext(), HelpActivity.class);
				break;
			case R.id.tab_my_pages:
				if(mLoginLogoutListener!= null) {
					mLoginLogoutListener.onLoginLogoutClick();
				}
				break;
			}
			
			if (i != null) {
				mHostActivity.startActivity(i);
				// A MainActivity host is kept on the stack so that going back returns to it. Any
				// other host is finished, so store and help screens do not pile up.
				if (!(mHostActivity instanceof MainActivity)) {
					mHostActivity.finish();
				}
			}
			
		}
	}
	

	public void setLoggedIn(Boolean loggedIn) 
	{		
	    // The Boolean is unboxed here, so a null argument throws, and mTxtLoginStatus must already
	    // be set by onFinishInflate.
	    mTxtLoginStatus.setText(loggedIn ? R.string.item_menu_logout : R.string.item_menu_login);
	}
}
