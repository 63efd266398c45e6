package com.zalrenex.maas360sdk.appwrap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrenex.maas360.android.dlpsdk.MaaS360SecureApplication;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.appwrap.activities.MaaS360AppWrapBlockingActivity;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.external.MaaS360SDK;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Controller class which takes care of sdk activation, blocking and other
 * SDK central functions.
 *
 */
public class MaaS360AppWrapApplication extends MaaS360SecureApplication {

    private static final String loggerName = MaaS360AppWrapApplication.class.getSimpleName();

    /**
     * Pointer to singleton instance of this class.
     */
    public static MaaS360AppWrapApplication sharedInstance = null;

    /**
     * SDK Listener object.
     */
    final MaaS360AppWrapSDKListener sdkListener = new MaaS360AppWrapSDKListener();

    /**
     * Executor to run SDK activation. Using fixed thread pool with one thread here
     * so that activation tasks run sequentially.
     */
    final Executor mActivationExecutor = Executors.newFixedThreadPool(1);

    /**
     * AlertDialog for enterprise gateway login.
     */
    private AlertDialog mEnterpriseGatewayLoginDialog;

    /**
     * Volatile boolean which is set to true if SDK activation failed.
     */
    private volatile boolean mSDKActivationFailed = false;

    /**
     * Volatile boolean which is set to true if blocking activity is shown.
     */
    private volatile boolean mAppUIAccessBlocked = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before activateSDK(), because the activator task reads sharedInstance in
        // onPreExecute and doInBackground and would otherwise get null.
        sharedInstance = this;
        activateSDK();
    }

    /**
     * Activate SDK by submitting SDK activator task to the activation executor.
     */
    public void activateSDK() {
        Maas360Logger.i(loggerName, "Activating SDK");
        // The single-thread executor queues repeated activateSDK() calls so that they run one
        // after another, never at the same time. onPreExecute runs on the calling thread, which is
        // the main thread when called from onCreate.
        new MaaS360AppWrapSDKActivatorTask().executeOnExecutor(
                mActivationExecutor, new Void[] {null});
    }

    /**
     * Get the singleton instance of this class.
     *
     * @return Shared instance of this class.
     */
    public static MaaS360AppWrapApplication getSharedInstance() {
        // Null until onCreate has run.
        return sharedInstance;
    }

    /**
     * Nothing here ever resets this flag. Once it is set, every later foreground call to
     * showBlockingUIIfNecessary blocks the UI.
     */
    void markSDKActivationFailed() {
        mSDKActivationFailed = true;
    }

    /**
     * Try to block UI access if necessary conditions like policy non compliance
     * are met. Does nothing if blocking is not necessary.
     * @param alwaysShowBlockingUI If true, try to block UI access unconditionally.
     * @return                     True if UI access was blocked, false otherwise.
     */
    public boolean showBlockingUIIfNecessary(boolean alwaysShowBlockingUI) {

        // This check comes first, so in the background the method returns false even when blocking
        // is forced or activation has failed.
        if (!isAppInForeground()) {
            return false;
        }

        // A failed activation forces blocking and skips the policy and security lookups below.
        alwaysShowBlockingUI = alwaysShowBlockingUI || mSDKActivationFailed;

        if (!alwaysShowBlockingUI) {
            try {

                // A null policy, security info or wipe status skips only the checks that need that
                // object.
                MaaS360Policy policy = MaaS360SDKContextWrapper.getSharedInstance(true).getPolicy();
                MaaS360DeviceSecurityInfo secInfo = MaaS360SDKContextWrapper.getSharedInstance(true).getDeviceSecurityInfo();
                MaaS360SelectiveWipeStatus selWipeStatus =
                        MaaS360SDKContextWrapper.getSharedInstance(true).getSelectiveWipeStatus();

                // The first matching condition sets the flag. Selective wipe blocks only when it
                // is enforced and block-on-wipe is also set. The rooted-device check needs both
                // policy and secInfo.
                if (selWipeStatus != null && selWipeStatus.isSelectiveWipeEnforced() && selWipeStatus.isBlockContainerOnWipe()) {
                    //Blocking due to block on selective wipe condition
                    alwaysShowBlockingUI =  true;
                } else if (secInfo != null && !secInfo.isPolicyCompliant()) {
                    //Blocking due to policy non compliance
                    alwaysShowBlockingUI =  true;
                }  else if (policy != null && secInfo != null
                        && policy.shouldRestrictRootedDevice() && secInfo.isDeviceRooted()) {
                    //Blocking due to rooted device
                    alwaysShowBlockingUI =  true;
                }


            } catch (Exception e) {
                // A failure while reading state is only logged. The method then reports no block.
                Maas360Logger.e(loggerName, e);
            }
        }

        if (alwaysShowBlockingUI) {
            // The flag is set before the blocking activity starts. From this point the overridden
            // startActivity methods drop the app's own launches.
            mAppUIAccessBlocked = true;
            //Show blocking UI
            Intent intent = new Intent(this, MaaS360AppWrapBlockingActivity.class);
            // NEW_TASK is needed because the activity is started from the Application context, not
            // from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //Call super's method directly, since the overridden one refuses
            //to start activities while UI access is blocked
            super.startActivity(intent);
        }

        return alwaysShowBlockingUI;
    }

    /**
     * Unblock blocked UI if it was blocked.
     */
    public void unblockUIAccess() {
        // This only clears the flag. It does not close the blocking activity.
        mAppUIAccessBlocked = false;
    }

    /**
     * Check whether UI access is blocked.
     *
     * @return True if UI access is blocked, false otherwise.
     */
    public boolean isUIAccessBlocked() {
        return mAppUIAccessBlocked;
    }

    /**
     * Shows a prompt asking the user to login so that enterprise gateway service can be connected.
     */
    public void showEnterpriseGatewayDialog(boolean needAppForegroundCheck) {

        // Passing false skips this check. onAppBackground still dismisses any dialog that is
        // showing once the app goes to the background.
        if (needAppForegroundCheck && !isAppInForeground()) {
            Maas360Logger.i(loggerName, "App in background, not showing prompt for gateway");
            return;
        }

        // No prompt is shown before SDK activation or while UI access is blocked.
        if (!MaaS360SDK.isSDKActivated() || isUIAccessBlocked()) {
            Maas360Logger.e(loggerName, "Not prompting for EG. UI access blocked.");
            return;
        }

        try {

            MaaS360Context context = MaaS360SDK.getContext();
            // Only one prompt is shown at a time. A dialog that was built but is not showing is
            // replaced by a new one, prefilled again from the context.
            if (mEnterpriseGatewayLoginDialog != null) {
                if (mEnterpriseGatewayLoginDialog.isShowing()) {
                    return;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light));

            //Create layout for the dialog screen
            LinearLayout enterpriseGatewayLoginView = new LinearLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            enterpriseGatewayLoginView.setLayoutParams(params);
            enterpriseGatewayLoginView.setOrientation(LinearLayout.VERTICAL);
            enterpriseGatewayLoginView.setPadding(10, 10, 10, 10);

            //Add username edit text
            final TextView userNameLabel = new TextView(this);
            userNameLabel.setText("Username:");
            userNameLabel.setPadding(0, 5, 0, 5);
            userNameLabel.setTextColor(Color.BLACK);

            final EditText editUsername = new EditText(this);
            editUsername.setHint("Username");
            // A null username from the context shows an empty field rather than the text "null".
            editUsername.setText(context.getUsername() == null ? "" : context.getUsername());
            editUsername.setPadding(0, 5, 0, 5);
            editUsername.setPaddingRelative(7, 0, 0, 0);
            editUsername.setHighlightColor(Color.BLACK);
            editUsername.setTextColor(Color.BLACK);

            //Add domain edit text
            final TextView domainText = new TextView(this);
            domainText.setText("Domain: ");
            domainText.setPadding(0, 5, 0, 5);
            domainText.setTextColor(Color.BLACK);

            final EditText editDomainName = new EditText(this);
            editDomainName.setHint("Domain");
            // A null domain shows an empty field, the same as for the username.
            editDomainName.setText(context.getDomain() == null ? "" : context.getDomain());
            editDomainName.setPadding(0, 5, 0, 5);
            editDomainName.setPaddingRelative(7, 0, 0, 0);
            editDomainName.setTextColor(Color.BLACK);

            //Add password edit text
            final TextView passwordLabel = new TextView(this);
            passwordLabel.setText("Enter Password: ");
            passwordLabel.setPadding(0, 5, 0, 5);
            passwordLabel.setTextColor(Color.BLACK);

            final EditText editPassword = new EditText(this);
            editPassword.setHint("Password");
            editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editPassword.setPadding(0, 5, 0, 5);
            editPassword.setPaddingRelative(7, 0, 0, 0);
            editPassword.setTextColor(Color.BLACK);

            enterpriseGatewayLoginView.addView(userNameLabel);
            enterpriseGatewayLoginView.addView(editUsername);
            enterpriseGatewayLoginView.addView(domainText);
            enterpriseGatewayLoginView.addView(editDomainName);
            enterpriseGatewayLoginView.addView(passwordLabel);
            enterpriseGatewayLoginView.addView(editPassword);

            //Set ok and cancel buttons
            builder.setTitle("Connect to enterprise gateway");
            builder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {

                        final String password = editPassword.getText().toString();
                        try {
                            // connect takes domain, then username, then password. Swapping the
                            // fields here would send the wrong values.
                            MaaS360SDK.getEnterpriseGatewayService().connect(editDomainName.getText().toString(),
                                    editUsername.getText().toString(), password);

                            //Hide keyboard if shown
                            if (mEnterpriseGatewayLoginDialog.getCurrentFocus() != null) {
                                InputMethodManager inputManager = (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(mEnterpriseGatewayLoginDialog.getCurrentFocus().getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                            }

                        } catch (Exception e) {
                            Maas360Logger.e(loggerName, e);
                        }

                        // The dialog is dismissed even when connect throws.
                        dialog.dismiss();
                    }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setView(enterpriseGatewayLoginView);
            mEnterpriseGatewayLoginDialog = builder.create();
            mEnterpriseGatewayLoginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            //Position the dialog in the center top region of the screen
            WindowManager.LayoutParams wmlp = mEnterpriseGatewayLoginDialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER | Gravity.TOP;

            //Allow the dialog to be shown up on top of other app windows
            mEnterpriseGatewayLoginDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

            // The keyboard does not open by itself when the prompt appears. The user taps a field
            // to type.
            mEnterpriseGatewayLoginDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            mEnterpriseGatewayLoginDialog.show();

        } catch (Exception e) {
            Maas360Logger.e(loggerName, e);
        }

    }

    @Override
    protected void onAppBackground() {
        // Dismissing here stops a login prompt from staying up over other apps after this app
        // leaves the foreground.
        super.onAppBackground();
        //Dismiss any open dialog on background
        if (mEnterpriseGatewayLoginDialog != null && (mEnterpriseGatewayLoginDialog.isShowing())) {
            mEnterpriseGatewayLoginDialog.dismiss();
        }
    }

    /**
     * Deny start activity calls while UI access is blocked.
     */
    @Override
    public void startActivities(Intent[] intents) {
        // While UI access is blocked, the call is dropped and only logged. The caller gets no
        // exception. The other three overrides follow the same rule.
        if (mAppUIAccessBlocked) {
            Maas360Logger.e(loggerName, "App UI access blocked. Not allowing start activities call");
            return;
        }
        super.startActivities(intents);
    }

    /**
     * Deny start activity calls while UI access is blocked.
     */
    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        if (mAppUIAccessBlocked) {
            Maas360Logger.e(loggerName, "App UI access blocked. Not allowing start activities call");
            return;
        }
        super.startActivities(intents, options);
    }

    /**
     * Deny start activity calls while UI access is blocked.
     */
    @Override
    public void startActivity(Intent intent) {
        if (mAppUIAccessBlocked) {
            Maas360Logger.e(loggerName, "App UI access blocked. Not allowing start activity call");
            return;
        }
        super.startActivity(intent);
    }

    /**
     * Deny start activity calls while UI access is blocked.
     */
    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (mAppUIAccessBlocked) {
            Maas360Logger.e(loggerName, "App UI access blocked. Not allowing start activity call");
            return;
        }
        super.startActivity(intent, options);
    }

    /**
     * Get the Application instance.
     *
     * @return      Shared instance of the application.
     */
    public static MaaS360SecureApplication getApplication() {
        // Returns null if called before onCreate has run.
        return getSharedInstance();
    }

}
