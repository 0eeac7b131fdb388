/*
 * Checks the About, Apps and Premium screens, the ad views and Security.verifyPurchase. The
 * intents a screen starts are read back from Robolectric's shadow application one by one. No
 * billing service exists under Robolectric, so buying ends in an error toast, and the stored
 * is_pro flag decides whether ads and buy buttons show.
 */
package chemical.applications.units.conversor

import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature

/** About, Apps and Premium, the ads and the licence check. */
@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each call removes the next started intent from the queue, so assertions must follow the
     * order in which the screen starts them.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun theContactButtonOpensAnEmailChooserWithTheSubject() {
        val about = open(R.id.nav_about).requireView()
        assertEquals(app.getString(R.string.menu_about), about.text(R.id.h_TV1))
        // The contact button wraps an ACTION_SEND e-mail intent in a chooser, and the inner intent
        // travels as EXTRA_INTENT.
        about.findViewById<View>(R.id.A01).performClick()
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals(app.getString(R.string.contact_subject), email.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun downloadRateAndShareSendTheStoreIntents() {
        val apps = open(R.id.nav_apps).requireView()
        val store = "market://details?id=chemical.applications.units.conversor"
        // Download and rate both open the app's own store page by market URI.
        apps.findViewById<View>(R.id.app_download).performClick()
        assertEquals(store, started().data.toString())
        apps.findViewById<View>(R.id.app_rate).performClick()
        assertEquals(store, started().data.toString())
        // Share also goes through a chooser. Its text carries the recommend_app string and ends
        // with the web store link, and the app name is its subject.
        apps.findViewById<View>(R.id.app_share).performClick()
        val share = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains(app.getString(R.string.recommend_app)))
        assertTrue(text.endsWith("https://play.google.com/store/apps/details?id=chemical.applications.units.conversor"))
        assertEquals(app.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT))
        // with no store app on the device the tap does nothing
        shadowOf(app).checkActivities(true)
        // No assertion follows; the tap only has to complete without throwing.
        apps.findViewById<View>(R.id.app_download).performClick()
    }

    @Test
    fun buyingEndsInTheBillingUnavailableToast() {
        val premium = open(R.id.nav_premium).requireView()
        assertEquals(View.VISIBLE, premium.findViewById<View>(R.id.B1).visibility)
        assertEquals(View.VISIBLE, premium.findViewById<View>(R.id.adView).visibility)
        assertEquals(View.GONE, premium.findViewById<View>(R.id.already_premium).visibility)
        // The buy button B1 starts a billing flow, and idling the main looper for five seconds
        // lets its callbacks run before the toast is read.
        premium.findViewById<View>(R.id.B1).performClick()
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("Error Billing service unavailable on device.", (ShadowToast.getLatestToast().view as TextView).text.toString())
    }

    @Test
    fun premiumHidesTheAdsAndTheBuyButtons() {
        // With is_pro stored, Premium swaps B1 for the already_premium note, every listed screen
        // hides its adView, and Home hides B2.
        prefs("settings").edit().putInt("version", 47).putBoolean("is_pro", true).commit()
        val premium = open(R.id.nav_premium).requireView()
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(View.GONE, premium.findViewById<View>(R.id.B1).visibility)
        assertEquals(View.VISIBLE, premium.findViewById<View>(R.id.already_premium).visibility)
        for (screen in listOf(R.id.nav_home, R.id.nav_table, R.id.nav_premium, R.id.nav_about, R.id.nav_settings)) {
            assertEquals(View.GONE, open(screen).requireView().findViewById<View>(R.id.adView).visibility)
        }
        assertEquals(View.GONE, open().requireView().findViewById<View>(R.id.B2).visibility)
        // with no store to ask, the licence check leaves the stored flag as it is
        assertTrue(prefs("settings").getBoolean("is_pro", false))
    }

    @Test
    fun aPurchaseCountsOnlyWithAValidSignature() {
        // A fresh 1024-bit RSA pair signs the JSON with SHA1withRSA, the algorithm verifyPurchase
        // checks. Both values are encoded with Base64.DEFAULT, whose line breaks the decoder
        // accepts.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        val data = """{"productId":"uc_premium","purchaseState":0}"""
        val signer = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(data.toByteArray()) }
        val signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT)
        val key = Base64.encodeToString(keys.public.encoded, Base64.DEFAULT)
        assertTrue(Security.verifyPurchase(key, data, signature))
        // Changing purchaseState from 0 to 1 breaks the signature. A signature string that is not
        // a valid encoded signature yields false instead of throwing.
        assertFalse(Security.verifyPurchase(key, data.replace("0}", "1}"), signature))
        assertFalse(Security.verifyPurchase(key, data, "not a signature"))
        try {
            // A key string that does not decode into an RSA public key behaves differently:
            // generatePublicKey turns the failure into an IOException that escapes verifyPurchase.
            Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", data, signature)
            throw AssertionError("the placeholder key must not decode")
        } catch (expected: IOException) {
        }
    }
}
