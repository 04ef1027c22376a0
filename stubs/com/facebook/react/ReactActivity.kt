// Stand-in for React Native's host activity (com.facebook.react:react-android). The real one runs
// the JavaScript bundle; here it is only the AppCompatActivity that the React Native activities of
// this project extend, so that a host (or Robolectric) can start them with Intent extras.
package com.facebook.react

import androidx.appcompat.app.AppCompatActivity

open class ReactActivity : AppCompatActivity()
