/*
 * Keeps the app's offline content folders on external storage in step with the server, as one
 * shared instance. download asks the offline server for one tag's content list, stores it in
 * aboutContents and hands it to unpackData. unpackData compares the id subfolders under
 * bsideme/<app>/<language>/<tag>/ with the ids in that list. Each listed id whose server timestamp
 * is newer than the stored one is downloaded into a "-temp" folder, unzipped and renamed over its
 * live folder, and folders for ids the server no longer lists are deleted. unpackArchives
 * separately seeds folders from zip files bundled in the app's assets. language must be set
 * through downloadArchives before download runs, since the query and the paths read it.
 */
package com.apps.bsideme.clientmodule.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.apps.bsideme.clientmodule.model.CelebrityContent;
import com.apps.bsideme.clientmodule.model.CelebrityContentWithContext;
import com.apps.bsideme.clientmodule.server.OfflineServer;
import com.apps.bsideme.clientmodule.server.Server;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DownloadArchiveHelper {
    /**
     * Maps a content name to the full paths of local id folders the server no longer lists,
     * removed right after the check and again after a successful unzip; cleared at the start of
     * each download call.
     */
    private HashMap<String, List<String>> itemsToDelete = new HashMap<>();
    /**
     * Passed unchanged into every content query that download builds.
     */
    private Integer count = Integer.MAX_VALUE;
    /**
     * Latest content list received from the server, replaced in full on each successful response.
     * getIdsFromServer and getCelebrityContentById read it, so they only see the tag answered
     * last.
     */
    private List<CelebrityContent> aboutContents = new ArrayList<>();
    /**
     * Language code for queries and folder paths. Only downloadArchives sets it, so download and
     * unpackData use whatever value the last downloadArchives call left, which is null before the
     * first call.
     */
    private String language;
    private static DownloadArchiveHelper instance = null;

    private DownloadArchiveHelper() {
    }

    /**
     * Creates the shared instance on the first call, so all state above lives in that one object.
     */
    public static DownloadArchiveHelper getInstance() {
        return (instance == null) ? (instance = new DownloadArchiveHelper()) : instance;
    }

    /**
     * Stores the language, then starts one asynchronous download per tag in list order; it returns
     * before any server reply arrives.
     */
    public void downloadArchives(Context context, List<String> tags, String language) {
        this.language = language;
        for (String tag : tags) {
            download(context, tag);
        }
    }

    /**
     * Seeds storage from bundled zips. For each tag, every file in assets
     * archive/<language>/<lowercased tag>/ is unpacked into bsideme/<app>/<language>/<lowercased
     * tag>/<index>/, with languages taken from the asset folder names rather than the language
     * field.
     */
    public void unpackArchives(Context context, List<String> tags) {
        for (String contentTag : tags) {
            String contentType = contentTag.toLowerCase();
            String appName = context.getString(ModuleResourceBugFix.getResourceId(context, "app_name", "string"));
            String assetsPath = "archive";
            AssetManager manager = context.getAssets();
            String[] languages = null;
            String[] files = null;
            try {
                languages = manager.list(assetsPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            for (String language : languages) {
                try {
                    files = manager.list(assetsPath + "/" + language + "/" + contentType);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < files.length; i++) {
                    String filePath = files[i];
                    String fileToUnpackPath = assetsPath + "/" + language + "/" + contentType + "/" + filePath;
                    // The folder name is the file's position i in the asset listing, so the third
                    // zip lands in folder 2; i is also passed on as the weight.
                    String bsidemePath = Environment.getExternalStorageDirectory() + "/bsideme/" + appName + "/" + language + "/" + contentType + "/" + i + "/";
                    unpackSingleFile(fileToUnpackPath, context, bsidemePath, contentType, language, i);

                }
            }
        }
    }

    /**
     * Unzips one bundled asset only when its target folder is missing, so an existing folder,
     * whether seeded or downloaded, is never overwritten. When the unzip callback runs, whether or
     * not it succeeded, the weight is saved under PREF_TIME_<type><weight><language>weight. For
     * example, type news, weight 2 and language en give the key PREF_TIME_news2enweight with value
     * 2.
     */
    private void unpackSingleFile(String fileToUnpackPath, final Context context, String bsidemePath, final String contentType, final String language, final int weight) {
        final File bsidemeDir = new File(bsidemePath);
        InputStream is = null;
        if (!bsidemeDir.exists()) {
            try {
                is = context.getAssets().open(fileToUnpackPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If the asset can't be opened the error is only printed and nothing is unpacked.
            if (is != null) {
                Log.d("UNZIP_ASSETS", "UNZIP FROM ASSETS STARTED");
                ZipManager.unZipFromAssets(context, bsidemePath, is, new ZipManager.UnZipFromStorageCompleted() {
                    @Override
                    public void unZipFromStorageCompleted(Boolean success) {
                        setLastModifiedTimeToPref(context, contentType, weight, language);
                    }
                });
            }
        }
    }

    /**
     * Clears pending deletions, then queries the offline server for this tag in the current
     * language. The reply arrives in the callback, which replaces aboutContents and runs
     * unpackData for the same tag.
     */
    public void download(Context context, String tag) {
        itemsToDelete.clear();
        Map<String, Object> queryParameters = RequestParametersHelper.setQueryParamsGetCelebrityContentOffline(
                context.getString(ModuleResourceBugFix.getResourceId(context, "app_id", "string")),
                language, tag, null, count, true, true
        );
        OfflineServer.loadListOfCelebrityContent(context, AccountsHelper.getUSER(context), queryParameters, false, new Server.LoadListOfCelebritiesContentCompleted() {
            @Override
            public void loadListOfCelebritiesContentCompleted(CelebrityContentWithContext celebrityContentWithContext) {
                // No reply (an expired session or an unreadable answer) or a null context in the
                // response is treated as "no data", and nothing local is changed.
                if (celebrityContentWithContext != null && celebrityContentWithContext.getContext() != null) {
                    aboutContents.clear();
                    aboutContents.addAll(celebrityContentWithContext.getCelebrityContentList());
                    unpackData(context, tag);
                }
            }
        });
    }

    /**
     * Builds the live folder path for the tag, such as bsideme/MyApp/en/news/ under external
     * storage, and compares the local folders there with the server list.
     */
    public void unpackData(Context context, String contentName) {
        String appName = context.getString(
                ModuleResourceBugFix.getResourceId(context, "app_name", "string")
        );
        String path = Environment.getExternalStorageDirectory() + "/bsideme/" + appName + "/" + language + "/" + contentName + "/";
        checkDirs(path, context, contentName, appName, language);
    }


    /**
     * Downloads one archive from a given URI into bsideme/<app>/<content>-tmp/<folder>/, unzips it
     * there and moves the result over bsideme/<app>/<content>/<folder>/. Unlike the other
     * overload, its paths carry no language.
     */
    public void downloadAndUnpackArchive(final Context context, final String contentName, final String archiveUri, final String appName, final String language, final String folderName) {
        final String archivePath = "/bsideme/" + appName + "/" + contentName + "/" + folderName + "/";
        final String tempArchivePath = "/bsideme/" + appName + "/" + contentName + "-tmp/" + folderName + "/";
        // Takes the text after the last slash, so .../files/pack.zip gives pack.zip; with no
        // slash, lastIndexOf returns -1, the start index becomes 0 and the whole URI is used.
        final String archiveName = archiveUri.substring(archiveUri.lastIndexOf("/") + 1);
        Server.downloadArchive(context, archiveUri, tempArchivePath + "/", archiveName, new Server.ArchiveDownloaded() {
            @Override
            public void archiveDownloaded(String archive, File file) {
                final String pathToSave = Environment.getExternalStorageDirectory() + tempArchivePath + "/";
                final String pathToDelete = Environment.getExternalStorageDirectory() + archivePath + "/";
                ZipManager.unZipFromStorage(context, pathToSave, archiveName, new ZipManager.UnZipFromStorageCompleted() {
                    @Override
                    public void unZipFromStorageCompleted(Boolean success) {
                        // A failed unzip keeps the live folder and is retried like a failed download.
                        if (!Boolean.TRUE.equals(success)) {
                            archiveCancelled(archive);
                            return;
                        }
                        File newDirectory = new File(pathToSave);
                        Log.d("UNZIP", "DELETE OLD DIRECTORY" + pathToDelete);
                        File fileToDelete = new File(pathToDelete);
                        // The live folder is emptied but kept, then the unzipped temp folder is
                        // renamed onto it.
                        if (fileToDelete.exists()) {
                            cleanDirectory(fileToDelete);
                        }
                        Log.d("UNZIP", "RENAME DIRECTORY" + tempArchivePath);
                        if (!fileToDelete.exists()) {
                            fileToDelete.mkdirs();
                        }
                        boolean renamed = newDirectory.renameTo(fileToDelete);
                        Log.d("RENAMED", renamed + "");

                        newDirectory.renameTo(fileToDelete);
                        removeDirectories(itemsToDelete);
                    }
                });
                Log.d("ARCHIVE_DOWNLOAD", "Archive downloaded successfully");
            }

            @Override
            public void archiveCancelled(String archive) {
                // Resetting PREF_TIME_<content> to 0 lets a later timestamp comparison see the
                // server as newer.
                PreferenceHelper.saveToPref(context, "PREF_TIME_" + contentName, 0L);
                Log.d("ARCHIVE_DOWNLOAD", "Failed to download archive with path = " + archive);
            }
        });
    }

    /**
     * Fetches the first offline archive of one content item and uses the item's id as the folder
     * name in both the live and the -temp tree. For example, id 12 downloads into
     * .../news-temp/12/ and ends up in .../news/12/. The item needs at least one offline entry,
     * which shouldUpdateData has already read.
     */
    public void downloadAndUnpackArchive(final Context context, final String contentName, final CelebrityContent celebrityContent, final String appName, final String language) {
        final String archiveUri = celebrityContent.getOfflineContentArrayList().get(0).getArchiveUri();
        final String idPath = celebrityContent.getOfflineContentArrayList().get(0).getId();
        final String archivePath = "/bsideme/" + appName + "/" + language + "/" + contentName + "/";
        final String tempArchivePath = "/bsideme/" + appName + "/" + language + "/" + contentName + "-temp/";
        final String archiveName = archiveUri.substring(archiveUri.lastIndexOf("/") + 1);
        File storageDirectory = Environment.getExternalStorageDirectory();
        // Rejects an id that would resolve outside either tree, such as one with ../ segments,
        // before anything is written. The item is skipped with only a log line, and the timestamp
        // that shouldUpdateData saved stays in place.
        if (!isInsideDirectory(new File(storageDirectory, archivePath), new File(storageDirectory, archivePath + idPath))
                || !isInsideDirectory(new File(storageDirectory, tempArchivePath), new File(storageDirectory, tempArchivePath + idPath))) {
            Log.d("ARCHIVE_DOWNLOAD", "Invalid content id = " + idPath);
            return;
        }
        Server.downloadArchive(context, archiveUri, tempArchivePath + idPath + "/", archiveName, new Server.ArchiveDownloaded() {
            @Override
            public void archiveDownloaded(String archive, File file) {
                final String pathToSave = Environment.getExternalStorageDirectory() + tempArchivePath + idPath + "/";
                final String pathToDelete = Environment.getExternalStorageDirectory() + archivePath + idPath + "/";
                ZipManager.unZipFromStorage(context, pathToSave, archiveName, new ZipManager.UnZipFromStorageCompleted() {
                    @Override
                    public void unZipFromStorageCompleted(Boolean success) {
                        // A failed unzip keeps the live folder and is retried like a failed download.
                        if (!Boolean.TRUE.equals(success)) {
                            archiveCancelled(archive);
                            return;
                        }
                        File newDirectory = new File(pathToSave);
                        Log.d("UNZIP", "DELETE OLD DIRECTORY" + pathToDelete);
                        File fileToDelete = new File(pathToDelete);
                        // An existing live folder is emptied rather than removed, and mkdirs
                        // covers the first download of this id. The temp folder is then renamed
                        // onto it, and the rename result is only logged.
                        if (fileToDelete.exists()) {
                            cleanDirectory(fileToDelete);
                        }
                        Log.d("UNZIP", "RENAME DIRECTORY" + tempArchivePath);
                        if (!fileToDelete.exists()) {
                            fileToDelete.mkdirs();
                        }
                        boolean renamed = newDirectory.renameTo(fileToDelete);
                        Log.d("RENAMED", renamed + "");

                        newDirectory.renameTo(fileToDelete);
                        // Queued stale folders are deleted again once the swap is done; deleting a
                        // folder that is already gone does nothing.
                        removeDirectories(itemsToDelete);
                    }
                });
                Log.d("ARCHIVE_DOWNLOAD", "Archive downloaded successfully");
            }

            @Override
            public void archiveCancelled(String archive) {
                // Resets this item's stored timestamp to 0, under the same content, id and
                // language key that shouldUpdateData reads, so the next check treats the server
                // time as newer and downloads again.
                PreferenceHelper.saveToPref(context, "PREF_TIME_" + contentName + idPath + language, 0L);
                Log.d("ARCHIVE_DOWNLOAD", "Failed to download archive with path = " + archive);
            }
        });
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The trailing separator stops
     * a sibling such as news2 from passing as inside news. For example, base .../news/ with target
     * .../news/12 gives true, and target .../news/../x gives false. Any error while resolving the
     * paths counts as outside.
     */
    private boolean isInsideDirectory(File baseDirectory, File target) {
        try {
            String basePath = baseDirectory.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the asset index as the weight, under a key built like the weight key in
     * shouldUpdateData with the index in place of the id.
     */
    private void setLastModifiedTimeToPref(Context context, String contentName, int weight, String language) {
        PreferenceHelper.saveToPref(context, "PREF_TIME_" + contentName + weight + language + "weight", weight);
    }

    /**
     * Compares the first offline entry's timestamp with the one stored under
     * PREF_TIME_<content><id><language>, which defaults to -1 so an item never seen before counts
     * as older. When the server is newer, the new timestamp and the item's weight are saved before
     * any download starts. For example, stored 100 and server 150 saves 150 and returns true,
     * while stored 150 returns false.
     */
    private boolean shouldUpdateData(CelebrityContent celebrityContent, Context context, String contentName, String appName, String language) {
        Log.d("ARCHIVE_DOWNLOAD", "CHECK if should update current data = ");
        String id = celebrityContent.getOfflineContentArrayList().get(0).getId();
        long currentTimestamp = PreferenceHelper.getFromPrefLong(context, "PREF_TIME_" + contentName + id + language, -1L);
        if (celebrityContent.getOfflineContentArrayList() != null && !celebrityContent.getOfflineContentArrayList().isEmpty()) {
            long serverTimestamp = celebrityContent.getOfflineContentArrayList().get(0).getTimestamp();
            if (currentTimestamp < serverTimestamp) {
                PreferenceHelper.saveToPref(context, "PREF_TIME_" + contentName + id + language, serverTimestamp);
                PreferenceHelper.saveToPref(context, "PREF_TIME_" + contentName + id + language + "weight", celebrityContent.getWeight());
                return true;
            }
        }
        return false;
    }


    /**
     * Deletes a folder with its contents; a failure is printed and otherwise ignored.
     */
    private void removeDirectory(File toDetele) {
        try {
            org.apache.commons.io.FileUtils.deleteDirectory(toDetele);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file or folder tree, does nothing when it is missing and suppresses every error.
     */
    private void removeDirectoryIfExists(File toDetele) {
        org.apache.commons.io.FileUtils.deleteQuietly(toDetele);
    }

    /**
     * Empties a folder but keeps the folder itself; an IOException is only printed, and callers
     * check that the folder exists first.
     */
    private void cleanDirectory(File toClean) {
        try {
            org.apache.commons.io.FileUtils.cleanDirectory(toClean);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the names of the immediate subfolders, which serve as content ids. A missing or
     * unreadable folder yields an empty set, because listFiles then returns null.
     */
    private HashSet<String> getIds(final String directory) {
        Log.d("ARCHIVE_DOWNLOAD", "GET IDS FROM CURRENT DIR = " + directory);
        File contentDirectory = new File(directory);
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.getPath().equals(directory);
            }
        };
        File[] files = contentDirectory.listFiles(fileFilter);
        HashSet<String> dirNames = new HashSet<>();
        if (files != null) {
            for (File file : files) {
                dirNames.add(file.getName());
            }
        }
        return dirNames;
    }

    /**
     * Works out which ids to fetch and which folders to drop. toCheck ends up as exactly the
     * server ids, since the intersection is a subset of them, and complement then strips those
     * from currentIds, leaving the local ids the server lacks. For example, local {1,2,3} and
     * server {2,4} give toCheck {2,4}, queue folders 1 and 3 for deletion and check 2 and 4 for
     * updates.
     */
    private void checkDirs(String path, Context context, String contentName, String appName, String language) {
        Log.d("ARCHIVE_DOWNLOAD", "CHECK DIRECTORIES WITH PATH = " + path);
        HashSet<String> currentIds = getIds(path);
        HashSet<String> idsFromServer = getIdsFromServer();

        HashSet<String> toCheck = intersection(currentIds, idsFromServer);
        toCheck.addAll(idsFromServer);
        // With no server ids nothing is queued, so an empty list keeps every local folder.
        if (!toCheck.isEmpty()) {
            HashSet<String> toDeleteSet = complement(toCheck, currentIds);
            itemsToDelete.put(contentName, addPathToSet(toDeleteSet, path));
        }
        downloadSetItems(toCheck, context, contentName, appName, language);
        // Ids the server no longer lists go now too, not only after a later download.
        removeDirectories(itemsToDelete);
    }

    /**
     * Collects the id of the first offline entry of each item in the latest list; duplicate ids
     * collapse in the set.
     */
    private HashSet<String> getIdsFromServer() {
        HashSet<String> serverIds = new HashSet<>();
        for (CelebrityContent celebrityContent : aboutContents) {
            // An item without an archive has no local folder to keep.
            if (celebrityContent.getOfflineContentArrayList().isEmpty()) continue;
            String id = celebrityContent.getOfflineContentArrayList().get(0).getId();
            serverIds.add(id);
        }
        return serverIds;
    }

    private HashSet<String> intersection(HashSet<String> a, HashSet<String> b) {
        HashSet<String> result = new HashSet<>(a);
        result.retainAll(b);
        return result;
    }

    /**
     * Removes every element of smallSet from bigSet and returns that same modified bigSet; no new
     * set is built.
     */
    private HashSet<String> complement(HashSet<String> smallSet, HashSet<String> bigSet) {
        for (String item : smallSet) {
            if (bigSet.contains(item)) {
                bigSet.remove(item);
            }
        }
        return bigSet;
    }

    /**
     * Builds full folder paths by plain concatenation, so path must already end with a separator;
     * .../news/ and 3 give .../news/3.
     */
    private List<String> addPathToSet(HashSet<String> set, String path) {
        List<String> result = new ArrayList<>();
        for (String item : set) {
            result.add(path + item);
        }
        return result;
    }

    /**
     * Deletes every queued folder. Entries stay in the map, so repeated calls retry the same paths
     * and missing ones are ignored.
     */
    private void removeDirectories(HashMap<String, List<String>> toRemove) {
        for (String key : toRemove.keySet()) {
            for (String directoryToRemove : toRemove.get(key)) {
                removeDirectoryIfExists(new File(directoryToRemove));
            }
        }
    }

    /**
     * Linear search that returns the first item whose first offline entry has this id, or null;
     * items without offline entries are skipped.
     */
    public CelebrityContent getCelebrityContentById(String id) {
        for (CelebrityContent content : aboutContents) {
            if (content.getOfflineContentArrayList() != null && !content.getOfflineContentArrayList().isEmpty() && id.equals(content.getOfflineContentArrayList().get(0).getId())) {
                return content;
            }
        }
        return null;
    }

    /**
     * Updates only the ids found in aboutContents whose server timestamp is newer; each download
     * starts asynchronously and is not awaited.
     */
    private void downloadSetItems(HashSet<String> items, Context context, String contentName, String appName, String language) {
        for (String toCheckItem : items) {
            CelebrityContent celebrityContent = getCelebrityContentById(toCheckItem);
            if (celebrityContent != null) {
                if (shouldUpdateData(celebrityContent, context, contentName, appName, language)) {
                    downloadAndUnpackArchive(context, contentName, celebrityContent, appName, language);
                }
            }
        }
    }
}
