/*
 * Fragment for the apps screen. onCreateView inflates the layout, finds the ad view, reads the
 * "is_pro" flag from the private "settings" preferences (false when absent), and passes these to
 * GF.set_Ad. loadControls and loadPreferences must run before that call, because adView is
 * lateinit and isPremium is read with !!.
 */
package chemical.applications.units.conversor

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdView

class Apps: Fragment()  {
    private var root: View? = null
    lateinit var adView: AdView
    val GF = GeneralFunctions()
    private var prefs: SharedPreferences? = null
    private lateinit var prefEditor: SharedPreferences.Editor
    private var isPremium:Boolean? = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.apps, container, false)

        loadControls()
        loadPreferences()
        GF.set_Ad(adView, requireContext(), isPremium!!)

        return root
    }

    private fun loadControls() {
        adView = root!!.findViewById(R.id.adView)
    }

    private fun loadPreferences() {
        prefs = requireActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
        prefEditor = prefs!!.edit()
        isPremium = prefs!!.getBoolean("is_pro", false)
    }
}
