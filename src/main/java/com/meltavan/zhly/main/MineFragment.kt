/*
 * Shows the hotel's account details and offers logout and employee management. onViewCreated calls
 * init, which wires the two buttons and posts MINE_INFO with lvbm and phone, filling the detail
 * fields when status is 0000. Logout goes through the confirmation dialog built by askLogout,
 * whose confirm button calls loginOut; that posts the logout request and hands the response to
 * LoginOutRequest together with this fragment and the same parameters.
 */
package com.meltavan.zhly.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.meltavan.tool.http.Http
import com.meltavan.zhly.MINE_INFO
import com.meltavan.zhly.Param
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user

class MineFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init() // 页面初始化。
    }

    // 页面初始化。
    fun init() {
        // 退出登录。
        requireView().findViewById<TextView>(R.id.mine_quit_login).setOnNotFastClick {
            askLogout()
        }
        // 员工管理的跳转。
        requireView().findViewById<TextView>(R.id.mine_to_employees).setOnClickListener {
            startActivity(Intent(activity, EmployeesActivity::class.java))
        }

        // 详情数据信息初始化。
        val param = buildParam()
                .addData("lvbm", user.lvbm)
                .addData("phone", user.phone)

        Http.postjson {
            setUrl(MINE_INFO)
            setJsonParam(param.toParamString())
            success {
                if (it["status"] as String == "0000") {
                    // A null value passes the nullable cast and blanks the field; a non-text value
                    // would fail the cast.
                    view?.findViewById<TextView>(R.id.mine_hotel_name)?.text = it["lvmc"] as CharSequence?
                    view?.findViewById<TextView>(R.id.mine_app_downtime)?.text = "app服务到期时间:${it["appdqrq"]}"
                    view?.findViewById<TextView>(R.id.mine_hotel_number)?.text = it["lvbm"] as CharSequence?
                    view?.findViewById<TextView>(R.id.mine_hotel_city)?.text = it["ssds"] as CharSequence?
                    view?.findViewById<TextView>(R.id.mine_hotel_county)?.text = it["ssqx"] as CharSequence?
                    view?.findViewById<TextView>(R.id.mine_hotel_address)?.text = it["xxdz"] as CharSequence?
                    view?.findViewById<TextView>(R.id.mine_hotel_last_time)?.text = it["dqrq"] as CharSequence?
                }
            }
        }
    }

    // 提问用户是否确认退出登录的操作并提供用户操作。
    fun askLogout() {
        // Declared before the listeners so their lambdas can close the dialog; it is assigned by
        // show(), before either button can be tapped.
        var dialog: AlertDialog? = null

        // Requires the fragment to be hosted by MainActivity; any other host fails the cast.
        val builder = AlertDialog.Builder(activity as MainActivity)
        val view = layoutInflater.inflate(R.layout.dialog_logout, null, false)
        view.findViewById<TextView>(R.id.logout_log_cancel).setOnNotFastClick {
            dialog?.dismiss()
        }
        view.findViewById<TextView>(R.id.logout_log_enter).setOnNotFastClick {
            // loginOut only starts the request, so the dialog closes at once without waiting for
            // the response.
            loginOut()
            dialog?.dismiss()
        }
        builder.setView(view)
        dialog = builder.show()
    }

    // 退出登录时的数据处理。
    fun loginOut() {
        val param = buildParam().addData("phone", user.phone)
        Http.postjson {
            setUrl(Param.API_ROOMSHROFF_LOGIN_OUT) // 退出的网络请求接口。
            setJsonParam(param.toParamString())
            // The response goes to LoginOutRequest along with this fragment and the parameters
            // sent.
            success(LoginOutRequest(this@MineFragment, param))
            // A failed request runs an empty handler, so nothing visible happens.
            failed { }
        }
    }
}
