/*
 * Hosts the app's main screen: three tab fragments swapped inside one container by three bottom
 * TextViews, with the selected tab's icon switched through setTop. A lifecycle listener on the
 * whole application counts started activities. When the app returns to the foreground after more
 * than a minute in the background, it sends the user to face login and closes this screen.
 * onCreate also schedules a TimeUpClock after timeUp and starts face engine activation off the
 * main thread. A logout request goes out whenever this activity is destroyed. showFragment,
 * showText and showMipmap record the current tab between clicks, and activityCount and appStopTime
 * are shared by the lifecycle callbacks.
 */
package com.meltavan.zhly.main

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.meltavan.tool.discreteness.UseFragmentManager
import com.meltavan.tool.http.Http
import com.meltavan.tool.loge
import com.meltavan.tool.system.signPermissions
import com.meltavan.tool.toast
import com.meltavan.zhly.AppController
import com.meltavan.zhly.R
import com.meltavan.zhly.ALL_PHOTO
import com.meltavan.zhly.APP_ID
import com.meltavan.zhly.SDK_KEY
import com.meltavan.zhly.addData
import com.meltavan.zhly.appController
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user
import com.meltavan.zhly.camera2.FaceLoginActivity
import com.meltavan.zhly.camera2.cyryzps
import com.meltavan.zhly.camera2.updatetime
import com.meltavan.zhly.login.LoginActivity
import com.arcsoft.face.FaceEngine

class MainActivity:AppCompatActivity(){
    var backTime = 0L
    var showFragment : Fragment? = null
    var showMipmap = 0
    var showText : TextView? = null
    var fragments :ArrayList<Fragment> = arrayListOf<Fragment>()
    /**
     * Delay before TimeUpClock runs: 3*60*60*1000 = 10,800,000 ms, which is three hours.
     */
    var timeUp = 3*60*60*1000L
    private var appStartedTime:Long = 0
    private var appStopTime:Long = 0
    var activityCount:Int = 1
    /**
     * Background time in milliseconds (60,000, one minute) beyond which returning to the app
     * forces face login.
     */
    val DELAY:Int = 60000
    override fun onCreate(savedInstanceState : Bundle?){
        super.onCreate(savedInstanceState)
        signPermissions(this)
        setContentView(R.layout.activity_main)
        // init must run before anything reads showFragment, because its final performClick selects
        // the first tab.
        init()
        timeUpClock()
        hideApp()
    }

    /**
     * Fragment order is fixed: index 0 is MainFragment, 1 is RoomStateFragment and 2 is
     * MineFragment, and the click handlers rely on these indexes.
     */
    fun init(){
        fragments.add(MainFragment())
        fragments.add(RoomStateFragment())
        fragments.add(MineFragment())

        findViewById<TextView>(R.id.to_msg_fragment).setOnClickListener {
            // The type check makes a tap on the tab already shown do nothing, so icons are not
            // swapped twice.
            if(showFragment !is MainFragment) {
                UseFragmentManager.showFragment(showFragment,fragments[0],supportFragmentManager,R.id.main_fragment_ll)
                showFragment = fragments[0]
                setTop(it as TextView,R.mipmap.main_on_icon,R.mipmap.main_off_icon)
            }
        }
        findViewById<TextView>(R.id.to_state_fragment).setOnClickListener {
            if(showFragment !is RoomStateFragment){
                val fragment = fragments[1]
                UseFragmentManager.showFragment(showFragment,fragment,supportFragmentManager,R.id.main_fragment_ll)
                showFragment = fragment
                setTop(it as TextView,R.mipmap.fangtai_on_icon,R.mipmap.fangtai_off_icon)
            }
        }
        findViewById<TextView>(R.id.to_mine_fragment).setOnClickListener {
            if(showFragment !is MineFragment){
                val fragment = fragments[2]
                UseFragmentManager.showFragment(showFragment,fragment,supportFragmentManager,R.id.main_fragment_ll)
                showFragment = fragment
                setTop(it as TextView,R.mipmap.mine_on_icon,R.mipmap.mine_off_icon)
            }
        }

        // Selects the first tab at startup; showMipmap is still 0 here, so setTop has no previous
        // icon to restore.
        findViewById<TextView>(R.id.to_msg_fragment).performClick()

        // Activation runs on its own thread so onCreate does not wait for it.
        Thread(Runnable {
            //初始化人脸识别sdk
            FaceEngine.activeOnline(this,APP_ID,SDK_KEY) }).start()
    }

    /**
     * Goes through the tab's click handler so the fragment switch and the icon update stay the
     * same as a real tap.
     */
    fun toStateFragment(){
        findViewById<TextView>(R.id.to_state_fragment).performClick()
    }

