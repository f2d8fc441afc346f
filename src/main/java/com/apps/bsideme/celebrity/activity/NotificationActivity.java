/*
 * Displays a locally stored event page, chosen by the event_uid extra of the launching intent, in
 * a WebView, with a close button that opens SplashActivity. onCreate looks up the views and then
 * calls showNotification once.
 */
package com.apps.bsideme.celebrity.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.apps.bsideme.clientmodule.activity.SplashActivity;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;

import java.io.File;
import java.io.IOException;

public class NotificationActivity extends Activity {

    private WebView wWebView;
    private ImageButton btnClose;
    private Intent notification = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ModuleResourceBugFix.getResourceId(this, "fragment_html_simple", "layout"));

        wWebView = (WebView) findViewById(ModuleResourceBugFix.getResourceId(this, "wv_html_content", "id"));
        btnClose = (ImageButton) findViewById(ModuleResourceBugFix.getResourceId(this, "btn_close", "id"));
        notification = getIntent();


        showNotification();

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds <external storage>/bsideme/<app_id>/events/<event_uid>/index.html and loads it only
     * if the file exists and lies inside the events folder. The intent is dropped afterwards, so a
     * second call only logs.
     */
    private void showNotification(){

        if (notification!=null){
            Bundle extras = new Bundle();
            extras = notification.getExtras();
            String path = extras.getString("event_uid");
            String eventsDir = Environment.getExternalStorageDirectory() + "/bsideme/" + getString(ModuleResourceBugFix.getResourceId(this, "app_id", "string")) + "/events/";
            String pathToFind = eventsDir + path + "/index.html";
            if (wWebView!=null && pathToFind!=null && !pathToFind.isEmpty()){
                File f = new File(pathToFind);
                if (f.exists() && isInsideFolder(f, new File(eventsDir)))
                    wWebView.loadUrl("file:///" + pathToFind);
            }

            if (btnClose!=null){
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent main = new Intent(NotificationActivity.this,SplashActivity.class);
                        startActivity(main);
                    }
                });
            }
            notification = null;
        }else
            Log.d("notification","Intent is NULL");


    }

    /**
     * Compares canonical paths, so ../ segments and symbolic links are resolved first; for
     * example, event_uid ../other resolves outside events and is refused. The appended separator
     * stops a sibling folder such as events2 from matching the events prefix. Any IOException
     * counts as outside.
     */
    private boolean isInsideFolder(File file, File folder) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
