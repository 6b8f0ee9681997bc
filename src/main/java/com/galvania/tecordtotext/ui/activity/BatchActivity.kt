/*
 * Shows a file list in multi-select mode and hands the chosen items back to the screen that opened
 * it. initView takes the shared list from FilesFragment or FolderActivity, according to the page
 * extra, and clears every item's select flag. The adapter reports taps through selectItem and
 * noSelectItem, which keep selectList up to date and repaint the buttons via upDataBtn. Delete and
 * move copy the selected items into the owning screen's static deleteList or moveList, set
 * DELETE_CODE or MOVE_CODE as the result and finish, so the caller reads those lists after the
 * result arrives. Cancel finishes with no result set.
 */
package com.galvania.tecordtotext.ui.activity

import android.graphics.Color
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.LogUtils
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.adapter.BatchAdapter
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.ui.fragment.FilesFragment
import kotlinx.android.synthetic.main.activity_batch.*

class BatchActivity : BaseActivity(), BatchAdapter.BatchCallback {

    // Holds positions into mList rather than items, and the delete and move handlers use them to
    // index FilesFragment.list or FolderActivity.list directly.
    private val selectList: MutableList<Int> = mutableListOf()
    private var mList: List<FileBean> = mutableListOf()
    private var adapter: BatchAdapter? = null
    private var page = 0
    // Only the select-all click flips this flag; taps reported through selectItem and noSelectItem
    // leave it as it is.
    private var isSelectAll = false

    companion object {
        val PAGE_KEY = "page_key"
        val PARENT_PAGE = 0
        val CHILD_PAGE = 1

        val DELETE_CODE = 123
        val MOVE_CODE = 321
    }

    override fun getLayoutId(): Int = R.layout.activity_batch

    override fun initView() {
        mImmersionBar
            .statusBarDarkFont(true)
            .statusBarColor(R.color.white)
            .init()
        adapter = BatchAdapter(this, this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // A missing extra defaults to PARENT_PAGE, and any value other than CHILD_PAGE also falls
        // back to FilesFragment.list.
        page = intent.getIntExtra(PAGE_KEY, PARENT_PAGE)
        mList = when (page) {
            PARENT_PAGE -> {
                FilesFragment.list
            }
            CHILD_PAGE -> {
                FolderActivity.list
            }
            else -> {
                FilesFragment.list
            }
        }
        // These are the same FileBean objects the opening screen holds, so resetting the flags
        // changes its list too.
        mList.forEach {
            it.select = false
        }
        adapter?.setData(mList)
        allSelect.setOnClickListener {
            mList.forEach {
                it.select = !isSelectAll
            }
            adapter?.setData(mList)
            // True means the previous click selected everything, so this click clears the
            // selection; the flag itself is flipped only after both branches.
            if (isSelectAll) {
                selectList.clear()
                upDataBtn()
                val buffer = StringBuffer()
                buffer.append("{")
                selectList.forEach {
                    buffer.append("$it  ")
                }
                buffer.append("}")
                LogUtils.e("----------------------清空       $buffer")
            } else {
                selectList.clear()
                // Rebuilds the positions from scratch, so a 3-item list gives {0, 1, 2} and
                // positions from earlier single taps are not duplicated.
                for (i in 0 until mList.size) {
                    selectList.add(i)
                }
                upDataBtn()
                val buffer = StringBuffer()
                buffer.append("{")
                selectList.forEach {
                    buffer.append("$it  ")
                }
                buffer.append("}")
                LogUtils.e("----------------------添加所有       $buffer")
            }
            isSelectAll = !isSelectAll
        }
        cancel.setOnClickListener {
            finish()
        }
        delete.setOnClickListener {
            if (selectList.size == 0) {
                return@setOnClickListener
            } else {
                // Both screens' lists are cleared whatever page is active, so entries from an
                // earlier batch cannot reach either caller.
                FilesFragment.deleteList.clear()
                FolderActivity.deleteList.clear()
                selectList.forEach {
                    if (page == PARENT_PAGE) {
                        FilesFragment.deleteList.add(FilesFragment.list[it])
                    } else {
                        FolderActivity.deleteList.add(FolderActivity.list[it])
                    }
                }
                // When nothing is selected the click returns early, before this line, and no
                // result code is set.
                setResult(DELETE_CODE)
                finish()
            }
        }
        move.setOnClickListener {
            var hasFolder = false
            // A single folder in the selection blocks the whole move, and the click is then
            // ignored, as it is with nothing selected.
            selectList.forEach {
                if (mList[it].is_folder) {
                    hasFolder = true
                }
            }
            // Folders cannot be moved
            if (!hasFolder && selectList.size != 0) {
                FilesFragment.moveList.clear()
                FolderActivity.moveList.clear()
                selectList.forEach {
                    if (page == PARENT_PAGE) {
                        FilesFragment.moveList.add(FilesFragment.list[it])
                    } else {
                        FolderActivity.moveList.add(FolderActivity.list[it])
                    }
                }
                setResult(MOVE_CODE)
                finish()
            }
        }
    }

    override fun selectItem(position: Int) {
        // Adds the position without checking for duplicates, so the count compared in upDataBtn
        // relies on each position being reported once while it is selected.
        selectList.add(position)
        upDataBtn()
        val buffer = StringBuffer()
        buffer.append("{")
        selectList.forEach {
            buffer.append("$it  ")
        }
        buffer.append("}")
        LogUtils.e("----------------------添加$position       $buffer")
    }

    override fun noSelectItem(position: Int) {
        // A position that is not stored is ignored; removeAt takes the index where the Int is
        // stored, not the position value itself.
        if (selectList.indexOf(position) != -1) {
            selectList.removeAt(selectList.indexOf(position))
        }
        upDataBtn()
        val buffer = StringBuffer()
        buffer.append("{")
        selectList.forEach {
            buffer.append("$it  ")
        }
        buffer.append("}")
        LogUtils.e("----------------------移除$position       $buffer")
    }

    // Highlights delete whenever anything is selected, and move only when no selected item is a
    // folder, which is the same rule the move click applies. The select-all icon is checked only
    // when the counts match and are nonzero: 4 of 4 shows ic_select_y, while an empty list stays
    // ic_select_n.
    private fun upDataBtn() {
        if (selectList.size != 0) {
            delete_icon.setImageResource(R.drawable.ic_batch_delete_y)
            delete_text.setTextColor(Color.parseColor("#1EC49E"))
            var hasFolder = false
            selectList.forEach {
                if (mList[it].is_folder) {
                    hasFolder = true
                }
            }
            if (hasFolder) {
                move_icon.setImageResource(R.drawable.ic_batch_move_n)
                move_text.setTextColor(Color.parseColor("#CFCFCF"))
            } else {
                move_icon.setImageResource(R.drawable.ic_batch_move_y)
                move_text.setTextColor(Color.parseColor("#1EC49E"))
            }
        } else {
            delete_icon.setImageResource(R.drawable.ic_batch_delete_n)
            delete_text.setTextColor(Color.parseColor("#CFCFCF"))
            move_icon.setImageResource(R.drawable.ic_batch_move_n)
            move_text.setTextColor(Color.parseColor("#CFCFCF"))
        }
        if (selectList.size == mList.size && selectList.size != 0) {
            allSelect.setImageResource(R.drawable.ic_select_y)
        } else {
            allSelect.setImageResource(R.drawable.ic_select_n)
        }
    }

}
