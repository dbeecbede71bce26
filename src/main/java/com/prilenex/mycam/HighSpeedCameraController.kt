/*
 * Runs a constrained high-speed camera session at a fixed frame rate of at least TARGET_FPS,
 * feeding the caller's encoder surface and, when asked, a TextureView preview. Camera calls run on
 * a private HandlerThread: start() opens the camera, waiting for the preview texture if needed,
 * the device callback builds the session, and restartRepeatingBurst turns the current zoom and
 * focus fields into a repeating burst. setZoomRatio, focusAt and autoFocus only change that state
 * and rebuild the burst. stop() tears everything down on the same thread and ends it, so each
 * instance runs once, and fail() reports at most one error.
 */
package com.prilenex.mycam

import android.content.Context
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.TextureView
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

/**
 * onStarted receives the chosen fixed frame rate and the zoom range; initialZoomRatio is clamped
 * to that range once the camera characteristics are read.
 */
class HighSpeedCameraController(
    context: Context,
    private val previewView: TextureView,
    private val encoderSurface: Surface,
    private val size: Size,
    private val frontCamera: Boolean,
    private val showPhonePreview: Boolean,
    initialZoomRatio: Float,
    private val onStarted: (Int, Range<Float>) -> Unit,
    private val onError: (Throwable) -> Unit
) {
    private val cameraManager = context.getSystemService(CameraManager::class.java)
    private val cameraThread = HandlerThread("MyCam-HighSpeedCamera").apply { start() }
    private val cameraHandler = Handler(cameraThread.looper)
    /**
     * Set once by stop(); every callback checks it so late results are closed or ignored instead
     * of used.
     */
    private val stopped = AtomicBoolean(false)
    private val failed = AtomicBoolean(false)
    private var cameraDevice: CameraDevice? = null
    /**
     * True from the openCamera call until a device callback fires; it decides whether stop() or
     * the callback quits the thread.
     */
    private var cameraOpening = false
    private var captureSession: CameraConstrainedHighSpeedCaptureSession? = null
    private var cameraCharacteristics: CameraCharacteristics? = null
    private var fpsRange: Range<Int>? = null
    private var previewSurface: Surface? = null
    /**
     * Until openCamera reads the characteristics this is 1..1, so setZoomRatio calls made earlier
     * are clamped to 1.
     */
    private var zoomRange: Range<Float> = Range(1f, 1f)
    private var zoomRatio = initialZoomRatio
    /**
     * Starting at 0 lets the first zoom change apply at once.
     */
    private var lastZoomAppliedAtMs = 0L
    private var zoomUpdateScheduled = false
    /**
     * Null means continuous video autofocus; otherwise a single AF region with AF_MODE_AUTO.
     */
    private var focusRegion: MeteringRectangle? = null
    private var focusTriggerPending = false

    // Rebuilds the repeating burst with the latest zoom; throttled by setZoomRatio.
    private val applyPendingZoom = Runnable {
        // Cleared first so a later setZoomRatio can schedule a new delayed update.
        zoomUpdateScheduled = false
        lastZoomAppliedAtMs = SystemClock.uptimeMillis()
        restartRepeatingBurst()
    }

    fun start() {
        if (showPhonePreview) {
            // The TextureView is read on its own UI thread; the stopped check covers a stop() that
            // came before this post ran.
            previewView.post {
                if (stopped.get()) return@post
                if (previewView.isAvailable) {
                    openCamera(previewView.surfaceTexture)
                } else {
                    previewView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        private var opened = false

                        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                            // The flag keeps openCamera from running more than once; the listener stays
                            // so that size changes still reach configureTransform.
                            if (opened) return
                            opened = true
                            openCamera(surface)
                        }

                        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                            configureTransform()
                        }

                        // Returning true lets the view release its SurfaceTexture itself; stop()
                        // releases only the Surface built on it.
                        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
                        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
                    }
                }
            }
        } else {
            // Without a preview, the session has only the encoder surface as output.
            openCamera(null)
        }
    }

    /**
     * Throttles burst rebuilds to one per ZOOM_UPDATE_INTERVAL_MS, always using the newest ratio.
     * With the last apply at 1000 ms, a call at 1050 gives elapsed 50 and schedules
     * applyPendingZoom at 1120; calls before then only overwrite zoomRatio. A call at 1200 gives
     * elapsed 200 and applies at once, cancelling any pending run.
     */
    fun setZoomRatio(ratio: Float) {
        zoomRatio = ratio.coerceIn(zoomRange.lower, zoomRange.upper)
        cameraHandler.post {
            val elapsed = SystemClock.uptimeMillis() - lastZoomAppliedAtMs
            if (elapsed >= ZOOM_UPDATE_INTERVAL_MS) {
                cameraHandler.removeCallbacks(applyPendingZoom)
                applyPendingZoom.run()
            } else if (!zoomUpdateScheduled) {
                zoomUpdateScheduled = true
                cameraHandler.postDelayed(applyPendingZoom, ZOOM_UPDATE_INTERVAL_MS - elapsed)
            }
        }
    }

    /**
     * Focuses on a point given as fractions (0..1, left and top 0) of the picture as recorded, so with zoom
     * it falls inside the current crop region. The AF trigger goes out once, beside the repeating burst.
     */
    fun focusAt(x: Float, y: Float) {
        cameraHandler.post {
            val activeArray = cameraCharacteristics?.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                ?: return@post
            // Above 1 the recorded picture is the centred crop, so fractions map into it; at or
            // below 1 they map onto the whole active array.
            val picture = if (zoomRatio > 1.001f) cropRegion(activeArray, zoomRatio) else activeArray
            // The region side is 1/20 of the active array width: with a width of 4000, half is 100
            // and the square is 200 pixels; x = 0.5 on an unzoomed array at left 0 gives centerX
            // 2000, and x = 0 is pushed up to 100.
            val half = activeArray.width() / FOCUS_REGION_FRACTION / 2
            // The centre is kept far enough from the edges for the region to stay inside the active array.
            val centerX = (picture.left + (x * picture.width()).roundToInt())
                .coerceIn(activeArray.left + half, activeArray.right - half)
            val centerY = (picture.top + (y * picture.height()).roundToInt())
                .coerceIn(activeArray.top + half, activeArray.bottom - half)
            focusRegion = MeteringRectangle(
                Rect(centerX - half, centerY - half, centerX + half, centerY + half),
                MeteringRectangle.METERING_WEIGHT_MAX
            )
            // Consumed by restartRepeatingBurst, which sends the trigger once.
            focusTriggerPending = true
            restartRepeatingBurst()
        }
    }

    /**
     * Returns to continuous video autofocus and drops any trigger not yet sent.
     */
    fun autoFocus() {
        cameraHandler.post {
            focusRegion = null
            focusTriggerPending = false
            restartRepeatingBurst()
        }
    }

    /**
     * Both bounds stay at 1 until openCamera has read the camera's zoom range.
     */
    fun minZoomRatio(): Float = zoomRange.lower

    fun maxZoomRatio(): Float = zoomRange.upper

    fun stop() {
        // compareAndSet makes repeated stop() calls return without a second teardown.
        if (!stopped.compareAndSet(false, true)) return
        previewView.post { previewView.surfaceTextureListener = null }
        cameraHandler.post {
            cameraHandler.removeCallbacks(applyPendingZoom)
            // Errors from stopRepeating are ignored so the session and device are still closed.
            runCatching { captureSession?.stopRepeating() }
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null
            previewSurface?.release()
            previewSurface = null
            // Quit comes last so already-queued work can drain; while the camera is still opening, its
            // callback quits instead, once it has closed the device. After this, posts to cameraHandler
            // are dropped, so a stopped instance cannot be started again.
            if (!cameraOpening) cameraThread.quitSafely()
        }
    }

    /**
     * Checks that the camera supports high-speed capture at exactly the requested size before
     * opening it, failing through fail() otherwise.
     */
    private fun openCamera(surfaceTexture: SurfaceTexture?) {
        cameraHandler.post {
            if (stopped.get()) return@post
            try {
                val cameraId = findCameraId()
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?: throw IllegalStateException("Camera stream configuration is unavailable")
                val highSpeedSize = streamMap.highSpeedVideoSizes.firstOrNull { it == size }
                    ?: throw IllegalStateException("${size.width}x${size.height} high-speed capture is unsupported")
                // Only fixed ranges qualify, and the lowest one reaching TARGET_FPS wins: from
                // [30,120], [120,120] and [240,240] the filter keeps the last two and minByOrNull
                // picks [120,120].
                val selectedFpsRange = streamMap.getHighSpeedVideoFpsRangesFor(highSpeedSize)
                    .filter { it.lower == it.upper && it.upper >= TARGET_FPS }
                    .minByOrNull { it.upper }
                    ?: throw IllegalStateException("${size.width}x${size.height} fixed ${TARGET_FPS}fps capture is unsupported")
                cameraCharacteristics = characteristics
                fpsRange = selectedFpsRange
                // Without CONTROL_ZOOM_RATIO_RANGE the range falls back to 1 up to the maximum
                // digital zoom, so ratios below 1 are then impossible.
                zoomRange = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
                    ?: Range(
                        1f,
                        characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
                    )
                zoomRatio = zoomRatio.coerceIn(zoomRange.lower, zoomRange.upper)
                surfaceTexture?.let {
                    // The preview buffer is sized to match the capture size.
                    it.setDefaultBufferSize(size.width, size.height)
                    previewSurface = Surface(it)
                    configureTransform()
                }
                cameraManager.openCamera(cameraId, cameraStateCallback, cameraHandler)
                // Set after the call returns; the device callbacks run on this same handler, so
                // they cannot run before this line.
                cameraOpening = true
            } catch (error: Throwable) {
                fail(error)
            }
        }
    }

    private fun findCameraId(): String {
        val requestedFacing = if (frontCamera) {
            CameraCharacteristics.LENS_FACING_FRONT
        } else {
            CameraCharacteristics.LENS_FACING_BACK
        }
        // Takes the first camera whose lens facing matches, in cameraIdList order.
        return cameraManager.cameraIdList.firstOrNull { id ->
            cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == requestedFacing
        } ?: throw IllegalStateException("Requested camera is unavailable")
    }

    private val cameraStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            cameraOpening = false
            // stop() may already have run on this thread while the device was opening, so a
            // late-opened device is closed here and the thread that stop() left running quits.
            if (stopped.get()) {
                camera.close()
                cameraThread.quitSafely()
                return
            }
            // Stored so stop() can close it and restartRepeatingBurst can build requests from it.
            cameraDevice = camera
            createCaptureSession(camera)
        }

        override fun onDisconnected(camera: CameraDevice) {
            cameraOpening = false
            camera.close()
            if (stopped.get()) cameraThread.quitSafely() else fail(IllegalStateException("Camera disconnected"))
        }

        override fun onError(camera: CameraDevice, error: Int) {
            cameraOpening = false
            camera.close()
            if (stopped.get()) cameraThread.quitSafely() else fail(IllegalStateException("Camera error $error"))
        }
    }

    private fun createCaptureSession(camera: CameraDevice) {
        // The preview surface is present only when showPhonePreview was set and the texture became
        // available.
        val outputs = listOfNotNull(encoderSurface, previewSurface)
        try {
            camera.createConstrainedHighSpeedCaptureSession(
                outputs,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        if (stopped.get()) {
                            session.close()
                            return
                        }
                        // The session comes from createConstrainedHighSpeedCaptureSession, so the
                        // cast holds.
                        captureSession = session as CameraConstrainedHighSpeedCaptureSession
                        restartRepeatingBurst()
                        // Runs on the camera thread once the first burst is set; the fps passed is
                        // the chosen fixed rate, such as 120.
                        onStarted(fpsRange?.upper ?: TARGET_FPS, zoomRange)
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        fail(IllegalStateException("High-speed camera session configuration failed"))
                    }
                },
                cameraHandler
            )
        } catch (error: Throwable) {
            fail(error)
        }
    }

    /**
     * Returns without effect until device, session and frame rate all exist, so changes made
     * earlier are stored and then picked up by the call in onConfigured.
     */
    private fun restartRepeatingBurst() {
        val camera = cameraDevice ?: return
        val session = captureSession ?: return
        val selectedRange = fpsRange ?: return
        try {
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                addTarget(encoderSurface)
                // When present, the preview receives the same frames as the encoder.
                previewSurface?.let(::addTarget)
                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, selectedRange)
                val region = focusRegion
                if (region == null) {
                    set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                    )
                } else {
                    set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
                    set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(region))
                }
                set(
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF
                )
                set(
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF
                )
                // Zoom is set last, on top of the template defaults, and leaves them alone when
                // the ratio is near 1.
                applyZoom(this)
            }
            // createHighSpeedRequestList expands the single request into the list the high-speed
            // session repeats.
            session.setRepeatingBurst(
                session.createHighSpeedRequestList(builder.build()),
                null,
                cameraHandler
            )
            // The trigger goes out in a one-time burst built from the same settings, so the
            // repeating burst never carries it and focus is not restarted every frame.
            if (focusTriggerPending) {
                focusTriggerPending = false
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
                session.captureBurst(session.createHighSpeedRequestList(builder.build()), null, cameraHandler)
            }
        } catch (error: Throwable) {
            fail(error)
        }
    }

    // Ratios below 1 use CONTROL_ZOOM_RATIO; ratios above 1 crop the active array.
    private fun applyZoom(builder: CaptureRequest.Builder) {
        val characteristics = cameraCharacteristics ?: return
        val activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
            ?: return
        if (zoomRatio in 0.999f..1.001f) return
        if (zoomRatio < 1f) {
            builder.set(CaptureRequest.SCALER_CROP_REGION, activeArray)
            builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, zoomRatio)
        } else {
            builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion(activeArray, zoomRatio))
        }
    }

    // Centered crop with even width and height of at least 2.
    private fun cropRegion(activeArray: Rect, ratio: Float): Rect {
        // Clearing the lowest bit rounds down to an even size: an active width of 4000 at ratio 3
        // gives 1333, then 1332, and left becomes (4000 - 1332) / 2 = 1334.
        val width = (activeArray.width() / ratio).roundToInt()
            .coerceAtLeast(2) and 1.inv()
        val height = (activeArray.height() / ratio).roundToInt()
            .coerceAtLeast(2) and 1.inv()
        val left = activeArray.left + ((activeArray.width() - width) / 2)
        val top = activeArray.top + ((activeArray.height() - height) / 2)
        return Rect(left, top, left + width, top + height)
    }

    /**
     * Runs on the UI thread and does nothing until the view has a texture and a non-zero size.
     */
    private fun configureTransform() {
        previewView.post {
            if (!previewView.isAvailable || previewView.width == 0 || previewView.height == 0) return@post
            val rotation = previewView.display?.rotation ?: Surface.ROTATION_0
            val viewRect = RectF(0f, 0f, previewView.width.toFloat(), previewView.height.toFloat())
            // Width and height are swapped so the buffer rectangle matches the frame as laid out
            // under a 90 or 270 degree display rotation.
            val bufferRect = RectF(0f, 0f, size.height.toFloat(), size.width.toFloat())
            val centerX = viewRect.centerX()
            val centerY = viewRect.centerY()
            val matrix = Matrix()

            when (rotation) {
                Surface.ROTATION_90, Surface.ROTATION_270 -> {
                    bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
                    matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
                    // The larger ratio is used so the frame fills the view and the overflow is
                    // cropped instead of letterboxed.
                    val scale = maxOf(
                        previewView.height.toFloat() / size.height.toFloat(),
                        previewView.width.toFloat() / size.width.toFloat()
                    )
                    matrix.postScale(scale, scale, centerX, centerY)
                    // ROTATION_90 has the value 1, giving -90 degrees, and ROTATION_270 has 3,
                    // giving 90.
                    matrix.postRotate((rotation - 2) * 90f, centerX, centerY)
                }
                Surface.ROTATION_180 -> matrix.postRotate(180f, centerX, centerY)
            }
            previewView.setTransform(matrix)
        }
    }

    /**
     * Errors after stop() are dropped and only the first one reaches onError; the camera is not
     * closed here, which is left to stop().
     */
    private fun fail(error: Throwable) {
        if (stopped.get() || !failed.compareAndSet(false, true)) return
        Log.w(TAG, "High-speed camera failed", error)
        onError(error)
    }

    companion object {
        private const val TAG = "MyCamHighSpeed"
        const val TARGET_FPS = 120
        /**
         * The same interval is both the minimum gap between zoom rebuilds and the basis for the
         * delay of a deferred one.
         */
        private const val ZOOM_UPDATE_INTERVAL_MS = 120L
        private const val FOCUS_REGION_FRACTION = 20
    }
}
