package com.syderix.qrcode.scanner.reader.pro.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spanned;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.logic.qrcode.barcode.reader.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import app.data.constants.BarcodeConstants;
import scan.engine.core.shared.common.base.data.prefs.AppPrefs;

public class AppUtils {
    private static final AtomicInteger ID_COUNTER = new AtomicInteger();

    /**
     * Reads a scanned or stored text with ZXing's result parser. Texts stored with the prefix
     * "isbn:" are products, "barcode:" ones are products when the rest is EAN or UPC digits
     * (8, 12 or 13 of them) and plain barcodes otherwise.
     */
    public static ParsedResult parseResult(String text, Activity activity) {
        if (text.startsWith("isbn:")) {
            String isbn = text.substring("isbn:".length());
            return new ParsedResult(BarcodeConstants.TYPE_PRODUCT, isbn, isbn);
        }
        if (text.startsWith("barcode:")) {
            String code = text.substring("barcode:".length());
            boolean product = code.matches("\\d{8}|\\d{12,13}");
            return new ParsedResult(product ? BarcodeConstants.TYPE_PRODUCT : BarcodeConstants.TYPE_BARCODE, code, code);
        }
        if (text.matches("\\d+")) {
            return new ParsedResult(BarcodeConstants.TYPE_NUMBER, text, text);
        }

        com.google.zxing.client.result.ParsedResult parsed =
                ResultParser.parseResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        String display = parsed.getDisplayResult();
        switch (parsed.getType()) {
            case URI:
                String uri = ((URIParsedResult) parsed).getURI();
                String host = Uri.parse(uri).getHost();
                boolean video = host != null && (host.equalsIgnoreCase("youtu.be")
                        || host.equalsIgnoreCase("youtube.com") || host.toLowerCase().endsWith(".youtube.com"));
                return new ParsedResult(video ? BarcodeConstants.TYPE_VIDEO : BarcodeConstants.TYPE_URL, uri, display);
            case TEL:
                return new ParsedResult(BarcodeConstants.TYPE_PHONE, ((TelParsedResult) parsed).getNumber(), display);
            case EMAIL_ADDRESS:
                String[] tos = ((EmailAddressParsedResult) parsed).getTos();
                return new ParsedResult(BarcodeConstants.TYPE_EMAIL, tos != null && tos.length > 0 ? tos[0] : display, display);
            case WIFI:
                return new ParsedResult(BarcodeConstants.TYPE_WIFI, display, display);
            case SMS:
                return new ParsedResult(BarcodeConstants.TYPE_SMS, display, display);
            case ADDRESSBOOK:
                return new ParsedResult(BarcodeConstants.TYPE_CONTACT, display, display);
            case GEO:
                return new ParsedResult(BarcodeConstants.TYPE_LOCATION, display, display);
            case CALENDAR:
                return new ParsedResult(BarcodeConstants.TYPE_EVENT, display, display);
            case TEXT:
                return new ParsedResult(BarcodeConstants.TYPE_TEXT, text, display);
            default:
                return new ParsedResult(BarcodeConstants.TYPE_OTHER, text, display);
        }
    }

    /**
     * The text on one line (line breaks become spaces), trimmed.
     */
    public static CharSequence formatText(CharSequence text) {
        return text.toString().replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
    }

    /**
     * 13 digits starting with 978 or 979.
     */
    public static boolean isIsbn(String text) {
        return text.matches("97[89]\\d{10}");
    }

    /**
     * A new id for a history entry: the time plus a counter, so two calls in the same
     * millisecond still differ.
     */
    public static String generateId() {
        return System.currentTimeMillis() + "_" + ID_COUNTER.incrementAndGet();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens this app's store page.
     */
    public static void rateApp(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, storeLink(activity));
        activity.startActivity(Intent.createChooser(intent, null));
    }

    private static String storeLink(Activity activity) {
        return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }

    /**
     * Asks the user to rate the app. The answer is stored in "rate_dialog_value" (1 yes, 0 no),
     * so the dialog is not offered again; no also leaves the app, as the back key that brought
     * the dialog would have done. Cancelling stores nothing.
     */
    public static void showRateDialog(final Activity activity) {
        new AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    AppPrefs.getInstance(activity).setInt("rate_dialog_value", 1);
                    rateApp(activity);
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    AppPrefs.getInstance(activity).setInt("rate_dialog_value", 0);
                    exitApp(activity);
                })
                .show();
    }

    public static void exitApp(Activity activity) {
        activity.finishAffinity();
    }

    /**
     * Writes the bitmap as a PNG to the cache and shares it by a content Uri of the app's
     * FileProvider (authority: package name + ".fileprovider").
     */
    public static void shareBitmap(Activity activity, Bitmap bitmap) {
        try {
            File dir = new File(activity.getCacheDir(), "images");
            dir.mkdirs();
            File file = new File(dir, "code.png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (IOException e) {
            showToast(activity, activity.getString(R.string.error_file));
        }
    }

    /**
     * Without a stream, asks for a document to write to (request 123, whose answer brings the
     * stream back here); with one, writes the bitmap to it as a PNG and closes it.
     */
    public static void saveBitmap(Activity activity, String content, Bitmap bitmap, OutputStream outputStream) {
        if (outputStream == null) {
            String name = content.replaceAll("[^\\p{L}\\p{N}]+", "_");
            if (name.length() > 40) {
                name = name.substring(0, 40);
            }
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_TITLE, name + ".png");
            activity.startActivityForResult(intent, 123);
        } else {
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
                showToast(activity, activity.getString(R.string.successfully));
            } catch (IOException e) {
                showToast(activity, activity.getString(R.string.error_file));
            }
        }
    }

    public static ProgressDialog showProgressDialog(Activity activity) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(activity.getString(R.string.searching));
        progress.show();
        return progress;
    }

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Opens the location settings; the return arrives as request 127.
     */
    public static void openLocationSettings(Activity activity) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 127);
    }
}
