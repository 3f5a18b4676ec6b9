// Stand-in for the vivo account SDK's interface.
package com.unionyy.mobile.vivo.api

import com.yy.mobile.baseapi.YY2UnionLoginAction

interface YY2VVLoginAction : YY2UnionLoginAction {
    fun isVivoLogin(): Boolean

    fun bindAfterLogin(uid: Long, webToken: String?)
}
