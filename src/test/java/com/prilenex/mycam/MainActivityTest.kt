package com.prilenex.mycam

import android.Manifest
import android.graphics.Rect
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.DataInputStream
import java.io.IOException
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun status() = JSONObject(httpGet(8080, "/status").substringAfter("\r\n\r\n"))

    private fun waitFor(condition: () -> Boolean) {
        repeat(250) {
            if (condition()) return
            HostRun.runMainLooper(20)
        }
        throw AssertionError("condition not met")
    }

    private fun withApp(grantCamera: Boolean = true, addCamera: Boolean = true, test: (ActivityController<MainActivity>) -> Unit) {
        val activity = HostRun.launch(grantCamera, addCamera)
        try {
            test(activity)
        } finally {
            activity.pause().stop().destroy()
        }
    }

    private fun lastBurst(): CaptureRequest = StandInCamera.session!!.repeatingBurst.single()

    @Test
    fun indexListsTheEndpointsAndHealthAnswersOk() = withApp {
        val index = httpGet(8080, "/")
        listOf("/h264", "/h264frames", "/control/zoom", "/status", "/health").forEach { assertTrue(index.contains(it)) }
        assertTrue(httpGet(8080, "/health").endsWith("\r\n\r\nOK"))
    }

    @Test
    fun statusGoesFromStartingToRunning() = withApp {
        waitFor { status().getString("state") == "running" }
        val status = status()
        assertEquals(120, status.getInt("fps"))
        assertEquals(1280, status.getInt("width"))
        assertEquals(0.5, status.getDouble("minZoom"), 0.0)
        assertEquals(8.0, status.getDouble("maxZoom"), 0.0)
        assertTrue(status.isNull("error"))
    }

    @Test
    fun zoomControlChangesTheBurstWithinTheCameraRange() = withApp {
        waitFor { status().getString("state") == "running" }
        assertTrue(httpGet(8080, "/control/zoom?delta=1").endsWith("\r\n\r\nOK"))
        waitFor { lastBurst().get(CaptureRequest.SCALER_CROP_REGION) == Rect(1000, 750, 3000, 2250) }
        assertEquals(2.0, status().getDouble("zoom"), 0.0)

        assertTrue(httpGet(8080, "/control/zoom?delta=-5").endsWith("\r\n\r\nOK"))
        waitFor { lastBurst().get(CaptureRequest.CONTROL_ZOOM_RATIO) == 0.5f }
        assertEquals(Rect(0, 0, 4000, 3000), lastBurst().get(CaptureRequest.SCALER_CROP_REGION))
        assertEquals(0.5, status().getDouble("zoom"), 0.0)

        assertTrue(httpGet(8080, "/control/zoom").startsWith("HTTP/1.1 400 Bad Request"))
        assertTrue(httpGet(8080, "/control/zoom?delta=x").endsWith("\r\n\r\nFAIL"))
    }

    @Test
    fun focusControlsSetTheRegionAndTriggerOnce() = withApp {
        waitFor { status().getString("state") == "running" }
        fun regionCentre() = lastBurst().get(CaptureRequest.CONTROL_AF_REGIONS)!!.single().rect.let { it.centerX() to it.centerY() }
        assertTrue(httpGet(8080, "/control/focus?x=0.25&y=0.5").endsWith("\r\n\r\nOK"))
        val triggers = StandInCamera.session!!.sentBursts
        waitFor { triggers.isNotEmpty() }
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, lastBurst().get(CaptureRequest.CONTROL_AF_MODE))
        assertEquals(1000 to 1500, regionCentre())
        HostRun.runMainLooper(100)
        assertEquals(1, triggers.size)
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, triggers.single().single().get(CaptureRequest.CONTROL_AF_TRIGGER))
        assertNull(lastBurst().get(CaptureRequest.CONTROL_AF_TRIGGER))

        assertTrue(httpGet(8080, "/control/zoom?delta=1").endsWith("OK"))
        assertTrue(httpGet(8080, "/control/focus?x=0.25&y=0.5").endsWith("OK"))
        waitFor { triggers.size == 2 && regionCentre() == (1500 to 1500) }

        assertTrue(httpGet(8080, "/control/autofocus").endsWith("\r\n\r\nOK"))
        waitFor { lastBurst().get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO }
        assertNull(lastBurst().get(CaptureRequest.CONTROL_AF_REGIONS))
        assertTrue(httpGet(8080, "/control/focus?x=0.5").startsWith("HTTP/1.1 400 Bad Request"))
    }

    @Test
    fun h264FramesStartWithConfigAndANewClientGetsAKeyFrame() = withApp {
        openRequest(8080, "/h264frames").use { socket ->
            val input = DataInputStream(socket.getInputStream())
            readHead(input)
            assertEquals(0x67, input.readChunk().bytes[4].toInt())
            val sequences = List(3) { input.readChunk().sequence }
            assertTrue(sequences == sequences.sorted() && sequences.distinct().size == 3)
        }
        openRequest(8080, "/h264frames").use { socket ->
            val input = DataInputStream(socket.getInputStream())
            readHead(input)
            assertEquals(0x67, input.readChunk().bytes[4].toInt())
            assertTrue(List(10) { input.readChunk().bytes[4].toInt() }.contains(0x65))
        }
    }

    @Test
    fun pauseStopsTheStreamAndDisconnectsItsClients() = withApp { activity ->
        openRequest(8080, "/h264").use { socket ->
            val input = socket.getInputStream()
            assertTrue(readHead(input).contains("video/H264"))
            assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x67), input.readNBytes(5))
            activity.pause()
            val ended = try {
                input.readAllBytes()
                true
            } catch (_: SocketTimeoutException) {
                false
            } catch (_: IOException) {
                true
            }
            assertTrue(ended)
        }
    }

    @Test
    fun pauseWhileTheCameraOpensClosesItOnceOpened() = withApp { activity ->
        waitFor { StandInCamera.device != null }
        activity.pause()
        waitFor { ReflectionHelpers.getField(Shadow.extract(StandInCamera.device), "closed") }
    }

    @Test
    fun withoutCameraPermissionNoCameraOpensAndItIsRequested() = withApp(grantCamera = false) { activity ->
        HostRun.runMainLooper(200)
        assertNull(StandInCamera.session)
        assertEquals("starting", status().getString("state"))
        val request = shadowOf(activity.get()).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.CAMERA))
    }

    @Test
    fun cameraFailuresShowInStatus() {
        withApp(addCamera = false) {
            waitFor { status().getString("state") == "error" }
            assertEquals("Requested camera is unavailable", status().getString("error"))
        }
        withApp { activity ->
            waitFor { status().getString("state") == "running" }
            shadowOf(activity.get().getSystemService(CameraManager::class.java)).triggerDisconnect()
            waitFor { status().getString("state") == "error" }
            assertEquals("Camera disconnected", status().getString("error"))
        }
    }
}
