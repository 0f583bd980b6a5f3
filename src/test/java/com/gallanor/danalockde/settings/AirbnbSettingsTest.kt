/*
 * Drives the Airbnb screen of a lock's settings against the stub server. The first test opens the
 * consent URL the screen launches, brings the screen back through its lifecycle, then taps the
 * listing row twice to link and unlink it. The second test links the listing to another lock first
 * and expects a toast, with the server link left unchanged. Helpers call the server's query API
 * directly with OkHttp, so each step is checked both in the app's static association state and in
 * the server's own records.
 */
package com.gallanor.danalockde.settings

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.gallanor.danalockde.AppTestRunner
import com.gallanor.danalockde.R
import com.gallanor.danalockde.locksettings.LocksettingsAirbnb
import com.gallanor.stubs.devices.DmiLockStandIn
import com.gallanor.stubs.server.StubServer
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.URLEncoder

/** A lock linked to an Airbnb listing from its settings, and unlinked. */
@RunWith(AppTestRunner::class)
class AirbnbSettingsTest {

    /** The legacy query API of the server, as the app calls it. */
    private fun airbnb(user: String, cmd: String, serial: String, listing: String = ""): JSONObject {
        // The URL is built from the lockserver.url system property, the URL-encoded user and the
        // shared test password. listing_id is appended only when a listing is given, so
        // isassociated and authenticate calls send none.
        val url = System.getProperty("lockserver.url") + "/?cmd=airbnb.$cmd&idu=" + URLEncoder.encode(user, "UTF-8") +
            "&idp=" + SettingsPath.PASSWORD + "&lock=" + serial + (if (listing != "") "&listing_id=$listing" else "")
        // Every command is a POST with an empty JSON object as its body. The reply body is parsed
        // as JSON, and use closes the response afterwards.
        val req = Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/json"), "{}")).build()
        return OkHttpClient().newCall(req).execute().use { JSONObject(it.body()!!.string()) }
    }

    /** The listing the server has linked to the lock ("0": none). */
    private fun linkedListing(user: String, serial: String) =
        airbnb(user, "isassociated", serial).getJSONObject("response").getJSONObject("airbnb").getString("listing_id")

    /**
     * Sends a GET and returns only the HTTP status code, closing the response.
     */
    private fun open(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.code() }

    /**
     * The listing, named Flat with an image on the stub server, is registered for the user. It
     * stays unlinked to any lock until the app or a test links it.
     */
    private fun lockWithListing(user: String, serial: String, mac: String, listing: String): DmiLockStandIn {
        return SettingsPath.lockOf(user, serial, mac)
            .also { StubServer.airbnbAddListing(user, listing, "Flat", System.getProperty("lockserver.url") + "/large.jpg") }
    }

    /** The lock's settings, loaded, and the Airbnb screen opened from its row. */
    private fun airbnbScreen(user: String, serial: String, vararg locks: DmiLockStandIn): ActivityController<LocksettingsAirbnb> {
        // Settings must finish loading before the row is tapped, so the wait polls the screen's
        // success flag first.
        val settings = SettingsPath.openSettings(SettingsPath.keychain(user, *locks), serial)
        SettingsPath.waitFor { settings.get().loadsettingswassuccessful }
        SettingsPath.tapRow(settings.get(), "airbnb")
        return SettingsPath.start(settings.get(), LocksettingsAirbnb::class.java)
    }

