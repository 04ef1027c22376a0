/*
 * Shows the list of onboarding stages from the config passed in the launching intent, and lets the
 * user start each one. Each time it resumes, it asks the view model for the user's status, then
 * marks each stage completed, at limit or active. When every stage is done or at its limit, it
 * shows the finish button. A tap on a stage passes through onStageClicked and launchNextStage,
 * which either go through a queued camera permission check or open a country dialog, and then run
 * the stage. Results from stage screens come back in onActivityResult, which either ends the
 * activity with an error result or hides the list until fresh status arrives.
 */
package com.lordabex.onboarding.ui.view.status

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lordabex.onboarding.R
import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.api.OnboardingResult
import com.lordabex.onboarding.config.OnboardingConfig
import com.lordabex.onboarding.data.ClientConfig
import com.lordabex.onboarding.di.OnboardingScreen
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.EventPublisherType
import com.lordabex.onboarding.events.IEventPublisher
import com.lordabex.onboarding.events.PermissionType
import com.lordabex.onboarding.events.PublisherProvider
import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.common.action.PermissionDenied
import com.lordabex.onboarding.events.new_.common.action.PermissionGranted
import com.lordabex.onboarding.events.new_.stepselector.action.DocSelected
import com.lordabex.onboarding.events.new_.stepselector.action.ExitPopupCanceled
import com.lordabex.onboarding.events.new_.stepselector.action.OnboardingCanceled
import com.lordabex.onboarding.events.new_.stepselector.action.OtdSelected
import com.lordabex.onboarding.events.new_.stepselector.action.SelfieSelected
import com.lordabex.onboarding.events.new_.stepselector.debug.OnboardingConfigFailed
import com.lordabex.onboarding.events.new_.stepselector.debug.OnboardingFailed
import com.lordabex.onboarding.events.new_.stepselector.debug.OnboardingPaused
import com.lordabex.onboarding.events.new_.stepselector.debug.OnboardingRestarted
import com.lordabex.onboarding.events.new_.stepselector.debug.OnboardingStagesCompleted
import com.lordabex.onboarding.events.new_.stepselector.debug.OnboardingSucceeded
import com.lordabex.onboarding.events.new_.stepselector.screen.StepSelector
import com.lordabex.onboarding.firebase.FirebaseHelper
import com.lordabex.onboarding.mlkit.documentdetection.DocumentDetectorProcessor
import com.lordabex.onboarding.stages.OnboardingStage
import com.lordabex.onboarding.stages.StageStatus
import com.lordabex.onboarding.stages.TypeStage
import com.lordabex.onboarding.ui.view.countrydialog.CountryConfigDialog
import com.lordabex.onboarding.ui.viewmodel.StatusViewModel
import com.lordabex.onboarding.uncaugthexception.IUncaughtExceptionPublisher
import com.lordabex.onboarding.uncaugthexception.UncaughtException
import com.lordabex.onboarding.uncaugthexception.UncaughtExceptionPublisher
import com.lordabex.onboarding.utils.CorrelationIdHelper
import com.lordabex.onboarding.utils.CustomAlertDialog
import com.lordabex.onboarding.utils.DISMISS_BUTTON_CODE
import com.lordabex.onboarding.utils.FontType
import com.lordabex.onboarding.utils.FontUtil
import com.lordabex.onboarding.utils.ONBOARDING_ERROR
import com.lordabex.onboarding.utils.SimpleDividerItemDecoration
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import java.util.Date
import java.util.LinkedList
import org.json.JSONObject

/**
 * The activity's result carries either RESULT_OK with a "userStatus" extra, RESULT_CANCELED,
 * DISMISS_BUTTON_CODE, or ONBOARDING_ERROR with an OnboardingError under "onboardingError".
 */
class StatusActivity : AppCompatActivity() {

