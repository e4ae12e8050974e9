/*
 * Renders Wi-Fi rows for either scan results or saved network configurations, choosing which from
 * the class of the list's first element. Scan rows show the SSID and a signal icon level from 0 to
 * 4, and saved rows show the SSID at level 4. A missing or blank SSID shows "no data". Double
 * quotes are removed, because saved configurations store the SSID inside quotes.
 */
package app.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.logic.qrcode.barcode.reader.pro.R;

import java.util.List;

public class WifiListAdapter<T> extends ArrayAdapter {
    private Context context;
    private List<T> items;

    public WifiListAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);

        this.items = objects;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and only a null convertView leads to a new inflation.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            convertView = vi.inflate(R.layout.wifi_item, parent, false);
        }

        // Only the first element is checked, so every element must be of the same type and the
        // list must not be empty when a row is drawn.
        if (items.get(0) instanceof ScanResult) {
            ScanResult result = (ScanResult) getItem(position);

            String scanResult;
            if (result == null || result.SSID == null || "".equalsIgnoreCase(result.SSID.trim())) {
                scanResult = "no data";
            } else {
                scanResult = result.SSID;
            }

            TextView nameText = convertView.findViewById(R.id.wifi_name);
            nameText.setText(scanResult.replace("\"", ""));

            // Maps the RSSI onto five levels, 0 to 4; for example, a strong -50 dBm reading gives
            // level 4.
            final int level = WifiManager.calculateSignalLevel(result.level, 5);
            ImageView img = convertView.findViewById(R.id.wifi_img);
            img.setImageLevel(level);
        } else {
            WifiConfiguration conf = (WifiConfiguration) getItem(position);
            String scanResult;
            if (conf == null || conf.SSID == null || "".equalsIgnoreCase(conf.SSID.trim())) {
                scanResult = "no data";
            } else {
                scanResult = conf.SSID;
            }

            TextView nameText = convertView.findViewById(R.id.wifi_name);
            nameText.setText(scanResult.replace("\"", ""));

            ImageView img = convertView.findViewById(R.id.wifi_img);
            img.setImageLevel(4);
        }
        return convertView;
    }
}
