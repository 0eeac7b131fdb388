/*
 * A custom LinearLayout that forms one conversion row: a spinner picks the measure, VU1 takes the
 * value and input unit, and VU2 shows the result in the output unit. Each row keeps its own state
 * in a SharedPreferences file named after `index`. init inflates the layout, finds the views,
 * loads preferences and configures the widgets, then attaches listeners. After that, edits in VU1
 * are saved and pushed into VU2, unit changes are stored per measure, and delete, focus and theme
 * events go out to the host through MyListener.
 */
package chemical.applications.units.conversor

import android.app.Dialog
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import java.text.Collator
import java.util.Collections
import java.util.Comparator

class Conversion : LinearLayout
{
    // Callbacks to the host: onDelete comes from IB1, onFocusOn and onFocusOff are forwarded from
    // VU1 only, and onThemeChanged fires after a theme has been saved to this row's preferences.
    interface MyListener
    {
        fun onDelete()
        fun onFocusOn(vu: EditText)
        fun onFocusOff()
        fun onThemeChanged()
    }

    // Every call site checks it for null first, so with no listener set, delete, focus and theme
    // events are dropped.
    private var listenerConversion: MyListener? = null
    private lateinit var SP1               : Spinner
    private lateinit var VU1               : ValueAndUnit
    private lateinit var VU2               : ValueAndUnit
    private lateinit var IB1               : ImageButton
    private lateinit var IB3               : ImageButton
    private lateinit var B1                : Button
    // spM holds per-measure visibility flags stored under "measure_<id>", and spO holds options
    // shared by all rows.
    private lateinit var spM               : SharedPreferences
    private lateinit var spO               : SharedPreferences
    // spS is this row's own file, named by `index`. eS edits it, and every write here is committed
    // at once.
    private lateinit var spS               : SharedPreferences
    private lateinit var eS                : SharedPreferences.Editor
    // Backing list of the spinner adapter; setSP1 clears and refills it, so the adapter shows the
    // current filter.
    private val Z : ArrayList<String> = ArrayList()
    private val GF = GeneralFunctions()

    // These values hold only until loadPreferences replaces them from spO; a missing "result_mode"
    // key then gives 0, not 2.
    private var resultMode = 2
    private var decimals   = 4
    private var separator  = 0

    // Whichever constructor runs, the init block below runs after super, inflating the layout and
    // wiring the row.
    constructor(context: Context)                                                                  : super (context)
    constructor(context: Context, attrs: AttributeSet?)                                            : super (context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)                         : super (context, attrs, defStyleAttr)

    // A style resource id. loadPreferences replaces it with the row's saved "theme"; the widget
    // setters use it to theme backgrounds.
    var themeColor  = R.style.AppTheme_Light_Red
    // Last typed input value, kept under "vu1iv". Because it is read with an empty-string default,
    // the `!!` in setVU1 holds after loadPreferences.
    private var VU1IV : String? = ""
    // Selects this row's preferences file and, when 0, hides the delete button; changing it takes
    // effect on the file only after reload.
    var index              = 0
    // Position of the chosen measure in R.array.measures. get_IU, get_OU and the save functions
    // all branch on it.
    private var measureId     = 0

    // Sets isLoaded on both ValueAndUnit children; init calls it before preferences are loaded and
    // before the first setVAU calls.
    private fun releaseVAUS(){
        VU1.isLoaded = true
        VU2.isLoaded = true
    }

    // Must run right after inflation, because every lateinit view field is read later; using one
    // before this throws UninitializedPropertyAccessException.
    private fun loadControls() {
        SP1  = findViewById(R.id.SP1)
        VU1  = findViewById(R.id.VU1)
        VU2  = findViewById(R.id.VU2)
        IB1  = findViewById(R.id.delete)
        IB3  = findViewById(R.id.switch_units)
        B1   = findViewById(R.id.theme)
    }

    // Copies the resource array into a mutable list and returns it sorted, leaving the resource
    // order untouched for id lookups.
    private fun getMeasureList() : ArrayList<String>
    {
        val ML = resources.getStringArray(R.array.measures)
        val itemList = ArrayList<String> ()
        for (i in ML){ itemList.add(i) }
        return organizedAlphabeticList(itemList)
    }

