package com.lordabex.onboarding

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
        assertEquals("Verify your identity", activity.findViewById<TextView>(R.id.test_text).text.toString())
    }
}
