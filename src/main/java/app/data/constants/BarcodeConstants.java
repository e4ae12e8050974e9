/*
 * Holds shared constant codes: action identifiers, display names of barcode formats, a download
 * folder path and content type codes that parsed results are compared against. The fields are
 * static but not final, so any code can reassign them at run time.
 */
package app.data.constants;

public class BarcodeConstants {
    /**
     * The ACTION_ codes 12 to 23 continue the 1 to 11 series declared at the end, so no two action
     * codes share a value.
     */
    public static int ACTION_SEND_SMS = 12;
    public static int ACTION_SEND_EMAIL = 13;
    public static int ACTION_ADD_CONTACT = 14;
    public static int ACTION_CONNECT_WIFI = 15;
    public static int ACTION_SHOW_MAP = 16;
    public static int ACTION_ADD_EVENT = 17;
    public static int ACTION_SEARCH_PRODUCT = 18;
    public static int ACTION_PRINT = 19;
    public static int ACTION_RENAME = 20;
    public static int ACTION_EXPORT = 21;
    public static int ACTION_IMPORT = 22;
    public static int ACTION_SETTINGS = 23;
    /**
     * Format names are matched with String.equals, as HistoryAdapter does for "AZTEC", so stored
     * format strings must match exactly, including spaces and case.
     */
    public static String FORMAT_QR_CODE = "QR CODE";
    public static String FORMAT_CODE_128 = "CODE 128";
    public static String FORMAT_CODE_93 = "CODE 93";
    public static String FORMAT_CODE_39 = "CODE 39";
    public static String FORMAT_CODABAR = "CODABAR";
    public static String FORMAT_EAN_13 = "EAN 13";
    public static String FORMAT_EAN_8 = "EAN 8";
    public static String FORMAT_UPC_A = "UPC A";
    public static String FORMAT_UPC_E = "UPC E";
    public static String FORMAT_ITF = "ITF";
    public static String FORMAT_DATA_MATRIX = "DATA MATRIX";
    public static String FORMAT_PDF_417 = "PDF 417";
    public static String FORMAT_AZTEC = "AZTEC";
    /**
     * Relative path with no leading slash, made of a parent folder and an app subfolder.
     */
    public static String DOWNLOAD_DIR = "Download/QRandBarcodeScannerPRO";
    /**
     * The TYPE_ values run from 1 to 14 and share numbers with the ACTION_ codes (TYPE_BARCODE and
     * ACTION_SEND_SMS are both 12), so a type must never be compared with an action code.
     */
    public static int TYPE_URL = 1;
    public static int TYPE_VIDEO = 2;
    public static int TYPE_PHONE = 3;
    public static int TYPE_EMAIL = 4;
    public static int TYPE_TEXT = 5;
    public static int TYPE_PRODUCT = 6;
    public static int TYPE_WIFI = 7;
    public static int TYPE_SMS = 8;
    public static int TYPE_CONTACT = 9;
    public static int TYPE_LOCATION = 10;
    public static int TYPE_EVENT = 11;
    public static int TYPE_BARCODE = 12;
    public static int TYPE_NUMBER = 13;
    public static int TYPE_OTHER = 14;
    public static int ACTION_OPEN = 1;
    public static int ACTION_SHARE = 2;
    public static int ACTION_SAVE = 3;
    public static int ACTION_DELETE = 4;
    public static int ACTION_COPY = 5;
    public static int ACTION_SEARCH = 6;
    public static int ACTION_EDIT = 7;
    public static int ACTION_FAVORITE = 8;
    public static int ACTION_DIAL = 9;
    public static int ACTION_SHARE_TEXT = 10;
    public static int ACTION_VIEW = 11;
}
