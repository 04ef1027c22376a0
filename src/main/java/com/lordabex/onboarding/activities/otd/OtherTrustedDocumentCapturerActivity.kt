package com.lordabex.onboarding.activities.otd

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.hardware.Camera
import android.media.MediaActionSound
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lordabex.onboarding.R
import com.lordabex.onboarding.api.OnboardingCommandResult
import com.lordabex.onboarding.camera.domain.AliceCaptureCameraDelegate
import com.lordabex.onboarding.camera.domain.CameraType
import com.lordabex.onboarding.camera.infrastructure.AliceCaptureCamera1
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.di.OnboardingScreen
import com.lordabex.onboarding.events.Event
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.IEventPublisher
import com.lordabex.onboarding.events.new_.common.action.BackPressed
import com.lordabex.onboarding.events.new_.otd.action.OtdFlashSwitched
import com.lordabex.onboarding.events.new_.otd.action.OtdPictureTaken
import com.lordabex.onboarding.events.new_.otd.action.OtdToPreviewGone
import com.lordabex.onboarding.events.new_.otd.screen.OtdCameraCapture
import com.lordabex.onboarding.mlkit.BitmapUtils
import com.lordabex.onboarding.mlkit.FrameMetadata
import com.lordabex.onboarding.ui.components.ShutterButton
import com.lordabex.onboarding.ui.components.ShutterButtonColor
import com.lordabex.onboarding.utils.FlashStatus
import com.lordabex.onboarding.utils.FontUtil
import com.lordabex.onboarding.ux.UXSize
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale

/**
 * Screen that captures up to MAX_IMAGES photos of a document from the back camera, shows them as
 * thumbnails, and turns them into a single PDF that is handed to
 * OtherTrustedDocumentPDFViewerActivity.
 */
class OtherTrustedDocumentCapturerActivity : AppCompatActivity(), AliceCaptureCameraDelegate {

    // Camera
    private var mAliceCaptureCamera : AliceCaptureCamera1? = null

    // Activity data
    private lateinit var onboardingClient : OnboardingClient
    var category: String? = null
    private val permissions : LinkedList<String> = LinkedList()
    private val permissionIds : LinkedList<Int> = LinkedList()
    private var permissionsChecked = false
    internal lateinit var canvasSize : UXSize
    private var preview : FrameLayout? = null

    /**
     * Kept in capture order, and the PDF pages follow this order. The list size also sets each
     * thumbnail's slot along the bottom row.
     */
    internal val imageArrayList = ArrayList<Bitmap>()
    internal var animationBackground: FrameLayout? = null
    private lateinit var shutterButton: ShutterButton
    private lateinit var flashButton: Button
    private var isFlashAvailable = false
    private var flashButtonActivated = false

    private var processFinished = false
    private lateinit var frameData : ByteArray
    private lateinit var frameMetadata: FrameMetadata

    var pdfFile: File? = null

    private val MAX_IMAGES = 6
    private val shutterSound = MediaActionSound()
    private val publisher: IEventPublisher? = EventPublisher.getInstance()

    // Activity Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.alice_capturer_other_trusted_document_activity)

        // Load data from intent
        onboardingClient = intent.getParcelableExtra("client") as OnboardingClient
        category = this.intent.getStringExtra("category")

        // Screen setup
        this@OtherTrustedDocumentCapturerActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Check if flash is available
        isFlashAvailable = applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
        FontUtil.setFontTheme(this.getOnboardingFontTheme())

        // Camera preview setup
        preview = findViewById(R.id.cameraPreview)
        val layout: RelativeLayout = findViewById(R.id.aliceCameraLayout)
        // The listener removes itself, so the layout-dependent setup runs only once. canvasSize is
        // set only here, so anything that reads it must run after this first layout pass.
        layout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    canvasSize = UXSize(
                        layout.measuredWidth,
                        layout.measuredHeight
                    )

