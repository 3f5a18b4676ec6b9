// Stand-in for the vivo account service: its dialog logs an account in at once.
package com.unionyy.mobile.vivo.api

import android.app.Activity
import android.content.Context
import com.yy.mobile.bizmodel.accesstoken.OauthToken
import java.util.UUID

class VivoLoginActionStandIn : YY2VVLoginAction {
    private var openId: String? = null
    var bound: Pair<Long, String?>? = null

    override fun showLoginDialog(activity: Activity) {
        openId = UUID.randomUUID().toString()
    }

    override fun isVivoLogin() = openId != null

    override fun getToken(context: Context, onSuccess: (OauthToken) -> Unit, onError: (Throwable) -> Unit) {
        val id = openId ?: return onError(IllegalStateException("vivo account not logged in"))
        onSuccess(OauthToken(id, UUID.randomUUID().toString()))
    }

    override fun bindAfterLogin(uid: Long, webToken: String?) {
        bound = uid to webToken
    }
}
