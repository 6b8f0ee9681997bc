/*
 * Shows FileBean items in a RecyclerView through a MergeSelectAdapter and forwards the adapter's
 * events to the Callback passed in. The fragment is its own FileCallback, so empty-state,
 * pause/start, data-source and item-click events pass through it to callback. Item clicks reach
 * callback as fileItemCallback. It reuses the fragment_import layout, so it depends on that
 * layout's recyclerView and noData ids.
 */
package com.galvania.tecordtotext.ui.fragment

import android.app.Activity
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base.baseclass.BaseFragment
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.adapter.MergeSelectAdapter
import com.galvania.tecordtotext.db.FileBean

class MergeFragment constructor(var list:MutableList<FileBean>, var callback:Callback): BaseFragment(),MergeSelectAdapter.FileCallback {
    var adapter:MergeSelectAdapter ? =null

    override fun getLayoutId(): Int {
        return R.layout.fragment_import
    }

    override fun initView() {
        super.initView()
        // The Activity cast needs an Activity host. Before this line runs, adapter is null, so
        // setData, addData and the refresh in setUserVisibleHint are ignored.
        adapter =MergeSelectAdapter(context as Activity,this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =LinearLayoutManager(getContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =adapter
        adapter?.setData(list)
    }
    fun setData(list:MutableList<FileBean>){
        adapter?.setData(list)
    }
    fun addData(item: FileBean) {
        adapter?.addData(item)
    }
    interface Callback{
        fun setDataSource(list:MutableList<FileBean>,path:String)
        fun fileItemCallback(bean: FileBean)
        fun pause()
        fun start()
    }

    override fun NullData(visible: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.noData).visibility = if(visible) View.VISIBLE else View.INVISIBLE
    }

    override fun setDataSource(path:String) {
        if(adapter?.mList != null) {
            // Passes along the adapter's current list rather than the constructor list, and sends
            // nothing at all while mList is null.
            callback.setDataSource(adapter?.mList!!, path)
        }
    }

    override fun pause() {
        callback.pause()
    }

    override fun start() {
        callback.start()
    }

    override fun click(bean: FileBean) {
        callback.fileItemCallback(bean)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            adapter?.notifyDataSetChanged()

        }

    }
}
