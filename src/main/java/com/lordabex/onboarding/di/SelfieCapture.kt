/*
 * Runs the two selfie captures on the front camera. A SelfieCameraOrchestrator subclass owns an
 * AliceCaptureCamera1 and receives its frames, checks one frame in five for a face and feeds
 * frames to a SelfieVideoRecorder. When enough frames are in, the recording is encoded to an MP4
 * on a background thread and the path goes to the delegate for upload. The plain selfie starts
 * recording after three right face checks in a row, or on the shutter in manual mode. The
 * challenge selfie records from the first frame once the document rectangle is set, and ends when
 * the document is seen or time runs out.
 */
package com.lordabex.onboarding.di

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.FaceDetector
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.lordabex.onboarding.R
import com.lordabex.onboarding.api.DocumentProperties
import com.lordabex.onboarding.api.DocumentSide
import com.lordabex.onboarding.camera.domain.AliceCaptureCameraDelegate
import com.lordabex.onboarding.camera.domain.CameraType
import com.lordabex.onboarding.camera.infrastructure.AliceCaptureCamera1
import com.lordabex.onboarding.client.OnboardingClient
import com.lordabex.onboarding.data.PercentageRect
import com.lordabex.onboarding.events.Event
import com.lordabex.onboarding.events.EventPublisher
import com.lordabex.onboarding.events.new_.Tools.FeedbackRegister
import com.lordabex.onboarding.events.new_.common.debug.MediaCodecActivated
import com.lordabex.onboarding.events.new_.common.debug.MediaCodecFailed
import com.lordabex.onboarding.events.new_.selfiecapture.debug.SelfieFaceDetectorFailed
import com.lordabex.onboarding.events.new_.selfiecapture.debug.SelfieFeedback
import com.lordabex.onboarding.events.new_.selfiecapture.debug.SelfieTriggerActivated
import com.lordabex.onboarding.events.new_.selfiecapture.debug.SelfieVideoSent
import com.lordabex.onboarding.events.new_.selfiecapture.debug.SelfieVideoStartFailed
import com.lordabex.onboarding.events.new_.selfiecapture.debug.SelfieVideoStarted
import com.lordabex.onboarding.events.new_.selfiechallenge.debug.SelfieChallengeCompleted
import com.lordabex.onboarding.events.new_.selfiechallenge.debug.SelfieChallengeFeedback
import com.lordabex.onboarding.events.new_.selfiechallenge.debug.SelfieChallengeTimeout
import com.lordabex.onboarding.mlkit.BitmapUtils
import com.lordabex.onboarding.mlkit.FrameMetadata
import com.lordabex.onboarding.services.documentdetector.domain.DocumentDetectorConfig
import com.lordabex.onboarding.services.documentdetector.infrastructure.FaceTextDocumentDetectorService
import com.lordabex.onboarding.ux.UXSize
import java.io.File

interface SelfieCaptureOrchestratorDelegate {
    fun onUserFeedback(text: String, value: Boolean)
    fun onError(title: String, message: String)
    fun onInitCamera()
    fun uploadSelfie(videoPath: String)
    fun setManualCapture()
}

interface SelfieWithChallengeCaptureOrchestratorDelegate {
    /**
     * Read when the challenge completes so its value can be published; null publishes 0.
     */
    var challenge: Int?
    fun onSelfieFeedback(text: String, value: Boolean)
    fun onDocFeedback(value: Boolean)
    fun onError(title: String, message: String)
    fun onInitCamera()
    fun setDocumentChallenge(imageResolution: UXSize)
    fun getDocumentChallenge()
    fun uploadSelfie(videoPath: String, start: Int, duration: Int)
}

/**
 * Whether the shutter may start a video: restartSelfieCapture clears it, and
 * onManualTriggerActivated requires it.
 */
class SelfieCaptureState {
    var manualCaptureActivated = false
        private set

    fun setManualCaptureActivated(activated: Boolean) {
        manualCaptureActivated = activated
    }
}

/** Records camera frames (NV21) into an H.264 MP4 video with MediaCodec and MediaMuxer. */
class SelfieVideoRecorder(private val file: File, private val width: Int, private val height: Int, private val rotation: Int) {
    /**
     * Every frame stays in memory until finish, each as a copy, so later changes to the caller's
     * array do not reach the video.
     */
    private val frames = ArrayList<ByteArray>()
    /**
     * Capture times in microseconds, parallel to frames; startTime is the time of the first frame.
     */
    private val timestamps = ArrayList<Long>()
    private var startTime = 0L

