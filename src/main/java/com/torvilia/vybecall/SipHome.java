package com.torvilia.vybecall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;
import com.torvilia.vybecall.utils.VybeCallAPI;

/**
 * The start. Without a stored account it opens VerifyPhone; with one it opens the API session and
 * pages the call log, airtime and account tabs, telling each tab when its page becomes visible or
 * hidden, and again when the screen returns.
 */
public class SipHome extends SherlockFragmentActivity {

	public interface ViewPagerVisibilityListener {
		void onVisibilityChanged(boolean visible);
	}

	private static final String ACTION_SENDAIRTIME = "com.torvilia.vybecall.phone.action.SENDAIRTIME";
	private static final int AIRTIME_PAGE = 1;
	private static final String[] TITLES = { "Call Log", "Airtime", "Account" };

	private ViewPager mViewPager;
	private final Fragment[] mPages = new Fragment[TITLES.length];
	private int mVisiblePage = -1;
	private boolean mIsResumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SipProfile account = SipProfile.getProfileFromDbId(this, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		if (account.id == SipProfile.INVALID_ID) {
			startActivity(new Intent(this, VerifyPhone.class));
			finish();
			return;
		}
		VybeCallAPI.init(account.vm_nbr, account.username);
		setContentView(R.layout.sip_home);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// MyPopupMenu has stored the number that the airtime page reads when it becomes visible.
		if (ACTION_SENDAIRTIME.equals(intent.getAction())) {
			mViewPager.setCurrentItem(AIRTIME_PAGE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsResumed = true;
		setVisiblePage(mViewPager.getCurrentItem());
	}

	@Override
	protected void onPause() {
		mIsResumed = false;
		super.onPause();
	}

	private void setVisiblePage(int page) {
		// Before the pager's first layout there is no fragment yet; that layout tells it.
		if (mPages[page] == null) {
			return;
		}
		if (mVisiblePage >= 0 && mVisiblePage != page) {
			((ViewPagerVisibilityListener) mPages[mVisiblePage]).onVisibilityChanged(false);
		}
		mVisiblePage = page;
		((ViewPagerVisibilityListener) mPages[page]).onVisibilityChanged(true);
	}

	private class TabsAdapter extends FragmentPagerAdapter {

		TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new CallLogFragment();
			case AIRTIME_PAGE:
				return new IshareFragment();
			default:
				return new VybeAccountFragment();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			mPages[position] = (Fragment) super.instantiateItem(container, position);
			return mPages[position];
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// The pages' views exist once the transaction has run.
			super.finishUpdate(container);
			if (mIsResumed && mVisiblePage != mViewPager.getCurrentItem()) {
				setVisiblePage(mViewPager.getCurrentItem());
			}
		}
	}
}
