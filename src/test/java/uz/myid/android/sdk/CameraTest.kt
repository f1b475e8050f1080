package uz.myid.android.sdk

import android.Manifest
import android.content.pm.PackageManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import uz.myid.android.sdk.presentation.identification.IdentificationScreen
import uz.myid.android.sdk.ui.component.PreviewView

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private fun IdentificationScreen.message() = findViewById<TextView>(R.id.tv_message)!!.text.toString()

    private fun IdentificationScreen.answer(granted: Boolean) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val request = shadowOf(this).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)
        )
        idle()
    }

    @Test
    fun cameraIsBoundWithThePermissionOrAskedFor() {
        configure()
        assertTrue(shadowOf(start().camera()).isPreviewing)

        configure(granted = false)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val asked = start()
        assertNull(asked.findViewById<PreviewView>(R.id.preview_view)!!.controller)
        asked.answer(granted = true)
        assertTrue(shadowOf(asked.camera()).isPreviewing)

        configure("ru", granted = false)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val refused = start()
        refused.answer(granted = false)
        assertTrue(refused.isFinishing)
        assertEquals(103, shadowOf(refused).resultCode)
        assertEquals("Нет разрешения на использование камеры", VerificationConfig.lastResult!!.details)
    }

    @Test
    fun framesGuideThePersonAndStartTheCapture() {
        configure()
        val activity = start()
        activity.push(10)
        assertEquals("Not enough light", activity.message())
        assertFalse(activity.view(R.id.img_check).isShown)
        activity.push(200, bytes = 100)
        assertEquals("Not enough light", activity.message())
        repeat(AnalyzerConfig().steadyFrames - 1) { activity.push(200) }
        assertEquals("Hold still", activity.message())
        assertTrue(activity.view(R.id.img_check).isShown)
        assertFalse(activity.view(R.id.content_loading).isShown)
        activity.push(200)
        assertTrue(activity.view(R.id.content_loading).isShown)
        assertFalse(activity.view(R.id.content_preview).isShown)
        assertFalse(activity.view(R.id.content_advice).isShown)
    }

    @Test
    fun pauseReleasesTheAnalyzerAndTheCameraAndResumeRestartsThem() {
        configure()
        val controller = Robolectric.buildActivity(IdentificationScreen::class.java).setup()
        idle()
        val activity = controller.get()
        val camera = activity.camera()
        controller.pause()
        idle()
        assertTrue(shadowOf(camera).isReleased)
        controller.resume()
        idle()
        assertTrue(shadowOf(activity.camera()).isPreviewing)
        activity.push(10)
        assertEquals("Not enough light", activity.message())
    }

    @Test
    fun frontFrameRotationFollowsTheDisplay() {
        ShadowCamera.addCameraInfo(0, android.hardware.Camera.CameraInfo().apply { facing = 1; orientation = 270 })
        assertEquals(270, ImageRotationConfig(0, 1).degrees)
        assertEquals(0, ImageRotationConfig(1, 1).degrees)
    }
}
