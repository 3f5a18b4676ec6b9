/*
 * Supplies the vivo flavour of the union login helper: it gets an OAuth token from the vivo login
 * action, reads the open id from the current login state, turns some login failure reasons into
 * auth failure events, and opens the vivo login dialog. Token requests go through one lock. A
 * token stays cached for ten seconds, and callers that arrive while a request is running join it
 * instead of starting another. Both result handlers update the cache and clear the pending subject
 * under that same lock.
 */
package com.yy.mobile.bizmodel.login.union

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.SystemClock
import com.unionyy.mobile.magnet.core.state.InterruptState
import com.unionyy.mobile.magnet.core.state.LoginState
import com.unionyy.mobile.magnet.southpole.Magnet
import com.unionyy.mobile.spdt.annotation.SpdtActual
import com.unionyy.mobile.spdt.annotation.VIVO
import com.unionyy.mobile.vivo.api.YY2VVLoginAction
import com.yy.mobile.RxBus
import com.yy.mobile.baseapi.YY2UnionLoginAction
import com.yy.mobile.bizmodel.accesstoken.OauthToken
import com.yy.mobile.bizmodel.login.ThirdType
import com.yy.mobile.plugin.main.events.IAuthClient_onLoginFail_EventArgs
import com.yy.mobile.ui.utils.SingleToastUtil
import com.yy.mobile.util.activity.YYActivityManager
import com.yy.mobile.util.log.MLog
import com.yymobile.core.CoreError
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.atomic.AtomicReference

@SpdtActual(values = [VIVO::class])
class VivoLoginUtil : UnionLoginUtil() {

    /**
     * Resolved on first access without locking.
     */
    private val actual: YY2VVLoginAction? by lazy(LazyThreadSafetyMode.NONE) { yyService() }
    override val action: YY2UnionLoginAction?
        get() = actual

    companion object {
        /**
         * Cache lifetime in milliseconds, compared against SystemClock.elapsedRealtime.
         */
        private const val CacheTime = 10_000L
    }

    // Time (elapsedRealtime) the token was received, and the token itself
    private val cacheToken = AtomicReference<Pair<Long, OauthToken>>()

    // Shared by all callers while a vivo token request is in flight
    @Volatile
    private var waitingResult: Subject<OauthToken>? = null

    override fun refreshToken() {
        // Clearing the cache makes the next getUnionToken call ask vivo again.
        cacheToken.lazySet(null)
    }

