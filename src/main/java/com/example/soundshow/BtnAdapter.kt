/*
 * An ArrayAdapter that shows each BtnData as a row with its title and subtitle. Each row reuses
 * the recycled view when the list supplies one, so that rows are not inflated again while
 * scrolling.
 */
package com.example.soundshow

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class BtnAdapter(
    private val activity: EditButtonActivity,
    items: List<BtnData>,
    resource: Int
) : ArrayAdapter<BtnData>(activity, resource, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: activity.layoutInflater.inflate(
            R.layout.list_item_copy_button,
            parent, false
        )

        // getItem may return null, so the safe calls leave both texts empty instead of throwing.
        val item = getItem(position)
        view.findViewById<TextView>(R.id.txtButtonTitle).text = item?.title
        view.findViewById<TextView>(R.id.txtButtonSubtitle).text = item?.subtitle

        return view
    }
}
