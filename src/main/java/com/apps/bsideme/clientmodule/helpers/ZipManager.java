/*
 * Extracts zip archives into a folder off the calling thread. Each public method wraps the private
 * unZip in an AsyncNoInternet started on AsyncTask's thread pool executor, then passes the boolean
 * outcome to the UnZipFromStorageCompleted listener. The archive comes from a folder path plus a
 * file name, from a caller's InputStream, or from a list of full archive paths. unZip writes each
 * entry below the target path, creates folders as needed, and reports false on any IOException.
 */
package com.apps.bsideme.clientmodule.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.apps.bsideme.clientmodule.misc.AsyncNoInternet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipManager {


    /**
     * path is joined to zipname and to each entry name by plain concatenation, so it must end with
     * a separator; the timeout flag is not passed on to the listener.
     */
    public static void unZipFromStorage(final Context context, final String path, final String zipname, final UnZipFromStorageCompleted listener) {
        new AsyncNoInternet<Void, Boolean>(context, false) {

            @Override
            protected Boolean executeOperation(Void... params) throws Exception {
                return unZip(context, path, zipname, null);
            }

            @Override
            protected void operationCompleted(Boolean aBoolean, boolean isTimeOut) {
                listener.unZipFromStorageCompleted(aBoolean);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The stream is read as the archive and is closed by unZip when it finishes, so the caller
     * cannot reuse it; path is only the target folder.
     */
    public static void unZipFromAssets(final Context context, final String path, final InputStream is, final UnZipFromStorageCompleted listener) {
        new AsyncNoInternet<Void, Boolean>(context, false) {

            @Override
            protected Boolean executeOperation(Void... params) throws Exception {
                return unZip(context, path, "", is);
            }

            @Override
            protected void operationCompleted(Boolean aBoolean, boolean isTimeOut) {
                listener.unZipFromStorageCompleted(aBoolean);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each archive is extracted into its own folder; a failure does not stop the rest, and the
     * listener gets false if any one failed.
     */
    public static void unZipFromStorage(final Context context, final List<String> archiveList, final UnZipFromStorageCompleted listener) {
        new AsyncNoInternet<Void, Boolean>(context, false) {

            @Override
            protected Boolean executeOperation(Void... params) throws Exception {
                boolean isAllZipsSuccess = true;
                for (String archivePath : archiveList) {
                    // this will return everything without the file name
                    String path = archivePath.substring(0, archivePath.lastIndexOf("/") + 1);
                    // this will return just the file name
                    String zipName = archivePath.substring(archivePath.lastIndexOf("/") + 1);

                    // For "/sdcard/app/data.zip" the split gives path "/sdcard/app/" and zipName
                    // "data.zip", which unZip joins back together to open the file.
                    if (!unZip(context, path, zipName, null)) {
                        isAllZipsSuccess = false;
                    }
                }

                return isAllZipsSuccess;
            }

            @Override
            protected void operationCompleted(Boolean aBoolean, boolean isTimeOut) {
                listener.unZipFromStorageCompleted(aBoolean);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true only after every entry has been read without an IOException; entries already
     * written stay on disk when it returns false. A null is means the archive is opened from path
     * + zipName.
     */
    private static boolean unZip(Context context, String path, String zipName, InputStream is) {
        FileOutputStream fout = null;
        ZipInputStream zis = null;
        BufferedInputStream bis = null;
        try {
            if (is == null) {
                is = new FileInputStream(path + zipName);
            }

            bis = new BufferedInputStream(is);
            zis = new ZipInputStream(bis);
            ZipEntry zipEntry = null;
            byte[] buffer = new byte[1024];
            int count = 0;
            // getNextEntry also moves the stream to the start of that entry's data, so the inner
            // read loop below copies just that entry and ends at -1.
            while ((zipEntry = zis.getNextEntry()) != null) {
                String filename = new String(zipEntry.getName().getBytes("UTF-8"));
                // skip entries that would land outside the target folder
                if (!new File(path + filename).getCanonicalPath().startsWith(new File(path).getCanonicalPath())) {
                    // An entry named "../x" resolves to a file beside the target folder rather
                    // than inside it, so it is dropped and extraction goes on with the next entry.
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    File dirToMake = new File(path + filename);
                    dirToMake.mkdirs();
                } else {
                    // The parent directories are created here too, since a zip need not list a
                    // folder entry before the files in it.
                    File fileToWrite = new File(path + filename);
                    fileToWrite.getParentFile().mkdirs();
                    // fout is kept in the outer variable so the finally block can close a stream
                    // left open when a write throws.
                    fout = new FileOutputStream(fileToWrite);

                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                    fout.close();
                    zis.closeEntry();
                }
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Streams are closed in reverse order of opening, including the caller's stream; an
            // error while closing is only logged and does not change the result already chosen.
            try {
                if (fout != null) {
                    fout.close();
                }
                if (zis != null) {
                    zis.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives true on full success and false otherwise.
     */
    public interface UnZipFromStorageCompleted {
        void unZipFromStorageCompleted(Boolean b);
    }
}
