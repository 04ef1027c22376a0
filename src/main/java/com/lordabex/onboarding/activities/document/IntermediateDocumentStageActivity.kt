/*
 * Runs the screen where the user picks which side of an identity document to photograph, and
 * returns a result once every needed side is captured. onCreate reads the client, configs and
 * permission flag from the intent and decides whether the document has one side or two. It then
 * picks the matching layout and asks the server to create a document, chaining into a properties
 * request. Taps on a side card store a launch lambda, optionally pass through the camera
 * permission check, and start DocumentCapturerActivity for that side. onActivityResult shows each
 * returned image and finishes after a short delay once both capture flags are true. documentId,
 * documentProperties, the capture flags and the front image bytes are the shared state, and the
 * ones that onSaveInstanceState keeps survive recreation.
 */
package com.lordabex.onboarding.activities.document

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.lordabex.onboarding.R
import com.lordabex.onboarding.api.DocumentConfig
import com.lordabex.onboarding.api.DocumentProperties
import com.lordabex.onboarding.api.DocumentSide
import com.lordabex.onboarding.api.DocumentStageConfig
import com.lordabex.onboarding.api.DocumentType
import com.lordabex.onboarding.api.OnboardingError
import com.lordabex.onboarding.client.OnboardingClient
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
import com.lordabex.onboarding.events.new_.docsideselector.action.BackDocSideSelected
import com.lordabex.onboarding.events.new_.docsideselector.action.FrontDocSideSelected
import com.lordabex.onboarding.events.new_.docsideselector.screen.DocSideSelector
import com.lordabex.onboarding.utils.CustomAlertDialog
import com.lordabex.onboarding.utils.DISMISS_BUTTON_CODE
import com.lordabex.onboarding.utils.FontType
import com.lordabex.onboarding.utils.FontUtil
import com.lordabex.onboarding.utils.ImageHelper
import com.lordabex.onboarding.utils.ONBOARDING_ERROR
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import org.json.JSONObject

/**
 * Results sent back to the caller: RESULT_OK with "documentConfig" after capture, RESULT_OK with
 * no data when an error dialog is cancelled, RESULT_CANCELED on confirmed exit, ONBOARDING_ERROR
 * with an "onboardingError" extra, or DISMISS_BUTTON_CODE passed through from the capturer.
 */
class IntermediateDocumentStageActivity : AppCompatActivity() {
    /**
     * Read from the "documentConfig" extra; its type and issuing country choose the layout, the
     * masks and the properties request, and it is handed back in the success result.
     */
    private lateinit var documentConfig: DocumentConfig
    private lateinit var onboardingClient: OnboardingClient
    /**
     * Starts as a default instance and is filled in place by parse() when the properties request
     * answers 200; on a non-200 or failed request it keeps its earlier contents and is still
     * passed to the capturer.
     */
    private var documentProperties = DocumentProperties()
    private var documentStageConfig = DocumentStageConfig()
    /**
     * Null until createDocument gets a 200 answer; while null, both launch methods show a snackbar
     * instead of opening the camera.
     */
    private var documentId: String? = null
    /**
     * Bytes of the captured front image taken from the capturer result, kept so the preview can be
     * redrawn after recreation.
     */
    private var frontImageArray: ByteArray? = null
    /**
     * Together with backSideCaptured this decides when the screen finishes; both must be true.
     */
    private var frontSideCaptured: Boolean = false
    private var backSideCaptured: Boolean = false
    /**
     * True for passports and for ROU identity cards; it selects the one-card layout and skips
     * every lookup of back-side views.
     */
    private var singleSideDocument: Boolean = false
    private lateinit var frontSideTitle: TextView
    private lateinit var frontSideImage: ImageView
    private lateinit var backSideImage: ImageView
    private lateinit var description: TextView
    private lateinit var title: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var parentLayout: View
    private var documentIssuingCountry: String? = null
    private var clientConfig: ClientConfig? = null
    /**
     * When true, a side tap goes through checkPermissions before the camera screen opens.
     */
    private var askForPermission: Boolean = false
    private lateinit var frontSideMask: AppCompatImageView
    private lateinit var backSideMask: AppCompatImageView
    /**
     * Set by the side click handlers so that checkPermissions and onRequestPermissionsResult open
     * the side that was tapped.
     */
    private var launch: (() -> Unit)? = null
    private var publisher: IEventPublisher? = null

