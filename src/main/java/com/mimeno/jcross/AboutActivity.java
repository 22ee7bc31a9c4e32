/*
 * Shows the about screen: a version label, a store button, and links that each open an external
 * page through an ACTION_VIEW intent, plus a support mail composer. onCreate fills the labels
 * once. getVersionLabel is shared by the screen and the mail body. A failure to open a page is
 * swallowed, and the store link falls back from the market scheme to a web address.
 */
package com.mimeno.jcross;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import unnamed.BaseActivity;
import unnamed.MultiTypeHolder;

public class AboutActivity extends BaseActivity
{
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		applyTaskAppearance(this, 0);
		// When an error is pending the screen is not filled, so nothing below runs.
		if (showErrorIfAny())
			return;

		setupActionBar(R.layout.activity_about, true, true, true, true, R.drawable.navbar_bk_light_soft,
			true, new MultiTypeHolder(3, this));

		// version label:
		final String verLabel = getResources().getString(R.string.version);
		final TextView textVer = findViewById(R.id.textVer);
		// Shows the version word, a space, then the label from getVersionLabel.
		textVer.setText(verLabel + " " + getVersionLabel());

		final Button btnUpdate = findViewById(R.id.btnGPLay);
		btnUpdate.setText(getString(R.string.vote) + " / " + getString(R.string.update));

		UApp.instance.getClass();
		final View tvWikiLink = findViewById(R.id.tvWikiLink);
		// The wiki link is always hidden here, although onClickWiki still handles it.
		tvWikiLink.setVisibility(View.GONE);

		enableSoundFxReqByPref(findViewById(R.id.root));
	}

	public final String getVersionLabel()
	{
		String verLabel = "";
		try {
			final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Concatenating with an empty string turns a null versionName into the text null
			// rather than throwing.
			verLabel = "" + info.versionName;

			final UApp app = UApp.instance;
			final boolean isVip = app.vip;
			final boolean isSenpai = app.senpai;

			// Example: with both flags set, the result is the version name, a space, then the VIP
			// and senpai strings in parentheses, separated by a comma; with one flag only that
			// string appears.
			if (isVip || isSenpai) { // append flags:

				verLabel += " (";

				if (isVip) // append VIP:
					verLabel += getResources().getString(R.string.version_VIP);

				if (isSenpai) { // append SENPAI:
					if (isVip)
						verLabel += ", ";
					verLabel += getResources().getString(R.string.senpai);
				}

				verLabel += ")";
			}

		} catch (PackageManager.NameNotFoundException e) {
			// version unavailable: keep the empty label
		}

		// Empty when the package lookup fails, because the exception comes before any text is
		// added.
		return verLabel;
	}

	public void onClickMail(View v)
	{
		final String addr = getResources().getString(R.string.mimeno_email);
		final String subj = getResources().getString(R.string.app_name);

		final int rm = UApp.instance.getIntPref(0, "rendering");
		// The rendering preference maps 0 to OpenGL, 1 to Hardware, and every other value, for
		// example 2, to Software.
		final String lbRm = (rm == 0) ? "OpenGL" : ((rm == 1) ? "Hardware" : "Software");

		// The diagnostic block starts with three line breaks, which leave blank lines above it in
		// the body.
		final String companyInfo = "\n\n\nApp version: " + getVersionLabel() +
			"\nAndroid: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")" +
			"\nDevice: " + Build.BRAND + " / " + Build.DEVICE + " / " + Build.MODEL + " / " + Build.PRODUCT +
			"\nRender: " + lbRm;

		String text = companyInfo;

		final String[] addrs = new String[]{
			addr
		};

		final Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the possible targets to mail apps.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, addrs);
		intent.putExtra(Intent.EXTRA_SUBJECT, subj);
		intent.putExtra(Intent.EXTRA_TEXT, (CharSequence) text);
		try {
			// A missing handler is turned into ActivityNotFoundException, so that case and a
			// failed start both end in the same message.
			if (intent.resolveActivity(getPackageManager()) == null)
				throw new ActivityNotFoundException();
			// A chooser without a title lets the user pick a mail app each time.
			startActivity(Intent.createChooser(intent, null));
		} catch (android.content.ActivityNotFoundException ex) {

			// apparently no email client exists:
			final Context ctx = this;
			UApp.showMessage(R.string.no_email_client, ctx, false);
		}
	}

	public void onClickFB(View v) // site Facebook
	{
		// Any exception is ignored, and the event is logged only if the page opened without
		// throwing; the Instagram and Reddit handlers below work the same way.
		try	{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage")));
			UApp.instance.logEvent("open_web_fb");
		} catch (Exception e) { /**/ }
	}

	public void onClickInsta(View v) // site Instagram
	{
		try	{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplepage/")));
			UApp.instance.logEvent("open_web_insta");
		} catch (Exception e) { /**/ }
	}

	public void onClickRD(View v)	// site Reddit
	{
		try	{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.reddit.com/r/ExampleCommunity/")));
			UApp.instance.logEvent("open_web_rd");
		} catch (Exception e) { /**/ }
	}

	public void onClickVote(final View v)
	{
		final int s = UApp.storeVariant;
		// The market URI needs an installed store app; without one the web page is tried, and a
		// second failure is ignored.
		try {

			//noinspection SpellCheckingInspection
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mimeno.jcross")));

		} catch (android.content.ActivityNotFoundException anfe) {

			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mimeno.jcross")));
			} catch (android.content.ActivityNotFoundException anfe2) { /**/ }
		}
	}

	public void onClickSiteNK(View v) // game site
	{
		UApp.instance.getClass();
		try	{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://puzzlegame.example")));
		} catch (Exception e) { /**/ }
		// Unlike the social links, this event is logged even when opening the page fails.
		UApp.instance.logEvent("open_nk_com_about");
	}

	public void onClickSiteUC(View v) // developer site
	{
		UApp.instance.getClass();
		try	{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://devstudio.example")));
		} catch (Exception e) { /**/ }
		UApp.instance.logEvent("open_mimeno_about");
	}

	public void onClickPrivacy(View v) // privacy policy link clicked
	{
		UApp.instance.getClass();

		// No event is logged for this link.
		try	{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://devstudio.example/puzzlegame/privacy/")));

		} catch (Exception e) { /**/ }
	}

	public void onClickWiki(View v)
	{
		UApp.instance.getClass();
		try	{
			startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://wiki.puzzlegame.example/wiki/Main_Page")));
		} catch (Exception e) { /**/ }
		UApp.instance.logEvent("open_wiki_about");
	}
}
