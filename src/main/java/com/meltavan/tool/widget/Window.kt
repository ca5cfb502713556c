package com.meltavan.tool.widget

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.PopupWindow

/** Shows the layout in a popup at the given gravity of the window. */
fun Activity.openAnyViewWindowCenter(layout: Int, width: Int, height: Int, gravity: Int): PopupWindow {
    // Focusable, so the popup takes key input and back closes it.
    val popup = PopupWindow(layoutInflater.inflate(layout, null), width, height, true)
    // Anchored to the decor view; gravity places it within the whole window.
    popup.showAtLocation(window.decorView, gravity, 0, 0)
    return popup
}

/** Lists the items in a popup under the anchor; a tap closes it and hands on the item's index. */
fun Activity.openUnterTheViewListWindow(anchor: View, items: List<String>, select: (Int) -> Unit): PopupWindow {
    val list = ListView(this)
    list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items)
    // At least 300 px wide, so a narrow anchor still gives a usable list.
    val popup = PopupWindow(list, anchor.width.coerceAtLeast(300), ViewGroup.LayoutParams.WRAP_CONTENT, true)
    // An opaque white background sits behind the list rows.
    popup.setBackgroundDrawable(ColorDrawable(0xFFFFFFFF.toInt()))
    // The popup is dismissed before select runs, so it is gone whatever select does.
    list.setOnItemClickListener { _, _, position, _ ->
        popup.dismiss()
        select(position)
    }
    popup.showAsDropDown(anchor)
    return popup
}
