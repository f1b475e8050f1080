/*
 * Runs one face identification session as an activity. It checks the client configuration,
 * prepares the camera and the accelerometer, and then presents results as a finish, a retry advice
 * screen or a restriction screen. onCreate validates the config and then either binds the camera
 * or asks for camera permission. bindCamera configures the controller and starts frame analysis
 * with a FrameAnalyzer that is released on pause and rebuilt on resume. startVerification starts a
 * capture, and handleVerificationResult turns a VerificationResult into one of its outcomes. The
 * isStarted and isIdle flags are kept in step by showInitialState, startVerification and
 * handleVerificationResult.
 */
package uz.myid.android.sdk.presentation.identification

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.View

import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.recaptcha.RecaptchaClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import uz.myid.android.sdk.AdviceMessage
import uz.myid.android.sdk.AdviceViewInitializer
import uz.myid.android.sdk.AnalyzerConfigInitializer
import uz.myid.android.sdk.BackButtonClickListener
import uz.myid.android.sdk.BackPressedCallback
import uz.myid.android.sdk.BaseActivity
import uz.myid.android.sdk.ButtonBackInitializer
import uz.myid.android.sdk.CallClickListener
import uz.myid.android.sdk.CameraConfigInitializer
import uz.myid.android.sdk.CameraException
import uz.myid.android.sdk.CameraListener
import uz.myid.android.sdk.CameraPermissionResultCallback
import uz.myid.android.sdk.CameraRequest
import uz.myid.android.sdk.CameraViewInitializer
import uz.myid.android.sdk.ContentLoadingInitializer
import uz.myid.android.sdk.ContentPreviewInitializer
import uz.myid.android.sdk.ExitClickListener
import uz.myid.android.sdk.FaceCaptureCallback
import uz.myid.android.sdk.FaceCheckCallback
import uz.myid.android.sdk.FrameAnalyzer
import uz.myid.android.sdk.GraphicViewInitializer
import uz.myid.android.sdk.ImageAnalysisExecutor
import uz.myid.android.sdk.ImageCheckInitializer
import uz.myid.android.sdk.ImageRotationConfig
import uz.myid.android.sdk.OrgLogoInitializer
import uz.myid.android.sdk.OrgLogoViewInitializer
import uz.myid.android.sdk.PermissionCallback
import uz.myid.android.sdk.PoweredByHelper
import uz.myid.android.sdk.PoweredByViewInitializer
import uz.myid.android.sdk.PreviewViewInitializer
import uz.myid.android.sdk.ProcessingState
import uz.myid.android.sdk.ProgressEvent
import uz.myid.android.sdk.R
import uz.myid.android.sdk.ReadyState
import uz.myid.android.sdk.ScreenOrientation
import uz.myid.android.sdk.SensorEventHandler
import uz.myid.android.sdk.SensorManagerInitializer
import uz.myid.android.sdk.SupportNameInitializer
import uz.myid.android.sdk.TextViewInitializer
import uz.myid.android.sdk.TimeFormatter
import uz.myid.android.sdk.TokenProvider
import uz.myid.android.sdk.TryAgainClickListener
import uz.myid.android.sdk.VerificationConfig
import uz.myid.android.sdk.VerificationCoroutine
import uz.myid.android.sdk.VerificationResult
import uz.myid.android.sdk.VerificationViewModel
import uz.myid.android.sdk.ViewBinder
import uz.myid.android.sdk.ViewModelObserver
import uz.myid.android.sdk.invisible
import uz.myid.android.sdk.onClick
import uz.myid.android.sdk.setDrawable
import uz.myid.android.sdk.setTextWithLabel
import uz.myid.android.sdk.visible
import uz.myid.android.sdk.ui.component.AdviceView

class IdentificationScreen : BaseActivity(), SensorEventListener, CameraListener {

