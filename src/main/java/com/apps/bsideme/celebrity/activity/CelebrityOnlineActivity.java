/*
 * Connects the celebrity screen's buttons to HTML content, which comes either from the server or
 * from index.html files unpacked under external storage. Each click listener reads its button's
 * view tag. The online path hands only that tag to a new HtmlFragment. The offline paths call
 * loadLocalHtml to fill the shared pages list in stored-weight order, then either pass those paths
 * to an HtmlFragment or read every file into CelebrityContent objects for a fragment the caller
 * supplies. Tags registered through addTag or addTags are unpacked and then downloaded each time
 * the activity resumes.
 */
package com.apps.bsideme.celebrity.activity;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.apps.bsideme.celebrity.fragments.HtmlFragment;
import com.apps.bsideme.celebrity.widgets.CustomSquareButton;
import com.apps.bsideme.celebrity.widgets.CustomSquareImageView;
import com.apps.bsideme.clientmodule.helpers.DownloadArchiveHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.model.CelebrityContent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CelebrityOnlineActivity extends CelebrityActivity {

    private List<CelebrityContent> aboutContents = new ArrayList<>();

    /**
     * Absolute paths of the local index.html files for the most recent tag. loadLocalHtml rebuilds
     * this list and openFragment and getLocalListData read it, so loadLocalHtml must run first.
     */
    private ArrayList<String> pages = new ArrayList<>();
    /**
     * Each tag is its own key, so a tag registered twice keeps one entry and onResume handles it
     * once.
     */
    Map<String, String> tags = new HashMap<>();

    /**
     * The three section buttons all use the one-argument form, which passes offline as false, so
     * they always load from the server.
     */
    @Override
    public void setAboutClickListener(CustomSquareButton btn) {
        setHtmlClickListener(btn);
    }

    @Override
    public void setCareerClickListener(CustomSquareButton btn) {
        setHtmlClickListener(btn);
    }

    @Override
    public void setPrivateClickListener(CustomSquareButton btn) {
        setHtmlClickListener(btn);
    }

    /**
     * The fragment gets only the content type, under PREF_HTML_CONTENT_TYPE, and no file list.
     */
    private void loadHtmlFromServer(String tag) {

        Bundle bundle = new Bundle();
        bundle.putString("PREF_HTML_CONTENT_TYPE", tag);

        openHtmlFragment(bundle, tag);

    }

    /**
     * Searches <external storage>/bsideme/<app_name>/<language>/<tag>/ recursively for index.html
     * files, then sorts them by a weight stored in preferences. The id in the preference key is
     * the first folder below the tag folder: for .../about/12/img/index.html the id is 12 and the
     * key is PREF_TIME_about12<language>weight.
     */
    private void loadLocalHtml(String tag) {
        aboutContents.clear();
        pages.clear();

        String appName = getString(ModuleResourceBugFix.getResourceId(this, "app_name", "string"));
        String pathToFind = Environment.getExternalStorageDirectory() + "/bsideme/" + appName + "/" + getDeviceLanguage()+"/" + tag + "/";
        File filePathToFind = new File(pathToFind);
        findHtml(filePathToFind, "index.html", pages);

        // TreeMap keeps the weights ascending. For example, pages found with weights 5, 0, 5 end
        // up as the weight-0 page followed by the two weight-5 pages in the order they were found.
        Map<Integer, ArrayList<String>> map = new TreeMap<>();

        for (String path : pages) {
            String relativePath = path.substring(pathToFind.length());
            String id = relativePath.substring(0, relativePath.indexOf("/"));

            // Pages with no stored weight all get 0; pages that share a weight keep the order
            // they were found in.
            Integer weight = PreferenceHelper.getFromPrefInt(this, "PREF_TIME_" + tag + id + getDeviceLanguage() + "weight", 0);

            if (!map.containsKey(weight)) map.put(weight, new ArrayList<String>());
            map.get(weight).add(path);
        }

        pages = new ArrayList<>();
        for (ArrayList<String> samePaths : map.values()) pages.addAll(samePaths);

    }

    private void openFragment(String tag) {
        Bundle bundle = new Bundle();

        if(pages!=null) {
            bundle.putStringArrayList("LIST_PREF_LOCAL_HTML_FILE", pages);

            openHtmlFragment(bundle, tag);
        }
    }

    /**
     * Reloads pages for the tag and reads each file whole into the html field of a new
     * CelebrityContent, keeping the weight order; no other field is set.
     */
    private ArrayList<CelebrityContent>getLocalListData(String tag){

        loadLocalHtml(tag);

        String text;
        ArrayList<CelebrityContent> htmlFiles = new ArrayList<CelebrityContent>();
        for (String htmlFile : pages) {
            text = getFileContentInString(new File(htmlFile));
            CelebrityContent celebrityContent = new CelebrityContent();
            celebrityContent.setHtml(text);
            htmlFiles.add(celebrityContent);
        }

        return htmlFiles;
    }

    /**
     *Gets all file content in string
     * @param input file to read
     * @return String content
     */

    private String getFileContentInString(File input) {
        // Lines are re-joined with '\n', so a file that ends without a newline gains one. text is
        // created before the file is opened, so a missing or unreadable file gives an empty
        // string, or whatever was read before the error, and never null.
        BufferedReader br = null;
        StringBuilder text = null;

        try {
            String line;
            text = new StringBuilder();
            br = new BufferedReader(new FileReader(input));

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();

            text.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return text.toString();
    }

    /**
     * Serializes the list to JSON under LIST_LOCAL_HTML. If the fragment already has non-empty
     * arguments, that bundle is cleared and refilled in place, leaving LIST_LOCAL_HTML as its only
     * key; otherwise a new bundle is attached.
     */
    private void loadLocalListData(ArrayList<CelebrityContent> htmlFiles, Fragment fragment, String tag) {


        if (fragment.getArguments()!=null && !fragment.getArguments().isEmpty()){
            fragment.getArguments().clear();
            fragment.getArguments().putString("LIST_LOCAL_HTML", CelebrityContent.toJson(htmlFiles).toString());
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("LIST_LOCAL_HTML", CelebrityContent.toJson(htmlFiles).toString());

            fragment.setArguments(bundle);
        }

        addFragment(fragment, tag);

    }

    /**
     * Each call builds a new HtmlFragment labelled with the tag; a null bundle leaves it without
     * arguments.
     */
    public void openHtmlFragment(Bundle bundle, String tagName) {

        HtmlFragment htmlFragment = new HtmlFragment();
        htmlFragment.setViewTag(tagName);
        if (bundle != null) {
            htmlFragment.setArguments(bundle);
        }

        addFragment(htmlFragment, tagName);
    }

    public void setHtmlClickListener(CustomSquareButton btn){
        setHtmlClickListener(btn,false);
    }
    public void setHtmlClickListener(CustomSquareImageView btn){
        setHtmlClickListener(btn,false);
    }

    /**
     * The tag is read once, here, and captured by the listener, so changing the button's tag later
     * does not change what it opens. In offline mode, every click rescans local storage before
     * opening the fragment.
     */
    public void setHtmlClickListener(CustomSquareButton btn, final boolean offline) {

        final String tag = btn.getTag().toString();

        if (tag != null) {
            if(btn.getMenu()!=null){
                addMenuItem(btn, btn.getMenu());
            }

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    if (offline) {
                        loadLocalHtml(tag);
                        openFragment(tag);
                    } else {
                        loadHtmlFromServer(tag);
                    }
                }
            });
        }
    }

    /**
     * Every click rescans and rereads the local files for the tag, then hands the fresh list to
     * the same fragment instance.
     */
    public void setListHtmlClickListener(CustomSquareButton btn, final Fragment fragment) {

        final String tag = btn.getTag().toString();

        if (tag != null) {
            if(btn.getMenu()!=null){
                addMenuItem(btn, btn.getMenu());
            }

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    ArrayList<CelebrityContent> htmls = getLocalListData(tag);
                    loadLocalListData(htmls, fragment, tag);
                }
            });
        }
    }

    public void setHtmlClickListener(CustomSquareImageView btn, final boolean offline) {

        final String tag = btn.getTag().toString();

        if (tag != null) {
            if(btn.getMenu()!=null){
                addMenuItem(btn, btn.getMenu());
            }

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    if (offline) {
                        loadLocalHtml(tag);
                        openFragment(tag);
                    } else {
                        loadHtmlFromServer(tag);
                    }
                }
            });
        }
    }

    /**
     * Depth-first search: each file named exactly name is added, and each subdirectory is searched
     * in turn. listFiles returns null for a path that is not a readable directory, so a missing
     * folder adds nothing. Order within a folder is whatever listFiles returns.
     */
    private void findHtml(File dir, String name, ArrayList<String> arrayToFillIn) {
        File[] list = dir.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    if (fileName.equals(name)) {
                        arrayToFillIn.add(file.getPath());
                    }

                } else {
                    findHtml(file, name, arrayToFillIn);
                }
            }
        }

    }
    public void addTag(String tag){
        tags.put(tag,tag);
    }
    public void addTags(List<String> tags){
        for(String tag: tags){
            this.tags.put(tag,tag);
        }
    }
    /**
     * Runs on every resume: all registered tags are first passed to unpackArchives, then to
     * downloadArchives together with the device language.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.tags.size() != 0){
            List<String> tags = new ArrayList<>(this.tags.values());
            DownloadArchiveHelper.getInstance().unpackArchives(this, tags);

            DownloadArchiveHelper.getInstance().downloadArchives(this, tags, getDeviceLanguage());
        }
    }
}
