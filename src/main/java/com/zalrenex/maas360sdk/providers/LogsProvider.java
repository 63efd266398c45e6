/*
 * Lets other apps read this app's log files through a content provider, answering only callers
 * that pass the MaaS360 app check. The logs sit in a "logs" folder beside the files directory,
 * inside the app's data directory. A query on the "logfilenamelist" path returns a one-row cursor
 * listing the folder's file names. openFile returns a read descriptor for one named file. When log
 * encryption is reported as supported, a background thread streams the file through a pipe and
 * decodes each line; otherwise the file is opened read-only. Insert, update, delete and getType do
 * nothing.
 */
package com.zalrenex.maas360sdk.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;

import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360.util.LogEncoder;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.util.MaaS360LogControllerUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

public class LogsProvider extends ContentProvider {
    private static final String LOG_TAG = LogsProvider.class.getSimpleName();

    @Override
    public boolean onCreate() {

        return false;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Both read paths start with the caller check; a rejected caller gets null, not an
        // exception.
        if (!callingPackageVerified()) {
            Maas360Logger.w(LOG_TAG, "Calling App is not MaaS App");
            return null;
        }
        Cursor cursor = null;
        try {
            List<String> paths = uri.getPathSegments();
            // This exception is caught just below, so a URI with no path segments also ends with a
            // null result.
            if (paths == null || paths.isEmpty()) {
                throw new UnsupportedOperationException("Unknown URI: " + uri);
            }
            String tableName = paths.get(0);
            // Any first segment other than "logfilenamelist" yields null, and any later segments
            // are ignored.
            if (!"logfilenamelist".equals(tableName)) {
                return cursor;
            }
            cursor = getLogFileNameList();
        } catch (Exception e) {
            Maas360Logger.e(LOG_TAG, "Exception occured while querying file names");
        }
        return cursor;
    }

    private Cursor getLogFileNameList() {
        StringBuilder stringName;
        // getParentFile() of the files directory is the app's data directory, so this points at
        // its "logs" subfolder.
        String serverLoggerFilesDir = getContext().getFilesDir()
                .getParentFile().getAbsolutePath()
                + File.separator
                + "logs"
                + File.separator;
        File logsDirectoryPath = new File(serverLoggerFilesDir);
        File[] fileList = logsDirectoryPath.listFiles();
        // No logs directory yet: an empty list.
        if (fileList == null) {
            fileList = new File[0];
        }
        String[] filesName = new String[fileList.length];
        int index = 0;
        stringName =  new StringBuilder();

        // Each name gets a leading comma, so files a.log and b.log give ",a.log,b.log", and an
        // empty folder gives "".
        for (File fullPath : fileList) {
            filesName[index] = fullPath.getName();
            stringName = stringName.append(",").append(filesName[index]);
            index++;
        }
        // The cursor has exactly one row: the literal "fileNames" under "filenamelist" and the
        // joined names under "fileNames"; the 2 is only the initial capacity.
        MatrixCursor matrixCursor = new MatrixCursor(new String[] {"filenamelist", "fileNames"}, 2);
        matrixCursor.addRow(new Object[] { "fileNames", stringName.toString() });
        return matrixCursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!callingPackageVerified()) {
            Maas360Logger.w(LOG_TAG, "openFile : Calling App is not MaaS App");
            return null;
        }
        String serverLoggerFilesDir = getContext().getFilesDir()
                .getParentFile().getAbsolutePath()
                + File.separator
                + "logs"
                + File.separator;

        List<String> paths = uri.getPathSegments();

        if (paths == null || paths.isEmpty()) {
            Maas360Logger.e(LOG_TAG, "Unknown URI " + uri);
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        // Only the first path segment is used, appended as a file name to the logs folder path.
        String fileName = paths.get(0);
        String filePath = serverLoggerFilesDir + fileName;

        return getParcelFileDescriptor(uri, filePath);
    }

    private ParcelFileDescriptor getParcelFileDescriptor(Uri uri, String filePath)
            throws FileNotFoundException {
        File file = new File(filePath);
        InputStream is;
        if (!file.exists()) {
            Maas360Logger.e(LOG_TAG, "File does not exist");
            throw new FileNotFoundException("Could not find file for URI: "
                    + uri);
        }
        // The encryption check runs on each open, before the static
        // LogEncoder.sIsAppSupportingEncryption flag is read.
        MaaS360LogControllerUtils.checkForLogEncryption(null, getContext());
        if (LogEncoder.sIsAppSupportingEncryption) {
            try {
                // The caller gets the read end while TransferThread fills the write end;
                // AutoCloseOutputStream closes that end when the thread finishes, which ends the
                // reader's stream.
                ParcelFileDescriptor pipe[] = ParcelFileDescriptor.createPipe();
                ParcelFileDescriptor readEnd = pipe[0];
                ParcelFileDescriptor writeEnd = pipe[1];
                is = new FileInputStream(file);
                new TransferThread(is, new ParcelFileDescriptor.AutoCloseOutputStream(writeEnd))
                        .start();
                return readEnd;
            } catch (IOException e) {
                Maas360Logger.i(LOG_TAG, e, "IO exception while sending log");
            } catch (Exception e) {
                Maas360Logger.i(LOG_TAG, e, "exception while sending log");
            }
        }
        return ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Copies a log file into the pipe line by line, decoding each line as it goes.
     */
    private static class TransferThread extends Thread {
        final InputStream in;
        final OutputStream out;
       

        TransferThread(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        public void run() {
            try {
                final BufferedReader reader;
                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = getDecodedText(line);
                    // Every line is written with a "\r\n" ending whatever its original ending was,
                    // and getBytes uses the platform default charset.
                    out.write((line + "\r\n").getBytes());
                }
            } catch (IOException e) {
                Maas360Logger.i(LOG_TAG, e, "IO exception while reading IO stream");
            } finally {
                try {
                    out.flush();
                } catch (IOException e) {
                }
                try {
                    in.close();
                } catch (IOException e) {
                }
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Decrypts the text after the first " | ": for "time Tag | abc", "abc" is decrypted and
         * replaced in the line. If decryption throws, the line comes back unchanged.
         */
        private String getDecodedText(String line) {
            if (line.contains("|")) {
                int firstPipe = line.indexOf(" | ");
                try {
                    String modifiedLine = line.substring(firstPipe + 3).trim();
                    String decodedString = LogEncoder.decrypt(modifiedLine);
                    line = line.replace(modifiedLine, decodedString);
                } catch (Exception e) {
                }
            }
            return line;
        }
    }

    /**
     * Returns true only when the package name reported for the caller is a known MaaS360 app;
     * otherwise it logs that name and returns false.
     */
    private boolean callingPackageVerified() {
        boolean result = false;
        String callingAppPackageName = MaaS360AppUtils
                .getCallingAppPackageName(getContext());
        if (MaaS360AppUtils.MaaS360AppPackageNames
                .isMaaS360App(callingAppPackageName)) {
            result = true;
        } else {
            Maas360Logger.w(LOG_TAG, " Calling app package name is ",
                    callingAppPackageName);
        }
        return result;
    }
}
