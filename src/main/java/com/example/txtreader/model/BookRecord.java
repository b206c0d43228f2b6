package com.example.txtreader.model;

/**
 * One row of the settings switch list, built from an R.array.d entry "title#key#default".
 */
public class BookRecord {
    /** Row label. */
    public String title;
    /** SharedPreferences key of the switch. */
    public String key;
    /** Default value of the switch: 0 = false, anything else = true. */
    public int defaultValue;

    public static BookRecord fromStringArray(String[] parts) {
        BookRecord record = new BookRecord();
        record.title = parts[0];
        record.key = parts[1];
        record.defaultValue = Integer.parseInt(parts[2].trim());
        return record;
    }
}