    /**
     * The view fields are lazy, so each initializer runs on its first access; onCreate's own first
     * direct access, previewView's layout params, comes after setContentView.
     */
    private val btnBack by lazy(ButtonBackInitializer(this))
    private val imgOrgLogo by lazy(OrgLogoViewInitializer(this))
    private val imgPoweredBy by lazy(PoweredByViewInitializer(this))
    private val tvMessage by lazy(TextViewInitializer(this))
    private val previewView by lazy(PreviewViewInitializer(this))
    private val graphicView by lazy(GraphicViewInitializer(this))
    private val imgCheck by lazy(ImageCheckInitializer(this))
    private val contentPreview by lazy(ContentPreviewInitializer(this))
    private val advice by lazy(AdviceViewInitializer(this))
    private val contentLoading by lazy(ContentLoadingInitializer(this))
    /**
     * Obtained through the activity viewModels delegate, so the same instance outlives
     * configuration changes of this activity.
     */
    private val viewModel by viewModels<VerificationViewModel>()
    private val cameraController by lazy(CameraViewInitializer(this))
    private val cameraConfig by lazy(CameraConfigInitializer)
    private val sensorManager by lazy(SensorManagerInitializer(this))
    /**
     * True while no capture is in flight: startVerification sets it false, and
     * handleVerificationResult and showInitialState set it back to true.
     */
    var isIdle = true
    private val supportName by lazy(SupportNameInitializer)
    private val orgLogoRes by lazy(OrgLogoInitializer)
    private val analyzerConfig by lazy(AnalyzerConfigInitializer)
    /**
     * Registered as a property initializer, so it exists before the activity is started, as
     * registerForActivityResult requires; the grant or denial goes to
     * CameraPermissionResultCallback.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(), CameraPermissionResultCallback(this)
    )

    /**
     * Stays null until startFrameAnalysis builds an analyzer, and becomes null again if building
     * one throws.
     */
    var frameAnalyzer: FrameAnalyzer? = null
    var recaptchaClient: RecaptchaClient? = null
    var sensorValues: FloatArray? = null
    /**
     * Starts as unreliable and is reset to that value in onCreate and onDestroy.
     */
    var sensorStatus = SensorManager.SENSOR_STATUS_UNRELIABLE
    /**
     * Guard for startVerification, cleared only by showInitialState.
     */
    var isStarted = false
    var sensorFlag = false

