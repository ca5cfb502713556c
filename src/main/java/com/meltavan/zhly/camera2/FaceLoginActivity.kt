/*
 * Runs a face check or enrolls a face with the camera, chosen by the FACEFLAG intent extra:
 * ONEBYANY matches a frame against the stored photos in cyryzps, and ADD uploads a frame and then
 * reloads that list. A press of start_check_face installs a callback on CameraFragment, and the
 * first frame it delivers goes to checkFaceList or addEmployees. isUpdata blocks further frames
 * until a failed attempt resets it. A check passes on one score of at least 80 or on three scores
 * from 60 up to 80. After three failed attempts the user is sent to LoginActivity for a password
 * login.
 */
package com.meltavan.zhly.camera2

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.tool.cache.HAS_FACE
import com.meltavan.tool.cache.saveSPBoolean
import com.meltavan.tool.http.Http
import com.meltavan.tool.loge
import com.meltavan.tool.toast
import com.meltavan.zhly.R
import com.meltavan.zhly.addData
import com.meltavan.zhly.buildParam
import com.meltavan.zhly.login.LoginActivity
import com.meltavan.zhly.onLoad
import com.meltavan.zhly.user
import com.meltavan.zhly.utils.BitmapUtil
import com.meltavan.zhly.utils.FaceCompareUtil
import com.meltavan.zhly.utils.MediaPlayerUtil
import com.meltavan.zhly.utils.NumberUtil
import kotlinx.android.synthetic.main.act_face_login.*
import java.util.LinkedHashMap

class FaceLoginActivity : AppCompatActivity() {
    var verifyCountTotal = 0 //验证总次数，上限3次
    var verifyCountTrue = 0 //验证通过次数，需3次满足要求
    /**
     * The best score seen in the 60 to 80 band, with its frame and photo index; it is reported
     * once verifyCountTrue reaches 3.
     */
    var xczpCurrent = ""
    var resultCurrent = ""
    var positionCurrent = -1
    var isUpdata = false
    /**
     * Set only when checkFaceResult accepts a match; checkFaceList reads it after the loop to
     * decide whether the attempt failed.
     */
    var hasPerson = false