    /**
     * Converts microseconds to milliseconds: a last frame 966000 µs after the first gives 966.
     */
    val elapsedMs get() = if (frames.isEmpty()) 0 else ((timestamps.last() - startTime) / 1000).toInt()
    val frameCount get() = frames.size

    fun add(data: ByteArray) {
        if (frames.isEmpty()) startTime = System.nanoTime() / 1000
        frames.add(data.copyOf())
        timestamps.add(System.nanoTime() / 1000)
    }

    /** Encodes the frames; the path of the video, or null when the encoder failed. */
    fun finish(): String? {
        val publisher = EventPublisher.getInstance()
        return try {
            // Uses the camera's frame size with semi-planar YUV input, which is why frames are
            // turned from NV21 into NV12 before queueing; the stream is 2 Mbit/s with a key frame
            // every second.
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            publisher?.publish(MediaCodecActivated())
            val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // The frames stay in sensor orientation; the hint tells players to turn the video
            // upright, e.g. by 270 for a front sensor mounted at 270.
            muxer.setOrientationHint(rotation)
            var track = -1
            val info = MediaCodec.BufferInfo()
            var next = 0
            var done = false
            while (!done) {
                // One input step per frame plus one more for end of stream; next stops at
                // frames.size + 1, so end of stream is queued once.
                if (next <= frames.size) {
                    val input = codec.dequeueInputBuffer(10_000)
                    if (input >= 0) {
                        if (next == frames.size) {
                            // End of stream is timed at the last frame, or at 0 when no frame was
                            // recorded.
                            codec.queueInputBuffer(input, 0, 0, timestamps.lastOrNull()?.minus(startTime) ?: 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        } else {
                            val nv12 = toNv12(frames[next])
                            val buffer = codec.getInputBuffer(input)!!
                            buffer.clear()
                            // Copies no more than the input buffer can hold.
                            buffer.put(nv12, 0, minOf(nv12.size, buffer.remaining()))
                            // Presentation times count from 0 at the first frame.
                            codec.queueInputBuffer(input, 0, buffer.position(), timestamps[next] - startTime, 0)
                        }
                        next++
                    }
                }
                val output = codec.dequeueOutputBuffer(info, 10_000)
                // The track is added once, on the format change or on the first real output if
                // that comes first; the muxer can start only after that.
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || (output >= 0 && track < 0)) {
                    track = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                }
                if (output >= 0) {
                    val buffer = codec.getOutputBuffer(output)!!
                    // Codec config data is skipped because the track format already carries it,
                    // and empty buffers are not written.
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) muxer.writeSampleData(track, buffer, info)
                    codec.releaseOutputBuffer(output, false)
                    // Ends when the encoder passes end of stream through to its output.
                    done = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                }
            }
            codec.stop()
            codec.release()
            muxer.stop()
            muxer.release()
            file.path
        } catch (e: Exception) {
            // Any failure, including a device without this encoder, is published, and finish
            // returns null.
            publisher?.publish(MediaCodecFailed(e.message.toString()))
            null
        }
    }

    /**
     * NV21 stores chroma as V,U pairs after width*height luma bytes, while NV12 stores them as
     * U,V, so swapping each pair converts it. Example: a 4x2 frame keeps bytes 0 to 7, and bytes
     * 8,9,10,11 become 9,8,11,10.
     */
    private fun toNv12(nv21: ByteArray): ByteArray {
        val out = nv21.copyOf()
        var i = width * height
        while (i + 1 < out.size) {
            out[i] = nv21[i + 1]
            out[i + 1] = nv21[i]
            i += 2
        }
        return out
    }
}

/**
 * The front camera with the face checks shared by both selfie flows. A face is right when the
 * framework's face detector finds exactly one, centred and large enough.
 */
abstract class SelfieCameraOrchestrator(protected val context: Context, preview: FrameLayout) : AliceCaptureCameraDelegate {
    protected val mainHandler = Handler(Looper.getMainLooper())
    protected val publisher get() = EventPublisher.getInstance()
    protected val camera = AliceCaptureCamera1(context, preview, this)
    protected var recorder: SelfieVideoRecorder? = null
    /**
     * Set on pause or release; every later frame is ignored.
     */
    protected var released = false
    /** Set once a video is made; frames are then left alone until the capture restarts. */
    protected var recorded = false
    protected val faceFeedback = FeedbackRegister()
    /**
     * Counts of right and wrong face checks, published with the capture's feedback.
     */
    protected val faceDetections = hashMapOf("FACE_OK" to 0, "FACE_WRONG" to 0)
    /**
     * Counts every frame seen, so checkFace can sample one in five.
     */
    private var frameIndex = 0

