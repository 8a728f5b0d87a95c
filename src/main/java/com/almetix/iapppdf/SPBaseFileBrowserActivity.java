/*
 * Lets the user pick a PDF or OFD document, either from a "recent" list or by browsing local
 * storage, and opens it in SPReaderViewActivity. onCreate inflates the layout, builds both list
 * views and adds them as tabs of the layout's TabHost. Building the lists also stores their
 * adapters in fields, which later callbacks use. onPostCreate then points the local list at the
 * external storage root, and onResume refills the recent list from SPViewerPreferences. Clicking a
 * directory descends into it, while clicking a file or a recent entry goes through showDocument.
 */
package com.almetix.iapppdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.sydanor.pdf.core.SPJNIInitializer;

import java.io.File;
import java.io.FileFilter;

public class SPBaseFileBrowserActivity extends Activity {
    private static final String TAG = SPBaseFileBrowserActivity.class.getSimpleName();
    private static final String CURRENT_DIRECTORY_KEY = "currentDirectory";
    private SPBrowserAdapter browserAdapter;
    private SPRecentAdapter recentAdapter;

    private SPViewerPreferences viewerPreferences;

    static {
        // Runs once when the class is loaded, so the native library is loaded before any instance
        // of the activity exists.
        SPJNIInitializer.load();
    }

    /**
     * Shared handler for the local file list: a directory replaces the current listing, anything
     * else is opened as a file URI.
     */
    private final AdapterView.OnItemClickListener fileClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast holds because this listener is only attached in createFileListView, whose
            // list is backed by SPBrowserAdapter.
            File file = ((SPBrowserAdapter) parent.getAdapter()).getItem(position);
            if (file.isDirectory()) {
                openDirectory(file);
            } else {
                showDocument(Uri.fromFile(file));
            }
        }
    };



    private TabHost createTabHost() {
        ListView fileListView = createFileListView();
        final ListView recentListView = createRecentListView();

        final int padding = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);

        TabHost tabHost = new TabHost(this, null);
        tabHost.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        TabWidget tabWidget = new TabWidget(this);
        tabWidget.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tabWidget.setId(android.R.id.tabs);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        frameLayout.setId(android.R.id.tabcontent);
        frameLayout.setPadding(padding, padding, padding, padding);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        linearLayout.setPadding(padding, padding, padding, padding);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        linearLayout.addView(tabWidget);
        linearLayout.addView(frameLayout);

        tabHost.addView(linearLayout);
        tabHost.setup();

        tabHost.addTab(tabHost.newTabSpec("recent").setIndicator("recent").setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return recentListView;
            }
        }));

        tabHost.addTab(tabHost.newTabSpec("local").setIndicator("local").setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return fileListView;
            }
        }));

        return tabHost;
    }

    /**
     * Updates the adapter's listing and shows the absolute path as the window title;
     * browserAdapter must already exist, so this only works after createFileListView has run.
     */
    private void openDirectory(File directory) {
        browserAdapter.setCurrentDirectory(directory);
        getWindow().setTitle(directory.getAbsolutePath());
    }

    /**
     * Also assigns browserAdapter as a side effect; each call replaces the field with a fresh
     * adapter, so the field tracks the most recently built list.
     */
    private ListView createFileListView() {
        ListView listView = new ListView(this);
        listView.setAdapter(browserAdapter = new SPBrowserAdapter(this, mFilter));
        listView.setOnItemClickListener(fileClickListener);
        listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        return listView;
    }

    /**
     * Likewise assigns recentAdapter, which onResume later fills with URIs.
     */
    private ListView createRecentListView() {
        ListView listView = new ListView(this);
        listView.setAdapter(recentAdapter = new SPRecentAdapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Recent entries are already URIs, so they go straight to showDocument without a
                // File conversion.
                showDocument(((SPRecentAdapter) parent.getAdapter()).getItem(position));
            }
        });
        listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return listView;
    }


    /**
     * The suffix match is case-sensitive on exactly the lower- and upper-case forms: "a.pdf" and
     * "a.PDF" pass, "a.Pdf" fails unless it is a directory.
     */
    public FileFilter createFileFilter() {
        return new FileFilter() {

            @Override
            public boolean accept(File pathname) {

                if (pathname.getName().endsWith(".pdf")
                        || pathname.getName().endsWith(".PDF")
                        || pathname.getName().endsWith(".ofd")
                        || pathname.getName().endsWith(".OFD")
                        )
                    return true;

                // Directories pass whatever their name is, so the user can navigate into them.
                return pathname.isDirectory();

            }
        };
    }


    /**
     * Initialized during construction, before onCreate, so createFileListView can hand it to the
     * adapter.
     */
    protected final FileFilter mFilter = createFileFilter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Layout, id and string resources are looked up by name at runtime through SPResource
        // rather than through generated R constants.
        setContentView(SPResource.getIdByName(this.getApplicationContext(), "layout", "sp_file_browser"));
        // Must be created here because onResume reads the recent list from it.
        viewerPreferences = new SPViewerPreferences(this);
        ListView flileListView = createFileListView();
        ListView RecentListView = createRecentListView();


        TabHost host = (TabHost) findViewById(SPResource.getIdByName(this.getApplicationContext(), "id", "browserTabHost"));
        // A TabHost obtained with findViewById needs setup() before addTab, or adding tabs fails.
        host.setup();
        // The localized strings act as both tag and label; the recent tab is added first, so it is
        // the one shown initially.
        String recentString = getResources().getString(SPResource.getIdByName(this.getApplicationContext(), "string", "recent"));
        String localString = getResources().getString(SPResource.getIdByName(this.getApplicationContext(), "string", "local"));
        // Final copies let the anonymous content factories below capture the lists.
        final ListView finalFlileListView = flileListView;
        final ListView finalRecentListView = RecentListView;
        host.addTab(host.newTabSpec(recentString).setIndicator(recentString).setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return finalRecentListView;
            }
        }));

        host.addTab(host.newTabSpec(localString).setIndicator(localString).setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {

                return finalFlileListView;
            }
        }));

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate, so browserAdapter is set; the external storage root is
        // used only if it exists.
        File file = new File(Environment.getExternalStorageDirectory().getPath());
        if (file.exists()) {
            openDirectory(file);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshed on every resume, so documents opened in the reader show up when the user comes
        // back.
        recentAdapter.setUris(viewerPreferences.getRecent());
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the absolute path of the directory currently listed under CURRENT_DIRECTORY_KEY.
        savedInstanceState.putString(CURRENT_DIRECTORY_KEY, browserAdapter.getCurrentDirectory().getAbsolutePath());
    }


    /**
     * The explicit class routes the ACTION_VIEW intent to this app's reader instead of letting the
     * system choose, with the document URI as the intent's data.
     */
    protected void showDocument(Uri document)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW,document);
        intent.setClass(this, SPReaderViewActivity.class);
        startActivity(intent);
    }

}
