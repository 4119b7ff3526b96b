/*
 * Loads, shows and closes one ad of each source in turn, keying each wait to the running counts in
 * rec, since rec collects the events of both ads. Loading a third unit and sending the
 * AdEventHandler broadcast then makes the stats go out, and the first post is inspected.
 */
package tech.jalvalor.core_sdk

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdEventHandler
import tech.jalvalor.rtb.RtbBase

/** The creative records that the stats sync posts once ads of "3" and "10" were shown. */
@RunWith(RobolectricTestRunner::class)
class StatsRecordsTest : RtbBase() {
    @Test
    fun aShownAdCountsItsImpressionAndClickOnTheLineThatLoadedItWithItsEcpm() {
        // A full-screen native ad of "3" reports its impression only through the native ad's listener.
        val fsn = CrackleInterstitialAd(app, "s3-fsn").apply { setListener(rec); loadAd() }
        waitUntil { "loaded" in rec }
        // The fsn ad shows as a dialog, which is dismissed by hand below.
        fsn.showAd(Robolectric.buildActivity(Activity::class.java).setup().get())
        waitUntil { "displayed" in rec }
        ShadowDialog.getLatestDialog().dismiss()
        // "10" reports the revenue at load, before the impression; s10-i-hi (4.0) wins over s10-i-lo (2.0).
        val rtb = CrackleInterstitialAd(app, "s10-interstitial").apply { setListener(rec); loadAd() }
        // rec holds both ads' events, so this second load shows up as the second "loaded".
        waitUntil { rec.count { it == "loaded" } == 2 }
        showAndClose { rtb.showAd(it) }
        waitUntil { pings("imp", "s10-i-hi") == 1 && rec.count { it == "dismissed" } == 2 }
        // Another unit becomes the current one, so that the two are sent.
        CrackleInterstitialAd(app, "core-stats").loadAd()
        app.sendBroadcast(Intent(AdEventHandler.ACTION).setPackage(app.packageName))
        waitUntil { server.stats.isNotEmpty() }

        // Only the first post is read. Records are picked by creativeId, and their counts and eCPM
        // are compared as strings.
        val records = server.stats[0].getJSONArray("creativeRecords").let { all -> List(all.length()) { all.getJSONObject(it) } }
        fun record(creative: String) = records.single { it.getString("creativeId") == creative }
            .let { listOf(it.getString("impressions"), it.getString("clicks"), it.getString("ecpm")) }
        // The fsn creative has one impression and no click.
        assertEquals(listOf("1", "0", "1.5"), record("s3/fsn"))
        assertEquals(listOf("1", "1", "4.0"), record("s10-i-hi"))
        // The losing line is still listed, with zero counts and an eCPM of 0.0.
        assertEquals(listOf("0", "0", "0.0"), record("s10-i-lo"))
    }
}
