/*
 * Shows the about screen as a fragment. onCreateView inflates the layout, finds the contact button
 * and ad view, reads the "is_pro" flag from the private "settings" preferences, and only then
 * passes the ad view, context and flag to GF.set_Ad. Tapping the contact button sends a plain-text
 * email intent through a chooser, with the subject and body taken from string resources.
 */
package chemical.applications.units.conversor

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdView

class About : Fragment() {
    var root: View? = null
    lateinit var adView: AdView
    val GF = GeneralFunctions()
    var prefs: SharedPreferences? = null
    var prefEditor: SharedPreferences.Editor? = null
    var isPremium:Boolean? = false
    var A1: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.about, container, false)


        loadControls()
        loadPreferences()
        // adView is lateinit and isPremium is read with !!, so loadControls and loadPreferences
        // must both run before this call.
        GF.set_Ad(adView, requireContext(), isPremium!!)

        A1!!.setOnClickListener {
            contact()
        }
        return root
    }

    private fun loadControls() {
        A1 = root!!.findViewById(R.id.A01)
        adView = root!!.findViewById(R.id.adView)
    }

    fun loadPreferences() {
        prefs = requireActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
        prefEditor = prefs!!.edit()
        // A missing "is_pro" key yields false.
        isPremium = prefs!!.getBoolean("is_pro", false)
    }

    private fun sendEmail(recipient: String, subject: String, message: String) {
        val mIntent = Intent(Intent.ACTION_SEND)
        mIntent.data = Uri.parse("mailto:")
        mIntent.type = "text/plain"
        mIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
        mIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        mIntent.putExtra(Intent.EXTRA_TEXT, message)

        // If no activity can take the chooser, the exception message is shown in a long toast and
        // the fragment keeps running.
        try {
            startActivity(Intent.createChooser(mIntent, "Choose Email Client..."))
        } catch (e: Exception) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    fun contact() {
        val subject = getString(R.string.contact_subject)
        val message = getString(R.string.contact_message)
        sendEmail("support@contact.example", subject, message)
    }
}
