/*
 * Shows a support page in a WebView with the same locale parameters as the disclaimer page, and
 * offers a confirmed way to write to the support email address. sendSupportEmail takes a View, so
 * it can be used as a click handler; it asks for confirmation first and only the positive button
 * builds the mail intent.
 */
package com.galvilio.strangers.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galvilio.strangers.R;

import java.util.Locale;

public class HelpActivity extends BaseActivity
{
	/**
	 * Lifecycle
	 */
	@Override
	protected final int getLayoutId()
	{
		return R.layout.help_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// General
		super.onCreate(savedInstanceState);

		// Toolbar
		if (getDelegate().getSupportActionBar() != null)
			getDelegate().getSupportActionBar().setTitle(R.string.help_toolbar_title);

		// Status bar
		clearTranslucentStatus();

		// WebView
		WebView webView = findViewById(R.id.webView);
		// Load errors only raise a short toast with the error description; the WebView itself is
		// left as it is.
		webView.setWebViewClient(new WebViewClient()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Toast.makeText(HelpActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
			}
		});

		// Load URL + parameters
		Locale appLocale = getResources().getConfiguration().locale;
		// App and device locale are sent separately because the app's resource locale need not
		// match the JVM default.
		Locale deviceLocale = Locale.getDefault();

		Uri.Builder toLoad = new Uri.Builder();
		// Only the final path segment differs from the disclaimer page; the four locale parameters
		// are the same.
		toLoad.scheme("https")
				.authority("webpages.example")
				.appendPath("static")
				.appendPath("html")
				.appendPath("support.php")
				.appendQueryParameter("appLanguage",    appLocale.getLanguage())
				.appendQueryParameter("appLocale",      appLocale.toString())
				.appendQueryParameter("deviceLanguage", deviceLocale.getLanguage())
				.appendQueryParameter("deviceLocale",   deviceLocale.toString());
		webView.loadUrl(toLoad.build().toString());
	}

	/**
	 * Action
	 */
	public void sendSupportEmail(View v)
	{
		// The negative button has a null listener, so pressing it just closes the dialog without
		// sending anything.
		new AlertDialog.Builder(this).setMessage(R.string.help_confirmation)
				.setCancelable(true)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						String email = getString(R.string.app_email);

						// ACTION_SENDTO with a mailto URI limits the choice to apps that handle
						// email; the address is also put in EXTRA_EMAIL.
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));

						try
						{
							// The chooser lets the user pick among several mail apps; with none
							// able to take the intent, startActivity throws.
							startActivity(Intent.createChooser(emailIntent, getResources().getText(R.string.email_title)));
						}
						catch (ActivityNotFoundException ex)
						{
							// In that case the toast shows the address itself, formatted into the
							// message, so the user can write to it by hand.
							Toast.makeText(HelpActivity.this, String.format(getString(R.string.email_no_clients), email), Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(R.string.no, null).show();
	}
}
