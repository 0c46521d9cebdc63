/*
 * Plays a local video, or every video in a folder as one playlist, in a full-screen ExoPlayer view
 * with drag gestures for brightness and volume. onCreate reads the file path and the optional
 * folder path from the intent. It wires the controller, lock and rotation buttons and reads the
 * file's pixel size for the aspect-ratio cycle, then calls loadData. loadData builds the player at
 * once and fills a concatenated source on a worker thread before preparing it on the main thread.
 * onTouch turns vertical drags into brightness or volume steps through one shared counter, and
 * turns taps into showing or hiding the controls. Menu actions first re-read the path of the
 * current playlist item, so delete, share, edit and info act on the video on screen.
 */
package brivefen.com.gallery.videoplaylist

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.ixvenix.ApplicationBootstrap
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.brivefen.commons.dialogs.InfoData
import com.brivefen.commons.dialogs.InfoDialog
import com.brivefen.commons.dialogs.OkCancelDialog
import com.brivefen.commons.extentions.openIntent
import com.brivefen.commons.extentions.shareIntent
import com.brivefen.commons.extentions.sizeInString

import java.io.File

import brivefen.com.gallery.R
import brivefen.com.gallery.database.FolderDetails
import brivefen.com.gallery.utils.AppConstants
import brivefen.com.gallery.utils.AppLogger
import brivefen.com.gallery.utils.AppSharedPreference
import unnamed.NewImageLoder

class VideoPlayActivity : AppCompatActivity(), View.OnTouchListener {

