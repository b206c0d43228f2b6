package com.example.txtreader.model;

import java.io.Serializable;

/**
 * Serializable book record. Its fields feed the reader state, such as the book name, file size and
 * language.
 */
public class BookInfo implements Serializable {

    private String bookName;
    private String author;
    private String filePath;
    private String checksum;//文件检验码
    private String publisher;
    private long fileSize;
    private String title;
    private String encoding;
    private String description;
    private String chapterTitle;//章节标题
    private String coverPath;//封面路径
    private String language;
    private double readProgress;//阅读完成的进度
    /**
     * Start of the loaded window in file bytes. It is public and changed directly.
     */
    public long startOffset;
    /**
     * Byte offset where the next read begins. It moves forward as paragraphs are read.
     */
    public long currentOffset;//当前打开到的位置。

    public BookInfo() {
    }

    public BookInfo(String bookName, String filePath, long fileSize, String encoding, String title) {
        this.bookName = bookName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.encoding = encoding;
        this.title = title;
    }

    /**
     * Returned as the charset name when decoding file bytes, not the encoding field. It stays null
     * unless setLanguage is called, because neither constructor sets it.
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Stored as a percentage. ScrollPageView reports progress on a 0..100 scale.
     */
    public void setReadProgress(double readPercent) {
        this.readProgress = readPercent;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setLanguage(String language) {
        this.language = language;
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

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public double getReadProgress() {
        return readProgress;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getAuthor() {
        return author;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getDescription() {
        return description;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getChecksum() {
        return checksum;
    }

}
