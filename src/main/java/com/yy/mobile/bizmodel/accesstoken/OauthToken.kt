/*
 * Open id and access token pair, passed on to the third-party login.
 */
package com.yy.mobile.bizmodel.accesstoken

data class OauthToken(val openId: String, val accessToken: String)
