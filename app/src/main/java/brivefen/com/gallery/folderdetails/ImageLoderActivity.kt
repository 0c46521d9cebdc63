package brivefen.com.gallery.folderdetails

import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import brivefen.com.gallery.R

class ImageLoderActivity :
    AppCompatActivity() {
    /**
     * Bundle key for currentPosition, kept across activity recreation.
     */
    private val KEY_CURRENT_POSITION = "com.google.samples.gridtopager.key.currentPosition"

    var currentPosition = 0
    var isFullscreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_loder)

        // On recreation the saved position is restored; the toolbar and its title are set up on
        // every creation.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION, 0)
        }

        val intent = getIntent();
        var folderName = intent.getStringExtra("fn")
        var folderPath = intent.getStringExtra("fp")


        val toolbar = findViewById<Toolbar>(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        val ab = supportActionBar
        // The "fn" extra becomes the action bar title.
        ab!!.setTitle(folderName)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CURRENT_POSITION, currentPosition)
    }

    /**
     * Toggles between immersive and normal mode based on isFullscreen.
     */
    fun showFullScren() {

        if (isFullscreen) {
            showSystemUI()
        } else {
            hideSystemUI()

        }
    }

    // This snippet hides the system bars.
    private fun hideSystemUI() {
        // The flag is set first, so the next toggle takes the opposite branch.
        isFullscreen = true
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        or View.SYSTEM_UI_FLAG_IMMERSIVE
                )

        // Moves the toolbar up by its bottom edge so it leaves the screen completely. For example,
        // a bottom of 168 px gives translationY -168.
        findViewById<Toolbar>(R.id.my_toolbar).animate()
            .translationY(-findViewById<Toolbar>(R.id.my_toolbar).bottom.toFloat())
            .setInterpolator(AccelerateInterpolator()).start()

    }

    // This snippet shows the system bars. It does this by removing all the flags
    // except for the ones that make the content appear under the system bars.
    private fun showSystemUI() {
        isFullscreen = false
        // Keeps the layout flags so content stays put while the bars come back.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        findViewById<Toolbar>(R.id.my_toolbar).animate().translationY(0F)
            .setInterpolator(DecelerateInterpolator()).start()
    }
}