    /**
     * Order matters here: the layout and orientation are set first, the config is validated, and
     * only a valid config reaches state dispatch, listeners, coroutines, camera binding and sensor
     * registration.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ViewBinder.bindViews(this)
        setContentView(R.layout.activity_identification)
        // The orientation comes from VerificationConfig rather than the manifest, so it is set
        // each time the activity is created.
        requestedOrientation = VerificationConfig.orientation()
        ViewBinder.setupInsets(this)
        ViewBinder.setupWindow(this)
        // Both views get the same ratio so their shapes match: an ELLIPSE frame gives 3:4, and
        // every other shape gives 1:1.
        val ratio = when (VerificationConfig.frameShape){
            ScreenOrientation.ELLIPSE -> "3:4"
            else -> "1:1"
        }
        (previewView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = ratio
        (graphicView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = ratio
        // The initial state is shown before validation, so even a screen that finishes at once has
        // reset its flags and views.
        showInitialState()

        PoweredByHelper.showPoweredBy(imgPoweredBy)
        // The checks run in order and the first empty value wins. For example, with both the
        // client ID and the hash empty, only the client ID message is reported. Each branch
        // returns because finish does not stop onCreate, which skips all camera and sensor setup.
        when {
            VerificationConfig.clientId.isEmpty() -> {
                finishWithToken(
                    VerificationConfig.locale.language.let {
                        when (it) {
                            "en" -> "Client ID should not be empty"
                            "ru" -> "Укажите идентификатор клиента"
                            else -> "Mijoz identifikatorini kiriting"
                        }
                    }
                )
                return
            }
            VerificationConfig.clientHash.isEmpty() -> {
                finishWithToken(
                    VerificationConfig.locale.language.let {
                        when (it) {
                            "en" -> "Client Hash should not be empty"
                            "ru" -> "Укажите Client Hash"
                            else -> "Client Hash-ni kiriting"
                        }
                    }
                )
                return
            }
            VerificationConfig.clientHashId.isEmpty() -> {
                finishWithToken(
                    VerificationConfig.locale.language.let {
                        when (it) {
                            "en" -> "Client Hash ID should not be empty"
                            "ru" -> "Укажите Client Hash Id"
                            else -> "Client Hash ID-ni kiriting"
                        }
                    }
                )
                return
            }
        }
        // showReady selects whether the flow opens in the ready state or goes straight to
        // processing.
        if (VerificationConfig.showReady) {
            viewModel.dispatch(ReadyState)
        } else {
            viewModel.dispatch(ProcessingState)
        }
        // The callback is tied to this activity as lifecycle owner, so it is removed when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, BackPressedCallback(this))
        orgLogoRes?.let { imgOrgLogo.setImageResource(it) }
        // The logo view is shown only when a logo resource is configured.
        imgOrgLogo.visible(orgLogoRes != null)
        btnBack.onClick(BackButtonClickListener(this))
        advice.callLayout.onClick(CallClickListener(this))
        advice.buttonTryAgain.onClick(TryAgainClickListener(this))
        advice.buttonExit.onClick(ExitClickListener(this))
        viewModel.dispatch(ViewModelObserver(this))
        val cameraPermissionCoroutine = VerificationCoroutine(
            this,
            PermissionCallback(viewModel, this)
        )
        // Both coroutines run in lifecycleScope, so they are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch(block = cameraPermissionCoroutine)
        val faceCheckCoroutine = VerificationCoroutine(
            this,
            FaceCheckCallback(viewModel, this)
        )
        lifecycleScope.launch(block = faceCheckCoroutine)
        // The check runs over a one-element list, so adding permissions to the list makes binding
        // wait for all of them.
        val permissionsGranted = listOf(Manifest.permission.CAMERA).all {
            ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
        }
        if (permissionsGranted) {
            bindCamera()
        } else {
            // Without permission the camera is not bound here; the launcher result is delivered to
            // CameraPermissionResultCallback.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
        sensorStatus = SensorManager.SENSOR_STATUS_UNRELIABLE
        // Without a sensor manager or an accelerometer no listener is registered, and
        // onSensorChanged never fires.
        sensorManager?.let {
            it.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also { accelerometer ->
                it.registerListener(
                    /* listener = */ this,
                    /* sensor = */ accelerometer,
                    /* samplingPeriodUs = */ SensorManager.SENSOR_DELAY_NORMAL
                )
            }
        }
    }

    /**
     * The analyzer is released whenever the activity leaves the foreground, and onResume has
     * startFrameAnalysis create it again.
     */
    override fun onPause() {
        super.onPause()
        frameAnalyzer?.release()
    }

    /**
     * The analyzer is rebuilt only when one exists and was released. When it was never created,
     * for example before permission is granted or after a failed build, resume leaves it absent.
     */
    override fun onResume() {
        super.onResume()
        if (frameAnalyzer?.released == true) startFrameAnalysis()
    }

    /**
     * The analyzer and sensor listener are released before super.onDestroy, so no frame or sensor
     * event is handled after teardown starts.
     */
    override fun onDestroy() {
        frameAnalyzer?.release()
        sensorStatus = SensorManager.SENSOR_STATUS_UNRELIABLE
        sensorManager?.unregisterListener(this)
        super.onDestroy()
    }

    /**
     * Assigns the lifecycle owner, camera config and the analysis, preview and capture requests
     * before analysis starts. The capture request carries the display rotation for the front
     * camera.
     */
    fun bindCamera() {
        cameraController.apply {
            lifecycleOwner = this@IdentificationScreen
            this.cameraConfig = this@IdentificationScreen.cameraConfig
            imageAnalysisRequest = CameraRequest.Builder()
                .setExecutor(ImageAnalysisExecutor.DEFAULT)
                .build()
            previewRequest = CameraRequest.Builder()
                .setExecutor(ImageAnalysisExecutor.DEFAULT)
                .build()
            captureRequest = CameraRequest.Builder()
                .setRotation(
                    ImageRotationConfig(
                        VerificationConfig.displayRotation(this@IdentificationScreen),
                        Camera.CameraInfo.CAMERA_FACING_FRONT
                    )
                )
                .build()
            backpressureStrategy = 0
            useCases = 3
        }
        // The analyzer is installed before the preview view receives the controller.
        startFrameAnalysis()
        previewView.controller = cameraController
    }

    /**
     * The previous analyzer is released first, so only one live instance exists. If building the
     * new one throws, the error is printed, the field is cleared and the method returns before the
     * controller's analyzer is replaced.
     */
    fun startFrameAnalysis() {
        // Release happens before construction, so a failed build leaves no live analyzer at all.
        frameAnalyzer?.release()
        val analyzer = try {
            FrameAnalyzer(graphicView, analyzerConfig)
        } catch (e: Throwable) {
            e.printStackTrace()
            frameAnalyzer = null
            return
        }
        frameAnalyzer = analyzer
        cameraController.clearAnalyzer()
        // Frames are delivered on the main executor, so process runs on the UI thread.
        cameraController.setAnalyzer(ContextCompat.getMainExecutor(this)) { frame ->
            try {
                // The field is read on each frame rather than the local, so after a failed rebuild
                // the field is null and frames are skipped.
                frameAnalyzer?.process(frame)
            } catch (e: CameraException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The check icon is shown only for a positive status; zero or a negative status hides it.
     */
    override fun showMessage(message: String, status: Int) {
        tvMessage.text = message
        imgCheck.visible(status > 0)
    }

    override fun hideCheckIcon() {
        imgCheck.invisible()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Each event starts a new coroutine on Dispatchers.Default, a multi-threaded pool, so
        // handlers for successive events may overlap. lifecycleScope cancels pending ones when the
        // activity is destroyed.
        lifecycleScope.launch(Dispatchers.Default, block = SensorEventHandler(event, this))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    /**
     * The isStarted guard makes repeated calls a no-op until showInitialState clears it.
     * isIdle stays false from here until a result is handled.
     */
    override fun startVerification() {
        if (isStarted) {
            return
        }
        isStarted = true
        // Before capture starts, the views are released, the overlay is reset and the preview and
        // advice are hidden behind the loading view.
        ViewBinder.releaseViews(this)
        graphicView.reset()
        contentPreview.invisible()
        advice.invisible()
        contentLoading.visible()
        isIdle = false
        // The capture result is delivered to FaceCaptureCallback on the main executor.
        cameraController.startCapture(
            ContextCompat.getMainExecutor(this), FaceCaptureCallback(this)
        )
    }

    /**
     * The message is stored in VerificationConfig.lastResult instead of the result Intent, which
     * stays empty. Callers must return afterwards, as onCreate does, since finish only schedules
     * closing.
     */
    fun finishWithToken(token: String) {
        VerificationConfig.lastResult = TokenProvider.create(token, null)
        setResult(RESULT_CODE_ERROR, Intent())
        finish()
    }

    /**
     * Three outcomes. A CODE_BLOCKED result either shows the restriction screen or finishes. One
     * of the nine advice codes shows a retry screen, but only while no access token is configured.
     * Any other code finishes the activity with the result. Every path sets isIdle back to
     * true.
     */
    fun handleVerificationResult(data: VerificationResult) {
        // Set first so that every branch below leaves the screen idle.
        isIdle = true
        if (data.code == CODE_BLOCKED) {
            // Details are parsed as a number; empty or non-numeric text gives 0. For example,
            // "abc" becomes 0 and the activity finishes, while "300" shows the restriction screen
            // with TimeFormatter.format(300).
            val time = data.details.toLongOrNull() ?: 0L
            // Only a positive time shows the screen; zero or a negative value finishes with the
            // result.
            if (time > 0) {
                val dateFormat = TimeFormatter.format(time)
                contentPreview.invisible()
                contentLoading.invisible()
                // The restriction layout hides the guide, second row and retry button and shows
                // only the exit button, so a blocked user cannot retry from here.
                advice
                    .apply {
                        adviceGuide.invisible()
                        adviceSecond.invisible()
                        buttonTryAgain.invisible()
                        buttonExit.visible()
                        adviceImage.setImageResource(
                            R.drawable.icon_blocked
                        )
                        adviceTitle.text = (VerificationConfig.locale.language.let {
                            when (it) {
                                "en" -> "Access restricted"
                                "ru" -> "Доступ ограничен"
                                else -> "Xizmat vaqtincha cheklandi"
                            }
                        }).uppercase()
                        adviceFirst.text = VerificationConfig.locale.language.let {
                            when (it) {
                                "en" -> "Due to a large number of unsuccessful attempts, your access to the identification service is temporarily restricted"
                                "ru" -> "Из-за большого количества неуспешных попыток Вам временно ограничен доступ к сервису идентификации"
                                else -> "Ko'p sonli muvaffaqiyatsiz urinishlar tufayli identifikatsiya xizmatidan foydalanishingiz vaqtincha cheklandi"
                            }
                        }
                        adviceFirst.setDrawable(R.drawable.icon_attempts)
                        adviceFirst.visible()
                        adviceThird.setDrawable(R.drawable.icon_time)
                        // The formatted time is passed both inside the sentence and as the label
                        // argument.
                        adviceThird.setTextWithLabel(
                            when(VerificationConfig.locale.language) {
                                "en" -> "You can try again in $dateFormat"
                                "ru" -> "Вы снова можете попробовать через $dateFormat"
                                else -> "$dateFormat dan keyin qayta urinib ko'rishingiz mumkin"
                            },
                            dateFormat
                        )
                        adviceThird.visible()
                        // The same remaining time is given to the view model as a progress event.
                        viewModel.dispatch(ProgressEvent(time))
                        // The support line joins the localized label with the formatted support
                        // phone, and supportName is passed as the label.
                        callMessage.setTextWithLabel(
                            VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "Customer Service "
                                    "ru" -> "Служба поддержки пользователей "
                                    else -> "Mijozlarga xizmat ko'rsatish "
                                }
                            }.plus(VerificationConfig.supportPhone.formatted()), supportName
                        )
                        visibility = View.VISIBLE
                    }
            } else {
                finishWithError(data)
            }
            // Dispatched on both the restriction and the finish path before returning.
            viewModel.dispatch(ProcessingState)
            return
        }
        // Advice is shown only when no access token is configured. With a token, these nine codes
        // fall through to finishWithError like any other code.
        if (VerificationConfig.accessToken.isEmpty() && (data.code == CODE_LIVENESS_FAILED || data.code == CODE_LIVENESS_ERROR
                    || data.code == CODE_POOR_QUALITY || data.code == CODE_FACE_NOT_FOUND
                    || data.code == CODE_MULTIPLE_FACES || data.code == CODE_GLASSES
                    || data.code == CODE_EYES_CLOSED || data.code == CODE_FACE_NOT_FULL_SHOWN
                    || data.code == CODE_ROTATED_HEAD)
        ) {
            contentPreview.invisible()
            contentLoading.invisible()
            advice
                .apply {
                    buttonExit.invisible()
                    buttonTryAgain.visible()
                    adviceGuide.visible()
                    adviceImage.setImageResource(
                        R.drawable.icon_error
                    )
                    // FACE_NOT_FOUND and FACE_NOT_FULL_SHOWN share one message. The else branch
                    // serves POOR_QUALITY, LIVENESS_FAILED and LIVENESS_ERROR, and only
                    // POOR_QUALITY gets the blurry image title.
                    val message = when(data.code){
                        CODE_FACE_NOT_FOUND, CODE_FACE_NOT_FULL_SHOWN -> AdviceMessage(
                            title = VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "Face not fully shown"
                                    "ru" -> "Лицо не полностью попало в кадр или не отчетливо видно"
                                    else -> "Yuz aniq ko'rinmadi yoki to'liq tasvirga tushmagan"
                                }
                            },
                            first = VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "Look straight into the camera"
                                    "ru" -> "Смотрите прямо в камеру"
                                    else -> "To'g'ridan-to'g'ri kameraga qarang"
                                }
                            },
                            third = VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "Make sure the room is well lit, otherwise go to a window or walk into a more lit room"
                                    "ru" -> "Убедитесь, что помещение достаточно освещенное, в ином случае подойдите к окну или пройдите в более освещенное помещение"
                                    else -> "Xona yetarlicha yoritilganligiga ishonch hosil qiling, aks holda yorug' xonaga o'ting"
                                }
                            },
                            firstIcon = R.drawable.icon_face,
                            thirdIcon = R.drawable.icon_light
                        )
                        CODE_MULTIPLE_FACES -> AdviceMessage(
                            title = VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "Several faces in the image"
                                    "ru" -> "В кадр попало более одного лица"
                                    else -> "Tasvirda bir nechta yuz aniqlandi"
                                }
                            },
                            first = VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "There must be only one person in the image"
                                    "ru" -> "В кадре должно быть одно лицо"
                                    else -> "Tasvirda faqat bitta yuz bo'lishi kerak"
                                }
                            },
                            firstIcon = R.drawable.icon_multi_face
                        )
                        CODE_GLASSES -> AdviceMessage(
                            title = VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "Sunglasses detected"
                                    "ru" -> "Обнаружены очки"
                                    else -> "Ko'zoynaklar aniqlandi"
                                }
                            },
                            first = VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "Take off your glasses"
                                    "ru" -> "Снимите очки"
                                    else -> "Ko'zoynaklaringizni yechib oling"
                                }
                            },
                            firstIcon = R.drawable.icon_glasses
                        )
                        CODE_EYES_CLOSED -> AdviceMessage(
                            title = VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "Eyes closed or not detected"
                                    "ru" -> "Глаза закрыты или не обнаружены"
                                    else -> "Ko'zlar yopiq yoki aniqlanmadi"
                                }
                            },
                            first = VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "Open your eyes"
                                    "ru" -> "Откройте глаза"
                                    else -> "Ko'zlaringizni oching"
                                }
                            },
                            third = VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "Make sure the room is well lit, otherwise go to a window or walk into a more lit room"
                                    "ru" -> "Убедитесь, что помещение достаточно освещенное, в ином случае подойдите к окну или пройдите в более освещенное помещение"
                                    else -> "Xona yetarlicha yoritilganligiga ishonch hosil qiling, aks holda yorug' xonaga o'ting"
                                }
                            },
                            firstIcon = R.drawable.icon_eyes,
                            thirdIcon = R.drawable.icon_light
                        )
                        CODE_ROTATED_HEAD -> AdviceMessage(
                            title = VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "Head rotation detected"
                                    "ru" -> "Голова повернута в сторону"
                                    else -> "Bosh yon tomonga burilgan"
                                }
                            },
                            first = VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "Look straight into the camera"
                                    "ru" -> "Смотрите прямо в камеру"
                                    else -> "To'g'ridan-to'g'ri kameraga qarang"
                                }
                            },
                            firstIcon = R.drawable.icon_face
                        )
                        else -> AdviceMessage(
                            title = if (data.code == CODE_POOR_QUALITY) {
                                VerificationConfig.locale.language.let {
                                    when (it) {
                                        "en" -> "Bad or blurry image"
                                        "ru" -> "Размытая фотография"
                                        else -> "Sur'atning sifati past yoki sur'at xira"
                                    }
                                }
                            } else {
                                VerificationConfig.locale.language.let {
                                    when (it) {
                                        "en" -> "Failed to confirm liveness"
                                        "ru" -> "Не удалось подтвердить жизненность"
                                        else -> "Hayotiylik tasdiqlanmadi"
                                    }
                                }
                            },
                            first = VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "Wipe the front camera of your device"
                                    "ru" -> "Протрите фронтальную камеру Вашего девайса"
                                    else -> "Qurilmangizning old kamerasi tiniqligiga ishonch hosil qiling (old kamerani artib qo'ying)"
                                }
                            },
                            second = VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "Hold your device at face level"
                                    "ru" -> "Держите Ваш девайс на уровне лица"
                                    else -> "Smartfoningizni yuzingiz balandligida saqlang"
                                }
                            },
                            third = VerificationConfig.locale.language.let {
                                when (it) {
                                    "en" -> "Make sure the room is well lit, otherwise go to a window or walk into a more lit room"
                                    "ru" -> "Убедитесь, что помещение достаточно освещенное, в ином случае подойдите к окну или пройдите в более освещенное помещение"
                                    else -> "Xona yetarlicha yoritilganligiga ishonch hosil qiling, aks holda yorug' xonaga o'ting"
                                }
                            },
                            firstIcon = R.drawable.icon_wipe,
                            secondIcon = R.drawable.icon_smartphone,
                            thirdIcon = R.drawable.icon_light
                        )
                    }
                    // Each of the three rows gets its text and icon and is shown only when its
                    // text is non-empty, so one layout serves messages with different numbers of
                    // tips.
                    adviceTitle.text = message.title
                    adviceFirst.text = message.first
                    adviceFirst.setDrawable(message.firstIcon)
                    adviceFirst.visible(message.first.isNotEmpty())
                    adviceSecond.text = message.second
                    adviceSecond.setDrawable(message.secondIcon)
                    adviceSecond.visible(message.second.isNotEmpty())
                    adviceThird.text = message.third
                    adviceThird.setDrawable(message.thirdIcon)
                    adviceThird.visible(message.third.isNotEmpty())
                    callMessage.setTextWithLabel(
                        VerificationConfig.locale.language.let {
                            when (it) {
                                "en" -> "Customer Service "
                                "ru" -> "Служба поддержки пользователей "
                                else -> "Mijozlarga xizmat ko'rsatish "
                            }
                        }.plus(VerificationConfig.supportPhone.formatted()), supportName
                    )
                    // The advice view becomes visible only after all rows are filled. isStarted is
                    // left true here, so another capture needs showInitialState first.
                    visibility = View.VISIBLE
                }
            return
        }
        // Any code not handled above ends the activity with the full result.
        finishWithError(data)
    }

    /**
     * Public access to the advice view.
     */
    fun getAdviceView(): AdviceView = advice

    /**
     * Clearing isStarted re-arms startVerification. Registering this activity as the overlay's
     * camera listener routes showMessage and hideCheckIcon here.
     */
    fun showInitialState() {
        isStarted = false
        isIdle = true
        viewModel.dispatch(ProcessingState)
        graphicView.setCameraListener(this)
        contentLoading.invisible()
        advice.invisible()
        contentPreview.visible()
    }

    /**
     * Stores the whole result in VerificationConfig.lastResult and finishes with the same result
     * code as finishWithToken, so callers tell the outcomes apart by the stored result.
     */
    fun finishWithError(data: VerificationResult) {
        VerificationConfig.lastResult = data
        setResult(RESULT_CODE_ERROR, Intent())
        finish()
    }

    companion object {

        const val DEFAULT_STATE = 0

        /**
         * Every finish path in this activity reports this single code.
         */
        private const val RESULT_CODE_ERROR = 103

        // Result codes that show advice instead of finishing
        private const val CODE_LIVENESS_FAILED = 3
        private const val CODE_LIVENESS_ERROR = 14
        private const val CODE_POOR_QUALITY = 20
        private const val CODE_FACE_NOT_FOUND = 21
        private const val CODE_MULTIPLE_FACES = 22
        private const val CODE_GLASSES = 24
        private const val CODE_EYES_CLOSED = 26
        private const val CODE_ROTATED_HEAD = 27
        private const val CODE_FACE_NOT_FULL_SHOWN = 28

        // Access temporarily restricted; details carry the remaining time
        private const val CODE_BLOCKED = 122
    }
}
