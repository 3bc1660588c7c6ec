/*
 * Shows announcement templates stored as a JSON array in app preferences, lets the user search and
 * delete them, and returns a tapped one to the caller as the activity result. loadTemplates reads
 * the stored array into templates. filterTemplates builds filteredTemplates from it in reverse
 * order, keeping each entry's position in templates under "index", and the adapter draws
 * filteredTemplates. Every search change or deletion reruns filterTemplates and then
 * notifyDataSetChanged, in that order, because the adapter reads filteredTemplates directly.
 * Deletion goes by the stored index rather than the grid position, so it removes the right entry
 * even while a search hides or reorders items.
 */
package com.solravex.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravex.adminconsole.R;
import com.solravex.app.AppPrefs;
import com.solravex.app.TheApp;
import com.solravex.connector.SolraVexConnector;
import com.solravex.dialog.DialogUtils;
import com.solravex.text.TextHighlighter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementTemplatesActivity extends AppCompatActivity {

    /**
     * Set in onCreate; the delete handler and loadTemplates both read it, so neither may run
     * before onCreate.
     */
    private AppPrefs prefs;

    /**
     * templates is the full list as stored; filteredTemplates holds the copies shown in the grid,
     * newest first, each with an "index" pointing back into templates.
     */
    private JSONArray templates, filteredTemplates;
    private AnnouncementAdapter adapter = null;
    private GridView gridView = null;
    /**
     * Position in templates, not in the grid, of the item whose popup menu was opened last; the
     * item view's menu button sets it and the delete confirmation reads it.
     */
    private int selectedIndex;
    /**
     * Current search text, kept so a deletion can refilter with the same query and so getView can
     * highlight matches.
     */
    private String searchQuery = "";

    /**
     * Handles the item popup menu; only the delete entry is acted on, and only after the
     * confirmation dialog is accepted. Returning true marks every click as consumed.
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.mnuVehicleRegister_Delete:

                    DialogUtils.showConfirmDialog(AnnouncementTemplatesActivity.this, getString(R.string.DeleteConfirmation), new DialogInterface.OnClickListener() {
                        @SuppressWarnings("ConstantConditions")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Removes by the full-list index captured when the menu opened, then
                            // saves the whole array back under the same key that loadTemplates
                            // reads.
                            removeTemplate(selectedIndex);
                            String GAPN = prefs.load("pref_gapn", "");

                            prefs.save("pref_annoucement_templates" + GAPN, templates.toString());

                            // Reloading and refiltering makes filteredTemplates, and the "index"
                            // values inside it, match the shortened list; without this, the
                            // indexes of entries after the deleted one would be off by one.
                            loadTemplates();
                            filterTemplates(searchQuery);
                            adapter.notifyDataSetChanged();
                        }
                    });

                    break;
            }
            return true;
        }
    };


    /**
     * Grid adapter over filteredTemplates; it builds a fresh item view for every position and does
     * not reuse convertView.
     */
    private class AnnouncementAdapter extends BaseAdapter {

        public AnnouncementAdapter(Context context) {
            this.context = context;
            serverConfig = TheApp.getServerApi();

        }

        @Override
        public int getCount() {

            // Before the first filter run, filteredTemplates is null and the grid is empty.
            return (filteredTemplates == null ? 0 : filteredTemplates.length());
        }

        @Override
        public Object getItem(int i) {
            return 0;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            AnnouncementItemView view = new AnnouncementItemView(context, null);

            try {
                JSONObject joItem = filteredTemplates.getJSONObject(position);
                String title = joItem.getString("title");
                String url = "";
                if (joItem.has("url")){
                    url = joItem.getString("url");
                }
                // Body text joins url and message with a newline when both exist and the url is
                // non-empty: url "u" and message "m" give "u\nm". With no message the url alone is
                // shown, and with neither the text is empty.
                String message;
                if (joItem.has("message")) {
                    message = joItem.getString("message");
                    if (url.length() > 0) {
                        message = url + '\n' + message;
                    }
                } else {
                    message = url;
                }

                // Keeps the full-list index on the view so its menu button can hand it to the
                // delete handler.
                view.templateIndex = joItem.getInt("index");

                // Both lines are highlighted against the current search text.
                TextHighlighter.setBackgroundHighlightedText(view.titleView, title, searchQuery);
                TextHighlighter.setBackgroundHighlightedText(view.messageView, message, searchQuery);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }



        SolraVexConnector serverConfig;

        private Context context;

    }

    /**
     * One grid cell inflated from the item layout; its popup menu button copies templateIndex into
     * selectedIndex before showing the menu.
     */
    private class AnnouncementItemView extends LinearLayout {

        public AnnouncementItemView(Context context, AttributeSet attrs) {
            super(context, attrs);

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.list_item_announcement, this);

            titleView = (TextView) this.findViewById(R.id.txtTitle);
            messageView = (TextView) this.findViewById(R.id.txtMessage);
            menuButton = (ImageView) this.findViewById(R.id.btnPopupMenu);

            menuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedIndex = templateIndex;

                    PopupMenu popup = new PopupMenu(AnnouncementTemplatesActivity.this, menuButton);
                    Menu menu = popup.getMenu();
                    popup.getMenuInflater().inflate(R.menu.context_menu_announcement_template, menu);
                    popup.setOnMenuItemClickListener(menuItemClickListener);
                    popup.show();
                }
            });

        }

        TextView titleView, messageView;
        ImageView menuButton;

        int templateIndex;
    }

    /**
     * Reads the array stored under a key built from the "pref_gapn" preference. If the stored text
     * does not parse, the error is logged and templates keeps its previous value, which is null
     * before any successful load.
     */
    private void loadTemplates() {
        String GAPN = prefs.load("pref_gapn", "");
        String cacheJson = prefs.load("pref_annoucement_templates" + GAPN, "");

        try {
            templates = new JSONArray(cacheJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new array that skips the given full-list position. A position outside the range
     * removes nothing, and a null templates becomes an empty array.
     */
    private void removeTemplate(int position){
        JSONArray newTemplates = new JSONArray();

        if (templates != null) {

            for (int i = 0; i < templates.length(); i++) {
                if (i != position) {
                    try {
                        newTemplates.put(templates.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        templates = newTemplates;
    }

    /**
     * Walks templates backwards so the last stored template shows first; with three templates and
     * no query, the grid order is indexes 2, 1, 0. Each kept entry is a copy holding title, the
     * optional message and url, and "index" set to its position in templates. A non-empty needle
     * keeps an entry when TextHighlighter.containsAllWords matches its title, or else its message.
     * An entry whose reads throw JSONException is left out.
     */
    private void filterTemplates(String needle){

        // Cleared first, so with no templates the grid shows nothing instead of stale results.
        filteredTemplates = new JSONArray();

        if (templates == null || templates.length() == 0){
            return;
        }

        for (int i = templates.length() - 1; i >= 0; i--){
            try {
                JSONObject jsonObject = templates.getJSONObject(i);
                JSONObject newJsonObject = new JSONObject();

                newJsonObject.put("title", jsonObject.getString("title"));
                newJsonObject.put("index", i);

                if (jsonObject.has("message")){
                    newJsonObject.put("message", jsonObject.getString("message"));
                }

                if (jsonObject.has("url")){
                    newJsonObject.put("url", jsonObject.getString("url"));
                }

                if (needle.length() > 0){
                    if (TextHighlighter.containsAllWords(jsonObject.getString("title"), needle)){
                        filteredTemplates.put(newJsonObject);
                    }else if (TextHighlighter.containsAllWords(jsonObject.getString("message"), needle)){
                        filteredTemplates.put(newJsonObject);
                    }
                }else{
                    filteredTemplates.put(newJsonObject);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order matters: prefs must be set before loadTemplates, and the adapter is attached before
     * the data loads, so notifyDataSetChanged makes the grid pick up the first filtered list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_templates);

        prefs = TheApp.getPrefs();

        gridView = (GridView) findViewById(R.id.gridAnnouncements);
        adapter = new AnnouncementAdapter(getApplicationContext());
        try {
            gridView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadTemplates();
        filterTemplates(searchQuery);

        adapter.notifyDataSetChanged();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                try {
                    // The grid position indexes filteredTemplates, so the returned JSON is the
                    // filtered copy, including its "index" field.
                    JSONObject jo = filteredTemplates.getJSONObject(i);

                    Intent intent = new Intent();
                    intent.putExtra("extra_announcement_template", jo.toString());
                    setResult(RESULT_OK, intent);

                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });

    }

    /**
     * Wires the toolbar search view to queryTextListener, so every keystroke refilters the grid.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu_announcement_templates, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(queryTextListener);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Filters on every text change rather than on submit; returning false from both callbacks
     * leaves the SearchView's own handling in place.
     */
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String query) {

            // Stored before filtering so that getView highlights with the same text the list was
            // filtered by.
            searchQuery = query;
            filterTemplates(query);

            adapter.notifyDataSetChanged();

            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };
}
