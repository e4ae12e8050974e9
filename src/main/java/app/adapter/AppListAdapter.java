/*
 * Builds list rows that pair a label with an icon, taking both from two parallel lists at the same
 * position.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.logic.qrcode.barcode.reader.pro.R;

import java.util.List;

public class AppListAdapter extends ArrayAdapter<String> {

    private List<Drawable> icons;
    private List<String> texts;
    private Context context;

    public AppListAdapter(Context context, List<String> texts, List<Drawable> icons) {
        super(context, android.R.layout.select_dialog_item, texts);

        this.texts = texts;
        this.icons = icons;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so each visible row
        // gets its own fresh view.
        final View rowView = inflater.inflate(R.layout.item_application, parent, false);


        ImageView profileImage = rowView.findViewById(R.id.iv_user_profile_image);
        TextView userName = rowView.findViewById(R.id.tv_user_name);

        // Both lists are read at the same index, and the superclass gets texts, so the row count
        // is texts.size() and icons must hold at least that many entries.
        userName.setText(texts.get(position));
        profileImage.setImageDrawable(icons.get(position));

        return rowView;
    }
}
