/*
 * Converts between filesystem paths and DocumentFile tree URI strings. Paths containing
 * /Android/data/ become URIs that start with basicPath plus "/document/primary%3A" and use %2F for
 * each slash, while other paths are passed through or opened as plain files. treeToPath turns such
 * a URI back into a path under root. Both static prefixes are read once when the class loads and
 * are shared by every method.
 */
package com.galvania.tecordtotext.db;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.elmemex.base.util.LogUtils;

import java.io.File;

/**
 * 路径与 Android/data 的 DocumentFile URI 之间的转换
 * */
public class FileUriUtils {

    /**
     * Always ends in "/", so treeToPath can put it in place of the URI prefix and the rest of the
     * decoded path follows directly.
     */
    public static String root =  Environment.getExternalStorageDirectory().getPath() + "/";

    private static String basicPath = FileScanConstant.INSTANCE.getAndroidDataTreeUri().toString();

    /*
    *           传入：file://+真实路径 或 DocumentFile的URI字符串
    *           返回：真实路径
    * */
    public static String treeToPath(String uri){
        if (uri.contains(basicPath+"/document/primary")) {
           return uri.replace(basicPath+"/document/primary%3A",root).replace("%2F","/");
        }else {
            return uri.replace("file://", "");
        }
    }

    public static DocumentFile getDocumentFilePath(Context context,String path,String treeUri){
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        // A path starting with "/" splits into an empty first element, which counts as one of the
        // three skipped entries.
        String[] sp = path.split("/");
        // Segments before index 3 are skipped. Each later segment is looked up as a child of the
        // previous result, starting from the tree at treeUri; a missing segment gives null.
        for (int i=3;i<sp.length && documentFile != null;i++){
            documentFile = documentFile.findFile(sp[i]);
        }
        return documentFile;
    }
/*
*           传入路径
*           返回：DocumentFile
* */
    public static DocumentFile getDocumentFile(Context context,String path){
        DocumentFile documentFile = null;
        if (path.contains("/Android/data/")) {
            //访问AndroidData文件夹
            LogUtils.INSTANCE.d("----------AndroidData---------"+path);
            //收掉最后的 文件分隔符
            if (path.endsWith(File.separator)) {
                // Dropping a trailing separator keeps the encoded URI from ending in %2F.
                path = path.substring(0,path.length()-1);
            }
            //去掉根目录
            path = path.replace("/storage/emulated/0/","");
            //用 %2F代替 /
            path = path.replace("/","%2F");
            //尝试得到DocumentFile
            documentFile = DocumentFile.fromTreeUri(context, Uri.parse( basicPath + "/document/primary%3A" + path));

        }else {
            //用File来访问
            File file = new File(path);
            // Paths outside Android/data are wrapped directly as file-backed documents, with no
            // tree URI involved.
            documentFile = DocumentFile.fromFile(file);
        }
        return documentFile;
    }

    /*
    *          传入：路径
    *           返回：内部解析得到的Document File的URI字符串
    * */
    public static String changeToUri(String path){
        if (!path.contains("/Android/data/")) {
            // Callers therefore get back either the plain path or a tree URI string, depending on
            // the input.
            return path;
        }
        //收掉最后的 文件分隔符
        if (path.endsWith(File.separator)) {
            path = path.substring(0,path.length()-1);
        }
        //去掉根目录
        path = path.replace("/storage/emulated/0/","");
        //用 %2F代替 /
        path = path.replace("/","%2F");
        return   basicPath + "/document/primary%3A" + path;

    }

    /*
     * 	统一返回拼接的格式
     */
    public static String changeToUri2(String path) {
        // Empty segments from the leading slash, doubled slashes or a trailing slash are skipped
        // below, so "/storage/emulated/0/Android/data/pkg/files/" yields basicPath +
        // "/document/primary%3AAndroid%2Fdata%2Fpkg%2Ffiles".
        String[] segments = path.replaceAll("/storage/emulated/0/Android/data", "").split("/");
        StringBuilder stringBuilder = new StringBuilder(basicPath+"/document/primary%3AAndroid%2Fdata");
        for (String s : segments) {
            if (s.length() != 0) {
                stringBuilder.append("%2F").append(s);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Unlike changeToUri, builds on a fixed external storage tree URI rather than basicPath, with
     * no Android/data check and no trailing-separator trimming.
     */
    public static String changeToUri3(String path){
        path = path.replace("/storage/emulated/0/","");
        //用 %2F代替 /
        path = path.replace("/","%2F");
        return "content://com.android.externalstorage.documents/tree/primary%3A"+path;
    }
}
