/*
 * Kind of third-party account carried by a login failure event; None is its sole value.
 */
package com.yy.mobile.bizmodel.login

enum class ThirdType { None }
