/*
 * Runs a camera face check and closes the screen when it passes or after three failed attempts.
 * Tapping the start button registers a callback with CameraFragment, and the first frame delivered
 * while isUpdata is false is verified. ONEBYONE sends the frame and zjzp in an HTTP post, while
 * ONEBYANY compares the frame locally with each entry of zjzps. checkFaceResult judges each score:
 * 80 or more passes at once, and scores from 60 up to 80 count toward a pass on the third one. A
 * failure clears the callback, so the button must be tapped again for the next attempt.
 */
package com.meltavan.zhly.camera2

import android.graphics.Bitmap
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.meltavan.tool.http.Http
import com.meltavan.tool.toast
import com.meltavan.zhly.CHECK_PEOPLE
import com.meltavan.zhly.R
import com.meltavan.zhly.utils.BitmapUtil
import com.meltavan.zhly.utils.FaceCompareUtil
import com.meltavan.zhly.utils.MediaPlayerUtil
import com.meltavan.zhly.utils.NumberUtil

/**
 * 人脸识别
 */
class FaceVerifyActivity : AppCompatActivity() {

    /**
     * Created and attached only when still null in onCreate; every other use goes through a safe
     * call.
     */
    internal var mCameraFragment: CameraFragment? = null
    /**
     * Raised once per accepted frame; failure handling ends the screen when it reaches 3.
     */
    var verifyCountTotal: Int = 0
    /**
     * Counts scores from 60 up to 80 across all attempts and photos and is never reset.
     */
    var verifyCountTrue: Int = 0
    /**
     * Together with the next two fields, holds the highest borderline score seen so far, used when
     * the third borderline score passes.
     */
    var xczpCurrent: String = ""
    var resultCurrent: String = ""
    var positionCurrent: Int = -1
    /**
     * Stays true while a frame is being checked, so frames arriving before the result are ignored;
     * it is reset only on a failure with attempts left.
     */
    var isUpdata: Boolean = false
    /**
     * Set only by a pass, and lets checkFaceList skip failure handling.
     */
    var hasPerson: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_face_verify)
        if (null == mCameraFragment) {
            mCameraFragment = CameraFragment()
            supportFragmentManager.beginTransaction().replace(R.id.container, mCameraFragment!!)
                .commit()
        }
        initCamera()
        init()
    }

    fun init() {
        MediaPlayerUtil.playAudio(this@FaceVerifyActivity, "face_check_click.mp3")
        findViewById<TextView>(R.id.start_check_face).setOnClickListener {
            MediaPlayerUtil.playAudio(this@FaceVerifyActivity, "face_checking.mp3")
            this@FaceVerifyActivity.findViewById<TextView>(R.id.start_check_face)
                .setText(this@FaceVerifyActivity.getString(R.string.face_verifing))
            mCameraFragment?.setUpBitmap(object : CameraFragment.UpBitmap {
                override fun upBitmap(xczpBitmap: Bitmap) {
                    if (!isUpdata) {
                        verifyCountTotal++
                        isUpdata = true
                        // Both branches change views or call finish, so the work runs on the UI
                        // thread.
                        runOnUiThread {
                            // With any other flag value neither branch runs and isUpdata stays
                            // true, so no later frame is checked.
                            val flag = intent.getStringExtra(FACEFLAG)
                            if (flag == ONEBYONE) {
                                checkFace(xczpBitmap)
                            } else if (flag == ONEBYANY) {
                                checkFaceList(xczpBitmap)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * 多人核验
     */
    fun checkFaceList(xczpBitmap: Bitmap) {
        val xczp = BitmapUtil.bitmapToBase64(xczpBitmap)
        for (i in zjzps.indices) {
            // Empty photo entries are skipped.
            if (zjzps[i].length == 0)
                continue
            val zjzpBitmap = BitmapUtil.base64ToBitmap(zjzps[i])
            val result = FaceCompareUtil.getInstance(this@FaceVerifyActivity)
                .compareFace(zjzpBitmap, xczpBitmap)
            // An empty result gives no score for this photo, so it cannot count toward a pass.
            if (result.length != 0) {
                // Scaled by 100 before comparing with the 80 and 60 thresholds.
                val faceResult = NumberUtil.commonMul(result, "100")
                // A pass finishes the screen, so later photos must not raise a second pass.
                if (checkFaceResult(faceResult, xczp, i))
                    break
            }
        }

        if (!hasPerson) {
            // For example, after the first failed attempt the label shows 3 - 1 = 2 remaining
            // tries.
            if (verifyCountTotal == 3) {
                MediaPlayerUtil.playAudio(this@FaceVerifyActivity, "face_check_fail.mp3")
                finish()
            } else {
                isUpdata = false
                findViewById<TextView>(R.id.start_check_face).setText("核验失败，剩余次数" + (3 - verifyCountTotal))
                findViewById<TextView>(R.id.start_check_face).setTextColor(resources.getColor(R.color.redPrimary))

                // Clears the callback so no frame is checked until the button is tapped again.
                mCameraFragment?.setUpBitmap(null)
            }
        }
    }

    /**
     * 单人核验
     */
    fun checkFace(xczpBitmap: Bitmap) {
        val key = "YOUR_API_KEY"
        val xczp = BitmapUtil.bitmapToBase64(xczpBitmap)
        Http.post {
            setUrl(CHECK_PEOPLE)
            minus("key", key)
            minus("face1", "data:image/jpg;base64,$xczp")
            minus("face2", "data:image/jpg;base64,$zjzp")
            success {
                findViewById<TextView>(R.id.start_check_face).setText(getString(R.string.start_face_verify))
                // The cast throws if the error field is not a String.
                if (it.get("error") as String == "0") {
                    // The callback is cleared before judging, so no second frame arrives while
                    // this result is handled.
                    mCameraFragment?.setUpBitmap(null)
                    val result = it.get("result") as String
                    val faceResult = NumberUtil.commonMul(result, "100")

                    // -1 is passed because a single comparison has no list position.
                    if (!checkFaceResult(faceResult, xczp, -1))
                        checkFail()
                } else {
                    checkFail()
                }
            }

            fail {
                checkFail()
            }
        }
    }

    /**
     * 判断结果
     */
    internal fun checkFaceResult(
        faceResult: String,
        face: String,
        position: Int
    ): Boolean {

        // Any result other than -1 from compareNumber means the score is at least 80.
        if (NumberUtil.compareNumber(faceResult, "80") != -1) {//大于等于80   核验通过
            hasPerson = true
            MediaPlayerUtil.playAudio(this@FaceVerifyActivity, "face_check_suc.mp3")
            faceCall(CheckInfo(face, faceResult, "通过", position))
            finish()

            return true
        } else if (NumberUtil.compareNumber(
                faceResult,
                "80"
            ) == -1 && NumberUtil.compareNumber(faceResult, "60") != -1
        ) {//结果小于80  若有3次大于60的退出，不在往下执行
            // For example, borderline scores of 70, 65 and 75 on three frames give a pass on the
            // third, reported with the photo that scored 75.
            verifyCountTrue++
            //存一下最大的
            if (NumberUtil.compareNumber(faceResult, resultCurrent) == 1) {
                xczpCurrent = face
                resultCurrent = faceResult
                positionCurrent = position
            }
            // The exact check works because the count rises by one per call and the screen
            // finishes once it hits 3.
            if (verifyCountTrue == 3) {//3次大于60
                hasPerson = true
                MediaPlayerUtil.playAudio(this@FaceVerifyActivity, "face_check_suc.mp3")
                faceCall(CheckInfo(xczpCurrent, resultCurrent, "通过", positionCurrent))
                finish()
                return true
            }
        }
        // Returned for scores below 60 and for borderline scores before the third one.
        return false
    }


    /**
     * 初始化摄像头
     */
    fun initCamera() {
        // Sizes the preview box from the screen width; a 1080 px width gives 864 by 1134 px.
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        val layout =
            findViewById<LinearLayout>(R.id.ll_face_verify).layoutParams as LinearLayout.LayoutParams
        layout.width = (width * 0.8).toInt()
        layout.height = (width * 1.05).toInt()
        findViewById<LinearLayout>(R.id.ll_face_verify).layoutParams = layout

        findViewById<TextView>(R.id.btn_switch_camera).setOnClickListener {
            mCameraFragment?.switchCamera()
        }
    }

    /**
     * 核验失败
     */
    fun checkFail() {
        // Unlike the list path, this failure shows a toast instead of playing the failure audio.
        if (verifyCountTotal == 3) {
            getString(R.string.verify_fail).toast(this)
            finish()
        } else {
            isUpdata = false
            findViewById<TextView>(R.id.start_check_face).setText("核验失败，剩余次数" + (3 - verifyCountTotal))
            findViewById<TextView>(R.id.start_check_face).setTextColor(resources.getColor(R.color.redPrimary))
            mCameraFragment?.setUpBitmap(null)
        }
    }

    /**
     * The intent extra under FACEFLAG picks which check runs.
     */
    companion object {
        val FACEFLAG = "FACEFLAG"
        val ONEBYONE = "ONEBYONE"
        val ONEBYANY = "ONEBYANY"
    }
}
