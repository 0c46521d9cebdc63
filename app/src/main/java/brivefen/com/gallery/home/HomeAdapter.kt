/*
 * Binds a list of Folders to a RecyclerView, choosing a grid or list row layout from the stored
 * "vt" preference. onCreateViewHolder inflates the chosen layout. onBindViewHolder fills in the
 * folder name with its count, adds the path in list mode, and loads a Glide thumbnail. Tapping a
 * row opens FolderDetailsActivity for that folder.
 */
package brivefen.com.gallery.home

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.brivefen.commons.views.MySquareImageView

import brivefen.com.gallery.MainActivity
import brivefen.com.gallery.R
import brivefen.com.gallery.database.Folders
import brivefen.com.gallery.folderdetails.FolderDetailsActivity
import brivefen.com.gallery.utils.AppSharedPreference

class HomeAdapter(var list: ArrayList<Folders>, var context:MainActivity):RecyclerView.Adapter<HomeAdapter.HomeViewHolder>(){

    inner class HomeViewHolder(view: View):RecyclerView.ViewHolder(view)

    // 0 shows folders as a grid, any other value as a list
    private val viewType = AppSharedPreference.fetchIntPreference("vt",0)

    /**
     * The viewType parameter is ignored, so every row in one adapter shares the same layout. The
     * field is read once at construction, so a changed "vt" preference takes effect only in a new
     * adapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        val v:View
        if(this.viewType==0){
            v = LayoutInflater.from(parent.context).inflate(R.layout.folder_row,parent,false)
        }else{
            v = LayoutInflater.from(parent.context).inflate(R.layout.folder_row_list,parent,false)
        }
        return HomeViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        if(viewType==0){
            // The label is the name followed by the count in parentheses, for example name Camera
            // with count 12 gives Camera(12).
            holder.itemView.findViewById<TextView>(R.id.txtFolderName).text = "${list[position].folderName}(${list[position].count})"
            // thumbnail(0.1f) shows a tenth-size copy while the full image loads, and a failed
            // load shows the launcher icon.
            Glide.with(context).load(list[position].tmbPath).thumbnail(0.1f).centerCrop().error(R.mipmap.ic_launcher)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.itemView.findViewById<MySquareImageView>(R.id.imgFolder))
        }else{
            // These ids must exist in folder_row_list, the layout inflated for a non-zero
            // viewType, or findViewById returns null here.
            holder.itemView.findViewById<TextView>(R.id.folderName).text = "${list[position].folderName}(${list[position].count})"
            holder.itemView.findViewById<TextView>(R.id.folderPath).text = list[position].path
            Glide.with(context).load(list[position].tmbPath).thumbnail(0.1f).centerCrop().error(R.mipmap.ic_launcher)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.itemView.findViewById<MySquareImageView>(R.id.img))
        }



        holder.itemView.setOnClickListener {
            // The folder path goes under key "fp" and the name under "fn", and the activity is
            // started from the MainActivity the adapter holds.
            var intent = Intent(context,FolderDetailsActivity::class.java)
            intent.putExtra("fp",list[position].path)
            intent.putExtra("fn",list[position].folderName)
            context.startActivity(intent)
        }
    }

}
