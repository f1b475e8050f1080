package uz.myid.android.sdk

import android.Manifest
import android.hardware.Camera
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import java.util.Locale
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import uz.myid.android.sdk.presentation.identification.IdentificationScreen
import uz.myid.android.sdk.ui.component.PreviewView

/** A full client config in the language, a front camera, and the camera permission when granted. */
fun configure(language: String = "en", granted: Boolean = true) {
    VerificationConfig.apply {
        clientId = "client"
        clientHash = "hash"
        clientHashId = "hash-id"
        accessToken = ""
        locale = Locale(language)
        showReady = false
        frameShape = ScreenOrientation.ELLIPSE
        supportPhone = SupportPhone("998712000000")
        orgLogo = null
        baseUrl = ""
        lastResult = null
    }
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
        facing = Camera.CameraInfo.CAMERA_FACING_FRONT
        orientation = 270
    })
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
}

/** Runs the camera thread's work, then the main looper's. */
fun idle() {
    ImageAnalysisExecutor.DEFAULT.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}

fun start(): IdentificationScreen = Robolectric.buildActivity(IdentificationScreen::class.java).setup().get().also { idle() }

fun IdentificationScreen.camera(): Camera = findViewById<PreviewView>(R.id.preview_view)!!.controller!!.camera!!

/** A preview frame of one luma value (NV21, 640x480); a short one when bytes is given. */
fun IdentificationScreen.push(luma: Int, bytes: Int = 640 * 480 * 3 / 2) {
    shadowOf(camera()).invokePreviewCallback(ByteArray(bytes) { luma.toByte() })
    idle()
}

/** Good frames until the capture starts. */
fun IdentificationScreen.startCapture() = repeat(AnalyzerConfig().steadyFrames) { push(200) }

fun IdentificationScreen.send(result: VerificationResult) {
    ViewModelProvider(this)[VerificationViewModel::class.java].results.trySend(result)
    idle()
}

fun IdentificationScreen.view(id: Int): View = findViewById(id)!!

fun waitFor(condition: () -> Boolean) {
    repeat(1000) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}
