// Stand-in for the phone's camera and screen (devices, not rebuilt). ShadowHighSpeedCameraDevice gives Robolectric's
// camera the constrained high-speed session that it lacks; the session keeps the requests it gets and, while it
// repeats, writes frames into the encoder surfaces among their targets through ShadowHardwareEncoder. StandInCamera
// registers a back camera and plays the screen, which makes the preview's texture available. As a device's does, the
// camera opens a while after openCamera returns (ShadowSlowOpeningCameraManager).
package com.prilenex.mycam

import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraDeviceImpl
import android.hardware.camera2.params.HighSpeedVideoConfiguration
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Handler
import android.util.Range
import android.view.Surface
import android.view.TextureView
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowCameraManager

@Implements(value = CameraDeviceImpl::class, isInAndroidSdk = false)
class ShadowHighSpeedCameraDevice : ShadowCameraDeviceImpl() {
    @RealObject
    private lateinit var device: CameraDeviceImpl

    @Implementation
    protected fun createConstrainedHighSpeedCaptureSession(
        outputs: List<Surface>,
        callback: CameraCaptureSession.StateCallback,
        handler: Handler
    ) {
        handler.post { callback.onConfigured(StandInHighSpeedSession(device).also { StandInCamera.session = it }) }
    }
}

// Delivers onOpened OPEN_MILLIS after openCamera; an onOpened whose thread has quit by then is lost, and the device
// stays open, as on a phone. The device's later callbacks come at once.
@Implements(CameraManager::class)
class ShadowSlowOpeningCameraManager : ShadowCameraManager() {
    @Implementation
    override fun openCameraDeviceUserAsync(
        cameraId: String,
        callback: CameraDevice.StateCallback,
        executor: Executor,
        clientUid: Int,
        oomScoreOffset: Int,
        rotationOverride: Int
    ): CameraDevice {
        var opening = true
        val later = Executor { task ->
            if (!opening) return@Executor executor.execute(task)
            opening = false
            Thread { Thread.sleep(OPEN_MILLIS); runCatching { executor.execute(task) } }.start()
        }
        return super.openCameraDeviceUserAsync(cameraId, callback, later, clientUid, oomScoreOffset, rotationOverride)
            .also { StandInCamera.device = it }
    }

    private companion object {
        const val OPEN_MILLIS = 150L
    }
}

class StandInHighSpeedSession(private val device: CameraDevice) : CameraConstrainedHighSpeedCaptureSession() {
    @Volatile var repeatingBurst: List<CaptureRequest> = emptyList()
        private set
    val sentBursts: MutableList<List<CaptureRequest>> = java.util.Collections.synchronizedList(mutableListOf())
    private var frameWriter: Thread? = null

    override fun createHighSpeedRequestList(request: CaptureRequest): List<CaptureRequest> = listOf(request)

    override fun captureBurst(requests: List<CaptureRequest>, listener: CaptureCallback?, handler: Handler?): Int {
        sentBursts.add(requests)
        return sentBursts.size
    }

    @Synchronized
    override fun setRepeatingBurst(requests: List<CaptureRequest>, listener: CaptureCallback?, handler: Handler?): Int {
        stopRepeating()
        repeatingBurst = requests
        val fps = requests.first().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)?.upper ?: 30
        frameWriter = Thread {
            try {
                while (true) {
                    requests.flatMap { it.targets }.forEach { ShadowHardwareEncoder.writeFrame(it, System.nanoTime()) }
                    Thread.sleep(1000L / fps)
                }
            } catch (_: InterruptedException) {
            }
        }.apply { start() }
        return 1
    }

    @Synchronized
    override fun stopRepeating() {
        frameWriter?.interrupt()
        frameWriter = null
    }

    override fun close() = stopRepeating()
    override fun getDevice(): CameraDevice = device
    override fun prepare(surface: Surface) = Unit
    override fun prepare(maxCount: Int, surface: Surface) = Unit
    override fun tearDown(surface: Surface) = Unit
    override fun finalizeOutputConfigurations(configs: List<OutputConfiguration>) = Unit
    override fun capture(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?): Int =
        throw UnsupportedOperationException("A constrained high-speed session takes bursts only")
    override fun setRepeatingRequest(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?): Int =
        throw UnsupportedOperationException("A constrained high-speed session takes bursts only")
    override fun abortCaptures() = Unit
    override fun isReprocessable(): Boolean = false
    override fun getInputSurface(): Surface? = null
}

object StandInCamera {
    @Volatile var session: StandInHighSpeedSession? = null
    @Volatile var device: CameraDevice? = null

    // A back camera with 1280x720 high-speed modes at [30,120], [120,120] and [240,240].
    fun addBackCamera(context: Context) {
        val outputs = arrayOf(StreamConfiguration(IMPLEMENTATION_DEFINED, 1280, 720, false))
        val none = arrayOf<StreamConfigurationDuration>()
        val streamMap = StreamConfigurationMap(
            outputs, none, none, arrayOf(), none, none, arrayOf(), none, none, arrayOf(), none, none,
            arrayOf(), none, none,
            arrayOf(30 to 120, 120 to 120, 240 to 240)
                .map { (min, max) -> HighSpeedVideoConfiguration(1280, 720, min, max, max / 30) }.toTypedArray(),
            null,
            true
        )
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(0.5f, 8f))
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    // Plays the display: hands the preview's listener a texture, as a shown TextureView does.
    fun showPreview(view: TextureView) {
        view.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)
    }

    private const val IMPLEMENTATION_DEFINED = 34
}
