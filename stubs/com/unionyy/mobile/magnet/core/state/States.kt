// Stand-in for the states of the maker's login service.
package com.unionyy.mobile.magnet.core.state

class ThirdPartyInfo(val openId: String)

class LoginState(val thirdPartyInfo: ThirdPartyInfo?, val webToken: String)

class InterruptState
