/*
 * Lists template strings in a RecyclerView. When one is clicked, it returns that string as the
 * host activity's result and closes the activity.
 */
package com.galvania.tecordtotext.ui.fragment

import android.content.Intent

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmemex.base.baseclass.BaseFragment
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.adapter.TextTemplateAdapter

class TextTemplateFragment(val list:MutableList<String>) : BaseFragment(),TextTemplateAdapter.TextTemplateCallback {
    override fun getLayoutId(): Int {
        return R.layout.fragment_text_template
    }

    override fun initView() {
        var adapter  = TextTemplateAdapter()
        adapter.setData(list)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(mActivity)
        // Registering the fragment as the callback makes adapter item clicks arrive in clickItem.
        adapter.setCallback(this)
    }

    // Hands the chosen template text back to the calling activity
    override fun clickItem(text: String) {
        val intent = Intent()
        intent.putExtra("text_key",text)
        // The launching activity receives result code 102 with the text stored under text_key.
        // mActivity must be non-null at this point.
        mActivity!!.setResult(102,intent)
        mActivity!!.finish()
    }
}
