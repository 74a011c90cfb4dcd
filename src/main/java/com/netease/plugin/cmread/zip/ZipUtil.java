/*
 * Builds password-protected zip archives through EncryptZipOutput and EncryptZipEntry. zip packs
 * one file into an in-memory buffer and then hands the bytes to writeByteFile, which writes them
 * to the destination. The public zipDir instead streams a whole directory tree to the target file,
 * using the private recursive zipDir to add one entry per regular file. zip reports failure as
 * false after printing the stack trace, while zipDir lets IOException reach the caller.
 */
package com.netease.plugin.cmread.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ZIP工具类
 */
public class ZipUtil {

    /** 缓冲区大小 */
    private static final int BUFFER_SIZE = 2 * 1024;
    
    /**
     * Creates or truncates destFile and writes the whole array in one call. The result is true
     * once that write returns, even if the later close fails.
     */
    public static boolean writeByteFile(byte[] data, File destFile) {

        boolean isResetSuccess = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFile);
            fos.write(data);
            isResetSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isResetSuccess;
    }

    /**
     * 压缩文件
     * 
     * @param sourceFile 待压缩的文件
     * @param destFile 压缩后的文件
     * @param password 加密密码
     * @return boolean true: 压缩成功        false:压缩失败
     */
    public static final synchronized boolean zip(File sourceFile, File destFile, String password) {
        // Synchronized on the class, so only one zip call runs at a time, and the whole archive is
        // held in bos until it is written out.
        boolean isZipSuccess = false;
        EncryptZipOutput zipOutPut = null;
        FileInputStream fis = null;
        byte[] zipByte = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
        try {
            byte[] buf = new byte[BUFFER_SIZE];// 数据缓存
            int read = 0;// 一次读到的数据
            zipOutPut = new EncryptZipOutput(bos, password);
            fis = new FileInputStream(sourceFile);
            // 将压缩文件添加到zos中
            zipOutPut.putNextEntry(new EncryptZipEntry(sourceFile.getName()));
            while ((read = fis.read(buf)) > 0) {
                zipOutPut.write(buf, 0, read);// 向zos中添加数据
            }
            zipOutPut.closeEntry();
            // Each stream is closed and nulled inside the try, so the finally block only closes
            // what an exception left open.
            fis.close();
            fis = null;
            bos.flush();
            // Closing the encrypting output before toByteArray lets anything it writes on close
            // land in bos.
            zipOutPut.close();
            zipOutPut = null;
            zipByte = bos.toByteArray();
            bos.close();
            // 写入文件
            isZipSuccess = writeByteFile(zipByte, destFile);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (zipOutPut != null) {
                    zipOutPut.closeEntry();
                    zipOutPut.close();
                }
                
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isZipSuccess;
    }

    /**
     * 功能描述：递归压缩文件夹 <br>
     * 这里是对文件进行压缩<br>
     * @param basePath 压缩包内的基准路径
     * @param file 待压缩的文件或文件夹
     * @param output 压缩输出流
     * @throws IOException 读写失败时抛出
     */
    private static void zipDir(String basePath, File file, EncryptZipOutput output) throws IOException {
        FileInputStream fis = null;
        if (file.isDirectory()) {
            // Only regular files create entries, so an empty directory adds nothing to the
            // archive.
            for (File fi : file.listFiles()) {
                zipDir(basePath, fi, output);
            }
        } else {
            byte[] buf = new byte[1024];
            BufferedInputStream bis = null;
            try{
                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis);
                // basePath must be a prefix of the absolute path; for example, basePath
                // "/data/books" and file "/data/books/a/b.txt" give the entry "/a/b.txt".
                String filePath = file.getAbsolutePath().substring(basePath.length());
                output.putNextEntry(new EncryptZipEntry(filePath));
                int len;
                while ((len = bis.read(buf)) != -1) {
                    output.write(buf,0,len);
                }
            }finally{
                if(bis != null){
                    try {
                        bis.close();
                    } catch (IOException e) {
                        /* Ignore */
                    }
                }
                
                if(fis != null){
                    try {
                        fis.close();
                    } catch (IOException e) {
                        /* Ignore */
                    }
                }
            }
        }
    }
    
    /**
     * 功能描述： 压缩文件夹 <br>
     * @param basePath
     *            压缩包内的基准路径
     * @param file
     *            压缩文件夹 绝对路径
     * @param zipFile
     *            压缩后的文件
     * @param password
     *            加密密码
     * @throws IOException 读写失败时抛出
     */
    public static void zipDir(String basePath, File file, File zipFile, String password) throws IOException {
        FileOutputStream fos = new FileOutputStream(zipFile);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        EncryptZipOutput output = new EncryptZipOutput(bos, password);
        try {
            // All entries are written through the shared output, then flush and finish complete
            // the archive before anything is closed.
            zipDir(basePath, file, output);
            output.flush();
            output.finish();
        } finally {
            // Errors while closing are ignored, so an exception from the try block is the one the
            // caller sees.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    /* Ignore */
                }
            }
            if(bos != null){
                try {
                    bos.close();
                } catch (IOException e) {
                    /* Ignore */
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    /* Ignore */
                }
            }
        }
    }
}