    // Sorts in place with a Collator for the default locale, so accented names fall beside their
    // plain letters instead of after "Z" as plain code-point order would put them. It returns the
    // same list instance it was given.
    private fun organizedAlphabeticList(ML: ArrayList<String>) : ArrayList<String>
    {
        Collections.sort(ML, object : Comparator<String> {
            var collator: Collator = Collator.getInstance()
            override fun compare(object1: String, object2: String): Int {
                return collator.compare(object1, object2)
            }
        })
        return ML
    }

    // Rebuilds the measure spinner in sorted order. Each name is mapped back to its position in
    // the unsorted array, so flag keys and ids stay resource positions: if the name at IA[14]
    // sorts first, it still checks "measure_14". Names are shown when their flag is missing or
    // true, and ids 2, 3 and 6 are always left out.
    private fun setSP1()
    {
        SP1.background = VectorDrawableCompat.create(resources, R.drawable.gray_button_b, ContextThemeWrapper(context, themeColor).theme)
        Z.clear()
        val IA  = resources.getStringArray(R.array.measures)
        val IAL = getMeasureList()
        for (i in IAL)
        {
            // indexOf returns the first match, so this mapping relies on measure names being
            // unique.
            val id = IA.indexOf(i)
            if (spM.getBoolean("measure_$id", true)){ if (id != 2 && id != 3 && id != 6) { Z.add(i) } }
        }
        val adapter = ArrayAdapter(context, R.layout.ownspinner, Z)
        adapter.context.setTheme(themeColor)
        adapter.setDropDownViewResource(R.layout.own_radio_list)
        SP1.adapter = adapter
        // The saved selection is restored by name, because the sorted and filtered spinner
        // positions differ from resource ids.
        val spinnerPosition = adapter.getPosition(IA[measureId])
        SP1.setSelection(spinnerPosition)
    }

    fun setB1()
    {
        B1.background = VectorDrawableCompat.create(resources, R.drawable.button_j, ContextThemeWrapper(context, themeColor).theme)
    }

    // Configures the input side from the saved input value, passing the current input unit in both
    // unit slots along with the input gauge flag.
    private fun setVU1()
    {
        val IU : String = get_IU()
        VU1.setVAU(measureId, 0, VU1IV!!, IU, IU, resultMode, decimals, separator, PR_IGP, false, true)
        VU1.themeColor = themeColor
        VU1.changeThemeColor(themeColor)
    }

    // Reads VU1.inputvalue, so it must follow setVU1 whenever both sides are rebuilt; every such
    // call site here keeps that order.
    private fun setVU2()
    {
        val IU : String = get_IU()
        val OU : String = get_OU()
        VU2.setVAU(measureId, 1, VU1.inputvalue, IU, OU, resultMode, decimals, separator, PR_IGP, PR_OGP, true)
        VU2.themeColor = themeColor
    }

    // Finds the resource position of the selected name by linear search, then persists it as
    // "measure_id" and updates measureId. If no name matches, nothing changes.
    private fun onSelectedItemSP1()
    {
        val selectOption = SP1.selectedItem.toString()
        val IA = resources.getStringArray(R.array.measures)
        for (i in IA)
        {
            val id = IA.indexOf(i)
            if (selectOption == i)
            {
                eS.putInt("measure_id", id)
                eS.commit()
                measureId = id
                break
            }
        }
    }

