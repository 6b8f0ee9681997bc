/*
 * Helpers for the user session, media files and the picture picker. The session methods read the
 * JSON stored under "userbean" in SPUtil and parse it into a UserBean on every call. They fall
 * back to false, "" or 0 when that entry is empty or cannot be read, and cleanDate blanks it along
 * with the login flags. The other methods turn drawables into bitmaps, pick a file name not yet
 * stored in the FileBean table, read media duration with MediaPlayer, build a white
 * PictureSelectorUIStyle and resolve a Uri to a file path.
 */
package com.galvania.tecordtotext.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.elmemex.base.BaseApplication;

import com.elmemex.base.bean.UserBean;
import com.elmemex.base.util.GsonUtils;
import com.elmemex.base.util.SPUtil;
import com.elmemex.base.util.TimeUtils;
import com.luck.picture.lib.style.PictureSelectorUIStyle;
import com.galvania.tecordtotext.R;
import com.galvania.tecordtotext.db.DaoUtilsStore;
import com.galvania.tecordtotext.db.gen.FileBeanDao;

/**
 * 其它工具类
 */
@SuppressWarnings("unused")
public class OtherUtils {


    /**
     * 判断用户是否开通vip
     *
     * @return vip未过期返回true
     */
    public static boolean isVip() {
        // An empty stored user, as cleanDate leaves it, means not a VIP. The stored string is read
        // again for each check and for parsing.
        if (SPUtil.getInstance().getString("userbean") == null || SPUtil.getInstance().getString("userbean").length() == 0) {
            return false;
        }
        try {
            UserBean userBean = GsonUtils.parseObject(SPUtil.getInstance().getString("userbean"), UserBean.class);
            // VIP only when the expiry text is present and TimeUtils.StringToDate gives a value
            // later than the current millisecond clock. A parse error or a null data object
            // throws, is caught, and ends in false.
            if (userBean.getData().getVipexpiretime() != null && userBean.getData().getVipexpiretime().length() > 0 && TimeUtils.StringToDate(userBean.getData().getVipexpiretime()) > System.currentTimeMillis()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static String vipTime() {
        if (SPUtil.getInstance().getString("userbean") == null || SPUtil.getInstance().getString("userbean").length() == 0) {
            return "";
        }
        try {
            UserBean userBean = GsonUtils.parseObject(SPUtil.getInstance().getString("userbean"), UserBean.class);
            // When the vip field equals 13, a fixed label is returned instead of a date.
            if (userBean.getData().getVip() == 13) {
                return "永久";
            } else {
                // Keeps the text before the last space, so an expiry written as a date part, a
                // space and a time part yields just the date part. With no space, substring(0, -1)
                // throws and the catch returns "". A null expiry also ends in "".
                return userBean.getData().getVipexpiretime().substring(0, userBean.getData().getVipexpiretime().lastIndexOf(" "));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static int getUserId() {

        if (SPUtil.getInstance().getString("userbean") == null || SPUtil.getInstance().getString("userbean").length() == 0) {

            // 0 stands for both "no stored user" and "parse failure", so callers cannot tell
            // either apart from a user whose id is 0.
            return 0;
        }
        try {
            UserBean userBean = GsonUtils.parseObject(SPUtil.getInstance().getString("userbean"), UserBean.class);
            return userBean.getData().getId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * 获取drawble资源文件的Bitmap
     *
     * @param resId drawble资源文件Id
     * @return drawble资源文件的Bitmap
     */
    @SuppressWarnings("deprecation")
    public static Bitmap getBitmap(Context context, int resId) {
        Bitmap bitmap;
        // Above Lollipop (API 22 and later), the drawable is drawn onto an ARGB_8888 canvas at its
        // intrinsic size, which also works for vector drawables that BitmapFactory cannot decode.
        // A drawable with no intrinsic size reports -1, which makes createBitmap throw.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = context.getDrawable(resId);
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds must match the canvas, or the drawable draws at its own, possibly empty,
            // bounds.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } else {
            // API 21 and below decode the resource directly, which yields a bitmap only for bitmap
            // resources.
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        }

        return bitmap;
    }

    /**
     * 获取文件的名字,名字重复会返回当fileName(1)
     *
     * @param defaultFileName 默认的名字
     */
    public static String getFileName(String defaultFileName) {
        // The name must contain a dot, or lastIndexOf returns -1 and substring throws. "a.mp3"
        // splits into "a" and ".mp3".
        String ext = defaultFileName.substring(defaultFileName.lastIndexOf("."));
        String name = defaultFileName.substring(0, defaultFileName.lastIndexOf("."));
        // Each clash appends another "(1)" and queries the table again, so "a.mp3" becomes
        // "a(1).mp3", then "a(1)(1).mp3", and never "a(2).mp3".
        if (DaoUtilsStore.getInstance().getFileDaoUtils().queryByQueryBuilder(FileBeanDao.Properties.File_name.eq(defaultFileName)).size() > 0) {
            return getFileName(name + "(1)" + ext);
        } else {
            return defaultFileName;
        }
    }

    /**
     * 获取音频的长度
     *
     * @param path 路径
     */
    public static int getVoiceLength(String path) {
        // prepare runs synchronously and blocks the calling thread while the source is read. The
        // duration is in milliseconds, and release runs on both paths so the native player is
        // freed.
        MediaPlayer mediaPlayer = new MediaPlayer();// 创建媒体播放器
        try {
            mediaPlayer.setDataSource(path); // 设置数据源
            mediaPlayer.prepare(); // 准备以读取时长
            int duration = mediaPlayer.getDuration();
            mediaPlayer.release();
            return duration;
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
        }
        // 0 is returned for any source that cannot be set or prepared.
        return 0;
    }

    /**
     * 清除SharedPreferences中的登录及用户相关内容
     */
    public static void cleanDate() {
        // Blanking "userbean" makes isVip, vipTime and getUserId fall back to false, "" and 0 on
        // their next call.
        SPUtil.getInstance()
                .putBoolean("islogin", false)
                .putBoolean("iscode", false)
                .putBoolean("isrememberpwd", false)
                .putBoolean("isrememberuser", false)
                .putBoolean("isloginbythird", false)
                .putBoolean("isvip", false)
                .putString("openid", "")
                .putString("logintype", "")
                .putString("userbean", "")
                .putString("username", "")
                .putString("userpwd", "")
                .putString("othername", "");
    }

    public static PictureSelectorUIStyle getWhiteStyle() {

        // A new style object is built on each call, so a caller can change its copy without
        // affecting others.
        PictureSelectorUIStyle mWhiteStyle = new PictureSelectorUIStyle();
        // 状态栏背景色
        mWhiteStyle.picture_statusBarBackgroundColor = Color.parseColor("#ffffff");
        // 外部背景色
        mWhiteStyle.picture_container_backgroundColor = Color.parseColor("#ffffff");
        // 状态栏字体颜色是否变化
        mWhiteStyle.picture_statusBarChangeTextColor = true;
        mWhiteStyle.picture_switchSelectTotalStyle = false;

        // 底部导航条背景
        mWhiteStyle.picture_navBarColor = Color.parseColor("#393a3e");

        // 单选框风格
        mWhiteStyle.picture_check_style = R.drawable.selector_video_checkbox;
        // 标题栏返回按钮 左边的箭头
        mWhiteStyle.picture_top_leftBack = R.drawable.ic_arrow_left_black;

        // 标题栏右侧文字颜色
        mWhiteStyle.picture_top_titleRightTextColor = new int[]{Color.parseColor("#FF19AC59"), Color.parseColor("#FF19AC59")};
        mWhiteStyle.picture_top_titleRightTextSize = 14;

        // 标题的字体大小
        mWhiteStyle.picture_top_titleTextSize = 18;

        // 标题栏  向上的箭头
        mWhiteStyle.picture_top_titleArrowUpDrawable = R.drawable.ic_black_arrow_top;
        // 标题栏  向下的箭头
        mWhiteStyle.picture_top_titleArrowDownDrawable = R.drawable.ic_black_arrow_bottom;
        // 标题文字颜色
        mWhiteStyle.picture_top_titleTextColor = Color.parseColor("#141414");
        // 标题栏背景色
        mWhiteStyle.picture_top_titleBarBackgroundColor = Color.parseColor("#ffffff");

        // 相册项目的字体大小
        mWhiteStyle.picture_album_textSize = 16;

        // 相册项目背景样式
        mWhiteStyle.picture_album_backgroundStyle = com.luck.picture.lib.R.drawable.picture_item_select_bg;
        // 相册字体颜色
        mWhiteStyle.picture_album_textColor = Color.parseColor("#4d4d4d");
        // 右侧打钩样式
        mWhiteStyle.picture_album_checkDotStyle = R.drawable.ic_select_video_y;

        // 选择预览
        mWhiteStyle.picture_bottom_previewTextSize = 14;
        mWhiteStyle.picture_bottom_previewTextColor = new int[]{Color.parseColor("#ffffff"), Color.parseColor("#ffffff")};

        // 选择完成的数字大小
        mWhiteStyle.picture_bottom_completeRedDotTextSize = 12;
        // 底部完成文字大小
        mWhiteStyle.picture_bottom_completeTextSize = 14;
        // 选择完成的数字颜色
        mWhiteStyle.picture_bottom_completeRedDotTextColor = Color.parseColor("#FFFFFF");
        // 选择完成的数字背景
        mWhiteStyle.picture_bottom_completeRedDotBackground = R.drawable.picture_num_oval;
        // 底部完成文字颜色
        mWhiteStyle.picture_bottom_completeTextColor = new int[]{Color.parseColor("#9b9b9b"), Color.parseColor("#FF19AC59")};
        // 底部条背景颜色
        mWhiteStyle.picture_bottom_barBackgroundColor = Color.parseColor("#ffffff");

        // 拍照项背景颜色
        mWhiteStyle.picture_adapter_item_camera_backgroundColor = Color.parseColor("#999999");

        mWhiteStyle.picture_adapter_item_camera_textColor = Color.parseColor("#FFFFFF");
        // 拍照项文字大小
        mWhiteStyle.picture_adapter_item_camera_textSize = 14;
        // 拍照项文字上方图标
        mWhiteStyle.picture_adapter_item_camera_textTopDrawable = com.luck.picture.lib.R.drawable.picture_icon_camera;

        // 图片列表右上角文字大小
        mWhiteStyle.picture_adapter_item_textSize = 12;
        // 图片列表右上角文字颜色
        mWhiteStyle.picture_adapter_item_textColor = Color.parseColor("#FFFFFF");
        // 视频左下角的图标
        mWhiteStyle.picture_adapter_item_video_textLeftDrawable = com.luck.picture.lib.R.drawable.picture_icon_video;
        // 音频左下角的图标
        mWhiteStyle.picture_adapter_item_audio_textLeftDrawable = com.luck.picture.lib.R.drawable.picture_icon_audio;

        // 底部“原图”多选框文字大小
        mWhiteStyle.picture_bottom_originalPictureTextSize = 14;
        // 底部原图多选框的样式
        mWhiteStyle.picture_bottom_originalPictureCheckStyle = com.luck.picture.lib.R.drawable.picture_original_wechat_checkbox;
        // 底部“原图”多选框文字的颜色
        mWhiteStyle.picture_bottom_originalPictureTextColor = Color.parseColor("#FFFFFF");

        // 选择预览文字
        mWhiteStyle.picture_bottom_previewNormalText = com.luck.picture.lib.R.string.picture_preview;
        // 底部原图文字
        mWhiteStyle.picture_bottom_originalPictureText = com.luck.picture.lib.R.string.picture_original_image;
        // 底部默认文字
        mWhiteStyle.picture_bottom_completeDefaultText = com.luck.picture.lib.R.string.picture_please_select;
        // 底部选择文字，有个括号，显示选择数
        mWhiteStyle.picture_bottom_completeNormalText = R.string.text_picture_completed;
        // 相机的控件上面的文字
        mWhiteStyle.picture_adapter_item_camera_text = com.luck.picture.lib.R.string.picture_take_picture;
        // 标题栏  取消的文字 选中照片成功显示的地方
        mWhiteStyle.picture_top_titleRightDefaultText = com.luck.picture.lib.R.string.picture_cancel;
        // 标题栏  取消的文字 默认没有点击选择照片之前
        mWhiteStyle.picture_top_titleRightNormalText = com.luck.picture.lib.R.string.picture_cancel;
        // 选择预览文字
        mWhiteStyle.picture_bottom_previewDefaultText = com.luck.picture.lib.R.string.picture_preview;

        return mWhiteStyle;

    }


    /**
     * 获取音频/视频长度
     *
     * @param path 文件路径
     * @return 时长（毫秒），失败返回0
     */
    public static int getDuration(String path) {

        // Same steps as getVoiceLength: a synchronous prepare, a duration in milliseconds, release
        // on success and failure, and 0 when the source cannot be opened.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            int duration = mediaPlayer.getDuration();
            mediaPlayer.release();
            return duration;
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
        }

        return 0;
    }

    /**
     * 获取Uri对应的文件路径，查不到时返回Uri的路径
     */
    public static String getRealFilePath(Uri uri) {
        // A null Uri gives "" rather than null.
        if (uri == null) {
            return "";
        }
        String scheme = uri.getScheme();
        // A Uri with no scheme or with the file scheme already holds the path, so no query is
        // made.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        String path = null;
        // Other schemes, such as content, are looked up for the DATA column through the
        // application's ContentResolver. try-with-resources closes the cursor, and a failing query
        // is printed and ignored.
        try (Cursor cursor = BaseApplication.application.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex returns -1 when the result has no DATA column, which leaves path
                // null.
                if (index > -1) {
                    path = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Falls back to the Uri's own path when no DATA value was found; for a content Uri, that
        // is the provider's path rather than a file location.
        return path != null ? path : uri.getPath();
    }

}
