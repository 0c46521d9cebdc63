/*
 * Binds folder entries to RecyclerView rows in one of two layouts chosen by the "vt" preference. A
 * value of 0 gives a grid tile with a thumbnail and a name(count) label; any other value gives a
 * list row that also shows the folder path. Thumbnails come from each folder's tmbPath through
 * Glide, and tapping a row opens VideoPlayListActivity for that folder. The adapter keeps a
 * reference to the list it receives, so later changes show after a notify or rebind.
 */
package brivefen.com.gallery.videos

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixvenix.videoplaylist.VideoPlayListActivity
import com.brivefen.commons.views.MySquareImageView

import brivefen.com.gallery.MainActivity
import brivefen.com.gallery.R
import brivefen.com.gallery.database.Folders
import brivefen.com.gallery.utils.AppSharedPreference

class VideoAdapter(var list: ArrayList<Folders>, var context: MainActivity) :
    RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {
    /**
     * Read once at construction, so changing the preference needs a new adapter, as
     * VideoFragment.changeViewType builds one.
     */
    private val viewType: Int = AppSharedPreference.fetchIntPreference("vt", 0)

    /**
     * The framework's viewType is ignored; every row of one adapter uses the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        return if (this.viewType == 0) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.video_folder_row, parent, false)
            VideoViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.folder_row_list, parent, false)
            return VideoViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        if (viewType == 0) {
            // Loads a thumbnail at 10% size first and center-crops it into the square view; the
            // launcher icon is shown if loading fails.
            val requestOptions =
                Glide.with(context).load(list[position].tmbPath).thumbnail(.1f)
                    .centerCrop().error(R.mipmap.ic_launcher)
            requestOptions.into(holder.itemView.findViewById<MySquareImageView>(R.id.videoFolder))
            // The label is the name with the count in brackets; for example, folderName Camera and
            // count 12 give Camera(12).
            holder.itemView.findViewById<TextView>(R.id.txtFolderName).text =
                list[position].folderName + "(" + list[position].count + ")"
        } else {
            holder.itemView.findViewById<TextView>(R.id.folderName).text =
                list[position].folderName+"("+list[position].count+")"
            holder.itemView.findViewById<TextView>(R.id.folderPath).text = list[position].path
            // Same request as the grid branch, plus a cross-fade when the image arrives.
            val requestOptions = Glide.with(context).load(list[position].tmbPath).thumbnail(.1f).centerCrop()
                    .error(R.mipmap.ic_launcher).transition(
                        DrawableTransitionOptions.withCrossFade()
                    )
            requestOptions.into(holder.itemView.findViewById<MySquareImageView>(R.id.img))
        }
        // The listener reads the row at the position passed to this bind call.
        holder.itemView.setOnClickListener {
            // The playlist screen gets the folder's name and path as the folderName and folderPath
            // extras.
            val intent = Intent(context, VideoPlayListActivity::class.java)
            intent.putExtra("folderName", list[position].folderName)
            intent.putExtra("folderPath", list[position].path)
            context.startActivity(intent)
        }
    }

    /**
     * Holds no view references, so onBindViewHolder looks up each child view by ID on every bind.
     */
    inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
