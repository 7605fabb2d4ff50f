/*
 * Shows TextLine strings in a RecyclerView list, one inflated log_item row per line, with
 * ViewHolder caching each row's TextView. addTextLine appends at the end and clear empties the
 * list, and each notifies the adapter so rows redraw. onBindViewHolder copies an item's string
 * into its row.
 */
package co.jalrizo.corelib

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

@Suppress("unused")
class TextLineAdapter(private val mContext: Context) : RecyclerView.Adapter<TextLineAdapter.ViewHolder>() {
    private val mItems = mutableListOf<TextLine>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextLineAdapter.ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.log_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = mItems.size

    override fun onBindViewHolder(holder: TextLineAdapter.ViewHolder, position: Int) {
        val item = mItems.get(position)
        holder.textLine.text = item.textLine
    }

    fun addTextLine(textLine: TextLine) {
        mItems.add(textLine)
        // After the add, the new item sits at the last index; for example, three items put it at
        // position 2.
        notifyItemInserted(mItems.size - 1)
    }

    fun clear() {
        mItems.clear()
        notifyDataSetChanged()   // TODO: can use DiffUtil to do more delicate
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textLine: TextView = view.findViewById(R.id.textLine) as TextView
    }
}
