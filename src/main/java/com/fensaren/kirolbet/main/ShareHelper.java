/*
 * Sends app content to other apps through Android intents. shareText offers a system chooser. The
 * three service methods each query the PackageManager for handlers of their intent and aim it at
 * an installed app whose package name matches a prefix; otherwise they fall back to a web URL or
 * an alert. parseNotification turns a JSON string into the ShareContent whose text and url those
 * methods read.
 */
package com.fensaren.kirolbet.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.broadcastReceiver.AlertDialogHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareHelper {

	public static void shareText(Context context, String title, String text) {
		Intent textShareIntent = new Intent(Intent.ACTION_SEND);
		textShareIntent.setType("text/plain");
		textShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		// Every "Android" in the text becomes "Mobile" before sending, matched case-sensitively;
		// the subject is sent unchanged.
		textShareIntent.putExtra(Intent.EXTRA_TEXT, ShareHelper.replaceAndroidWithMobile(text));

		context.startActivity(Intent.createChooser(textShareIntent, context.getString(R.string.titulo_compartir)));
	}

	public static String replaceAndroidWithMobile(String text) {
		return text.replace("Android", "Mobile");
	}

	public static void shareOnFacebook(ShareContent notification, Context currentContext) {
		String link = notification.getUrl();
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");

		PackageManager pm = currentContext.getPackageManager();
		// Lists activities that accept a plain-text ACTION_SEND. The loop stops at the first whose
		// lowercased package starts with com.facebook.katana and pins the intent to that package.
		List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);

		boolean found = false;

		for (final ResolveInfo app : activityList) {
			if ((app.activityInfo.packageName).toLowerCase().startsWith("com.facebook.katana")) {

				share.setPackage(app.activityInfo.packageName);
				found = true;

				share.putExtra(Intent.EXTRA_TEXT, link);

				break;
			}
		}

		if (!found) {
			// With no matching app, the raw link is appended to the web sharer URL and opened with
			// ACTION_VIEW instead.
			String sharerUrl = "http://m.facebook.com/sharer.php?u=" + link;
			share = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
		}

		currentContext.startActivity(share);
	}

	public static void shareOnTwitter(ShareContent notification, Context currentContext) {
		// Text and url are both form-encoded as UTF-8, so "a b" becomes "a+b".
		String tweetUrl = String.format(
				"https://twitter.com/intent/tweet?text=%s&url=%s", urlEncode(notification.getText()), urlEncode(notification.getUrl()));

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));

		PackageManager pm = currentContext.getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);

		// There is no break here, so when several com.twitter packages match, the last one listed
		// wins. With none, the view intent goes to whichever handler the system picks.
		for (final ResolveInfo app : activityList) {
			if ((app.activityInfo.packageName).toLowerCase().startsWith("com.twitter")) {

				intent.setPackage(app.activityInfo.packageName);
			}
		}

		currentContext.startActivity(intent);
	}

	public static void shareOnWhatsapp(ShareContent notification, Context currentContext) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, notification.getText()+"\n" + notification.getUrl());
		intent.setType("text/plain");

		boolean found = false;
		PackageManager pm = currentContext.getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);

		for (final ResolveInfo app : activityList) {
			// A prefix match is enough to set found; the intent below is then pinned to the
			// package name com.whatsapp itself.
			if ((app.activityInfo.packageName).toLowerCase().startsWith("com.whatsapp")) {
				found = true;
			}
		}

		if (found) {
			intent.setPackage("com.whatsapp");
			currentContext.startActivity(intent);
		} else {
			String alertTitle = currentContext.getString(R.string.tituloImposibleCompartir);
			String alertText = currentContext.getString(R.string.textoAlertaSinWhatsapp);

			AlertDialogHelper.showAlert(alertTitle, alertText, currentContext);
		}
	}

	public static ShareContent parseNotification(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);

			// Each of url, summary, img and tipo must be present. An absent key throws
			// JSONException, which is logged and makes the method return null. A present value
			// that is not a string throws ClassCastException, which is not caught.
			String url = (String) jsonObject.get("url");
			String summary = (String) jsonObject.get("summary");
			String img = (String) jsonObject.get("img");
			String tipo = (String) jsonObject.get("tipo");

			String title = null;

			// Only tipo "1" reads a title. "0" and "2" give an empty title, and any other tipo
			// leaves it null.
			if ("1".equals(tipo)) {
				title = (String) jsonObject.get("title");
			} else if ("0".equals(tipo)) {
				title = "";
			} else if ("2".equals(tipo)) {
				title = "";
			}

			return new ShareContent(title, summary, url,
					img, tipo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 
	 * When you call the encode() method, all characters are encoded except the
	 * following:
	 * 
	 * The alphabetic characters "a" through "z" and "A" through "Z", the
	 * numeric characters "0" through "9" and the characters ".", "-", "*"
	 * and "_".
	 * 
	 * If you want to exclude other characters from being encoded, you can
	 * replace those characters after the string has been encoded, when all
	 * unsafe characters have been escaped.
	 */
	public static String urlEncode(String s) {
		try {
			// UTF-8 is a charset every Java platform must support, so the catch branch is not
			// expected to run.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("URLEncoder.encode() failed for " + s);
		}
	}
}
