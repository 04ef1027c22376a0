/*
 * Activity that walks a queue of runtime permissions one at a time. It finishes with RESULT_OK
 * once every queued permission is granted, or with RESULT_CANCELED as soon as one is denied.
 * checkPermissions looks at the head of the queue: if the permission is missing it asks the
 * system, and if it is already granted it drops it and recurses. onRequestPermissionsResult drops
 * the head on a grant and calls checkPermissions again.
 */
package com.lordabex.onboarding.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lordabex.onboarding.R
import java.util.LinkedList

internal class OnboardingPermissionsManager : Activity() {


    lateinit var context: Context

    private val myPermissions = LinkedList<String>()
    /**
     * Parallel to myPermissions: each head request code belongs to the head permission, so both
     * lists must always be pushed and popped together.
     */
    private val myPermissionsIds = LinkedList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.onboarding_permissions_layout)

        myPermissions.addLast(Manifest.permission.CAMERA)
        myPermissionsIds.addLast(0)

        // The queue must be filled before this call, because an empty queue finishes the activity
        // at once with RESULT_OK.
        checkPermissions()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // An empty grantResults leaves the activity open with no result set.
        if (grantResults.size != 0) {
            // Only the first result is read because each request carries exactly one permission.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                setResult(RESULT_CANCELED)
                finish()
            } else {
                myPermissions.removeFirst()
                myPermissionsIds.removeFirst()
                checkPermissions()
            }
        }
    }

    fun checkPermissions() {
        // Below API 23 permissions are granted at install, so the result is OK at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (myPermissions.size > 0) {
                if (ContextCompat.checkSelfPermission(this, myPermissions.first)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(myPermissions.first),
                        myPermissionsIds.first
                    )
                } else {
                    myPermissions.removeFirst()
                    myPermissionsIds.removeFirst()
                    checkPermissions()
                }
            } else {
                setResult(RESULT_OK, intent)
                finish()
            }
        } else {
            setResult(RESULT_OK, intent)
            finish()
        }
    }


}
