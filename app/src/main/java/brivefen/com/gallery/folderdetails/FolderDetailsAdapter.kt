/*
 * Shows a list of FolderDetails in a RecyclerView, either as a grid of square thumbnails or as
 * rows with name, path and thumbnail. The layout is picked once, at construction, from a stored
 * preference. A SelectionTracker assigned from outside is checked during binding to show or hide a
 * selected overlay and check mark. Item ids equal positions, so the tracker's Long keys map
 * directly to rows. Tapping a row opens ImageDisplayActivity only while nothing is selected.
 */
package brivefen.com.gallery.folderdetails

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.brivefen.commons.extentions.makeGone
import com.brivefen.commons.extentions.makeVisible
import com.brivefen.commons.extentions.setFontWithColor
import com.brivefen.commons.views.MySquareImageView

import brivefen.com.gallery.R
import brivefen.com.gallery.database.FolderDetails
import brivefen.com.gallery.imagedisplay.ImageDisplayActivity
import brivefen.com.gallery.utils.AppSharedPreference

class FolderDetailsAdapter(
    var list: ArrayList<FolderDetails>,
    var context: FolderDetailsActivity,
    var folderName: String
) :
    RecyclerView.Adapter<FolderDetailsAdapter.FolderDetialsHolder>() {

    /**
     * Stays null until the owner assigns it; while it is null, binding skips all selection
     * overlays.
     */
    var tracker: SelectionTracker<Long>? = null
    /**
     * Read once in init, so a later change to the "vt" preference affects only adapters created
     * afterwards. It shadows the viewType parameter of onCreateViewHolder, which is ignored.
     */
    private val viewType: Int

    init {
        // The selection library keys items by these ids, so they must stay constant per item;
        // getItemId supplies them.
        setHasStableIds(true)
        viewType = AppSharedPreference.fetchIntPreference("vt", 0)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderDetialsHolder {
        val holder: FolderDetialsHolder
        // `this.` selects the stored preference rather than the parameter. A stored 0 inflates the
        // grid row image_row; any other value, such as 1, inflates folder_row_list.
        if (this.viewType == 0) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.image_row, parent, false)
            holder = FolderDetialsHolder(view)

        } else {
            val inflater = LayoutInflater.from(parent.context)
            val view: View =
                inflater.inflate(R.layout.folder_row_list, parent, false)
            holder = FolderDetialsHolder(view)

        }
        return holder
    }


    override fun getItemCount(): Int {

        return list.size
    }

    override fun onBindViewHolder(holder: FolderDetialsHolder, position: Int) {

        if (viewType == 0) {
            Glide.with(context).load(list[position].path).thumbnail(0.1f).centerCrop()
                    .error(R.mipmap.ic_launcher).transition(
                        DrawableTransitionOptions.withCrossFade()
                    )
                    .into(holder.itemView.findViewById<MySquareImageView>(R.id.imgPhotos))

            // Both branches set the overlay's visibility because recycled holders may still show a
            // previous item's selected state.
            tracker?.let {
                if (tracker!!.isSelected(position.toLong())) {
                    var imgPhotosWrap = holder.itemView.findViewById<MySquareImageView>(R.id.imgPhotosWrapGrid)
                    imgPhotosWrap.makeVisible()
                    var txtSelected = holder.itemView.findViewById<TextView>(R.id.txtSelectedGrid)
                    txtSelected.makeVisible()
                    txtSelected.setFontWithColor(
                        context,
                        context.getString(R.string.f_done_full_circle),
                        "icomoon_common.ttf",
                        context.resources.getColor(R.color.md_green_500_dark)

                    )
                } else {
                    var txtSelected = holder.itemView.findViewById<TextView>(R.id.txtSelectedGrid)
                    txtSelected.makeGone()
                    var imgPhotosWrap = holder.itemView.findViewById<MySquareImageView>(R.id.imgPhotosWrapGrid)
                    imgPhotosWrap.makeGone()

                }

            }
        } else {
            // In list mode the folder_row_list views are filled, and selection uses the
            // imgPhotosWrap/txtSelected ids instead of the grid's *Grid ids.
            var txtfoldername = holder.itemView.findViewById<TextView>(R.id.folderName)
            txtfoldername.text = list[position].name
            var txtfolderpath = holder.itemView.findViewById<TextView>(R.id.folderPath)
            txtfolderpath.text = list[position].path
            Glide.with(context).load(list[position].path).thumbnail(0.1f).centerCrop()
                    .error(R.mipmap.ic_launcher).transition(
                        DrawableTransitionOptions.withCrossFade()
                    )
                    .into(holder.itemView.findViewById<MySquareImageView>(R.id.img))

            tracker?.let {
                if (tracker!!.isSelected(position.toLong())) {
                    var imgPhotosWrap = holder.itemView.findViewById<MySquareImageView>(R.id.imgPhotosWrap)
                    imgPhotosWrap.makeVisible()
                    var txtSelected = holder.itemView.findViewById<TextView>(R.id.txtSelected)
                    txtSelected.makeVisible()
                    txtSelected.setFontWithColor(
                        context,
                        context.getString(R.string.f_done_full_circle),
                        "icomoon_common.ttf",
                        context.resources.getColor(R.color.md_green_500_dark)

                    )
                } else {
                    var txtSelected = holder.itemView.findViewById<TextView>(R.id.txtSelected)
                    txtSelected.makeGone()
                    var imgPhotosWrap = holder.itemView.findViewById<MySquareImageView>(R.id.imgPhotosWrap)
                    imgPhotosWrap.makeGone()

                }

            }
        }
        // The listener is replaced on every bind and captures the position it was bound with. Row
        // 4 therefore always sends "se" = 4, even if the list changes before the tap.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Opening only when the selection is empty leaves taps made during multi-select to
                // the tracker.
                if (tracker?.selection!!.size() == 0) {
                    var intent = Intent(context, ImageDisplayActivity::class.java)
                    intent.putExtra("fn", folderName)
                    intent.putExtra("fp", list[position].parentPath)
                    intent.putExtra("se", position)
                    context.startActivity(intent)

                }
            }
        })

    }


    /**
     * Position 3 yields key 3L. The keys follow positions, so inserting or removing items shifts
     * which item a selected key refers to.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class FolderDetialsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        /**
         * Gives an ItemDetailsLookup the row's current adapter position and its selection key. The
         * key is itemId, which getItemId makes equal to the bound position.
         */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> =
            object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition(): Int = adapterPosition
                override fun getSelectionKey(): Long? = itemId
            }
    }


}
