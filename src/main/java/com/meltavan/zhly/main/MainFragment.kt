/*
 * Shows home-screen counts for one locale chosen from a list loaded for this hotel, and routes
 * taps to other screens. After the view is built, init fills the hotel name and login time and
 * wires the click listeners. initLocale then posts LOCALE_LIST and fills locales from each
 * result's bmmc and bmdm. The first entry becomes the imported top-level locale and triggers
 * initData, which posts LOCALE_ROOM_INFO for that locale and writes five counts into the view.
 * Picking another name calls selectLocale, and onStart reloads with whatever locale currently
 * holds.
 */
package com.meltavan.zhly.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.meltavan.tool.http.Http
import com.meltavan.tool.system.DateAndTime
import com.meltavan.tool.widget.openUnterTheViewListWindow
import com.meltavan.zhly.LOCALE_LIST
import com.meltavan.zhly.LOCALE_ROOM_INFO
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.locale
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user
import com.meltavan.zhly.dataform.DataFormActivity
import com.meltavan.zhly.exchangeroom.ExchangeRoomActivity
import com.meltavan.zhly.exitroom.ExitRoomActivity
import com.meltavan.zhly.stayroom.StayRoomActivity
import com.meltavan.zhly.teamstay.TeamStayActivity

// 首页，决定了当前局（默认为第一个）后续操作发起的根据。
class MainFragment : Fragment() {

    // 登记上来的局，供切换和操作。
    val locales = mutableMapOf<String, String>()

    /**
     * Inflates without attaching, because the fragment manager adds the returned view to container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both calls share one try, so an exception thrown by init skips initLocale and is
        // discarded, leaving locales empty and the switcher text unset.
        try {
            init()  // 页面初始化。
            initLocale()    // 区划初始化。
        } catch (e: Exception) {
        }
    }

    /**
     * Only the two text fills are guarded; the listener setup below runs outside the try, and an
     * exception there reaches the caller's catch.
     */
    fun init() {
        try {
            // 酒店名字填充。
            requireView().findViewById<TextView>(R.id.main_hotel_name).text = user.lvmc
            // 登陆时间。
            requireView().findViewById<TextView>(R.id.main_login_time).text = "当前登录时间:${DateAndTime.getNowDate()}"
        } catch (e: Exception) {
        }

        // 行业类型为1时隐藏区划切换。
        if (user.hylx == "1") requireView().findViewById<TextView>(R.id.main_s_qh).visibility = View.GONE

        // 顶部区划选择。
        requireView().findViewById<TextView>(R.id.main_s_qh).setOnClickListener {
            // mutableMapOf keeps insertion order, so this key list lines up position by position
            // with the values list that selectLocale reads.
            activity?.openUnterTheViewListWindow(
                    requireView().findViewById<TextView>(R.id.main_s_qh),
                    locales.keys.toList()
            ) {
                // Passes the position in the key list, so selectLocale can look up both the name and
                // the code by the same index.
                selectLocale(it) // 区划变更后的操作。
            }
        }

        // 各个快捷功能的跳转。
        // 待入住。
        requireView().findViewById<LinearLayout>(R.id.main_stay_number_ll).setOnClickListener {
            startActivity(Intent(activity, ExchangeRoomActivity::class.java))
        }
        // 待离店。
        requireView().findViewById<LinearLayout>(R.id.main_exit_number_ll).setOnClickListener {
        }
        // 入住。
        requireView().findViewById<LinearLayout>(R.id.main_stay_room_number_ll).setOnClickListener {
            (activity as MainActivity).toStateFragment()
        }
        // 空房。
        requireView().findViewById<LinearLayout>(R.id.main_null_room_number_ll).setOnClickListener {
            (activity as MainActivity).toStateFragment()
        }
        // 入住率。
        requireView().findViewById<LinearLayout>(R.id.main_occupancy_rate_ll).setOnClickListener {
        }

        // 入住。
        requireView().findViewById<ImageView>(R.id.main_to_stay_room).setOnClickListener {
            startActivity(Intent(activity, StayRoomActivity::class.java))
        }
        // 离店。
        requireView().findViewById<ImageView>(R.id.main_to_exit_room).setOnClickListener {
            startActivity(Intent(activity, ExitRoomActivity::class.java))
        }
        // 调换。
        requireView().findViewById<ImageView>(R.id.main_to_exchange_room).setOnClickListener {
            startActivity(Intent(activity, ExchangeRoomActivity::class.java))
        }
        // 同住。
        requireView().findViewById<ImageView>(R.id.main_to_team_stay).setOnClickListener {
            startActivity(Intent(activity, TeamStayActivity::class.java))
        }
        // 报表。
        requireView().findViewById<ImageView>(R.id.main_to_report_form).setOnClickListener {
            startActivity(Intent(activity, DataFormActivity::class.java))
        }
    }

