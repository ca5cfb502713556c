/*
 * Check-in: each card that initNFC delivers is shown, its photo becomes zjzp, and
 * FaceVerifyActivity opens in ONEBYONE mode. The face result comes back through setFaceCall and is
 * shown below the card. Each lifecycle method forwards to its NFC hook.
 */
package com.meltavan.zhly.stayroom

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.meltavan.zhly.R
import com.meltavan.zhly.camera2.FaceVerifyActivity
import com.meltavan.zhly.camera2.setFaceCall
import com.meltavan.zhly.camera2.zjzp
import com.meltavan.zhly.nfc.initNFC
import com.meltavan.zhly.nfc.onDestroyNFC
import com.meltavan.zhly.nfc.onNewIntentNFC
import com.meltavan.zhly.nfc.onPauseNFC
import com.meltavan.zhly.nfc.onResumeNFC

// 入住：读取住客身份证，再将住客人脸与证件照核验。
class StayRoomActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stay_room)
        initNFC { card ->
            findViewById<TextView>(R.id.stay_card_info).text =
                    "${card.xm}  ${card.sexname}  ${card.nationname}\n${card.zjhm}\n${card.birthday}\n${card.address}\n有效期:${card.validityname ?: card.enddate}"
            // Clears the previous guest's result before the new check.
            findViewById<TextView>(R.id.stay_face_result).text = ""
            zjzp = card.zjzp ?: ""
            // There is one shared slot, so registering here replaces whatever callback another
            // screen set.
            setFaceCall {
                findViewById<TextView>(R.id.stay_face_result).text = "人脸核验${it.result}，分数${it.score}"
            }
            startActivity(Intent(this, FaceVerifyActivity::class.java)
                    .putExtra(FaceVerifyActivity.FACEFLAG, FaceVerifyActivity.ONEBYONE))
        }
    }

    override fun onResume() {
        super.onResume()
        onResumeNFC()
    }

    override fun onPause() {
        super.onPause()
        onPauseNFC()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Intents delivered to this running instance go to the NFC handler.
        onNewIntentNFC(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        onDestroyNFC()
    }
}
