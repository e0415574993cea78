/*
 * Records video as a series of segments with CameraView, all sharing one 60-second budget that a
 * countdown timer reduces as each segment runs. The record button starts or stops a segment
 * depending on whether the camera is capturing. It also hides the secondary controls while
 * recording and restores them when recording stops. CameraEventListener collects each finished
 * segment file. mergeAndTrim concatenates the collected segments with mp4parser into one MP4,
 * resets the budget and segment list, and opens the result in TrimmerActivity.
 */
package com.selvotec.android.components.video

import com.selvotec.android.ViewIds.Id
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.googlecode.mp4parser.FileDataSourceImpl
import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.Track
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.googlecode.mp4parser.authoring.tracks.AppendTrack
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Mode
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.commons.widgets.RecordMorphAnimationView
import com.selvotec.android.components.editor.TrimmerActivity
import com.selvotec.android.components.photo.Option
import com.selvotec.android.components.photo.OptionView
import com.selvotec.android.utils.ImageProcesing.ImageProcessor2
import com.selvotec.android.utils.flashIcons
import com.selvotec.android.utils.flashModes
import com.selvotec.android.utils.getPhotoFilters
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.TimeZone

class CameraXVideoActivity : BaseActivity(), OptionView.OptionSelectionListener {

    /**
     * Segments in the order the camera delivered them; that order becomes their order in the
     * merged file.
     */
    private var recordedFiles = mutableListOf<File>()
    private var countDownTimer: CountDownTimer? = null
    // Remaining recording time, shared across all recorded segments
    private var maxDurationMillis = 60000L
    /**
     * Index into both flashModes and flashIcons, so flashIcons needs at least as many entries as
     * flashModes.
     */
    private var flashModeIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_x)
        showOverlayNow()
    }

   /**
    * Binds the camera to this lifecycle, registers the event listener, builds one OptionView per
    * filter option and wires the button handlers.
    */
   private fun showOverlayNow() {
        val options = getPhotoFilters()

        findViewById<CameraView>(Id.mCameraPhotoView).setLifecycleOwner(this)
        findViewById<CameraView>(Id.mCameraPhotoView).addCameraListener(CameraEventListener())

        // The scroll view's first child is the container for option views; the cast throws if the
        // scroll view or its child is missing.
        val controlPanel = findViewById<NestedScrollView>(Id.controls)?.getChildAt(0) as ViewGroup
        // Throws if getPhotoFilters returns null.
        for (i in options!!.indices) {
            val view = OptionView<Any>(this)
            view.bind(options[i] as Option<Any>, this)
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            controlPanel.addView(view, -1, -2)
        }

        findViewById<RecordMorphAnimationView>(Id.mBtnTakePhoto).setOnClickListener{
            findViewById<RecordMorphAnimationView>(Id.mBtnTakePhoto).toggleAnimation()
            val currentState = findViewById<CameraView>(Id.mCameraPhotoView)

            // Start or stop is chosen from the camera's own capture state rather than a local
            // flag, and the button animation toggles in both cases.
            if(currentState.isTakingVideo){
                findViewById<CameraView>(Id.mCameraPhotoView).stopVideo()
                countDownTimer?.cancel()
                showControls()
            }else {
                hideControls()
                // The timer and takeVideo both read the same remaining budget, so the display and
                // the recording limit start from the same value.
                startTimer()
                startRecording()
            }
        }

        findViewById<ImageView>(Id.mSwitchCamera).setOnClickListener{
            switchCamera()
        }

        findViewById<ImageView>(Id.mFlashPhoto).setOnClickListener{
            getDecorRoot()
        }

        findViewById<ImageView>(Id.saveVideo).setOnClickListener{
            mergeAndTrim()
        }

    }

    private fun showControls(){
        findViewById<ImageView>(Id.mSwitchCamera).visibility = View.VISIBLE
        findViewById<ImageView>(Id.mFlashPhoto).visibility = View.VISIBLE
        findViewById<ImageView>(Id.saveVideo).visibility = View.VISIBLE
    }

    private fun hideControls(){
        findViewById<ImageView>(Id.mSwitchCamera).visibility = View.INVISIBLE
        findViewById<ImageView>(Id.mFlashPhoto).visibility = View.INVISIBLE
        findViewById<ImageView>(Id.saveVideo).visibility = View.INVISIBLE
    }

    private fun startTimer() {
        // Each tick writes the remaining time back into maxDurationMillis, so the next segment
        // starts from what is left. For example, a 20-second first segment leaves about 40000 ms
        // for the next one.
        countDownTimer = object : CountDownTimer(maxDurationMillis, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                val dateFormat = SimpleDateFormat("mm:ss")
                // UTC keeps the duration from being shifted by the local offset, so 45000 ms
                // formats as "00:45".
                dateFormat.timeZone = TimeZone.getTimeZone("UTC")

                findViewById<TextView>(Id.txtTimer)?.text = dateFormat.format(millisUntilFinished)
                maxDurationMillis = millisUntilFinished
            }

            // Stopping at zero relies on the duration limit passed to takeVideo and on
            // onVideoRecordingEnd, not on this callback.
            override fun onFinish() {
            }

        }.start()
    }

    private fun startRecording(){
        if (findViewById<CameraView>(Id.mCameraPhotoView).mode == Mode.PICTURE) {
            showIndefiniteSnackbar("Can't record videos while in PICTURE mode.")
            return
        }
        if (findViewById<CameraView>(Id.mCameraPhotoView).isTakingPicture || findViewById<CameraView>(Id.mCameraPhotoView).isTakingVideo) return

        // The file is named by the current time in milliseconds inside filesDir. The budget never
        // exceeds 60000, so toInt cannot overflow.
        findViewById<CameraView>(Id.mCameraPhotoView).takeVideo(File(filesDir, System.currentTimeMillis().toString() + ".mp4"), maxDurationMillis.toInt())
    }

    private fun switchCamera() {
        val currentState = findViewById<CameraView>(Id.mCameraPhotoView)

        // Switching facing is refused while a picture or video is being captured.
        if (currentState.isTakingPicture || currentState.isTakingVideo) return
        currentState.toggleFacing()
    }

    fun getDecorRoot() {
        if (findViewById<CameraView>(Id.mCameraPhotoView) != null) {
            // Cycles through the modes and wraps back to 0 after the last one.
            flashModeIndex = (flashModeIndex + 1) % flashModes.size
            findViewById<ImageView>(Id.mFlashPhoto).setImageResource(flashIcons[flashModeIndex])
            // The cast throws if an entry of flashModes is not a Flash value.
            findViewById<CameraView>(Id.mCameraPhotoView).flash = flashModes[flashModeIndex] as Flash
        }
    }

    override fun <T : Any> confirmSelection(option: Option<T>, newValue: T, name: String): Boolean {
        // Applies the chosen value to the camera view and accepts every selection.
        option.set(findViewById(R.id.mCameraPhotoView), newValue)
        return true
    }

    private inner class CameraEventListener : CameraListener() {
        override fun onCameraOpened(options: CameraOptions) {
            val controlPanel = findViewById<NestedScrollView>(Id.controls)?.getChildAt(0) as ViewGroup
            var i = 0
            val count = controlPanel.childCount
            while (i < count) {
                // Every child is expected to be an OptionView added in showOverlayNow; any other
                // view type makes this cast throw.
                val view = controlPanel.getChildAt(i) as OptionView<*>
                view.loadOptions(findViewById<CameraView>(Id.mCameraPhotoView), options)
                i++
            }

            findViewById<CameraView>(Id.mCameraPhotoView)?.setPreviewFrameRate(30f)
        }

        override fun onCameraError(exception: CameraException) {
            super.onCameraError(exception)
            showIndefiniteSnackbar("Got CameraException #" + exception.reason)
        }

        override fun onVideoTaken(result: VideoResult) {
            super.onVideoTaken(result)
            // Segments without a file are skipped and are not merged.
            result.file?.let { recordedFiles.add(it) }
        }

        override fun onVideoRecordingStart() {
            super.onVideoRecordingStart()
        }

        override fun onVideoRecordingEnd() {
            super.onVideoRecordingEnd()

            // A budget of 1000 ms or less means the camera stopped at its duration limit rather
            // than by a button press. In that case the button animation and controls are restored
            // here, as the click handler would otherwise do.
            if(maxDurationMillis <= 1000){
                findViewById<RecordMorphAnimationView>(Id.mBtnTakePhoto).toggleAnimation()
                showControls()
            }
        }
    }

    // Joins all recorded segments into one file and opens it in the trimmer
    private fun mergeAndTrim() {
        val destFile = File(filesDir, "Final" + System.currentTimeMillis().toString() + ".mp4")
        try {
            val videoTracks = mutableListOf<Track>()
            val audioTracks = mutableListOf<Track>()

            for (file in recordedFiles) {
                // Tracks are sorted by their MP4 handler type; tracks whose handler is neither
                // video nor sound are dropped.
                val segmentMovie = MovieCreator.build(FileDataSourceImpl(file.path))
                segmentMovie.tracks.forEach { track ->
                    if (track.handler == "vide") {
                        videoTracks.add(track)
                    } else if (track.handler == "soun") {
                        audioTracks.add(track)
                    }
                }
            }

            val outputMovie = Movie()

            if (audioTracks.isNotEmpty()) {
                // AppendTrack joins the segments' tracks end to end in list order. With no
                // segments, neither branch runs and a movie with no tracks is written.
                outputMovie.addTrack(AppendTrack(*audioTracks.toTypedArray()))
            }

            if (videoTracks.isNotEmpty()) {
                outputMovie.addTrack(AppendTrack(*videoTracks.toTypedArray()))
            }

            val muxer = DefaultMp4Builder().build(outputMovie)

            // Mode "rw" creates the output file if it does not exist.
            val raf = RandomAccessFile(destFile, "rw")
            muxer.writeContainer(raf.channel)
            raf.channel.close()
            // The segment list is cleared only after the output is written, so the next recording
            // session starts empty with the full time budget.
            recordedFiles.clear()
            maxDurationMillis = 60000L

            val intent = Intent(this, TrimmerActivity::class.java)
            intent.putExtra(ImageProcessor2.videoUriExtra, Uri.fromFile(destFile))
            startActivity(intent)

        } catch (e: IOException) {
            // On failure the list and budget are reset and no trimmer is opened; the segment files
            // themselves are not deleted here.
            recordedFiles.clear()
            maxDurationMillis = 60000L
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A capture still in progress is stopped before the camera is closed.
        if (findViewById<CameraView>(Id.mCameraPhotoView).isTakingVideo) {
            findViewById<CameraView>(Id.mCameraPhotoView)?.stopVideo()
        }
        findViewById<CameraView>(Id.mCameraPhotoView).close()
    }
}
