/*
 * Activity that only inflates ActivityTestBinding through view binding and shows its root view; it
 * has no other behaviour.
 */
package com.lordabex.onboarding.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lordabex.onboarding.databinding.ActivityTestBinding

class TestActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTestBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityTestBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

}
