/*
 * Reads ID cards through Activity extension functions, either with the device's NFC adapter or,
 * when the device has none, with an OTG reader as well. Each card read is handed to the caller's
 * callback as an IdCardBean. The readers, the adapter and the PendingIntent live in file-level
 * variables shared by every activity, so initNFC must run first. After that, onResumeNFC and
 * onPauseNFC switch foreground dispatch on and off, onNewIntentNFC feeds tag intents to the NFC
 * reader, and onDestroyNFC stops reading. initCode copies the card fields into the bean and
 * derives the birthday, sex, ethnic group and validity codes.
 */
package com.meltavan.zhly.nfc

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter

import com.meltavan.tool.toast
import com.meltavan.tool.bitmap.setBitmapSize
import com.meltavan.zhly.utils.BitmapUtil
import com.meltavan.zhly.utils.MediaPlayerUtil
import com.csht.common.listener.ReadCardListener
import com.csht.netty.entry.IdCard
import com.csht.netty.entry.Info
import com.csht.netty.longClient.ReadCardApiNfc
import com.csht.otgNfc.ReadCardApiOtg

/**
 * These are overwritten by each initNFC call, so the most recently initialised activity owns them.
 */
private var readCardApiNfc: ReadCardApiNfc? = null
private var readCardApiOtg: ReadCardApiOtg? = null
private var nfcAdapter: NfcAdapter? = null
private var mPendingIntent: PendingIntent? = null

private const val nationData =
    "01,汉族;02,蒙古族;03,回族;04,藏族;05,维吾尔族;06,苗族;07,彝族;08,壮族;09,布依族;10,朝鲜族;11,满族;12,侗族;13,瑶族;14,白族;15,土家族;16,哈尼族;17,哈萨克族;18,傣族;19,黎族;20,傈僳族;21,佤族;22,畲族;23,高山族;24,拉祜族;25,水族;26,东乡族;27,纳西族;28,景颇族;29,柯尔克孜族;30,土族;31,达斡尔族;32,仫佬族;33,羌族;34,布朗族;35,撒拉族;36,毛南族;37,仡佬族;38,锡伯族;39,阿昌族;40,普米族;41,塔吉克族;42,怒族;43,乌孜别克族;44,俄罗斯族;45,鄂温克族;46,德昂族;47,保安族;48,裕固族;49,京族;50,塔塔尔族;51,独龙族;52,鄂伦春族;53,赫哲族;54,门巴族;55,珞巴族;56,基诺族;57,其它;98,外国人入籍"
/**
 * Maps an ethnic group name to its two-digit code, the reverse of the order in nationData; filled
 * once on the first initNFC call and shared across activities.
 */
private val nationCodes: MutableMap<String, String> = mutableMapOf()

