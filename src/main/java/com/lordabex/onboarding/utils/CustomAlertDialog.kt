/*
 * Wraps an AlertDialog.Builder behind chained setters. build() must come first, because every
 * setter and show() do nothing while builder is still null. show() creates the dialog from the
 * current builder and keeps it, so isShowing can report on the latest one.
 */
package com.lordabex.onboarding.utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * Builds and shows an alert. The constructor only keeps the activity, so it may be called before
 * onCreate; build() starts a fresh alert. Each button closes the alert, then runs its action.
 */
class CustomAlertDialog(private val activity: Activity) {
    private var builder: AlertDialog.Builder? = null
    private var dialog: AlertDialog? = null

    val isShowing: Boolean
        get() = dialog?.isShowing == true

    fun build(): CustomAlertDialog? {
        // Not cancelable, so neither back nor a touch outside closes the alert and only its
        // buttons can.
        builder = AlertDialog.Builder(activity).setCancelable(false)
        return this
    }

    fun setTitle(title: String): CustomAlertDialog? {
        builder?.setTitle(title)
        return this
    }

    fun setMessage(message: String): CustomAlertDialog? {
        builder?.setMessage(message)
        return this
    }

    fun setPositiveButton(text: String, action: (() -> Unit)? = null): CustomAlertDialog? {
        // Setting a button of the same kind again replaces it on the builder, so the last text and
        // action win.
        builder?.setPositiveButton(text) { d, _ -> d.dismiss(); action?.invoke() }
        return this
    }

    fun setNegativeButton(text: String, action: (() -> Unit)? = null): CustomAlertDialog? {
        builder?.setNegativeButton(text) { d, _ -> d.dismiss(); action?.invoke() }
        return this
    }

    fun setNeutralButton(text: String, action: () -> Unit): CustomAlertDialog? {
        builder?.setNeutralButton(text) { d, _ -> d.dismiss(); action() }
        return this
    }

    fun show() {
        // Each show() creates a new dialog from the same builder and drops the reference to the
        // previous one, which isShowing no longer sees.
        dialog = builder?.create()
        dialog?.show()
    }
}
