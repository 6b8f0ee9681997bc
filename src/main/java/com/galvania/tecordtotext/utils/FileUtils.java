/*
 * Copies and deletes files and directory trees on local storage, logging each deletion through
 * LogUtils. copyFileOrDirectory walks a source tree and hands each regular file to copyFile, which
 * creates missing parent folders and copies the bytes through file channels. delete sends a path
 * to deleteSingleFile or deleteDirectory, and deleteDirectory recurses depth-first so each folder
 * is emptied before it is removed. cleanCacheDir runs deleteDirectory on four folders under
 * VoiceConstants.CACHE_PATH.
 */
package com.galvania.tecordtotext.utils;

import com.elmemex.base.util.LogUtils;
import com.galvania.tecordtotext.VoiceConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * <pre>
 *    desc   : 文件复制删除等操作
 * </pre>
 */
public class FileUtils {

    /**
     * Copies srcDir into dstDir under its own name, so copying "a" into "b" yields "b/a". Each
     * child recursion passes "b/a" as its destination, giving "b/a/x" for a child "x". Folders are
     * created only as parents of copied files, so empty subfolders are not reproduced. Any
     * exception is printed and swallowed, which can leave a partial copy.
     */
    public static void copyFileOrDirectory(String srcDir, String dstDir) {

        try {
            File src = new File(srcDir);
            File dst = new File(dstDir, src.getName());

            if (src.isDirectory()) {

                String files[] = src.list();
                int filesLength = files.length;
                for (int i = 0; i < filesLength; i++) {
                    copyFileOrDirectory(new File(src, files[i]).getPath(), dst.getPath());

                }
            } else {
                // A source that does not exist also takes this branch; copyFile creates an empty
                // target before opening the source fails.
                copyFile(src, dst);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 文件复制
     *
     * @param sourceFile 原始文件
     * @param targetFile 目标文件
     * @throws IOException
     */
    public static void copyFile(File sourceFile, File targetFile) throws IOException {
        // requireNonNull throws NullPointerException when the target has no parent component, such
        // as a bare file name. Otherwise missing parent folders are created first, because
        // FileOutputStream does not create them.
        if (!Objects.requireNonNull(targetFile.getParentFile()).exists()) {
            targetFile.getParentFile().mkdirs();
        }
        if (!targetFile.exists()) {
            targetFile.createNewFile();
        }
        // Opening the output stream truncates an existing target, and the whole source length is
        // requested in one transferFrom starting at offset 0. Both channels close through
        // try-with-resources, and IOExceptions propagate to the caller.
        try (FileChannel inputChannel = new FileInputStream(sourceFile).getChannel();
             FileChannel outputChannel = new FileOutputStream(targetFile).getChannel()) {
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        }
    }

    /**
     * 删除文件或目录
     *
     * @param sPath 文件或目录路径
     * @return 删除结果
     */
    public static boolean delete(String sPath) {
        // Returns false only when the path does not exist; otherwise it returns the result of the
        // file or directory deletion.
        File file = new File(sPath);
        //判断文件不存在
        if (!file.exists()) {
            LogUtils.INSTANCE.e("删除文件失败:" + sPath + "不存在！");
            return false;
        } else {
            if (file.isFile()) {
                // 为文件时调用删除文件方法
                return deleteSingleFile(sPath);
            } else {
                // 为目录时调用删除目录方法
                return deleteDirectory(sPath);
            }
        }
    }

    /**
     * 删除单个文件
     *
     * @param sPath 被删除文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */
    public static boolean deleteSingleFile(String sPath) {

        File file = new File(sPath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                LogUtils.INSTANCE.e("--Method--", "Copy_Delete.deleteSingleFile: 删除单个文件" + sPath + "成功！");
                return true;
            } else {
                LogUtils.INSTANCE.e("删除单个文件" + sPath + "失败！");
                return false;
            }
        } else {
            // A missing file counts as success here, so a file that is already gone gives true. A
            // path that exists but is not a regular file gives false.
            if (!file.exists()) {
                LogUtils.INSTANCE.e("删除单个文件失败：" + sPath + "不存在！");
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 删除目录（文件夹）以及目录下的文件
     *
     * @param sPath 被删除目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    public static boolean deleteDirectory(String sPath) {
        //如果sPath不以文件分隔符结尾，自动添加文件分隔符
        if (!sPath.endsWith(File.separator)) {
            // java.io.File drops a trailing separator, so the added separator changes only the
            // text shown in the log messages.
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        //如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            LogUtils.INSTANCE.e("删除目录失败：" + sPath + "不存在！");
            return false;
        }
        // flag holds the result of the latest child deletion. The loop stops at the first failure,
        // so children deleted before it stay gone and the rest stay in place.
        boolean flag = true;
        //删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (File file : files) {
            //删除子文件
            if (file.isFile()) {
                flag = deleteSingleFile(file.getAbsolutePath());
                if (!flag) {
                    break;
                }
            } //删除子目录
            else if (file.isDirectory()) {
                // Subfolders are emptied by recursion first, because File.delete removes only
                // empty directories.
                flag = deleteDirectory(file.getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }
        if (!flag) {
            LogUtils.INSTANCE.e("删除目录失败！");
            return false;
        }
        //删除当前目录
        if (dirFile.delete()) {
            LogUtils.INSTANCE.e("--Method--", "Copy_Delete.deleteDirectory: 删除目录" + sPath + "成功！");
            return true;
        } else {
            LogUtils.INSTANCE.e("删除目录：" + sPath + "失败！");
            return false;
        }
    }

    public static void cleanCacheDir() {
        // Each folder path is CACHE_PATH joined to a relative constant with no separator added, so
        // one of the two parts must supply it. The results are ignored; a missing folder only logs
        // an error and is skipped.
        String basePath = VoiceConstants.CACHE_PATH;
        String transferPath = basePath + VoiceConstants.TRANSFER_PATH;
        String toAudioPath = basePath + VoiceConstants.ToAudio_PATH;
        String toAudioTransferPath = basePath + VoiceConstants.ToAudioTransfer_PATH;
        String toTextPath = basePath + VoiceConstants.TO_TEXT_PATH;
        List<String> paths = new ArrayList<>();
        paths.add(transferPath);
        paths.add(toAudioPath);
        paths.add(toAudioTransferPath);
        paths.add(toTextPath);
        for (String path : paths) {
            deleteDirectory(path);
        }
    }
}
