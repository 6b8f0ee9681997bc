/*
 * Asks the user to choose between two rows and, on confirm, reports the chosen type, 1 or 2,
 * through TransferSelectCallback. language_type starts at 1, and each row tap restyles both rows
 * and sets the value. Cancel and outside taps close the dialog without a callback.
 */
package com.galvania.tecordtotext.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.elmemex.base.util.DeviceUtils
import com.galvania.tecordtotext.R

class TransferSelectDialog(val mContext: Context, var callback:TransferSelectCallback) :
    Dialog(mContext, R.style.MyDialog) {

    /**
     * Starts at 1 whatever the layout shows, so a new instance confirms 1 until row two is tapped.
     */
    private var language_type = 1
    private var textView1:TextView?=null
    private var textView2:TextView?=null
    private var imageView1:ImageView?=null
    private var imageView2:ImageView?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_transfer_select)
        val p = this.window?.attributes
        p?.width= (DeviceUtils.getScreenWidth(mContext) * 0.9f).toInt()
        p?.height= WindowManager.LayoutParams.WRAP_CONTENT
        p?.gravity= Gravity.BOTTOM
        setCanceledOnTouchOutside(true)
        textView1 = findViewById<TextView>(R.id.tv_1)
        textView2 = findViewById<TextView>(R.id.tv_2)
        imageView1 = findViewById<ImageView>(R.id.iv_card_1)
        imageView2 = findViewById<ImageView>(R.id.iv_card_2)

        // Each tap restyles both rows so that exactly one is highlighted. The chosen row gets
        // color #FF19AC59, 15sp text and a visible card icon. The other row gets #ff9b9b9b, 13sp
        // text and an INVISIBLE icon that still takes its space.
        findViewById<RelativeLayout>(R.id.language1).setOnClickListener {
            textView2?.setTextColor(Color.parseColor("#ff9b9b9b"))
            textView2?.setTextSize(13F)
            imageView2?.visibility=View.INVISIBLE

            textView1?.setTextColor(Color.parseColor("#FF19AC59"))
            textView1?.setTextSize(15F)
            imageView1?.visibility=View.VISIBLE
            language_type =1
        }

        findViewById<RelativeLayout>(R.id.language2).setOnClickListener {
            textView2?.setTextColor(Color.parseColor("#FF19AC59"))
            textView2?.setTextSize(15F)
            imageView2?.visibility=View.VISIBLE
            textView1?.setTextColor(Color.parseColor("#ff9b9b9b"))
            textView1?.setTextSize(13F)
            imageView1?.visibility=View.INVISIBLE
            language_type = 2
        }


        findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }

        // The callback runs before dismiss and gets the last tapped value; tapping the same row
        // twice changes nothing.
        findViewById<TextView>(R.id.confirm).setOnClickListener {
            callback.click(language_type)
            dismiss()
        }
    }

    interface TransferSelectCallback{
        fun click(type:Int)
    }
}
