/*
 * Base for a provider's union login: subclasses supply the token source and account queries, and
 * synchronizeUnionLoginState runs the shared flow. It takes a token from getUnionToken and passes
 * it to Magnet.thirdPartyLogin. A token error or a non-null failure reason goes to
 * onLoginFailForSpecialReason, which refreshes the token and retries until the count reaches
 * maxRetryTime, then calls onLoginFail.
 */
package com.yy.mobile.bizmodel.login.union

import android.content.Context
import com.unionyy.mobile.magnet.southpole.Magnet
import com.yy.mobile.baseapi.YY2UnionLoginAction
import com.yy.mobile.bizmodel.accesstoken.OauthToken
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import java.util.ServiceLoader

/** The union (third-party account) login. */
abstract class UnionLoginUtil {
    protected val tag: String = javaClass.simpleName
    private val maxRetryTime = 3
    abstract val action: YY2UnionLoginAction?

    abstract fun refreshToken()
    abstract fun getUnionToken(): Single<OauthToken>
    abstract fun getUnionOpenId(): String?
    abstract fun isThirdPartyLogin(): Boolean
    abstract fun pushBindThirdParty(openId: String, uid: Long)
    abstract fun showLoginDialog(context: Context?)

    protected inline fun <reified T> yyService(): T? = ServiceLoader.load(T::class.java).firstOrNull()

    /**
     * Wraps the callback-based getToken in a Single: its success and error callbacks feed the
     * emitter.
     */
    protected fun unionTokenOnSubscribe(action: YY2UnionLoginAction, context: Context) =
        SingleOnSubscribe<OauthToken> { emitter -> action.getToken(context, emitter::onSuccess, emitter::onError) }

    fun synchronizeUnionLoginState(currentRetryTime: Int = 0, onLoginFail: () -> Unit) {
        val fail = { reason: String? -> onLoginFailForSpecialReason(currentRetryTime, maxRetryTime, onLoginFail, reason) }
        getUnionToken().subscribe({ token ->
            Magnet.thirdPartyLogin(token.openId, token.accessToken) { reason -> if (reason != null) fail(reason) }
        }, { error -> fail(error.message) })
    }

    open fun onLoginFailForSpecialReason(currentRetryTime: Int, maxRetryTime: Int, onLoginFail: () -> Unit, reason: String?) {
        // Starting from 0 with maxRetryTime 3, attempts 0 to 3 run, four in all, before
        // onLoginFail.
        if (currentRetryTime >= maxRetryTime) return onLoginFail()
        refreshToken()
        synchronizeUnionLoginState(currentRetryTime + 1, onLoginFail)
    }
}
