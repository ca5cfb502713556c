package com.meltavan.zhly.camera2

import com.meltavan.zhly.BASE_URL

/** Photos (base64) of the hotel's employees, compared at face login. */
val cyryzps = ArrayList<String>()

/** Certificate photos (base64) that FaceVerifyActivity compares with: all of zjzps (ONEBYANY), or zjzp (ONEBYONE). */
val zjzps = ArrayList<String>()
/**
 * The one photo compared in ONEBYONE mode.
 */
var zjzp = ""

/** The employee photo list's time stamp, as the server last gave it. */
var updatetime = ""

/** Set when the next login must be by password: no automatic login, no face login after it. */
var needPasswordLogin = false

/** Uploads employee photos (piclist) and answers with the whole list. */
val getEmployees get() = BASE_URL + "addEmployees"

data class CheckInfo(val xczp: String, val score: String, val result: String, val position: Int)

/**
 * Holds one callback at a time: each setFaceCall replaces the last.
 */
private var faceCallback: ((CheckInfo) -> Unit)? = null

/** What runs when a face check passes. */
fun setFaceCall(call: (CheckInfo) -> Unit) {
    faceCallback = call
}

/**
 * Does nothing when no callback is set.
 */
fun faceCall(info: CheckInfo) {
    faceCallback?.invoke(info)
}
