/*
 * Shows the account top-up page in a WebView that is this fragment's whole view. The stored
 * profile with database id 1 is loaded when the view is created, and its username goes into the
 * page address each time the pager reports the fragment visible. Online loads show a progress
 * dialog that the inner WebViewClient dismisses when the page finishes; offline loads fall back to
 * a bundled asset page.
 */
package com.torvilia.vybecall;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.normetix.api.SipProfile;
import com.normetix.db.DBProvider;

/**
 * Account fragment
 * It provides the top-up screen for the vybe call account in a web view.
 * When offline it shows a bundled html page instead.
 */
public class VybeAccountFragment extends SherlockFragment implements
		View.OnClickListener, SipHome.ViewPagerVisibilityListener {

	private WebView webview;

	/**
	 * Assigned in onVisibilityChanged before any loadUrl call, so onPageFinished always finds it
	 * set; on the offline path it dismisses a dialog that was never shown.
	 */
	ProgressDialog progressDialog;

	private SipProfile account = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflater.inflate(R.layout.vybeaccount, container, false);

		// Profile row 1 is read with the full account projection; its username is later appended
		// to the top-up address.
		account = SipProfile.getProfileFromDbId(getSherlockActivity(), 1,
				DBProvider.ACCOUNT_FULL_PROJECTION);

		webview = new WebView(getSherlockActivity());

		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new DTWebViewClient());

		webview.setScrollbarFadingEnabled(true);
		webview.setBackgroundColor(Color.BLACK);
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		return webview;

	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		if (visible) {
			progressDialog = new ProgressDialog(getSherlockActivity());
			if (isOnline()) {
				progressDialog.setMessage("Please wait...");
				progressDialog.setCancelable(true);
				progressDialog.show();
				webview.loadUrl("https://billing.example/paypal/mobilepay.php?user_id=" + account.username);
			} else {
				webview.loadUrl("file:///android_asset/index.html");
			}
		} else {
			webview.invalidate();
		}
	}

	@Override
	public void onClick(View viewToCheck) {
	}

	public boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) getSherlockActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// No active network yields null, which counts as offline, while a network that is still
		// connecting counts as online.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}

	private class DTWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading every link in this same WebView and returning true keeps navigation inside
			// the fragment instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressDialog.dismiss();
		}
	}
}
