/*
 * Shows a searchable list of the app's saved history entries, with one tab for scanned codes and
 * one for created codes, and lets the user open, retitle, star, delete or export them. Each entry
 * is spread across nine parallel string lists that share one index. reloadLists refills them from
 * the current HistoryStore, and the search listener narrows them in place. The adapter holds five
 * of these lists by reference, so every change ends in updateEmptyState, which toggles the empty
 * view and notifies the adapter. Starring and deleting also update a separate favorites
 * HistoryStore, keyed by the same entry ids.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syderix.qrcode.scanner.reader.pro.utility.AppUtils;
import com.syderix.qrcode.scanner.reader.pro.utility.DialogHelper;
import com.syderix.qrcode.scanner.reader.pro.utility.ResultNavigator;
import com.logic.qrcode.barcode.reader.pro.R;

import app.adapter.HistoryAdapter;
import app.barcode.qr.scanner.reader.pro.data.history.HistoryStore;
import app.barcode.qr.scanner.reader.pro.data.history.HistoryStore.HistoryType;
import scan.engine.core.shared.common.base.data.prefs.AppPrefs;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The screen assumes onCreate has run its four setup steps in order before any listener fires,
 * because those listeners read the lists, stores and views that the steps create.
 */
public class HistoryActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private TextView noResultView;
    private TextView scannedButton;
    private TextView createdButton;
    private CardView scannedButtonBorder;
    private CardView createdButtonBorder;
    private ImageView deleteAllButton;
    private ImageView exportButton;
    SearchView searchView;
    ConstraintLayout searchLayout;

    /**
     * Both tab stores are built once in initHistories and kept for the life of the activity;
     * switching tabs only repoints currentHistory at one of them.
     */
    private HistoryStore scannedHistory;
    private HistoryStore createdHistory;
    /**
     * Every reload, delete, title change and favorite change goes to this store, so it decides
     * which tab the lists describe.
     */
    private HistoryStore currentHistory;
    private HistoryAdapter adapter;

    private Activity activity;
    private Context context;
    /**
     * 0 means the scanned tab and 1 the created tab; exportCsv reads it only to pick the suggested
     * file name.
     */
    private int tabIndex = 0;
    /**
     * Parallel lists: index i of each list describes the same entry, so any insert, remove or
     * filter must touch all nine together to keep them aligned.
     */
    private ArrayList<String> ids, formats, results, titles, dateTimes, colors, storedFlags, favorites, imagePaths;
    /**
     * This is null until the user has picked a target document, and exportCsv uses that to decide
     * whether to ask for a file or to write one.
     */
    private OutputStream outputStream = null;

    // --------------------------------------------------------------
    // Lifecycle
    // --------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initHistories must come first because it sets activity, context and currentHistory,
        // which setupAdapter and reloadLists need.
        initHistories();
        // Views are bound before setupAdapter, which attaches the adapter to recyclerView.
        bindViews();
        setupAdapter();
        // Listeners are attached last because they call into the adapter created by setupAdapter.
        setupListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 234 is shared with the permission request; here it marks the document
        // picker started by exportCsv.
        if (requestCode == 234 && resultCode == RESULT_OK) {
            try {
                // Keeping the opened stream makes the next exportCsv call take its write branch
                // instead of asking for a file again.
                outputStream = context.getContentResolver().openOutputStream(data.getData());
                // Permission is checked again before writing, so exportCsv runs only once write
                // access is granted.
                checkStoragePermission();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // --------------------------------------------------------------
    // Toolbar
    // --------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // --------------------------------------------------------------
    // Permissions
    // --------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the WRITE_EXTERNAL_STORAGE entry is acted on; other permissions in the same result
        // are skipped.
        if (requestCode == 234) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        // With permission now granted, this call goes straight on to exportCsv,
                        // which either asks for a file or writes to the stream already opened.
                        checkStoragePermission();
                    } else {
                        AppUtils.showToast(context, getString(R.string.permission_not_granted));
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------
    // Init & Bind
    // --------------------------------------------------------------

    private void initHistories() {
        activity = this;
        // The application context is kept for resources, stores and toasts, while dialogs and
        // navigation use activity.
        context = this.getApplicationContext();

        scannedHistory = new HistoryStore(context, HistoryType.SCANNED_HISTORY);
        createdHistory = new HistoryStore(context, HistoryType.CREATED_HISTORY);
        // The scanned tab is the default, matching tabIndex 0.
        currentHistory = scannedHistory;
    }

    private void bindViews() {
        // The theme is set before setContentView so that the inflated layout picks up the dark
        // style.
        if (AppPrefs.getInstance(getApplicationContext()).getBoolean("dark", false))
            setTheme(R.style.DarkTheme);

        setContentView(R.layout.activity_history);

        toolbar = findViewById(R.id.toolbar_history);
        recyclerView = findViewById(R.id.recycler_view);
        noResultView = findViewById(R.id.noResultView);

        scannedButton = findViewById(R.id.scanned_res_btn);
        createdButton = findViewById(R.id.created_res_btn);

        scannedButtonBorder = findViewById(R.id.scanned_btn_border);
        createdButtonBorder = findViewById(R.id.created_btn_border);

        deleteAllButton = findViewById(R.id.deleteAll_btn);
        exportButton = findViewById(R.id.export_btn);
        searchView = findViewById(R.id.searchView);
        searchLayout = findViewById(R.id.searchLayout);
    }

    // --------------------------------------------------------------
    // UI State
    // --------------------------------------------------------------

   @SuppressLint("RestrictedApi")
   private void updateEmptyState() {
        // The check uses results, the list the adapter shows, so it reflects a search filter as
        // well as an empty store.
        if (results.isEmpty()) {
            noResultView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
            // The search bar is hidden only when there is no query; a search that matches nothing
            // keeps it visible so the user can change the text.
            if (searchView.getQuery().length() == 0) {
                searchLayout.setVisibility(View.GONE);
            }
        } else {
            noResultView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            exportButton.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.VISIBLE);
        }
        // Every path that changes the shared lists ends here, so the adapter is redrawn even when
        // visibility does not change.
        adapter.notifyDataSetChanged();
    }

    // --------------------------------------------------------------
    // Data Logic
    // --------------------------------------------------------------

    private void reloadLists() {

        // The lists are cleared and refilled in place, never reassigned, because the adapter was
        // built with references to formats, results, titles, dateTimes and favorites. A new list
        // object would leave the adapter showing stale data.
        if(ids.size()>0)            ids.clear();
        // Each list is cleared before the refill so that the store's current contents replace the
        // old ones instead of being added after them.
        if(formats.size()>0)        formats.clear();
        if(results.size()>0)        results.clear();
        if(titles.size()>0)         titles.clear();
        if(dateTimes.size()>0)      dateTimes.clear();
        if(colors.size()>0)         colors.clear();
        if(storedFlags.size()>0)    storedFlags.clear();
        if(favorites.size()>0)      favorites.clear();
        if(imagePaths.size()>0)     imagePaths.clear();

        // Each store getter supplies one field for every entry in the same order, so equal
        // positions across the nine calls stay aligned.
        ids.addAll(currentHistory.getIds());
        formats.addAll(currentHistory.getFormats());
        results.addAll(currentHistory.getResults());
        titles.addAll(currentHistory.getTitles());
        dateTimes.addAll(currentHistory.getDateTimes());
        colors.addAll(currentHistory.getColors());
        storedFlags.addAll(currentHistory.getStoredFlags());
        favorites.addAll(currentHistory.getFavorites());
        imagePaths.addAll(currentHistory.getImagePaths());

        // Newest entries first
        Collections.reverse(ids);
        Collections.reverse(formats);
        Collections.reverse(results);
        Collections.reverse(titles);
        Collections.reverse(dateTimes);
        Collections.reverse(colors);
        Collections.reverse(storedFlags);
        Collections.reverse(favorites);
        Collections.reverse(imagePaths);

        // Each list's size is logged under its own tag; all nine counts should be equal while the
        // lists stay aligned.
        Log.d("1ARRRR0",String.valueOf(ids.size()));
        Log.d("1ARRRRT",String.valueOf(formats.size()));
        Log.d("1ARRRR1",String.valueOf(results.size()));
        Log.d("1ARRRR2",String.valueOf(titles.size()));
        Log.d("1ARRRR3",String.valueOf(dateTimes.size()));
        Log.d("1ARRRR4",String.valueOf(colors.size()));
        Log.d("1ARRRR5",String.valueOf(storedFlags.size()));
        Log.d("1ARRRR6",String.valueOf(favorites.size()));
        Log.d("1ARRRR7",String.valueOf(imagePaths.size()));
    }

    // A position of -5 removes all entries of the current store from the favorites, also those
    // that a search filter hides
    private void saveFavorite(int position, boolean starred) {
        // A new store object of the favorites type is created on each call instead of being kept
        // in a field.
        HistoryStore favoritesHistoryStore = new HistoryStore(context, HistoryType.FAVORITES_HISTORY);

        if (starred) {
            // A starred copy of the entry is added with the favorite field fixed to "true",
            // keeping the same id so it can be found again when unstarred or deleted.
            favoritesHistoryStore.addItem(
                    ids.get(position),
                    formats.get(position),
                    results.get(position),
                    titles.get(position),
                    dateTimes.get(position),
                    colors.get(position),
                    storedFlags.get(position),
                    "true",
                    imagePaths.get(position)
            );
        } else {
            if (position == -5) {
                // All ids are taken from the store itself, not from the possibly filtered ids
                // list, so this clears every entry of the tab.
                favoritesHistoryStore.deleteItems(currentHistory.getIds());
            } else {
                // An unstar removes the favorites copy by id, leaving other entries untouched.
                favoritesHistoryStore.deleteItem(ids.get(position));
            }
        }
    }

    private void checkStoragePermission() {
        // Without the permission, the request is made and the flow resumes in
        // onRequestPermissionsResult under the same code 234.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 234);
        } else {
            exportCsv();
        }
    }

    private void deleteItem(int position) {
        // This must run before the removes below, because saveFavorite reads ids at this
        // position.
        saveFavorite(position, false);
        // Store entries are addressed by their id, not by position.
        currentHistory.deleteItem(ids.get(position));

        // The row's data is removed from all nine lists at one index, so every list shrinks by one
        // and stays aligned.
        ids.remove(position);
        formats.remove(position);
        results.remove(position);
        titles.remove(position);
        dateTimes.remove(position);
        colors.remove(position);
        storedFlags.remove(position);
        favorites.remove(position);
        imagePaths.remove(position);

        // The lists were changed in place, so this refresh is enough for the adapter to drop the
        // row.
        updateEmptyState();
    }

    private void deleteAll() {
        // Favorites are removed first, while the store still holds the entries to delete.
        saveAllFavorites();
        // The store is emptied only after saveAllFavorites has read its ids.
        currentHistory.deleteAll();

        // Clearing the lists directly avoids a reload from the store, which is now empty anyway.
        ids.clear();
        formats.clear();
        results.clear();
        titles.clear();
        dateTimes.clear();
        colors.clear();
        storedFlags.clear();
        favorites.clear();
        imagePaths.clear();

        updateEmptyState();
    }

    private void saveAllFavorites() {
        // Position -5 with starred false takes the delete-all branch of saveFavorite, so no list
        // index is read.
        saveFavorite(-5, false);
    }

    // First call asks for a target document, the second one writes the CSV into it
    private void exportCsv() {
        // In the first call the stream is null, so the document picker is started;
        // onActivityResult then opens the stream and leads back here.
        if (outputStream == null) {
            // A tabIndex of 1 suggests "created_history.csv"; any other value suggests
            // "scanned_history.csv".
            final String defaultName = (tabIndex == 1) ? "created_history" : "scanned_history";

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_TITLE, defaultName + ".csv");
            startActivityForResult(intent, 234);
        } else {
            // The rows are written from copies so that the reversals below do not change the lists
            // the adapter shows.
            StringBuilder csvSB = new StringBuilder();
            ArrayList<String> tempTitles = new ArrayList<>(titles);
            ArrayList<String> tempResults = new ArrayList<>(results);
            ArrayList<String> tempDateTimes = new ArrayList<>(dateTimes);

            // The lists hold newest entries first, so reversing the copies writes the CSV oldest
            // first, in store order.
            Collections.reverse(tempTitles);
            Collections.reverse(tempResults);
            Collections.reverse(tempDateTimes);
            int i = 0;

            try {
                while (i < tempTitles.size()) {
                    // The stored date-time is split on spaces: a value "D T" gives D in the date
                    // column and T in the time column, and a value with no space throws into the
                    // catch below.
                    String date = tempDateTimes.get(i).split(" ")[0];
                    String time = tempDateTimes.get(i).split(" ")[1];
                    // Double quotes inside a field are turned into single quotes, because each
                    // field is wrapped in double quotes and an inner one would end it early.
                    String title = tempTitles.get(i).replaceAll("\"", "'");

                    // An entry whose title is the text "empty" gets the parsed display text of its
                    // result as its title, so the title column holds readable text.
                    if (title.equals("empty")) {
                        title = AppUtils.formatText(AppUtils.parseResult(tempResults.get(i), activity).getDisplayText().replaceAll("\"", "'")).toString();
                    }

                    // The result column holds the parsed display text, not the raw stored result.
                    String content = AppUtils.formatText(AppUtils.parseResult(tempResults.get(i), activity).getDisplayText()
                            .replaceAll("\"", "'")).toString();
                    // Each row is four quoted fields in header order followed by a newline, for
                    // example "D","T","Title","text".
                    csvSB.append("\"" + date + "\",\"" + time + "\",\"" + title + "\",\"" + content + "\"\n");
                    i++;
                }

                String csvHeader = "date,time,title,result\n";
                // The trim removes the newline after the last row, so the file does not end with a
                // blank line.
                csvSB = new StringBuilder(csvSB.toString().trim());
                csvHeader += csvSB;
                // The CSV text is written in one call using the platform's default charset from
                // getBytes.
                outputStream.write(csvHeader.getBytes());
                outputStream.close();
                // The stream is cleared after a successful write, so the next export opens the
                // picker again.
                outputStream = null;
                AppUtils.showToast(context, getString(R.string.successfully));
            } catch (Exception e) {
                AppUtils.showToast(context, getString(R.string.error_unknown));
                // A failed export also closes and drops the stream, so the next one asks again.
                try {
                    outputStream.close();
                } catch (Exception ignored) {
                }
                outputStream = null;
            }
        }
    }

    // --------------------------------------------------------------
    // UI Helpers
    // --------------------------------------------------------------

    private int getUnselectedColor() {
        // Unselected tab borders use grey, or its dark variant when the "dark" preference is set,
        // matching the theme chosen in bindViews.
        int color = context.getResources().getColor(R.color.grey);
        if (AppPrefs.getInstance(context).getBoolean("dark", false)) {
            color = context.getResources().getColor(R.color.grey_DARK);
        }
        return color;
    }

    private int getSelectedColor() {
        // Selected tab borders use the settings color, or its dark variant under the same "dark"
        // preference.
        int color = context.getResources().getColor(R.color.color_for_settings);
        if (AppPrefs.getInstance(context).getBoolean("dark", false)) {
            color = context.getResources().getColor(R.color.color_for_settings_DARK);
        }
        return color;
    }

    // --------------------------------------------------------------
    // Adapter & Listeners
    // --------------------------------------------------------------

    private void setupAdapter() {
        // These lists are created once and only ever cleared and refilled afterwards, because the
        // adapter keeps references to them.
        ids = new ArrayList<>();
        formats = new ArrayList<>();
        results = new ArrayList<>();
        titles = new ArrayList<>();
        dateTimes = new ArrayList<>();
        colors = new ArrayList<>();
        storedFlags = new ArrayList<>();
        favorites = new ArrayList<>();
        imagePaths = new ArrayList<>();

        // Only formats, results, titles, dateTimes and favorites reach the adapter; ids, colors,
        // storedFlags and imagePaths stay here for the click, edit and delete handlers.
        adapter = new HistoryAdapter(context, activity, formats, results, titles, dateTimes, favorites, true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // The initial fill uses currentHistory, which initHistories set to the scanned store.
        reloadLists();
        updateEmptyState();
    }

    private void setupListeners() {
        // Positions passed to these callbacks index the lists as shown, which may be filtered, so
        // each handler reads ids at that position instead of using the position as a store index.
        adapter.setListener(new HistoryAdapter.ItemActionListener() {
            @Override
            public void onItemClick(int position) {
                String id = ids.get(position);
                String result = results.get(position);
                String imagePath = imagePaths.get(position);
                String stored = storedFlags.get(position);
                String color = colors.get(position);
                String format = formats.get(position);
                // All fields of the entry are handed to the navigator, so the result screen needs
                // no further read from the store.
                ResultNavigator.getInstance().openResult(activity, id, format, result, imagePath, stored, color);
            }

            @Override
            public void onItemLongClick(int position) {
            }

            @Override
            public void onEdit(String title, int position) {
                try {
                    // The edit field starts with the current title so the user can change it
                    // rather than retype it.
                    final EditText input = new EditText(activity);
                    input.setText(title);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.change_title);
                    builder.setView(input);

                    builder.setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newTitle = input.getText().toString();
                            // An empty input is stored as a single space, so the saved title is
                            // never an empty string.
                            if (newTitle.isEmpty()) newTitle = " ";

                            // The id is read at the position so the store change targets this
                            // entry even while the list is filtered.
                            String id = ids.get(position);
                            titles.set(position, newTitle);
                            currentHistory.setTitle(id, newTitle);

                            // Only a starred entry has a copy in the favorites store, so only then
                            // is that copy's title updated too.
                            if (favorites.get(position).equals("true")) {
                                HistoryStore favHistory = new HistoryStore(context, HistoryType.FAVORITES_HISTORY);
                                favHistory.setTitle(id, newTitle);
                            }
                            updateEmptyState();
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                } catch (Exception e) {
                    AppUtils.showToast(context, getString(R.string.error_restart_app));
                }
            }

            @Override
            public void onStarToggled(int position, boolean isFav) {
                // isFav is the state before the tap, so the new state is its inverse.
                boolean newFav = !isFav;
                String id = ids.get(position);

                // The list is updated first so the star redraws at once, and the store is updated
                // after it so the change survives a reload.
                favorites.set(position, String.valueOf(newFav));
                currentHistory.setFavorite(id, String.valueOf(newFav));

                // Starring copies the entry into the favorites store; unstarring removes its copy
                // there by id.
                saveFavorite(position, newFav);
                updateEmptyState();
            }

            @Override
            public void onDelete(int position) {
                // The delete runs only after the user confirms in the dialog.
                DialogHelper.showConfirmDialog(
                        activity,
                        null,
                        getString(R.string.delete_message_item),
                        getString(R.string.yes),
                        getString(R.string.no),
                        true,
                        new DialogHelper.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                // The position is the one captured when the dialog opened, so it
                                // must still point at the same row when confirmed.
                                deleteItem(position);
                            }
                        }
                );
            }
        });

        scannedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanned tab border gets the selected color and the created one the
                // unselected color, mirroring the created handler below.
                scannedButtonBorder.setCardBackgroundColor(getSelectedColor());
                createdButtonBorder.setCardBackgroundColor(getUnselectedColor());
                tabIndex = 0;
                currentHistory = scannedHistory;
                searchView.clearFocus();
                // The query is emptied before the reload so that updateEmptyState treats the new
                // tab as unfiltered.
                searchView.setQuery("", false);
                reloadLists();
                Log.d("EEE3_arraylist",String.valueOf(results.size()));
                Log.d("EEE3_arrayIsStoreImag",String.valueOf(storedFlags.size()));
                Log.d("EEE3_arrayImageDataList",String.valueOf(imagePaths.size()));
                updateEmptyState();
            }
        });

        createdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scannedButtonBorder.setCardBackgroundColor(getUnselectedColor());
                createdButtonBorder.setCardBackgroundColor(getSelectedColor());
                tabIndex = 1;
                currentHistory = createdHistory;
                searchView.clearFocus();
                searchView.setQuery("", false);
               // Same steps as the scanned tab, with the stores and colors swapped and tabIndex
               // set to 1.
               reloadLists();
                Log.d("EEE3_arraylist",String.valueOf(results.size()));
                Log.d("EEE3_arrayIsStoreImag",String.valueOf(storedFlags.size()));
                Log.d("EEE3_arrayImageDataList",String.valueOf(imagePaths.size()));
                updateEmptyState();
            }
        });

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting all entries of the current tab is confirmed first, because deleteAll
                // also clears their favorites.
                DialogHelper.showConfirmDialog(
                        activity,
                        null,
                        getString(R.string.delete_message_all),
                        getString(R.string.yes),
                        getString(R.string.no),
                        true,
                        new DialogHelper.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                deleteAll();
                            }
                        }
                );
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showConfirmDialog(
                        activity,
                        null,
                        getString(R.string.save_message_all),
                        getString(R.string.yes),
                        getString(R.string.no),
                        true,
                        new DialogHelper.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                // Confirming starts the export through the permission check, which
                                // leads to the picker or the write in exportCsv.
                                checkStoragePermission();
                            }
                        }
                );
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // A blank query restores the full list of the current tab.
                if (query == null || query.trim().isEmpty()) {
                    reloadLists();
                    updateEmptyState();
                    return false;
                }

                // The lists are reloaded before filtering, so each keystroke filters the whole
                // store rather than the previous filtered result.
                reloadLists();
                // Only the query is lowercased here; titles and result text are lowercased below,
                // but date-times are compared as stored.
                query = query.toLowerCase();

                ArrayList<String> filterIds = new ArrayList<>();
                ArrayList<String> filterFormats = new ArrayList<>();
                ArrayList<String> filterResults = new ArrayList<>();
                ArrayList<String> filterTitles = new ArrayList<>();
                ArrayList<String> filterDateTimes = new ArrayList<>();
                ArrayList<String> filterColors = new ArrayList<>();
                ArrayList<String> filterStored = new ArrayList<>();
                ArrayList<String> filterFavorites = new ArrayList<>();
                ArrayList<String> filterImages = new ArrayList<>();
                int i = 0;

                // The loop ends only through the return inside, once i has passed the last entry.
                while (true) {
                    String rawResult;

                    // When every entry has been checked, the shared lists are replaced in place
                    // with the matches, keeping the adapter's references valid.
                    if (i >= results.size()) {
                        ids.clear();
                        formats.clear();
                        results.clear();
                        titles.clear();
                         dateTimes.clear();
                        colors.clear();
                        storedFlags.clear();
                        favorites.clear();
                        imagePaths.clear();

                        // Matches were added in the order found, so the filtered lists stay newest
                        // first and aligned.
                        ids.addAll(filterIds);
                        formats.addAll(filterFormats);
                        results.addAll(filterResults);
                        titles.addAll(filterTitles);
                        dateTimes.addAll(filterDateTimes);
                        colors.addAll(filterColors);
                        storedFlags.addAll(filterStored);
                        favorites.addAll(filterFavorites);
                        imagePaths.addAll(filterImages);

                        // An empty match set shows the empty view while the search bar stays,
                        // because the query is not empty.
                        updateEmptyState();
                        return true;
                    }

                    String idVal = ids.get(i);
                    String formatVal = formats.get(i);
                    String resultVal = results.get(i);
                    String titleVal = titles.get(i);
                    String dateTimeVal = dateTimes.get(i);
                    String colorVal = colors.get(i);
                    String storedVal = storedFlags.get(i);
                    String favVal = favorites.get(i);
                    String imgVal = imagePaths.get(i);

                    // A title of null, "" or "empty" counts as no title.
                    boolean hasTitle = (titleVal != null) && !titleVal.isEmpty() && !titleVal.equals("empty");
                    String titleText = hasTitle ? titleVal.toLowerCase() : "";

                    // Result text is parsed and searched only for untitled entries; a titled entry
                    // is matched by its title and date-time alone.
                    if (!hasTitle) {
                        rawResult = AppUtils.parseResult(resultVal, activity).getDisplayText();
                    } else {
                        rawResult = "";
                    }

                    // Both texts pass through AppUtils.formatText and are lowercased again after
                    // it, so the contains tests below compare lowercase text on both sides.
                    String titleClean = String.valueOf(AppUtils.formatText(titleText)).toLowerCase();
                    String resultClean = String.valueOf(AppUtils.formatText(rawResult)).toLowerCase();

                    // An entry matches if the query occurs in its display text, date-time or
                    // title; for example the query "ab" matches the title "Lab".
                    if (resultClean.contains(query) || dateTimeVal.contains(query) || titleClean.contains(query)) {
                        filterIds.add(idVal);
                        filterFormats.add(formatVal);
                        filterResults.add(resultVal);
                        filterTitles.add(titleVal);
                        filterDateTimes.add(dateTimeVal);
                        filterColors.add(colorVal);
                        filterStored.add(storedVal);
                        filterFavorites.add(favVal);
                        filterImages.add(imgVal);
                    }

                    i++;
                }
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });
        // The toolbar's navigation icon closes the screen, the same as the home item handled in
        // onOptionsItemSelected.
        toolbar.setNavigationOnClickListener(v -> finish());
    }
}
