package com.example.txtreader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder node: its display name, its path and its children (BookInfo or BookData).
 */
public class BookData {
    public String note;
    public String path;
    public List<Object> items = new ArrayList<>();

    public BookData() {
    }
}
