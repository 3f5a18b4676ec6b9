// Stand-in for the maker's login service: keeps the login state in memory.
package com.unionyy.mobile.magnet.southpole

import com.unionyy.mobile.magnet.core.state.LoginState
import com.unionyy.mobile.magnet.core.state.ThirdPartyInfo
import java.util.UUID

object Magnet {
    /** A LoginState, an InterruptState, or null while logged out. */
    var state: Any? = null

    fun getCurrentState() = state

    fun isLogin() = state is LoginState

    fun getWebToken() = (state as? LoginState)?.webToken

    /** Calls back with null on success, else the failure reason. */
    fun thirdPartyLogin(openId: String, accessToken: String, callback: (String?) -> Unit) {
        state = LoginState(ThirdPartyInfo(openId), UUID.randomUUID().toString())
        callback(null)
    }
}
