/*
 * Runs the login screen and decides where the user goes next. On create it fills in the last phone
 * number and sends a version check; faceLogin, which may auto-login with saved credentials through
 * loginBySP, runs only after that reply or after the update dialog closes without an update. A
 * manual login sends the phone, the password and a device id from readUUID. Both login paths fill
 * the shared user on success, then go either straight to MainActivity or through getEmployees,
 * which loads the photo list into cyryzps and picks between adding a face, MainActivity or face
 * login. needPasswordLogin, cyryzps and updatetime are shared state from the camera2 package.
 */
package com.meltavan.zhly.login

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.meltavan.tool.loge
import com.meltavan.tool.toast
import com.meltavan.tool.cache.HAS_FACE
import com.meltavan.tool.cache.HAS_INIT_APP
import com.meltavan.tool.cache.load
import com.meltavan.tool.cache.loadSPBoolean
import com.meltavan.tool.cache.save
import com.meltavan.tool.cache.saveSPBoolean
import com.meltavan.tool.http.Http
import com.meltavan.tool.model.update.UpdateChecker
import com.meltavan.tool.system.getAppName
import com.meltavan.tool.system.getVersionName
import com.meltavan.tool.system.signPermissions
import com.meltavan.tool.widget.openAnyViewWindowCenter
import com.meltavan.zhly.ALL_PHOTO
import com.meltavan.zhly.LOGIN
import com.meltavan.zhly.LoadController
import com.meltavan.zhly.R
import com.meltavan.zhly.UP_APP
import com.meltavan.zhly.User
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.onProLoad
import com.meltavan.zhly.setOnNotFastClick
import com.meltavan.zhly.toParamString
import com.meltavan.zhly.user
import com.meltavan.zhly.camera2.cyryzps
import com.meltavan.zhly.camera2.needPasswordLogin
import com.meltavan.zhly.camera2.setFaceCall
import com.meltavan.zhly.camera2.updatetime
import com.meltavan.zhly.camera2.FaceLoginActivity
import com.meltavan.zhly.main.MainActivity
import com.tencent.bugly.crashreport.CrashReport
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID

class LoginActivity : AppCompatActivity() {

    /**
     * Holds the agreement popup; it is replaced each time the agreement link is tapped.
     */
    var userAgreePop: PopupWindow? = null
    /**
     * Device id sent as deviceId; it stays empty until readUUID succeeds and keeps its old value
     * if reading fails.
     */
    var uid="";
    companion object{
        var NOT_AUTO_LOGIN="NOT_AUTO_LOGIN"
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The popup's buttons only tick or untick the agreement checkbox, and login() refuses to
        // post unless it is ticked.
        findViewById<TextView>(R.id.login_to_agreement).setOnNotFastClick {
            userAgreePop = openAnyViewWindowCenter(R.layout.pop_user_agreement, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            userAgreePop?.contentView?.findViewById<TextView>(R.id.pop_no_agree)?.setOnNotFastClick {
                //点击了不同意
                userAgreePop?.dismiss()
                findViewById<CheckBox>(R.id.login_check_agreement).isChecked = false
            }
            userAgreePop?.contentView?.findViewById<TextView>(R.id.pop_agree)?.setOnNotFastClick {
                //点击了同意
                userAgreePop?.dismiss()
                findViewById<CheckBox>(R.id.login_check_agreement).isChecked = true
            }
        }

        //点击登录
        findViewById<TextView>(R.id.login_enter).setOnClickListener {
            login()
        }


        //读取上一次登录的手机号
        findViewById<EditText>(R.id.login_phone_et).setText(load("user", this))

        //点击忘记密码
        findViewById<TextView>(R.id.tv_find_password).setOnClickListener {
            startActivity(Intent(this,FindPasswordActivity::class.java))
        }

        // Auto-login is started from the version check's reply, so it does not run directly from
        // onCreate.
        upApp()

        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false);
        // Asks for runtime permissions with an empty callback; login() and loginBySP check the
        // permissions again before using them.
        signPermissions(this){

        }
    }

