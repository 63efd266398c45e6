/*
 * Three independent static hooks apply the agent's decisions about logging. One sets the
 * process-wide encryption flag from the agent's version code. One narrows the permissions of the
 * log folder and its direct children to the owner. One forwards a positive log level to the
 * logger. The hooks share no state beyond the logger's own static settings, so they can be called
 * in any order.
 */
package com.zalrenex.maas360sdk.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.util.LogEncoder;
import com.zalrenex.maas360.util.Maas360Logger;

import java.io.File;

/**
 * Applies what the MaaS360 agent decides about the SDK's logs: encryption, file access and level.
 */
public class MaaS360LogControllerUtils {

    private static final String LOG_TAG = MaaS360LogControllerUtils.class.getSimpleName();

    /** Agents from this version code on read encrypted logs (they decrypt through LogsProvider). */
    static final int LOG_ENCRYPTION_MIN_AGENT_VERSION = 620000000;

    /**
     * Turns log encryption on or off for the installed agent. With a null agent (LogsProvider
     * only refreshes the flag) the last decision is kept.
     */
    public static void checkForLogEncryption(PackageInfo maasApp, Context context) {
        if (maasApp == null) {
            return;
        }
        // A version code equal to the threshold counts as supported; one below it does not.
        boolean supported = maasApp.versionCode >= LOG_ENCRYPTION_MIN_AGENT_VERSION;
        if (supported != LogEncoder.sIsAppSupportingEncryption) {
            Maas360Logger.i(LOG_TAG, "Log encryption ", supported ? "on" : "off",
                    " for agent version ", String.valueOf(maasApp.versionCode));
        }
        // The flag is assigned even when its value is unchanged; only the log line is limited to
        // actual changes.
        LogEncoder.sIsAppSupportingEncryption = supported;
    }

    /**
     * Leaves the log folder and its files readable and writable by the app only: the agent
     * (of any version) reads them through LogsProvider, which runs in the app's process.
     */
    public static void resetLogFilePermissions(int maasVersionCode, String folderPath,
            Application application) {
        if (folderPath == null) {
            return;
        }
        File folder = new File(folderPath);
        ownerOnly(folder);
        // Execute is cleared for all users and then set for the owner, so only the app can search
        // the folder. Without the owner's execute bit, the app could not open the files inside the
        // folder by path.
        folder.setExecutable(false, false);
        folder.setExecutable(true, true);
        // Only direct children are changed, not the contents of subfolders. listFiles returns null
        // when the folder is missing or unreadable, and that case is skipped.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                ownerOnly(file);
            }
        }
    }

    private static void ownerOnly(File file) {
        // Each pair clears the bit for everyone before setting it for the owner, because a call
        // with ownerOnly true changes only the owner's bit and leaves the others as they were.
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
    }

    /**
     * Applies the log level the agent sends with the device security info (Android log
     * priorities; 1000 locks the level against MaaS360SDK.setLogLevel). No level (0 or less)
     * keeps the current one.
     */
    public static void handleLogLevelUpdate(MaaS360DeviceSecurityInfo securityInfo) {
        if (securityInfo == null || securityInfo.getLogLevel() <= 0) {
            return;
        }
        Maas360Logger.setLogLevel(securityInfo.getLogLevel());
    }
}
