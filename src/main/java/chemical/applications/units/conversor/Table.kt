/*
 * Shows a conversion table for one measure at a time. A spinner picks the measure, the top row VU1
 * takes the typed value and its input unit, and LL1 gets one ValueAndUnit row per enabled unit of
 * that measure, each converting VU1's value. The measure id, the typed text, the gauge flag and
 * the input unit of each measure are kept in the "settings" preferences and reloaded on every
 * onResume, which then rebuilds the spinner, VU1 and the rows in that order. While a value field
 * has focus, KB is shown in place of the soft keyboard. Google Play Billing checks, buys and
 * acknowledges one in-app product, and the result, stored as is_pro, shows or hides B2 and the ad.
 */
package chemical.applications.units.conversor

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.Spinner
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
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdView
import java.io.IOException
import java.text.Collator
import java.util.Collections
import java.util.Comparator

/**
 * Implements PurchasesUpdatedListener so that every BillingClient built here with
 * setListener(this) reports purchase outcomes to onPurchasesUpdated.
 */
class Table : Fragment(), PurchasesUpdatedListener {
    private lateinit var root: View
    private lateinit var SP1: Spinner
    private lateinit var VU1: ValueAndUnit
    private lateinit var LL1: LinearLayout
    private lateinit var B1: Button
    private lateinit var B2: Button
    private lateinit var IB1: ImageButton
    private lateinit var TV1: TextView
    lateinit var adView: AdView
    private lateinit var KB: MyKeyboard

    /**
     * Editor of spS, the "settings" file. It is created in loadPreferences, so the listeners that
     * write through it must not fire before the first onResume has run.
     */
    private lateinit var eS: SharedPreferences.Editor
    private lateinit var spS: SharedPreferences
    private lateinit var spO: SharedPreferences
    private lateinit var spU: SharedPreferences
    private lateinit var spM: SharedPreferences
    /**
     * Backing list for the spinner adapter, filled by setSP1. It holds measure names in display
     * order, not measure ids.
     */
    private val Z: MutableList<String> = ArrayList()
    private val GF = GeneralFunctions()

    //preferences
    private var resultMode: Int = 0

    //Preferences
    private var decimals = 4
    private var separator = 0
    private var isPremium = false
    private var showInstructions = true
    private var showMenuButton = true
    private var measureId = 0

    /**
     * Text typed in VU1, mirrored to the "vu1iv" key and passed back to VU1 by setVU1. An empty
     * string is what the clear button stores.
     */
    private var VU1IV = ""
    /**
     * Gauge-pressure flag of VU1, mirrored to "pr_igp" and passed to VU1 by setVU1 (the rows
     * always get false).
     */
    private var PR_IGP = false

    //Units
    private lateinit var AR_IU: String
    private lateinit var CM_IU: String
    private lateinit var CU_IU: String
    private lateinit var DN_IU: String
    private lateinit var DF_IU: String
    private lateinit var DV_IU: String
    private lateinit var EN_IU: String
    private lateinit var EF_IU: String
    private lateinit var ET_IU: String
    private lateinit var EP_IU: String
    private lateinit var FO_IU: String
    private lateinit var KV_IU: String
    private lateinit var LE_IU: String
    private lateinit var MA_IU: String
    private lateinit var MF_IU: String
    private lateinit var PE_IU: String
    private lateinit var PO_IU: String
    private lateinit var PR_IU: String
    private lateinit var SV_IU: String
    private lateinit var ST_IU: String
    private lateinit var TE_IU: String
    private lateinit var TC_IU: String
    private lateinit var TX_IU: String
    private lateinit var TI_IU: String
    private lateinit var VE_IU: String
    private lateinit var VO_IU: String
    private lateinit var VF_IU: String
    private lateinit var SH_IU: String
    private lateinit var AC_IU: String