    init {
        // Lets go of the camera when the screen goes away; the screen starts a new capture on resume.
        (context as? LifecycleOwner)?.lifecycle?.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // Only the first pause matters, because the observer removes itself.
                if (event != Lifecycle.Event.ON_PAUSE) return
                source.lifecycle.removeObserver(this)
                release()
            }
        })
    }

    protected fun startRecording() {
        val frame = frameMetadata()
        // Sized as the sensor delivers frames, with the camera's orientation passed on as the
        // video's rotation hint.
        recorder = SelfieVideoRecorder(File.createTempFile("selfie", ".mp4", context.cacheDir), frame.width, frame.height, frame.rotation)
        publisher?.publish(SelfieVideoStarted())
    }

    /** Encodes the recording off the main thread and hands its path on, or reports that it failed. */
    protected fun finishRecording(onVideo: (String) -> Unit) {
        // Runs once per recording: the recorder is cleared and recorded is set before encoding, so
        // later frames neither join this video nor start another.
        val current = recorder ?: return
        recorder = null
        recorded = true
        // Encoding runs on a new thread; onVideo is called on that thread, not on the main one.
        Thread {
            val path = current.finish()
            if (path == null) {
                publisher?.publish(SelfieVideoStartFailed())
                // Only the error is posted to the main thread.
                mainHandler.post { onError() }
            } else {
                publisher?.publish(SelfieVideoSent())
                onVideo(path)
            }
        }.start()
    }

    protected abstract fun onError()

    /** The camera's frames as the sensor delivers them: upright size turned by the camera's orientation. */
    protected fun frameMetadata(): FrameMetadata {
        // Example: upright 1080x1920 with orientation 270 gives a 1920x1080 frame with rotation
        // 270.
        val turned = camera.hardwareOrientation % 180 != 0
        return FrameMetadata.Builder()
            .setWidth(if (turned) camera.imageResolutionHeight else camera.imageResolutionWidth)
            .setHeight(if (turned) camera.imageResolutionWidth else camera.imageResolutionHeight)
            .setRotation(camera.hardwareOrientation).build()
    }

    /** Checks one frame in five for a face: true right, false wrong, null not checked. */
    protected fun checkFace(data: ByteArray): Boolean? {
        // Example: frames 0, 5 and 10 are checked, while frames 1 to 4 return null and change
        // nothing.
        if (frameIndex++ % 5 != 0) return null
        val ok = try {
            // A frame that cannot be decoded counts as a wrong face.
            val upright = BitmapUtils.getBitmap(data, frameMetadata()) ?: return false
            // Shrunk to a quarter, with the width rounded down to even because FaceDetector needs
            // an even width, and converted to RGB_565, the only format it accepts. Example: 1084
            // wide gives 271, then 270.
            val scaled = Bitmap.createScaledBitmap(upright, upright.width / 4 and 1.inv(), upright.height / 4, false).copy(Bitmap.Config.RGB_565, false)
            val faces = arrayOfNulls<FaceDetector.Face>(2)
            val found = FaceDetector(scaled.width, scaled.height, 2).findFaces(scaled, faces)
            val face = faces[0]
            // A face is right only when exactly one is found, its eyes are more than a tenth of
            // the width apart and its midpoint lies within a fifth of the width of the centre
            // line. Example: at 270 wide the eyes must be over 27 px apart and the midpoint x
            // between 81 and 189.
            found == 1 && face != null && face.eyesDistance() > scaled.width * 0.1f && run {
                val middle = android.graphics.PointF()
                face.getMidPoint(middle)
                kotlin.math.abs(middle.x - scaled.width / 2f) < scaled.width * 0.2f
            }
        } catch (e: Throwable) {
            publisher?.publish(SelfieFaceDetectorFailed(e.message.toString()))
            false
        }
        faceDetections[if (ok) "FACE_OK" else "FACE_WRONG"] = faceDetections[if (ok) "FACE_OK" else "FACE_WRONG"]!! + 1
        // A wrong face is recorded as the CENTER_FACE hint.
        faceFeedback.addFeedback(if (ok) "FACE_OK" else "CENTER_FACE")
        return ok
    }

    /**
     * Empty text when the face is right, and the centring hint otherwise.
     */
    protected fun faceText(ok: Boolean) =
        if (ok) "" else context.getString(R.string.onboarding_selfie_capturer_center_face)

    open fun release() {
        // Set before the camera is let go, so frames that are still arriving are ignored.
        released = true
        camera.finish()
    }

    /**
     * Camera and surface failures all end in the subclass's single error report.
     */
    override fun onCameraError(errorType: AliceCaptureCameraDelegate.CameraError, errorDescription: String) = onError()
    override fun onFirstFrameCaptured() {}
    override fun onCameraEvent(event: Event) { publisher?.publish(event) }
    override fun onBitmapCaptured(data: Bitmap, hardwareOrientation: Int) {}
    override fun onSurfaceChangedError() = onError()
}

