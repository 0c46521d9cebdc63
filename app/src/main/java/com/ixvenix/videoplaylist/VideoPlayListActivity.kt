/*
 * Shows the videos of the folder given by the "folderPath" extra, titled with "folderName", and
 * closes when the up button is pressed. onCreate loads the folder's videos from the database on a
 * background thread, then builds a VideoListAdapter on the UI thread and hands it to
 * changeViewType. changeViewType applies the span setting from preferences, calls getSortedImages
 * on folderList, and attaches the adapter.
 */
package com.ixvenix.videoplaylist

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.ixvenix.ApplicationBootstrap
import com.brivefen.commons.views.MyGridLayoutManager

import kotlinx.android.synthetic.main.activity_video_play_list.*

import brivefen.com.gallery.R
import brivefen.com.gallery.database.FolderDetails
import brivefen.com.gallery.utils.AppSharedPreference
import brivefen.com.gallery.utils.AppConstants

import unnamed.NewImageLoder

class VideoPlayListActivity : AppCompatActivity() {

   /**
    * Assigned on the background thread. changeViewType reads it, so it must run only after that
    * assignment, which the runOnUiThread block ensures.
    */
   lateinit var folderList:ArrayList<FolderDetails>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_play_list)
        setSupportActionBar(my_toolbar)
        supportActionBar!!.title = intent.getStringExtra("folderName")
        // Both setup methods cast this MyGridLayoutManager and only adjust it in place.
        rcv_list.layoutManager = MyGridLayoutManager(this, AppConstants.GRID_SPIN_COUNT)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        Thread{
            val galleryDao = ApplicationBootstrap.galleryDB.folderDetailsDao()
            val folder = intent.getStringExtra("folderPath")
            folderList = galleryDao.getMediaFromPath(folder, AppConstants.TYPE_VIDEOS) as ArrayList<FolderDetails>
            runOnUiThread {
                // The adapter keeps this same folderList object, so it shows whatever that list
                // holds when items are bound.
                val videoListAdapter = VideoListAdapter(this, folderList, this)
               changeViewType(videoListAdapter)
            }
        }.start()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

     fun changeViewType(adapter: VideoListAdapter) {
        val viewType = AppSharedPreference.fetchIntPreference("vt", 0)
        if (viewType == 0) {
            setupGridLayoutManager()
        } else {
            setupListLayoutManager()
        }
        // Detaching the adapter and attaching it again makes the RecyclerView rebind its items
        // after getSortedImages has run.
        rcv_list.adapter = null
        NewImageLoder.getSortedImages(
                folderList,
            AppSharedPreference.fetchIntPreference( "st", 4)
        )
        rcv_list.adapter = adapter
    }

    private fun setupGridLayoutManager() {
        val layoutManager = rcv_list.layoutManager as MyGridLayoutManager
        val spanCount = AppSharedPreference.fetchIntPreference( "gs", AppConstants.GRID_SPIN_COUNT)
        layoutManager.setSpanCount(spanCount)
    }

    private fun setupListLayoutManager() {
        (rcv_list.layoutManager as MyGridLayoutManager).apply {
            // A single span gives one item per row, which suits the row layout the adapter uses
            // when "vt" is nonzero.
            spanCount = 1
            orientation = RecyclerView.VERTICAL
        }
    }
}
