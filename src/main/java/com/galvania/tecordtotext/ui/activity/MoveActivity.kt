/*
 * Lets the user pick a destination folder and returns its id to the caller. The root view lists
 * the root folders first, then the root files sorted by the saved sort preference. Tapping a
 * folder arrives through MoveCallback, shows that folder's children and records its id in
 * selectFolderId. Back, from either the system or the bar, leaves a child view for the root list
 * and resets the selection to 0. Confirm returns selectFolderId under RETURN_DATA with RESULTCODE,
 * so confirming at the root returns 0.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.adapter.MoveAdapter
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.db.gen.FileBeanDao
import kotlinx.android.synthetic.main.activity_move.*

class MoveActivity : BaseActivity(), MoveAdapter.MoveCallback {

    private var adapter: MoveAdapter? = null

    // Root listing kept so that leaving a child view can show it again without a new query.
    private val list= mutableListOf<FileBean>()
    // Chosen destination; 0 means the root, whose items have folder_id 0.
    private var selectFolderId = 0L
    private var childList = mutableListOf<FileBean>()

    // True while a folder's children are shown. Both back paths check it to choose between
    // returning to the root and finishing.
    private var isChildFolder = false
    private var folderId = 0L

    override fun getLayoutId() = R.layout.activity_move

    override fun initView() {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).init()
        folderId = intent.getLongExtra(FOLDER_ID, 0)
        adapter = MoveAdapter(this,this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        getDbData()
        barBack.setOnClickListener { 
            if (isChildFolder){
                adapter?.setData(list)
                isChildFolder = false
                selectFolderId = 0
            }else{
                finish()
            }
        }
        cancel.setOnClickListener { 
            finish()
        }
        confirm.setOnClickListener { 
            val intent = Intent()
            intent.putExtra(RETURN_DATA,selectFolderId)
            setResult(RESULTCODE,intent)
            finish()
        }
    }

    // Builds the root list from two queries on folder_id 0, one for folders and one for files.
    // Only files are sorted. Sort type 0 or any unknown value puts the newest update_time first, 1
    // the oldest first, 2 the largest file_size first and 3 the smallest first. Files of sizes 5,
    // 9 and 2 under type 2 appear as 9, 5, 2, after all the folders.
    fun getDbData(){
        DaoUtilsStore.getInstance().fileDaoUtils.clean()
        
        //排序方式
        val sortType = SPUtil.getInstance().getInt(VoiceConstants.SORT_TYPE)
        //根目录下的文件夹
        val folderData = DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(
                FileBeanDao.Properties.Folder_id.eq(0),
                FileBeanDao.Properties.Is_folder.eq(true)
        )
        //根目录下的文件
        val allData = DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(
                FileBeanDao.Properties.Folder_id.eq(0),
                FileBeanDao.Properties.Is_folder.eq(false)
        )
        // Cleared first so that a repeated call replaces the root listing instead of appending to
        // it.
        list.clear()

        when(sortType){
            0 -> if (allData.size > 1) allData.sortByDescending { it.update_time }
            1 -> if (allData.size > 1) allData.sortBy { it.update_time }
            2 -> if (allData.size > 1) allData.sortByDescending { it.file_size }
            3 -> if (allData.size > 1) allData.sortBy { it.file_size }
            else -> if (allData.size > 1) allData.sortByDescending { it.update_time }
        }

        //文件夹放上面
        for (bean in folderData){
            list.add(bean)
        }
        //文件放后面
        for (bean in allData){
            list.add(bean)
        }

        adapter?.setData(list)
    }

    // Shows every item whose folder_id equals the tapped folder's file_id, files and subfolders
    // alike, unsorted, and makes that folder the current selection.
    override fun clickFolder(bean: FileBean) {
        title_text.text = bean.file_name
        childList = DaoUtilsStore.getInstance().fileDaoUtils.queryByQueryBuilder(
                FileBeanDao.Properties.Folder_id.eq(bean.file_id)
        )
        adapter?.setData(childList)
        isChildFolder = true
        selectFolderId = bean.file_id
    }

    // Files cannot be chosen as a destination, so tapping one only shows a prompt.
    override fun clickFile() {
        ToastUtil.showToast("请选择文件夹")
    }

    // Same as barBack: from a child view it restores the root list and clears the selection
    // instead of leaving the screen.
    override fun onBackPressed() {
        if (isChildFolder){
            adapter?.setData(list)
            isChildFolder = false
            selectFolderId = 0
        }else{
            super.onBackPressed()
        }
    }
    
    companion object{
        /**
         * FOLDER_ID names the incoming extra; RETURN_DATA and RESULTCODE form the reply sent by
         * confirm.
         */
        val FOLDER_ID = "folder_id"
        val RETURN_DATA = "return_data"
        val RESULTCODE = 333
        val REQUESTCODE = 444
    }
}