                    setManualCaptureButton()
                    setFlashButton()
                    setBottomView()

                }
            }
        )

        // Check permissions
        permissions.addLast(Manifest.permission.CAMERA)
        // Entries in permissions and permissionIds are paired by position and must be added and
        // removed together.
        permissionIds.addLast(0)
        checkPermissions()
    }

    override fun onStart() {
        super.onStart()
        publisher?.publish(OtdCameraCapture())
    }

    fun setBottomView(){
        val extraView = FrameLayout(this)
        extraView.setBackgroundColor(Color.BLACK)
        val viewWidth = canvasSize.width
        // The strip is 20% of the height tall but starts at 88%, so only the bottom 12% shows. For
        // a height of 2000 it is 400 tall at y 1760.
        val viewHeight = (canvasSize.height * 0.2).toInt()
        val layoutParams = FrameLayout.LayoutParams(viewWidth, viewHeight)
        extraView.x = 0f
        extraView.y = (canvasSize.height * 0.88).toFloat()
        extraView.layoutParams = layoutParams

        val mainLayout = findViewById<RelativeLayout>(R.id.aliceAnimationView)
        mainLayout.addView(extraView)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result means the request was interrupted, and nothing happens. A denial closes
        // the screen, and a grant moves on to the next queued permission.
        if (grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.permissions.removeFirst()
                this.permissionIds.removeFirst()
                checkPermissions()
            } else {
                finish()
            }
        }
    }

    private fun checkPermissions() {
        // Below API 23 nothing is requested and permissionsChecked stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(permissions.size > 0) {
                if(ContextCompat.checkSelfPermission(this, permissions.first) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(permissions.first), permissionIds.first)
                } else {
                    permissions.removeFirst()
                    permissionIds.removeFirst()
                    checkPermissions()
                }
            } else permissionsChecked = true
        }
    }

    // AliceCaptureCameraDelegate methods

    override fun onCameraError(errorType: AliceCaptureCameraDelegate.CameraError, errorDescription: String) {
        print("onCameraError/${errorDescription}/${errorType}")
    }

    override fun onCameraEvent(event: Event) {
        print("publish event")
    }

    override fun onSurfaceChangedError() {
    }

    override fun onFirstFrameCaptured() {
        // Do nothing
    }


    override fun onInitializedCamera() {
        mAliceCaptureCamera?.start(CameraType.BACK_CAMERA)
    }

    override fun onFrameCaptured(data: ByteArray, hardwareOrientation: Int) {

        // After processFinished is set, new frames are dropped and the last stored frame is kept.
        if(this.processFinished) return
        this.frameData = data

        // Width is taken from the camera's resolution height and height from its width, so the
        // metadata has the axes swapped. The !! throws if the camera has already been released.
        this.frameMetadata = FrameMetadata.Builder()
            .setWidth(this.mAliceCaptureCamera?.imageResolutionHeight!!)
            .setHeight(this.mAliceCaptureCamera?.imageResolutionWidth!!)
            .setRotation(hardwareOrientation)
            .setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
            .build()
    }

    override fun onBitmapCaptured(data: Bitmap, hardwareOrientation: Int) {
        TODO("Not yet implemented")
    }

    // Camera GUI methods

    internal fun setManualCaptureButton() {
        shutterButton = ShutterButton(
            context = this,
            canvasSize = canvasSize,
            locationLeft = false,
            color = ShutterButtonColor.WHITE
        )
        shutterButton.setOnClickListener{
            publisher?.publish(OtdPictureTaken())
            // The event is published even when the limit rejects the shot. At the limit no sound
            // plays and no image is taken.
            if(imageArrayList.size >= MAX_IMAGES)
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.onboarding_other_trusted_docs_capturer_images_limit),
                    Snackbar.LENGTH_LONG
                ).show()
            else{
                shutterSound.play(MediaActionSound.SHUTTER_CLICK)
                buttonCaptureAction()

            }
        }
    }

    internal fun setFlashButton(){

        // Create a new button
        flashButton = Button(this)
        flashButton.visibility = View.VISIBLE

        // Set the width and height of the button
        val width = (canvasSize.width * 0.08).toInt() // 8% of the screen width
        // The height uses the screen width as well, so the button stays square.
        val height = (canvasSize.width * 0.08).toInt() // set the same with to adjust circle background

        // Set the flash on as the button's background image
        setFlashButtonMode()

        // Set the layout parameters for the button
        val layoutParams = ViewGroup.LayoutParams(width, height)

        // Set the position of the button (x and y coordinates)
        val screenWidth = canvasSize.width
        // The button is centred at 78% of the width and 80% of the height.
        val buttonX = (screenWidth * 0.78 - width / 2).toFloat()

        val screenHeight = canvasSize.height
        val buttonY = (screenHeight * 0.80 - height / 2).toFloat()

        flashButton.x = buttonX
        flashButton.y = buttonY

        // Add the button to your layout
        addContentView(this.flashButton, layoutParams)

        // set on click listener
        flashButton.setOnClickListener{
            changeFlashButtonMode()
        }

    }

    // GUI buttons background setup

    private fun changeFlashButtonMode(){
        // A user toggle publishes the new state, while setFlashButtonMode only applies the current
        // state during setup.
        flashButtonActivated = !flashButtonActivated
        publisher?.publish(OtdFlashSwitched(FlashStatus.verboseStatus(flashButtonActivated)))
        if(flashButtonActivated){
            flashButton.background = getDrawable(R.drawable.flash_on_white)
        }else{
            flashButton.background = getDrawable(R.drawable.flash_off_white)
        }
        toggleTorch(flashButtonActivated)
    }

    private fun setFlashButtonMode(){
        if(flashButtonActivated){
            // Set the flash on as the background image
            flashButton.background = getDrawable(R.drawable.flash_on_white)
        }else{
            // Set the flash off as the background image
            flashButton.background = getDrawable(R.drawable.flash_off_white)
        }
        toggleTorch(flashButtonActivated)
    }

    // Flash mode control methods
    private fun toggleTorch(on: Boolean) {
        // Without a flash unit the button still toggles its icon and still publishes, but the
        // camera is never called.
        if(!isFlashAvailable)
            return
        if(on)
            mAliceCaptureCamera?.turnOnFlash()
        else
            mAliceCaptureCamera?.turnOffFlash()
    }

    /*
     * General button actions methods
    */

    /**
     * This is the action called after capture button is pushed
     */
    private fun buttonCaptureAction(){


        // A tap before the camera has delivered its first frame takes no photo.
        if (!::frameData.isInitialized) return
        val frame = this.frameData
        val imageMetadata = frameMetadata

        // Buid bitmap
        val capturedImage = BitmapUtils.getBitmap(
            frame,
            imageMetadata
        )

        // Show image on background and start the animation
        if(capturedImage != null){
            // Checked before the add, so the follow button is created once, on the first
            // successful capture.
            if(imageArrayList.size == 0)
                this.setFollowButton()
            this.imageArrayList.add(capturedImage)
            this.showCapturedPhotoAnimation(capturedImage)
        }

    }

    /**
     * This method shows the animation that transforms the taken photo in a mini photo at the bottom left screen if everything goes fine.
     *
     * @param capturedImage is the captured image that will be shown in the animation
     */
    private fun showCapturedPhotoAnimation(capturedImage: Bitmap){

        // The image has already been added, so size - 1 is its own index.
        val slot = imageArrayList.size - 1
        val imageView = ImageView(this)
        imageView.setImageBitmap(capturedImage)
        this.animationBackground = findViewById(R.id.aliceAnimationBackground)
        this.animationBackground?.bringToFront()
        imageView.visibility = View.VISIBLE

        val layoutParams = FrameLayout.LayoutParams(canvasSize.width, canvasSize.height)

        // The thumbnail is 7% by 14% of the width, a 1:2 box. At a width of 1080 that is 75 by
        // 151.
        val finalMinWidth = (canvasSize.width * 0.07).toInt()
        val finalMinHeight = (canvasSize.width * 0.14).toInt()

        runOnUiThread{
            this.animationBackground?.addView(imageView, layoutParams)
            this.animationBackground?.bringChildToFront(imageView)

            // Shrinks to 10% around a pivot at the horizontal centre and 90% down, so the image
            // collapses toward the bottom of the screen.
            val scaleAnimation = ScaleAnimation(1f, 0.1f, 1f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.9f)
            scaleAnimation.duration = 350
            scaleAnimation.setAnimationListener(object: Animation.AnimationListener{
                override fun onAnimationStart(p0: Animation?) {
                }
                override fun onAnimationEnd(p0: Animation?) {
                    // The slot is a 4% left margin plus one thumbnail width and 15 px per earlier
                    // image, taken at capture so photos shot during the animation keep their own.
                    // At width 1080, the third image sits at 43.2 + 90 * 2 = 223.2.
                    imageView.x = (canvasSize.width * 0.04 + (finalMinWidth + 15) * slot).toFloat()
                    imageView.y = (canvasSize.height * 0.9).toFloat()
                    val finalLayoutParams = imageView.layoutParams
                    finalLayoutParams.width = finalMinWidth
                    finalLayoutParams.height = finalMinHeight
                    imageView.layoutParams = finalLayoutParams
                    // Rounding is applied to the full-size capture, so the 60 dp corners and 20 dp
                    // border are measured in source pixels and then scaled down with the view.
                    val roundedCornerBitmap: Bitmap = getRoundedCornerBitmap(capturedImage, Color.WHITE, 60, 20)
                    imageView.setImageDrawable(null)
                    imageView.setImageBitmap(null)
                    imageView.setImageBitmap(roundedCornerBitmap)
                    imageView.bringToFront()
                    animationBackground?.bringToFront()

                }
                override fun onAnimationRepeat(p0: Animation?) {
                }
            })
            imageView.startAnimation(scaleAnimation);
        }
    }


    // Activity Lifecycle method
    override fun onResume() {
        super.onResume()
        // onPause releases and nulls the camera, so a new instance is built each time the screen
        // comes back.
        if(mAliceCaptureCamera == null){
            mAliceCaptureCamera = AliceCaptureCamera1(this, findViewById(R.id.cameraPreview), this)

        }
    }

    override fun onRestart() {
        super.onRestart()
        if(mAliceCaptureCamera == null){
            mAliceCaptureCamera = AliceCaptureCamera1(this, findViewById(R.id.cameraPreview), this)

        }
    }

    override fun onPause() {
        super.onPause()
        runOnUiThread{
            mAliceCaptureCamera?.finish()
        }
        mAliceCaptureCamera = null
    }


    override fun onBackPressed() {
        // Back reports RESULT_OK with a Cancel command result. Callers must read the extra to tell
        // a cancel from a completed flow.
        publisher?.publish(BackPressed(OnboardingScreen.OTD_CAMERA_CAPTURE.string))
        val resultIntent = Intent()
        resultIntent.putExtra("onboardingCommandResult", OnboardingCommandResult.Cancel())
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /*
     * Esta función se encarga de obtener el theme de onboarding personalizado por el cliente.
     */
    private fun getOnboardingFontTheme() : Int {
        try {
            val attrsArray = intArrayOf(R.attr.fontTheme)
            val typedArray = this.obtainStyledAttributes(R.style.onboardingFontTheme, attrsArray)
            // The attribute is read as a string and parsed. A missing value returns 0, and a
            // non-numeric value also falls to 0 through the catch.
            return typedArray.getString(0).also { typedArray.recycle() }?.toInt() ?: 0
        }catch (e: Exception){
            return 0
        }
    }

    /*
    * This method adds the button that allows the user to pursue the onboarding process
     */
    private fun setFollowButton(){

        // Create a new button
        val followButton = Button(this)

        // Set the width and height of the button
        val width = (canvasSize.width * 0.25).toInt() // 25% of the screen width
        val height = (canvasSize.width * 0.1).toInt() // 10% of the screen width
        followButton.stateListAnimator = null;

        // Set the follow button background
        followButton.setBackground(getDrawable(R.drawable.alice_onboarding_follow_button))
        followButton.text = getString(R.string.onboarding_other_trusted_docs_capturer_continue)
        // Set the layout parameters for the button
        val layoutParams = ViewGroup.LayoutParams(width, height)

        // Set the position of the button (x and y coordinates)
        val screenWidth = canvasSize.width
        // The button is 25% by 10% of the width, centred at 80% of the width and 93.2% of the
        // height, over the black bottom strip.
        val buttonX = (screenWidth * 0.8 - width / 2).toFloat()

        val screenHeight = canvasSize.height
        val buttonY = (screenHeight * 0.932 - height / 2).toFloat()

        followButton.x = buttonX
        followButton.y = buttonY

        // Add the button to your layout
        addContentView(followButton, layoutParams)
        followButton.bringToFront()

        // set the follow button on click listener
        followButton.setOnClickListener {
            publisher?.publish(OtdToPreviewGone())
            // The PDF must be written first, because the launch reads pdfFile.
            imagesToPDF()
            launchSendPDFActivity()
        }
    }

    private fun imagesToPDF() {
        val pdfDocument = PdfDocument()

        for (bitmap in imageArrayList) {
            // Each page is sized to its bitmap's pixels and the bitmap is drawn at the origin, so
            // there is one unscaled image per page.
            val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 0).create()
            val page = pdfDocument.startPage(pageInfo)

            val canvas: Canvas = page.canvas
            canvas.drawBitmap(bitmap, 0F, 0F, null)

            pdfDocument.finishPage(page)
        }

        pdfFile = getOutputFile()
        if (pdfFile == null) return pdfDocument.close()
        FileOutputStream(pdfFile).use { pdfDocument.writeTo(it) }
        // Closed only after writeTo has finished writing into the stream.
        pdfDocument.close()
    }

    private fun launchSendPDFActivity() {
        if (pdfFile == null) return
        val intent = Intent(this, OtherTrustedDocumentPDFViewerActivity::class.java).apply {
            putExtra("pdfPath", pdfFile!!.toURI().toString())
            putExtra("client", onboardingClient)
            putExtra("category", category)
        }
        // The viewer's result comes back through onActivityResult, which replaces the result set
        // on the next line.
        startActivityForResult(intent, 100)
        setResult(RESULT_OK, intent)
    }


    private fun getOutputFile(): File? {
        val file: File? // como se quiera llamar al archivo pdf
        val appFolder = File(getExternalFilesDir(null),"AlicePDFFolder") // ruta a la carpeta de la app (la crea si no está creada)
        // The folder lives in app-specific external storage. If it neither exists nor can be
        // created, null is returned and a toast is shown.
        if (appFolder.exists() || appFolder.mkdir()) {
            // The timestamp is to the second, so two PDFs made within the same second get the same
            // name and the later one overwrites the earlier.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) // solo relevante en caso de querer guardar varios pdf con el mismo nombre
            val fileName = "alice_otd_$timeStamp" // primera parte del nombre del archivo
            file = File(appFolder, "$fileName.pdf") // ruta al archivo al pdf y nombre a usar (en este caso se usa el nombre establecido anteriormente
        } else {
            file = null
            Toast.makeText(this, "Failed to create PDF", Toast.LENGTH_SHORT).show()
        }
        return file
    }


    override fun onDestroy() {
        super.onDestroy()
        shutterSound.release()
    }




    /*
     * Utility methods
    */

    /**
     * This method convert an image from a square form to a rounded corner square form.
     *
     * @param bitmap: the image to be converted
     * @param color: the color of the rounded border
     * @param cornerDips: the corder dip
     * @param borderDips: border dip
     * @return the rounded corner image
     */
    internal fun getRoundedCornerBitmap(bitmap: Bitmap, color: Int, cornerDips: Int, borderDips: Int): Bitmap {
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // ARGB_8888 keeps an alpha channel so the cut-off corners can be transparent.
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val borderSizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, borderDips.toFloat(), displayMetrics
        )
        val cornerSizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, cornerDips.toFloat(), displayMetrics
        )
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        // make sure that our rounded corner is scaled appropriately
        val rectF = RectF(rect)
        // Fill in the rounded corners
        paint.isAntiAlias = true
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        // The canvas starts fully transparent, so only the rounded rectangle gets pixels.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint)
        // SRC_IN keeps the photo only where the white rounded shape was drawn, which clips it to
        // the rounded corners.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)

        // Draw the rounded corner border
        paint.color = color
        // The stroke is centred on the rectangle edge, so half of its width falls outside the
        // bitmap. With 20 dp at density 2.625 (52.5 px), about 26 px shows.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = borderSizePx
        canvas.drawRoundRect(rectF, cornerSizePx, cornerSizePx, paint)

        return output
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Whatever the viewer returns, with any request code, is passed straight back and this
        // screen closes.
        setResult(resultCode, data);
        finish()
    }
}