    // Reads global options and then this row's saved state: the measure, theme, last input, and an
    // input and output unit for each measure with a default unit. It must run before setSP1,
    // setVU1 and setVU2, which read these fields.
    private fun loadPreferences()
    {
        spM                       = context.getSharedPreferences("measures", MODE_PRIVATE)
        spO                       = context.getSharedPreferences("options", MODE_PRIVATE)
        // The file name is the index as text, so row 2 reads and writes the file "2".
        spS                       = context.getSharedPreferences(index.toString(), MODE_PRIVATE)
        eS                        = spS.edit()
        resultMode                = spO.getInt("result_mode", 0)
        decimals                  = spO.getInt("decimals", 4)
        separator                 = spO.getInt("separator_mode", 0)
        measureId                 = spS.getInt("measure_id", 0)
        themeColor                = spS.getInt("theme", Theme.getActiveTheme(context))
        VU1IV                     = spS.getString("vu1iv", "")
        // toString turns the nullable getString result into a String; since a default is given,
        // null would only come from a stored null.
        AR_IU                     = spS.getString("ar_iu", "cm\u00B2").toString()
        AR_OU                     = spS.getString("ar_ou", "cm\u00B2").toString()
        CM_IU                     = spS.getString("cm_iu", "1/atm").toString()
        CM_OU                     = spS.getString("cm_ou", "1/atm").toString()
        CU_IU                     = spS.getString("cu_iu", "USD").toString()
        CU_OU                     = spS.getString("cu_ou", "USD").toString()
        DN_IU                     = spS.getString("dn_iu", "kg/m\u00B3").toString()
        DN_OU                     = spS.getString("dn_ou", "kg/m\u00B3").toString()
        DF_IU                     = spS.getString("df_iu", "cm\u00B2/min").toString()
        DF_OU                     = spS.getString("df_ou", "cm\u00B2/min").toString()
        DV_IU                     = spS.getString("dv_iu", "cP").toString()
        DV_OU                     = spS.getString("dv_ou", "cP").toString()
        EN_IU                     = spS.getString("en_iu", "cal").toString()
        EN_OU                     = spS.getString("en_ou", "cal").toString()
        EF_IU                     = spS.getString("ef_iu", "cal/s").toString()
        EF_OU                     = spS.getString("ef_ou", "cal/s").toString()
        ET_IU                     = spS.getString("et_iu", "cal/g").toString()
        ET_OU                     = spS.getString("et_ou", "cal/g").toString()
        EP_IU                     = spS.getString("ep_iu", "cal/g\u2022\u00B0C").toString()
        EP_OU                     = spS.getString("ep_ou", "cal/g\u2022\u00B0C").toString()
        FO_IU                     = spS.getString("fo_iu", "dyn").toString()
        FO_OU                     = spS.getString("fo_ou", "dyn").toString()
        KV_IU                     = spS.getString("kv_iu", "cS").toString()
        KV_OU                     = spS.getString("kv_ou", "cS").toString()
        LE_IU                     = spS.getString("le_iu", "m").toString()
        LE_OU                     = spS.getString("le_ou", "m").toString()
        MA_IU                     = spS.getString("ma_iu", "kg").toString()
        MA_OU                     = spS.getString("ma_ou", "kg").toString()
        MF_IU                     = spS.getString("mf_iu", "kg/h").toString()
        MF_OU                     = spS.getString("mf_ou", "kg/h").toString()
        PE_IU                     = spS.getString("pe_iu", "%").toString()
        PE_OU                     = spS.getString("pe_ou", "%").toString()
        PO_IU                     = spS.getString("po_iu", "HP").toString()
        PO_OU                     = spS.getString("po_ou", "HP").toString()
        PR_IU                     = spS.getString("pr_iu", "kg/cm\u00B2").toString()
        PR_OU                     = spS.getString("pr_ou", "kg/cm\u00B2").toString()
        // The two gauge flags apply only to the pressure measure and are passed to both
        // ValueAndUnit sides.
        PR_IGP                    = spS.getBoolean("pr_igp", false)
        PR_OGP                    = spS.getBoolean("pr_ogp", false)
        SV_IU                     = spS.getString("sv_iu", "m\u00B3/kg").toString()
        SV_OU                     = spS.getString("sv_ou", "m\u00B3/kg").toString()
        ST_IU                     = spS.getString("st_iu", "dyn/cm").toString()
        ST_OU                     = spS.getString("st_ou", "dyn/cm").toString()
        TE_IU                     = spS.getString("te_iu", "K").toString()
        TE_OU                     = spS.getString("te_ou", "K").toString()
        TC_IU                     = spS.getString("tc_iu", "W/m\u2022K").toString()
        TC_OU                     = spS.getString("tc_ou", "W/m\u2022K").toString()
        TX_IU                     = spS.getString("tx_iu", "1/K").toString()
        TX_OU                     = spS.getString("tx_ou", "1/K").toString()
        TI_IU                     = spS.getString("ti_iu", "s").toString()
        TI_OU                     = spS.getString("ti_ou", "s").toString()
        VE_IU                     = spS.getString("ve_iu", "m/s").toString()
        VE_OU                     = spS.getString("ve_ou", "m/s").toString()
        VO_IU                     = spS.getString("vo_iu", "m\u00B3").toString()
        VO_OU                     = spS.getString("vo_ou", "m\u00B3").toString()
        VF_IU                     = spS.getString("vf_iu", "m\u00B3/h").toString()
        VF_OU                     = spS.getString("vf_ou", "m\u00B3/h").toString()
        SH_IU                     = spS.getString("sh_iu", "kJ/kmol\u2022K").toString()
        SH_OU                     = spS.getString("sh_ou", "kJ/kmol\u2022K").toString()
        AC_IU                     = spS.getString("ac_iu", "m/s\u00B2").toString()
        AC_OU                     = spS.getString("ac_ou", "m/s\u00B2").toString()
    }

