// Stand-in for the maker's utilities library (cannot be had): an app chooser dialog for a list of
// intents (Secure Mail first) and the display name of a uri.
package com.zalrenex.maas360.android.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Intent helpers.
 */
public class IntentUtils {

	/** Told what the user does with the chooser. */
	public interface IAppChooserListener {
		void onItemClicked(ListItem item);

		void onChooserDismissed();

		void onChooserShown();
	}

	/** One app of the chooser. */
	public static class ListItem {
		public Intent intent;
		public CharSequence label;

		public ListItem(Intent intent, CharSequence label) {
			this.intent = intent;
			this.label = label;
		}
	}

	/**
	 * Shows a dialog listing the apps that handle the intents, Secure Mail (of agent maasPkg)
	 * first. A click on an app passes its item to the listener; dismissing the dialog (after a
	 * click too) calls onChooserDismissed.
	 */
	public static void showAppChooser(Activity activity, List<Intent> intents, String title,
			final IAppChooserListener listener, String maasPkg) {
		PackageManager pm = activity.getPackageManager();
		String pim = MaaS360AppUtils.getMaaS360PIMPackageName(maasPkg);
		final List<ListItem> items = new ArrayList<ListItem>();
		for (Intent intent : intents) {
			ResolveInfo info = pm.resolveActivity(intent, 0);
			String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName()
					: intent.getPackage();
			CharSequence label = info != null ? info.loadLabel(pm) : null;
			ListItem item = new ListItem(intent, label != null ? label : String.valueOf(pkg));
			if (pim.equals(pkg)) {
				items.add(0, item);
			} else {
				items.add(item);
			}
		}
		CharSequence[] labels = new CharSequence[items.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = items.get(i).label;
		}
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title)
				.setItems(labels, (d, which) -> listener.onItemClicked(items.get(which)))
				.create();
		dialog.setOnShowListener(d -> listener.onChooserShown());
		dialog.setOnDismissListener(d -> listener.onChooserDismissed());
		dialog.show();
	}

	/**
	 * @return the display name of a content uri, else the uri's last path segment; null when
	 *         there is neither.
	 */
	public static String getFileNameFromUri(Uri uri, Context context) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && context != null) {
			try (Cursor cursor = context.getContentResolver().query(uri,
					new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
					return cursor.getString(0);
				}
			} catch (RuntimeException e) {
				// Provider missing or refusing: fall back to the path.
			}
		}
		return uri.getLastPathSegment();
	}
}
