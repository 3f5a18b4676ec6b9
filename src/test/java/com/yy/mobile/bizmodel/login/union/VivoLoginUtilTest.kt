/*
 * Robolectric tests of VivoLoginUtil against the in-memory Magnet and the VivoLoginActionStandIn
 * action, whose dialog signs an account in at once. Each test starts with the activity manager
 * initialised and Magnet logged out, and helpers drain the main looper so queued token results
 * reach the observers.
 */
package com.yy.mobile.bizmodel.login.union

import android.app.Activity
import android.os.Looper
import com.unionyy.mobile.magnet.core.state.*
import com.unionyy.mobile.magnet.southpole.Magnet
import com.unionyy.mobile.vivo.api.VivoLoginActionStandIn
import com.yy.mobile.RxBus
import com.yy.mobile.plugin.main.events.IAuthClient_onLoginFail_EventArgs
import com.yy.mobile.util.activity.YYActivityManager
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VivoLoginUtilTest {
    /**
     * JUnit makes a new instance for each test, so util and fails start fresh every time.
     */
    private val util = VivoLoginUtil()
    private var fails = 0

    @Before
    fun setUp() {
        YYActivityManager.init(RuntimeEnvironment.getApplication())
        Magnet.state = null
    }

    /**
     * Runs the tasks queued on the main looper; token results reach the observers through it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun token() = util.getUnionToken().test().also { idle() }.values().single()

    private fun activity() = Robolectric.buildActivity(Activity::class.java)

    private fun vivoLogin() = util.action!!.showLoginDialog(activity().get())

    @Test
    fun getUnionTokenIsCachedSharedAndExpires() {
        util.getUnionToken().test().also { idle() }.assertError(IllegalStateException::class.java)
        vivoLogin()
        // Both subscribe before the looper runs, and both must receive the same single token.
        val first = util.getUnionToken().test()
        val second = util.getUnionToken().test()
        idle()
        val token = first.values().single()
        second.assertValue(token)
        assertEquals(token, token())
        // Ten seconds of looper time expire the cached token, so the next request brings a new
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertNotEquals(token, token())
        // The vivo result arrives before getUnionToken returns, as from a background caller
        util.refreshToken()
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        val early = try { util.getUnionToken() } finally { RxAndroidPlugins.reset() }
        early.test().assertValueCount(1)
    }

    @Test
    fun refreshTokenAsksForANewToken() {
        vivoLogin()
        val token = token()
        util.refreshToken()
        assertNotEquals(token, token())
    }

    @Test
    fun getUnionOpenIdFollowsTheSynchronisedLogin() {
        assertNull(util.getUnionOpenId())
        vivoLogin()
        val openId = token().openId
        util.synchronizeUnionLoginState { fails++ }
        idle()
        assertEquals(openId, util.getUnionOpenId())
    }

    @Test
    fun isThirdPartyLoginFollowsTheVivoAccount() {
        assertFalse(util.isThirdPartyLogin())
        vivoLogin()
        assertTrue(util.isThirdPartyLogin())
    }

    @Test
    fun pushBindThirdPartyBindsWithTheWebToken() {
        // The uid and Magnet's web token reach bindAfterLogin; the open id argument does not.
        Magnet.state = LoginState(null, "web")
        util.pushBindThirdParty("o", 42)
        assertEquals(42L to "web", (util.action as VivoLoginActionStandIn).bound)
    }

    @Test
    fun synchronizeUnionLoginStateRetriesThenFails() {
        util.synchronizeUnionLoginState { fails++ }
        vivoLogin() // the first try has failed already: a retry logs the app in
        idle()
        assertTrue(Magnet.isLogin())
        Magnet.state = null
        VivoLoginUtil().synchronizeUnionLoginState { fails++ }
        idle()
        assertFalse(Magnet.isLogin())
        // Only the second run, with no vivo login, used up its retries; the first was rescued by a
        // retry.
        assertEquals(1, fails)
    }

    @Test
    fun showLoginDialog() {
        val app = RuntimeEnvironment.getApplication()
        Magnet.state = LoginState(null, "web")
        util.showLoginDialog(activity().get())
        // An interrupted Magnet state makes even a null-context call show the expected toast.
        Magnet.state = InterruptState()
        util.showLoginDialog(null)
        assertEquals("网络不给力", ShadowToast.getTextOfLatestToast())
        Magnet.state = null
        // While logged out, the application context alone does not sign vivo in, but an activity
        // does.
        util.showLoginDialog(app)
        assertFalse(util.isThirdPartyLogin())
        util.showLoginDialog(activity().get())
        assertTrue(util.isThirdPartyLogin())
        util.showLoginDialog(null)
        idle()
        assertTrue(Magnet.isLogin())

        Magnet.state = null
        // setup() resumes the activity, so YYActivityManager holds it while other gets only the
        // application context.
        val resumed = activity().setup()
        val other = VivoLoginUtil()
        other.showLoginDialog(app)
        resumed.pause()
        assertTrue(other.isThirdPartyLogin())
    }

    @Test
    fun onLoginFailForSpecialReasonPostsSpecialFailures() {
        val events = RxBus.getDefault().register(IAuthClient_onLoginFail_EventArgs::class.java)
            .map { it.error.code to it.error.message }.test()
        for (reason in listOf("账号被封禁", "fail<a href", "<a href", "other", null)) {
            // Retries are spent (3 of 3), so every reason also reaches onLoginFail: five calls in
            // all.
            util.onLoginFailForSpecialReason(3, 3, { fails++ }, reason)
        }
        // Only the first reason and those containing the <a href marker post events; the text
        // before the marker becomes the message unless the marker starts the string.
        events.assertValues(2123 to "当前操作失败，您的账号已被vivo封禁，如有疑问请联系客服处理", 2100 to "fail", 2100 to "<a href")
        assertEquals(5, fails)
    }
}
