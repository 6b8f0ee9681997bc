package com.elmemex.base.bean

/**
 * Reply of passport.loginMobile / passport.loginThird; msg "OK" means success.
 */
class UserBean {
    var msg: String? = null
    var data: Data = Data()

    class Data {
        var id: Int = 0

        /** 13 means lifetime VIP */
        var vip: Int = 0

        /** "yyyy-MM-dd HH:mm:ss" */
        var vipexpiretime: String? = null
    }
}
