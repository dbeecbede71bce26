package com.prilenex.mycam

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.TextureView
import org.json.JSONObject
import java.io.ByteArrayOutputStream

class MainActivity : Activity() {
    private lateinit var previewView: TextureView
    private lateinit var server: MjpegServer
    private val frameStore = FrameStore()
    private val phonePreviewFrameStore = FrameStore()
    private val h264ChunkStore = H264ChunkStore()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var encoder: H264Encoder? = null
    private var controller: HighSpeedCameraController? = null

    @Volatile private var state = STATE_STARTING
    @Volatile private var fps = 0
    @Volatile private var zoomRange = Range(1f, 1f)
    @Volatile private var zoomRatio = 1f
    @Volatile private var errorMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        previewView = TextureView(this)
        setContentView(previewView)
        // One store serves both /snapshot.jpg and /debug/raw.jpg: both are the frame at capture size.
        server = MjpegServer(
            frameStore,
            frameStore,
            phonePreviewFrameStore,
            h264ChunkStore,
            onH264ClientConnected = { encoder?.requestKeyFrame() },
            onControlRequest = ::handleControlRequest,
            onStatusRequest = ::statusJson
        )
        server.start()
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
        }
    }

    override fun onResume() {
        super.onResume()
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        state = STATE_STARTING
        errorMessage = null
        try {
            val newEncoder = H264Encoder(CAPTURE_SIZE, h264ChunkStore).also { encoder = it }
            newEncoder.start()
            controller = HighSpeedCameraController(
                this, previewView, newEncoder.inputSurface, CAPTURE_SIZE,
                frontCamera = false,
                showPhonePreview = true,
                initialZoomRatio = zoomRatio,
                onStarted = { startedFps, range ->
                    fps = startedFps
                    zoomRange = range
                    zoomRatio = zoomRatio.coerceIn(range.lower, range.upper)
                    state = STATE_RUNNING
                },
                onError = ::onCameraError
            ).apply { start() }
        } catch (error: Throwable) {
            onCameraError(error)
        }
        mainHandler.post(capturePreviewFrames)
    }

    override fun onPause() {
        mainHandler.removeCallbacks(capturePreviewFrames)
        controller?.stop()
        controller = null
        encoder?.stop()
        encoder = null
        server.disconnectH264Clients()
        super.onPause()
    }

    override fun onDestroy() {
        server.stop()
        super.onDestroy()
    }

    private fun onCameraError(error: Throwable) {
        errorMessage = error.message ?: error.toString()
        state = STATE_ERROR
    }

    // Takes what the phone shows and the frame at capture size, a few times a second, for the JPEG endpoints.
    private val capturePreviewFrames = object : Runnable {
        override fun run() {
            if (state == STATE_RUNNING && previewView.isAvailable) {
                previewView.bitmap?.let { phonePreviewFrameStore.put(it.toJpeg()) }
                previewView.getBitmap(CAPTURE_SIZE.width, CAPTURE_SIZE.height)?.let { frameStore.put(it.toJpeg()) }
            }
            mainHandler.postDelayed(this, PREVIEW_FRAME_INTERVAL_MS)
        }
    }

    private fun Bitmap.toJpeg(): ByteArray = ByteArrayOutputStream().also {
        compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
        recycle()
    }.toByteArray()

    private fun handleControlRequest(requestLine: String): Boolean {
        val camera = controller ?: return false
        val uri = Uri.parse(requestLine.split(' ').getOrNull(1) ?: return false)
        return when (uri.path) {
            "/control/zoom" -> {
                val delta = uri.getQueryParameter("delta")?.toFloatOrNull() ?: return false
                zoomRatio = (zoomRatio + delta).coerceIn(camera.minZoomRatio(), camera.maxZoomRatio())
                camera.setZoomRatio(zoomRatio)
                true
            }
            "/control/focus" -> {
                val x = uri.getQueryParameter("x")?.toFloatOrNull() ?: return false
                val y = uri.getQueryParameter("y")?.toFloatOrNull() ?: return false
                camera.focusAt(x, y)
                true
            }
            "/control/autofocus" -> {
                camera.autoFocus()
                true
            }
            else -> false
        }
    }

    private fun statusJson(): String = JSONObject()
        .put("state", state)
        .put("fps", fps)
        .put("width", CAPTURE_SIZE.width)
        .put("height", CAPTURE_SIZE.height)
        .put("zoom", zoomRatio)
        .put("minZoom", zoomRange.lower)
        .put("maxZoom", zoomRange.upper)
        .put("error", errorMessage ?: JSONObject.NULL)
        .toString()

    companion object {
        private val CAPTURE_SIZE = Size(1280, 720)
        private const val CAMERA_PERMISSION_REQUEST = 1
        private const val PREVIEW_FRAME_INTERVAL_MS = 200L
        private const val JPEG_QUALITY = 80
        private const val STATE_STARTING = "starting"
        private const val STATE_RUNNING = "running"
        private const val STATE_ERROR = "error"
    }
}
