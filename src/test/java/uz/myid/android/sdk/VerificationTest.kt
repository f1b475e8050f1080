/*
 * Robolectric tests that drive IdentificationScreen end to end against a loopback
 * VerificationServer. Each test configures the client, starts the screen, feeds preview frames
 * until a capture is sent, and then checks the result code, the stored
 * VerificationConfig.lastResult, or the advice screen. The brightness of the frame and the
 * accelerometer reading pick the server's answer, and some tests inject results straight into the
 * view model. Server state, such as failure counts and blocks, persists within one test because
 * each test builds its own server.
 */
package uz.myid.android.sdk

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import stubs.VerificationServer
import uz.myid.android.sdk.presentation.identification.IdentificationScreen

@RunWith(RobolectricTestRunner::class)
class VerificationTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server on a free port
     * with no failures or blocks carried over.
     */
    private val server = VerificationServer()

    @Before
    fun setUp() {
        configure()
        // Set after configure(), which resets baseUrl to empty.
        VerificationConfig.baseUrl = server.url
    }

    @After
    fun tearDown() = server.stop()

    private fun IdentificationScreen.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Resource id of the start-side compound drawable, the icon shown before the advice text.
     */
    private fun IdentificationScreen.icon(id: Int) =
        shadowOf(findViewById<TextView>(id)!!.compoundDrawablesRelative[0]).createdFromResId

    /** Starts a capture of a frame of the luma and waits for the server's answer. */
    private fun IdentificationScreen.capture(luma: Int) {
        // Pushes the steady good frames that start a capture, then the frame actually sent.
        // waitFor polls for up to about ten seconds.
        startCapture()
        push(luma)
        waitFor { isFinishing || view(R.id.content_advice).isShown }
    }

    @Test
    fun capturedFrameIsVerifiedAndFinishes() {
        val activity = start()
        activity.capture(200)
        assertTrue(activity.isFinishing)
        assertEquals(103, shadowOf(activity).resultCode)
        assertEquals(1, VerificationConfig.lastResult!!.code)
        assertTrue(VerificationConfig.lastResult!!.details.isNotEmpty())

        // With the server gone, the screen still records a result, DEFAULT_STATE, with non-empty
        // details.
        server.stop()
        val unreachable = start()
        unreachable.capture(200)
        assertEquals(IdentificationScreen.DEFAULT_STATE, VerificationConfig.lastResult!!.code)
        assertTrue(VerificationConfig.lastResult!!.details.isNotEmpty())
    }

    @Test
    fun adviceCodesShowTheirAdviceUnlessATokenIsSet() {
        val activity = start()
        // A mean luma of 10 is under the server's 40 threshold, so it answers 20.
        activity.capture(10)
        assertEquals("Bad or blurry image", activity.text(R.id.advice_title))
        assertEquals("Wipe the front camera of your device", activity.text(R.id.advice_first))
        assertEquals(R.drawable.icon_wipe, activity.icon(R.id.advice_first))
        val advice = mapOf(
            3 to "Failed to confirm liveness", 14 to "Failed to confirm liveness", 21 to "Face not fully shown",
            28 to "Face not fully shown", 22 to "Several faces in the image", 24 to "Sunglasses detected",
            26 to "Eyes closed or not detected", 27 to "Head rotation detected"
        )
        for ((code, title) in advice) {
            // Skips the server, so each code's advice can be checked on the same screen.
            activity.send(VerificationResult(code, ""))
            assertEquals(title, activity.text(R.id.advice_title))
        }
        assertEquals(R.drawable.icon_face, activity.icon(R.id.advice_first))

        // The same code 20 now ends the screen instead of showing advice.
        VerificationConfig.accessToken = "token"
        val withToken = start()
        withToken.capture(10)
        assertTrue(withToken.isFinishing)
        assertEquals(20, VerificationConfig.lastResult!!.code)
    }

    @Test
    fun blockedClientSeesTheRestrictionCountDown() {
        val activity = start()
        // Three dark captures in a row block the client. The fourth capture gets 122 with
        // (600000+999)/1000 = 600 seconds left, shown as 10:00.
        repeat(3) {
            activity.capture(10)
            activity.view(R.id.button_try_again).performClick()
        }
        activity.capture(200)
        assertEquals("ACCESS RESTRICTED", activity.text(R.id.advice_title))
        assertEquals("You can try again in 10:00", activity.text(R.id.advice_third))
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals("You can try again in 09:59", activity.text(R.id.advice_third))
        // After 600 s in total the countdown ends and the preview returns.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(599))
        assertFalse(activity.view(R.id.content_advice).isShown)
        assertTrue(activity.view(R.id.content_preview).isShown)

        // Any 122 delivered directly ends the screen, and its details are kept as sent.
        for (details in listOf("abc", "0")) {
            val finished = start()
            finished.send(VerificationResult(122, details))
            assertTrue(finished.isFinishing)
            assertEquals(details, VerificationConfig.lastResult!!.details)
        }
    }

    @Test
    fun accelerometerReadingIsKeptAndSent() {
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val without = start()
        assertFalse(sensors.hasListener(without))

        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        val controller = Robolectric.buildActivity(IdentificationScreen::class.java).setup()
        val activity = controller.get()
        assertTrue(sensors.hasListener(activity))
        // z = 9.8 exceeds |y| = 0.5, so the server treats the device as lying flat and answers 3.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0.5f, 9.8f)).build())
        waitFor { activity.sensorFlag }
        assertEquals(9.8f, activity.sensorValues!![2])
        activity.capture(200)
        assertEquals("Failed to confirm liveness", activity.text(R.id.advice_title))
        // Destroying the screen unregisters its sensor listener.
        controller.destroy()
        assertFalse(sensors.hasListener(activity))
    }
}
