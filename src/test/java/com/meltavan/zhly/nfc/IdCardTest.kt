/*
 * Tests of the NFC ID-card path in StayRoomActivity and of initCode, which fills an IdCardBean
 * from an IdCard. The first test registers a callback with initNFC and feeds intents to
 * onNewIntentNFC. It then checks the toasts for a tag without a card, for NFC turned off and for
 * no NFC hardware. code builds one fixed card with the chosen dates, nation and sex for the
 * mapping checks.
 */
package com.meltavan.zhly.nfc

import android.content.Intent
import android.nfc.NfcAdapter
import com.csht.netty.entry.IdCard
import com.meltavan.zhly.AppTest
import com.meltavan.zhly.stayroom.StayRoomActivity
import com.meltavan.zhly.utils.BitmapUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowNfcAdapter

class IdCardTest : AppTest() {
    @Test
    fun aTappedCardIsReadWithNfcOnNfcOffPromptsAndNoNfcTurnsToTheExternalReader() {
        nfc(true)
        val stay = Robolectric.buildActivity(StayRoomActivity::class.java).setup().get()
        var read: IdCardBean? = null
        stay.initNFC { read = it }
        stay.onNewIntentNFC(cardIntent(faceBitmap(0)))
        val card = read!!
        assertEquals(listOf("王芳", "330106199001020026", "杭州市西湖区文三路2号", "1990-01-02", "女", "2", "汉族", "01", "1", "10年"),
                listOf(card.xm, card.zjhm, card.address, card.birthday, card.sexname, card.sexcode, card.nationname,
                        card.nationcode, card.validitycode, card.validityname))
        // zjzp holds the card photo as base64, which decodes to a bitmap 512 pixels wide.
        assertEquals(512, BitmapUtil.base64ToBitmap(card.zjzp!!)!!.width)

        read = null
        // A tag intent with no card only shows a toast and never reaches the callback.
        stay.onNewIntentNFC(Intent(NfcAdapter.ACTION_TAG_DISCOVERED))
        assertEquals("未读到身份证", lastToast())
        assertNull(read)

        nfc(false)
        Robolectric.buildActivity(StayRoomActivity::class.java).setup()
        assertEquals("请在系统设置中先启用NFC功能", lastToast())

        ShadowNfcAdapter.setNfcHardwareExists(false)
        Robolectric.buildActivity(StayRoomActivity::class.java).setup()
        assertEquals("此设备不支持NFC,即将转入外接设备", lastToast())
    }

    private fun code(start: String, end: String, nation: String = "汉", sex: String = "男"): IdCardBean {
        val card = IdCard()
        card.name = "李雷"
        card.id = "330106198507070011"
        card.address = "杭州市"
        card.birthday = "19850707"
        card.issue = "杭州市公安局"
        card.sex = sex
        card.nation = nation
        card.startDate = start
        card.endDate = end
        return initCode(IdCardBean(), card)
    }

    @Test
    fun initCodeGivesValidityNationAndSexCodes() {
        val validity = { c: IdCardBean -> c.validitycode to c.validityname }
        // Validity comes from the span between the dates: 5 years gives "4" and 20 years gives
        // "2". A 15-year span or a start in year 0001 gives no code. An end of 9999/12/31 or "长期"
        // with a trailing space gives "3".
        assertEquals("4" to "5年", validity(code("2020/1/1 0:00:00", "2025/1/1 0:00:00")))
        assertEquals("2" to "20年", validity(code("2005/1/1 0:00:00", "2025/1/1 0:00:00")))
        assertEquals(null to null, validity(code("2010/1/1 0:00:00", "2025/1/1 0:00:00")))
        assertEquals(null to null, validity(code("0001/1/1 0:00:00", "2025/1/1 0:00:00")))
        assertEquals("3" to "长期", validity(code("2005/1/1 0:00:00", "9999/12/31 23:59:59")))
        assertEquals("3" to "长期", validity(code("2005/1/1 0:00:00", "长期 ")))
        val card = code("2005/1/1 0:00:00", "长期", "蒙古", "男")
        // The birthday 19850707 becomes 1985-07-07, the nation "蒙古" gains 族 and the code "02", and
        // the sex 男 gets the code "1"; a nation of "其它" has no code.
        assertEquals(listOf("1985-07-07", "蒙古族", "02", "1"), listOf(card.birthday, card.nationname, card.nationcode, card.sexcode))
        assertNull(code("2005/1/1 0:00:00", "长期", "其它").nationcode)
    }
}