    @SuppressLint("CheckResult")
    override fun getUnionToken(): Single<OauthToken> {
        val actual = actual
        return if (actual != null) {
            // The lock makes the cache check, the join and the subject creation one step, so only
            // the caller that creates the subject starts a request.
            val subject = synchronized(this) {
                val elapsedRealtime = SystemClock.elapsedRealtime()
                cacheToken.get()?.let { cache ->
                    if (elapsedRealtime - cache.first < CacheTime) {
                        MLog.info(tag, "getToken: hit cache: token = ${cache.second}")
                        // This is a non-local return from getUnionToken out of the inline
                        // synchronized block.
                        return Single.just(cache.second)
                    } else {
                        cacheToken.set(null)
                    }
                }
                // A request is already running, so this caller waits on its shared subject.
                waitingResult?.let {
                    MLog.info(tag, "getToken: wait the vivo result")
                    return it.firstOrError()
                }
                ?: run {
                    MLog.info(tag, "getToken: queue == null")
                    // A BehaviorSubject keeps its latest value or error, so a subscription made
                    // after the result arrives still gets it.
                    BehaviorSubject.create<OauthToken>()
                        .also {
                            waitingResult = it
                        }
                }
            }
            // Falls back to the application context when no activity is current.
            val ctx: Context = YYActivityManager.getCurrentActivity() ?: YYActivityManager.getApplication()
            Single.create(unionTokenOnSubscribe(actual, ctx))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ token ->
                    synchronized(this@VivoLoginUtil) {
                        MLog.info(tag, "getToken: doOnEvent token: $token")
                        // The token is cached before the subject is cleared, so a caller that
                        // takes the lock next finds the cache and does not start a new request.
                        cacheToken.set(SystemClock.elapsedRealtime() to token)
                        waitingResult?.onNext(token)
                        waitingResult = null
                    }
                }, { error ->
                    synchronized(this@VivoLoginUtil) {
                        MLog.info(tag, "getToken: doOnEvent error: $error")
                        // The subject is taken and cleared before the error is sent. Errors are
                        // not cached, so the next call starts a fresh request.
                        waitingResult.also { waitingResult = null }?.onError(error)
                    }
                })
            // Only the caller that created the subject reaches here, and it waits on that subject
            // like the callers that joined.
            subject.firstOrError()
        } else {
            MLog.error(tag, "No implement for YY2VVLoginAction")
            Single.error(IllegalArgumentException("No implement for YY2VVLoginAction"))
        }
    }

    override fun getUnionOpenId(): String? {
        // Gives null whenever the current state is not a LoginState.
        return (Magnet.getCurrentState() as? LoginState)?.thirdPartyInfo?.openId
    }

    override fun isThirdPartyLogin(): Boolean {
        return actual?.isVivoLogin() ?: false
    }

    override fun pushBindThirdParty(openId: String, uid: Long) {
        actual?.bindAfterLogin(uid, Magnet.getWebToken())
    }

    /**
     * A reason with the ban phrase posts code 2123, and a reason with link markup posts code 2100.
     * Both then call onLoginFail, and any other reason is passed to the base class.
     */
    override fun onLoginFailForSpecialReason(currentRetryTime: Int, maxRetryTime: Int, onLoginFail: () -> Unit, reason: String?) {
        if (reason != null) {
            when {
                reason.contains("被封禁") -> {
                    RxBus.getDefault().post(
                        IAuthClient_onLoginFail_EventArgs(
                            CoreError(CoreError.Domain.Auth, 2123, "当前操作失败，您的账号已被vivo封禁，如有疑问请联系客服处理"),
                            ThirdType.None
                        )
                    )
                    onLoginFail()
                }
                reason.contains("<a") -> {
                    // Drop the trailing link markup from the message
                    val cutIndex = reason.indexOf("<a")
                    // Example: "Failed<a href=...>" becomes "Failed". When "<a" is at index 0, the
                    // whole reason is kept.
                    val cutReason = if (cutIndex > 0) reason.substring(0, cutIndex) else reason
                    RxBus.getDefault().post(
                        IAuthClient_onLoginFail_EventArgs(
                            CoreError(CoreError.Domain.Auth, 2100, cutReason),
                            ThirdType.None
                        )
                    )
                    onLoginFail()
                }
                else -> super.onLoginFailForSpecialReason(currentRetryTime, maxRetryTime, onLoginFail, reason)
            }
        } else super.onLoginFailForSpecialReason(currentRetryTime, maxRetryTime, onLoginFail, reason)
    }

    override fun showLoginDialog(context: Context?) {
        val currentState = Magnet.getCurrentState()
        // No dialog is shown while YY is already logged in or its state is interrupted.
        if (currentState is LoginState) {
            MLog.info(tag, "showLoginDialog but yy already login.")
            return
        }

        if (currentState is InterruptState) {
            SingleToastUtil.showToast("网络不给力")
            return
        }

        val action = action
        MLog.info(tag, "action value is $action")
        if (action == null) {
            SingleToastUtil.showToast("老哥你还没登录呢")
            return
        }
        val openId = getUnionOpenId()
        MLog.info(tag, "openId = $openId, yyIsLogin = ${Magnet.isLogin()}")
        // When vivo is already logged in, the login state is synchronized instead of showing the
        // dialog. A failure there is only logged.
        if (isThirdPartyLogin()) {
            synchronizeUnionLoginState {
                MLog.info(tag, "onLoginFail")
            }
        } else {
            // The dialog needs an Activity. If there is no current activity, nothing is shown.
            val ctx = if (context is Activity) context else YYActivityManager.getCurrentActivity()
            MLog.info(tag, "ctx value is $ctx, context value is $context")
            if (ctx != null) {
                action.showLoginDialog(ctx)
            }
        }
    }
}
