/*
 * Shows the tools page as a three-column grid of tool entries and turns each tapped entry into the
 * launch of a matching screen. ToolsAdapter draws the entries from ListData.toolsFunction and
 * reports taps back through its Callback, which this fragment implements. itemClick maps the
 * reported number to an Activity, and many branches first pass through a storage permission
 * request. Screens whose result matters are started through the host Activity with MainFragment
 * request codes, so their results reach that Activity rather than this fragment.
 */
package com.galvania.tecordtotext.ui.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.util.permission.PermissionUtils
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.galvania.tecordtotext.ListData
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.adapter.ToolsAdapter
import com.galvania.tecordtotext.ui.activity.AudioSelectActivity
import com.galvania.tecordtotext.ui.activity.CropActivity
import com.galvania.tecordtotext.ui.activity.ImportAudioActivity
import com.galvania.tecordtotext.ui.activity.MergeSelectActivity
import com.galvania.tecordtotext.ui.activity.RecordActivity
import com.galvania.tecordtotext.ui.activity.TextToVoiceActivity
import com.galvania.tecordtotext.ui.activity.TextTranslationActivity
import com.galvania.tecordtotext.ui.activity.ToTextActivity
import com.galvania.tecordtotext.ui.activity.ToTextActivity2
import com.galvania.tecordtotext.ui.activity.VoiceTranslationActivity
import com.galvania.tecordtotext.utils.GlideEngine
import com.galvania.tecordtotext.utils.OtherUtils

class ToolsFragment: BaseFragment(), ToolsAdapter.Callback{

    //工具页面

    private val adapter by lazy { ToolsAdapter(requireContext()) }

    override fun getLayoutId(): Int = R.layout.fragment_tools

    override fun initView() {
        super.initView()
        // Registers this fragment as the tap receiver, so every tapped entry arrives in itemClick
        // as its function number.
        adapter.setCallback(this)
        // toMutableList hands the adapter a new list, so changes the adapter makes never touch the
        // shared ListData.toolsFunction.
        adapter.setData(ListData.toolsFunction.toMutableList())
        // Three entries per row, so nine entries fill three rows.
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = GridLayoutManager(requireContext(), 3)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    /**
     * The function number comes from the adapter, not the list position. Numbers without a branch,
     * such as 12 or anything above 15, match nothing and do nothing.
     */
    override fun itemClick(function: Int) {
        when(function){
            // Calling startActivityForResult on the host Activity sends the result to that
            // Activity's onActivityResult. The cast needs the fragment to be attached to an
            // Activity.
            0->{
                (context as Activity).startActivityForResult(Intent(context, ToTextActivity::class.java), MainFragment.TO_TEXT)
            }
            1->{
                // The storage permission and a rationale message go to
                // PermissionUtils.askPermission. The action for this entry is the trailing lambda.
                PermissionUtils.askPermission(mActivity,"我们将向您申请存储权限，该权限将用来获取需要打开的视频文件",
                    arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)){
                    // Branches 1, 4 and 7 all run this same video picker.
                    showVideo()
                }
            }
            2->{
                PermissionUtils.askPermission(mActivity,"我们将向您申请存储权限，该权限将用来获取需要提取文字的图片",
                    arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)){
                    // Started with plain startActivity, so no result comes back here.
                    startActivity(Intent(mActivity, CropActivity::class.java))
                }

            }
            3->{
                //文字转音频
                (context as Activity).startActivityForResult(Intent(context,TextToVoiceActivity::class.java),MainFragment.TEXT_AUDIO)
            }
            4->{
                PermissionUtils.askPermission(mActivity,"我们将向您申请存储权限，该权限将用来获取需要打开的视频文件",
                    arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)){
                    showVideo()
                }
            }
            5->{
                //语音互译
                startActivity(Intent(context,VoiceTranslationActivity::class.java))
            }
            6->{
                //音频文件转文字
                (context as Activity).startActivityForResult(Intent(context, ToTextActivity2::class.java), MainFragment.TO_TEXT)
            }
            7->{
                PermissionUtils.askPermission(mActivity,"我们将向您申请存储权限，该权限将用来获取需要打开的视频文件",
                    arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)){
                    showVideo()
                }
            }
            8->{
                PermissionUtils.askPermission(mActivity,"我们将向您申请存储权限，该权限将用来获取需要打开的音频文件",
                    arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)){
                    val intent = Intent(context, AudioSelectActivity::class.java)
                    // AudioSelectActivity serves three tools. page_key 0 pairs with TO_GS here, 2
                    // with TO_CJ in branch 9, and 1 with TO_FG in branch 11.
                    intent.putExtra("page_key",0)
                    (context as Activity).startActivityForResult(intent,MainFragment.TO_GS)
                }
            }
            9->{
                PermissionUtils.askPermission(mActivity,"我们将向您申请存储权限，该权限将用来获取需要打开的音频文件",
                    arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)){
                    val intent = Intent(context, AudioSelectActivity::class.java)
                    intent.putExtra("page_key",2)
                    (context as Activity).startActivityForResult(intent,MainFragment.TO_CJ)
                }
            }
            10->{
                PermissionUtils.askPermission(mActivity,"我们将向您申请存储权限，该权限将用来获取需要打开的音频文件",
                    arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)){
                    (context as Activity).startActivityForResult(Intent(context, MergeSelectActivity::class.java), MainFragment.TO_HB_SELECT)
                }
            }
            11->{
                PermissionUtils.askPermission(mActivity,"我们将向您申请存储权限，该权限将用来获取需要打开的音频文件",
                    arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)){
                    val intent = Intent(context, AudioSelectActivity::class.java)
                    intent.putExtra("page_key",1)
                    (context as Activity).startActivityForResult(intent,MainFragment.TO_FG)
                }
            }
            // Recording starts without the storage request that the file-based branches make.
            13->{
                //录音
                (context as Activity).startActivityForResult(Intent(context, RecordActivity::class.java),MainFragment.TO_RECODE)
            }
            14->{
                //文字互译
                startActivity(Intent(context,TextTranslationActivity::class.java))
            }
            15->{
                //文件导入
                PermissionUtils.askPermission(mActivity,"我们将向您申请存储权限，该权限将用来获取需要导入的音频文件",
                    arrayOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE)){
                    (context as Activity).startActivityForResult(Intent(context, ImportAudioActivity::class.java), MainFragment.TO_IMPORT)
                }
            }
        }
    }
    /**
     * Opens a single-selection video gallery with no camera entry and no video preview. The picked
     * file is returned under PictureConfig.CHOOSE_REQUEST.
     */
    private fun showVideo(){

        
        // PictureSelector is built on the host Activity, so the chosen video goes to that
        // Activity's onActivityResult and not to this fragment.
        PictureSelector.create(context as Activity)
            .openGallery(PictureMimeType.ofVideo())
            .imageEngine(GlideEngine.createGlideEngine())
            .isCamera(false)
            .isPreviewVideo(false)
            .setPictureUIStyle(OtherUtils.getWhiteStyle())
            .selectionMode(PictureConfig.SINGLE)
            .forResult(PictureConfig.CHOOSE_REQUEST)
    }
}
