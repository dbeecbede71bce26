// Runs MyCam on its host: Android's part (permission, camera, screen, main looper) played by Robolectric and the
// stand-ins, while the app's server answers on localhost:8080. Start: mvn -q test -Dtest=HostRun -Dmycam.seconds=120
package com.prilenex.mycam

import android.Manifest
import android.os.Looper
import android.view.TextureView
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HostRun {
    @Test
    fun run() {
        val activity = launch()
        repeat(System.getProperty("mycam.seconds", "120").toInt() * 50) { runMainLooper(20) }
        activity.pause().stop().destroy()
    }

    companion object {
        // Starts MainActivity as the launcher does, to resumed with its preview shown.
        fun launch(grantCamera: Boolean = true, addCamera: Boolean = true): ActivityController<MainActivity> {
            val application = RuntimeEnvironment.getApplication()
            StandInCamera.session = null
            StandInCamera.device = null
            if (grantCamera) shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
            if (addCamera) StandInCamera.addBackCamera(application)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
            shadowOf(Looper.getMainLooper()).idle()
            val content = activity.get().findViewById<ViewGroup>(android.R.id.content)
            StandInCamera.showPreview(content.getChildAt(0) as TextureView)
            return activity
        }

        // Lets the main looper and the clock run for about that long.
        fun runMainLooper(millis: Long) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
            Thread.sleep(millis)
        }
    }
}
