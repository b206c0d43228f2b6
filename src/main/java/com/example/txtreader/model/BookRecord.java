package com.example.txtreader.model;

/**
 * One row of the settings switch list, built from an R.array.d entry "title#key#default".
 */
public class BookRecord {
    /** Row label. */
    public String title;
    /** SharedPreferences key of the switch. */
    public String filePath;
    /** Default value of the switch: 0 = false, anything else = true. */
    public int position;

    public static BookRecord fromStringArray(String[] parts) {
        BookRecord record = new BookRecord();
        record.title = parts[0];
        record.filePath = parts[1];
        record.position = Integer.parseInt(parts[2].trim());
        return record;
    }
}
