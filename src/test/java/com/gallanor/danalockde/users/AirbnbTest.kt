/*
 * Follows an Airbnb setup from the server to the app. The stub server gets a listing and a
 * reservation, and the legacy query API authenticates and links the listing to the lock. The token
 * is then expired, so the lock-users screen shows a renewal row. Tapping that row opens a browser
 * intent; resuming the screen afterwards lists the reservation, whose row leads to the invite
 * screen. The stored key is then checked against the reservation's dates.
 */
package com.gallanor.danalockde.users

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.gallanor.danalockde.AppHost
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.R
import com.gallanor.danalockde.lockusers.LockusersInviteAirbnbActivity
import com.gallanor.stubs.server.StubServer
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

/** Airbnb on the lock-users screen: authenticating again, the listing's reservations, inviting a reservation's guest. */
@RunWith(AppTestRunner::class)
class AirbnbTest {

    /**
     * Only the HTTP status is returned; the body is closed unread.
     */
    private fun get(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.code() }

    /** The legacy query API as the lock-settings screen calls it (setting up the link of listing and lock). */
    private fun airbnb(user: String, cmd: String, serial: String, listing: String = ""): JSONObject {
        // The user is URL-encoded, but the password and serial go in as they are; listing_id is
        // left out when [listing] is empty.
        val url = System.getProperty("lockserver.url") + "/?cmd=airbnb.$cmd&idu=" + URLEncoder.encode(user, "UTF-8") +
            "&idp=" + UsersKit.PASSWORD + "&lock=" + serial + (if (listing != "") "&listing_id=$listing" else "")
        val req = Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/json"), "{}")).build()
        // Every answer is parsed as JSON, so a non-JSON body fails the test here.
        return OkHttpClient().newCall(req).execute().use { JSONObject(it.body()!!.string()) }
    }

    @Test
    fun authenticateSeeReservationAndInviteItsGuest() {
        val (admin, serial) = UsersKit.adminWithLock()
        val listing = UsersKit.unique("L")
        val guest = UsersKit.unique("airbnbguest") + "@example.com"
        val day = 86400L
        val now = System.currentTimeMillis() / 1000
        StubServer.airbnbAddListing(admin, listing, "Flat", "https://example.com/large.jpg")
        StubServer.airbnbAddReservation(admin, listing, "HM42", now + 2 * day, now + 5 * day, guest)
        // authenticate answers with a URL in response, and that URL must load with status 200.
        assertEquals(200, get(airbnb(admin, "authenticate", serial).getString("response")))
        airbnb(admin, "associate", serial, listing)
        StubServer.airbnbExpireToken(admin)

        // the expired Airbnb token shows as a row; tapping it opens the consent page in the browser
        val main = UsersKit.loginToMain(admin, serial)
        val users = UsersKit.openLockusers(main, 2)
        val list = users.get().findViewById<RecyclerView>(R.id.lockusersrecyclerView)
        assertEquals(users.get().getString(R.string.airbnbtokenexpired), UsersKit.rows(list, R.id.row_lockuser_name)[1])
        list.getChildAt(1).findViewById<View>(R.id.row_lockuser_name).performClick()
        AppHost.idleUntil { shadowOf(users.get()).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val browser = shadowOf(users.get()).nextStartedActivity
        assertEquals(200, get(browser.dataString!!))

        // back in the app, the list shows the reservation; its row leads to the invite
        users.pause().stop().restart().resume()
        // Stopping and restarting the screen stands for coming back from the browser; the list
        // then shows the guest in row 1's type field.
        AppHost.idleUntil { UsersKit.rows(list, R.id.row_lockuser_type).getOrNull(1) == guest }
        val invite = UsersKit.open(users, LockusersInviteAirbnbActivity::class.java) { list.getChildAt(1).performClick() }
        invite.get().findViewById<View>(R.id.btn_LU_invite).performClick()
        UsersKit.back(users, invite)
        val link = UsersKit.lockUsers(admin, serial)[guest.lowercase()]!!
        // The key's dates may lie a day either side of the reservation's. Start must fall within
        // now+1 to now+3 days around the booked now+2, and end within now+4 to now+6 around now+5.
        assertTrue(link.getString("start").toLong() in now + day..now + 3 * day)
        assertTrue(link.getString("end").toLong() in now + 4 * day..now + 6 * day)
    }
}
