/*
 * Shows the current user's server-side files in a list that switches between a normal adapter and
 * an edit adapter. getData fetches and parses the list, stores it in list and resets to normal
 * mode. Tapping an item downloads it into the local save folder and inserts a FileBean row.
 * deleteSelected sends the ids of selected items to the server and refetches on success. Network
 * callbacks parse off the UI thread and touch views only inside runOnUiThread.
 */
package com.galvania.tecordtotext.ui.activity

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.adapter.CloudAdapter
import com.galvania.tecordtotext.adapter.CloudEditAdapter
import com.galvania.tecordtotext.bean.CloudFileBean
import com.galvania.tecordtotext.bean.DataBean
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.db.gen.FileBeanDao
import com.galvania.tecordtotext.utils.HttpUtils
import com.galvania.tecordtotext.utils.OtherUtils
import kotlinx.android.synthetic.main.activity_cloud.*
import java.io.File

/**
 * 云端文件：列出已上传的文件，点击下载到文件库，编辑模式下可批量删除
 */
class CloudActivity : BaseActivity(), CloudAdapter.CloudCallback {
    /**
     * Passes the activity as the callback, so item taps reach clickItem.
     */
    private val adapter by lazy { CloudAdapter(this, this) }
    private val editAdapter by lazy { CloudEditAdapter(this) }
    /**
     * Replaced as a whole by each successful fetch; both adapters and deleteSelected read this
     * same list.
     */
    private var list: List<CloudFileBean.ListItem> = arrayListOf()
    private var isEdit = false

    override fun getLayoutId(): Int = R.layout.activity_cloud

    override fun initView() {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).init()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        barBack.setOnClickListener { finish() }
        edit.setOnClickListener { setEdit(!isEdit) }
        delete.setOnClickListener { deleteSelected() }
        getData()
    }

    /**
     * Clears every isSelect flag on each switch, so edit mode always starts with nothing selected.
     * It swaps the adapter instead of updating one in place.
     */
    private fun setEdit(editMode: Boolean) {
        isEdit = editMode
        list.forEach { it.isSelect = false }
        if (editMode) {
            edit.text = "完成"
            visible(delete)
            editAdapter.setData(list)
            recyclerView.adapter = editAdapter
        } else {
            edit.text = "编辑"
            gone(delete)
            adapter.setData(list)
            recyclerView.adapter = adapter
        }
    }

    private fun getData() {
        loadingDialog.setTitleText("加载中...").show()
        HttpUtils.queryFile(OtherUtils.getUserId(), object : HttpUtils.RequestCallback {
            override fun onSuccess(date: String?) {
                val bean = try {
                    GsonUtils.parseObject(date, CloudFileBean::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                // Parsing has already happened on the callback thread; only view work runs on the
                // UI thread.
                runOnUiThread {
                    loadingDialog.dismiss()
                    // A parse failure leaves bean null, which lands in else with the fallback
                    // message.
                    if (bean?.msg == "OK") {
                        // A success with no data or no list gives an empty list, which shows the
                        // no-data view.
                        list = bean?.data?.list ?: arrayListOf()
                        // Resets to normal mode, so the refetch after a delete leaves edit mode.
                        setEdit(false)
                        showNoData()
                    } else {
                        ToastUtil.showCenterToast(bean?.msg ?: "获取云端文件失败")
                        // On failure list keeps its old value, so earlier items stay visible if
                        // there were any.
                        showNoData()
                    }
                }
            }

            override fun onFailure(msg: String?, e: Exception?) {
                runOnUiThread {
                    loadingDialog.dismiss()
                    ToastUtil.showCenterToast("连接服务器出错")
                    showNoData()
                }
            }
        })
    }

    private fun showNoData() {
        if (list.isEmpty()) {
            visible(noData)
            gone(recyclerView)
        } else {
            gone(noData)
            visible(recyclerView)
        }
    }

    /**
     * 下载到文件库并写入数据库；同名文件已存在时不下载
     */
    override fun clickItem(item: CloudFileBean.ListItem) {
        // Matches on file_name alone across every stored row, so a different file with the same
        // name also blocks the download.
        val exist = DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(
            FileBeanDao.Properties.File_name.eq(item.file_name)
        )
        if (exist.size > 0) {
            ToastUtil.showCenterToast("该文件已存在")
            return
        }
        val dir = File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // The server's file name is used unchanged as the local name.
        val path = VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + item.file_name
        loadingDialog.setTitleText("下载中...").show()
        HttpUtils.downloadFile(item.file_address, path, object : HttpUtils.RequestCallback {
            override fun onSuccess(date: String?) {
                val file = File(path)
                val fileBean = FileBean()
                fileBean.file_name = file.name
                fileBean.file_path = file.path
                fileBean.file_size = file.length()
                fileBean.is_folder = false
                fileBean.save_time = System.currentTimeMillis()
                fileBean.folder_id = 0
                fileBean.duration = OtherUtils.getVoiceLength(file.path)
                fileBean.origin = 0
                fileBean.url = item.file_address
                // If the row cannot be stored, the downloaded file is deleted so that disk and
                // database stay in step.
                val isSuccess = DaoUtilsStore.getInstance().fileDaoUtils.insert(fileBean)
                if (!isSuccess) {
                    file.delete()
                }
                runOnUiThread {
                    loadingDialog.dismiss()
                    if (isSuccess) {
                        // Once any download succeeds, RESULT_OK stays set for when the activity
                        // finishes, even if a later download fails.
                        setResult(RESULT_OK)
                        ToastUtil.showCenterToast("下载成功")
                    } else {
                        ToastUtil.showCenterToast("下载失败")
                    }
                }
            }

            override fun onFailure(msg: String?, e: Exception?) {
                // Removes whatever partial file may have been written at the target path.
                File(path).delete()
                runOnUiThread {
                    loadingDialog.dismiss()
                    ToastUtil.showCenterToast("下载失败")
                }
            }
        })
    }

    private fun deleteSelected() {
        // Joins the selected ids with commas, e.g. items 3 and 7 give "3,7"; with nothing selected
        // the string is empty and no request is sent.
        val ids = list.filter { it.isSelect }.joinToString(",") { it.id.toString() }
        if (ids.isEmpty()) {
            ToastUtil.showCenterToast("请选择要删除的文件")
            return
        }
        loadingDialog.setTitleText("删除中...").show()
        HttpUtils.deleteFile(ids, object : HttpUtils.RequestCallback {
            override fun onSuccess(date: String?) {
                val ok = try {
                    // Counts as success only when the reply parses and msg equals "OK"; any parse
                    // error counts as failure.
                    GsonUtils.parseObject(date, DataBean::class.java).msg == "OK"
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
                runOnUiThread {
                    loadingDialog.dismiss()
                    if (ok) {
                        ToastUtil.showCenterToast("删除成功")
                        // Refetching reloads the list and, through setEdit(false), ends edit mode.
                        getData()
                    } else {
                        ToastUtil.showCenterToast("删除失败")
                    }
                }
            }

            override fun onFailure(msg: String?, e: Exception?) {
                runOnUiThread {
                    loadingDialog.dismiss()
                    ToastUtil.showCenterToast("连接服务器出错")
                }
            }
        })
    }
}
