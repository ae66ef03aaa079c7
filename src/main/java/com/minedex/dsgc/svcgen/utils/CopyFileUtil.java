/*
 * Copies a directory tree, or single files, on the local file system. copyDir checks the source
 * and makes sure the destination directory exists. It then walks the source's children, calling
 * itself for subdirectories and calling doCopyFile in overwrite mode for plain files. doCopyFile
 * moves the bytes between file channels, and its two-argument overload appends instead of
 * overwriting.
 */
package com.minedex.dsgc.svcgen.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CopyFileUtil {


    /*
     * 递归调用复制文件夹
     */
    public static void  copyDir(File srcDir, File destDir) throws IOException {

        //文件源目录检查
        if(!srcDir.exists() || !srcDir.isDirectory()){
            throw new IOException("文件copy源目录"+srcDir+"不存在");
        }

        //文件目的目录检查
        if(destDir.exists()){
            if(!destDir.isDirectory())
                throw new IOException("文件目的目录"+destDir+"不存在");
        }else if(!destDir.mkdirs()){
            throw new IOException("文件目的目录"+destDir+"创建失败");
        }

        File[] files = srcDir.listFiles();  //获取和源目录同一层级下面的文件和文件夹

        // listFiles gives null when the directory cannot be read. Because the destination was
        // already created above, an empty source still produces an empty destination directory.
        if(files == null || files.length == 0){
            //目录为空或目录下面没有文件或文件夹
            return;
        }

        //复制当前目录下的文件或文件夹
        for(int i=0; i<files.length; i++){

            File file = files[i];
            File tempSrcDir = new File(srcDir,file.getName());  //通过源目录创建对应目录下的文件或文件夹
            File tempDestDir = new File(destDir,file.getName());    //通过目的目录创建对应目录下的文件或文件夹

            // Subdirectories recurse with the matching destination child, so the tree is rebuilt
            // one level at a time.
            if(tempSrcDir.isDirectory()){
                //如果是源目录如果是目录使用递归调用复制
                copyDir(tempSrcDir, tempDestDir);
            }else{
                //如果是文件直接进行复制（覆盖已有文件）
                CopyFileUtil.doCopyFile(tempSrcDir,tempDestDir,false);
            }

        }

    }

    /**
     * 复制文件至指定路径
     * @param srcFile 源文件
     * @param destFile 目的文件
     * @param isAppend 是否追加
     * @throws IOException
     */
    public static void doCopyFile(File srcFile, File destFile, boolean isAppend) throws IOException {

        // Missing sources and directories are rejected before any stream is opened, so the
        // destination is neither created nor truncated.
        if(!srcFile.exists() || !srcFile.isFile()){
            throw new IOException("文件copy源文件"+srcFile+"不存在");
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;

        FileChannel foc = null;
        FileChannel fic = null;

        try {

            fis = new FileInputStream(srcFile);
            // With isAppend false an existing destination is truncated; with true its old content
            // is kept.
            fos = new FileOutputStream(destFile, isAppend);

            fic = fis.getChannel();
            foc = fos.getChannel();

            // Transfers fic.size() bytes from the source channel into the destination channel,
            // starting at position 0.
            foc.transferFrom(fic, 0, fic.size());

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }finally {
            // Close failures are only printed, so they never replace an exception already thrown
            // from the try block.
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

    /**
     * 以追加的方式复制文件
     * @param srcFile 源文件
     * @param destFile 目标文件
     * @throws IOException
     */
    public static void  doCopyFile(File srcFile, File destFile) throws IOException {
        doCopyFile(srcFile,destFile,true);
    }

    /**
     * Runs copyDir on two fixed local directories.
     */
    public static void main(String[] args) throws IOException {

        File srcDir = new File("/Users/devuser/Desktop/sample");
        File destDir = new File("/Users/devuser/Desktop/test");

        CopyFileUtil.copyDir(srcDir,destDir);

    }

}
