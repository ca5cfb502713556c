/*
 * Robolectric tests of MainActivity and its home, room-state and mine fragments, each started
 * through mainScreen, which moves the clock a day on, logs in with the given hylx, runs setup and
 * settles. mainScreen returns the controller, so the lifecycle tests can pause, stop, restart and
 * destroy the screen while idling Robolectric's clock across the activity's time limits. Results
 * are read back from view texts, the started-intent queue, toasts and the server's recorded calls,
 * and tab icons are compared by the colour of one pixel.
 */
package com.meltavan.zhly

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.meltavan.tool.cache.HAS_FACE
import com.meltavan.tool.cache.save
import com.meltavan.tool.cache.saveSPBoolean
import com.meltavan.zhly.camera2.FaceLoginActivity
import com.meltavan.zhly.camera2.needPasswordLogin
import com.meltavan.zhly.dataform.DataFormActivity
import com.meltavan.zhly.exchangeroom.ExchangeRoomActivity
import com.meltavan.zhly.exitroom.ExitRoomActivity
import com.meltavan.zhly.login.LoginActivity
import com.meltavan.zhly.main.EmployeesActivity
import com.meltavan.zhly.main.MainActivity
import com.meltavan.zhly.main.MainFragment
import com.meltavan.zhly.main.MineFragment
import com.meltavan.zhly.main.RoomStateFragment
import com.meltavan.zhly.stayroom.StayRoomActivity
import com.meltavan.zhly.teamstay.TeamStayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/** MainActivity reads System.currentTimeMillis: instrumented, it follows Robolectric's clock. */
@Config(instrumentedPackages = ["com.meltavan.zhly.main"])
class MainTest : AppTest() {
    /**
     * The controller, not the activity, is returned; hylx "0" shows the district chooser and "1"
     * hides it.
     */
    private fun mainScreen(hylx: String = "0") = Robolectric.buildActivity(MainActivity::class.java).also {
        // a device's clock is long past 0
        shadowOf(app.mainLooper).idleFor(1, TimeUnit.DAYS)
        // Logging in comes before setup, so the activity's creation already finds the login.
        logIn(hylx)
        it.setup()
        settle()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.tab(id: Int) = findViewById<TextView>(id).performClick().also { settle() }

    /**
     * single fails unless exactly one fragment is visible, so each check also proves the other
     * tabs are hidden.
     */
    private fun MainActivity.visible() = supportFragmentManager.fragments.single { it.isVisible }

    /** The colour of a tab's icon: each tab's on and off icons differ. */
    private fun MainActivity.icon(id: Int) = (findViewById<TextView>(id).compoundDrawables[1] as BitmapDrawable).bitmap.getPixel(1, 1)

    @Test
    fun tabsSwitchFragmentsAndIcons() {
        val main = mainScreen().get()
        assertTrue(main.visible() is MainFragment)
        // After launch the message tab's icon has its on colour; each switch turns the new tab on
        // and the one left off, and the state tab's off colour differs from the message tab's.
        assertEquals(0xFF1565C0.toInt(), main.icon(R.id.to_msg_fragment))
        main.tab(R.id.to_state_fragment)
        assertTrue(main.visible() is RoomStateFragment)
        assertEquals(0xFF2E7D32.toInt(), main.icon(R.id.to_state_fragment))
        assertEquals(0xFFB0BEC5.toInt(), main.icon(R.id.to_msg_fragment))
        main.tab(R.id.to_mine_fragment)
        assertTrue(main.visible() is MineFragment)
        assertEquals(0xFFEF6C00.toInt(), main.icon(R.id.to_mine_fragment))
        assertEquals(0xFFC8DCC8.toInt(), main.icon(R.id.to_state_fragment))
        main.tab(R.id.to_msg_fragment)
        assertTrue(main.visible() is MainFragment)
    }

    @Test
    fun homeShowsTheHotelAndTheCountsOfTheChosenDistrict() {
        val main = mainScreen().get()
        assertEquals("春风旅馆", main.text(R.id.main_hotel_name))
        assertTrue(main.text(R.id.main_login_time).startsWith("当前登录时间:20"))
        assertEquals("区县:西湖区", main.text(R.id.main_s_qh))
        // locale follows the chosen district's code.
        assertEquals("330106", locale)
        // onStart's counts (for the district held before) and the first district's may answer in either order: choose
        val choose = { district: Int ->
            main.findViewById<TextView>(R.id.main_s_qh).performClick()
            shadowOf(shadowOf(app).latestPopupWindow.contentView as ListView).performItemClick(district)
            settle()
        }
        // For the first district the stay count, exit count, occupied rooms, empty rooms and
        // occupancy rate read 1, 1, 4, 2 and 50%.
        choose(0)
        assertEquals(listOf("1", "1", "4", "2", "50%"), listOf(R.id.main_stay_number, R.id.main_exit_number,
                R.id.main_stay_room_number, R.id.main_null_room_number, R.id.main_occupancy_rate).map { main.text(it) })
        // The second district changes the label, the locale and the occupied-room count together.
        choose(1)
        assertEquals("区县:上城区", main.text(R.id.main_s_qh))
        assertEquals("330102", locale)
        assertEquals("5", main.text(R.id.main_stay_room_number))

        // A login with hylx "1" hides the district chooser.
        assertEquals(View.GONE, mainScreen("1").get().findViewById<TextView>(R.id.main_s_qh).visibility)
    }

    @Test
    fun quickLinksOpenTheirScreens() {
        val main = mainScreen().get()
        // Each quick link must open its own screen, checked one link at a time through opened.
        mapOf(R.id.main_to_stay_room to StayRoomActivity::class.java, R.id.main_to_exit_room to ExitRoomActivity::class.java,
                R.id.main_to_exchange_room to ExchangeRoomActivity::class.java, R.id.main_to_team_stay to TeamStayActivity::class.java,
                R.id.main_to_report_form to DataFormActivity::class.java).forEach { (id, screen) ->
            main.findViewById<ImageView>(id).performClick()
            assertEquals(screen.name, opened())
        }
        // The stay count opens ExchangeRoomActivity, whose title is "调换".
        main.findViewById<LinearLayout>(R.id.main_stay_number_ll).performClick()
        assertEquals(ExchangeRoomActivity::class.java.name, opened())
        assertEquals("调换", start(ExchangeRoomActivity::class.java).title)
        // The empty-room and occupied-room counts open no screen but switch to the room-state tab,
        // and the test goes back home between the two clicks.
        main.findViewById<LinearLayout>(R.id.main_null_room_number_ll).performClick()
        settle()
        assertTrue(main.visible() is RoomStateFragment)
        main.tab(R.id.to_msg_fragment)
        main.findViewById<LinearLayout>(R.id.main_stay_room_number_ll).performClick()
        settle()
        assertTrue(main.visible() is RoomStateFragment)
    }

    @Test
    fun roomStateListsTheRoomsWithTheirGuests() {
        val main = mainScreen().get()
        main.tab(R.id.to_state_fragment)
        val rooms = main.findViewById<ListView>(R.id.room_list)
        // populateItems lays out the rows: the server's 12 rooms each become a row of number,
        // type, state and guest names separated by two spaces, with the names themselves separated
        // by one.
        shadowOf(rooms).populateItems()
        assertEquals(12, rooms.adapter.count)
        assertEquals("101  标准间  入住  李雷 韩梅梅", (rooms.adapter.getView(0, null, rooms) as TextView).text.toString())
        assertEquals("0", (main.visible() as RoomStateFragment).roomList[1].rzrs)
    }

    @Test
    fun mineShowsTheProfileOpensEmployeesAndLogsOutToALoginThatWaits() {
        val main = mainScreen().get()
        main.tab(R.id.to_mine_fragment)
        assertEquals("春风旅馆", main.text(R.id.mine_hotel_name))
        assertEquals("app服务到期时间:2030-12-31", main.text(R.id.mine_app_downtime))
        assertEquals("文三路1号", main.text(R.id.mine_hotel_address))
        main.findViewById<TextView>(R.id.mine_to_employees).performClick()
        assertEquals(EmployeesActivity::class.java.name, opened())

        // Confirming the logout dialog finishes MainActivity, opens LoginActivity and shows a
        // toast.
        main.findViewById<TextView>(R.id.mine_quit_login).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.logout_log_enter).performClick()
        settle()
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, opened())
        assertEquals("已退出登录", lastToast())