    /**
     * Shared by the create, properties and exit dialogs; build() may return null, so each chained
     * call uses ?. and nothing shows in that case.
     */
    private val customAlertDialog = CustomAlertDialog(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The client extra is required; the cast fails if the intent has none.
        onboardingClient = intent.getParcelableExtra("client") as OnboardingClient
        // Replaces the process-wide publisher with one built for this user's token, then keeps a
        // local reference for publishing screen and action events.
        EventPublisher.instance = PublisherProvider.get(
                this.onboardingClient.userToken,
                EventPublisherType.alice,
        )
        publisher = EventPublisher.instance
        documentStageConfig = intent.getParcelableExtra("documentStageConfig") as DocumentStageConfig
        documentConfig = intent.getParcelableExtra("documentConfig") as DocumentConfig
        askForPermission = intent.getBooleanExtra("askForPermission", false)
        // Stored as a JSON string and rebuilt here; launch methods turn it back into JSON with
        // Gson for the capturer.
        clientConfig = Gson().fromJson(intent.getStringExtra("clientConfig"), ClientConfig::class.java)


        //  check issuing country
        documentIssuingCountry = if (documentConfig.issuingCountry == "SELECT") {
            // "SELECT" means the country was chosen by the user, so the chosen value in
            // selectedIssuingCountry is used instead.
            documentConfig.selectedIssuingCountry
        } else {
            documentConfig.issuingCountry
        }

        //  check if the document type needs a single side or both sides
        singleSideDocument = when (documentConfig.type) {
            // Example: PASSPORT gives true; IDCARD with country "ROU" gives true; IDCARD from any
            // other country, DRIVERLICENSE and the rest give false.
            DocumentType.PASSPORT -> {
                true
            }
            DocumentType.IDCARD -> {
                documentIssuingCountry == "ROU"
            }
            else -> false
        }

        // Must come after singleSideDocument is set, since it picks the layout, and before every
        // findViewById below, which needs that layout.
        this.setContentView()
        setTitleSubtitleAppearance()

        // The root content view, used only as the anchor for snackbars.
        parentLayout = findViewById(android.R.id.content)
        title = findViewById(R.id.tv_document_capture_title)
        frontSideTitle = findViewById(R.id.front_side)
        description = findViewById(R.id.tv_document_capture_description)
        frontSideImage = findViewById(R.id.iv_front_side)
        frontSideMask = findViewById(R.id.iv_front_side_icon)
        progressBar = findViewById(R.id.progress_bar)

        // Needs frontSideTitle assigned first, since it styles that field directly.
        setTextViewAppearance()

        // The back views exist only in the two-side layout, so on a single-side document
        // backSideImage and backSideMask stay uninitialized and every use of them sits behind this
        // same check.
        if (!singleSideDocument) {
            backSideImage = findViewById(R.id.iv_back_side)
            backSideMask = findViewById(R.id.iv_back_side_icon)
        }

        // Needs documentIssuingCountry and the mask views, so it runs after both are set.
        updateContentView()

        // On recreation the stored ID and properties are reused instead of calling createDocument,
        // so no second server document is made. Only a creation that had not answered yet is
        // started again.
        if (savedInstanceState != null) {
            documentId = savedInstanceState.getString("documentId")
            savedInstanceState.getParcelable<DocumentProperties>("documentProperties")?.let { documentProperties = it }
            // The flag is only ever raised from the bundle, never cleared, so a true value set by
            // setContentView for single-side documents is kept.
            if (savedInstanceState.getBoolean("backSideCaptured")) backSideCaptured = true

            // When a front image was saved, the preview is redrawn, the side counts as captured,
            // and the progress bar is hidden.
            if (savedInstanceState.getBoolean("isFrontBitmap", false)) {
                frontImageArray = savedInstanceState.getByteArray("frontBitmap")
                setFrontSideImage()
                frontSideCaptured = true
                progressBar.visibility = View.INVISIBLE
            }
            if (documentId == null) {
                setProgressBar()
                createDocument()
            }
        } else {
            setProgressBar()
            createDocument()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs every time the screen becomes visible, including on return from the capturer, so
        // the screen event can be sent more than once.
        publisher?.publish(DocSideSelector())
    }

    //  Method to set the view depending on the number of sides of the selected document
    private fun setContentView() {
        if (singleSideDocument) {
            setContentView(R.layout.activity_intermediate_single_side_document_stage)
            // Marks the missing back side as done, so the check at the end of onActivityResult
            // completes after the front alone.
            this.backSideCaptured = true
        } else {
            setContentView(R.layout.activity_intermediate_both_sides_document_stage)
        }
    }

    //  Method to update the title and the images depending on the document
    private fun updateContentView() {
        // Masks and title come from the document type; types without a branch keep what the layout
        // defines.
        when (documentConfig.type) {
            DocumentType.PASSPORT -> {
                title.setText(R.string.onboarding_sides_title_passport)
                frontSideMask.setImageResource(R.drawable.onboarding_passport_template_no_frame)
            }

            DocumentType.IDCARD -> {
                title.setText(R.string.onboarding_sides_title_id_card)
                // ROU identity cards use the single-side layout, so this branch must not touch
                // backSideMask and shows the passport mask with a front label instead.
                if (documentIssuingCountry == "ROU") {
                    frontSideMask.setImageResource(R.drawable.onboarding_passport_template_no_frame)
                    frontSideTitle.setText(R.string.onboarding_sides_front)
                } else {
                    frontSideMask.setImageResource(R.drawable.onboarding_front_id_template_no_frame)
                    backSideMask.setImageResource(R.drawable.onboarding_back_id_template_no_frame)
                }
            }

            DocumentType.DRIVERLICENSE -> {
                title.setText(R.string.onboarding_sides_title_driver_license)
                frontSideMask.setImageResource(R.drawable.onboarding_front_driver_license_no_frame)
                backSideMask.setImageResource(R.drawable.onboarding_back_driver_license_no_frame)
            }

            DocumentType.RESIDENCEPERMIT -> {
                title.setText(R.string.onboarding_sides_title_residence_permit)
                frontSideMask.setImageResource(R.drawable.onboarding_front_resident_permit_template_no_frame)
                backSideMask.setImageResource(R.drawable.onboarding_back_resident_permit_template_no_frame)
            }

            DocumentType.HEALTHINSURANCECARD -> {
                title.setText(R.string.onboarding_sides_title_health_insurance_card)
                frontSideMask.setImageResource(R.drawable.onboarding_front_health_insurance_card_template_no_frame)
                backSideMask.setImageResource(R.drawable.onboarding_back_health_insurance_card_template_no_frame)
            }

            else -> {}
        }
    }

    //  Method to set the captured front-side image
    private fun setFrontSideImage() {
        // Requires frontImageArray to be non-null; both callers set it before calling.
        val bitmapImage = BitmapFactory.decodeByteArray(
                frontImageArray, 0, frontImageArray!!.size
        )
        // Example: 15 dp at density 2.0 gives a corner radius of 30 px.
        val roundedDialogCornerRadius = convertDpToPx(this, 15f)

        val roundedBitmap = ImageHelper.getRoundedCornerBitmap(
                bitmapImage,
                roundedDialogCornerRadius.toInt()
        )
        frontSideImage.setImageBitmap(roundedBitmap)
        frontSideImage.visibility = View.VISIBLE
        // Hides the placeholder label and icon so only the captured image shows on the front card.
        findViewById<TextView>(R.id.front_side).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.iv_front_side_icon).visibility = View.INVISIBLE
    }