    /**
     * Sets the selected icon on view and restores the unselected icon of the previously selected
     * tab; showMipmap == 0 means no tab has been selected yet.
     */
    fun setTop(view : TextView,on : Int,offId : Int){
        //选中的top图标
        val drawable = resources.getDrawable(on)
        // setCompoundDrawables draws nothing sensible without bounds, so each drawable gets its
        // own minimum size first.
        drawable.setBounds(0,0,drawable.minimumWidth,drawable.minimumHeight)
        view.setCompoundDrawables(null,drawable,null,null)

        //撤掉上次选中的图标，放上未选中的图标
        if(showMipmap != 0) {
            val drawableOff = resources.getDrawable(showMipmap)
            drawableOff.setBounds(0,0,drawableOff.minimumWidth,drawableOff.minimumHeight)
            showText?.setCompoundDrawables(null,drawableOff,null,null)
        }

        showText = view
        showMipmap = offId
    }

    fun hideApp(){
        this.application.registerActivityLifecycleCallbacks(object :Application.ActivityLifecycleCallbacks{
            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStarted(activity: Activity) {
                // activityCount starts at 1 for the screen that opened this one: it is still
                // started when the callbacks are registered in onCreate, and it stops after this
                // activity's own start is counted here; a count of 0 means the whole app was in
                // the background.
                if (activityCount == 0) {
                    loge(">>>>>>>>>>>>>>>>>>>App切到前台")
                    appStartedTime = System.currentTimeMillis()
                    // Example: a stop at 1,000,000 ms and a start at 1,070,000 ms give 70,000 >
                    // 60,000, so face login opens in ONEBYANY mode; a start at 1,050,000 ms does
                    // not.
                    if(appStartedTime - appStopTime > DELAY){
                        val intent = Intent(this@MainActivity,FaceLoginActivity::class.java)
                        intent.putExtra(FaceLoginActivity.FACEFLAG,FaceLoginActivity.ONEBYANY)
                        this@MainActivity.startActivity(intent)
                        this@MainActivity.finish()
                        loge(">>>>>>>>>>>>>>>>>>>时间过长" + (appStartedTime - appStopTime))
                    }
                }
                activityCount += 1
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Registered once for each MainActivity: released with it.
                if (activity == this@MainActivity) application.unregisterActivityLifecycleCallbacks(this)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityStopped(activity: Activity) {
                activityCount -= 1
                // Updated on every stop, not only when the count reaches 0, so the gap is measured
                // from the most recent stop.
                appStopTime = System.currentTimeMillis()
                if(activityCount == 0){
                    loge(">>>>>>>>>>>>>>>>>>>App切到后台")
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityResumed(activity: Activity) {
            }

        })
    }

    //获取所有员工照片信息
    fun getEmployees(){
        // Posts lvbm, phone and updatetime. On status "0000" it replaces cyryzps with each item's
        // zpxx. Only if that list comes back empty does it open face login in ADD mode and store
        // the returned updatetime. Any other status just closes the dialog.
        val dialog = onLoad(this)
        val param = addData(addData(addData(buildParam(), "lvbm", com.meltavan.zhly.user.lvbm),
                "phone", com.meltavan.zhly.user.phone),
                "updatetime", updatetime)
        Http.postjson{
            setUrl(ALL_PHOTO)
            setJsonParam(param.toParamString())
            success {
                if(it["status"] as String == "0000") {
                    cyryzps.clear()
                    val list = it["piclist"] as ArrayList<Map<Any?,Any?>>
                    for (item in list) {
                        cyryzps.add(item["zpxx"].toString())
                    }
                    if(cyryzps.size == 0){
                        startActivity(Intent(this@MainActivity,FaceLoginActivity::class.java)
                                .putExtra(FaceLoginActivity.FACEFLAG,FaceLoginActivity.ADD))
                        updatetime = it["updatetime"] as String
                    }
                }
                dialog?.dismiss()
            }
            fail {
                toast("网络错误",this@MainActivity)
                dialog?.dismiss()
            }
        }

    }


    //定时提醒用户注销
    fun timeUpClock(){
        // Handler() binds to the looper of the calling thread, which is the main thread when
        // called from onCreate; TimeUpClock gets this activity.
        Handler().postDelayed(TimeUpClock(this),timeUp)
    }

    /**
     * Sends logout, opens LoginActivity with NOT_AUTO_LOGIN set to 999, and clears the task so no
     * old screen stays behind it. It then tells appController the session expired and finishes.
     */
    fun kickOut(msg : String){
        toast(msg,this)
        loginOut()
        val intent = Intent(this,LoginActivity::class.java)
        intent.putExtra(LoginActivity.NOT_AUTO_LOGIN,999)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        appController.onOffline(AppController.EXPIRE)
        finish()
    }

    override fun onBackPressed() {
        // Example: the first press after a long pause only shows the toast, and a second press
        // within 3,000 ms finishes. A second press after 4,000 ms shows the toast again, because
        // backTime is reset on every press.
        if(System.currentTimeMillis() - backTime > 3000){
            toast("再按一次退出应用",this)
        }else {
            finish()
        }
        backTime = System.currentTimeMillis()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, including after a back-press finish, so leaving this screen also
        // ends the session.
        loginOut()
    }

    //注销
    fun loginOut(){
        // Only the phone number is sent, and LoginOutCallback handles the reply; this method does
        // not wait for a result.
        Http.postjson(LoginOutCallback(
                addData(buildParam(),"phone",com.meltavan.zhly.user.phone)))
    }
}
