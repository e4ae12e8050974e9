package app.data.constants;

/**
 * HOME_ITEM_ values are the kinds of code offered by SelectGenerationTypeActivity. Each tile
 * passes one under the "type" extra and GenerateActivity picks its form by it, so they must stay
 * distinct from one another.
 */
public class AppConsts {
    public static final int HOME_ITEM_TEXT = 0;
    public static final int HOME_ITEM_CONTACT_CARD = 1;
    public static final int HOME_ITEM_WEBSITE = 2;
    public static final int HOME_ITEM_WIFI = 3;
    public static final int HOME_ITEM_EMAIL = 4;
    public static final int HOME_ITEM_BARCODE = 5;
    public static final int HOME_ITEM_SMS = 6;
    public static final int HOME_ITEM_PHONE = 7;
    public static final int HOME_ITEM_LOCATION = 8;
    public static final int HOME_ITEM_EVENT = 9;
    public static final int HOME_ITEM_CLIPBOARD = 10;
    public static final int HOME_ITEM_APP = 11;
    /**
     * Format of every generated code except the barcode kind, which takes the format picked in
     * its spinner.
     */
    public static final String DEFAULT_BARCODE_FORMAT = BarcodeConstants.FORMAT_QR_CODE;
}
