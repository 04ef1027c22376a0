/*
 * Starts TestActivity under Robolectric and checks that the first view of its layout is a text
 * view reading "Verify your identity".
 */
package com.lordabex.onboarding

import android.view.ViewGroup
import android.widget.TextView
import com.lordabex.onboarding.activities.TestActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TestActivityTest {
    @Test
    fun showsTheTestLayout() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        // The content frame's first child is the activity's layout root, and a cast to the wrong
        // view type fails the test.
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals("Verify your identity", (root.getChildAt(0) as TextView).text.toString())
    }
}
