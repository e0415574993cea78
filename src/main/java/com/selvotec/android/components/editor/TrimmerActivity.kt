/*
 * Lets the user keep a span of a recorded video and passes the cut file on as a video post.
 * onCreate reads the length in seconds and makes it the maximum of both sliders, with the end
 * slider starting at the full length. One listener serves both sliders: it keeps start below end,
 * refreshes the label and the Next button, and replays from the start when a slider is let go.
 * trimAndContinue moves the bounds to key frames, turns times into sample indices and crops every
 * track to them.
 */
package com.selvotec.android.components.editor

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.Track
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack
import com.selvotec.android.Activity.Post.CreatePostFragment
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.ImageProcesing.ImageProcessor2
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Trims the recorded video: two sliders pick the start and the end (in whole seconds), the
 * preview plays from the start, and Next cuts the mp4 between them (video cut at key frames),
 * stores it as "finalImage" and opens the post composer for a video post.
 */
class TrimmerActivity : BaseActivity() {

    private lateinit var videoUri: Uri
    private var durationSeconds = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trimmer)
        setupToolbar()
        supportActionBar?.setTitle(R.string.widgets_trim_video)
        // The launching intent must carry the video URI under ImageProcessor2.videoUriExtra;
        // without it this line throws.
        videoUri = intent.getParcelableExtra(ImageProcessor2.videoUriExtra)!!

        // A length of 0, which comes back when the file can't be read, leaves both sliders at 0,
        // so showRange keeps Next disabled.
        durationSeconds = readDurationSeconds()
        val startBar = findViewById<SeekBar>(R.id.seekTrimStart)
        val endBar = findViewById<SeekBar>(R.id.seekTrimEnd)
        startBar.max = durationSeconds
        endBar.max = durationSeconds
        endBar.progress = durationSeconds
        val listener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // the start stays before the end
                if (seekBar == startBar && progress >= endBar.progress) startBar.progress = maxOf(0, endBar.progress - 1)
                if (seekBar == endBar && progress <= startBar.progress) endBar.progress = minOf(durationSeconds, startBar.progress + 1)
                showRange()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                playFromStart()
            }
        }
        startBar.setOnSeekBarChangeListener(listener)
        endBar.setOnSeekBarChangeListener(listener)
        showRange()

        findViewById<VideoView>(R.id.trimVideoView).setVideoURI(videoUri)
        playFromStart()

        findViewById<Button>(R.id.btnTrimNext).setOnClickListener {
            trimAndContinue(startBar.progress, endBar.progress)
        }
    }

    private fun readDurationSeconds(): Int {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(videoUri.path)
            ((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000).toInt()
        } catch (e: RuntimeException) {
            0
        } finally {
            retriever.release()
        }
    }

    private fun showRange() {
        val start = findViewById<SeekBar>(R.id.seekTrimStart).progress
        val end = findViewById<SeekBar>(R.id.seekTrimEnd).progress
        findViewById<TextView>(R.id.txtTrimRange).text = String.format(Locale.US, "%s – %s", clock(start), clock(end))
        findViewById<View>(R.id.btnTrimNext).isEnabled = end > start
    }

    /**
     * Example: 75 seconds shows as 01:15.
     */
    private fun clock(seconds: Int) = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)

    private fun playFromStart() {
        val video = findViewById<VideoView>(R.id.trimVideoView)
        video.seekTo(findViewById<SeekBar>(R.id.seekTrimStart).progress * 1000)
        video.start()
    }

    private fun trimAndContinue(startSeconds: Int, endSeconds: Int) {
        val out = File(filesDir, "Trim" + System.currentTimeMillis() + ".mp4")
        try {
            val movie = MovieCreator.build(videoUri.path!!)
            val tracks = movie.tracks
            var start = startSeconds.toDouble()
            var end = endSeconds.toDouble()
            // the video can only be cut at key frames: move both ends to the nearest ones
            tracks.firstOrNull { it.syncSamples != null && it.syncSamples.isNotEmpty() }?.let {
                // Start moves back and end moves forward, so the kept span covers at least the
                // seconds chosen. Every track is then cut at these same times.
                start = nearestSyncTime(it, start, false)
                end = nearestSyncTime(it, end, true)
            }
            val trimmed = Movie()
            for (track in tracks) {
                trimmed.addTrack(CroppedTrack(track, sampleAt(track, start), sampleAt(track, end)))
            }
            FileOutputStream(out).use { DefaultMp4Builder().build(trimmed).writeContainer(it.channel) }
        } catch (e: IOException) {
            showSnackbar(e.message ?: getString(R.string.widgets_video_empty), 3000)
            return
        }
        AppPreferences.setEncryptedString(this, "finalImage", Uri.fromFile(out).toString())
        startActivity(
            Intent(this, CreatePostFragment::class.java)
                .putExtra("type", CreatePostFragment.PostType.VIDEO.value)
                .putExtra("MimeType", CreatePostFragment.PostType.VIDEO.name)
        )
    }

    /** The time, in seconds, of the key frame at or before (or, when [after], at or after) [time]. */
    private fun nearestSyncTime(track: Track, time: Double, after: Boolean): Double {
        val timescale = track.trackMetaData.timescale
        // in the track's own time units, so that sums of sample durations stay exact
        val target = Math.round(time * timescale)
        val durations = track.sampleDurations
        val sync = track.syncSamples.toSet()
        var current = 0L
        // If no key frame lies at or after the target, the end becomes the track's full duration.
        var best = if (after) track.duration else 0L
        for (i in durations.indices) {
            // sync sample numbers start at 1
            if (sync.contains(i + 1L)) {
                // Example: timescale 1000, samples of 500 units, key frames at samples 1 and 5
                // (times 0 and 2000). For 1.2 s the target is 1200. Going back gives 0.0 s; going
                // forward returns 2.0 s.
                if (!after && current <= target) best = current
                if (after && current >= target) return current.toDouble() / timescale
            }
            current += durations[i]
        }
        return best.toDouble() / timescale
    }

    /** The index of the sample playing at [time] seconds. */
    private fun sampleAt(track: Track, time: Double): Long {
        val timescale = track.trackMetaData.timescale
        val target = Math.round(time * timescale)
        var current = 0L
        val durations = track.sampleDurations
        for (i in durations.indices) {
            // Returns the first sample that starts at or after the time. With 500-unit samples, a
            // target of 1200 gives index 3, which starts at 1500.
            if (current >= target) return i.toLong()
            current += durations[i]
        }
        // A time past the last sample gives the sample count, so the crop runs to the track's end.
        return durations.size.toLong()
    }
}
