/*
 * Holds one text book's metadata and reading position as a mutable bean that can be serialized.
 * Most state goes through getters and setters, but startOffset and currentOffset are public fields
 * that ScrollPageView reads and moves directly while it reads paragraphs from the file.
 */
package com.example.txtreader.model;

import java.io.Serializable;

/**
 * Serializable book record. Its fields feed the reader state, such as the book name, file size and
 * charset.
 */
public class BookInfo implements Serializable {

    private String bookName;
    private String author;
    private String filePath;
    /**
     * Kept as a String, not a number, so any formatting is up to whoever sets it.
     */
    private String wordCount;//字数
    private String sdRoot;
    /**
     * Byte length of the file; ScrollPageView stops reading once currentOffset reaches it and
     * divides offsets by it to get percentages.
     */
    private long fileSize;
    private String firstLetter;
    private String modifiedDate;
    private String parentPath;
    private String summary;//开头摘要
    private String currentChapter;//当前章节标题
    private String charset;
    private double readProgress;//阅读完成的进度
    /**
     * Byte offset of the first paragraph currently held by the reader; ScrollPageView resets it on
     * seek and moves it when it prepends or drops paragraphs.
     */
    public long startOffset;
    /**
     * Byte offset the reader reads its next paragraph from; ScrollPageView records it as each new
     * paragraph's start offset.
     */
    public long currentOffset;//当前打开到的位置。

    public BookInfo() {
    }

    /**
     * Leaves author, charset, summary, the offsets and readProgress at their defaults, so callers
     * must set the charset before any bytes are decoded.
     */
    public BookInfo(String bookName, String filePath, long fileSize, String modifiedDate, String firstLetter) {
        this.bookName = bookName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.modifiedDate = modifiedDate;
        this.firstLetter = firstLetter;
    }

    /**
     * The charset name for decoding file bytes. It stays null unless setCharset is called, because
     * neither constructor sets it.
     */
    public String getCharset() {
        return charset;
    }

    public void setReadProgress(double readPercent) {
        this.readProgress = readPercent;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public double getReadProgress() {
        return readProgress;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSummary() {
        return summary;
    }

    public void setCurrentChapter(String currentChapter) {
        this.currentChapter = currentChapter;
    }

    public String getAuthor() {
        return author;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public String getCurrentChapter() {
        return currentChapter;
    }

    public void setSdRoot(String sdRoot) {
        this.sdRoot = sdRoot;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setWordCount(String wordCount) {
        this.wordCount = wordCount;
    }

    public String getSdRoot() {
        return sdRoot;
    }

    public String getWordCount() {
        return wordCount;
    }

}