/**
 * The selfie: the front camera, hints until the face is right, then a short video that is
 * handed to the delegate to upload. In manual mode the shutter starts the video instead.
 */
class SelfieCaptureOrchestrator(
    context: Context,
    preview: FrameLayout,
    private val onboardingClient: OnboardingClient,
    private val delegate: SelfieCaptureOrchestratorDelegate
) : SelfieCameraOrchestrator(context, preview) {
    val selfieCaptureState = SelfieCaptureState()
    /**
     * In manual mode no face checks run, and only the shutter starts recording.
     */
    private var manual = false
    /**
     * Right face checks in a row; a wrong check resets it to 0.
     */
    private var goodFrames = 0

    fun setManualCapture() {
        manual = true
    }

    fun onManualTriggerActivated() {
        // Ignored while recording, after a video has been made, or before the shutter is enabled.
        if (recorder == null && !recorded && selfieCaptureState.manualCaptureActivated) {
            publisher?.publish(SelfieTriggerActivated())
            startRecording()
        }
    }

    fun restartSelfieCapture() {
        // Clears the counters and the recorded flag so that a new video can be made; in manual
        // mode the delegate's setManualCapture is called again.
        goodFrames = 0
        recorded = false
        selfieCaptureState.setManualCaptureActivated(false)
        if (manual) delegate.setManualCapture()
    }

    override fun onInitializedCamera() {
        // The camera opened during construction may be the back one, so start reopens it facing
        // front; on failure the error has already been reported.
        if (!camera.start(CameraType.FRONT_CAMERA)) return
        delegate.onInitCamera()
    }

    override fun onFrameCaptured(data: ByteArray, hardwareOrientation: Int) {
        // Frames are ignored after release, and after a video is made until restartSelfieCapture.
        if (released || recorded) return
        val recording = recorder
        if (recording != null) {
            recording.add(data)
            // The 30th frame ends the recording: the feedback is published and the video is
            // encoded, and recorded then stops all further frames.
            if (recording.frameCount >= VIDEO_FRAMES) {
                publisher?.publish(SelfieFeedback(faceDetections, faceFeedback.getFeedback()))
                finishRecording { delegate.uploadSelfie(it) }
            }
            return
        }
        if (manual) return
        // Frames that are not checked, four in five, change neither the hint nor the count.
        val ok = checkFace(data) ?: return
        delegate.onUserFeedback(faceText(ok), ok)
        goodFrames = if (ok) goodFrames + 1 else 0
        // Three right checks in a row, e.g. on frames 0, 5 and 10, start the video.
        if (goodFrames >= FACE_CHECKS) {
            publisher?.publish(SelfieTriggerActivated())
            startRecording()
        }
    }

    override fun onError() = delegate.onError(
        context.getString(R.string.onboarding_error_title_camera), context.getString(R.string.onboarding_error_subtitle_camera)
    )

    companion object {
        const val VIDEO_FRAMES = 30
        const val FACE_CHECKS = 3
    }
}

/**
 * The selfie with the document challenge, recorded in one video once the challenge is known: the
 * face first, with hints, for FACE_FRAMES frames, then the document held inside the challenge's
 * rectangle until it is seen there; the delegate uploads the video with where the document part
 * starts and how long it lasts.
 */