//初始化NFC(读身份证)
fun Activity.initNFC(idCardCall: (IdCardBean) -> Unit) {
    // Built only once, when the map is empty; an entry such as "01,汉族" is split and stored as 汉族 →
    // 01.
    if (nationCodes.size==0) {
        nationData.split(";").apply {
            forEach {
                val s = it.split(",")
                nationCodes[s[1]] = s[0]
            }
        }
    }
    val activity = this
    //初始化nfcAdapter
    nfcAdapter = NfcAdapter.getDefaultAdapter(applicationContext)
    // A null adapter means the device has no NFC, so an OTG reader is created as the alternative.
    if (nfcAdapter == null) {
        //该设备不支持NFC
        toast("此设备不支持NFC,即将转入外接设备", this)

        readCardApiOtg = ReadCardApiOtg(
            applicationContext, "idcard-server.example", 8222, "YOUR_APP_KEY",
            object : ReadCardListener {
                override fun onReadIcCardFail(code: Int, errType: Int, msg: String?) {

                }

                override fun onReadIcCardSuccess(type: Int, cardNo: String?) {

                }

                override fun onReadCardFail(code: Int, errType: Int, msg: String?) {
                    msg?.let {
                        toast(msg, activity)
                    }
                }

                override fun onReadCardStateChanged(type: Int, state: Int, errorMsg: String?) {
                }

                override fun onReadCardSuccess(type: Int, readCard: IdCard?, info: Info?) {
                    val idCardBean = IdCardBean()
                    // The !! throws if the library reports success with a null card.
                    initCode(idCardBean, readCard!!)
                    // The OTG path encodes the card's own photo, unlike the NFC path below, which
                    // uses the reader's bitmap.
                    idCardBean.zjzp = BitmapUtil.bitmapToBase64(readCard.photo)
                    idCardCall(idCardBean)
                }
            }
        )
        // 是否保存读身份证log日志文件
        readCardApiOtg!!.setSaveLogFileFlag(true)
        readCardApiOtg!!.setVoiceOpen(true)
    } else {
        //获取NFC是否开启
        if (!nfcAdapter!!.isEnabled) {
            //请在系统设置中先启用NFC功能
            toast("请在系统设置中先启用NFC功能", activity)
            MediaPlayerUtil.playAudio(activity, "open_nfc.mp3")
        } else {
            MediaPlayerUtil.playAudio(activity, "nfc_read_tip.mp3")
        }
    }
    // Created whether or not an adapter exists, but onDestroyNFC stops it only when the adapter is
    // non-null.
    readCardApiNfc = ReadCardApiNfc(
        activity, "idcard-server.example", 8222, "YOUR_APP_KEY",
        object : ReadCardListener {
            override fun onReadIcCardFail(code: Int, errType: Int, msg: String?) {

            }

            override fun onReadIcCardSuccess(type: Int, cardNo: String?) {

            }

            override fun onReadCardFail(code: Int, errType: Int, msg: String?) {
                msg?.let {
                    toast(msg, activity)
                }
            }

            override fun onReadCardStateChanged(type: Int, state: Int, errorMsg: String) {
                //109:连接服务器失败
                if (state == 109) {
                    toast("连接服务器失败", activity)
                }
            }

            override fun onReadCardSuccess(type: Int, readCard: IdCard?, info: Info?) {
                val idCardBean = IdCardBean()
                initCode(idCardBean, readCard!!)
                // The photo is taken from the reader's bmp and passed through setBitmapSize(512)
                // before Base64 encoding.
                idCardBean.zjzp = BitmapUtil.bitmapToBase64(readCardApiNfc!!.bmp.setBitmapSize(512))
                idCardCall(idCardBean)
            }
        }
    )
    // Targets this same activity class with SINGLE_TOP, so a tag intent reaches the running
    // instance through onNewIntent.
    mPendingIntent = PendingIntent.getActivity(
        applicationContext,
        0, Intent(
            activity,
            this.javaClass
        ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0
    )
}

fun initCode(idCard: IdCardBean, readCard: IdCard): IdCardBean = idCard.run {
    xm = readCard.name.trim()
    zjhm = readCard.id
    address = readCard.address.trim()
    // Expects at least eight digits, for example "19900102" becomes "1990-01-02"; a shorter value
    // throws.
    birthday =
        "${readCard.birthday.substring(0, 4)}-${readCard.birthday.substring(4, 6)}-${
            readCard.birthday.substring(
                6,
                8
            )
        }"
    startdate = readCard.startDate
    enddate = readCard.endDate
    sexname = readCard.sex
    fzjg = readCard.issue.trim()
    zjzpBitmap = readCard.photo
    // Appends 族 to match the names in nationData, so "汉" maps to code "01"; an unmatched name
    // leaves nationcode null.
    nationname = readCard.nation + "族"
    nationcode = nationCodes[nationname]
    //1.男 2.女
    sexcode = when (sexname) {
        "男" -> "1"
        else -> "2"
    }
    //判断证件有效期1.10年、2.20年、3.长期、4.5年
    if (readCard.endDate != "9999/12/31 23:59:59" && readCard.endDate.trim() != "长期") {
        // Validity is derived only when the start date is not this sentinel; otherwise the
        // validity fields stay unset.
        if (readCard.startDate != "0001/1/1 0:00:00") {
            // Compares years only, for example 2015 to 2035 gives 20, which maps to code "2"; any
            // difference other than 5, 10 or 20 leaves validity unset.
            when (readCard.endDate.substring(0, 4).toInt() - readCard.startDate.substring(
                0,
                4
            ).toInt()) {
                5 -> {
                    validitycode = "4"
                    validityname = "5年"
                }
                10 -> {
                    validitycode = "1"
                    validityname = "10年"
                }
                20 -> {
                    validitycode = "2"
                    validityname = "20年"
                }
            }
        }
    } else {
        // An end date of 9999/12/31 or the text 长期 counts as long-term.
        validitycode = "3"
        validityname = "长期"
    }
    // Returns the same bean it was given, now filled in.
    this
}

//onResume中添加NFC硬件调度
fun Activity.onResumeNFC() {
    nfcAdapter?:return
    // Null filters and tech lists route every tag to this activity while it is in the foreground.
    nfcAdapter?.enableForegroundDispatch(this, mPendingIntent, null, null)
}

//onPause中释放NFC硬件调度
fun Activity.onPauseNFC() {
    nfcAdapter?:return
    nfcAdapter?.disableForegroundDispatch(this)
}

//onDestroy中停止读卡
fun Activity.onDestroyNFC() {
    if (nfcAdapter!=null){
        readCardApiNfc!!.stopRead()
    }
    readCardApiOtg?.stopRead()
}

//onNewIntent中处理NFC读卡
fun Activity.onNewIntentNFC(intent: Intent?) {
    intent?.apply {
        // Hands the tag intent and the activity to the NFC reader; the !! throws if initNFC was
        // never called.
        readCardApiNfc!!.readCardOpr(this, this@onNewIntentNFC)
    }
}