    // Row 0 is the row that cannot be deleted; every other index shows the delete button.
    private fun setDelete(){ if (index == 0){ IB1.visibility = GONE } else{ IB1.visibility = VISIBLE } }

    // Per-measure unit choices, IU for input and OU for output, mirrored to "xx_iu" and "xx_ou"
    // keys in spS.
    private var AR_IU = ""; private var AR_OU = ""; private var CM_IU = ""; private var CM_OU = ""; private var CU_IU = ""; private var CU_OU = ""; private var DN_IU = ""; private var DN_OU = ""
    private var DF_IU = ""; private var DF_OU = ""; private var DV_IU = ""; private var DV_OU = ""; private var EN_IU = ""; private var EN_OU = ""; private var EF_IU = ""; private var EF_OU = ""
    private var ET_IU = ""; private var ET_OU = ""; private var EP_IU = ""; private var EP_OU = ""; private var FO_IU = ""; private var FO_OU = ""; private var KV_IU = ""; private var KV_OU = ""
    private var LE_IU = ""; private var LE_OU = ""; private var MA_IU = ""; private var MA_OU = ""; private var MF_IU = ""; private var MF_OU = ""; private var PE_IU = ""; private var PE_OU = ""
    private var PO_IU = ""; private var PO_OU = ""; private var PR_IU = ""; private var PR_OU = ""; private var PR_IGP = false; private var PR_OGP = false; private var SV_IU = ""; private var SV_OU = ""
    private var ST_IU = ""; private var ST_OU = ""; private var TE_IU = ""; private var TE_OU = ""; private var TC_IU = ""; private var TC_OU = ""; private var TX_IU = ""; private var TX_OU = ""
    private var TI_IU = ""; private var TI_OU = ""; private var VE_IU = ""; private var VE_OU = ""; private var VO_IU = ""; private var VO_OU = ""; private var VF_IU = ""; private var VF_OU = ""
    private var SH_IU = ""; private var SH_OU = ""; private var AC_IU = ""; private var AC_OU = ""

    private fun get_IU() : String // (1) Get Input Unit.
    {
        // Ids with no branch, such as 3, 6 or anything above 30, give an empty string. For
        // example, measureId 14 returns LE_IU, which defaults to "m".
        return when(measureId)
        {
            0  -> AR_IU; 1  -> CM_IU; 2  -> CU_IU; 4  -> DN_IU; 5 -> DF_IU; 7 -> DV_IU; 8  -> EN_IU; 9  -> EF_IU; 10 -> ET_IU; 11 -> EP_IU; 12 -> FO_IU; 13 -> KV_IU
            14 -> LE_IU; 15 -> MA_IU; 16 -> MF_IU; 17 -> PE_IU; 18 -> PO_IU; 19 -> PR_IU; 20 -> SV_IU; 21 -> ST_IU; 22 -> TE_IU; 23 -> TC_IU; 24 -> TX_IU; 25 -> TI_IU; 26 -> VE_IU
            27 -> VO_IU; 28 -> VF_IU; 29 -> SH_IU; 30 -> AC_IU
            else -> ""
        }
    }

    private fun get_OU() : String // (2) Get Output Unit.
    {
        return when(measureId)
        {
            0  -> AR_OU; 1  -> CM_OU; 2  -> CU_OU; 4  -> DN_OU; 5 -> DF_OU; 7 -> DV_OU; 8  -> EN_OU; 9  -> EF_OU; 10 -> ET_OU; 11 -> EP_OU; 12 -> FO_OU; 13 -> KV_OU
            14 -> LE_OU; 15 -> MA_OU; 16 -> MF_OU; 17 -> PE_OU; 18 -> PO_OU; 19 -> PR_OU; 20 -> SV_OU; 21 -> ST_OU; 22 -> TE_OU; 23 -> TC_OU; 24 -> TX_OU; 25 -> TI_OU; 26 -> VE_OU
            27 -> VO_OU; 28 -> VF_OU; 29 -> SH_OU; 30 -> AC_OU
            else -> ""
        }
    }

