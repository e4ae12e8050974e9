/*
 * Shows the favorites history in a RecyclerView and lets the user open entries, unfavorite one
 * entry or clear them all, and export them to a CSV document. onCreate runs context setup, view
 * binding, adapter setup and listener wiring in that order, because each step uses fields that the
 * step before it set. Nine parallel lists are loaded from a favorites HistoryStore, with one entry
 * per index. They stay aligned because they are always reloaded, removed from or cleared together.
 * Export moves through checkPermissionAndExport, the document picker and onActivityResult, all
 * keyed by request code 234, and exportStream is the state that decides which step comes next.
 */
package com.syderix.qrcode.scanner.reader.pro.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import scan.engine.core.shared.common.base.data.prefs.AppPrefs;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class FavoritesActivity extends AppCompatActivity {
    private ImageView blackForeground;
    private TextView noResultView;
    private RecyclerView recyclerView;
    private HistoryAdapter historyAdapter;
    /**
     * These are parallel lists: index i of each one describes the same entry, newest first after
     * reloadLists. Five of them are passed to the adapter, and this class only changes them in
     * place and never reassigns them.
     */
    private ArrayList<String> ids;
    private ArrayList<String> formats;
    private ArrayList<String> results;
    private ArrayList<String> titles;
    private ArrayList<String> dateTimes;
    private ArrayList<String> colors;
    private ArrayList<String> storedFlags;
    private ArrayList<String> favorites;
    private ArrayList<String> imagePaths;

    private Context context;
    private Activity activity;

    private HistoryStore historyStore;
    Toolbar toolbar;
    private ImageView deleteAllButton;
    private ImageView exportButton;
    /**
     * Non-null only from the moment the picked document is opened until the end of the export
     * attempt. exportHistory uses null to decide whether it must ask for a target first.
     */
    private OutputStream exportStream = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContext();
        initViews();
        setUpAdapter();
        setUpListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            //when back arrow of toolbar is pressed finish activity
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void initContext() {
        activity = this;
        context = getApplicationContext();
        // This store reads only the favorites list. The scanned and created histories are opened
        // separately, only when entries are unfavorited.
        historyStore = new HistoryStore(context, HistoryStore.HistoryType.FAVORITES_HISTORY);
    }

    private void initViews() {
        // The theme is set before setContentView, because the layout is inflated with whichever
        // theme is active at that point.
        if (AppPrefs.getInstance(getApplicationContext()).getBoolean("dark", false)) {
            setTheme(R.style.DarkTheme);
        }
        setContentView(R.layout.activity_favorites);
        toolbar  = findViewById(R.id.toolbar_favorite);
        recyclerView = findViewById(R.id.recycler_view);
        noResultView = findViewById(R.id.noResultView);
        deleteAllButton = findViewById(R.id.deleteAll_favorite_btn);
        exportButton = findViewById(R.id.export_favorite_btn);
        blackForeground = findViewById(R.id.blackForeground);
    }

    private void setUpAdapter() {
        ids = new ArrayList<String>();
        formats = new ArrayList<String>();
        results = new ArrayList<String>();
        titles = new ArrayList<String>();
        dateTimes = new ArrayList<String>();
        colors = new ArrayList<String>();
        storedFlags = new ArrayList<String>();
        favorites = new ArrayList<String>();
        imagePaths = new ArrayList<String>();

        // The last argument, false, is passed through to HistoryAdapter unchanged. ids, colors,
        // storedFlags and imagePaths stay in this class and are read by position when an item is
        // clicked.
        historyAdapter = new HistoryAdapter(this.context, this.activity, formats, results, titles, dateTimes, favorites, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(historyAdapter);
        // reloadLists fills the lists the adapter already holds, and updateVisibility then
        // notifies the adapter.
        reloadLists();
        updateVisibility();
    }

    // Reloads all lists from the favorites store, newest first
    private void reloadLists() {
        // Clearing first means a reload replaces the content instead of adding duplicates.
        ids.clear();
        formats.clear();
        results.clear();
        titles.clear();
        dateTimes.clear();
        colors.clear();
        storedFlags.clear();
        favorites.clear();
        imagePaths.clear();

        ids.addAll(historyStore.getIds());
        formats.addAll(historyStore.getFormats());
        results.addAll(historyStore.getResults());
        titles.addAll(historyStore.getTitles());
        dateTimes.addAll(historyStore.getDateTimes());
        colors.addAll(historyStore.getColors());
        storedFlags.addAll(historyStore.getStoredFlags());
        favorites.addAll(historyStore.getFavorites());
        imagePaths.addAll(historyStore.getImagePaths());

        // Each list is reversed on its own, so alignment by index holds only if the store returns
        // all nine lists in the same order and length. For example, stored order A, B, C becomes
        // C, B, A in every list.
        Collections.reverse(ids);
        Collections.reverse(formats);
        Collections.reverse(results);
        Collections.reverse(titles);
        Collections.reverse(dateTimes);
        Collections.reverse(colors);
        Collections.reverse(storedFlags);
        Collections.reverse(favorites);
        Collections.reverse(imagePaths);

        // Logs each list's size under its own tag, and all nine counts are expected to match.
        Log.d("1ARRRR0"+ "f", String.valueOf(ids.size()));
        Log.d("1ARRRR"+ "T"+"f", String.valueOf(formats.size()));
        Log.d("1ARRRR1"+ "f", String.valueOf(results.size()));
        Log.d("1ARRRR2"+ "f", String.valueOf(titles.size()));
        Log.d("1ARRRR3"+ "f", String.valueOf(dateTimes.size()));
        Log.d("1ARRRR4"+ "f", String.valueOf(colors.size()));
        Log.d("1ARRRR5"+ "f", String.valueOf(storedFlags.size()));
        Log.d("1ARRRR6"+ "f", String.valueOf(favorites.size()));
        Log.d("1ARRRR7"+ "f", String.valueOf(imagePaths.size()));
    }

    private void setUpListeners() {
        historyAdapter.setListener(new HistoryAdapter.ItemActionListener() {
            @Override
            public void onItemClick(int position) {
                // Every value is read at the same position, so position must be a current index
                // into the reversed lists.
                String id = ids.get(position);
                String result = results.get(position);
                String imagePath = imagePaths.get(position);
                String storedFlag = storedFlags.get(position);
                String color = colors.get(position);
                String format = formats.get(position);
                ResultNavigator.getInstance().openResult(activity, id, format, result, imagePath, storedFlag, color);
            }

            @Override
            public void onItemLongClick(int position) {
            }

            @Override
            public void onDelete(int position) {

            }

            @Override
            public void onStarToggled(int position, boolean isFav) {
                // Tapping the star does not toggle anything here. The entry is removed only after
                // the user confirms, and isFav is not used.
                DialogHelper.showConfirmDialog(activity, null, getString(R.string.delete_message_favorite), getString(R.string.yes), getString(R.string.no), true, new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        deleteItem(position);
                    }
                });
            }

            @Override
            public void onEdit(String text, int position) {

            }
        });

        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user must confirm first, and then deleteAll drops every favorite and clears
                // its flag in the other histories.
                DialogHelper.showConfirmDialog(activity, null, getString(R.string.delete_message_all_favorite), getString(R.string.yes), getString(R.string.no), true, new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        deleteAll();
                    }
                });
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Export starts with a confirmation. checkPermissionAndExport then either asks for
                // permission or goes on to exportHistory.
                DialogHelper.showConfirmDialog(activity, null,
                        getString(R.string.save_message_all),
                        getString(R.string.yes), getString(R.string.no), true,
                        new DialogHelper.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                checkPermissionAndExport();
                            }
                        });
            }
        });
        // The toolbar's navigation icon finishes the activity directly, in addition to the home
        // item handled in onOptionsItemSelected.
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    @SuppressLint("RestrictedApi")
    private void updateVisibility() {
        // Emptiness is judged from results alone. blackForeground is hidden when the list is empty
        // but is not made visible otherwise.
        if (results.isEmpty()) {
            noResultView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
            blackForeground.setVisibility(View.GONE);
        } else {
            noResultView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            deleteAllButton.setVisibility(View.VISIBLE);
            exportButton.setVisibility(View.VISIBLE);
        }
        // The adapter is notified on every call, so any change to the lists must be followed by
        // this method.
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 234 is the request code that exportHistory uses for the document picker.
        if (requestCode == 234) {
            if (resultCode == RESULT_OK) {
                try {
                    // Opening the chosen document's stream and then calling
                    // checkPermissionAndExport again makes the second pass reach the writing
                    // branch of exportHistory. If opening throws, including when data is null, the
                    // stream stays null and nothing is written.
                    exportStream = context.getContentResolver().openOutputStream(data.getData());
                    checkPermissionAndExport();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The same code, 234, is reused for the permission request. Only the write-storage entry
        // is acted on: the export is retried when it is granted, and a toast is shown when it is
        // denied.
        if (requestCode == 234) {
            for (int i = 0; i < permissions.length; ++i) {
                final String name = permissions[i];
                final int result = grantResults[i];
                if (name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        checkPermissionAndExport();
                    } else {
                        AppUtils.showToast(context, getString(R.string.permission_not_granted));
                    }
                }
            }
        }
    }

    private void checkPermissionAndExport() {
        // Without the permission, a request is made and export resumes in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 234);
        } else {
            exportHistory();
        }
    }

    // First call asks the user for a target document; once a stream is open, writes the CSV to it
    private void exportHistory() {
        // A null stream means there is no target yet. The picker opens with favorites_history.csv
        // as the suggested name, and the result comes back in onActivityResult.
        if (exportStream == null) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_TITLE, "favorites_history" + ".csv");
            startActivityForResult(intent, 234);
        } else {
            StringBuilder csvContent = new StringBuilder();
            // Copies are reversed back to the store's order, so the CSV lists entries in that
            // order while the on-screen lists stay newest first.
            ArrayList<String> currentTitles = new ArrayList<>(titles);
            ArrayList<String> currentResults = new ArrayList<>(results);
            ArrayList<String> currentDateTimes = new ArrayList<>(dateTimes);
            Collections.reverse(currentTitles);
            Collections.reverse(currentResults);
            Collections.reverse(currentDateTimes);
            try {
                for (int i = 0; i < currentTitles.size(); i++) {
                    // The part before the first space becomes the date and the next part becomes
                    // the time. A value with no space throws, and the catch below treats that as a
                    // failed export.
                    String date = currentDateTimes.get(i).split(" ")[0];
                    String time = currentDateTimes.get(i).split(" ")[1];
                    // Double quotes become single quotes so that each value can be wrapped in
                    // quotes without escaping. A title equal to the literal "empty" is replaced
                    // with the parsed display text of the result.
                    String title = currentTitles.get(i).replaceAll("\"", "'");
                    if (title.equals("empty")) {
                        title = AppUtils.formatText(AppUtils.parseResult(currentResults.get(i), activity).getDisplayText().replaceAll("\"", "'")).toString();
                    }
                    // The result column uses the parsed and formatted display text, not the raw
                    // stored string.
                    String result = AppUtils.formatText(AppUtils.parseResult(currentResults.get(i), activity).getDisplayText().replaceAll("\"", "'")).toString();
                    csvContent.append("\"" + date + "\",");
                    csvContent.append("\"" + time + "\",");
                    csvContent.append("\"" + title + "\",");
                    csvContent.append("\"" + result + "\"");
                    csvContent.append("\n");
                }
                // trim drops the newline after the last row before the header line is added in
                // front. With no entries, the file holds only the header.
                csvContent = new StringBuilder(("date,time,title,result" + "\n") + new StringBuilder(csvContent.toString().trim()));
                // getBytes uses the platform's default charset.
                exportStream.write(csvContent.toString().getBytes());
                exportStream.close();
                // Dropping the stream after a success makes the next export ask for a new
                // document.
                exportStream = null;
                AppUtils.showToast(context, getString(R.string.successfully));
            } catch (Exception e) {
                AppUtils.showToast(context, getString(R.string.error_unknown));
                // A failed export also closes and drops the stream, so the next one asks again.
                try {
                    exportStream.close();
                } catch (Exception ignored) {
                }
                exportStream = null;
            }
        }
    }

    /**
     * An entry is removed from the favorites store by its id, and its favorite flag is cleared
     * in the scanned and created histories. The same index is then removed from every list to keep
     * them aligned.
     */
    private void deleteItem(int position) {
        String id = ids.get(position);
        historyStore.deleteItem(id);
        // New store instances are opened just for this update and are not kept as fields.
        new HistoryStore(context, HistoryStore.HistoryType.SCANNED_HISTORY).setFavorite(id, "false");
        new HistoryStore(context, HistoryStore.HistoryType.CREATED_HISTORY).setFavorite(id, "false");
        ids.remove(position);
        formats.remove(position);
        results.remove(position);
        titles.remove(position);
        dateTimes.remove(position);
        colors.remove(position);
        storedFlags.remove(position);
        favorites.remove(position);
        imagePaths.remove(position);
        // The adapter is notified only after all nine removals, once the lists have equal lengths
        // again.
        updateVisibility();
    }

    private void deleteAll() {
        HistoryStore scannedHistoryStore = new HistoryStore(context, HistoryStore.HistoryType.SCANNED_HISTORY);
        HistoryStore createdHistoryStore = new HistoryStore(context, HistoryStore.HistoryType.CREATED_HISTORY);
        // Clearing the favorites store does not touch the in-memory ids, which the next two calls
        // still need.
        historyStore.deleteAll();
        // This has to run before ids.clear(), because it reads the ids being unfavorited.
        scannedHistoryStore.updateFavorites(ids, "false");
        createdHistoryStore.updateFavorites(ids, "false");
        // The lists are emptied in place, so updateVisibility then shows the no-result view and
        // hides the buttons.
        ids.clear();
        formats.clear();
        results.clear();
        titles.clear();
        dateTimes.clear();
        colors.clear();
        storedFlags.clear();
        favorites.clear();
        imagePaths.clear();
        updateVisibility();
    }
}
