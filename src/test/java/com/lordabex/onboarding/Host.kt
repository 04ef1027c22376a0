/*
 * Stands in for the Android system around the screens under test. Every activity started through
 * start is kept with its ActivityController, so next can pause the launching screen when its child
 * starts and returnResult can deliver the child's result and resume the parent. Tests move from
 * screen to screen by reading what the current one launched, starting it with that same intent,
 * and handing results back when it finishes. The view and dialog helpers click, read text and find
 * views, idling the main looper after each action.
 */
package com.lordabex.onboarding

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lordabex.onboarding.activities.OnboardingPermissionsManager
import com.lordabex.onboarding.api.OnboardingCommandResult
import com.lordabex.onboarding.ui.view.status.StatusActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.tallelia.AliceActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Plays the host: starts screens as Android would and hands their results back. */
object Host {
    /**
     * An entry is added for every activity started here and never removed. An activity not started
     * through start is neither paused nor resumed.
     */
    private val controllers = HashMap<Activity, ActivityController<out Activity>>()

    /** Starts AliceActivity as the React Native side does. */
    fun startAlice(token: String, config: HashMap<String, Any?>): ActivityController<AliceActivity> =
        start(AliceActivity::class.java, Intent().putExtra("config", config).putExtra("userToken", token))

    fun <T : Activity> start(type: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { controllers[it.get()] = it }

    /** The step selector that AliceActivity opens for [stage] (a config entry), once it shows the server's state. */
    fun stepSelector(token: String, vararg stage: Pair<String, Any?>): StatusActivity {
        // The config holds one stage built from the given pairs, for example "stage" to "ID_CARD"
        // plus "issuingCountry" to "ESP".
        val alice = startAlice(token, hashMapOf("stages" to arrayListOf(hashMapOf(*stage))))
        val status = next(alice.get(), StatusActivity::class.java).get()
        Backend.idleUntil { status.findViewById<View>(R.id.onboarding_stages).visibility == View.VISIBLE }
        return status
    }

    /** What a finished React Native command returned: RESULT_OK and its "onboardingCommandResult". */
    fun commandResult(command: Activity): OnboardingCommandResult {
        assertTrue(command.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(command).resultCode)
        return shadowOf(command).resultIntent.getParcelableExtra("onboardingCommandResult")!!
    }

    /** Starts the activity that [from] launched last, with its intent; [from] pauses meanwhile. */
    fun <T : Activity> next(from: Activity, type: Class<T>): ActivityController<T> {
        // Reading the next started activity takes it off Robolectric's list, so each launch can be
        // followed only once.
        val started = shadowOf(from).nextStartedActivityForResult ?: error("nothing was started")
        // A launch of a different screen fails here, and the message names the component that was
        // started.
        check(started.intent.component?.className == type.name) { "started ${started.intent.component}" }
        val child = start(type, started.intent)
        controllers[from]?.pause()
        return child
    }

    /** Hands the result of a finished [child] back to [parent], which then resumes, as the system does. */
    fun returnResult(child: Activity, parent: Activity) {
        // The child's own launch intent is passed back together with its result code and data.
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        controllers[parent]?.resume()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A command asks for the camera first; with it granted, the permission screen answers at once. */
    fun <T : Activity> nextWithCamera(command: Activity, type: Class<T>): ActivityController<T> {
        // The grant is made on the application before the permission screen is created. Its result
        // goes back to the command before the next screen is looked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val permission = next(command, OnboardingPermissionsManager::class.java).get()
        returnResult(permission, command)
        return next(command, type)
    }

    fun click(view: View) {
        view.performClick()
        idle()
    }

    fun rows(activity: Activity, id: Int): List<View> {
        val list = activity.findViewById<RecyclerView>(id)
        // A RecyclerView has no child views until it is measured and laid out. A 1080 by 1920 pass
        // gives it room for its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Every text shown under [view]. */
    fun texts(view: View): List<String> = when {
        // An invisible or gone view hides its whole subtree.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first view under [view] that [test] accepts. */
    fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        // The search is depth first, checks a view before its children and stops at the first
        // match.
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), test) }.firstOrNull()
        else -> null
    }

    /**
     * Returns null if no dialog was shown or if the latest one is not an AlertDialog.
     */
    fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    fun press(dialog: Dialog, button: Int) {
        // Only an AlertDialog is accepted here, and click idles the looper afterwards.
        click((dialog as AlertDialog).getButton(button))
    }

    /**
     * YES is the negative button.
     */
    const val YES = DialogInterface.BUTTON_NEGATIVE
}
