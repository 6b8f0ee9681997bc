package com.galvania.tecordtotext.ui.activity

import com.elmemex.base.baseclass.BaseActivity
import com.galvania.tecordtotext.R

/**
 * Shows the activity_proofread layout and sets up nothing else, since initView is empty.
 */
class ProofreadActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_proofread
    }

    override fun initView() {

    }


}
