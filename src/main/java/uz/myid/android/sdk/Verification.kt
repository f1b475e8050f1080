package uz.myid.android.sdk

import android.hardware.SensorEvent
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import uz.myid.android.sdk.presentation.identification.IdentificationScreen

sealed interface VerificationState

object ReadyState : VerificationState

object ProcessingState : VerificationState

/** The restriction screen's remaining seconds. */
class ProgressEvent(val time: Long) : VerificationState

class VerificationViewModel : ViewModel() {
    private val state = MutableLiveData<VerificationState>()
    /** The camera permission answers, each delivered once. */
    val permissionResults = Channel<Boolean>(Channel.UNLIMITED)
    /** The server's answers, each delivered once. */
    val results = Channel<VerificationResult>(Channel.UNLIMITED)

    /** A ProgressEvent also starts counting its time down to 0, one a second. */
    fun dispatch(state: VerificationState) {
        this.state.value = state
        if (state is ProgressEvent) {
            viewModelScope.launch {
                for (time in state.time - 1 downTo 0) {
                    delay(1000)
                    this@VerificationViewModel.state.value = ProgressEvent(time)
                }
            }
        }
    }

    fun dispatch(observer: ViewModelObserver) = state.observe(observer.activity, observer)

    fun onPermissionResult(granted: Boolean) {
        permissionResults.trySend(granted)
    }

    /** Posts the frame with the client config and the accelerometer reading to the server. */
    fun verify(frame: Frame, sensor: FloatArray?) {
        viewModelScope.launch(Dispatchers.IO) {
            val request = JSONObject()
                .put("client_id", VerificationConfig.clientId)
                .put("client_hash", VerificationConfig.clientHash)
                .put("client_hash_id", VerificationConfig.clientHashId)
                .put("access_token", VerificationConfig.accessToken)
                .put("photo", Base64.encodeToString(frame.data, Base64.NO_WRAP))
                .put("width", frame.width)
                .put("height", frame.height)
                .put("rotation", frame.rotation)
                .put("sensor", sensor?.let { JSONArray(it.map(Float::toDouble)) } ?: JSONObject.NULL)
            val result = try {
                val connection = URL("${VerificationConfig.baseUrl}/verify").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(request.toString().toByteArray()) }
                val answer = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                VerificationResult(answer.getInt("code"), answer.getString("details"))
            } catch (e: IOException) {
                TokenProvider.create(e.message ?: e.toString(), null)
            }
            results.send(result)
        }
    }
}

/** Shows the states on the screen: the ready prompt, the restriction time, the initial state at zero. */
class ViewModelObserver(val activity: IdentificationScreen) : Observer<VerificationState> {
    override fun onChanged(value: VerificationState) {
        if (value is ReadyState) {
            activity.showMessage(
                when (VerificationConfig.locale.language) {
                    "en" -> "Place your face in the frame"
                    "ru" -> "Поместите лицо в рамку"
                    else -> "Yuzingizni ramkaga joylashtiring"
                }, 0
            )
        } else if (value is ProgressEvent && value.time > 0) {
            val time = TimeFormatter.format(value.time)
            activity.getAdviceView().adviceThird.setTextWithLabel(
                when (VerificationConfig.locale.language) {
                    "en" -> "You can try again in $time"
                    "ru" -> "Вы снова можете попробовать через $time"
                    else -> "$time dan keyin qayta urinib ko'rishingiz mumkin"
                }, time
            )
        } else if (value is ProgressEvent) {
            activity.showInitialState()
        }
    }
}

/** Runs the callback whenever the activity is at least started. */
class VerificationCoroutine(
    private val activity: ComponentActivity,
    private val callback: suspend () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) { callback() }
}

class PermissionCallback(
    private val viewModel: VerificationViewModel,
    private val activity: IdentificationScreen
) : suspend () -> Unit {
    override suspend fun invoke() {
        for (granted in viewModel.permissionResults) {
            if (granted) {
                activity.bindCamera()
            } else {
                activity.finishWithToken(
                    when (VerificationConfig.locale.language) {
                        "en" -> "Camera permission denied"
                        "ru" -> "Нет разрешения на использование камеры"
                        else -> "Kameradan foydalanishga ruxsat berilmadi"
                    }
                )
            }
        }
    }
}

class CameraPermissionResultCallback(private val activity: ComponentActivity) : ActivityResultCallback<Boolean> {
    override fun onActivityResult(result: Boolean) =
        ViewModelProvider(activity)[VerificationViewModel::class.java].onPermissionResult(result)
}

class FaceCheckCallback(
    private val viewModel: VerificationViewModel,
    private val activity: IdentificationScreen
) : suspend () -> Unit {
    override suspend fun invoke() {
        for (result in viewModel.results) activity.handleVerificationResult(result)
    }
}

/** Sends the captured frame and the latest accelerometer reading to be verified. */
class FaceCaptureCallback(private val activity: IdentificationScreen) : (Frame) -> Unit {
    override fun invoke(frame: Frame) =
        ViewModelProvider(activity)[VerificationViewModel::class.java].verify(frame, activity.sensorValues)
}

class SensorEventHandler(event: SensorEvent, private val activity: IdentificationScreen) :
    suspend (CoroutineScope) -> Unit {
    private val values = event.values.copyOf()
    private val accuracy = event.accuracy

    override suspend fun invoke(scope: CoroutineScope) {
        activity.sensorValues = values
        activity.sensorStatus = accuracy
        activity.sensorFlag = true
    }
}
