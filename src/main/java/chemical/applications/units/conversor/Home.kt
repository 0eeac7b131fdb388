/*
 * Shows an editable list of conversion rows and handles a one-time in-app purchase that hides the
 * ad and the purchase button. Each row is a Conversion view whose settings live in a
 * SharedPreferences file named by its index ("0", "1", …), and the highest index is stored as
 * "conversion_count" in the "settings" file. onResume reloads preferences, starts an asynchronous
 * ownership check, applies premium and option visibility, and rebuilds every row from its file.
 * Adding a row appends the next index; deleting one copies each later file down one slot, clears
 * the last file and renumbers the remaining views. In landscape, rows are split over two columns
 * by index parity, and purchase results arrive through billing callbacks that write the premium
 * flag and call setPremium.
 */
package chemical.applications.units.conversor

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdView
import java.io.IOException

/**
 * Implements PurchasesUpdatedListener so that every billing client built here with
 * setListener(this) reports purchase-flow results to onPurchasesUpdated.
 */
class Home : Fragment(), PurchasesUpdatedListener {

    /**
     * The view fields stay null until loadControls runs in onCreateView, and the listeners and
     * lifecycle methods below dereference them with !!, so they depend on the view having been
     * created first.
     */
    private var menuButton: Button? = null
    private var purchaseButton: Button? = null
    private var addButton: ImageButton? = null
    private var keyboardView: MyKeyboard? = null
    private var conversionsLayout: LinearLayout? = null
    private var scrollView: ScrollView? = null
    private var instructionsText: TextView? = null
    /**
     * Assigned in loadControls; setPremium changes its visibility, so setPremium must not run
     * before onCreateView.
     */
    lateinit var adView: AdView
    /**
     * Created in checkLicense on every resume, or again in purchase when the current client is not
     * ready; onDestroy ends whichever client was assigned last.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Holds the highest row index, not the number of rows: rows 0..conversionCount are shown, so
     * the default 0 means a single row.
     */
    var conversionCount = 0
    /**
     * Both editors are created in loadPreferences on each resume and reused by addConversion and
     * deleteConversion to persist the count.
     */
    private var settingsEditor: SharedPreferences.Editor? = null
    private var optionsEditor: SharedPreferences.Editor? = null
    /**
     * Starts from the stored flag in loadPreferences, is rewritten by savePurchaseValueToPref, and
     * is read by setPremium.
     */
    private var isPremium = false

    var root: View? = null
    private var optionsPrefs: SharedPreferences? = null
    private var settingsPrefs: SharedPreferences? = null

    private var version: Int? = null

    val GF = GeneralFunctions()