    /**
     * The key of the intent extra that picks the mode, and the two modes init handles.
     */
    companion object {
        val FACEFLAG = "FACEFLAG"
        val ONEBYANY = "ONEBYANY"
        val ADD = "ADD"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_face_login)
        if (mCameraFragment == null) {
            mCameraFragment = CameraFragment()
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.fl_camera, mCameraFragment!!).commit()
        }
        initCamera()
        init()
    }

    ///设置参数
    fun initCamera() {
        //获取屏幕信息
        var dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        var screenWidth = dm.widthPixels
        val layoutParams = ll_face_verify.layoutParams as LinearLayout.LayoutParams
        // The verify frame is sized from the screen width, for example 1080 px gives 864 by 1134
        // px.
        layoutParams.width = (0.8 * screenWidth).toInt()
        layoutParams.height = (1.05 * screenWidth).toInt()
        ll_face_verify.layoutParams = layoutParams

        btn_switch_camera.setOnClickListener {
            mCameraFragment?.switchCamera()
        }
    }

    private var mCameraFragment: CameraFragment? = null

    fun init() {
        when(intent.getStringExtra(FACEFLAG)){
            ONEBYANY -> MediaPlayerUtil.playAudio(this, "face_check_click.mp3")
            ADD -> initADD()
        }
        start_check_face.setOnClickListener {
            if (intent.getStringExtra(FACEFLAG).equals(ONEBYANY)) {
                MediaPlayerUtil.playAudio(this, "face_checking.mp3")
            }
            // A new callback is installed on each press, so the press arms the capture of one
            // frame.
            mCameraFragment?.setUpBitmap(object : CameraFragment.UpBitmap {
                override fun upBitmap(bitmap: Bitmap?) {
                    // isUpdata lets only one captured frame through per attempt. It is reset only
                    // after a failed check or upload, so frames delivered while a check or upload
                    // is still running are dropped.
                    if (!isUpdata) {
                        verifyCountTotal++
                        isUpdata = true
                        // The check and the upload update views, start activities and finish this
                        // one, so they are posted to the UI thread.
                        runOnUiThread {
                            when (intent.getStringExtra(FACEFLAG)) {
                                ONEBYANY -> checkFaceList(bitmap)
                                ADD -> addEmployees(bitmap)
                            }
                        }
                    }
                }
            })
        }
        // Leaves face login for LoginActivity and marks that a password login is needed.
        btn_to_login.setOnClickListener {
            needPasswordLogin = true
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    //采集头像
    fun initADD() {
        start_check_face.text = "确认添加"
        btn_to_login.visibility = View.GONE
    }

    fun checkFaceList(xczpBitmap : Bitmap?) {
        // The frame as Base64 is what is passed on in CheckInfo when a match is accepted.
        var xczp: String = BitmapUtil.bitmapToBase64(xczpBitmap)
        for (index in 0 until cyryzps.size) {
            // Empty entries in cyryzps are skipped.
            if (cyryzps[index].isNotEmpty()) {
                var bitmap = BitmapUtil.base64ToBitmap(cyryzps[index])
                var result = FaceCompareUtil.getInstance(this).compareFace(bitmap, xczpBitmap)
                if (result.isNotEmpty()) {
                    // The score is NumberUtil.commonMul of the comparer result and "100";
                    // checkFaceResult tests it against the thresholds 80 and 60.
                    var yzfs: String = NumberUtil.commonMul(result, "100")
                    "------->>校验分数:$yzfs".loge()
                    // The loop stops at the first accepted match; the activity is already
                    // finishing by then.
                    if (checkFaceResult(yzfs, xczp, index)) {
                        break
                    }
                }
            }
        }
        if (!hasPerson) {
            // verifyCountTotal counts accepted frames, so the third failure ends face login; after
            // the first failure the button shows 2 remaining.
            if (verifyCountTotal == 3) {
                //3次都不符合，切换登录界面
                needPasswordLogin = true
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            } else {
                start_check_face.text = "核验失败，剩余次数${3 - verifyCountTotal}"
                start_check_face.setTextColor(resources.getColor(R.color.redPrimary))
                isUpdata = false
                // The callback is removed, so the camera delivers no frame until the next press
                // installs one.
                mCameraFragment?.setUpBitmap(null)
            }
        }
    }

    ///通过人脸结果
    private fun checkFaceResult(faceResult: String, xczp: String, position: Int): Boolean {
        when {

            // A result other than -1 means the score is not below 80.
            NumberUtil.compareNumber(faceResult, "80") != -1 -> { //不低于80 直接通过
                hasPerson = true
                MediaPlayerUtil.playAudio(this, "face_check_suc.mp3")
                faceCall(CheckInfo(xczp, faceResult, "通过", position))
                finish()
                return true
            }

            // This case is 60 up to but not including 80.
            NumberUtil.compareNumber(faceResult, "80") == -1 && NumberUtil.compareNumber(faceResult, "60") != -1 -> { //60~80 需要三次
                verifyCountTrue++
                if (NumberUtil.compareNumber(faceResult, resultCurrent) == 1) {
                    xczpCurrent = xczp
                    resultCurrent = faceResult
                    positionCurrent = position
                }
                // verifyCountTrue counts every stored photo that scores in the band, in all
                // attempts. Two such photos in one attempt and one in a later attempt also pass.
                if (verifyCountTrue == 3) {
                    hasPerson = true
                    MediaPlayerUtil.playAudio(this, "face_check_suc.mp3")
                    faceCall(CheckInfo(xczpCurrent, resultCurrent, "通过", positionCurrent))
                    finish()
                    return true
                }
            }
        }
        // false makes checkFaceList go on to the next stored photo.
        return false
    }

    ///添加人员
    fun addEmployees(xczpBitmap : Bitmap?) {
        // The loading dialog is dismissed in both the success and the fail callbacks.
        val subDialog = onLoad(this)
        val xczp = BitmapUtil.bitmapToBase64(xczpBitmap)
        val xczpData = LinkedHashMap<String, String>()
        // piclist holds one map that carries the Base64 frame under zpxx.
        xczpData.put("zpxx", xczp)
        val param = buildParam().addData("lvbm", com.meltavan.zhly.user.lvbm).addData("piclist", arrayListOf(xczpData)).addData("phone", com.meltavan.zhly.user.phone)
        Http.postjson {
            url = getEmployees
            params = param
            success {
                if ((it["status"] as String) == "0000") {
                    // The frame is added locally; getEmployees then replaces the whole list with
                    // the server's copy.
                    cyryzps.add(xczp)
                    saveSPBoolean(true, this@FaceLoginActivity, HAS_FACE)
                    getEmployees()
                } else {
                    // As after a failed check: the next press of the button takes a new frame.
                    isUpdata = false
                    mCameraFragment?.setUpBitmap(null)
                }
                toast(it["message"] as String, this@FaceLoginActivity)
                subDialog.dismiss()
            }
            fail {
                toast("网络错误，添加失败", this@FaceLoginActivity)
                subDialog.dismiss()
                isUpdata = false
                mCameraFragment?.setUpBitmap(null)
            }
        }
    }

    ///重新获取人员
    @Suppress("UNCHECKED_CAST")
    fun getEmployees() {
        val subDialog = onLoad(this)
        val param =
            buildParam().addData("lvbm", com.meltavan.zhly.user.lvbm).addData("phone", com.meltavan.zhly.user.phone)
                .addData("updatetime", updatetime)
        Http.postjson {
            url = getEmployees
            params = param
            success {
                if ((it["status"] as String) == "0000") {
                    // The list and updatetime are replaced only on status 0000.
                    cyryzps.clear()
                    for (pic in it["piclist"] as ArrayList<Map<*, *>>) {
                        cyryzps.add(pic["zpxx"].toString())
                    }
                    updatetime = it["updatetime"] as String
                }
                subDialog.dismiss()
                // The pass result and finish happen on every successful response, whatever its
                // status.
                faceCall(CheckInfo("", "", "通过", -1))
                finish()
            }
            fail {
                // On a network failure the activity stays open and no result is reported.
                toast("网络错误", this@FaceLoginActivity)
                subDialog.dismiss()
            }
        }
    }
}
