/*
 * Login failure event payload: the error and the third-party account type it belongs to.
 */
package com.yy.mobile.plugin.main.events

import com.yy.mobile.bizmodel.login.ThirdType
import com.yymobile.core.CoreError

class IAuthClient_onLoginFail_EventArgs(val error: CoreError, val thirdType: ThirdType)