    /**
     * Both flags default to shown and are overwritten from the "options" file on every resume.
     */
    private var showInstructions = true
    private var showMenuButton = true


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.home, container, false)
        // Must come before the listener setup below, because the buttons are only found here.
        loadControls()
        menuButton!!.setOnClickListener { _: View? -> openMenu() }
        addButton!!.setOnClickListener { addConversion() }
        // purchase() only starts an asynchronous flow, so the setPremium call right after it just
        // reapplies the current isPremium; the real result reaches setPremium later through
        // onPurchasesUpdated or ackPurchase.
        purchaseButton!!.setOnClickListener {
            purchase()
            setPremium()
        }
        return root
    }

    /**
     * Registers a back handler tied to this fragment's lifecycle, so it stops receiving presses
     * once the fragment is destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity ?: return
        val dispatcher = activity.onBackPressedDispatcher ?: return

        dispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // While the in-app keyboard is showing, back only hides it; the next press
                    // leaves normally.
                    if (keyboardView!!.visibility == View.VISIBLE) {
                        keyboardView!!.visibility = View.GONE
                    } else {
                        // The callback disables itself while re-dispatching, so the press goes
                        // to the activity's default handling instead of returning here, and then
                        // turns itself back on for the presses that follow.
                        isEnabled = false
                        getActivity()?.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        )
    }

    /**
     * Preferences are loaded first because setPremium, setOptionalControls and loadConversions
     * read the fields it fills. checkLicense finishes asynchronously and may change the premium
     * state after this method returns.
     */
    override fun onResume() {
        super.onResume()
        loadPreferences()
        checkLicense()
        setPremium()
        setOptionalControls()
        loadConversions()
        GF.set_Ad(adView, requireContext(), isPremium)
        FiveStarsDialog.rateUs(requireContext(), false)
    }

    /**
     * Builds a new client, connects, and after setup succeeds queries the details for PRODUCT_ID
     * and then the in-app purchases already owned. A purchase counts only if it lists PRODUCT_ID,
     * is in the PURCHASED state and its signature verifies. If the ownership query succeeds but
     * nothing matches, nothing is saved and the stored flag is kept.
     */
    private fun checkLicense() {
        billingClient = BillingClient.newBuilder(requireContext())
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val params = SkuDetailsParams.newBuilder()
                        .setSkusList(mutableListOf(PRODUCT_ID))
                        .setType(BillingClient.SkuType.INAPP)
                        .build()
                    // The details result only gates the ownership query; the returned list is not
                    // used beyond the null check.
                    billingClient.querySkuDetailsAsync(params) {
                            billingResult1: BillingResult, skuDetailsList ->
                        if (billingResult1.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            billingClient.queryPurchasesAsync(
                                BillingClient.SkuType.INAPP
                            ) { billingResult2: BillingResult, purchases: MutableList<Purchase> ->
                                if (billingResult2.responseCode == BillingClient.BillingResponseCode.OK) {
                                    for (purchase in purchases) {
                                        if (purchase.skus.contains(PRODUCT_ID)
                                            && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                                            && verifyValidSignature(purchase.originalJson, purchase.signature)
                                        ) {
                                            savePurchaseValueToPref(true)
                                            setPremium()
                                        }
                                    }
                                } else {
                                    // A failed ownership query resets the premium flag to false
                                    // and shows the ad and purchase button again.
                                    savePurchaseValueToPref(false)
                                    setPremium()
                                }
                            }
                        }
                    }
                }
            }

            // A lost connection is not retried here; the next resume builds a new client.
            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun loadControls() {
        val mainView = root!!
        conversionsLayout = mainView.findViewById(R.id.LL1)
        scrollView = mainView.findViewById(R.id.SV1)
        menuButton = mainView.findViewById(R.id.B1)
        purchaseButton = mainView.findViewById(R.id.B2)
        instructionsText = mainView.findViewById(R.id.TV1)
        addButton = mainView.findViewById(R.id.IB1)
        adView = mainView.findViewById(R.id.adView)
        keyboardView = mainView.findViewById(R.id.KB1)
    }

    /**
     * Reads both preference files and refreshes the cached editors. The "settings" file is also
     * PREF_FILE, so it holds the count, the version and the purchase flag together.
     */
    private fun loadPreferences() {
        optionsPrefs = requireActivity().getSharedPreferences("options", Context.MODE_PRIVATE)
        settingsPrefs = requireActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
        settingsEditor = settingsPrefs!!.edit()
        optionsEditor = optionsPrefs!!.edit()

        version = settingsPrefs!!.getInt("version", 0)

        // Any stored version below 47, including the default 0 on a fresh install, wipes both
        // files and then records 47. This reset also clears "conversion_count" and the purchase
        // flag, so the reads below fall back to their defaults of 0 and false.
        if (version!! < 47) {
            settingsEditor!!.clear()
            settingsEditor!!.commit()
            optionsEditor!!.clear()
            optionsEditor!!.commit()
            settingsEditor!!.putInt("version", 47)
            settingsEditor!!.commit()
        }

        // With the default 0, a fresh store gets one row, at index 0.
        conversionCount = settingsPrefs!!.getInt("conversion_count", 0)
        isPremium = settingsPrefs!!.getBoolean(PURCHASE_KEY, false)
        showInstructions = optionsPrefs!!.getBoolean("show_instructions", true)
        showMenuButton = optionsPrefs!!.getBoolean("show_menu_button", true)
    }

    /**
     * Premium hides both the purchase button and the ad; any other state shows them.
     */
    private fun setPremium() {
        if (isPremium) {
            purchaseButton!!.visibility = View.GONE
            adView.visibility = View.GONE
        } else {
            purchaseButton!!.visibility = View.VISIBLE
            adView.visibility = View.VISIBLE
        }
    }

    private fun openMenu() {
        GF.bounceButtonB(menuButton!!)
        // The drawer belongs to the hosting activity's layout, not to this fragment's view, so it
        // is looked up through requireActivity().
        val drawer = requireActivity().findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(Gravity.LEFT)
    }

    /**
     * Increments and persists the count first, so the new row's index equals the new count. For
     * example, a count of 2 (rows 0–2) becomes 3, and the row is built for index 3.
     */
    private fun addConversion() {
        conversionCount++
        settingsEditor!!.putInt("conversion_count", conversionCount)
        settingsEditor!!.commit()
        // A new row starts with the app's active theme; it has no "theme" entry of its own until
        // one is stored.
        val currentTheme = Theme.getActiveTheme(requireContext())
        val wrapper = ContextThemeWrapper(requireContext(), currentTheme)
        val singleConversion = Conversion(wrapper)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // getDimension already returns pixels. COMPLEX_UNIT_PX passes that value through
        // unchanged, so topMargin holds pixels truncated to Int, e.g. 12.7 becomes 12.
        val topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.separation_B),
            resources.displayMetrics
        ).toInt()
        params.setMargins(
            GF.DpToPX(0, requireContext()),
            topMargin,
            GF.DpToPX(0, requireContext()),
            GF.DpToPX(0, requireContext())
        )
        singleConversion.layoutParams = params
        // changeId comes before reload here, in the same order used when rows are rebuilt or
        // renumbered.
        singleConversion.changeId(conversionCount)
        singleConversion.reload()
        singleConversion.setB1()
        singleConversion.setIB3()
        // Delete shifts the stored data; a theme change rebuilds every row so the changed row is
        // recreated with its new theme; focus routes typing to the in-app keyboard.
        singleConversion.setConversionListener(object : Conversion.MyListener {

            override fun onDelete() {
                deleteConversion(singleConversion)
            }

            override fun onThemeChanged() {
                loadConversions()
            }

            override fun onFocusOn(field: EditText) {
                keyboardView!!.visibility = View.VISIBLE
                field.setTextIsSelectable(true)
                // Turning off the system soft keyboard on focus leaves the in-app keyboard as the
                // only input.
                field.showSoftInputOnFocus = false
                field.requestFocus()
                // Collapses any selection to a caret at its end, so keys typed on the in-app
                // keyboard add to the end instead of replacing the selection.
                field.setSelection(field.selectionEnd)
                // The keyboard writes through an input connection taken from the field itself, so
                // its key presses edit that field.
                val ic = field.onCreateInputConnection(EditorInfo())
                keyboardView!!.inputConnection = ic
            }

            override fun onFocusOff() {
                keyboardView!!.visibility = View.GONE
            }
        })
        // In landscape, even-indexed conversions go to the first column and odd ones to the second
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // For example, a new index 3 is odd and goes into LL2; index 4 goes into LL1.
            if (isEven(conversionCount)) {
                conversionsLayout!!.addView(singleConversion)
            } else {
                val secondLinearLayout = root!!.findViewById<LinearLayout>(R.id.LL2)
                secondLinearLayout.addView(singleConversion)
            }
        } else {
            conversionsLayout!!.addView(singleConversion)
        }
        // Posted so the scroll runs after layout includes the new child and reaches the real
        // bottom.
        scrollView!!.post {
            scrollView!!.fullScroll(View.FOCUS_DOWN)
        }
    }

    /**
     * Moves every stored row above the deleted index down one slot, clears the highest file, then
     * renumbers the views. For example, with count 3, deleting index 1 copies "2" into "1" and "3"
     * into "2", clears "3", and leaves count 2.
     */
    private fun deleteConversion(caller: Conversion) {
        val id = caller.index
        var prefs: SharedPreferences
        var prefs_end: SharedPreferences
        var editor: SharedPreferences.Editor
        var i = id
        // Shift the stored settings of every following conversion one slot down
        while (i < conversionCount) {
            // File i receives the contents of file i + 1; each key falls back to that key's
            // default unit when the source lacks it.
            prefs = requireContext().getSharedPreferences(
                "$i",
                Context.MODE_PRIVATE
            )
            prefs_end = requireContext().getSharedPreferences(
                "${i + 1}",
                Context.MODE_PRIVATE
            )
            editor = prefs.edit()
            editor.putInt("measure_id", prefs_end.getInt("measure_id", 0))
            editor.putString("vu1iv", "" + prefs_end.getString("vu1iv", ""))
            editor.putString("ar_iu", "" + prefs_end.getString("ar_iu", "cm\u00b2"))
            editor.putString("ar_ou", "" + prefs_end.getString("ar_ou", "cm\u00b2"))
            editor.putString("cm_iu", "" + prefs_end.getString("cm_iu", "1/atm"))
            editor.putString("cm_ou", "" + prefs_end.getString("cm_ou", "1/atm"))
            editor.putString("cu_iu", "" + prefs_end.getString("cu_iu", "USD"))
            editor.putString("cu_ou", "" + prefs_end.getString("cu_ou", "USD"))
            editor.putString("dn_iu", "" + prefs_end.getString("dn_iu", "kg/m\u00b3"))
            editor.putString("dn_ou", "" + prefs_end.getString("dn_ou", "kg/m\u00b3"))
            editor.putString("df_iu", "" + prefs_end.getString("df_iu", "cm\u00b2/min"))
            editor.putString("df_ou", "" + prefs_end.getString("df_ou", "cm\u00b2/min"))
            editor.putString("dv_iu", "" + prefs_end.getString("dv_iu", "cP"))
            editor.putString("dv_ou", "" + prefs_end.getString("dv_ou", "cP"))
            editor.putString("en_iu", "" + prefs_end.getString("en_iu", "cal"))
            editor.putString("en_ou", "" + prefs_end.getString("en_ou", "cal"))
            editor.putString("ef_iu", "" + prefs_end.getString("ef_iu", "cal/s"))
            editor.putString("ef_ou", "" + prefs_end.getString("ef_ou", "cal/s"))
            editor.putString("et_iu", "" + prefs_end.getString("et_iu", "cal/g"))
            editor.putString("et_ou", "" + prefs_end.getString("et_ou", "cal/g"))
            editor.putString("ep_iu", "" + prefs_end.getString("ep_iu", "cal/g\u2022\u00b0C"))
            editor.putString("ep_ou", "" + prefs_end.getString("ep_ou", "cal/g\u2022\u00b0C"))
            editor.putString("fo_iu", "" + prefs_end.getString("fo_iu", "dyn"))
            editor.putString("fo_ou", "" + prefs_end.getString("fo_ou", "dyn"))
            editor.putString("kv_iu", "" + prefs_end.getString("kv_iu", "cS"))
            editor.putString("kv_ou", "" + prefs_end.getString("kv_ou", "cS"))
            editor.putString("le_iu", "" + prefs_end.getString("le_iu", "m"))
            editor.putString("le_ou", "" + prefs_end.getString("le_ou", "m"))
            editor.putString("ma_iu", "" + prefs_end.getString("ma_iu", "kg"))
            editor.putString("ma_ou", "" + prefs_end.getString("ma_ou", "kg"))
            editor.putString("mf_iu", "" + prefs_end.getString("mf_iu", "kg/h"))
            editor.putString("mf_ou", "" + prefs_end.getString("mf_ou", "kg/h"))
            editor.putString("pe_iu", "" + prefs_end.getString("pe_iu", "%"))
            editor.putString("pe_ou", "" + prefs_end.getString("pe_ou", "%"))
            editor.putString("po_iu", "" + prefs_end.getString("po_iu", "HP"))
            editor.putString("po_ou", "" + prefs_end.getString("po_ou", "HP"))
            editor.putString("pr_iu", "" + prefs_end.getString("pr_iu", "kg/cm\u00b2"))
            editor.putString("pr_ou", "" + prefs_end.getString("pr_ou", "kg/cm\u00b2"))
            editor.putString("sv_iu", "" + prefs_end.getString("sv_iu", "m\u00b3/kg"))
            editor.putString("sv_ou", "" + prefs_end.getString("sv_ou", "m\u00b3/kg"))
            editor.putString("st_iu", "" + prefs_end.getString("st_iu", "dyn/cm"))
            editor.putString("st_ou", "" + prefs_end.getString("st_ou", "dyn/cm"))
            editor.putString("te_iu", "" + prefs_end.getString("te_iu", "K"))
            editor.putString("te_ou", "" + prefs_end.getString("te_ou", "K"))
            editor.putString("tc_iu", "" + prefs_end.getString("tc_iu", "W/m\u2022K"))
            editor.putString("tc_ou", "" + prefs_end.getString("tc_ou", "W/m\u2022K"))
            editor.putString("tx_iu", "" + prefs_end.getString("tx_iu", "1/K"))
            editor.putString("tx_ou", "" + prefs_end.getString("tx_ou", "1/K"))
            editor.putString("ti_iu", "" + prefs_end.getString("ti_iu", "s"))
            editor.putString("ti_ou", "" + prefs_end.getString("ti_ou", "s"))
            editor.putString("ve_iu", "" + prefs_end.getString("ve_iu", "m/s"))
            editor.putString("ve_ou", "" + prefs_end.getString("ve_ou", "m/s"))
            editor.putString("vo_iu", "" + prefs_end.getString("vo_iu", "m\u00b3"))
            editor.putString("vo_ou", "" + prefs_end.getString("vo_ou", "m\u00b3"))
            editor.putString("vf_iu", "" + prefs_end.getString("vf_iu", "m\u00b3/h"))
            editor.putString("vf_ou", "" + prefs_end.getString("vf_ou", "m\u00b3/h"))
            editor.putString("sh_iu", "" + prefs_end.getString("sh_iu", "kJ/kmol\u2022K"))
            editor.putString("sh_ou", "" + prefs_end.getString("sh_ou", "kJ/kmol\u2022K"))
            editor.putString("ac_iu", "" + prefs_end.getString("ac_iu", "m/s\u00b2"))
            editor.putString("ac_ou", "" + prefs_end.getString("ac_ou", "m/s\u00b2"))
            // Boolean flags are copied along with the unit strings, so a shifted row keeps every
            // stored setting listed here.
            editor.putBoolean("pr_igp", prefs_end.getBoolean("pr_igp", false))
            editor.putBoolean("pr_ogp", prefs_end.getBoolean("pr_ogp", false))
            // A row without a theme of its own follows the app's theme, so none is kept below it.
            if (prefs_end.contains("theme")) editor.putInt("theme", prefs_end.getInt("theme", 0)) else editor.remove("theme")
            editor.commit()
            i++
        }
        // The highest file's data now lives one slot lower, so it is emptied rather than left as a
        // duplicate.
        prefs = requireContext().getSharedPreferences(
            "" + conversionCount,
            Context.MODE_PRIVATE
        )
        editor = prefs.edit()
        editor.clear()
        editor.commit()
        // In portrait all rows sit in LL1, so a child's position equals its index once the deleted
        // view is gone. The loop runs from id up to the old count minus 1, which is the new last
        // index.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            conversionsLayout!!.removeView(caller)
            i = id
            while (i < conversionCount) {
                // After the removal the child at position i is the old row i + 1, and it is given
                // index i.
                val c = conversionsLayout!!.getChildAt(i) as Conversion
                c.changeId(i)
                c.reload()
                i++
            }
        } else {
            // In landscape, index j sits in LL1 at position j/2 when even and in LL2 at (j-1)/2
            // when odd. Every view from id to the old count is collected and removed, and the ones
            // after id are renumbered to j-1 and appended again. For example, with count 4 and id
            // 1, old rows 2, 3 and 4 become 1, 2 and 3 and land in LL2, LL1 and LL2.
            val secondLinearLayout = root!!.findViewById<LinearLayout>(R.id.LL2)
            val evenViews = ArrayList<Conversion>()
            val oddViews = ArrayList<Conversion>()
            val remainingViews = ArrayList<Conversion>()
            for (j in id..conversionCount) {
                val current: Conversion
                if (isEven(j)) {
                    current = conversionsLayout!!.getChildAt(j / 2) as

                            Conversion
                    evenViews.add(current)
                } else {
                    current = secondLinearLayout.getChildAt(
                        (j - 1) / 2
                    ) as Conversion
                    oddViews.add(current)
                }
                // The view at id itself is collected only so it gets removed; it is not added
                // again.
                if (j > id) {
                    remainingViews.add(current)
                    current.changeId(j - 1)
                    current.reload()
                }
            }
            // All views from id onward are removed from both columns, so appending the survivors
            // in order keeps each column ordered by index.
            for (k in evenViews.indices) {
                conversionsLayout!!.removeView(evenViews[k])
            }
            for (k in oddViews.indices) {
                secondLinearLayout.removeView(oddViews[k])
            }
            // The kept views are appended again, each in the column of its new index id + k.
            for (k in remainingViews.indices) {
                if (isEven(id + k)) {
                    conversionsLayout!!.addView(remainingViews[k])
                } else {
                    secondLinearLayout.addView(remainingViews[k])
                }
            }
        }
        // Decremented last because both loops above bound themselves by the old count.
        conversionCount--
        settingsEditor!!.putInt("conversion_count", conversionCount)
        settingsEditor!!.commit()
    }

    /**
     * Clears the visible rows and rebuilds rows 0..conversionCount from their files. It runs on
     * every resume and whenever any row reports a theme change.
     */
    private fun loadConversions() {
        conversionsLayout!!.removeAllViews()
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val secondLinearLayout = root!!.findViewById<LinearLayout>(R.id.LL2)
            // LL2 is looked up and cleared only in landscape, where the layout is split into two
            // columns.
            secondLinearLayout.removeAllViews()
        }
        for (i in 0..conversionCount) {
            val prefs = requireActivity().getSharedPreferences(
                "$i",
                Context.MODE_PRIVATE
            )
            // A row's own stored theme wins; without one the row follows the app's active theme.
            val themeColor = prefs.getInt("theme", Theme.getActiveTheme(requireContext()))
            val wrapper = ContextThemeWrapper(requireContext(), themeColor)
            val singleConversion = Conversion(wrapper)
            // Kept on the view so onFocusOn can tint the keyboard to match the focused row.
            singleConversion.themeColor = themeColor
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.separation_B),
                resources.displayMetrics
            ).toInt()
            params.setMargins(
                GF.DpToPX(0, requireContext()),
                topMargin,
                GF.DpToPX(0, requireContext()),
                GF.DpToPX(0, requireContext())
            )
            singleConversion.layoutParams = params
            singleConversion.changeId(i)
            singleConversion.reload()
            singleConversion.setB1()
            singleConversion.setIB3()
            singleConversion.setConversionListener(object : Conversion.MyListener {

                override fun onDelete() {
                    deleteConversion(singleConversion)
                }

                override fun onThemeChanged() {
                    loadConversions()
                }

                override fun onFocusOn(field: EditText) {
                    keyboardView!!.visibility = View.VISIBLE
                    field.setTextIsSelectable(true)
                    field.showSoftInputOnFocus = false
                    field.requestFocus()
                    field.setSelection(field.selectionEnd)
                    // Each row recolours the shared keyboard when it gains focus, so the keyboard
                    // follows the row's theme.
                    keyboardView!!.setThemeColor(singleConversion.themeColor)
                    val ic = field.onCreateInputConnection(EditorInfo())
                    keyboardView!!.inputConnection = ic
                }

                override fun onFocusOff() {
                    keyboardView!!.visibility = View.GONE
                }
            })
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (isEven(i)) {
                    conversionsLayout!!.addView(singleConversion)
                } else {
                    val linearLayout2 = root!!.findViewById<LinearLayout>(R.id.LL2)
                    linearLayout2.addView(singleConversion)
                }
            } else {
                conversionsLayout!!.addView(singleConversion)
            }
        }
    }

    /**
     * Decides the landscape column: even indices go to LL1 and odd ones to LL2; for example, 3 % 2
     * is 1, so index 3 goes to LL2.
     */
    fun isEven(i: Int): Boolean {
        return i % 2 == 0
    }

    private fun setOptionalControls() {
        if (showInstructions) {
            instructionsText!!.visibility = View.VISIBLE
        } else {
            instructionsText!!.visibility = View.GONE
        }
        if (showMenuButton) {
            menuButton!!.visibility = View.VISIBLE
        } else {
            menuButton!!.visibility = View.GONE
        }
    }

    /**
     * PREF_FILE names the same "settings" file that loadPreferences opens, so the purchase flag
     * written through this object is the one read back there.
     */
    private fun getPreferenceObject(): SharedPreferences {
        return requireActivity().applicationContext.getSharedPreferences(
            PREF_FILE,
            Context.MODE_PRIVATE
        )
    }

    private fun getPreferenceEditObject(): SharedPreferences.Editor {
        val pref: SharedPreferences =
            requireActivity().applicationContext.getSharedPreferences(
                PREF_FILE,
                Context.MODE_PRIVATE
            )
        return pref.edit()
    }

    private fun getPurchaseValueFromPref(): Boolean {
        return getPreferenceObject().getBoolean(PURCHASE_KEY, false)
    }

    /**
     * The field is set before the write, so setPremium reflects the new value right away. apply()
     * writes in the background, and any exception from getting the editor is ignored, which leaves
     * only the in-memory field changed.
     */
    private fun savePurchaseValueToPref(value: Boolean) {
        this.isPremium = value
        try {
            getPreferenceEditObject().putBoolean(PURCHASE_KEY, value).apply()
        } catch (ex: Exception) {
        }
    }

    /**
     * Reuses the client when it is already connected; otherwise builds a new one and starts the
     * purchase only after setup succeeds, showing the error text on failure.
     */
    private fun purchase() {
        if (billingClient.isReady) {
            initiatePurchase()
        } else {
            billingClient = BillingClient.newBuilder(requireContext()).enablePendingPurchases()
                .setListener(this).build()
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        initiatePurchase()
                    } else {
                        // The callback may arrive after the fragment has detached, when
                        // requireActivity() throws IllegalStateException; the catch drops the
                        // toast in that case.
                        try {
                            GF.setCustomToast(
                                "Error " + billingResult.debugMessage,
                                requireActivity().applicationContext, 1, 0,
                                resources.getDimension(R.dimen.toast_margin),
                                resources.getDimension(R.dimen.text_toast_size),
                                R.drawable.custom_toast
                            )
                        } catch (ex: Exception) {
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {}
            })
        }
    }

    /**
     * Queries the details for PRODUCT_ID and launches the purchase flow with the first result. The
     * outcome of the flow is delivered to onPurchasesUpdated, not returned here.
     */
    private fun initiatePurchase() {
        val skuList: MutableList<String> = ArrayList()
        skuList.add(PRODUCT_ID)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null && skuDetailsList.size > 0) {
                    val flowPurchaseParams = BillingFlowParams.newBuilder().setSkuDetails(
                        skuDetailsList[0]
                    ).build()
                    billingClient.launchBillingFlow(
                        requireActivity(),
                        flowPurchaseParams
                    )
                } else {
                    GF.setCustomToast(
                        "Purchase Item not Found",
                        requireActivity().applicationContext,
                        1, 0,
                        resources.getDimension(R.dimen.toast_margin),
                        resources.getDimension(R.dimen.text_toast_size),
                        R.drawable.custom_toast
                    )
                }
            } else {
                GF.setCustomToast(
                    " Error " + billingResult.debugMessage,
                    requireActivity().applicationContext, 1, 0,
                    resources.getDimension(R.dimen.toast_margin),
                    resources.getDimension(R.dimen.text_toast_size),
                    R.drawable.custom_toast
                )
            }
        }
    }

    /**
     * OK hands the supplied purchases to handlePurchases. ITEM_ALREADY_OWNED re-queries the owned
     * purchases so an existing purchase is still recorded. Every other code, such as a cancelled
     * flow, changes nothing.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult, purchases: List<Purchase>?
    ) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                billingClient.queryPurchasesAsync(
                    BillingClient.SkuType.INAPP
                ) { billingResult1: BillingResult, purchases1: MutableList<Purchase> ->
                    if (billingResult1.responseCode == BillingClient.BillingResponseCode.OK) {
                        handlePurchases(purchases1)
                    }
                }
            }
            BillingClient.BillingResponseCode.OK ->
                if (purchases != null) {
                    handlePurchases(purchases)
                }
        }
    }

    /**
     * Only the first product id of each purchase is compared with PRODUCT_ID. A PURCHASED entry
     * with a bad signature sets the flag to false and returns, so later entries in the list are
     * not processed. An unacknowledged entry is acknowledged, and ackPurchase sets premium on
     * success. An acknowledged one sets premium only if it is not already stored, and PENDING or
     * UNSPECIFIED_STATE sets it to false.
     */
    private fun handlePurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            if (PRODUCT_ID == purchase.skus[0]
                && purchase.purchaseState
                == Purchase.PurchaseState.PURCHASED
            ) {
                val base64Key = purchase.originalJson
                val signature = purchase.signature
                if (!verifyValidSignature(base64Key, signature)) {
                    savePurchaseValueToPref(false)
                    setPremium()
                    return
                }
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(
                            purchase.purchaseToken
                        ).build()
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase)
                } else {
                    // settingsPrefs and PREF_FILE name the same "settings" file, so this checks
                    // the same flag that savePurchaseValueToPref writes.
                    if (!settingsPrefs!!.getBoolean(PURCHASE_KEY, false)) {
                        savePurchaseValueToPref(true)
                        setPremium()
                    }
                }
            } else if (PRODUCT_ID == purchase.skus[0]
                && purchase.purchaseState
                == Purchase.PurchaseState.PENDING
            ) {
                savePurchaseValueToPref(false)
                setPremium()
            } else if (PRODUCT_ID == purchase.skus[0]
                && purchase.purchaseState
                == Purchase.PurchaseState.UNSPECIFIED_STATE
            ) {
                savePurchaseValueToPref(false)
                setPremium()
            }
        }
    }

    /**
     * Only a successful acknowledgement marks the user premium and shows the confirmation toast;
     * any other result leaves the state as it was.
     */
    var ackPurchase = AcknowledgePurchaseResponseListener { billingResult: BillingResult ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            savePurchaseValueToPref(true)
            setPremium()
            GF.setCustomToast(
                "Item Purchased",
                requireActivity().applicationContext, 1, 0,
                resources.getDimension(R.dimen.toast_margin),
                resources.getDimension(R.dimen.text_toast_size),
                R.drawable.custom_toast
            )
        }
    }

    /**
     * Delegates to Security.verifyPurchase with the purchase JSON and its signature. An
     * IOException from that call counts as invalid; other exceptions are not caught here.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        return try {
            Security.verifyPurchase(
                "YOUR_BASE64_ENCODED_PUBLIC_KEY", signedData,
                signature
            )
        } catch (ex: IOException) {
            false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The catch also covers a billingClient that was never assigned, where reading the
        // lateinit property throws.
        try {
            billingClient.endConnection()
        } catch (ex: Exception) {
        }
    }

    companion object {
        /**
         * This is the same file name loadPreferences opens as "settings", so the version-47 reset
         * there also clears the PURCHASE_KEY flag.
         */
        const val PREF_FILE = "settings"
        const val PURCHASE_KEY = "is_pro"
        const val PRODUCT_ID = "uc_premium"
    }
}