    // Stores the unit in both the preferences key and the field for the current measure. A
    // measureId with no branch changes nothing, and the commit then writes nothing new.
    private fun saveInputUnit(unit: String)
    {
        when
        {
            measureId == 0  -> { eS.putString("ar_iu", unit); AR_IU = unit }
            measureId == 1  -> { eS.putString("cm_iu", unit); CM_IU = unit }
            measureId == 4  -> { eS.putString("dn_iu", unit); DN_IU = unit }
            measureId == 5  -> { eS.putString("df_iu", unit); DF_IU = unit }
            measureId == 7  -> { eS.putString("dv_iu", unit); DV_IU = unit }
            measureId == 8  -> { eS.putString("en_iu", unit); EN_IU = unit }
            measureId == 9  -> { eS.putString("ef_iu", unit); EF_IU = unit }
            measureId == 10 -> { eS.putString("et_iu", unit); ET_IU = unit }
            measureId == 11 -> { eS.putString("ep_iu", unit); EP_IU = unit }
            measureId == 12 -> { eS.putString("fo_iu", unit); FO_IU = unit }
            measureId == 13 -> { eS.putString("kv_iu", unit); KV_IU = unit }
            measureId == 14 -> { eS.putString("le_iu", unit); LE_IU = unit }
            measureId == 15 -> { eS.putString("ma_iu", unit); MA_IU = unit }
            measureId == 16 -> { eS.putString("mf_iu", unit); MF_IU = unit }
            measureId == 17 -> { eS.putString("pe_iu", unit); PE_IU = unit }
            measureId == 18 -> { eS.putString("po_iu", unit); PO_IU = unit }
            measureId == 19 -> { eS.putString("pr_iu", unit); PR_IU = unit }
            measureId == 20 -> { eS.putString("sv_iu", unit); SV_IU = unit }
            measureId == 21 -> { eS.putString("st_iu", unit); ST_IU = unit }
            measureId == 22 -> { eS.putString("te_iu", unit); TE_IU = unit }
            measureId == 23 -> { eS.putString("tc_iu", unit); TC_IU = unit }
            measureId == 24 -> { eS.putString("tx_iu", unit); TX_IU = unit }
            measureId == 25 -> { eS.putString("ti_iu", unit); TI_IU = unit }
            measureId == 26 -> { eS.putString("ve_iu", unit); VE_IU = unit }
            measureId == 27 -> { eS.putString("vo_iu", unit); VO_IU = unit }
            measureId == 28 -> { eS.putString("vf_iu", unit); VF_IU = unit }
            measureId == 29 -> { eS.putString("sh_iu", unit); SH_IU = unit }
            measureId == 30 -> { eS.putString("ac_iu", unit); AC_IU = unit }
        }
        // commit writes synchronously, so the new unit is on disk before any rebuild that follows.
        eS.commit()
    }

    private fun saveOutputUnit(unit: String)
    {
        when
        {
            measureId == 0  -> { eS.putString("ar_ou", unit); AR_OU = unit }
            measureId == 1  -> { eS.putString("cm_ou", unit); CM_OU = unit }
            measureId == 4  -> { eS.putString("dn_ou", unit); DN_OU = unit }
            measureId == 5  -> { eS.putString("df_ou", unit); DF_OU = unit }
            measureId == 7  -> { eS.putString("dv_ou", unit); DV_OU = unit }
            measureId == 8  -> { eS.putString("en_ou", unit); EN_OU = unit }
            measureId == 9  -> { eS.putString("ef_ou", unit); EF_OU = unit }
            measureId == 10 -> { eS.putString("et_ou", unit); ET_OU = unit }
            measureId == 11 -> { eS.putString("ep_ou", unit); EP_OU = unit }
            measureId == 12 -> { eS.putString("fo_ou", unit); FO_OU = unit }
            measureId == 13 -> { eS.putString("kv_ou", unit); KV_OU = unit }
            measureId == 14 -> { eS.putString("le_ou", unit); LE_OU = unit }
            measureId == 15 -> { eS.putString("ma_ou", unit); MA_OU = unit }
            measureId == 16 -> { eS.putString("mf_ou", unit); MF_OU = unit }
            measureId == 17 -> { eS.putString("pe_ou", unit); PE_OU = unit }
            measureId == 18 -> { eS.putString("po_ou", unit); PO_OU = unit }
            measureId == 19 -> { eS.putString("pr_ou", unit); PR_OU = unit }
            measureId == 20 -> { eS.putString("sv_ou", unit); SV_OU = unit }
            measureId == 21 -> { eS.putString("st_ou", unit); ST_OU = unit }
            measureId == 22 -> { eS.putString("te_ou", unit); TE_OU = unit }
            measureId == 23 -> { eS.putString("tc_ou", unit); TC_OU = unit }
            measureId == 24 -> { eS.putString("tx_ou", unit); TX_OU = unit }
            measureId == 25 -> { eS.putString("ti_ou", unit); TI_OU = unit }
            measureId == 26 -> { eS.putString("ve_ou", unit); VE_OU = unit }
            measureId == 27 -> { eS.putString("vo_ou", unit); VO_OU = unit }
            measureId == 28 -> { eS.putString("vf_ou", unit); VF_OU = unit }
            measureId == 29 -> { eS.putString("sh_ou", unit); SH_OU = unit }
            measureId == 30 -> { eS.putString("ac_ou", unit); AC_OU = unit }
        }
        eS.commit()
    }