    /**
     * Stays null from each onResume until the status observer parses a fresh status; while it is
     * null, a tap only refetches, and updateStagesStatus marks every stage not completed.
     */
    private var userStatusJson: JSONObject? = null
    /**
     * Set once the status shows that every stage is completed or at its limit; from then on, back
     * presses publish their event but open no exit dialog.
     */
    private var onboardingCompleted = false
    /**
     * Holds the selfie or passport stage picked last, so checkPermissions can run it once the
     * permission queue is empty.
     */
    private var globalStage: OnboardingStage? = null
    private lateinit var parentLayout: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var stagesViewAdapter: StatusStageAdapter
    private lateinit var viewManager: LinearLayoutManager
    private lateinit var config: OnboardingConfig
    private lateinit var button: Button
    private var publisher: IEventPublisher? = null
    /**
     * Copied from the config; only selfie stages go through the permission queue, and only when
     * this flag is true.
     */
    private var askForPermission = false
    /**
     * The index of the stage picked last, which the country dialog's result uses to find the stage
     * to run.
     */
    private var selectedIndex = 0
    /**
     * These two queues are parallel: a permission name and its request code are added and removed
     * together, so their first entries always match.
     */
    private val MY_PERMISSIONS = LinkedList<String>()
    private val MY_PERMISSIONS_IDS = LinkedList<Int>()
    /**
     * Taken when the activity instance is built; onFinishClicked measures from it.
     */
    private val startOnboarding = Date()
    /**
     * Request code for CountryConfigDialog, matched in onActivityResult.
     */
    private val languageConfigRequest = 345
    private lateinit var uncaughtExceptionPublisher: IUncaughtExceptionPublisher
    /**
     * Every dialog method calls build() and chains with ?., so when build returns null no dialog
     * is shown and no button is wired.
     */
    val customAlertDialog = CustomAlertDialog(this)
    /**
     * The viewModels delegate ties the view model to this activity, so it survives configuration
     * changes while the activity is recreated.
     */
    val statusViewModel: StatusViewModel by viewModels()
    private lateinit var progressBar: ProgressBar
    /**
     * False until the first ON_START from the process lifecycle; later starts publish
     * OnboardingRestarted.
     */
    private var firstTimeActivityLaunched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status_stage)
        FirebaseHelper.createApp(this)

        button = findViewById(R.id.button_start_onboarding)
        // The non-null assertion throws if the launching intent has no "config" extra; everything
        // below reads config.
        config = intent.getParcelableExtra("config")!!
        // Must be assigned before configureCrashHandler runs, because the handler publishes
        // through it.
        uncaughtExceptionPublisher = UncaughtExceptionPublisher.get(config.userToken)
        parentLayout = findViewById(android.R.id.content)
        askForPermission = config.askForPermission
        // The shared publisher is set before checkOnboardingConfig, so a failed validation can
        // still publish its event.
        EventPublisher.instance = PublisherProvider.get(config.userToken, EventPublisherType.alice)
        publisher = EventPublisher.instance

        // finish() inside this check does not stop onCreate, so the setup below still runs for an
        // invalid config.
        checkOnboardingConfig()
        configureCrashHandler()
        // UI
        FontUtil.setFontTheme(getOnboardingFontTheme())
        setTitleSubtitleAppearance()
        setContinueButtonAppearance()

        // Every stage starts not completed; the real flags come only from the status the observer
        // receives.
        for (stage in config.onboardingStages) {
            stage.isCompleted = false
        }

        viewManager = LinearLayoutManager(this)
        stagesViewAdapter = StatusStageAdapter(config, this)

        progressBar = findViewById(R.id.progress_bar)
        recyclerView = findViewById<RecyclerView>(R.id.onboarding_stages).apply {
            layoutManager = viewManager
            adapter = stagesViewAdapter
            addItemDecoration(SimpleDividerItemDecoration(this@StatusActivity, DividerItemDecoration.VERTICAL))
        }

        // The list stays hidden until the status observer makes it visible and hides the progress
        // bar.
        recyclerView.visibility = View.INVISIBLE
        // This observer watches the whole process, not this activity; it is removed on finish, on
        // confirmed exit and in onDestroy.
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleListener)

        // Each emission is a pair of the user status JSON text and the client config JSON text;
        // JSONObject throws on malformed text. The client config is attached to every stage before
        // the stage flags are refreshed and the adapter redrawn.
        statusViewModel.status.observe(this) {
            val userStatus = it.first
            val clientConfig = it.second
            userStatusJson = JSONObject(userStatus)
            val clientConfigObject: ClientConfig =
                Gson().fromJson(clientConfig, ClientConfig::class.java)
            addClientConfig(clientConfigObject)
            initializeDocModel(clientConfigObject)
            recyclerView.visibility = View.VISIBLE
            progressBar.visibility = View.INVISIBLE
            updateStagesStatus()
            stagesViewAdapter.notifyDataSetChanged()

            // Example: with three stages, two completed and the third at its limit, the check
            // returns true, so the done button is shown.
            if (isOnboardingProcessCompleted()) {
                publisher?.publish(
                    OnboardingStagesCompleted(2)
                )
                onboardingCompleted = true
                button.visibility = View.VISIBLE
                button.setText(R.string.onboarding_stages_done_button)
            }
        }

        // A failed status fetch opens the retry dialog, whose retry button fetches again.
        statusViewModel.statusError.observe(this) {
            showStatusAlertError()
        }

        // An invalid token ends the activity at once with ONBOARDING_ERROR and an InvalidUserToken
        // error.
        statusViewModel.invalidUserTokenError.observe(this) {
            val intent = Intent().apply {
                putExtra("onboardingError", OnboardingError.InvalidUserToken())
            }
            setResult(ONBOARDING_ERROR, intent)
            finish()
        }

        // Set after the observers; the first fetch happens in onResume, which runs after onCreate
        // returns.
        statusViewModel.onboardingClient = config.onboardingClient
    }

    override fun onStart() {
        super.onStart()
        publisher?.publish(StepSelector())
    }

    override fun onResume() {
        super.onResume()
        // Cleared before each fetch, so a tap made before the new status arrives refetches instead
        // of acting on old flags; returning from any stage screen passes through here.
        userStatusJson = null
        statusViewModel.getStatus()
    }

    /**
     * On an invalid config, publishes the failure, sets ONBOARDING_ERROR with
     * InvalidOTDConfiguration and finishes.
     */
    private fun checkOnboardingConfig() {
        if (!config.validate()) {
            publisher?.publish(OnboardingConfigFailed(2))
            val intent = Intent().apply {
                putExtra("onboardingError", OnboardingError.InvalidOTDConfiguration())
            }
            setResult(ONBOARDING_ERROR, intent)
            finish()
        }
    }

    private fun addClientConfig(clientConfig: ClientConfig) {
        config.onboardingStages.forEach {
            it.clientConfig = clientConfig
        }
    }

    /**
     * Starts the document detector model download only when the client config enables
     * "ai_document_detector". The break means at most one download call, however many stages need
     * the detector.
     */
    private fun initializeDocModel(clientConfig: ClientConfig) {
        if (!clientConfig.hasFeature("ai_document_detector")) {
            return
        }

        // Download model as early as possible if any of the stages use it
        val stages = config.onboardingStages
        for (stage in stages) {
            if (stage.needsDocumentDetector) {
                DocumentDetectorProcessor.downloadModel()
                break
            }
        }
    }

    /**
     * Walks the stages in order, so when stage i is handled, stages 0 to i-1 already hold this
     * pass's flags. Without a status, only the completed flag is reset; limitReached keeps its old
     * value. The first stage is active exactly when it is not completed. Each later stage decides
     * from the stages before it: for i = 2, subList(0, 2) passes stages 0 and 1.
     */
    private fun updateStagesStatus() {
        config.onboardingStages.forEachIndexed { i, stage ->
            if (userStatusJson != null) {
                stage.updateIsCompleted(userStatusJson!!)
                stage.updateLimitReached(userStatusJson!!)
            } else {
                stage.isCompleted = false
            }
            if (i == 0) {
                stage.isActive = stage.isCompleted.not()
            } else {
                stage.updateIsActive(config.onboardingStages.subList(0, i))
            }
        }
    }

    /**
     * Returns false at the first stage that is neither completed nor at its limit; an empty stage
     * list gives true.
     */
    private fun isOnboardingProcessCompleted(): Boolean {
        for (stage in config.onboardingStages) {
            if (stage.isCompleted.not() && stage.limitReached.not()) {
                return false
            }
        }
        return true
    }

    /**
     * Skipped while finishing; retry fetches again, so the status or error observer fires anew,
     * and cancel ends with RESULT_CANCELED.
     */
    private fun showStatusAlertError() {
        if (isFinishing) {
            return
        }
        customAlertDialog
            .build()
            ?.setTitle(getString(R.string.onboarding_error_title_technical))
            ?.setMessage(getString(R.string.onboarding_error_subtitle_technical))
            ?.setPositiveButton(getString(R.string.onboarding_doc_capturer_retry)) {
                statusViewModel.getStatus()
            }?.setNegativeButton(getString(android.R.string.cancel)) {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            ?.show()
    }


    /**
     * The positive button opens the system details page for this app through a "package:" URI made
     * from packageName; the negative button has no action and only closes the dialog.
     */
    private fun showSettingsPermissionsDialog() {
        if (isFinishing) {
            return
        }
        customAlertDialog
            .build()
            ?.setTitle(getString(R.string.onboarding_ask_for_permissions_title))
            ?.setMessage(getString(R.string.onboarding_ask_for_permissions_subtitle))
            ?.setPositiveButton(getString(R.string.onboarding_ask_for_permissions_ok_button)) {
                val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
            }?.setNegativeButton(getString(R.string.onboarding_ask_for_permissions_cancel_button))
            ?.show()
    }

    /**
     * Maps the stage type to an analytics event that carries the stage's verbose status.
     * ANY_DOCUMENT publishes DocSelected like the named document types, and types not listed
     * publish nothing.
     */
    private fun sendStageEvent(onboardingStage: OnboardingStage) {
        when (onboardingStage.typeStage) {
            TypeStage.SELFIE, TypeStage.SELFIE_WITH_CHALLENGE -> {
                publisher?.publish(
                    SelfieSelected(
                        onboardingStage.typeStage.string,
                        getVerboseStatus(onboardingStage)
                    )
                )
            }
            TypeStage.ID_CARD, TypeStage.DRIVER_LICENSE, TypeStage.RESIDENCE_PERMIT,
            TypeStage.PASSPORT, TypeStage.HEALTH_INSURANCE_CARD -> {
                publisher?.publish(
                    DocSelected(
                        onboardingStage.typeStage.string,
                        getVerboseStatus(onboardingStage)
                    )
                )
            }
            TypeStage.OTHER_TRUSTED_DOCUMENT -> {
                publisher?.publish(
                    OtdSelected(
                        getVerboseStatus(onboardingStage)
                    )
                )
            }
            TypeStage.ANY_DOCUMENT -> {
                publisher?.publish(
                    DocSelected(
                        onboardingStage.typeStage.string,
                        getVerboseStatus(onboardingStage)
                    )
                )
            }
            else -> {}
        }
    }

    /**
     * DONE wins over everything else; BLOCKED needs both forceStagesOrder and an inactive stage.
     * Example: a stage that is neither completed nor active gives TO_DO when forceStagesOrder is
     * false.
     */
    private fun getVerboseStatus(stage: OnboardingStage): String {
        return if (stage.isCompleted) {
            StageStatus.DONE.string
        } else {
            if (config.forceStagesOrder && stage.isActive.not()) {
                StageStatus.BLOCKED.string
            } else {
                StageStatus.TO_DO.string
            }
        }
    }

    /**
     * The correlation id update and the stage event happen before any check, so even taps on
     * blocked or completed stages are published. The checks then run in order: no status,
     * completed, at limit, blocked by forced order, and otherwise launch. position must be a valid
     * index into the stage list.
     */
    fun onStageClicked(position: Int) {
        // Update correlationId
        CorrelationIdHelper.update()

        val stage = config.onboardingStages[position]
        sendStageEvent(stage)

        if (userStatusJson == null) {
            // Fetch user status again
            statusViewModel.getStatus()
        } else if (stage.isCompleted) {
            // Show snack bar completed
            Snackbar.make(
                parentLayout,
                getString(R.string.onboarding_stages_already_completed),
                Snackbar.LENGTH_LONG
            ).show()
        } else if (stage.limitReached) {
            // Show alert limit reached
            showAlertLimitReached(stage.typeStage)
        } else {
            if (config.forceStagesOrder && stage.isActive.not()) {
                // Show snack bar locked
                Snackbar.make(
                    parentLayout,
                    getString(R.string.onboarding_stages_inactive),
                    Snackbar.LENGTH_LONG
                ).show()
            } else {
                // Stages at their limit never get here, because the branch above catches them
                // first.
                launchNextStage(position)
            }
        }
    }


    /**
     * Queues the camera permission with request code 0 and starts draining the queue.
     */
    private fun permissionManager() {
        MY_PERMISSIONS_IDS.addLast(0)
        MY_PERMISSIONS.addLast(Manifest.permission.CAMERA)
        checkPermissions()
    }

    /**
     * Only the first result is read, since each request asks for one permission. An empty result
     * does nothing. On a denial, the head entry stays queued and the settings dialog is shown.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MY_PERMISSIONS.removeFirst()
                MY_PERMISSIONS_IDS.removeFirst()
                checkPermissions()
            } else {
                publisher?.publish(
                    PermissionDenied(
                        2,
                        PermissionType.CAMERA.string
                    )
                )
                showSettingsPermissionsDialog()
            }
        }
    }

    /**
     * Drains the queue one entry at a time. Already granted permissions are removed, and the
     * method recurses. The first missing one is requested, and the method returns; it resumes from
     * onRequestPermissionsResult. Once the queue is empty, PermissionGranted is published and the
     * held stage runs, even when no system prompt was shown. Below API 23, the queue is skipped
     * and the stage runs at once.
     */
    private fun checkPermissions() {
        if (SDK_INT >= Build.VERSION_CODES.M) {
            if (MY_PERMISSIONS.size > 0) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        MY_PERMISSIONS.first
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(MY_PERMISSIONS.first),
                        MY_PERMISSIONS_IDS.first
                    )
                } else {
                    MY_PERMISSIONS.removeFirst()
                    MY_PERMISSIONS_IDS.removeFirst()
                    checkPermissions()
                }
            } else {
                publisher?.publish(
                    PermissionGranted(
                        2,
                        PermissionType.CAMERA.string
                    )
                )
                globalStage?.execute(this)
            }
        } else {
            globalStage?.execute(this)
        }
    }

    /**
     * selectedIndex is saved first, because the country dialog's result looks the stage up by it.
     * Selfie and passport stages are held in globalStage, but only selfie types wait for the
     * permission check. A passport runs directly.
     */
    private fun launchNextStage(index: Int) {
        selectedIndex = index
        val stage = config.onboardingStages[index]
        when (stage.typeStage) {
            TypeStage.SELFIE, TypeStage.SELFIE_WITH_CHALLENGE, TypeStage.PASSPORT -> {
                globalStage = stage
                if (askForPermission && (stage.typeStage == TypeStage.SELFIE || stage.typeStage == TypeStage.SELFIE_WITH_CHALLENGE)) {
                    permissionManager()
                } else {
                    stage.execute(this)
                }
            }
            else -> {
                // A default country of "SELECT" means the user picks the country first; the stage
                // runs from onActivityResult after the dialog returns RESULT_OK.
                if (stage.defaultCountry == "SELECT") {
                    launchLanguageConfigDialog(stage.typeStage)
                } else {
                    stage.execute(this)
                }
            }
        }
    }

    /**
     * Removes the process observer before finishing, so leaving does not publish a pause. The
     * extra is the "user" field's toString; JSONObject.get throws when that key is missing, and a
     * null status gives the text "null".
     */
    fun onFinishClicked(view: View) {
        val timeElapsed = Date().time - startOnboarding.time

        ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleListener)
        publisher?.publish(OnboardingSucceeded(2))

        val intent = Intent().apply {
            putExtra("userStatus", userStatusJson?.get("user").toString())
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * The event is published on every back press. When the activity is finishing or onboarding is
     * complete, the method returns without calling super, so back does nothing.
     */
    override fun onBackPressed() {
        publisher?.publish(
            BackPressed(OnboardingScreen.STEP_SELECTOR.string)
        )
        if (isFinishing or onboardingCompleted) {
            return
        }
        // The negative button confirms the exit and the positive button stays, matching the "yes"
        // and "no" labels. The observer is removed only when the exit is confirmed.
        customAlertDialog.build()?.setNegativeButton(getString(R.string.onboarding_yes)) {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleListener)
            publisher?.publish(OnboardingCanceled(2))
            setResult(Activity.RESULT_CANCELED)
            finish()
        }?.setPositiveButton(getString(R.string.onboarding_no)) {
            publisher?.publish(ExitPopupCanceled())
        }?.setTitle(getString(R.string.onboarding_alert_title_really_sure_to_exit))
            ?.setMessage(getString(R.string.onboarding_alert_subtitle_really_sure_to_exit))?.show()
    }

    /**
     * Close ends the activity with a selfie limit error for selfie types and a document limit
     * error for all others; continue only closes the dialog.
     */
    private fun showAlertLimitReached(typeStage: TypeStage) {
        customAlertDialog
            .build()
            ?.setNegativeButton(getString(R.string.onboarding_close)) {
                val onboardingError = when (typeStage) {
                    TypeStage.SELFIE, TypeStage.SELFIE_WITH_CHALLENGE -> {
                        OnboardingError.SelfieLimitReachedError()
                    }
                    else -> {
                        OnboardingError.DocumentLimitReachedError()
                    }
                }
                val intent = Intent().apply {
                    putExtra("onboardingError", onboardingError)
                }
                onFinishWithError(intent, onboardingError)
            }
            ?.setPositiveButton(getString(R.string.onboarding_other_trusted_docs_capturer_continue))
            ?.setTitle(getString(R.string.onboarding_error_title_technical))
            ?.setMessage(getString(R.string.onboarding_error_max_number_of_documents))
            ?.show()
    }

    /**
     * A one-button dialog with the given texts, skipped while finishing.
     */
    private fun showCustomAlertError(title: String, subtitle: String) {
        if (isFinishing) {
            return
        }
        customAlertDialog
            .build()
            ?.setPositiveButton(getString(android.R.string.ok))
            ?.setTitle(title)
            ?.setMessage(subtitle)
            ?.show()
    }

    /**
     * ProcessLifecycleOwner sends ON_START and ON_STOP when the whole app enters or leaves the
     * foreground, not when this activity does. Adding the observer replays events up to the
     * current state, so the first ON_START can arrive during registration and only sets the flag.
     */
    private val appLifecycleListener = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onMoveToForeground() {
            if (firstTimeActivityLaunched) {
                publisher?.publish(OnboardingRestarted(2))
            }
            firstTimeActivityLaunched = true
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onMoveToBackground() {
            // Published on each move to the background, with no first-time check.
            publisher?.publish(OnboardingPaused(2))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A dismiss from a stage screen is passed on unchanged and ends this activity too.
        if (resultCode == DISMISS_BUTTON_CODE) {
            setResult(DISMISS_BUTTON_CODE)
            finish()
            return
        }

        if (resultCode == ONBOARDING_ERROR) {
            // A stage error is passed on with its own OnboardingError, or UnknownError when the
            // intent or the extra is missing.
            val onboardingError =
                data?.getParcelableExtra<OnboardingError>("onboardingError") ?: OnboardingError.UnknownError()
            onFinishWithError(data, onboardingError)
            return
        }

        // A successful selfie result must carry "onboardingResult". The non-null assertions
        // throw if the intent or the extra is missing.
        if (requestCode == OnboardingStage.SELFIE_REQUEST_CODE && resultCode == RESULT_OK) {
            val result: OnboardingResult =
                data!!.getParcelableExtra<OnboardingResult>("onboardingResult")!!
            when (result) {
                is OnboardingResult.Success -> {
                    // Ignore
                }
                is OnboardingResult.Failure -> {
                    // A selfie failure shows a dialog, or ends the activity for a selfie limit
                    // error.
                    handleSelfieCaptureError(result.response)
                }
            }
        }

        if (requestCode == languageConfigRequest && resultCode == RESULT_OK) {
            val stage = config.onboardingStages[selectedIndex]
            val issuingCountry = data?.getStringExtra("issuingCountry")
            // The non-null assertion throws if the dialog returns RESULT_OK without
            // "issuingCountry".
            stage.selectedCountry = issuingCountry!!
            stage.execute(this)
        } else {
            // This runs for every result except a confirmed country choice, including the selfie's.
            // The list is hidden behind the progress bar until the status requested in onResume
            // arrives.
            progressBar = findViewById(R.id.progress_bar)
            recyclerView.visibility = View.INVISIBLE
            progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * Maps each error type to dialog texts. ClientError, UnknownError and any type not listed
     * share the technical texts. Only SelfieLimitReachedError ends the activity; every other case
     * keeps the user on the stage list.
     */
    private fun handleSelfieCaptureError(error: OnboardingError) {
        if (error is OnboardingError.ClientError) {
            showCustomAlertError(
                getString(R.string.onboarding_error_title_technical),
                getString(R.string.onboarding_error_subtitle_technical)
            )
        } else if (error is OnboardingError.InvalidUserToken) {
            showCustomAlertError(
                getString(R.string.onboarding_error_title_authentication),
                getString(R.string.onboarding_error_subtitle_authentication)
            )
        } else if (error is OnboardingError.ConnectionError) {
            showCustomAlertError(
                getString(R.string.onboarding_error_title_connection),
                getString(R.string.onboarding_error_subtitle_connection)
            )
        } else if (error is OnboardingError.ServerError) {
            showCustomAlertError(
                getString(R.string.onboarding_error_title_selfie),
                getString(R.string.onboarding_error_subtitle_selfie)
            )
        } else if (error is OnboardingError.UnknownError) {
            showCustomAlertError(
                getString(R.string.onboarding_error_title_technical),
                getString(R.string.onboarding_error_subtitle_technical)
            )
        } else if (error is OnboardingError.InsufficientFaces) {
            showCustomAlertError(
                getString(R.string.onboarding_selfie_capturer_title_insufficient_faces),
                getString(R.string.onboarding_selfie_capturer_subtitle_insufficient_faces)
            )
        } else if (error is OnboardingError.SelfieLimitReachedError) {
            val intent = Intent().apply {
                putExtra("onboardingError", error)
            }
            onFinishWithError(intent, error)
        } else {
            showCustomAlertError(
                getString(R.string.onboarding_error_title_technical),
                getString(R.string.onboarding_error_subtitle_technical)
            )
        }
    }

    /**
     * The intent can be null when a stage screen returned no data; the result is then
     * ONBOARDING_ERROR with no extras.
     */
    private fun onFinishWithError(intent: Intent?, error: OnboardingError) {
        publisher?.publish(
            OnboardingFailed(
                error.toString(),
                2
            )
        )
        setResult(ONBOARDING_ERROR, intent)
        finish()
    }

    /**
     * textView4 and textView5 are the title and subtitle views in activity_status_stage; the style
     * is applied before the font, so the font is not overwritten by the style.
     */
    private fun setTitleSubtitleAppearance() {
        val statusViewTitle = findViewById<TextView>(R.id.textView4)
        val statusViewSubtitle = findViewById<TextView>(R.id.textView5)
        setTextAppearance(this, R.style.statusViewTitleTextAppearance, statusViewTitle)
        FontUtil.setFontAppearance(statusViewTitle, FontType.BOLD)
        setTextAppearance(this, R.style.statusViewSubtitleTextAppearance, statusViewSubtitle)
        FontUtil.setFontAppearance(statusViewSubtitle, FontType.REGULAR)
    }

    private fun setContinueButtonAppearance() {
        setTextAppearance(this, R.style.statusViewButtonTextAppearance, button)
        FontUtil.setFontAppearance(button, FontType.REGULAR)
    }

    /**
     * Below API 23, only the two-argument overload exists; from API 23 on, the single-argument one
     * is used.
     */
    private fun setTextAppearance(context: Context, resId: Int, textView: TextView) {
        if (SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(context, resId)
        } else {
            textView.setTextAppearance(resId)
        }
    }

    /**
     * Reads the fontTheme attribute from the onboardingFontTheme style as text and parses it.
     * Example: "2" gives 2. A missing value gives 0, and a value that is not a number throws
     * inside the try, so it also gives 0.
     */
    private fun getOnboardingFontTheme(): Int {
        var fontTheme = 0
        try {
            val styledAttributes = intArrayOf(R.attr.fontTheme)
            val typedArray: TypedArray = obtainStyledAttributes(
                R.style.onboardingFontTheme,
                styledAttributes
            )
            // The array is recycled inside also, before toInt, so a parse failure does not skip
            // the recycle.
            fontTheme = typedArray.getString(0).also { typedArray.recycle() }?.toInt() ?: 0
        } catch (exc: Exception) {
            // Ignore
        }
        return fontTheme
    }

    private fun launchLanguageConfigDialog(typeStage: TypeStage) {
        val startConfig = Intent(this, CountryConfigDialog::class.java)
        startConfig.putExtra("onboardingClient", config.onboardingClient)
        startConfig.putExtra("typeStage", typeStage.toString())
        // The result comes back to onActivityResult under languageConfigRequest.
        startActivityForResult(startConfig, languageConfigRequest)
    }


    // Exception handling
    override fun onDestroy() {
        super.onDestroy()
        // The process-wide observer would otherwise keep this instance and publish for it.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleListener)
        // onDestroy runs on the main thread, where configureCrashHandler ran in onCreate, so this
        // clears that handler.
        Thread.currentThread().uncaughtExceptionHandler = null
    }

    /**
     * Wraps the thread's current handler. The wrapper first reports the top stack frame, the
     * message and the full trace; the lambda given to publish then calls the earlier handler and
     * kills the process. When that lambda runs is up to the publisher.
     */
    private fun configureCrashHandler() {
        val previousHandler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e ->
            var fileName = ""
            var methodName = ""
            var lineNumber = ""
            var errorMessage = ""
            // The fields are filled in order, so if one read throws, for example on an empty stack
            // trace, the fields read before it keep their values and the rest stay empty.
            try {
                errorMessage = e.localizedMessage
                lineNumber = e.stackTrace[0].lineNumber.toString()
                fileName = e.stackTrace[0].fileName
                methodName = "${e.stackTrace[0].className}.${e.stackTrace[0].methodName}"
            } catch (exc: Exception) {
                // Ignore
            }

            uncaughtExceptionPublisher.publish(
                UncaughtException(
                    fileName,
                    methodName,
                    lineNumber,
                    errorMessage,
                    Log.getStackTraceString(e)
                )
            ) {
                previousHandler?.uncaughtException(t, e)
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }
}
