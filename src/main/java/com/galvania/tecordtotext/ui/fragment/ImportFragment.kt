/*
 * Shows a list of FileBean items in a RecyclerView through an ImportAdapter and forwards the
 * adapter's events to the Callback passed in at construction. The fragment registers itself as the
 * adapter's FilePathCallback, so empty-state, pause/start, data-source and click events pass
 * through here on their way to callback. setData and addData only reach the adapter after initView
 * has created it.
 */
package com.galvania.tecordtotext.ui.fragment

import android.app.Activity
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base.baseclass.BaseFragment
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.adapter.ImportAdapter
import com.galvania.tecordtotext.db.FileBean

class ImportFragment constructor(var list:MutableList<FileBean>, var callback:Callback): BaseFragment(),ImportAdapter.FilePathCallback {
    var adapter:ImportAdapter ? =null

    override fun getLayoutId(): Int {
        return R.layout.fragment_import
    }

    override fun initView() {
        super.initView()
        // The cast needs the fragment to be attached to an Activity host. Until this line runs,
        // adapter is null, so setData, addData and the visibility refresh do nothing.
        adapter =ImportAdapter(context as Activity,this)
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
        fun filePathCallback(bean: FileBean)
        fun pause()
        fun start()
    }

    override fun NullData(visible: Boolean) {
        // INVISIBLE hides the empty-state view but keeps the space it takes in the layout.
        requireView().findViewById<LinearLayout>(R.id.noData).visibility = if(visible) View.VISIBLE else View.INVISIBLE
    }

    override fun setDataSource(path:String) {
        // Forwards the adapter's current list, not the constructor list, and sends nothing while
        // mList is null.
        if(adapter?.mList != null) {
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
        callback.filePathCallback(bean)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            adapter?.notifyDataSetChanged()

        }

    }

}