        // After that logout, a saved phone, password and face no longer log in by themselves: the
        // agreement is ticked, but no "login" request is made.
        save("13800000000", app, "user")
        save("123456", app, "pwd")
        saveSPBoolean(true, app, HAS_FACE)
        val login = start(LoginActivity::class.java)
        settle()
        assertTrue(login.findViewById<CheckBox>(R.id.login_check_agreement).isChecked)
        assertFalse("login" in server.calls)
    }

    @Test
    fun backTwiceWithin3sLeaves() {
        val main = mainScreen().get()
        // The first back press only shows a toast; the second, with the clock not moved, finishes
        // the screen.
        main.onBackPressed()
        assertEquals("再按一次退出应用", lastToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun backFromTheBackgroundAfterAMinuteAsksForTheFaceAgain() {
        // as in the app, MainActivity covers the screen it was opened from
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val controller = mainScreen()
        // Both screens go to the background, and intents from setup are cleared so that only the
        // restart's intents are seen.
        login.pause().stop()
        shadowOf(app).clearNextStartedActivities()
        controller.pause().stop()
        // After 30 seconds away the restart starts nothing and the screen stays.
        shadowOf(app.mainLooper).idleFor(30, TimeUnit.SECONDS)
        controller.restart()
        assertNull(nextStarted())
        assertFalse(controller.get().isFinishing)

        controller.pause().stop()
        // After 61 seconds away the restart opens face login with ONEBYANY and finishes
        // MainActivity, so the limit lies between those two spans.
        shadowOf(app.mainLooper).idleFor(61, TimeUnit.SECONDS)
        controller.restart()
        val face = nextStarted()!!
        assertEquals(FaceLoginActivity::class.java.name, face.component!!.className)
        assertEquals(FaceLoginActivity.ONEBYANY, face.getStringExtra(FaceLoginActivity.FACEFLAG))
        assertTrue(controller.get().isFinishing)
        // the home counts asked for on the way back answer after the screen has gone
        controller.pause().stop().destroy()
        settle()

        // the face passes: the gone screen counts no more, the MainActivity opened next alone asks for the face
        val passed = Robolectric.buildActivity(FaceLoginActivity::class.java, face).setup()
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }
        // The face screen and the new MainActivity both go to the background; after 61 seconds
        // exactly one FaceLoginActivity is started, by the new MainActivity's restart.
        passed.pause().stop()
        next.pause().stop()
        shadowOf(app).clearNextStartedActivities()
        shadowOf(app.mainLooper).idleFor(61, TimeUnit.SECONDS)
        next.restart()
        assertEquals(FaceLoginActivity::class.java.name, opened())
        assertNull(nextStarted())
    }

    @Test
    fun after3HoursTheLoginIsForcedOut() {
        val main = mainScreen().get()
        // Three hours on the clock end the login: a toast, a loginOut request, LoginActivity
        // opened with NOT_AUTO_LOGIN 999, and needPasswordLogin set.
        shadowOf(app.mainLooper).idleFor(3, TimeUnit.HOURS)
        settle()
        assertEquals("登录已超过3小时，请重新登录", lastToast())
        assertTrue("loginOut" in server.calls)
        val login = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // getIntExtra falls back to 0, so 999 shows that the extra was put.
        assertEquals(999, login.getIntExtra(LoginActivity.NOT_AUTO_LOGIN, 0))
        assertTrue(needPasswordLogin)
        assertTrue(main.isFinishing)
    }

    @Test
    fun aFailedPhotoListRequestSaysSoAndClosesTheLoading() {
        val main = mainScreen().get()
        // BASE_URL is a package-level variable, so every request made after this goes to localhost
        // port 1 and ends as a network error.
        BASE_URL = "http://localhost:1/"
        // getEmployees makes the failing photo-list request, and its error toast must come with
        // the loading dialog dismissed.
        main.getEmployees()
        settle()
        assertEquals("网络错误", lastToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun destroyingMainSendsTheLogout() {
        // Destroying the screen sends loginOut as the last recorded request.
        mainScreen().destroy()
        settle()
        assertEquals("loginOut", server.calls.last())
    }
}