    /** Shows the listing's row and taps its visible button (link or unlink). */
    private fun tapListing(screen: LocksettingsAirbnb) {
        val list = screen.findViewById<RecyclerView>(R.id.locksettings_airbnb_recyclerView)
        val adapter = list.adapter!!
        // The row is created and bound by hand through the screen's own adapter, since the test
        // never lays out the list. Position 0 holds the single seeded listing.
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(0))
        adapter.bindViewHolder(holder, 0)
        // The button at full alpha is taken as the one in use: link while unlinked, unlink
        // otherwise. This lets the same helper link on its first call and unlink on its second.
        val link = holder.itemView.findViewById<View>(R.id.row_airbnb_btn_link)
        (if (link.alpha == 1f) link else holder.itemView.findViewById(R.id.row_airbnb_btn_unlink)).performClick()
    }

    /**
     * True only once the adapter holds exactly the one seeded listing; a missing adapter yields
     * false.
     */
    private fun listShown(screen: LocksettingsAirbnb) =
        screen.findViewById<RecyclerView>(R.id.locksettings_airbnb_recyclerView).adapter?.itemCount == 1

    @Test
    fun linksAndUnlinksTheLockAndAListing() {
        val user = "abnbsettings1@example.com"
        val serial = "9b:61:86:d5:87:01"
        val listing = "L7301"
        val lock = lockWithListing(user, serial, "C0:9B:61:86:87:01", listing)
        val airbnb = airbnbScreen(user, serial, lock)
        val screen = airbnb.get()

        // no Airbnb account linked yet: the button opens the consent page in the browser
        SettingsPath.waitFor { screen.linkurl != "" }
        screen.findViewById<View>(R.id.btn_AB_mainbutton).performClick()
        // The main button is expected to start an ACTION_VIEW intent whose data is the consent
        // URL.
        val browser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // Fetching the consent URL from the test makes the request a browser would. The server
        // must answer it with 200.
        assertEquals(200, open(browser.dataString!!))
        // Moving the activity through pause, stop, restart and resume repeats the lifecycle of
        // coming back from the browser. Only after that does the test wait for authentication and
        // the listing.
        airbnb.pause().stop().restart().resume()
        SettingsPath.waitFor { screen.isAuthenticated && listShown(screen) }

        tapListing(screen)
        // The first lambda builds the failure message from the server's current link. The
        // condition itself reads the app's static association state.
        SettingsPath.waitFor({ "linked ${linkedListing(user, serial)}" }) { LocksettingsAirbnb.misassociated?.airbnb?.listing_id == listing }
        assertEquals(listing, linkedListing(user, serial))

        // After linking, the link button is expected to be dimmed, so this second tap hits unlink.
        tapListing(screen)
        SettingsPath.waitFor { LocksettingsAirbnb.misassociated?.airbnb?.listing_id == "0" }
        assertEquals("0", linkedListing(user, serial))
    }

    /** The listing is linked to another lock already: the app says so, the server keeps the link. */
    @Test
    fun listingLinkedToAnotherLockStaysThere() {
        val user = "abnbsettings2@example.com"
        val serial = "9b:61:86:d5:87:02"
        val other = "9b:61:86:d5:87:03"
        val listing = "L7302"
        val lock = lockWithListing(user, serial, "C0:9B:61:86:87:02", listing)
        StubServer.seedLockV3(user, other, "pelratro", "Back door")
        // The authenticate command's response field holds a URL. Opening it gives the other lock
        // an Airbnb account, just as the consent page does in the first test.
        assertEquals(200, open(airbnb(user, "authenticate", other).getString("response")))
        // The listing is linked to the other lock directly on the server, bypassing the app.
        airbnb(user, "associate", other, listing)
        // Both locks are in the keychain so the app knows of the other lock when the link
        // conflicts.
        val screen = airbnbScreen(user, serial, lock, DmiLockStandIn.fromServer(other, "C0:9B:61:86:87:03")).get()

        // The screen must show the listing while reporting its own lock as unlinked before the
        // tap.
        SettingsPath.waitFor { listShown(screen) && LocksettingsAirbnb.misassociated?.airbnb?.listing_id == "0" }
        tapListing(screen)
        // The toast must match exactly: the name Front door, a space, then the already-linked
        // text.
        val message = "Front door " + screen.getString(R.string.airbnbislinkedalready)
        SettingsPath.waitFor({ "toast ${ShadowToast.getTextOfLatestToast()}" }) { ShadowToast.getTextOfLatestToast() == message }
        assertEquals(listing, linkedListing(user, other))
        assertEquals("0", linkedListing(user, serial))
    }
}
