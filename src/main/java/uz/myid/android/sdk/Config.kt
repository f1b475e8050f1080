package uz.myid.android.sdk

import android.app.Activity
import android.content.pm.ActivityInfo
import java.util.Locale
import uz.myid.android.sdk.presentation.identification.IdentificationScreen

/**
 * What the app fills before it starts IdentificationScreen, and where the screen leaves its result.
 */
object VerificationConfig {
    var clientId = ""
    var clientHash = ""
    var clientHashId = ""
    var accessToken = ""
    var locale: Locale = Locale.getDefault()
    var showReady = false
    var frameShape = ScreenOrientation.ELLIPSE
    var supportPhone = SupportPhone("")
    var orgLogo: Int? = null
    /** The identification server's address, without the path. */
    var baseUrl = ""
    var lastResult: VerificationResult? = null

    fun orientation() = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    @Suppress("DEPRECATION")
    fun displayRotation(activity: Activity) = activity.windowManager.defaultDisplay.rotation
}

/** The shape of the frame the face is placed in. */
enum class ScreenOrientation { ELLIPSE, CIRCLE }

class SupportPhone(val number: String) {
    /** An Uzbek number of 12 digits reads as "+998 71 200 00 00"; any other stays as it is. */
    fun formatted(): String = Regex("""(998)(\d{2})(\d{3})(\d{2})(\d{2})""").matchEntire(number)
        ?.groupValues?.drop(1)?.joinToString(" ", prefix = "+") ?: number
}

class VerificationResult(val code: Int, val details: String)

object TokenProvider {
    fun create(details: String, code: Int?) =
        VerificationResult(code ?: IdentificationScreen.DEFAULT_STATE, details)
}

data class AdviceMessage(
    val title: String,
    val first: String,
    val second: String = "",
    val third: String = "",
    val firstIcon: Int = 0,
    val secondIcon: Int = 0,
    val thirdIcon: Int = 0
)