    private fun switchUnits() // Switch the Input unit to the Output unit.
    {
        // The gauge flags cross sides first: the old output flag becomes the input flag and the
        // reverse. VU2's input flag is set directly, and both flags are committed before the units
        // move.
        PR_IGP = VU2.isOutputGaugePressure
        PR_OGP = VU1.isInputGaugePressure
        VU2.isInputGaugePressure = PR_IGP
        eS.putBoolean("pr_igp", PR_IGP)
        eS.putBoolean("pr_ogp", PR_OGP)
        eS.commit()
        // Both units are read before either save, because saveInputUnit overwrites the field that
        // a later get_IU would return. With input m and output cm, the input becomes cm and the
        // output becomes m.
        val inputUnit  = get_IU()
        val outputUnit = get_OU()
        saveInputUnit(outputUnit)
        saveOutputUnit(inputUnit)
        // Both sides are rebuilt so they pick up the swapped units; VU2 goes second because it
        // reads VU1's input value.
        setVU1()
        setVU2()
    }

    init
    {
        // The order matters here: views must exist before preferences are applied to them, and
        // preferences must be loaded before the spinner and value widgets read measureId,
        // themeColor and the units.
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.conversion , this , true)
        loadControls()
        releaseVAUS()
        loadPreferences()
        setDelete()
        setSP1()
        setB1()
        setIB3()
        setVU1()
        setVU2()

        // Each selection saves the new measure id, then rebuilds both sides so they show that
        // measure's stored units and convert again.
        SP1.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onSelectedItemSP1()
                setVU1()
                setVU2()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        VU1.setCustomObjectListener(object : ValueAndUnit.MyListener {
            // The typed value is persisted for the next load and handed to VU2, which holds the
            // converted result.
            override fun onInputValueUpdated(value: String) {
                eS.putString("vu1iv", value)
                eS.commit()
                VU1IV = value
                VU2.setInputValue(value)
            }

            override fun onOutputValueUpdated(value: Double) {
            }

            // Only VU2 is rebuilt, because VU1 already shows the unit the user just picked and
            // only the conversion target needs refreshing.
            override fun onUnitUpdated(unit: String) {
                saveInputUnit(unit)
                setVU2()
            }

            // VU2 converts from the input side, so it is also told about the input gauge flag, not
            // only the preferences, and shows the result again.
            override fun onGaugePressureUpdated(value: Boolean) {
                eS.putBoolean("pr_igp", value)
                eS.commit()
                PR_IGP = value
                setVU2()
            }

            override fun onClickValue() {
            }

            // Only the input side forwards focus to the host; VU2's focus callbacks are empty.
            override fun onFocusOn(text: EditText) {
                if (listenerConversion != null) { listenerConversion!!.onFocusOn(text) }
            }

            override fun onFocusOff() {
                if (listenerConversion != null) { listenerConversion!!.onFocusOff() }
            }

        })