class SelfieWithChallengeCaptureOrchestrator(
    context: Context,
    private val onboardingClient: OnboardingClient,
    preview: FrameLayout,
    private val delegate: SelfieWithChallengeCaptureOrchestratorDelegate
) : SelfieCameraOrchestrator(context, preview) {
    /**
     * Set by setDocumentRect; no frame is used until it is.
     */
    private var documentRect: PercentageRect? = null
    /**
     * Elapsed milliseconds at which the document part begins; negative while still in the face
     * part.
     */
    private var challengeStart = -1
    /**
     * Frames in a row with the document seen; a miss resets it to 0.
     */
    private var goodDocuments = 0
    private val documentDetections = hashMapOf("DOC_DETECTED" to 0, "DOC_NOT_DETECTED" to 0)

    fun setDocumentRect(rect: PercentageRect) {
        documentRect = rect
    }

    override fun onInitializedCamera() {
        if (!camera.start(CameraType.FRONT_CAMERA)) return
        delegate.onInitCamera()
        delegate.getDocumentChallenge()
    }

    override fun onFrameCaptured(data: ByteArray, hardwareOrientation: Int) {
        // Nothing is recorded before the rectangle is set, so the video opens with the face part.
        if (released || recorded || documentRect == null) return
        if (recorder == null) startRecording()
        val recording = recorder ?: return
        recording.add(data)
        if (challengeStart < 0) {
            checkFace(data)?.let { delegate.onSelfieFeedback(faceText(it), it) }
            if (recording.frameCount >= FACE_FRAMES) {
                // After FACE_FRAMES frames the document part begins, and its start time goes with
                // the upload.
                challengeStart = recording.elapsedMs
                // Posted to the main thread with the upright frame size.
                mainHandler.post { delegate.setDocumentChallenge(UXSize(camera.imageResolutionWidth, camera.imageResolutionHeight)) }
            }
            return
        }
        val detected = documentInRect(data)
        documentDetections[if (detected) "DOC_DETECTED" else "DOC_NOT_DETECTED"] =
            documentDetections[if (detected) "DOC_DETECTED" else "DOC_NOT_DETECTED"]!! + 1
        delegate.onDocFeedback(detected)
        goodDocuments = if (detected) goodDocuments + 1 else 0
        // Example: with the challenge starting at 500 ms, a frame at 10600 ms is past the 10000 ms
        // limit, so the video ends even without the document.
        val timedOut = recording.elapsedMs - challengeStart > CHALLENGE_TIMEOUT_MS
        if (goodDocuments >= DOCUMENT_FRAMES || timedOut) {
            if (timedOut) publisher?.publish(SelfieChallengeTimeout())
            else publisher?.publish(SelfieChallengeCompleted(delegate.challenge ?: 0))
            publisher?.publish(SelfieChallengeFeedback(faceDetections, documentDetections, faceFeedback.getFeedback()))
            // Taken as plain values here, because the upload lambda runs later on the encoding
            // thread.
            val start = challengeStart
            val duration = recording.elapsedMs - challengeStart
            finishRecording { delegate.uploadSelfie(it, start, duration) }
        }
    }

    /** Whether the challenge's rectangle (fractions of the upright frame; its height a fraction of the width, as a card's) holds a document. */
    private fun documentInRect(data: ByteArray): Boolean {
        val rect = documentRect ?: return false
        val width = camera.imageResolutionWidth
        // Example: with 1080x1920 upright and x 0.1, y 0.3, width 0.8 and height 0.5, the area is
        // left 108, top 576, right 972 and bottom 1116.
        val top = (rect.y * camera.imageResolutionHeight).toInt()
        val area = Rect((rect.x * width).toInt(), top, ((rect.x + rect.width) * width).toInt(), top + (rect.height * width).toInt())
        // A new detector for each frame, set up for a front side in this area; only its contrast
        // is used.
        val detector = FaceTextDocumentDetectorService(DocumentDetectorConfig(DocumentSide.FRONT, DocumentProperties(), frameMetadata(), area))
        // The document counts as seen when the area's contrast reaches the detector's minimum.
        return detector.contrast(data) >= FaceTextDocumentDetectorService.MIN_CONTRAST
    }

    override fun onError() = delegate.onError(
        context.getString(R.string.onboarding_error_title_camera), context.getString(R.string.onboarding_error_subtitle_camera)
    )

    companion object {
        const val FACE_FRAMES = 15
        const val DOCUMENT_FRAMES = 10
        const val CHALLENGE_TIMEOUT_MS = 10_000
    }
}