    //string array
    private lateinit var AR_U: Array<String>
    private lateinit var CM_U: Array<String>
    private lateinit var DN_U: Array<String>
    private lateinit var DF_U: Array<String>
    private lateinit var DV_U: Array<String>
    private lateinit var EN_U: Array<String>
    private lateinit var EF_U: Array<String>
    private lateinit var ET_U: Array<String>
    private lateinit var EP_U: Array<String>
    private lateinit var FO_U: Array<String>
    private lateinit var KV_U: Array<String>
    private lateinit var LE_U: Array<String>
    private lateinit var MA_U: Array<String>
    private lateinit var MF_U: Array<String>
    private lateinit var PE_U: Array<String>
    private lateinit var PO_U: Array<String>
    private lateinit var PR_U: Array<String>
    private lateinit var SV_U: Array<String>
    private lateinit var ST_U: Array<String>
    private lateinit var TE_U: Array<String>
    private lateinit var TC_U: Array<String>
    private lateinit var TX_U: Array<String>
    private lateinit var TI_U: Array<String>
    private lateinit var VE_U: Array<String>
    private lateinit var VO_U: Array<String>
    private lateinit var VF_U: Array<String>
    private lateinit var SH_U: Array<String>
    private lateinit var AC_U: Array<String>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        // Inflated without attaching to container. The fragment attaches the returned view, and
        // root must be set before loadControls looks up the views.
        root = inflater.inflate(R.layout.table, container, false)

        // Unit Arrays
        AR_U = resources.getStringArray(R.array.AR_U)
        CM_U = resources.getStringArray(R.array.CM_U)
        DN_U = resources.getStringArray(R.array.DN_U)
        DF_U = resources.getStringArray(R.array.DF_U)
        DV_U = resources.getStringArray(R.array.DV_U)
        EN_U = resources.getStringArray(R.array.EN_U)
        EF_U = resources.getStringArray(R.array.EF_U)
        ET_U = resources.getStringArray(R.array.ET_U)
        EP_U = resources.getStringArray(R.array.EP_U)
        FO_U = resources.getStringArray(R.array.FO_U)
        KV_U = resources.getStringArray(R.array.KV_U)
        LE_U = resources.getStringArray(R.array.LE_U)
        MA_U = resources.getStringArray(R.array.MA_U)
        MF_U = resources.getStringArray(R.array.MF_U)
        PE_U = resources.getStringArray(R.array.PE_U)
        PO_U = resources.getStringArray(R.array.PO_U)
        PR_U = resources.getStringArray(R.array.PR_U)
        ST_U = resources.getStringArray(R.array.ST_U)
        SV_U = resources.getStringArray(R.array.SV_U)
        TE_U = resources.getStringArray(R.array.TE_U)
        TC_U = resources.getStringArray(R.array.TC_U)
        TX_U = resources.getStringArray(R.array.TX_U)
        TI_U = resources.getStringArray(R.array.TI_U)
        VE_U = resources.getStringArray(R.array.VE_U)
        VO_U = resources.getStringArray(R.array.VO_U)
        VF_U = resources.getStringArray(R.array.VF_U)
        SH_U = resources.getStringArray(R.array.SH_U)
        AC_U = resources.getStringArray(R.array.AC_U)

        // Must run before any listener below is attached, since all the view fields are lateinit.
        loadControls() //Controls

        // Order matters here. measureId is updated first, then VU1 is reset to the new measure's
        // input unit, then LL1 is emptied and refilled. createVAU copies VU1's current output
        // value and input unit into every new row, so VU1 must already be set.
        SP1.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                SP1_OnSelectedItem()
                setVU1()
                LL1.removeAllViews()
                createVAUS()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        VU1.setCustomObjectListener(object : ValueAndUnit.MyListener {
            // Commit writes synchronously, so the typed text is already stored when the next
            // onResume reads it back into VU1IV.
            override fun onInputValueUpdated(value: String) {
                eS.putString("vu1iv", value)
                eS.commit()
                VU1IV = value
            }

            // Feeds VU1's result to every row as its input. This relies on LL1 holding only
            // ValueAndUnit children, since each child is cast without a check.
            override fun onOutputValueUpdated(value: Double) {
                for (i in 0 until LL1.childCount) {
                    (LL1.getChildAt(i) as ValueAndUnit).setInputValue(value)
                }
            }

            override fun onUnitUpdated(unit: String) {
                // The unit is saved before the rows recompute. VU1 is set again in the new unit, so
                // the rows get the typed value, not its conversion into the old unit. Each row then
                // sets the unit, reloads factors, computes and shows the output, in that order.
                saveInputUnit(unit)
                setVU1()
                for (i in 0 until LL1.childCount) {
                    (LL1.getChildAt(i) as ValueAndUnit).apply {
                        inputunit = unit
                        updatedUnit()
                        getFactors()
                        getOutputValue()
                        setOutputValue()
                    }
                }
            }

            // Stored with commit and kept in PR_IGP so that the next setVU1 hands the same gauge
            // state back to VU1.
            override fun onGaugePressureUpdated(value: Boolean) {
                eS.putBoolean("pr_igp", value)
                eS.commit()
                PR_IGP = value
            }

            // Shows KB and stops the system keyboard by turning off showSoftInputOnFocus. The
            // cursor is put at the end of the current selection.
            override fun onFocusOn(text: EditText) {
                KB.visibility = View.VISIBLE
                text.setTextIsSelectable(true)
                text.showSoftInputOnFocus = false
                text.requestFocus()
                text.setSelection(text.selectionEnd)
                //THIS SECTION IS USE FOR KEYBOARD
                val ic = text.onCreateInputConnection(EditorInfo())
                KB.inputConnection = ic
            }

            override fun onFocusOff() {
                KB.visibility = View.GONE
            }

            override fun onClickValue() {
            }
        })

