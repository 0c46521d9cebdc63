/*
 * Binds a list of FolderDetails video entries to a RecyclerView, using either a grid cell or a
 * list row layout depending on the "vt" preference. onCreateViewHolder inflates the layout that
 * preference selects, and onBindViewHolder fills that layout's views, loading each thumbnail from
 * the entry's path with Glide. Tapping an item opens VideoPlayActivity for that entry.
 */
package com.ixvenix.videoplaylist

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.brivefen.commons.helper.secToMinSec
import com.brivefen.commons.views.MySquareImageView

import brivefen.com.gallery.R
import brivefen.com.gallery.database.FolderDetails
import brivefen.com.gallery.utils.AppSharedPreference
import brivefen.com.gallery.videoplaylist.VideoPlayActivity
import brivefen.com.gallery.videos.VideoLoader

class VideoListAdapter(private val context: Context,
                       private val list: ArrayList<FolderDetails>,
                       private val videoPlayListActivity: VideoPlayListActivity) : RecyclerView.Adapter<VideoListAdapter.VideoListViewHolder>() {

    // 0 = grid layout, otherwise list layout
    private val viewTypeNew: Int = AppSharedPreference.fetchIntPreference("vt", 0)

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Views are found by id on every bind. The grid branch sets only the thumbnail and duration,
     * while the list branch also sets the name and formatted size, which are only in the row
     * layout.
     */
    override fun onBindViewHolder(holder: VideoListViewHolder, position: Int) {
        if (viewTypeNew == 0) {
            val builder = Glide.with(context)
                    .load(list[position].path)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
            builder.into(holder.itemView.findViewById<MySquareImageView>(R.id.videoFile))

            holder.itemView.findViewById<TextView>(R.id.txtDuration).text = secToMinSec(list[position].videoDuration)
        } else {
            holder.itemView.findViewById<TextView>(R.id.txtFolderName).text = list[position].name

            holder.itemView.findViewById<TextView>(R.id.txtDurationList).text = secToMinSec(
                    list[position].videoDuration
            )

            holder.itemView.findViewById<TextView>(R.id.size).text = VideoLoader.fileSize(list[position].size)

            val builder = Glide.with(context)
                    .load(list[position].path)

                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
            builder.into(holder.itemView.findViewById<ImageView>(R.id.imgFolderRow))
        }
        // The entry's path, its parentPath and its adapter index are passed as extras for
        // VideoPlayActivity to use.
        holder.itemView.setOnClickListener {
            context.startActivity(Intent(context, VideoPlayActivity::class.java).apply {
                putExtra("filePath", list[position].path)
                putExtra("folderPath", list[position].parentPath)
                putExtra("position", position)
            })

        }


    }

    /**
     * The viewType argument is ignored, so every holder this adapter creates uses the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoListViewHolder {
        return if (viewTypeNew == 0)
            VideoListViewHolder(LayoutInflater.from(context).inflate(R.layout.grid_view_video, parent, false))
        else
            VideoListViewHolder(LayoutInflater.from(context).inflate(R.layout.video_list_row, parent, false))
    }

    /**
     * Holds only the item view; all lookups happen in onBindViewHolder.
     */
    inner class VideoListViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