    //  Save the document id and the captured front image
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Properties are saved only with an id, because onCreate requests both again whenever the
        // id is missing.
        if (documentId != null) {
            outState.putString("documentId", documentId)
            outState.putParcelable("documentProperties", documentProperties)
        }
        // Always saved, so a back side captured before recreation is not asked for again.
        outState.putBoolean("backSideCaptured", backSideCaptured)
        if (frontImageArray != null) {
            outState.putBoolean("isFrontBitmap", true)
            outState.putByteArray("frontBitmap", frontImageArray)
        }
    }

    //  Method to create a document and get its documentID
    private fun createDocument() {
        // The callback handles every outcome; only a 200 answer moves on to the properties
        // request.
        onboardingClient.createDocument(documentConfig) { response ->
            when (response) {
                //  If it is able to get a doc ID
                is OnboardingClient.Response.Success -> {
                    // A successful HTTP exchange with any other status code is shown as a
                    // technical error with a retry.
                    if (response.message.statusCode == 200) {
                        val jsonObject = JSONObject(response.message.content)
                        // The id is read from the "document_id" key; getDocumentProperties is
                        // chained here so properties are only asked for once an id exists.
                        this.documentId = jsonObject.getString("document_id")
                        //  Once the documentID has been set, we can proceed to fetch its properties
                        getDocumentProperties()
                    } else {
                        //  Technical error but http response
                        showCreateDocumentAlertDialog(
                                getString(R.string.onboarding_error_title_technical),
                                getString(R.string.onboarding_error_subtitle_technical),
                        )
                    }
                }

                //  General Failure response
                is OnboardingClient.Response.Failure -> {
                    // Token and document-limit errors end the screen with the error; connection
                    // and all other errors offer a retry through a dialog.
                    when (response.error) {
                        //  User token is invalid or expired
                        is OnboardingError.InvalidUserToken -> {
                            onError(response.error)
                        }

                        //  Document limit reached
                        is OnboardingError.DocumentLimitReachedError -> {
                            onError(response.error)
                        }

                        //  If its a connectivity error
                        is OnboardingError.ConnectionError -> {
                            showCreateDocumentAlertDialog(
                                    getString(R.string.onboarding_error_title_connection),
                                    getString(R.string.onboarding_error_subtitle_connection)
                            )
                        }

                        else -> {
                            //  Any other error
                            showCreateDocumentAlertDialog(
                                    getString(R.string.onboarding_error_title_technical),
                                    getString(R.string.onboarding_error_subtitle_technical)
                            )
                        }
                    }
                }
            }
        }
    }

    //  Method to get the properties of the document
    private fun getDocumentProperties() {
        // Same country rule as in onCreate, computed again from documentConfig.
        val issuingCountry: String? = if (documentConfig.issuingCountry == "SELECT") {
            documentConfig.selectedIssuingCountry
        } else {
            documentConfig.issuingCountry
        }

        onboardingClient.documentProperties(
                documentConfig.type,
                issuingCountry
        ) { response ->
            when (response) {
                is OnboardingClient.Response.Success -> {

                    //  Hide the progress bar and show the capture document buttons
                    showGeneralView()

                    if (response.message.statusCode == 200) {
                        val jsonObject = JSONObject(response.message.content)
                        // parse() fills the existing documentProperties object rather than
                        // replacing it.
                        documentProperties.parse(jsonObject)
                    } else {
                        //  Technical error but http response
                        showDocumentPropertiesAlertDialog(
                                getString(R.string.onboarding_error_title_technical),
                                getString(R.string.onboarding_error_subtitle_technical),
                        )
                    }
                }

                is OnboardingClient.Response.Failure -> {
                    when (response.error) {
                        //  User token is invalid or expired
                        is OnboardingError.InvalidUserToken -> {
                            val intent = Intent()
                            // A new InvalidUserToken is sent back, with the same extra key and
                            // result code that onError uses.
                            intent.putExtra("onboardingError", OnboardingError.InvalidUserToken())
                            setResult(ONBOARDING_ERROR, intent)
                            finish()
                        }

                        //  If its a connectivity error
                        is OnboardingError.ConnectionError -> {
                            showDocumentPropertiesAlertDialog(
                                    getString(R.string.onboarding_error_title_connection),
                                    getString(R.string.onboarding_error_subtitle_connection)
                            )
                        }

                        else -> {
                            //  Any other error
                            showDocumentPropertiesAlertDialog(
                                    getString(R.string.onboarding_error_title_technical),
                                    getString(R.string.onboarding_error_subtitle_technical)
                            )
                        }
                    }
                }
            }
        }
    }

    //  ALERT DIALOGS
    //  Show the error alert dialog when something goes wrong while creating the documentID
    private fun showCreateDocumentAlertDialog(title: String, subtitle: String) {
        customAlertDialog
                .build()
                ?.setTitle(title)
                ?.setMessage(subtitle)
                ?.setPositiveButton(getString(R.string.onboarding_doc_capturer_retry)) {
                    // Retry repeats the whole creation, which on success chains into the
                    // properties request again.
                    createDocument()
                }
                ?.setNegativeButton(getString(android.R.string.cancel)) {
                    // Cancel ends the screen with RESULT_OK and no intent data.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                ?.show()
    }

    //  Show the alert dialog when something goes wrong while getting the document properties
    private fun showDocumentPropertiesAlertDialog(title: String, subtitle: String) {
        customAlertDialog
                .build()
                ?.setTitle(title)
                ?.setMessage(subtitle)
                ?.setPositiveButton(getString(R.string.onboarding_doc_capturer_retry)) {
                    // Retry repeats only the properties request, since the document id is already
                    // set.
                    getDocumentProperties()
                }
                ?.setNegativeButton(getString(android.R.string.cancel)) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                ?.show()
    }

    //  When we receive an Error forward it to the other activity
    private fun onError(error: OnboardingError) {
        val intent = Intent()
        // Same extra key and result code as the token error path in getDocumentProperties, so the
        // caller reads both the same way.
        intent.putExtra("onboardingError", error)
        setResult(ONBOARDING_ERROR, intent)
        finish()
    }

    //  Method to open the camera to capture the back side of the document
    fun onBackSideClicked(view: View) {
        // The selection event is published first and then the lambda is stored, so the permission
        // callback can open the same side after the system dialog closes.
        publisher?.publish(BackDocSideSelected(documentId!!, documentConfig.type.stringToEventDomain()))
        this.launch = {
            launchBackSide()
        }
        if (this.askForPermission) {
            checkPermissions()
        } else {
            launchBackSide()
        }
    }

    //  Method to open the camera to capture the front side of the document
    fun onFrontSideClicked(view: View) {
        // Mirrors onBackSideClicked for the front side.
        publisher?.publish(FrontDocSideSelected(documentId!!, documentConfig.type.stringToEventDomain()))
        this.launch = {
            launchFrontSide()
        }
        if (this.askForPermission) {
            checkPermissions()
        } else {
            launchFrontSide()
        }
    }

    private fun launchFrontSide() {
        if (documentId != null) {
            // A side is opened only once: after its capture, further taps do nothing, and an empty
            // id also blocks the launch.
            if (!frontSideCaptured && documentId!!.isNotEmpty()) {
                val intent = Intent(this, DocumentCapturerActivity::class.java)
                intent.putExtra("documentId", this.documentId)
                intent.putExtra("clientConfig", Gson().toJson(this.clientConfig))
                intent.putExtra("documentConfig", documentConfig)
                intent.putExtra("documentStageConfig", documentStageConfig)
                intent.putExtra("documentSide", DocumentSide.FRONT.name)
                intent.putExtra("documentProperties", documentProperties)
                intent.putExtra("client", onboardingClient)
                intent.putExtra("askForPermission", askForPermission)
                // The request code tells onActivityResult which card to update.
                startActivityForResult(intent, REQUEST_FRONT_SIDE)
            }
        } else {
            Snackbar.make(
                    parentLayout,
                    getString(R.string.onboarding_error_loading_resources),
                    Snackbar.LENGTH_LONG
            ).show()
        }
    }

    private fun launchBackSide() {
        if (documentId != null) {
            // On single-side documents backSideCaptured is already true, so this never opens the
            // camera.
            if (!backSideCaptured && documentId!!.isNotEmpty()) {
                val intent = Intent(this, DocumentCapturerActivity::class.java)
                intent.putExtra("documentId", this.documentId)
                intent.putExtra("clientConfig", Gson().toJson(this.clientConfig))
                intent.putExtra("documentConfig", documentConfig)
                intent.putExtra("documentSide", DocumentSide.BACK.name)
                intent.putExtra("documentStageConfig", documentStageConfig)
                intent.putExtra("documentProperties", documentProperties)
                intent.putExtra("client", onboardingClient)
                intent.putExtra("askForPermission", askForPermission)
                startActivityForResult(intent, REQUEST_BACK_SIDE)
            }
        } else {
            Snackbar.make(
                    parentLayout,
                    getString(R.string.onboarding_error_loading_resources),
                    Snackbar.LENGTH_LONG
            ).show()
        }
    }

    //  Handle the result of the document side capture
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Dismiss and error results are handled before the request code, so they end this screen
        // whichever side returned them.
        if (resultCode == DISMISS_BUTTON_CODE) {
            setResult(DISMISS_BUTTON_CODE)
            finish()
            return
        } else if (resultCode == ONBOARDING_ERROR) {
            val intent = Intent()
            // Any ONBOARDING_ERROR from the capturer is passed up as InvalidUserToken; data from
            // the capturer is not read here.
            intent.putExtra(
                    "onboardingError",
                    OnboardingError.InvalidUserToken()
            )
            setResult(ONBOARDING_ERROR, intent)
            finish()
            return
        } else if (requestCode == REQUEST_FRONT_SIDE) {
            if (resultCode == Activity.RESULT_OK) {
                // constraintLayout is the front card container; its background turns transparent
                // once the image is in place.
                findViewById<ConstraintLayout>(R.id.constraintLayout).setBackgroundColor(
                        ContextCompat.getColor(this, R.color.onboardingColorTransparent)
                )
                frontSideCaptured = true
                // The image bytes sit under the key given by DocumentSide.FRONT.description(); a
                // RESULT_OK without data or without that key fails here.
                frontImageArray = data!!.getByteArrayExtra(DocumentSide.FRONT.description())
                setFrontSideImage()
                frontSideImage.visibility = View.VISIBLE
                findViewById<TextView>(R.id.front_side).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.iv_front_side_icon).visibility = View.INVISIBLE
            }
        } else if (requestCode == REQUEST_BACK_SIDE) {
            if (resultCode == Activity.RESULT_OK) {
                // constraintLayout3 is the back card container, present only in the two-side
                // layout.
                findViewById<ConstraintLayout>(R.id.constraintLayout3).setBackgroundColor(
                        ContextCompat.getColor(this, R.color.onboardingColorTransparent)
                )
                backSideCaptured = true
                val array = data!!.getByteArrayExtra(DocumentSide.BACK.description())
                // Decoded and rounded the same way as the front image in setFrontSideImage, but
                // the back bytes are not kept for recreation.
                val bitmapImage = BitmapFactory.decodeByteArray(array!!, 0, array.size)
                val roundedDialogCornerRadius = convertDpToPx(this, 15f)

                val roundedBitmap = ImageHelper.getRoundedCornerBitmap(
                        bitmapImage,
                        roundedDialogCornerRadius.toInt()
                )
                backSideImage.setImageBitmap(roundedBitmap)
                backSideImage.visibility = View.VISIBLE
                findViewById<TextView>(R.id.back_side).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.iv_back_side_icon).visibility = View.INVISIBLE
            }
        }
        // Checked after every result, including cancelled ones; for a single-side document one
        // successful front capture is enough.
        if (backSideCaptured && frontSideCaptured) {
            finishAndReturnToStagesActivity()
        }
    }

    //  Method to return to the stages screen after both sides are captured
    private fun finishAndReturnToStagesActivity() {
        // The Handler is tied to the main thread's looper, and the 1600 ms delay keeps the
        // captured images on screen before the result with documentConfig is returned.
        Handler().postDelayed({
            val intent = Intent()
            intent.putExtra("documentConfig", documentConfig)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }, 1600)
    }

    //  Method to update the text size and font
    private fun setTextViewAppearance() {
        // back_side exists only in the two-side layout.
        if (!singleSideDocument) {
            setTextAppearance(
                    this,
                    R.style.documentIntermediateViewCardTextAppearance,
                    findViewById(R.id.back_side)
            )
            FontUtil.setFontAppearance(findViewById(R.id.back_side), FontType.REGULAR)
        }
        setTextAppearance(
                this,
                R.style.documentIntermediateViewCardTextAppearance,
                frontSideTitle
        )
        FontUtil.setFontAppearance(frontSideTitle, FontType.REGULAR)
        // Reads the font theme from the style attribute and applies it through FontUtil.
        FontUtil.setFontTheme(getOnboardingFontTheme())
    }

    //  Method to update the title and subtitle size and font
    private fun setTitleSubtitleAppearance() {
        val title = findViewById<TextView>(R.id.tv_document_capture_title)
        val desc = findViewById<TextView>(R.id.tv_document_capture_description)

        setTextAppearance(this, R.style.documentIntermediateViewTitleTextAppearance, title)
        FontUtil.setFontAppearance(title, FontType.BOLD)

        setTextAppearance(this, R.style.documentIntermediateViewSubtitleTextAppearance, desc)
        FontUtil.setFontAppearance(desc, FontType.REGULAR)
    }

    @Suppress("DEPRECATION")
    private fun setTextAppearance(context: Context, resId: Int, textView: TextView) {
        // Below API 23 only the Context overload exists; from API 23 the style id alone is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            textView.setTextAppearance(context, resId)
        } else {
            textView.setTextAppearance(resId)
        }
    }

    //  Method to display the upload loading bar while the document info is loaded
    private fun setProgressBar() {
        // Hides the side cards while the document is being created so they cannot be tapped before
        // an id exists.
        progressBar.visibility = View.VISIBLE
        findViewById<TextView>(R.id.front_side).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.INVISIBLE
        if (!singleSideDocument) {
            findViewById<TextView>(R.id.back_side).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.constraintLayout3).visibility = View.INVISIBLE
        }
    }

    //  We stop showing the loading progress bar
    private fun showGeneralView() {
        // Reverses setProgressBar; called when the properties request gets any successful HTTP
        // answer.
        progressBar.visibility = View.INVISIBLE
        findViewById<TextView>(R.id.front_side).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.VISIBLE
        if (!singleSideDocument) {
            findViewById<TextView>(R.id.back_side).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.constraintLayout3).visibility = View.VISIBLE
        }
    }

    override fun onBackPressed() {
        // The event is sent even when the press is then ignored.
        publisher?.publish(
                BackPressed(
                        OnboardingScreen.DOC_SIDE_SELECTOR.string
                )
        )
        // No confirmation once finishing or once both sides are captured, while the delayed finish
        // is pending; super is never called, so back only leaves through the dialog.
        if (isFinishing or (backSideCaptured && frontSideCaptured)) {
            return
        }

        customAlertDialog
                .build()
                ?.setTitle(getString(R.string.onboarding_alert_title_really_sure_to_exit))
                ?.setMessage(getString(R.string.onboarding_alert_subtitle_really_sure_to_exit))
                ?.setNegativeButton(getString(R.string.onboarding_yes))
                {
                    // The button labelled "yes" ends the screen with RESULT_CANCELED; the "no"
                    // button has no action and only closes the dialog.
                    val intent = Intent()
                    setResult(Activity.RESULT_CANCELED, intent)
                    finish()
                }
                ?.setPositiveButton(getString(R.string.onboarding_no))
                ?.show()
    }

    // region permissions methods

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        // An empty result, as when the request is interrupted, does nothing; the request code is
        // not checked.
        if (grantResults.isNotEmpty()) {
            // Only the first entry is read because checkPermissions asks for the camera alone.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                publisher?.publish(
                        PermissionDenied(
                                2,
                                PermissionType.CAMERA.string
                        )
                )
                showSettingsPermissionsDialog()
            } else {
                // launch was set by the click handler that started the request.
                launch!!.invoke()
            }
        }
    }

    //  Ask the user permissions to initialize the camera if needed
    private fun checkPermissions() {
        // Below API 23 permissions are granted at install time, so the camera screen opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.CAMERA
                    ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The answer arrives in onRequestPermissionsResult, which opens the camera through
                // launch on a grant.
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.CAMERA),
                        0
                )
            } else {
                // Already granted: the event is sent and the tapped side opens at once.
                publisher?.publish(
                        PermissionGranted(
                                2,
                                PermissionType.CAMERA.string
                        )
                )
                launch!!.invoke()
            }
        } else {
            launch!!.invoke()
        }
    }

    //  Show the alert dialog when the permission hasn't been granted yet.
    private fun showSettingsPermissionsDialog() {
        // No dialog once the screen is finishing.
        if (this.isFinishing) {
            return
        }
        // A separate dialog instance from customAlertDialog.
        val dialog = CustomAlertDialog(
                this
        )
                .build()
        dialog?.setTitle(getString(R.string.onboarding_ask_for_permissions_title))
        dialog?.setMessage(getString(R.string.onboarding_ask_for_permissions_subtitle))
        // Opens this app's system settings page; coming back does not retry the capture, the user
        // must tap the side again.
        dialog?.setPositiveButton(getString(R.string.onboarding_ask_for_permissions_ok_button)) {
            val intent =
                    Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }
        dialog?.setNegativeButton(getString(R.string.onboarding_ask_for_permissions_cancel_button))
        {}
        dialog?.show()
    }

    // endregion permissions methods

    //  Method to obtain the font theme from the xml integrated
    private fun getOnboardingFontTheme(): Int {
        // Any exception while reading the attribute yields theme 0.
        return try {
            val attributes = obtainStyledAttributes(
                    R.style.onboardingFontTheme,
                    intArrayOf(
                            R.attr.fontTheme
                    )
            )
            // recycle() runs before the string is parsed; a missing value gives 0, and a
            // non-numeric one throws NumberFormatException, which the catch turns into 0.
            attributes.getString(0).also { attributes.recycle() }?.toInt() ?: 0

        } catch (exception: Exception) {
            0
        }
    }

    //  Method to transform the dp to px values
    private fun convertDpToPx(context: Context, dp: Float): Float {
        // Example: 15 dp at density 3.0 gives 45 px.
        return dp * context.resources.displayMetrics.density
    }

    companion object {
        /**
         * Matched against requestCode in onActivityResult to tell the two capture results apart.
         */
        const val REQUEST_FRONT_SIDE = 1
        const val REQUEST_BACK_SIDE = 2
    }
}
