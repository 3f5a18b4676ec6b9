/*
 * Contract for an account provider: show its login dialog, and hand back a token or an error
 * through callbacks.
 */
package com.yy.mobile.baseapi

import android.app.Activity
import android.content.Context
import com.yy.mobile.bizmodel.accesstoken.OauthToken

interface YY2UnionLoginAction {
    fun showLoginDialog(activity: Activity)

    fun getToken(context: Context, onSuccess: (OauthToken) -> Unit, onError: (Throwable) -> Unit)
}