        VU2.setCustomObjectListener(object : ValueAndUnit.MyListener {
            override fun onInputValueUpdated(value: String) {
            }

            override fun onOutputValueUpdated(value: Double) {
            }

            // The output unit is only saved here, without calling setVU2, because VU2 already
            // shows the unit it reported.
            override fun onUnitUpdated(unit: String) {
                saveOutputUnit(unit)
            }

            // The output gauge flag is only stored, and VU2 is not rebuilt afterwards.
            override fun onGaugePressureUpdated(value: Boolean) {
                eS.putBoolean("pr_ogp", value)
                eS.commit()
                PR_OGP = value
            }

            override fun onClickValue() {
            }

            override fun onFocusOn(text: EditText) {
            }

            override fun onFocusOff() {
            }

        })

        // Deletion itself is left to the host; this row only reports the click.
        IB1.setOnClickListener{ if (listenerConversion != null) { listenerConversion!!.onDelete() } }
        // The swap button resolves theme colours, animates itself and both unit labels with a
        // value of 800 for each colour change, then swaps the units. One TypedValue is reused, so
        // each data field is read before the next resolveAttribute overwrites it.
        IB3.setOnClickListener{

            val colorMod = TypedValue()
            context.theme.resolveAttribute(R.attr.F, colorMod, true)
            val colorF = colorMod.data
            context.theme.resolveAttribute(R.attr.grayA, colorMod, true)
            val grayA = colorMod.data
            GF.changeColor(IB3, colorF, grayA, 800)
            context.theme.resolveAttribute(R.attr.darkFont, colorMod, true)
            val fontA = colorMod.data
            GF.changeFontColor(VU1.UU, colorF, fontA, 800)
            GF.changeFontColor(VU2.UU, colorF, fontA, 800)
            GF.bounceButtonE(IB3)
            GF.spin180(IB3)
            switchUnits()
        }
        // Opens the theme picker after a bounce animation on the theme button.
        B1.setOnClickListener {
            GF.bounceButtonE(B1)
            openThemes()
        }
    }


    // Updates only the index and the delete button. spS and eS still point at the old file until
    // reload, or another call to loadPreferences, reopens them.
    fun changeId(newIndex: Int)
    {
        index = newIndex
        setDelete()
    }


    // Reopens this row's preferences and rebuilds the spinner and both sides. It leaves the B1 and
    // IB3 backgrounds unchanged; setB1 and setIB3 are public for reapplying them.
    fun reload()
    {
        loadPreferences()
        setDelete()
        setSP1()
        setVU1()
        setVU2()
    }


    // Shows a dialog of theme buttons laid out in TableRows. Every button in every row gets the
    // same handler, and each cast assumes the children are TableRows holding Buttons, otherwise a
    // ClassCastException is thrown.
    private fun openThemes()
    {
        val dialog1 = Dialog(context)

        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog1.setCancelable(true)
        dialog1.setContentView(R.layout.themes)
        dialog1.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val TL1 = dialog1.findViewById<TableLayout>(R.id.TL1)

        for (i in 0 until TL1.childCount)
        {
            val tableRow = TL1.getChildAt(i) as TableRow
            for (j in 0 until tableRow.childCount)
            {
                val button = tableRow.getChildAt(j) as Button
                button.setOnClickListener (OnClickListener {
                    GF.bounceButtonC(button)
                    // The "is_pro" flag from the "settings" file is checked on every click.
                    // Without it, a toast is shown and the handler returns, leaving the dialog
                    // open.
                    if (!context.getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_pro", false))
                    {
                        GF.setCustomToast(context.resources.getString(R.string.feature_disable), context, 1, 0, resources.getDimension(R.dimen.toast_margin), resources.getDimension(R.dimen.text_toast_size), R.drawable.custom_toast);return@OnClickListener
                    }
                    // The button's tag names the theme. The chosen style is stored in this row's
                    // preferences only and themeColor is not changed here, so the new theme shows
                    // only after the host reloads this row.
                    val theme = Theme.getTheme(context, button.tag.toString())
                    eS.putInt("theme", theme)
                    eS.commit()
                    if (listenerConversion != null) { listenerConversion!!.onThemeChanged() }
                    dialog1.dismiss()
                })
            }
        }
        dialog1.show()
    }


    // Reapplies the swap button background using the current themeColor.
    fun setIB3()
    {
        IB3.background = VectorDrawableCompat.create(resources, R.drawable.gray_button_b, ContextThemeWrapper(context, themeColor).theme)
    }

    private fun conversionListener() {listenerConversion = null}
    // Accepts null, which turns off the delete, focus and theme callbacks.
    fun setConversionListener(listener: MyListener?) {listenerConversion = listener}
}