    /**
     * Gets a device id that stays the same across runs, stored as zhly/uuid.txt on external
     * storage: it writes a new random UUID when the file is missing, otherwise it reads the stored
     * one back. Any exception is only printed.
     */
    fun readUUID() {
        loge("读取设备信息","ReadUUId")
        val sdCardPath = Environment.getExternalStorageDirectory()
        val filePath = sdCardPath.absolutePath + File.separator+"zhly"
        val targetFile = File(filePath)
        val targetFileUUID = File(filePath+File.separator + "uuid.txt")
        loge(targetFileUUID.path,"ReadUUId")
        try{
            // A zero-length file is treated like a missing one, so an empty file gets a fresh id.
            if(!targetFileUUID.exists() || targetFileUUID.length() == 0L){    //  判断这个目的文件是否是存在的（空文件重新写入）
                targetFile.mkdirs()  //  创建文件夹
                targetFileUUID.createNewFile()//创建文件
                // append=false overwrites the file, so it holds only the new id.
                val fos = FileOutputStream(filePath+File.separator + "uuid.txt", false)    //  创建文件输出流，将生成的uuid写入刚创建的txt文件
                uid=UUID.randomUUID().toString()
                fos.use { it.write(uid.toByteArray()) }
            }else{
                val fis = FileInputStream(filePath+File.separator + "uuid.txt")
                // One read into 1024 bytes is enough, because a UUID string is 36 characters.
                val buffer = ByteArray(1024)
                val len = fis.use { it.read(buffer) }
                uid=String(buffer, 0, len)
            }

        }catch ( e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * Steps run in this order: storage permission, then readUUID, then camera permission, then
     * field checks, then the request. The file needs storage access, and uid must be set before
     * the body is built.
     */
    fun login() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            toast("请给予运行权限",this)
            signPermissions(this){
            }
            return
        }
        readUUID()

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            toast("请给予运行权限",this)
            signPermissions(this){
            }
            return
        }
        val userName=findViewById<EditText>(R.id.login_phone_et)
        val userPwd=findViewById<EditText>(R.id.login_pwd_et)
        val agreement=findViewById<CheckBox>(R.id.login_check_agreement)