        B1.setOnClickListener { openMenu() }

        // Clears both the stored and the in-memory value before setVU1, so VU1 is rebuilt empty
        // and stays empty after the next onResume. The rows in LL1 are not touched directly here.
        IB1.setOnClickListener {
            GF.bounceButtonC(IB1)
            eS.putString("vu1iv", "")
            eS.commit()
            VU1IV = ""
            setVU1()
        }

        B2.setOnClickListener {
            purchase()
        }

        return root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with the fragment as owner, so the callback is active only while the fragment
        // is at least started.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The first back press only hides KB. When KB is already hidden, the callback
                // disables itself before calling onBackPressed, because the dispatcher would
                // otherwise route the press straight back into this same callback.
                if (KB.visibility == View.VISIBLE) {
                    KB.visibility = View.GONE
                } else {
                    this.isEnabled = false
                    activity?.onBackPressed()
                }
            }
        })
    }

    /**
     * Preferences load first because every later step reads them. setPremium runs at once from the
     * stored is_pro while checkLicense answers asynchronously and may call setPremium again.
     * setVU1 must precede createVAUS because the rows copy VU1's value and unit. releaseVAUS comes
     * last.
     */
    override fun onResume() {
        super.onResume()
        loadPreferences()
        checkLicense()
        setPremium()
        setOptionalControls()
        setSP1()
        setVU1()
        createVAUS()
        releaseVAUS()

        //ad
        GF.set_Ad(adView, requireContext(), isPremium)
    }

    /**
     * Called only after the rows exist, so whatever VU1 does once isLoaded is true happens with
     * LL1 already filled.
     */
    private fun releaseVAUS() {
        VU1.isLoaded = true
    }

    private fun loadControls() {
        SP1 = root.findViewById(R.id.SP1)
        VU1 = root.findViewById(R.id.VU1)
        LL1 = root.findViewById(R.id.LL1)
        B1 = root.findViewById(R.id.B1)
        B2 = root.findViewById(R.id.B2)
        IB1 = root.findViewById(R.id.clear)
        TV1 = root.findViewById(R.id.TV1)
        adView = root.findViewById(R.id.adView)
        KB = root.findViewById(R.id.KB1)
    }

    /**
     * Mode 0 is the same value as Context.MODE_PRIVATE. eS is rebuilt here on every resume and
     * always edits "settings".
     */
    private fun loadPreferences() {
        // Preferences
        spS = requireActivity().getSharedPreferences("settings", 0)
        spU = requireActivity().getSharedPreferences("units", Context.MODE_PRIVATE)
        spM = requireActivity().getSharedPreferences("measures", Context.MODE_PRIVATE)
        spO = requireActivity().getSharedPreferences("options", Context.MODE_PRIVATE)
        eS = spS.edit()

        // Options preferences
        resultMode = spO.getInt("result_mode", 0)
        decimals = spO.getInt("decimals", 4)
        separator = spO.getInt("separator_mode", 0)

        //Settings preferences
        isPremium = spS.getBoolean("is_pro", false)
        showInstructions = spO.getBoolean("show_instructions", true)
        showMenuButton = spO.getBoolean("show_menu_button", true)
        measureId = spS.getInt("measure_id", 0)
        // toString turns the nullable result into a String. With a non-null default, this is the
        // stored text or the default.
        VU1IV = spS.getString("vu1iv", "").toString()
        PR_IGP = spS.getBoolean("pr_igp", false)

        //Units
        AR_IU = spS.getString("ar_iu", "cm²").toString()
        CM_IU = spS.getString("cm_iu", "1/atm").toString()
        CU_IU = spS.getString("cu_iu", "USD").toString()
        DN_IU = spS.getString("dn_iu", "kg/m³").toString()
        DF_IU = spS.getString("df_iu", "cm²/min").toString()
        DV_IU = spS.getString("dv_iu", "cP").toString()
        EN_IU = spS.getString("en_iu", "cal").toString()
        EF_IU = spS.getString("ef_iu", "cal/s").toString()
        ET_IU = spS.getString("et_iu", "cal/g").toString()
        EP_IU = spS.getString("ep_iu", "cal/g•°C").toString()
        FO_IU = spS.getString("fo_iu", "dyn").toString()
        KV_IU = spS.getString("kv_iu", "cS").toString()
        LE_IU = spS.getString("le_iu", "m").toString()
        MA_IU = spS.getString("ma_iu", "kg").toString()
        MF_IU = spS.getString("mf_iu", "kg/h").toString()
        PE_IU = spS.getString("pe_iu", "%").toString()
        PO_IU = spS.getString("po_iu", "HP").toString()
        PR_IU = spS.getString("pr_iu", "kg/cm²").toString()
        SV_IU = spS.getString("sv_iu", "m³/kg").toString()
        ST_IU = spS.getString("st_iu", "dyn/cm").toString()
        TE_IU = spS.getString("te_iu", "K").toString()
        TC_IU = spS.getString("tc_iu", "W/m•K").toString()
        TX_IU = spS.getString("tx_iu", "1/K").toString()
        TI_IU = spS.getString("ti_iu", "s").toString()
        VE_IU = spS.getString("ve_iu", "m/s").toString()
        VO_IU = spS.getString("vo_iu", "m³").toString()
        VF_IU = spS.getString("vf_iu", "m³/h").toString()
        SH_IU = spS.getString("sh_iu", "kJ/kmol•K").toString()
        AC_IU = spS.getString("ac_iu", "m/s²").toString()
    }

    //Google Play
    private lateinit var billingClient: BillingClient

    /**
     * Builds a new client on every resume. The chain of calls is connect, then query the product's
     * details, then query the owned in-app purchases, and each step runs only if the one before
     * returned OK.
     */
    private fun checkLicense() {
        billingClient = BillingClient.newBuilder(requireContext()).setListener(this)
            .enablePendingPurchases().build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val productList: MutableList<String> = ArrayList()
                    productList.add(PRODUCT_ID)
                    val params = SkuDetailsParams.newBuilder()
                        .setSkusList(productList)
                        .setType(BillingClient.SkuType.INAPP).build()
                    billingClient.querySkuDetailsAsync(
                        params
                    ) { billingResult1: BillingResult, skuDetailsList: List<SkuDetails?>? ->
                        // Process the result.
                        if (billingResult1.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            billingClient.queryPurchasesAsync(
                                BillingClient.SkuType.INAPP
                            ) { billingResult2, purchaseList ->
                                if (billingResult2.responseCode == BillingClient.BillingResponseCode.OK) {
                                    // Grants premium for any owned purchase that lists PRODUCT_ID,
                                    // is PURCHASED and passes the signature check. An empty list
                                    // changes nothing, so the stored is_pro stays as it was.
                                    for (purchase in purchaseList) {
                                        if (purchase.skus.contains(PRODUCT_ID) &&
                                            Purchase.PurchaseState.PURCHASED == purchase.purchaseState &&
                                            verifyValidSignature(purchase.originalJson, purchase.signature)
                                        ) {
                                            savePurchaseValueToPref(true)
                                            setPremium()
                                        }
                                    }
                                } else {
                                    savePurchaseValueToPref(false)
                                    setPremium()
                                }
                            }
                        }
                    }
                }
            }

            // No reconnect happens here. purchase() builds and connects a new client when this one
            // is not ready.
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * The only place that maps isPremium to the UI. Every change of isPremium in this class is
     * followed by a call to it.
     */
    private fun setPremium() {
        if (isPremium) {
            B2.visibility = View.GONE
            adView.visibility = View.GONE
        } else {
            B2.visibility = View.VISIBLE
            adView.visibility = View.VISIBLE
        }
    }

    /**
     * Copies the resource array into a list so it can be sorted without changing the resource
     * order, which is what the measure ids index.
     */
    private fun getMeasureList(): ArrayList<String> {
        val measuresArray = resources.getStringArray(R.array.measures)
        val measures: ArrayList<String> = ArrayList()
        for (m in measuresArray) {
            measures.add(m)
        }
        return organizedAlphabeticList(measures)
    }

    /**
     * Sorts in place with the default locale's Collator, so accented letters and case are ordered
     * as that locale expects rather than by character code. It returns the same list it was given.
     */
    private fun organizedAlphabeticList(measures: ArrayList<String>): ArrayList<String> {
        val col = Collator.getInstance()
        Collections.sort(measures, object : Comparator<String> {
            override fun compare(object1: String, object2: String): Int {
                return col.compare(object1, object2)
            }
        })
        return measures
    }

    private fun setOptionalControls() {
        if (showInstructions) {
            TV1.visibility = View.VISIBLE
        } else {
            TV1.visibility = View.GONE
        }
        if (showMenuButton) {
            B1.visibility = View.VISIBLE
        } else {
            B1.visibility = View.GONE
        }
    }

    //***How to load SP1*/
    private fun setSP1() {
        // Z is cleared first because it is rebuilt from scratch on each call and the new adapter
        // wraps it.
        Z.clear()
        val measuresArray = resources.getStringArray(R.array.measures)
        for (m in getMeasureList()) {
            // The position in the unsorted resource array is the measure id used everywhere else.
            // This needs measure names to be unique, since indexOf returns the first match.
            val position = measuresArray.indexOf(m)
            // "measures" holds one on/off flag per id, defaulting to on. For example, the measure
            // at resource index 14 is shown unless measure_14 is stored as false.
            val isMeasureOn = spM.getBoolean("measure_$position", true)
            if (isMeasureOn) {
                // Ids 2, 3 and 6 are never offered, whatever their flag, which matches createVAUS
                // building no rows for them.
                if (position != 2 && position != 3 && position != 6) {
                    Z.add(m)
                }
            }
        }
        val mSpinnerAdapter =
            ArrayAdapter(requireContext(), R.layout.ownspinner, Z)
        mSpinnerAdapter.setDropDownViewResource(R.layout.own_radio_list)
        SP1.adapter = mSpinnerAdapter
        //Load saved Value
        SP1.setSelection(mSpinnerAdapter.getPosition(measuresArray[measureId]))
    }

    //***How to update measureId for main
    fun SP1_OnSelectedItem() {
        // Turns the shown name back into its index in the unsorted resource array. If no name
        // matches, measureId and the stored "measure_id" are left unchanged.
        val selected = SP1.selectedItem.toString()
        val measuresArray = resources.getStringArray(R.array.measures)
        for (m in measuresArray) {
            val position = measuresArray.indexOf(m)
            if (selected == m) {
                eS.putInt("measure_id", position).commit()
                measureId = position
                break
            }
        }
    }

    /**
     * measureId picks both the preference key and the field. Ids without a branch (2, 3, 6 or any
     * other) write nothing, and only the final commit runs.
     */
    fun saveInputUnit(unit: String) {
        when (measureId) {
            0 -> {
                eS.putString("ar_iu", unit)
                AR_IU = unit
            }

            1 -> {
                eS.putString("cm_iu", unit)
                CM_IU = unit
            }

            4 -> {
                eS.putString("dn_iu", unit)
                DN_IU = unit
            }

            5 -> {
                eS.putString("df_iu", unit)
                DF_IU = unit
            }

            30 -> {
                eS.putString("ac_iu", unit)
                AC_IU = unit
            }

            7 -> {
                eS.putString("dv_iu", unit)
                DV_IU = unit
            }

            8 -> {
                eS.putString("en_iu", unit)
                EN_IU = unit
            }

            9 -> {
                eS.putString("ef_iu", unit)
                EF_IU = unit
            }

            10 -> {
                eS.putString("et_iu", unit)
                ET_IU = unit
            }

            11 -> {
                eS.putString("ep_iu", unit)
                EP_IU = unit
            }

            12 -> {
                eS.putString("fo_iu", unit)
                FO_IU = unit
            }

            13 -> {
                eS.putString("kv_iu", unit)
                KV_IU = unit
            }

            14 -> {
                eS.putString("le_iu", unit)
                LE_IU = unit
            }

            15 -> {
                eS.putString("ma_iu", unit)
                MA_IU = unit
            }

            16 -> {
                eS.putString("mf_iu", unit)
                MF_IU = unit
            }

            17 -> {
                eS.putString("pe_iu", unit)
                PE_IU = unit
            }

            18 -> {
                eS.putString("po_iu", unit)
                PO_IU = unit
            }

            19 -> {
                eS.putString("pr_iu", unit)
                PR_IU = unit
            }
            20 -> {
                eS.putString("sv_iu", unit)
                SV_IU = unit
            }
            21 -> {
                eS.putString("st_iu", unit)
                ST_IU = unit
            }
            22 -> {
                eS.putString("te_iu", unit)
                TE_IU = unit
            }
            23 -> {
                eS.putString("tc_iu", unit)
                TC_IU = unit
            }
            24 -> {
                eS.putString("tx_iu", unit)
                TX_IU = unit
            }
            25 -> {
                eS.putString("ti_iu", unit)
                TI_IU = unit
            }
            26 -> {
                eS.putString("ve_iu", unit)
                VE_IU = unit
            }
            27 -> {
                eS.putString("vo_iu", unit)
                VO_IU = unit
            }
            28 -> {
                eS.putString("vf_iu", unit)
                VF_IU = unit
            }
            29 -> {
                eS.putString("sh_iu", unit)
                SH_IU = unit
            }
        }
        // One synchronous commit stores whichever putString ran above.
        eS.commit()
    }

    /**
     * Returns the input unit for the current measure. Ids with no branch here, such as 3 and 6,
     * give an empty string.
     */
    fun get_IU(): String {
        return when (measureId) {
            0 -> AR_IU
            1 -> CM_IU
            2 -> CU_IU
            4 -> DN_IU
            5 -> DF_IU
            7 -> DV_IU
            8 -> EN_IU
            9 -> EF_IU
            10 -> ET_IU
            11 -> EP_IU
            12 -> FO_IU
            13 -> KV_IU
            14 -> LE_IU
            15 -> MA_IU
            16 -> MF_IU
            17 -> PE_IU
            18 -> PO_IU
            19 -> PR_IU
            20 -> SV_IU
            21 -> ST_IU
            22 -> TE_IU
            23 -> TC_IU
            24 -> TX_IU
            25 -> TI_IU
            26 -> VE_IU
            27 -> VO_IU
            28 -> VF_IU
            29 -> SH_IU
            30 -> AC_IU
            else -> ""
        }
    }

    /**
     * Input and output unit are the same, so VU1 shows the typed value in its own unit. Mode 0 is
     * the value VU1 is created with, while rows get mode 1.
     */
    fun setVU1() {
        val inputUnit = get_IU()

        VU1.setVAU(
            measureId,
            0,
            VU1IV,
            inputUnit,
            inputUnit,
            resultMode,
            decimals,
            separator,
            PR_IGP,
            false,
            true
        )
    }

    /**
     * Only appends rows and never clears LL1. The spinner listener removes the old rows before
     * calling it. A unit gets a row unless its name is stored as false in "units".
     */
    fun createVAU(list: Array<String>) {
        for (element in list) {
            val saved = spU.getBoolean(element, true) //create unit
            if (saved) {
                val vu = ValueAndUnit(requireContext())
                val mHeight = resources.getDimension(R.dimen.control_height)
                // getDimension already returns pixels, and applyDimension with COMPLEX_UNIT_PX
                // returns its value unchanged, so the only effect is the truncation by toInt (for
                // example 52.5 becomes 52).
                val processed =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mHeight, resources.displayMetrics)
                val pxControlHeight = processed.toInt()
                val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, pxControlHeight)
                val mMargin = resources.getDimension(R.dimen.VAU_margin)
                val processedM =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mMargin, resources.displayMetrics)
                val margin = processedM.toInt()
                layoutParams.setMargins(margin, 0, margin, 0)
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL
                vu.layoutParams = layoutParams
                vu.isMenuEnabled = false
                vu.isMarginFixed = true

                // Each row starts from VU1's current output value and unit, so the rows show
                // conversions of the typed value right away.
                val inputValue = VU1.outputvalue
                val outputUnit = element
                val inputUnit = VU1.inputunit

                vu.setVAU(measureId, 1, inputValue, inputUnit, outputUnit, resultMode, decimals, separator, false, false, false)
                LL1.addView(vu)
            }
        }
        val mOutputRightMargin = resources.getDimension(R.dimen.margin_C)
        val processed =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mOutputRightMargin, resources.displayMetrics)
        val horizontalMargin = processed.toInt()

        //For the last Uv, if any unit of the measure is checked
        val view = LL1.getChildAt(LL1.childCount - 1) ?: return
        val vu = view as ValueAndUnit
        val params = vu.layoutParams
        (params as LayoutParams).setMargins(
            GF.DpToPX(0, requireContext()), GF.DpToPX(0, requireContext()), GF.DpToPX(0, requireContext()), horizontalMargin
        )
        vu.layoutParams = params
    }

    /**
     * Maps the measure id to its unit list. Ids without a branch leave LL1 as it is.
     */
    fun createVAUS() {
        when (measureId) {
            0 -> createVAU(AR_U)
            1 -> createVAU(CM_U)
            4 -> createVAU(DN_U)
            5 -> createVAU(DF_U)
            7 -> createVAU(DV_U)
            8 -> createVAU(EN_U)
            9 -> createVAU(EF_U)
            10 -> createVAU(ET_U)
            11 -> createVAU(EP_U)
            12 -> createVAU(FO_U)
            13 -> createVAU(KV_U)
            14 -> createVAU(LE_U)
            15 -> createVAU(MA_U)
            16 -> createVAU(MF_U)
            17 -> createVAU(PE_U)
            18 -> createVAU(PO_U)
            19 -> createVAU(PR_U)
            20 -> createVAU(SV_U)
            21 -> createVAU(ST_U)
            22 -> createVAU(TE_U)
            23 -> createVAU(TC_U)
            24 -> createVAU(TX_U)
            25 -> createVAU(TI_U)
            26 -> createVAU(VE_U)
            27 -> createVAU(VO_U)
            28 -> createVAU(VF_U)
            29 -> createVAU(SH_U)
            30 -> createVAU(AC_U)
        }
    }

    /**
     * Opens a DrawerLayout with id drawer_layout in the host activity's layout. requireActivity
     * throws if the fragment is not attached.
     */
    private fun openMenu() {
        GF.bounceButtonB(B1)
        requireActivity().findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.LEFT)
    }

    //Google Play
    private val preferenceObject: SharedPreferences
        get() {
            val context = requireActivity().applicationContext
            return context.getSharedPreferences(PREF_FILE, 0)
        }
    /**
     * Every access returns a new editor, so put and apply must be chained on one value, as
     * savePurchaseValueToPref does.
     */
    private val preferenceEditObject: SharedPreferences.Editor
        get() {
            val context = requireActivity().applicationContext
            val pref = context.getSharedPreferences(PREF_FILE, 0)
            return pref.edit()
        }

    private val purchaseValueFromPref: Boolean
        get() = preferenceObject.getBoolean(PURCHASE_KEY, false)

    /**
     * isPremium changes in memory before the write. If the write throws, for example because the
     * fragment is detached and requireActivity fails, the exception is swallowed and only the
     * in-memory value changes. apply saves asynchronously, unlike the commit calls elsewhere.
     */
    private fun savePurchaseValueToPref(value: Boolean) {
        this.isPremium = value
        // Apply value to shared preferences...
        try {
            preferenceEditObject.putBoolean(PURCHASE_KEY, value).apply()
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Called once an acknowledgement finishes. Only an OK result grants premium, stores it and
     * shows the toast, and any other code changes nothing.
     */
    var ackPurchase = AcknowledgePurchaseResponseListener { billingResult ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            savePurchaseValueToPref(true)
            setPremium()
            GF.setCustomToast("Item Purchased", requireActivity().applicationContext, 1, 0, resources.getDimension(R.dimen.toast_margin), resources.getDimension(R.dimen.text_toast_size), R.drawable.custom_toast)
        }
    }

    /**
     * billingClient is first set in checkLicense during onResume, so B2 must not be clicked before
     * then. If the client is not ready, a new one is built and the purchase starts only after it
     * connects OK.
     */
    private fun purchase() {
        if (billingClient.isReady) {
            initiatePurchase()
        } else {
            billingClient =
                BillingClient.newBuilder(requireContext()).enablePendingPurchases()
                    .setListener(this).build()
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        initiatePurchase()
                    } else {
                        try {
                            GF.setCustomToast("Error " + billingResult.debugMessage, requireActivity().applicationContext, 1, 0, resources.getDimension(R.dimen.toast_margin), resources.getDimension(R.dimen.text_toast_size), R.drawable.custom_toast)
                        } catch (e: Exception) {
                            // Ignore error
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }

    /**
     * Queries details of the one product and starts the purchase screen with the first result. The
     * outcome does not come back here; the client reports it to onPurchasesUpdated.
     */
    private fun initiatePurchase() {
        val skuList: MutableList<String> = ArrayList()
        skuList.add(PRODUCT_ID)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(
            params.build()
        ) { billingResult: BillingResult, skuDetailsList ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    if (skuDetailsList != null && skuDetailsList.size > 0) {
                        val flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList[0])
                            .build()
                        billingClient.launchBillingFlow(requireActivity(), flowParams)
                    } else {
                        GF.setCustomToast("Purchase Item not Found", requireActivity().applicationContext, 1, 0, resources.getDimension(R.dimen.toast_margin), resources.getDimension(R.dimen.text_toast_size), R.drawable.custom_toast)
                    }
                }

                else -> {
                    GF.setCustomToast(" Error " + billingResult.debugMessage, requireActivity().applicationContext, 1, 0, resources.getDimension(R.dimen.toast_margin), resources.getDimension(R.dimen.text_toast_size), R.drawable.custom_toast)
                }
            }
        }
    }

    /**
     * Other response codes, such as a cancelled purchase, are ignored and premium is left as it
     * was.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // ITEM_ALREADY_OWNED may come without a purchase list, so the owned purchases are
                // fetched again and passed to handlePurchases.
                billingClient.queryPurchasesAsync(
                    BillingClient.SkuType.INAPP
                ) { billingResultQueryPurchase, alreadyPurchases ->
                    if (billingResultQueryPurchase.responseCode == BillingClient.BillingResponseCode.OK) {
                        handlePurchases(alreadyPurchases)
                    }
                }
            }

            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null) {
                    handlePurchases(purchases)
                }
            }
        }
    }

    /**
     * Only the first sku of each purchase is compared with PRODUCT_ID, and purchases of other
     * products are skipped.
     */
    private fun handlePurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            if (PRODUCT_ID == purchase.skus[0] && Purchase.PurchaseState.PURCHASED == purchase.purchaseState) { // Grant entitlement to the user.
                // Make sure it is verified
                val signedPurchaseData: String = purchase.originalJson
                val purchaseDataSignature: String = purchase.signature
                val isValidSignature = verifyValidSignature(signedPurchaseData, purchaseDataSignature)
                // A failed signature check revokes premium and ends the loop, so later purchases
                // in the list are not looked at.
                if (!isValidSignature) {
                    savePurchaseValueToPref(false)
                    setPremium()
                    break
                }
                // Only grant entitlement to the user
                // if they have acknowledged the purchase
                if (!purchase.isAcknowledged()) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase)
                } else {
                    // Skips a repeated write and UI update when the stored flag is already true.
                    if (!spS.getBoolean("is_pro", false)) {
                        savePurchaseValueToPref(true)
                        setPremium()
                    }
                }
            } else if (PRODUCT_ID == purchase.skus[0] && Purchase.PurchaseState.PENDING == purchase.purchaseState) { // Pending purchases revoke premium
                savePurchaseValueToPref(false)
                setPremium()
            } else if (PRODUCT_ID == purchase.skus[0] && Purchase.PurchaseState.UNSPECIFIED_STATE == purchase.purchaseState) {
                savePurchaseValueToPref(false)
                setPremium()
            }
        }
    }

    /**
     * Passes the key string, the signed purchase JSON and its signature to
     * Security.verifyPurchase. Only an IOException is turned into false, and any other exception
     * reaches the caller.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        return try {
            Security.verifyPurchase(
                "YOUR_BASE64_ENCODED_PUBLIC_KEY",
                signedData, signature
            )
        } catch (e: IOException) {
            false
        }
    }

    /**
     * billingClient is lateinit, so if onResume never ran, reading it throws. That exception is
     * caught along with any failure from endConnection.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            billingClient.endConnection()
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * PREF_FILE and PURCHASE_KEY must stay equal to the "settings" file and "is_pro" key that
     * loadPreferences reads, or a purchase would no longer show up as premium on the next resume.
     */
    companion object {
        const val PREF_FILE = "settings"
        const val PURCHASE_KEY = "is_pro"
        const val PRODUCT_ID = "uc_premium"
    }
}
