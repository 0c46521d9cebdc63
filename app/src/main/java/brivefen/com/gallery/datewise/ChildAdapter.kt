package brivefen.com.gallery.datewise

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.image_row.view.*

import brivefen.com.gallery.R
import brivefen.com.gallery.utils.ImageDetailsPojo

/**
 * Binds each thumbnail to the image_row layout; row count always equals the list size.
 */
class ChildAdapter(var list: List<ImageDetailsPojo>, var context: Context) : RecyclerView.Adapter<ChildAdapter.FolderDetialsHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderDetialsHolder {
        return FolderDetialsHolder(LayoutInflater.from(parent.context).inflate(R.layout.image_row, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: FolderDetialsHolder, position: Int) {
        // A preview at a tenth of full size appears first, and the launcher icon is shown if
        // loading fails.
        Glide.with(context)
            .load(list[position].filePath.toString())
            .thumbnail(0.1f)
            .error(R.mipmap.ic_launcher)
            .into(holder.itemView.imgPhotos)
    }

    inner class FolderDetialsHolder(view: View):RecyclerView.ViewHolder(view){

    }
}
