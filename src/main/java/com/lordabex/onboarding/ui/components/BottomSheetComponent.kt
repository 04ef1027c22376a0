/*
 * Shows a bottom sheet dialog with a camera choice and a file choice as soon as it is constructed.
 * The caller attaches a handler to each choice through cameraAction and fileExplorerAction after
 * construction, and calls dismiss to close it.
 */
package com.lordabex.onboarding.ui.components

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.lordabex.onboarding.R
import com.google.android.material.bottomsheet.BottomSheetDialog

class BottomSheetComponent(context: AppCompatActivity) {

    /**
     * Inflated with no parent, so the root's XML layout params are not applied at this point.
     */
    private val sheetView: View = context.layoutInflater
        .inflate(R.layout.dialog_bottom_notification_action, null)
    private val mBottomDialogNotificationAction: BottomSheetDialog

    init {
        mBottomDialogNotificationAction = BottomSheetDialog(context)
        mBottomDialogNotificationAction.setContentView(sheetView)
        mBottomDialogNotificationAction.show()

        val bottomSheet = mBottomDialogNotificationAction.findViewById<View>(
            com.google.android.material.R.id.design_bottom_sheet
        ) as FrameLayout
        // The container lookup runs after show(), once the dialog has created it. Clearing its
        // background leaves only the inflated layout's own drawing visible.
        bottomSheet.background = null
    }

    /**
     * Each call replaces the earlier click listener. A click does not dismiss the sheet, so the
     * completion must call dismiss when the sheet should close.
     */
    fun cameraAction(completion: () -> Unit) {
        sheetView.findViewById<LinearLayout>(R.id.aliceOnboardingSelectCameraButton)
            .setOnClickListener {
                completion()
            }
    }
    fun fileExplorerAction(completion: () -> Unit) {
        sheetView.findViewById<LinearLayout>(R.id.aliceOnboardingFileSelectButton)
            .setOnClickListener {
                completion()
            }
    }

    fun dismiss() {
        mBottomDialogNotificationAction.dismiss()
    }
}
