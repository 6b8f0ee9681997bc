/*
 * Shows a bottom-anchored, full-width language picker whose rows are grouped into two scenes, and
 * reports the chosen pid back through ClickCallback. onCreate maps the incoming pid to a scene and
 * row index held in a LanguageBean. initView then paints the tabs, row labels, visibility and
 * highlight from that state. Each tab or row click changes the bean (and, for rows, newPid) and
 * calls initView again, so initView is the one place that turns state into view styling. Confirm
 * hands newPid to the callback and dismisses; cancel only dismisses.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import com.galvania.tecordtotext.Language
import com.galvania.tecordtotext.R

class SelectLanguageDialog(
    val context: Activity, //界面主体Activity
    val pid: Int, //初始化选中PID
    val callback: ClickCallback,//确定弹窗的回调函数
    themeResId: Int = R.style.MyDialog //弹窗样式
) : Dialog(context, themeResId) {

    /**
     * Holds the current scene and highlighted row. It is the only state initView reads, so every
     * click handler updates it before redrawing.
     */
    private var language: LanguageBean = LanguageBean()
    /**
     * Pid reported on confirm. It stays 0 until a row is tapped, because the constructor pid only
     * drives the initial highlight and is never copied here.
     */
    private var newPid :Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_select_language)
        // Edits the window's existing layout params in place: full screen width, height sized to
        // content, pinned to the bottom edge.
        val lp = window?.attributes
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp?.gravity = Gravity.BOTTOM
        setCanceledOnTouchOutside(true)
        // Translates the caller's pid into scene and row; for example, pid 19362 gives scene 2,
        // item 5, and any pid not listed falls to scene 1, item 1.
        when(pid){
            Language.Chinese.pid -> {
                //普通话
                language.changjing = 1
                language.languageItem = 1
            }
            Language.English.pid -> {
                //英语
                language.changjing = 1
                language.languageItem = 2
            }
            Language.Cantonese.pid -> {
                //粤语
                language.changjing = 1
                language.languageItem = 3
            }
            1837 -> {
                //四川话
                language.changjing = 1
                language.languageItem = 4
            }
            19362 -> {
                //方言
                language.changjing = 2
                language.languageItem = 5
            }
            else -> {
                //默认普通话
                language.changjing = 1
                language.languageItem = 1
            }
        }
        initView()
        initClick()
    }

    private fun initView() {

        // Scene 1 shows rows 2 to 4, labels all four rows, highlights the row matching
        // languageItem and greys the other three.
        if(language.changjing == 1){
            isSelectChangjing1()
            visible(findViewById(R.id.ll_language2), findViewById(R.id.ll_language3), findViewById(R.id.ll_language4))
            findViewById<TextView>(R.id.language1).text = "普通话"
            findViewById<TextView>(R.id.language2).text = "英语"
            findViewById<TextView>(R.id.language3).text = "粤语"
            findViewById<TextView>(R.id.language4).text = "四川话"
            when(language.languageItem){
                1 ->{
                    isSelect(findViewById<TextView>(R.id.language1))
                    noSelect(findViewById<TextView>(R.id.language2),findViewById<TextView>(R.id.language3),findViewById<TextView>(R.id.language4))

                }
                2 ->{
                    isSelect(findViewById<TextView>(R.id.language2))
                    noSelect(findViewById<TextView>(R.id.language1),findViewById<TextView>(R.id.language3),findViewById<TextView>(R.id.language4))
                }
                3 ->{
                    isSelect(findViewById<TextView>(R.id.language3))
                    noSelect(findViewById<TextView>(R.id.language2),findViewById<TextView>(R.id.language1),findViewById<TextView>(R.id.language4))
                }
                4 ->{
                    isSelect(findViewById<TextView>(R.id.language4))
                    noSelect(findViewById<TextView>(R.id.language2),findViewById<TextView>(R.id.language3),findViewById<TextView>(R.id.language1))
                }
                else -> {
                    isSelect(findViewById<TextView>(R.id.language1))
                    noSelect(findViewById<TextView>(R.id.language2),findViewById<TextView>(R.id.language3),findViewById<TextView>(R.id.language4))
                }
            }
        }else{
            // Scene 2 reuses row 1 for item 5 and blanks and hides rows 2 to 4.
            isSelectChangjing2()
            invisible(findViewById(R.id.ll_language2), findViewById(R.id.ll_language3), findViewById(R.id.ll_language4))
            findViewById<TextView>(R.id.language1).text = "普通话"
            findViewById<TextView>(R.id.language2).text = ""
            findViewById<TextView>(R.id.language3).text = ""
            findViewById<TextView>(R.id.language4).text = ""
            // Only row 1 is restyled here; rows 2 to 4 keep whatever style they had and stay
            // hidden until scene 1 returns.
            if(language.languageItem == 5){
                isSelect(findViewById<TextView>(R.id.language1))
            }else{
                noSelect(findViewById<TextView>(R.id.language1))
            }
        }

    }

    private fun initClick() {
        findViewById<TextView>(R.id.confirm).setOnClickListener {
            callback.click(newPid)
            dismiss()
        }

        findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }

        // Tab clicks switch the scene but leave languageItem and newPid untouched, so the old
        // selection carries over into the redraw.
        findViewById<TextView>(R.id.changjing1).setOnClickListener {
            language.changjing = 1
            initView()
        }
        findViewById<TextView>(R.id.changjing2).setOnClickListener {
            language.changjing = 2
            initView()
        }

        // Row 1 means a different language in each scene: item 1 with the Chinese pid in scene 1,
        // and item 5 with pid 19362 in scene 2.
        findViewById<RelativeLayout>(R.id.ll_language1).setOnClickListener {
            if(language.changjing == 1){
                language.languageItem = 1
                newPid = Language.Chinese.pid
            }else{
                language.languageItem = 5
                newPid = 19362
            }
            initView()
        }
        findViewById<RelativeLayout>(R.id.ll_language2).setOnClickListener {
            // Setting newPid after initView has no effect on the redraw, because initView never
            // reads it.
            language.languageItem = 2
            initView()
            newPid = Language.English.pid
        }
        findViewById<RelativeLayout>(R.id.ll_language3).setOnClickListener {
            language.languageItem = 3
            initView()
            newPid = Language.Cantonese.pid
        }
        findViewById<RelativeLayout>(R.id.ll_language4).setOnClickListener {
            language.languageItem = 4
            initView()
            newPid = 1837
        }

    }

    //选中场景1
    private fun isSelectChangjing1(){
        // Green marks the active tab and grey the other; the two scene helpers mirror each other.
        findViewById<TextView>(R.id.changjing1).setTextColor(Color.parseColor("#FF19AC59"))
        findViewById<TextView>(R.id.changjing2).setTextColor(Color.parseColor("#FF9D9D9D"))
    }

    //选中场景2
    private fun isSelectChangjing2(){
        findViewById<TextView>(R.id.changjing2).setTextColor(Color.parseColor("#FF19AC59"))
        findViewById<TextView>(R.id.changjing1).setTextColor(Color.parseColor("#FF9D9D9D"))
    }

    /**
     * Selected rows are 16sp and green; unselected rows in noSelect are 15sp and grey.
     */
    private fun isSelect(vararg view: TextView){
        view.forEach {
            it.textSize = 16f
            it.setTextColor(Color.parseColor("#FF19AC59"))
        }
    }

    private fun noSelect(vararg view: TextView){
        view.forEach {
            it.textSize = 15f
            it.setTextColor(Color.parseColor("#FF9D9D9D"))
        }
    }


    private fun visible(vararg views: View) {
        views.forEach {
            it.visibility =View.VISIBLE
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the rows' space, so the dialog height does not change
     * between scenes.
     */
    private fun invisible(vararg views: View) {
        views.forEach {
            it.visibility =View.INVISIBLE
        }
    }
    /**
     * Receives newPid when confirm is pressed, before the dialog is dismissed.
     */
    interface ClickCallback {
        fun click(pid:Int)
    }

    /**
     * languageItem is 1 to 4 for the scene 1 rows and 5 for the single scene 2 row; the defaults
     * give scene 1, row 1.
     */
    private class LanguageBean(
        var changjing: Int = 1,//1：日常交流  2：方言
        var languageItem:Int = 1
    )
}