    private var mp4VideoUri =
        Uri.parse("https://html5demos.com/assets/dizzy.mp4")
    lateinit var simpleExoPlayer: SimpleExoPlayer
    lateinit var controlView: PlayerControlView
    /**
     * Set by the first move event of a drag and cleared on ACTION_UP, so the brightness or volume
     * side is chosen once per drag.
     */
    private var ProgressViewAdded = false
    /**
     * True while a drag controls volume, false while it controls brightness.
     */
    private var isProgress = false
    private lateinit var mProgressBar: ProgressBar
    private var oldX = 0f
    private var oldY = 0f
    private lateinit var mProgressImg: TextView
    /**
     * Shared drag counter, moved by one per move event. It starts at ten times the current volume
     * for volume drags and at 60 for brightness drags.
     */
    private var progressChange = 0
    private lateinit var audio: AudioManager
    private lateinit var permissionsGrantee: ArrayList<String>
    lateinit var exoPlay: View
    private lateinit var parent: RelativeLayout
    internal var path = ""
    internal var folderPath=""
    private var isLock = false
    private lateinit var progressView: View
    private lateinit var imgLock: TextView
    private lateinit var imgLockIndepedent: TextView
    /**
     * Tells ACTION_UP whether the gesture was a drag, which removes the progress overlay, or a
     * tap, which toggles the controls.
     */
    private var showingProgress = false
    private lateinit var toolbar: Toolbar
    /**
     * Position in the five-step resize cycle. 0 means no step has been applied since the last
     * wrap.
     */
    private var resizeStep = 0


    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_play)


        // The layout flags let content sit under the system bars without hiding them; hideSystemUI
        // later adds the hiding flags.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        val simpleExoPlayerView = findViewById<PlayerView>(R.id.player_view)
        simpleExoPlayerView.requestFocus()

        controlView = simpleExoPlayerView.findViewById(R.id.exo_controller)
        exoPlay = controlView.findViewById(R.id.exo_play)
        val mFullScreenIcon = controlView.findViewById<TextView>(R.id.exo_fullscreen_icon)
        val layout = findViewById<AspectRatioFrameLayout>(R.id.exo_content_frame)
        val imgScreenRotation = findViewById<TextView>(R.id.img_screen_rotation)
        toolbar = findViewById(R.id.my_toolbar)
        imgLock = controlView.findViewById(R.id.lock)
        parent = findViewById(R.id.parent)
        imgLockIndepedent = findViewById(R.id.img_lock_independent)
        audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        permissionsGrantee = ArrayList()

        val inflater = LayoutInflater.from(this)
        progressView = inflater.inflate(R.layout.progress, parent, false)
        mProgressBar = progressView.findViewById(R.id.vertical_progressbar)
        mProgressImg = progressView.findViewById(R.id.img_progress)

        AppConstants.setFontStyle(imgScreenRotation, ApplicationBootstrap.context.getString(R.string.f_screen_rotation))
        AppConstants.setFontStyle(mFullScreenIcon, ApplicationBootstrap.context.getString(R.string.f_full_screen))
        AppConstants.setFontStyle(imgLock, ApplicationBootstrap.context.getString(R.string.f_unlock))
        AppConstants.setFontStyle(imgLockIndepedent, ApplicationBootstrap.context.getString(R.string.f_lock))


        // This path feeds the toolbar title, the metadata read below and the initial source when
        // no folder is given.
        path = intent.getStringExtra("filePath")
        mp4VideoUri = Uri.parse(path)
        // Without the folder extra, folderPath stays empty and loadData plays this single file
        // only.
        if (intent.getStringExtra("folderPath")!=null){
            folderPath = intent.getStringExtra("folderPath")
        }

        toolbar.title = File(path).name

        setSupportActionBar(toolbar)


        simpleExoPlayerView.setOnTouchListener(this)

        // The toolbar and the rotation button follow the controller's visibility, so they appear
        // and disappear with it.
        controlView.addVisibilityListener { i ->
            if (i == View.VISIBLE) {
                toolbar.visibility = View.VISIBLE
                imgScreenRotation.visibility = View.VISIBLE
            } else {
                toolbar.visibility = View.GONE
                imgScreenRotation.visibility = View.GONE
            }
        }

        imgScreenRotation.setOnClickListener {
            screenRoation()
        }

        // Locking hides the controller and shows only the separate lock icon; while locked, taps
        // in onTouch just toggle that icon, but drags still change brightness and volume.
        imgLock.setOnClickListener {
            isLock = true
            controlView.hide()
            imgLockIndepedent.visibility = View.VISIBLE
        }
        imgLockIndepedent.setOnClickListener {
            isLock = false
            controlView.show()
            imgLockIndepedent.visibility = View.GONE
        }


        // The size is read once from the opening file and is used by resize steps 2 and 5 even
        // after the playlist moves on.
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(path)
        val height = retriever.extractMetadata(
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
        ).toInt()
        val width = retriever.extractMetadata(
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
        ).toInt()

        retriever.release()


        // Each tap switches to the next resize mode / aspect ratio
        mFullScreenIcon.setOnClickListener {
            // The sixth tap only resets the counter to 0 through the else branch and changes
            // nothing on screen; the seventh tap starts again at fill.
            resizeStep++
            when (resizeStep) {
                1 -> simpleExoPlayerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                2 -> {
                    // For a file 1080 high and 1920 wide this sets a ratio of 0.5625.
                    layout.setAspectRatio(height.toFloat() / width.toFloat())
                    simpleExoPlayerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
                3 -> {
                    simpleExoPlayerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    // Step 4 only changes the ratio and keeps the FIT mode set here.
                    layout.setAspectRatio(16f / 9f)
                }
                4 -> {
                    layout.setAspectRatio(4f / 3f)
                }
                5 -> {
                    layout.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
                    layout.setAspectRatio(height.toFloat() / width.toFloat())
                }
                else -> resizeStep = 0
            }
        }

        // loadData assigns simpleExoPlayer synchronously, which must happen before the listener is
        // added below; otherwise the lateinit access would throw.
        loadData(simpleExoPlayerView)

        val videoListener = object : VideoListener {
            // Only logs the pixel ratio; it does not change the layout.
            override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
                AppLogger.deBug("Test==", "pixelWidthHeightRatio == $pixelWidthHeightRatio")
            }

            override fun onRenderedFirstFrame() {}
        }

        simpleExoPlayer.addVideoListener(videoListener)
    }

    private fun loadData(simpleExoPlayerView: PlayerView) {
        val bandwidthMeter = DefaultBandwidthMeter()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        // The player is created on the main thread, so every later player call must also run
        // there, which is why the worker thread below posts back.
        simpleExoPlayer = SimpleExoPlayer.Builder(this@VideoPlayActivity).setTrackSelector(trackSelector).build()
        simpleExoPlayerView.player = simpleExoPlayer
        val dataSourceFactory =
            DefaultDataSourceFactory(this, Util.getUserAgent(this, "yourApplicationName"), bandwidthMeter)
        val extractorsFactory = DefaultExtractorsFactory()
        val mSource = ConcatenatingMediaSource()

        // The database query and the building of the sources run off the main thread; only
        // prepare, seek and the UI changes are posted back through runOnUiThread.
        Thread {
            if (folderPath!="") {
                // This queries with the same folder extra that set folderPath, limited to video
                // entries.
                val folderDetailsList =
                    ApplicationBootstrap.galleryDB.folderDetailsDao().getMediaFromPath(intent.getStringExtra("folderPath"), AppConstants.TYPE_VIDEOS) as ArrayList<FolderDetails>
                NewImageLoder.getSortedImages(folderDetailsList, AppSharedPreference.fetchIntPreference("st", 4))

                var mediaSource: MediaSource
                for (folderDetails in folderDetailsList) {
                    mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                        .createMediaSource(Uri.parse(folderDetails.path))
                    // Items keep the list screen's sort, and the position extra indexes into that
                    // order.
                    mSource.addMediaSource(mediaSource)
                }
            }else{
                // Single-file mode: the concatenated source holds exactly one item, so the
                // position extra should be 0, which is its default.
                val mediaSource =
                    ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                        .createMediaSource(Uri.parse(path))
                mSource.addMediaSource(mediaSource)
            }

            runOnUiThread {
                // The position extra selects the playlist window. C.TIME_UNSET starts that window
                // at its default position rather than at a fixed time.
                val index = intent.getIntExtra("position", 0)
                simpleExoPlayer.prepare(mSource)
                exoPlay.callOnClick()
                simpleExoPlayer.seekTo(index, C.TIME_UNSET)
                simpleExoPlayer.playWhenReady = true
                controlView.hide()
                hideSystemUI()
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player built in loadData.
        simpleExoPlayer.release()
    }

    fun screenRoation() {

        // Any requested orientation other than landscape, including the unset default, switches to
        // landscape, so the first tap always goes landscape.
        requestedOrientation = if ((requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private fun showVolume() {
        // The same LayoutParams object is shared by both overlays, so each side removes the other
        // side's align rule before the view is added.
        val params = progressView.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.setMargins(35, 35, 35, 35)
        // The overlay is removed on ACTION_UP, which must happen before the next drag adds it
        // again, because addView rejects a child that already has a parent.
        parent.addView(progressView, params)
        AppConstants.setFontStyle(mProgressImg, getString(R.string.f_volume_high))
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private fun showBrightness() {
        val params = progressView.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
        params.setMargins(35, 35, 35, 35)
        parent.addView(progressView, params)
        // Resets the bar's maximum to 100, since getCurentVolume may have rescaled it for volume.
        mProgressBar.max = 100
        AppConstants.setFontStyle(mProgressImg, getString(R.string.f_bright_high))
    }

    private fun getCurentVolume() {
        val curretnVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Volume is scaled by 10, so one volume step takes ten move events. With a maximum of 15
        // and a current level of 7, the bar max is 150 and the counter starts at 70.
        mProgressBar.max = maxVolume * 10
        val i = curretnVolume * 10
        mProgressBar.progress = i
        progressChange = i


    }

    private fun setVolume(progress: Int) {
        // FLAG_PLAY_SOUND plays the system feedback tone at each change. A level of 0 switches the
        // icon to the low-volume glyph.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND)
        AppLogger.deBug("Test==", "progress ==  $progress")
        if (progress > 0) {
            AppConstants.setFontStyle(mProgressImg, getString(R.string.f_volume_high))
        } else {
            AppConstants.setFontStyle(mProgressImg, getString(R.string.f_volume_low))
        }
    }

    /**
     * The custom getter runs on every read, so reading this property at the start of a brightness
     * drag always resets the bar, the counter and the window brightness to 60.
     */
    private val currentBrightness: Unit
        get() = mProgressBar.setProgress(60).also {
            progressChange = 60
            setBrightness(60f)
        }


    private fun setBrightness(progress: Float) {
        AppLogger.deBug("Test===", "newBrightnessValue == $progress")
        val lp = window.attributes
        // Window brightness takes a fraction between 0 and 1, so a counter of 60 becomes 0.6.
        lp.screenBrightness = progress / 100
        window.attributes = lp
    }

    // Dragging on the left side changes brightness, on the right side volume
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {

        val x = event!!.x
        val y = event.y


        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                AppLogger.deBug("MainActivity", "MotionEvent.ACTION_DOWN")
            }
            MotionEvent.ACTION_MOVE -> {
                // Any move event marks the gesture as a drag, so the following ACTION_UP will not
                // count it as a tap.
                showingProgress = true
                if (!ProgressViewAdded) {
                    ProgressViewAdded = true
                    // The first move event picks the mode by comparing its x position in pixels
                    // against 500.
                    if (x < 500) {
                        isProgress = false
                        currentBrightness
                        showBrightness()
                    } else {
                        isProgress = true
                        getCurentVolume()
                        showVolume()
                    }
                }
                // The counter changes by one per move event, whatever the distance moved. Moving
                // up (a smaller y) raises it and moving down lowers it.
                if (oldY > y) {
                    progressChange++
                } else if (oldY < y) {
                    progressChange--
                }
                if (isProgress) {
                    // Volume changes only when the counter hits a multiple of 10. From 70, the
                    // events at 71 to 79 do nothing and 80 sets level 8; levels above 15 are
                    // skipped.
                    if (progressChange % 10 == 0) {
                        val i = progressChange / 10
                        if (i <= 15) {
                            mProgressBar.progress = progressChange
                            setVolume(i)
                        }
                    }
                } else {
                    AppLogger.deBug("Test===", "progressChange == $progressChange")
                    // A counter of 50 sets brightness to 0.5; values above 100 are ignored.
                    if (progressChange % 10 == 0 && progressChange > 0) {
                        val progress = progressChange.toFloat()
                        if (progress > 0 && progress <= 100) {
                            mProgressBar.progress = progress.toInt()
                            setBrightness(progress)
                            AppConstants.setFontStyle(mProgressImg, getString(R.string.f_bright_high))
                        }
                    }
                    // Counts from 1 to 9 dim the screen to 0.02 and empty the bar; at 0 or below
                    // the brightness is left unchanged.
                    if (progressChange in 1..9) {
                        mProgressBar.progress = 0
                        setBrightness(2f)
                        AppConstants.setFontStyle(mProgressImg, getString(R.string.f_bright_low))
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                AppLogger.deBug("MainActivity", "MotionEvent.ACTION_UP")
                // Clearing this lets the next drag choose its side again.
                ProgressViewAdded = false
                if (!showingProgress) {

                    if (!isLock) {
                        // When the controller is hidden, a tap brings back the controls, the lock
                        // button, the toolbar and the bars; when it is shown, a tap hides all of
                        // them and goes immersive.
                        if (controlView.visibility == View.GONE) {
                            controlView.show()
                            imgLock.visibility = View.VISIBLE
                            toolbar.visibility = View.VISIBLE
                            showSystemUI()
                        } else {
                            hideSystemUI()
                            controlView.hide()
                            imgLock.visibility = View.GONE
                            toolbar.visibility = View.GONE
                        }
                    } else {
                        if (imgLockIndepedent.visibility==View.VISIBLE){
                            imgLockIndepedent.visibility = View.GONE
                        }else{
                            imgLockIndepedent.visibility = View.VISIBLE
                        }
                    }

                } else {
                    showingProgress = false
                    parent.removeView(progressView)
                }
            }

        }
        // Storing the position on every event, ACTION_DOWN included, means the first move event
        // compares against the touch-down point.
        oldX = x
        oldY = y
        // Returning true consumes every event, so the player view's own touch handling does not
        // run and the controller is toggled only by the code above.
        return true
    }


    internal fun hideSystemUI() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LOW_PROFILE
    }


    private fun showSystemUI() {
        // Keeping the layout flags keeps the content laid out under the bars, so it does not jump
        // when they reappear.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.videoplay, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The actions below work on the video on screen, which the folder's playlist may have moved to.
        simpleExoPlayer.currentMediaItem?.let { path = it.playbackProperties!!.uri.toString() }

        // Each item falls through to the superclass call after its action.
        when (item!!.itemId) {
            android.R.id.home -> finish()
            R.id.menuDelete -> deleteFile()
            R.id.menuShare -> shareIntent(this, path, this.packageName)
            R.id.menuEdit -> openIntent(this, File(path), this.packageName)
            R.id.menuInfo -> showProperties()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun deleteFile() {

        val deleteMessageString =
            this@VideoPlayActivity.getString(R.string.deleteMessage, File(path).name)
        // Only the positive button deletes. The file is removed first, the database row is
        // removed on a worker thread, and the activity closes without waiting for it.
        OkCancelDialog(this@VideoPlayActivity, deleteMessageString, "hg") { which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                File(path).delete()
                Thread(Runnable {
                    ApplicationBootstrap.galleryDB.folderDetailsDao().deleteMediaFromPath(path)
                }).start()
                finish()
            }
        }
    }

    private fun showProperties() {

        // Every field in the dialog is read from the file at path, which the menu handler has just
        // set to the current playlist item.
        val file = File(path)
        val infoDataArrayList = ArrayList<InfoData>()

        infoDataArrayList.add(InfoData(getString(R.string.name), file.name))
        infoDataArrayList.add(InfoData(getString(R.string.path), file.path))
        infoDataArrayList.add(InfoData(getString(R.string.size), file.sizeInString()))

        // The last-modified time in milliseconds is turned into display text by
        // AppConstants.getMyPrettyDate.
        infoDataArrayList.add(InfoData(getString(R.string.lastmodified), AppConstants.getMyPrettyDate(file.lastModified())))

        InfoDialog(this@VideoPlayActivity, infoDataArrayList, "Media Info")
    }
}
