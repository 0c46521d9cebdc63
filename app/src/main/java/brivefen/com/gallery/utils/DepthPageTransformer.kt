package brivefen.com.gallery.utils

import android.view.View

import androidx.viewpager.widget.ViewPager

class DepthPageTransformer : ViewPager.PageTransformer {


    companion object {
        private var MIN_SCALE = 0.75f
    }


    /**
     * position is the page's offset from the centre: 0 is centred, -1 is one page to the left, 1
     * is one page to the right.
     */
    override fun transformPage(view: View, position: Float) {
        val pageWidth = view.width

        when {
            position < -1 -> { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.alpha = 0f
            }
            position <= 0 -> { // [-1,0]
                // Use the default slide transition when moving to the left page

                view.alpha = 1f
                view.translationX = 0f
                view.scaleX = 1f
                view.scaleY = 1f
            }
            // Example: at 0.5 the page is at half alpha and scale 0.875, pinned in place while the
            // next page slides over it.
            position <= 1 -> { // (0,1]

                // Fade the page out.
                view.alpha = 1 - position

                // Counteract the default slide transition
                view.translationX = pageWidth * -position

                // Scale the page down (between MIN_SCALE and 1)
                val scaleFactor = (MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position)))

                view.scaleX = scaleFactor
                view.scaleY = scaleFactor

            }
            else -> { // (1,+Infinity]
                // This page is way off screen to the right.
                view.alpha = 0f
            }
        }
    }


}