        // Only the first failed check shows a toast: empty phone, then empty password, then
        // unticked agreement.
        if (userName.text.toString()==""){
            toast("请输入手机号",this)
        }else if (userPwd.text.toString()==""){
            toast("请输入密码",this)
        }else if (!agreement.isChecked){
            toast("请同意用户协议",this)
        }else{
            Http.post{
                url= LOGIN;

                // The phone, password and deviceId are packed into one JSON string and passed to
                // minus under the key "data".
                minus("data", JSONObject().put("phone", userName.text.toString()).put("password", userPwd.text.toString()).put("deviceId", uid).toString())
                success {data->
                    when(data["status"]){
                        "0000","0004","0005"->{
                            // Each field must come back as a string, otherwise the cast throws.
                            com.meltavan.zhly.user=User(data["lvmc"] as String, data["lvbm"] as String, data["dqrq"] as String, data["wzrzzt"] as String, data["lgzt"] as String, data["phone"] as String, data["xm"] as String, data["appdqrq"] as String, data["token"] as String, data["lgjd"] as String, data["lgwd"] as String, data["hylx"] as String)
                            // savePwd reads the input fields and the user just assigned, so it
                            // must run after this line.
                            savePwd()
                            // When needPasswordLogin is set, the face step is skipped and the flag
                            // is reset before going to MainActivity.
                            if (needPasswordLogin){
                                startActivity(Intent(this@LoginActivity,MainActivity::class.java))
                                needPasswordLogin=false
                                finish()
                            }else getEmployees()

                            toast(data["message"]as String,this@LoginActivity)
                        }else->{
                            toast(data["message"]as String,this@LoginActivity)
                        }
                    }

                }

                fail {
                    toast("网络错误",this@LoginActivity)
                }

            }

        }
    }

    /**
     * Sends lvbm, phone and updatetime to ALL_PHOTO. Only a 0000 reply replaces cyryzps with each
     * entry's zpxx; any other reply keeps the old list. The routing below runs either way.
     */
    fun getEmployees(){
        val dialog=onLoad(this)
        val map= addData(addData(addData(buildParam(),"lvbm", load("lvbm", this)),"phone", load("user", this)),"updatetime",
            updatetime)
        Http.postjson{
            url=ALL_PHOTO
            jsonParam= toParamString(map)
            success {data->
                if (data["status"]=="0000"){
                    cyryzps.clear()
                    (data["piclist"] as ArrayList<Map<*,*>>).forEach {
                        cyryzps.add(it["zpxx"].toString())
                    }
                    updatetime=data["updatetime"] as String
                }
                when{
                    // Routing: an empty list shows the add-face dialog and clears HAS_FACE;
                    // otherwise the first run (HAS_INIT_APP unset) opens MainActivity; otherwise
                    // face login starts with ONEBYANY. Example: three photos on a first launch
                    // open MainActivity, and the next launch goes to face login.
                    cyryzps.size==0->{
                        showAddFaceDialog()
                        saveSPBoolean(false, this@LoginActivity, HAS_FACE)
                    }!loadSPBoolean(HAS_INIT_APP, this@LoginActivity)->{
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                }else ->{
                    toFaceLogin(FaceLoginActivity.ONEBYANY)
                }
                }
                // HAS_INIT_APP is set only after routing, so the first-run check above still sees
                // the old value.
                if (!loadSPBoolean(HAS_INIT_APP, this@LoginActivity)){
                    saveSPBoolean(true, this@LoginActivity, HAS_INIT_APP)
                }
                dialog?.dismiss()
            }
            fail {
                toast("网络错误",this@LoginActivity)
                dialog?.dismiss()

            }
        }
    }

    /**
     * Logs in again with the saved phone and password. It checks only storage permission, does no
     * field checks and calls no savePwd. A failed status is ignored without any message.
     */
    fun loginBySP(){
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            toast("请给予运行权限",this)
            signPermissions(this){
            }
            return
        }
        readUUID()

        Http.post{
            url= LOGIN
            minus("data", JSONObject().put("phone", load("user", this@LoginActivity)).put("password", load("pwd", this@LoginActivity)).put("deviceId", uid).toString())
            success {data->
                when(data["status"]){
                    "0000","0004","0005"->{
                        com.meltavan.zhly.user=User(data["lvmc"] as String, data["lvbm"] as String, data["dqrq"] as String, data["wzrzzt"] as String, data["lgzt"] as String, data["phone"] as String, data["xm"] as String, data["appdqrq"] as String, data["token"] as String, data["lgjd"] as String, data["lgwd"] as String, data["hylx"] as String)
                        getEmployees()
                    }
                    else->{
                    }
                }

            }

            fail {
                toast("网络错误",this@LoginActivity)
            }

        }

    }

    /**
     * Registers checkFaceCall as the face callback before starting FaceLoginActivity with the
     * given flag, then closes this screen.
     */
    fun toFaceLogin(faceType: String) {
        setFaceCall{this.checkFaceCall()}
        startActivity(Intent(this,FaceLoginActivity::class.java).putExtra(FaceLoginActivity.FACEFLAG,faceType))
        finish()

    }

    /**
     * Reuses the dialog_logout layout with a new title. Cancel goes to MainActivity; confirm
     * clears needPasswordLogin and starts face enrolment with ADD. The dialog cannot be cancelled,
     * so the user has to pick one.
     */
    internal fun showAddFaceDialog() {
        // Declared before the listeners so the click lambdas can dismiss the dialog once
        // builder.show() sets it.
        var dialog: AlertDialog?=null
        var builder=AlertDialog.Builder(this)
        var layout=layoutInflater.inflate(R.layout.dialog_logout,null,false)
        layout.findViewById<TextView>(R.id.dialog_title).text="是否录入人脸"
        layout.findViewById<TextView>(R.id.logout_log_cancel).setOnClickListener {
            dialog?.dismiss()
            startActivity(Intent(this,MainActivity::class.java))
            finish()
        }
        layout.findViewById<TextView>(R.id.logout_log_enter).setOnClickListener {
            needPasswordLogin=false
            toFaceLogin(FaceLoginActivity.ADD)}

        builder.setView(layout)

        dialog=builder.show()
        dialog?.setCancelable(false)
    }

    fun checkFaceCall(){
        this.startActivity(Intent(this,MainActivity::class.java))
    }

    /**
     * Saves the keys "user", "pwd" and "lvbm", which faceLogin, loginBySP and getEmployees read on
     * later runs.
     */
    fun savePwd() {
        save(findViewById<EditText>(R.id.login_phone_et).text.toString(),this,"user")
        save(findViewById<EditText>(R.id.login_pwd_et).text.toString(),this,"pwd")
        save( com.meltavan.zhly.user.lvbm,this,"lvbm")
    }

    /**
     * Set when the user taps update, so the dismiss listener in showUpApp does not start
     * auto-login during a download.
     */
    var isUp = false
    /**
     * Sends the app name. On 0000, any difference between bbh and the installed versionName shows
     * the update dialog. The check is plain string inequality, not an ordering. An equal version
     * goes to faceLogin, and a non-0000 reply does neither.
     */
    fun upApp(){
        val map= addData(buildParam(), "appName",
                this.getAppName()!!)
        Http.postjson{
            url= UP_APP
            jsonParam= toParamString(map)
            success {data->
                if (data["status"]=="0000") {
                    if (data["bbh"] as String != this@LoginActivity.getVersionName()){
                        showUpApp(data["url"] as String, data["sfqz"] as String) { this@LoginActivity.upPro(it) }

                    }else{
                       faceLogin()
                    }
                }
            }
        }
    }

    /**
     * Returns the given url when it is not null; otherwise it picks one of two download pages by
     * whether the app name contains the given text.
     */
    fun checkName(url : String?) : String{
        return url ?:
            if(this.getAppName()!!.contains("网约房")){
                "http://download.example/app/getDownload.html?clientType=zhly_wyb"
            }else{
                "http://download.example/app/getDownload.html?clientType=zhly"
            }
    }

    /**
     * Set by onProLoad when an update starts; while it is null, upPro does nothing.
     */
    var proColl: LoadController? = null
    fun upPro(progress: Int) {
        runOnUiThread {
            if (proColl != null) {
                proColl?.process?.progress = progress
                proColl?.progressText?.text = "$progress%"
                // Moves the percent label to trail the filled part of the bar. For example, width
                // 750 gives 750/100 = 7 (integer division), at 50% that is 350, and a 60-pixel
                // label gives 350-60-2 = 288. The margin is applied only when positive.
                val i = (proColl!!.process!!.width / 100 * progress) - proColl!!.progressText!!.width - 2
                if (i>0){
                    (proColl?.progressText?.layoutParams as ConstraintLayout.LayoutParams).leftMargin = i
                    // Assigning the same params again makes the view lay out with the new margin.
                    proColl?.progressText?.layoutParams = proColl?.progressText?.layoutParams
                }
            }

        }
    }

    /**
     * Tapping update sets isUp, opens the progress loader, starts the download with the progress
     * callback and dismisses the dialog. When force is "1" the dialog cannot be cancelled;
     * otherwise closing it without updating triggers faceLogin.
     */
    fun showUpApp(url: String, force: String, progress: (Int) -> Unit){
        var dialog: AlertDialog?=null
        var builder = AlertDialog.Builder(this)
        var layout = layoutInflater.inflate(R.layout.dialog_pro_load, null, false)
        layout.findViewById<TextView>(R.id.up_app_now).setOnClickListener {
            isUp=true
            proColl=onProLoad(this)
            UpdateChecker.goToDownload(
                this, url, progress)
            dialog?.dismiss()

        }
        builder.setView(layout)
        dialog = builder.show()
        dialog?.setOnDismissListener {
            if (!isUp) faceLogin()
        }
        if (force=="1"){
            dialog?.setCancelable(false)
        }
    }

    /**
     * Auto-login needs a saved phone, a saved password and HAS_FACE all set; it then ticks the
     * agreement and calls loginBySP unless needPasswordLogin is set. Otherwise it unticks the
     * agreement and clears the password field.
     */
    fun faceLogin() {
        if (load("user",this).isNotEmpty()&&load("pwd", this).isNotEmpty() && loadSPBoolean(HAS_FACE, this@LoginActivity))
        {
            findViewById<CheckBox>(R.id.login_check_agreement).isChecked=true
            if (!needPasswordLogin) loginBySP()
        }else{
            findViewById<CheckBox>(R.id.login_check_agreement).isChecked=false
            findViewById<EditText>(R.id.login_pwd_et).setText("")
        }


    }
}
