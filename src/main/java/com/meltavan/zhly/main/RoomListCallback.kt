/*
 * Turns a room-list response into RoomStatusBean objects held by a RoomStateFragment and refreshes
 * its adapter. Invoked as a function with the response, it dismisses the loading dialog, then on
 * status 0000 replaces fragment.roomList with one bean per rooms entry and calls
 * notifyDataSetChanged.
 */
package com.meltavan.zhly.main

import com.meltavan.tool.ani.LoadingDialog
import com.meltavan.tool.http.SuccessData
import com.meltavan.zhly.RoomStatus.RoomStatusBean
import com.meltavan.zhly.RoomStatus.RzxxBean

class RoomListCallback(private val fragment: RoomStateFragment, private val dialog: LoadingDialog?) : (SuccessData) -> Unit {
    override fun invoke(data: SuccessData) {
        // Dismissed before the status check, so loading ends whatever the status.
        dialog?.dismiss()
        if (data["status"] as String == "0000") {
            // The list is cleared only on success; other statuses keep the old rooms on screen.
            fragment.roomList.clear()
            (data["rooms"] as ArrayList<Map<String, *>>).forEach {
                val item = RoomStatusBean()
                val rzxx = mutableListOf<RzxxBean>()
                item.roomid = it["roomid"].toString()
                item.fjbm = it["fjbm"].toString()
                item.fjlx = it["fjlx"].toString()
                item.fjzt = it["fjzt"].toString()
                item.rzrs = it["rzrs"].toString()
                // rzxx is read only when rzrs is not the string "0": rzrs "2" with two rzxx
                // entries gives two RzxxBeans, while rzrs "0" leaves the list empty.
                if (item.rzrs != "0") {
                    (it["rzxx"] as ArrayList<Map<String, *>>).forEach { rz ->
                        val rit = RzxxBean()
                        rit.xm = rz["xm"].toString()
                        rit.ddlsh = rz["ddlsh"].toString()
                        rit.sfjn = rz["sfjn"].toString()
                        rzxx.add(rit)
                    }
                }
                // rxzz is set even when empty, so every bean gets a list.
                item.rxzz = rzxx
                fragment.roomList.add(item)
            }
            fragment.roomsAdapter.notifyDataSetChanged()
        }
    }
}
