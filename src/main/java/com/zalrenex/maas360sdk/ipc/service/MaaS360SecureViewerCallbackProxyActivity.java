/*
 * Handles callback intents from a viewer according to their action. Save and edit go straight to
 * MaaS360SDK with the intent's data Uri. Email and share build lists of target apps, filtered by
 * the export and share policies, and start one of them either directly or through a chooser.
 * onCreate finishes the activity at the end unless a custom email chooser was left open, so the
 * activity lives only as long as the hand-off. Both helper methods read the document's data and
 * type from getIntent(), and both treat the package from getMaaS360PIMPackageName apart from all
 * other apps. Any exception during dispatch is logged and shown as a localized error toast.
 */
package com.zalrenex.maas360sdk.ipc.service;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalrenex.maas360.android.dlpsdk.MaaS360DLPSDK;
import com.zalrenex.maas360.android.dlpsdk.localization.SDKLocalizationHelper;
import com.zalrenex.maas360.android.utilities.IntentUtils;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360.android.utilities.MimeTypeUtils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.external.MaaS360SSOActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressLint("InlinedApi")
public class MaaS360SecureViewerCallbackProxyActivity extends
		MaaS360SSOActivity {
	private static final String TAG = MaaS360SecureViewerCallbackProxyActivity.class
			.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty layout with a transparent background, and the window set to dim what lies
		// behind it by 0.75, so the activity shows no content of its own while it hands off the
		// callback.
		LinearLayout lLayout = new LinearLayout(this);
		lLayout.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.75f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setContentView(lLayout);
		Intent intent = getIntent();
		// Cleared only when the custom email chooser is shown; that chooser then finishes the
		// activity from its dismiss callback instead.
		boolean shouldFinishImmediately = true;

		try {
			// Save and edit forward the intent's data Uri unchanged, and the activity then
			// finishes at the end of onCreate because the flag stays true.
			if ("com.zalrenex.maas360.android.secureviewer.SAVE_TO_DOCSTORE"
					.equals(intent.getAction())) {
				Maas360Logger
						.i(TAG,
								"Received callback to save document from viewer");
				MaaS360SDK.saveDocumentToDocStore(this, intent.getData());

			} else if ("com.zalrenex.maas360.android.secureviewer.SECURE_EDIT"
					.equals(intent.getAction())) {
				Maas360Logger.i(TAG, "Received callback to edit document from viewer");
				MaaS360SDK.editDocument(this, intent.getData());
				
			} else if("com.zalrenex.maas360.android.secureviewer.EMAIL".equals(intent.getAction())){
				Maas360Logger.i(TAG, "Received callback to email document from viewer");
				// May return null or an empty list, and both lead to the no-email-apps toast
				// below.
				List<ResolveInfo> emailActivities = getEmailActivities();
				List<Intent> emailIntents = new ArrayList<Intent>();
				ResolveInfo resInfo = null;
				if (emailActivities != null && !emailActivities.isEmpty()) {
					for (Iterator<ResolveInfo> it = emailActivities.iterator(); it.hasNext();) {
						resInfo = it.next();
						// Each candidate gets its own ACTION_SEND intent. It carries the document
						// both as EXTRA_STREAM and as data with the caller's MIME type, is pinned
						// to that exact activity by component, and grants the receiver read access
						// to the Uri.
						Intent emailIntent = new Intent(Intent.ACTION_SEND,intent.getData());
						emailIntent.putExtra(Intent.EXTRA_STREAM,intent.getData());
						emailIntent.setDataAndType(intent.getData(),intent.getType());
						ComponentName component = new ComponentName(resInfo.activityInfo.packageName,
								resInfo.activityInfo.name);
						emailIntent.setComponent(component);
						emailIntent
								.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						// Matched by package name only, so every activity of that package gets the
						// from_SDK extra and no other package does.
						if (MaaS360AppUtils.getMaaS360PIMPackageName(
								MaaS360SDK.getContext().getMaaS360PackageName())
								.equals(resInfo.activityInfo.packageName)) {
							emailIntent.putExtra(
									"from_SDK",
									true);
						}
						emailIntents.add(emailIntent);
					}
					// A single target is launched directly with no chooser, and the activity
					// finishes right after because the flag is still true.
					if (emailIntents.size() == 1) {
						Maas360Logger.i(TAG,"Only 1 app found to e-mail doc. Opening");
						startActivity(emailIntents.get(0));
					} else {
						Maas360Logger.i(TAG,"Showing chooser to e-mail doc");
						// Finishing is left to onChooserDismissed so the activity stays alive
						// while the chooser is open.
						shouldFinishImmediately = false;
						String maaS360PackageName = null;
						maaS360PackageName = MaaS360SDK.getContext().getMaaS360PackageName();	
						String emailChooser = SDKLocalizationHelper.getLocalizedString("email", "Email");
						IntentUtils.showAppChooser(this, emailIntents, emailChooser,
								new IntentUtils.IAppChooserListener() {

									@Override
									public void onItemClicked(IntentUtils.ListItem item) {
										// Starts the prebuilt intent for the chosen app; finishing
										// still waits for the dismiss callback.
										startActivity(item.intent);
									}

									@Override
									public void onChooserDismissed() {
										finish();
									}

									@Override
									public void onChooserShown() {
									}

								},maaS360PackageName);
					}
					
				} else {
					// Also reached when policy filtering in getEmailActivities removes every app.
					// The activity then finishes at the end of onCreate.
					String noEmailAppsFound = SDKLocalizationHelper.getLocalizedString("noEmailApps", "No e-mail apps found");
					Toast.makeText(this, noEmailAppsFound, Toast.LENGTH_SHORT).show();
					
				}
			} else if ("com.zalrenex.maas360.android.secureviewer.SHAREFILE".equals(intent.getAction())) { 
				List<Intent> whitelistedIntents = getShareFileActivities(); 
				// The early return skips the shared finish at the end, so finish runs only once on
				// this path.
				if (whitelistedIntents.isEmpty()) { 
					String noAppFound = SDKLocalizationHelper.getLocalizedString("noAppFound", "No application found to perform this action"); 
					Toast.makeText(this, noAppFound, Toast.LENGTH_SHORT).show(); 
					finish();
					return; 
				} 
				
				String chooseAppTitle = SDKLocalizationHelper.getLocalizedString("chooseApp", "Choose App"); 
				// The first intent becomes the chooser's main target and the rest become
				// EXTRA_INITIAL_INTENTS. remove(0) has to run before toArray so that app is not
				// listed twice; with apps A, B and C, A is the target and B and C are the extra
				// entries.
				Intent chooserIntent = Intent.createChooser(whitelistedIntents.remove(0), chooseAppTitle); 
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, whitelistedIntents.toArray(new Intent[whitelistedIntents.size()])); 
				startActivity(chooserIntent); 
			}else{
				// An unknown action only gets a log line; the activity still finishes below.
				Maas360Logger.e(TAG,"Received unknown intent. Ignoring");
			}
			
		} catch (Exception e) {
			// This also catches MaaS360SDKNotActivatedException from the helpers.
			// shouldFinishImmediately keeps whatever value it had, so if the failure happened
			// after the flag was cleared, the activity is not finished here.
			Maas360Logger.e(TAG, e,
					"Exception when processing secure viewer callback");
			String error = SDKLocalizationHelper.getLocalizedString("error", "Error");
			Toast.makeText(this, error, Toast.LENGTH_SHORT)
					.show();
		}

		if (shouldFinishImmediately) {
			finish();
		}
	}
	
	/**
	 * First tries ACTION_SENDTO with a mailto Uri, and only if nothing matches tries
	 * ACTION_SEND_MULTIPLE with message/rfc822. The list is narrowed only when export
	 * auto-enforcement is on and save-as is not allowed; otherwise the raw query result, possibly
	 * empty, is returned.
	 */
	private List<ResolveInfo> getEmailActivities()throws MaaS360SDKNotActivatedException{
		List<ResolveInfo> allowedEmailActivities = null;
		List<ResolveInfo> list = null;
		PackageManager pm = getPackageManager();	
		
		// Capturing generic email apps
		Intent emailDummyIntent = new Intent(Intent.ACTION_SENDTO);
		emailDummyIntent.setData(Uri.parse("mailto:some@emaildomain.com"));
		list = pm.queryIntentActivities(emailDummyIntent, 0);
		
		// Fall back to apps handling rfc822 messages
		if(null == list || list.isEmpty()){
			Intent emailDummyRFC = new Intent(Intent.ACTION_SEND_MULTIPLE);
			emailDummyRFC.setType("message/rfc822");
			list =pm.queryIntentActivities(emailDummyRFC,0);
		}
		// If the query found nothing, both branches fall through and the unfiltered empty or null
		// list is returned.
		if (MaaS360DLPSDK.getInstance().getAutoEnforceInfo().shouldAutoEnforceRestrictExport()) { 

			if (!MaaS360SDK.getPolicy().isSaveAsAllowed()) { 

				if(list != null && !list.isEmpty()) { 

					Set<String> whiteListedApps = MaaS360SDK.getPolicy().getWhiteListedApps(); 
					Set<String> whitelistedDocTypes = MaaS360SDK.getPolicy().getWhitelistedDocTypes(); 
					//at the minimum the extracted file name should be getting used.
					String fileName = IntentUtils.getFileNameFromUri(getIntent().getData(), this);
					// The extension comes from the file name in lower case, so set lookups use the
					// lower-case form. Only when that yields nothing is it derived from the
					// launching intent's MIME type.
					String extension = MimeTypeUtils.getExtensionForFileName(fileName);
					if (extension != null) {
						extension = extension.toLowerCase();
					}
					if(TextUtils.isEmpty(extension)){
						extension = MimeTypeUtils.getExtensionFromMimeType(getIntent().getType()); 
					}
					// When the document type is whitelisted, every non-PIM app passes; otherwise
					// only packages in getWhiteListedApps pass. A null doc-type set counts as not
					// whitelisted.
					boolean whitelistedDocTypeGeneral = (whitelistedDocTypes != null) && whitelistedDocTypes.contains(extension); 
					allowedEmailActivities = new ArrayList<ResolveInfo>();
					String pimPackageName = MaaS360AppUtils.getMaaS360PIMPackageName(MaaS360SDK.getContext().getMaaS360PackageName()); 
					final boolean isPIMPackageValid = MaaS360AppUtils.isValidPackageInstalled(getApplicationContext(),pimPackageName); 
					final boolean isSecureMailConfigured = MaaS360AppUtils.isSecureEmailConfigured(getApplicationContext()); 
					for (ResolveInfo resInfo : list) { 

						// The PIM package passes only under its own rule: it must be installed as
						// a valid package, have secure email configured, and the activity must be
						// exported. The doc-type and app whitelists are never applied to it.
						if(pimPackageName.equals(resInfo.activityInfo.packageName) && isPIMPackageValid && isSecureMailConfigured && resInfo.activityInfo.exported) { 

							allowedEmailActivities.add(resInfo); 

						}else if (!resInfo.activityInfo.packageName.equals(pimPackageName) && 
								(whitelistedDocTypeGeneral || whiteListedApps.contains(resInfo.activityInfo.packageName)) ){ 

							// Other apps must also have an exported activity, unless the activity
							// belongs to this app's own package.
							if(resInfo.activityInfo.exported || getPackageName().equals(resInfo.activityInfo.packageName)){ 								
								allowedEmailActivities.add(resInfo); 
								
							} 

						} 

					} 
						// Returned even when empty, which the caller turns into the no-email-apps
						// toast.
						return allowedEmailActivities; 
					} 
				} 
			} 
			
			return list;
	}
	
	/**
	 * Builds one ACTION_SEND intent per package that handles the document's type, pinned with
	 * setPackage so the system still picks the activity within that package. The PIM package is
	 * always left out. With share auto-enforcement off, every other package is included; otherwise
	 * the doc-type and app whitelists decide, as they do for email.
	 */
	private List<Intent> getShareFileActivities() throws MaaS360SDKNotActivatedException { 

		List<Intent> whitelistedIntents = new ArrayList<Intent>(); 
		String maas360PackageName = null;
		// An inactive SDK is ignored here, so the package name stays null and the method carries
		// on; whatever getMaaS360PIMPackageName returns for null decides which package is skipped.
		try{
			maas360PackageName = MaaS360SDK.getContext().getMaaS360PackageName();
			}catch(MaaS360SDKNotActivatedException e){}
		String pimAppPackageName = MaaS360AppUtils.getMaaS360PIMPackageName(maas360PackageName); 
		Uri uri = getIntent().getData(); 
		Intent sendIntent = new Intent(Intent.ACTION_SEND); 
		sendIntent.setType(getIntent().getType()); 
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri); 
		// Apps are matched on action and the caller's MIME type; the EXTRA_STREAM extra plays no
		// part in which apps are found.
		List<ResolveInfo> appList = getPackageManager().queryIntentActivities(sendIntent, 0); 
		if (!MaaS360DLPSDK.getInstance().getAutoEnforceInfo().shouldAutoEnforceRestrictShare()) { 
			for (ResolveInfo info : appList) { 
				if (!info.activityInfo.packageName.equals(pimAppPackageName)) { 
					// Each copy keeps the type and stream extra of sendIntent but is pinned to a
					// different package.
					Intent tempIntent = new Intent(sendIntent); 
					tempIntent.setPackage(info.activityInfo.packageName); 
					whitelistedIntents.add(tempIntent); 
				} 
				
			} 
			return whitelistedIntents; 
		} 
		// Here policies will come into picture.. filter the apps enforce policy and provide list for sharing 
		Set<String> whiteListedApps = MaaS360SDK.getPolicy().getWhiteListedApps(); 
		Set<String> whitelistedDocTypes = MaaS360SDK.getPolicy().getWhitelistedDocTypes(); 
		// The extension is found the same way as in getEmailActivities; sendIntent's type is the
		// launching intent's type.
		String fileName = IntentUtils.getFileNameFromUri(uri, this);
		String extension = MimeTypeUtils.getExtensionForFileName(fileName);
		if (extension != null) {
			extension = extension.toLowerCase();
		}
		if (TextUtils.isEmpty(extension)) {
			extension = MimeTypeUtils.getExtensionFromMimeType(sendIntent.getType());
		}

		boolean whitelistedDocTypeGeneral = (whitelistedDocTypes != null)
				&& whitelistedDocTypes.contains(extension); 

		for (ResolveInfo info : appList) { 

			// Unlike the email filter, this has no separate rule for PIM: that package is excluded
			// even if it is whitelisted.
			if (!info.activityInfo.packageName.equals(pimAppPackageName) && 

					(whitelistedDocTypeGeneral || 

							whiteListedApps.contains(info.activityInfo.packageName))){ 

				if(info.activityInfo.exported || getPackageName().equals(info.activityInfo.packageName)){ 
					Intent tempIntent = new Intent(sendIntent); 
					tempIntent.setPackage(info.activityInfo.packageName); 
					whitelistedIntents.add(tempIntent); 
				} 

			} 
				
		} 

		return whitelistedIntents;

	} 
}
