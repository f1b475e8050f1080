package uz.myid.android.sdk

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import uz.myid.android.sdk.ui.component.GraphicView

/** A preview frame: NV21 bytes, its size and the clockwise degrees that make it upright. */
class Frame(val data: ByteArray, val width: Int, val height: Int, val rotation: Int)

class CameraException(message: String) : Exception(message)

interface CameraListener {
    fun showMessage(message: String, status: Int)
    fun hideCheckIcon()
    fun startVerification()
}

object ImageAnalysisExecutor {
    val DEFAULT: ExecutorService = Executors.newSingleThreadExecutor()
}

class CameraRequest private constructor(val executor: Executor, val rotation: Int) {
    class Builder {
        private var executor = Executor(Runnable::run)
        private var rotation = 0

        fun setExecutor(executor: Executor) = apply { this.executor = executor }

        fun setRotation(config: ImageRotationConfig) = apply { rotation = config.degrees }

        fun build() = CameraRequest(executor, rotation)
    }
}

private fun findCamera(facing: Int) = (0 until Camera.getNumberOfCameras())
    .map { id -> id to Camera.CameraInfo().also { Camera.getCameraInfo(id, it) } }
    .firstOrNull { it.second.facing == facing }

/** The clockwise degrees that turn a frame of the camera with this facing upright on the display. */
class ImageRotationConfig(displayRotation: Int, facing: Int) {
    val degrees: Int = (findCamera(facing)?.second?.orientation ?: 0).let { sensor ->
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (sensor + displayRotation * 90) % 360
        else (sensor - displayRotation * 90 + 360) % 360
    }
}

/**
 * Runs the device camera for its lifecycle owner: opened with preview on resume and released on
 * pause, both on the preview request's executor. Preview frames feed the capture and the analyzer.
 */
class CameraController(context: Context) : DefaultLifecycleObserver {
    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field?.lifecycle?.removeObserver(this)
            field = value
            value?.lifecycle?.addObserver(this)
        }
    /** The facing of the camera to open. */
    var cameraConfig = Camera.CameraInfo.CAMERA_FACING_FRONT
    /** Bits: 1 capture, 2 analysis. */
    var useCases = 0
    /** 0 drops frames while the analyzer is still busy; other values keep them all. */
    var backpressureStrategy = 0
    var imageAnalysisRequest = CameraRequest.Builder().build()
    var previewRequest = CameraRequest.Builder().build()
    var captureRequest = CameraRequest.Builder().build()
    @Volatile
    var camera: Camera? = null
        private set
    private var surface: SurfaceHolder? = null
    private var analyzer: Pair<Executor, (Frame) -> Unit>? = null
    private var capture: Pair<Executor, (Frame) -> Unit>? = null
    private val analyzing = AtomicBoolean()

    override fun onResume(owner: LifecycleOwner) = previewRequest.executor.execute(::open)

    override fun onPause(owner: LifecycleOwner) = previewRequest.executor.execute(::release)

    fun setSurface(holder: SurfaceHolder?) = previewRequest.executor.execute {
        surface = holder
        holder?.let { camera?.setPreviewDisplay(it) }
    }

    fun setAnalyzer(executor: Executor, analyzer: (Frame) -> Unit) {
        this.analyzer = executor to analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    /** Hands the next preview frame to the callback. */
    fun startCapture(executor: Executor, callback: (Frame) -> Unit) {
        if (useCases and CAPTURE != 0) capture = executor to callback
    }

    private fun open() {
        val id = findCamera(cameraConfig)?.first ?: return
        val camera = Camera.open(id)
        val size = camera.parameters.previewSize
        surface?.let(camera::setPreviewDisplay)
        if (useCases != 0) camera.setPreviewCallback { data, _ -> onFrame(data, size.width, size.height) }
        camera.startPreview()
        this.camera = camera
    }

    private fun release() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    private fun onFrame(data: ByteArray, width: Int, height: Int) {
        capture?.let { (executor, callback) ->
            capture = null
            val frame = Frame(data, width, height, captureRequest.rotation)
            executor.execute { callback(frame) }
        }
        val (executor, analyze) = analyzer ?: return
        if (useCases and ANALYSIS == 0) return
        if (backpressureStrategy == 0 && !analyzing.compareAndSet(false, true)) return
        imageAnalysisRequest.executor.execute {
            val frame = Frame(data, width, height, imageAnalysisRequest.rotation)
            executor.execute {
                try {
                    analyze(frame)
                } finally {
                    analyzing.set(false)
                }
            }
        }
    }

    private companion object {
        const val CAPTURE = 1
        const val ANALYSIS = 2
    }
}

class AnalyzerConfig(val minBrightness: Int = 50, val steadyFrames: Int = 3)

/**
 * Guides the person from the brightness of each frame's central area, and starts the capture after
 * enough good frames in a row. Reports go through the graphic view to its listener.
 */
class FrameAnalyzer(private val graphicView: GraphicView, private val config: AnalyzerConfig) {
    @Volatile
    var released = false
        private set
    private var steadyFrames = 0

    fun process(frame: Frame) {
        if (released) return
        val width = frame.width
        val height = frame.height
        if (frame.data.size < width * height) {
            throw CameraException("A frame of ${frame.data.size} bytes is shorter than ${width}x$height")
        }
        var sum = 0L
        var count = 0
        for (y in height / 4 until height * 3 / 4) {
            for (x in width / 4 until width * 3 / 4) {
                sum += frame.data[y * width + x].toInt() and 0xFF
                count++
            }
        }
        if (sum < config.minBrightness.toLong() * count || count == 0) {
            steadyFrames = 0
            graphicView.report(
                when (VerificationConfig.locale.language) {
                    "en" -> "Not enough light"
                    "ru" -> "Недостаточно света"
                    else -> "Yorug'lik yetarli emas"
                }, 0
            )
            return
        }
        graphicView.report(
            when (VerificationConfig.locale.language) {
                "en" -> "Hold still"
                "ru" -> "Не двигайтесь"
                else -> "Qimirlamang"
            }, 1
        )
        if (++steadyFrames >= config.steadyFrames) {
            steadyFrames = 0
            graphicView.reportSteady()
        }
    }

    fun release() {
        released = true
    }
}
