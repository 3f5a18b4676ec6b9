package com.yy.mobile.ui.utils

import android.widget.Toast
import com.yy.mobile.util.activity.YYActivityManager

/** Shows one toast at a time: a new one replaces the one showing. */
object SingleToastUtil {
    private var toast: Toast? = null

    fun showToast(text: String) {
        toast?.cancel()
        toast = Toast.makeText(YYActivityManager.getApplication(), text, Toast.LENGTH_SHORT).apply { show() }
    }
}
