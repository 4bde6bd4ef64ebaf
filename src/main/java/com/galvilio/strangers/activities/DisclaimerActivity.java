/*
 * Shows a disclaimer page in a WebView and tells the page both the app's locale and the device's
 * locale as query parameters; any load error is shown as a short toast.
 */
package com.galvilio.strangers.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galvilio.strangers.R;

import java.util.Locale;

public class DisclaimerActivity extends BaseActivity
{
	/**
	 * Lifecycle
	 */
	@Override
	protected final int getLayoutId()
	{
		return R.layout.disclaimer_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// General
		super.onCreate(savedInstanceState);

		// Toolbar
		if (getDelegate().getSupportActionBar() != null)
			getDelegate().getSupportActionBar().setTitle(R.string.disclaimer_toolbar_title);

		// Status bar
		clearTranslucentStatus();

		// WebView
		WebView webView = findViewById(R.id.webView);
		// Only the older error callback, which receives a description string, is overridden; its
		// text goes straight into the toast.
		webView.setWebViewClient(new WebViewClient()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Toast.makeText(DisclaimerActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
			}
		});

		// Load URL + parameters
		Locale appLocale = getResources().getConfiguration().locale;
		// The app locale comes from the resources configuration and the device locale from the JVM
		// default, so the two can differ if the app changes its resources' locale.
		Locale deviceLocale = Locale.getDefault();

		Uri.Builder toLoad = new Uri.Builder();
		// With an app locale of en_US this yields appLanguage=en and appLocale=en_US; the device
		// pair follows the same pattern, and the Uri.Builder encodes each value.
		toLoad.scheme("https")
				.authority("webpages.example")
				.appendPath("static")
				.appendPath("html")
				.appendPath("disclaimer.php")
				.appendQueryParameter("appLanguage",    appLocale.getLanguage())
				.appendQueryParameter("appLocale",      appLocale.toString())
				.appendQueryParameter("deviceLanguage", deviceLocale.getLanguage())
				.appendQueryParameter("deviceLocale",   deviceLocale.toString());
		webView.loadUrl(toLoad.build().toString());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Closes the screen when the toolbar's home button is pressed; any other item goes
				// to the base class.
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
