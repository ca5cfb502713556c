package com.meltavan.zhly.nfc

import android.graphics.Bitmap

/** A read ID card, as initCode fills it; zjzp is its photo in base64. */
class IdCardBean {
    /**
     * Every field is null until a card is read, so readers must expect null for any field.
     */
    var xm: String? = null
    var zjhm: String? = null
    var address: String? = null
    var birthday: String? = null
    var startdate: String? = null
    var enddate: String? = null
    var sexname: String? = null
    var sexcode: String? = null
    var fzjg: String? = null
    var nationname: String? = null
    var nationcode: String? = null
    var validitycode: String? = null
    var validityname: String? = null
    var zjzpBitmap: Bitmap? = null
    var zjzp: String? = null
}
