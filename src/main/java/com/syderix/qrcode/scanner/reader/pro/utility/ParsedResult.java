package com.syderix.qrcode.scanner.reader.pro.utility;

/**
 * A scanned or stored text as AppUtils.parseResult reads it. The type is one of the
 * BarcodeConstants TYPE_ values.
 */
public class ParsedResult {
    private final int type;
    private final String content;
    private final String displayText;

    ParsedResult(int type, String content, String displayText) {
        this.type = type;
        this.content = content;
        this.displayText = displayText;
    }

    public int getType() {
        return type;
    }

    /**
     * What an action uses: the URL, the phone number, the e-mail address or the text, without a
     * "barcode:" or "isbn:" prefix.
     */
    public String getContent() {
        return content;
    }

    /**
     * The readable text, e.g. the fields of a contact or Wi-Fi code one per line.
     */
    public String getDisplayText() {
        return displayText;
    }
}
