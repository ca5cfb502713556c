/*
 * Lists the rooms for the logged-in user's lvbm. onViewCreated sets an adapter over roomList and
 * posts a ROOM_LIST request. The answer goes to RoomListCallback along with this fragment and a
 * loading dialog.
 */
package com.meltavan.zhly.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.meltavan.tool.http.Http
import com.meltavan.zhly.R
import com.meltavan.zhly.ROOM_LIST
import com.meltavan.zhly.RoomStatus.RoomStatusBean
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.user

// 房态：酒店的房间及入住人员。
class RoomStateFragment : Fragment() {

    /**
     * Backs roomsAdapter directly; changes to it show after notifyDataSetChanged.
     */
    val roomList = ArrayList<RoomStatusBean>()
    /**
     * Set in onViewCreated; reading it earlier throws.
     */
    lateinit var roomsAdapter: ArrayAdapter<RoomStatusBean>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_room_state, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        roomsAdapter = object : ArrayAdapter<RoomStatusBean>(requireContext(), android.R.layout.simple_list_item_1, roomList) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val room = roomList[position]
                val row = super.getView(position, convertView, parent) as TextView
                // Shows fjbm, fjlx and fjzt separated by two spaces, then every occupant's xm
                // joined by single spaces.
                row.text = "${room.fjbm}  ${room.fjlx}  ${room.fjzt}  ${room.rxzz.joinToString(" ") { it.xm }}"
                return row
            }
        }
        view.findViewById<ListView>(R.id.room_list).adapter = roomsAdapter

        val param = buildParam().addData("lvbm", user.lvbm)
        Http.postjson {
            url = ROOM_LIST
            params = param
            // onLoad() runs while the block is applied on this thread, so the dialog is already
            // showing before the request thread starts.
            success(RoomListCallback(this@RoomStateFragment, onLoad()))
        }
    }
}