    /**
     * Requests the locales for this hotel and phone; the map is never cleared, so if the view is
     * recreated on the same fragment instance the new entries merge with those already held.
     */
    fun initLocale() {
        val param = buildParam()
                .addData("lvbm", user.lvbm)
                .addData("phone", user.phone)

        Http.postjson {
            setUrl(LOCALE_LIST)
            setJsonParam(param.toParamString())
            success {
                if (it["status"] as String == "0000") {
                    val data = it["result"] as ArrayList<Map<String, *>>
                    data.forEach {
                        val name = it["bmmc"].toString()
                        val code = it["bmdm"].toString()
                        // A repeated name overwrites the earlier code but keeps the first
                        // position: A→01 then A→02 leaves one A entry holding 02.
                        locales[name] = code
                    }
                    // With no entries the switcher is hidden and initData is not called from here;
                    // a status other than 0000 changes nothing at all.
                    if (locales.size > 0) {
                        // view may be null if the response arrives after the view is destroyed, so
                        // every view access in callbacks is null-safe.
                        view?.findViewById<TextView>(R.id.main_s_qh)?.let { view ->
                            view.text = "区县:${locales.keys.toList()[0]}"
                        }
                        // keys()[0] and values()[0] come from the same entry because both iterate
                        // in insertion order.
                        locale = locales.values.toList()[0]
                        // This is the first load that uses a code from the list; the earlier
                        // onStart call used whatever locale held before.
                        initData()
                    } else view?.findViewById<TextView>(R.id.main_s_qh)?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * index comes from the list window built from the same keys; an index outside the map's size
     * would throw.
     */
    fun selectLocale(index: Int) {
        locale = locales.values.toList()[index]
        requireView().findViewById<TextView>(R.id.main_s_qh).text = "区县:${locales.keys.toList()[index]}"
        initData()
        // The loading dialog appears after the request is sent and closes after a fixed 1000 ms,
        // whether or not the response has arrived.
        val dialog = onLoad()
        // The no-argument Handler binds to the current thread's looper; this runs from a click,
        // which is on the main thread.
        Handler().postDelayed({
            dialog?.dismiss()
        }, 1000)
    }

    /**
     * onStart follows onViewCreated, so initData runs on every show, including once before
     * initLocale's response sets a locale.
     */
    override fun onStart() {
        super.onStart()
        initData()
    }

    // 首页数据初始化，在页面启动和区划切换时调用。
    fun initData() {
        val param = buildParam()
                .addData("lvbm", user.lvbm)
                .addData("locale", locale)

        Http.postjson {
            setUrl(LOCALE_ROOM_INFO)
            setJsonParam(param.toParamString())
            success {
                // Unlike initLocale, status is compared without a cast, so a non-string status
                // just fails the check.
                if (it["status"] == "0000") {
                    view?.findViewById<TextView>(R.id.main_stay_number)?.text = it["dzrs"].toString()
                    view?.findViewById<TextView>(R.id.main_exit_number)?.text = it["dlrs"].toString()
                    view?.findViewById<TextView>(R.id.main_stay_room_number)?.text = it["rzrs"].toString()
                    view?.findViewById<TextView>(R.id.main_null_room_number)?.text = it["kfjs"].toString()
                    view?.findViewById<TextView>(R.id.main_occupancy_rate)?.text = it["rzl"].toString()
                }
            }
        }
    }
}
