package uz.myid.android.sdk.ui.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import uz.myid.android.sdk.CameraController
import uz.myid.android.sdk.CameraListener
import uz.myid.android.sdk.R
import uz.myid.android.sdk.ScreenOrientation
import uz.myid.android.sdk.VerificationConfig

/** Shows the camera preview: hands its surface to the controller while the surface exists. */
class PreviewView(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs), SurfaceHolder.Callback {
    private var surfaceReady = false
    var controller: CameraController? = null
        set(value) {
            field = value
            if (surfaceReady) value?.setSurface(holder)
        }

    init {
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        controller?.setSurface(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        controller?.setSurface(null)
    }
}

/** Draws the frame outline over the preview in the colour of the last report and passes reports on. */
class GraphicView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var listener: CameraListener? = null
    private var status = NO_STATUS
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8f
    }

    fun setCameraListener(listener: CameraListener) {
        this.listener = listener
    }

    fun report(message: String, status: Int) {
        this.status = status
        invalidate()
        listener?.showMessage(message, status)
    }

    fun reportSteady() {
        listener?.run {
            hideCheckIcon()
            startVerification()
        }
    }

    fun reset() {
        listener = null
        status = NO_STATUS
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = when (status) {
            NO_STATUS -> Color.WHITE
            0 -> Color.RED
            else -> Color.GREEN
        }
        val inset = paint.strokeWidth
        if (VerificationConfig.frameShape == ScreenOrientation.ELLIPSE) {
            canvas.drawOval(inset, inset, width - inset, height - inset, paint)
        } else {
            canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f - inset, paint)
        }
    }

    private companion object {
        const val NO_STATUS = -1
    }
}

/** The advice and restriction screen. */
class AdviceView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
        inflate(context, R.layout.view_advice, this)
    }

    val adviceImage: ImageView = findViewById(R.id.advice_image)!!
    val adviceTitle: TextView = findViewById(R.id.advice_title)!!
    val adviceGuide: TextView = findViewById(R.id.advice_guide)!!
    val adviceFirst: TextView = findViewById(R.id.advice_first)!!
    val adviceSecond: TextView = findViewById(R.id.advice_second)!!
    val adviceThird: TextView = findViewById(R.id.advice_third)!!
    val callLayout: View = findViewById(R.id.call_layout)!!
    val callMessage: TextView = findViewById(R.id.call_message)!!
    val buttonTryAgain: Button = findViewById(R.id.button_try_again)!!
    val buttonExit: Button = findViewById(R.id.button_exit)!!
}
