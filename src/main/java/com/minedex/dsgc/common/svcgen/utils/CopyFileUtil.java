/*
 * Copies a directory tree, or a single file, on the local file system. copyDir checks that the
 * source is an existing directory and creates the target with its parents if it is missing. It
 * then walks the direct children, recursing into subdirectories and passing each regular file to
 * the three-argument doCopyFile in non-append mode. doCopyFile moves the bytes channel to channel
 * and closes both streams whether or not the copy fails. Failures surface as IOException with the
 * offending path in the message.
 */
package com.minedex.dsgc.common.svcgen.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * 文件复制工具
 */
public class CopyFileUtil {

    public static void copyDir(File fromDir,File toDir) throws IOException{
        //源文件目录是否存在
        if(!fromDir.exists() || !fromDir.isDirectory()){
            // Both a missing path and an existing plain file are refused as the source.
            throw new IOException("文件copy源目录"+fromDir+"不存在");
        }
        //目的文件目录是否存在
        if(!toDir.exists()){
            // mkdirs also creates any missing parent directories; false means the directory could
            // not be created.
            if(!toDir.mkdirs()){
                throw new IOException("文件目的目录"+toDir+"创建失败");
            }
        }else{
            // An existing target that is a plain file cannot hold children, so it is refused
            // rather than replaced.
            if(!toDir.isDirectory()){
                throw new IOException("文件目的目录"+toDir+"不存在");
            }
        }
        //获取源文件目录下所有文件
        File[] files = fromDir.listFiles();
        // listFiles gives null when the directory cannot be read. Both that case and an empty
        // directory end the copy, with the target directory already created.
        if(null == files || files.length == 0){
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            // Child paths are rebuilt from each parent plus the entry name, so a source
            // "dir/a.txt" maps to "target/a.txt" at the same depth.
            File fromf = new File(fromDir,f.getName());
            File tof = new File(toDir,f.getName());
            if(fromf.isDirectory()){
                //递归调用
                copyDir(fromf, tof);
            }else{
                // Uses the non-append mode, so copying onto an existing target file replaces
                // its content.
                doCopyFile(fromf, tof, false);
            }
        }


    }
    /**
     * Copies one file through channels; with isAppend false the target is truncated first. A read
     * or write failure is passed on to the caller.
     */
    public static void doCopyFile(File fromFile,File toFile,boolean isAppend) throws IOException{
        //filecopy源文件是否存在
        if(!fromFile.exists() || !fromFile.isFile()){
            throw new IOException("文件copy源文件"+fromFile+"不存在");
        }
        //开始复制文件
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel foc = null;
        FileChannel fic = null;
        try {
            fis = new FileInputStream(fromFile);
            fos = new FileOutputStream(toFile,isAppend);
            fic = fis.getChannel();
            foc = fos.getChannel();
            // Transfers up to the source size, read once at this point, into the target starting
            // at position 0.
            foc.transferFrom(fic, 0, fic.size());
        } catch (IOException e) {
            // The trace is printed and the same exception is rethrown, so callers still see the
            // failure after the finally block has closed the streams.
            e.printStackTrace();
            throw e;
        } finally {
            // Close failures are only printed, so they never replace an exception from the copy or
            // turn a finished copy into a failure.
            try {
                if (foc != null) foc.close();
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                if (fic != null) fic.close();
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void doCopyFile(File fromFile,File toFile) throws IOException{
            // Passes isAppend true, which opens the target stream in append mode instead of
            // truncating it.
            doCopyFile(fromFile, toFile,true);
    }

    /**
     * Copies one fixed source directory into one fixed target directory.
     */
    public static void main(String[] args) throws IOException {
        File fromDir = new File("/Users/demo/Desktop/sample");
        File toDir = new File("/Users/demo/Desktop/test");
        copyDir(fromDir, toDir);
    }
}
