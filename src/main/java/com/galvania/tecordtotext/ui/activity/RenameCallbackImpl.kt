/*
 * Moves the file first and updates the database and title only when the move succeeds; otherwise
 * the bean's file_name is put back from the old file.
 */
package com.galvania.tecordtotext.ui.activity

import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.ui.dialog.ReNameDialog
import kotlinx.android.synthetic.main.activity_audio_to_text.*
import java.io.File

/**
 * 详情页重命名：file_name 已由对话框改好，这里移动文件、更新数据库和标题
 */
class RenameCallbackImpl(val activity: AudioToTextActivity) : ReNameDialog.ReNameCallback {
    override fun fileName(bean: FileBean) {
        val oldFile = File(bean.file_path)
        try {
            // The new path is built in the fixed save folder rather than the old file's folder, so
            // renaming also moves a file kept elsewhere.
            val newFile = File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + bean.file_name)
            if (oldFile.renameTo(newFile)) {
                bean.file_path = newFile.path
                DaoUtilsStore.getInstance().fileDaoUtils.update(bean)
                activity.barTitle.text = bean.file_name
                ToastUtil.showToast("修改成功")
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The database row is left untouched on this path.
        bean.file_name = oldFile.name
        ToastUtil.showToast("修改失败")
    }
}
