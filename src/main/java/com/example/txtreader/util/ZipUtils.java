/*
 * Extracts zip archives into a folder and builds archives from files and directories. unzip walks
 * every entry, skips any whose canonical path falls outside the target folder, creates parent
 * folders and copies each file out. zipFiles creates the output folder, replaces an existing
 * archive and hands each source to addFileToZip. addFileToZip recurses into directories and names
 * each entry relative to a base path chosen per source.
 */
package com.example.txtreader.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * @Title： 压缩工具类
 * File ZipUtils.java
 * Package com.example.txtreader.util
 */
public class ZipUtils {


    /**
     * 压缩 zip
     */
    private static void addFileToZip(String path, File source, ZipOutputStream zos) throws IOException {
        // Writes a file entry named by its path relative to the path argument, or adds directories
        // recursively. The entry is left open for the next putNextEntry.
        if (source == null) {
            // A null source adds nothing.
            return;
        }
        if (source.isFile()) {
            byte[] buf = new byte[1024];
            String filePath = source.getAbsolutePath();
            // When the base path occurs in the absolute path, the first path.length() plus
            // separator characters are cut, so base /s and file /s/d/x.txt give the entry d/x.txt;
            // otherwise the absolute path is the entry name.
            if (filePath.indexOf(path) != -1) {
                filePath = filePath.substring(path.length() + File.separator.length());
            }

            zos.putNextEntry(new ZipEntry(filePath));
            int len;
            BufferedInputStream in = new BufferedInputStream(
                    new FileInputStream(source));
            while ((len = in.read(buf, 0, 1024)) != -1) {
                zos.write(buf, 0, len);
            }
            in.close();
        } else {
            // Directories add no entry of their own, so an empty directory leaves no trace in the
            // archive.
            File[] listFiles = source.listFiles();
            // listFiles returns null for an unreadable directory, which is then skipped.
            for (int i = 0; listFiles != null && i < listFiles.length; i++) {
                addFileToZip(path, listFiles[i], zos);
            }
        }
    }

    /**
     * 解压压缩文件
     *
     * @param zipfilename     压缩文件
     * @param outputDirectory 解压的文件路径
     * @param zipfileAsFolder 是否创建目录
     */
    public static void unzip(String zipfilename, String outputDirectory, boolean zipfileAsFolder) throws Exception {
        // Both paths are checked before anything on disk is touched.
        if (isNullOrEmpty(zipfilename) || isNullOrEmpty(outputDirectory)) {
            throw new Exception("PARAMETER_IS_NULL");
        }

        File zipFile = new File(zipfilename);
        // 是否拥有目录
        if (zipfileAsFolder) {
            String fileName = zipFile.getName();
            if (isNotEmpty(fileName) && fileName.lastIndexOf(".") != -1) {
                // Removes the extension; a name with no dot is kept whole.
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            }
            // With zipfileAsFolder, /x/books.zip unpacked into /o goes to /o/books.
            outputDirectory += File.separator + fileName;
        }

        File file = new File(outputDirectory);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        // The trailing separator keeps a sibling such as /o/books2 from passing the prefix test
        // for /o/books.
        String outputCanonicalPath = file.getCanonicalPath() + File.separator;

        // One 1 KB buffer is reused for every entry.
        byte[] buffer = new byte[1024];
        ZipFile zip = new ZipFile(zipFile);
        ZipEntry entry;
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            entry = e.nextElement();
            // Directory entries are skipped; the folders they stand for are created from the paths
            // of the files inside them.
            if (!entry.isDirectory()) {
                String entryPath = outputDirectory + File.separator + entry.getName();
                // 跳过会解压到目标目录之外的条目
                if (!new File(entryPath).getCanonicalPath().startsWith(outputCanonicalPath)) {
                    continue;
                }
                // 如果指定文件的目录不存在,则创建之.
                int separatorIndex;
                // Entry names may use / while File.separator differs, so the later of the two
                // separators marks where the parent folder ends.
                if (entryPath.lastIndexOf(File.separator) > entryPath.lastIndexOf("/")) {
                    separatorIndex = entryPath.lastIndexOf(File.separator);
                } else {
                    separatorIndex = entryPath.lastIndexOf("/");
                }
                String parentFolderName = separatorIndex != -1 ? entryPath.substring(0, separatorIndex) : "";
                File f = new File(parentFolderName);
                if (!f.exists() || !f.isDirectory()) {
                    f.mkdirs();
                }

                File unzipFile = new File(entryPath);
                // An existing file at the target is deleted and rewritten, so extraction
                // overwrites.
                if (unzipFile.exists()) {
                    unzipFile.delete();
                }
                BufferedOutputStream bos = null;
                BufferedInputStream bufferinputstream = null;
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(unzipFile));
                    bufferinputstream = new BufferedInputStream(zip.getInputStream(entry));

                    int readLen;
                    while ((readLen = bufferinputstream.read(buffer, 0, 1024)) != -1) {
                        bos.write(buffer, 0, readLen);
                    }
                    bos.flush();
                } catch (Exception ex) {
                    // Files extracted before the failing entry stay on disk.
                    ex.printStackTrace();
                    Logger.logInfo("ZipUtil", "unzip file " + entry.getName() + " exception :" + ex);
                    // A file that could not be written fails the whole unzip, with an IOException
                    // that callers can tell from the ZipException of a file that is no zip.
                    zip.close();
                    throw new IOException("unzip file " + entry.getName() + " failed", ex);
                } finally {
                    if (bufferinputstream != null) {
                        bufferinputstream.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                }
            }
        }
        zip.close();
    }

    /**
     * 压缩文件
     *
     * @throws Exception
     */
    public static void zipFiles(String... filePaths) throws Exception {
        // filePaths holds the output folder, then the archive file name, then at least one source
        // path.
        if (filePaths.length < 3) {
            throw new Exception("FILE PATHS MUST > 3");
        }

        ZipOutputStream zipOut = null;
        CheckedOutputStream cos = null;
        try {
            File zipSrcFileFolder = new File(filePaths[0]);
            if (!zipSrcFileFolder.exists() || !zipSrcFileFolder.isDirectory()) {
                zipSrcFileFolder.mkdirs();
            }

            String fileString = filePaths[0] + File.separator + filePaths[1];
            File file = new File(fileString);
            // An archive already at that path is deleted before the new one is written.
            if (file.exists()) {
                new SecurityManager().checkDelete(fileString);
                file.delete();
            }

            cos = new CheckedOutputStream(new FileOutputStream(file), new CRC32());
            zipOut = new ZipOutputStream(cos);

            for (int i = 2; i < filePaths.length; i++) {
                File f = new File(filePaths[i]);
                String filePath = filePaths[i];
                // For a file the base path is its parent folder, so /s/a.txt is stored as a.txt;
                // for a directory the base is the directory itself, so its own name is not part of
                // the entry names.
                if (f.isFile()) {
                    int index = filePaths[i].lastIndexOf(File.separator);
                    if (index != -1) {
                        filePath = filePaths[i].substring(0, index);
                    }
                }
                addFileToZip(filePath, f, zipOut);
            }
            zipOut.flush();
        } finally {
            if (zipOut != null) {
                // closeEntry finishes the last entry that addFileToZip left open before the stream
                // is closed.
                zipOut.closeEntry();
                zipOut.close();
            }
            if (cos != null) {
                cos.close();
            }
        }
    }

    /**
     * 判断字符串是否为空
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.equals("");
    }

    /**
     * 判断字符串是否不为空
     */
    public static boolean isNotEmpty(String str) {
        return !isNullOrEmpty(str);
    }
}
