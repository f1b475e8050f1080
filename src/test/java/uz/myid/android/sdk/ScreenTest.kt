package uz.myid.android.sdk

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.myid.android.sdk.presentation.identification.IdentificationScreen

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @Before
    fun setUp() = configure()

    private fun ratio(activity: IdentificationScreen, id: Int) =
        (activity.view(id).layoutParams as ConstraintLayout.LayoutParams).dimensionRatio

    @Test
    fun opensInTheInitialState() {
        val activity = start()
        assertEquals(View.VISIBLE, activity.view(R.id.content_preview).visibility)
        assertFalse(activity.view(R.id.content_advice).isShown)
        assertFalse(activity.view(R.id.content_loading).isShown)
        assertEquals("3:4", ratio(activity, R.id.preview_view))
        assertEquals("3:4", ratio(activity, R.id.graphic_view))
        assertEquals(View.VISIBLE, activity.view(R.id.img_powered_by).visibility)
        assertEquals(View.GONE, activity.view(R.id.img_org_logo).visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        VerificationConfig.frameShape = ScreenOrientation.CIRCLE
        VerificationConfig.orgLogo = R.drawable.icon_face
        val circle = start()
        assertEquals("1:1", ratio(circle, R.id.preview_view))
        assertEquals("1:1", ratio(circle, R.id.graphic_view))
        assertEquals(View.VISIBLE, circle.view(R.id.img_org_logo).visibility)
    }

    @Test
    fun emptyClientValuesFinishWithTheirMessage() {
        val cases = listOf(
            Triple({ VerificationConfig.clientId = "" }, "en", "Client ID should not be empty"),
            Triple({ VerificationConfig.clientHash = "" }, "ru", "Укажите Client Hash"),
            Triple({ VerificationConfig.clientHashId = "" }, "de", "Client Hash ID-ni kiriting"),
            Triple({ VerificationConfig.clientHashId = ""; VerificationConfig.clientId = "" }, "uz", "Mijoz identifikatorini kiriting")
        )
        for ((empty, language, message) in cases) {
            configure(language)
            empty()
            val activity = start()
            assertTrue(activity.isFinishing)
            assertEquals(103, shadowOf(activity).resultCode)
            assertEquals(message, VerificationConfig.lastResult!!.details)
        }
    }

    @Test
    fun tryAgainReturnsToTheInitialStateAndExitFinishes() {
        val activity = start()
        activity.startCapture()
        activity.send(VerificationResult(21, ""))
        activity.view(R.id.button_try_again).performClick()
        assertFalse(activity.view(R.id.content_advice).isShown)
        assertTrue(activity.view(R.id.content_preview).isShown)
        activity.startCapture()
        assertTrue(activity.view(R.id.content_loading).isShown)

        activity.send(VerificationResult(21, ""))
        activity.view(R.id.button_exit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun callLineShowsThePhoneInBoldAndOpensTheDialer() {
        val activity = start()
        activity.startCapture()
        activity.send(VerificationResult(22, ""))
        val text = activity.findViewById<TextView>(R.id.call_message)!!.text as Spanned
        assertEquals("Customer Service +998 71 200 00 00", text.toString())
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single { it.style == Typeface.BOLD }
        assertEquals("+998 71 200 00 00", text.substring(text.getSpanStart(bold), text.getSpanEnd(bold)))

        activity.view(R.id.call_layout).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:998712000000", intent.dataString)
    }

    @Test
    fun backFinishesOnlyWhileNoCaptureRuns() {
        val idle = start()
        idle.view(R.id.btn_back).performClick()
        assertTrue(idle.isFinishing)

        val capturing = start()
        capturing.startCapture()
        capturing.view(R.id.btn_back).performClick()
        capturing.onBackPressedDispatcher.onBackPressed()
        assertFalse(capturing.isFinishing)
        capturing.send(VerificationResult(21, ""))
        capturing.onBackPressedDispatcher.onBackPressed()
        assertTrue(capturing.isFinishing)
    }

    @Test
    fun readyPromptShowsOnlyWithShowReady() {
        VerificationConfig.showReady = true
        assertEquals("Place your face in the frame", start().findViewById<TextView>(R.id.tv_message)!!.text.toString())
        VerificationConfig.showReady = false
        assertEquals("", start().findViewById<TextView>(R.id.tv_message)!!.text.toString())
    }
}
