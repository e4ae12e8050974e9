/*
 * Shows scan history rows in a RecyclerView from five parallel string lists indexed by row
 * position: format, content, title, date and a favorite flag stored as text. onCreateViewHolder
 * inflates a row, and the holder wires its buttons once, putting edit and delete in a popup and
 * the star either in that popup or in the row itself, depending on useStarButton. onBindViewHolder
 * parses each content string to pick an icon and a label, and sets the star image from the flag.
 * Clicks are passed to an ItemActionListener set through setListener, together with the holder's
 * current adapter position. Until a listener is set, taps do nothing except close the popup after
 * a star tap.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syderix.qrcode.scanner.reader.pro.utility.AppUtils;
import com.syderix.qrcode.scanner.reader.pro.utility.ParsedResult;
import com.logic.qrcode.barcode.reader.pro.R;

import java.util.ArrayList;

import app.data.constants.BarcodeConstants;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private ItemActionListener listener;
    private Activity activity;
    /**
     * formats, titles, dates and favorites must be at least as long as texts, since getItemCount
     * uses texts.size() and onBindViewHolder reads every list at the same position.
     */
    private ArrayList<String> formats;
    private ArrayList<String> texts;
    private ArrayList<String> titles;
    private ArrayList<String> dates;
    /**
     * Each entry goes through Boolean.parseBoolean, so only "true" in any letter case counts as a
     * favorite; null or any other text reads as false.
     */
    private ArrayList<String> favorites;
    /**
     * When true, the star sits in the popup and the row shows its menu button; when false, the
     * menu button is hidden and the row's own star is shown.
     */
    private boolean useStarButton;

    /**
     * context is not kept; activity supplies the inflater for the popups and the context passed to
     * AppUtils.parseResult.
     */
    public HistoryAdapter(Context context, Activity activity, ArrayList<String> formats, ArrayList<String> texts,
                          ArrayList<String> titles, ArrayList<String> dates, ArrayList<String> favorites, boolean useStarButton) {
        this.activity = activity;
        this.formats = formats;
        this.texts = texts;
        this.titles = titles;
        this.dates = dates;
        this.favorites = favorites;
        this.useStarButton = useStarButton;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return texts.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Positions come from getAdapterPosition, which is RecyclerView.NO_POSITION (-1) while the row
     * is being removed or is waiting for a layout pass.
     */
    public interface ItemActionListener {
        // handle delete button click
        void onDelete(int position);

        // handle edit button click
        void onEdit(String result, int position);

        // handle star button click
        void onStarToggled(int position, boolean favorite);

        // handle item click
        void onItemClick(int position);

        // handle item long click
        void onItemLongClick(int position);
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        private TextView resultText;
        private TextView dateText;
        private ImageView actionIcon;
        private ImageButton deleteButton;
        private ImageButton editButton;
        private ImageButton starButton;
        private ImageButton chooseButton;
        private LinearLayout itemLayout;

        public HistoryViewHolder(View v, int viewType) {
            super(v);
            resultText = v.findViewById(R.id.result);
            dateText = v.findViewById(R.id.date);
            chooseButton = v.findViewById(R.id.chooseButton);
            actionIcon = v.findViewById(R.id.actionIcon);
            itemLayout = v.findViewById(R.id.item_history_layout);

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // itemLayout is passed only so the inflater can build layout parameters; with false
            // the popup view is not attached to the row.
            View popupView = inflater.inflate(R.layout.item_popup_history, itemLayout, false);

            // Fixed popup size in raw pixels, not scaled for screen density.
            int width = 400;
            int height = 300;

            // Each holder owns one popup, created once and reused for every item later bound to
            // that holder.
            final PopupWindow popupWindow = new PopupWindow(popupView, width, height, true);

            editButton = popupView.findViewById(R.id.editButton);
            deleteButton = popupView.findViewById(R.id.deleteButton);

            // the star lives in the popup menu or directly in the row
            if (useStarButton) {
                starButton = popupView.findViewById(R.id.starButton);
                chooseButton.setVisibility(View.VISIBLE);
            } else {
                starButton = v.findViewById(R.id.favStarButton);
                chooseButton.setVisibility(View.GONE);
                starButton.setVisibility(View.VISIBLE);
            }

            // The offsets shift the popup 60 pixels left and 50 pixels up from its default spot
            // below the menu button.
            chooseButton.setOnClickListener(view -> popupWindow.showAsDropDown(chooseButton, -60, -50));

            deleteButton.setOnClickListener(view -> {
                if (listener != null) {
                    popupWindow.dismiss();
                    listener.onDelete(getAdapterPosition());
                }
            });

            editButton.setOnClickListener(view -> {
                if (listener != null) {
                    popupWindow.dismiss();
                    listener.onEdit(resultText.getText().toString(), getAdapterPosition());
                }
            });

            starButton.setOnClickListener(view -> {
                if (listener != null) {
                    // The flag is read from the list at click time, so it is the value before the
                    // toggle; the listener gets this old value, and the favorites list is not
                    // changed here.
                    boolean isFavorite = Boolean.parseBoolean(favorites.get(getAdapterPosition()));
                    // With the star in the popup the icon flips; with the row star (useStarButton
                    // false) it is always set to on here, and only a later bind from the list sets
                    // it back to off.
                    if (isFavorite && useStarButton)
                        starButton.setImageResource(R.drawable.ic_star_off);
                    else
                        starButton.setImageResource(R.drawable.ic_star_on);
                    listener.onStarToggled(getAdapterPosition(), isFavorite);
                }
                // Runs even with no listener; in the row-star case the popup was never shown, so
                // dismissing it has no effect.
                popupWindow.dismiss();
            });

            itemLayout.setOnClickListener(view -> {
                if (listener != null)
                    listener.onItemClick(getAdapterPosition());
            });

            itemLayout.setOnLongClickListener(view -> {
                if (listener != null)
                    listener.onItemLongClick(getAdapterPosition());
                // Returning false leaves the long press unconsumed, so the row's click listener
                // can also fire when the press ends.
                return false;
            });
        }
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, final int position) {
        Log.d("ARRRR", texts.toString());
        Log.d("ARRRR", dates.toString());
        Log.d("ARRRR_title", titles.toString());
        Log.d("ARRRR_title", String.valueOf(titles.size()));
        // A null title or the text "empty" falls back to the parsed display text; for example, a
        // row titled "empty" whose content is a link shows the display text parsed from that link.
        String title = this.titles.get(position);

        String format = formats.get(position);
        String text = texts.get(position);
        String date = dates.get(position);
        boolean isFavorite = Boolean.parseBoolean(favorites.get(position));

        ParsedResult result = AppUtils.parseResult(text, activity);

        String displayText = result.getDisplayText();
        if (title == null || title.equals("empty"))
            title = displayText;

        // Picks the row icon by parsed content type; any type not listed here, such as TYPE_NUMBER
        // or TYPE_OTHER, gets the plain text icon.
        if (result.getType() == BarcodeConstants.TYPE_TEXT)
            holder.actionIcon.setImageResource(R.drawable.ic_plain_text);
        else if (result.getType() == BarcodeConstants.TYPE_URL)
            holder.actionIcon.setImageResource(R.drawable.ic_web);
        else if (result.getType() == BarcodeConstants.TYPE_VIDEO)
            holder.actionIcon.setImageResource(R.drawable.ic_video);
        else if (result.getType() == BarcodeConstants.TYPE_PHONE)
            holder.actionIcon.setImageResource(R.drawable.ic_call);
        else if (result.getType() == BarcodeConstants.TYPE_EMAIL)
            holder.actionIcon.setImageResource(R.drawable.ic_email);
        else if (result.getType() == BarcodeConstants.TYPE_PRODUCT) {
            // Product results read from the 2D formats Aztec, Data Matrix or PDF 417 show the text
            // icon instead of the barcode icon; format must be non-null for equals to be called.
            if (format.equals(BarcodeConstants.FORMAT_AZTEC) || format.equals(BarcodeConstants.FORMAT_DATA_MATRIX) || format.equals(BarcodeConstants.FORMAT_PDF_417))
                holder.actionIcon.setImageResource(R.drawable.ic_plain_text);
            else
                holder.actionIcon.setImageResource(R.drawable.ic_barcode);
        } else if (result.getType() == BarcodeConstants.TYPE_BARCODE)
            holder.actionIcon.setImageResource(R.drawable.ic_barcode);
        else if (result.getType() == BarcodeConstants.TYPE_WIFI)
            holder.actionIcon.setImageResource(R.drawable.ic_wifi);
        else if (result.getType() == BarcodeConstants.TYPE_SMS)
            holder.actionIcon.setImageResource(R.drawable.ic_sms);
        else if (result.getType() == BarcodeConstants.TYPE_CONTACT)
            holder.actionIcon.setImageResource(R.drawable.ic_vcard);
        else if (result.getType() == BarcodeConstants.TYPE_LOCATION)
            holder.actionIcon.setImageResource(R.drawable.ic_location);
        else if (result.getType() == BarcodeConstants.TYPE_EVENT)
            holder.actionIcon.setImageResource(R.drawable.ic_event);
        else
            holder.actionIcon.setImageResource(R.drawable.ic_plain_text);

        // The label is the stored title or the fallback above, passed through AppUtils.formatText.
        holder.resultText.setText(AppUtils.formatText(title));
        holder.dateText.setText(date);

        // The star image is set on every bind because holders are recycled and may still show the
        // previous item's state.
        if (isFavorite)
            holder.starButton.setImageResource(R.drawable.ic_star_on);
        else
            holder.starButton.setImageResource(R.drawable.ic_star_off);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history, parent, false);
        return new HistoryViewHolder(v, viewType);
    }
}
