/*
 * Shows one measure at a time from a spinner and lists that measure's units as checkboxes whose
 * checked state is stored in the "units" preferences, keyed by the unit label. onCreateView
 * inflates the layout and wires the spinner and buttons, and onResume then runs loadPreferences,
 * setOptionalControls, setSP1 and setUnits in that order, because the later steps read the editor
 * and measureId that loadPreferences sets. Choosing a spinner item stores the measure name and its
 * resource index and rebuilds the checkbox list. A long click on any checkbox opens a check-all or
 * uncheck-all menu, and B2 opens a dialog that clears the "units" preferences.
 */
package chemical.applications.units.conversor

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.google.android.gms.ads.AdView

import java.text.Collator
import java.util.Collections

class Units : Fragment() {
    /**
     * Assigned in loadControls and passed to the ad setup on every onResume.
     */
    lateinit var adView: AdView

    private var root: View? = null

    private var LL1: LinearLayout? = null

    private var SP1: Spinner? = null

    private var B1: Button? = null

    private var B2: Button? = null

    private var TV2: TextView? = null

    private var DI: Dialog? = null

    private var RE: Button? = null

    private var CA: Button? = null

    private var unitsPrefs: SharedPreferences? = null

    private var measuresPrefs: SharedPreferences? = null

    private var settingsPrefs: SharedPreferences? = null

    private var optionsPrefs: SharedPreferences? = null

    private var editor: SharedPreferences.Editor? = null

    /**
     * Index into R.array.measures in resource order, not in the sorted spinner order; setUnits
     * uses it to pick which unit array to show.
     */
    private var measureId: Int? = null

    val GF = GeneralFunctions()

    /**
     * Read from the "is_pro" setting on each resume and passed to the ad setup.
     */
    private var isPremium = false

    private var showInstructions = true

    private var showMenuButton = true

    /**
     * Each string in these arrays is both the checkbox label and its preference key. A label that
     * appears in two arrays shares one stored flag, so "cm²/s" in DF_U and KV_U, or "BTU/h" in
     * EF_U and PO_U, toggle together.
     */
    private var AR_U = arrayOf(
        "acre", "cm²", "dm²", "ft²", "Ha", "in²", "km²", "m²", "mi²", "mm²", "yd²"
    )

    private var CM_U = arrayOf(
        "1/atm", "1/bar", "1/cmH₂O", "1/cmHg", "1/hPa",
        "1/inH₂O", "1/inHg", "1/kg/cm²", "1/kg/m²", "1/kPa", "1/ksi", "1/mH₂O",
        "1/millibar", "1/mmHg", "1/MPa", "1/Pa", "1/psf", "1/psi", "1/torr"
    )

    private var DN_U = arrayOf(
        "g/cm³", "g/m³", "kg/m³", "lb/ft³",
        "lb/in³", "mg/m³", "oz/gal"
    )

    private var DF_U = arrayOf(
        "cm²/s", "cm²/min", "cm²/h",
        "dm²/s", "dm²/min", "dm²/h",
        "ft²/s", "ft²/min", "ft²/h",
        "in²/s", "in²/min", "in²/h",
        "m²/s", "m²/min", "m²/h",
        "mm²/s", "mm²/min", "mm²/h"
    )

    private var DV_U = arrayOf(
        "cP", "dyn•s/cm²", "g/cm•s", "kg/m•s", "lb/ft•h", "lb/ft•s", "lb•s/ft²", "lb•s/in²", "N•s/m²",
        "P", "Pa•s", "pdl•s/ft²", "slug/ft•s", "\u03bcPa.s"
    )

    private var EN_U = arrayOf(
        "BTU", "cal", "ft•lb", "J", "kcal", "kJ", "kWh", "MJ"
    )

    private var EF_U = arrayOf(
        "BTU/s", "BTU/min", "BTU/h", "BTU/d", "cal/s", "cal/min", "cal/h", "cal/d",
        "ft•lb/s", "ft•lb/min", "ft•lb/h", "ft•lb/d", "J/s", "J/min", "J/h", "J/d",
        "kcal/s", "kcal/min", "kcal/h", "kcal/d", "kJ/s", "kJ/min", "kJ/h", "kJ/d",
        "kWh/s", "kWh/min", "kWh/h", "kWh/d", "MJ/s", "MJ/min", "MJ/h", "MJ/d",
    )

    private var ET_U = arrayOf(
        "BTU/lb", "BTU/oz", "cal/g", "cal/kg", "cal/mg", "ft•lb/lb", "ft•lb/oz",
        "J/g", "J/kg", "J/mg", "kcal/g", "kcal/kg", "kcal/mg", "kJ/g", "kJ/kg",
        "kJ/mg", "kWh/g", "kWh/kg", "kWh/mg", "MJ/g", "MJ/kg", "MJ/mg"
    )

    private var EP_U = arrayOf(
        "BTU/lb•°F", "BTU/lb•°R", "cal/g•°C", "CHU/lb•°C",
        "J/kg•K", "J/kg•°C", "kcal/kg•°C", "kJ/kg•K", "kJ/kg•°C"
    )

    private var FO_U = arrayOf(
        "dyn", "g•cm/s²", "kg•m/s²", "kgƒ", "lb•ft/s²", "lbƒ", "N", "pdl"
    )

    private var KV_U = arrayOf(
        "cm²/s", "cS", "ft²/s", "in²/s", "m²/s", "mm²/s", "S"
    )

    private var LE_U = arrayOf(
        "\u00b5m", "Å", "cm", "dm", "ft", "in", "km", "m", "mi", "mm", "nm", "rd", "yd"
    )

    private var MA_U = arrayOf(
        "g", "kg", "lb (avdp)", "lb (troy)", "mg", "oz (avdp)", "oz (troy)", "ton"
    )

    private var MF_U = arrayOf(
        "g/s", "g/min", "g/h", "kg/s", "kg/min", "kg/h", "kg/d", "lb/s", "lb/min",
        "lb/h", "lb/d", "mg/s", "mg/min", "mg/h", "oz/s", "oz/min", "oz/h", "ton/s",
        "ton/min", "ton/h", "ton/d"
    )

    private var PE_U = arrayOf(
        "%", "‰", "‱", "Number"
    )

    private var PO_U = arrayOf(
        "BTU/h", "BTU/s", "cal/h", "dBm", "ft•lb/min", "ft•lb/s", "HP", "J/s",
        "kcal/h", "kW", "MW", "W"
    )

    private var PR_U = arrayOf(
        "atm", "bar", "cmH₂O", "cmHg", "hPa",
        "inH₂O", "inHg", "kg/cm²", "kg/m²", "kPa", "ksi", "mH₂O",
        "millibar", "mmHg", "MPa", "Pa", "psf", "psi", "torr"
    )

    private var ST_U = arrayOf(
        "dyn/cm", "g•cm/s²•cm", "lbƒ/ft", "N/m"
    )

    private var SV_U = arrayOf(
        "barrel/lb", "barrel/oz", "cm³/g", "cm³/kg", "cm³/mg", "dm³/g", "dm³/kg",
        "dm³/mg", "ft³/lb", "ft³/oz", "gal/lb", "gal/oz", "in³/lb", "in³/oz",
        "ℓ/g", "ℓ/kg", "ℓ/mg", "m³/g", "m³/kg", "m³/mg", "mℓ/g", "mℓ/kg", "mℓ/mg"
    )

    private var TE_U = arrayOf(
        "°C", "°De", "°F", "K", "°N", "°R", "°Ré", "°Rø"
    )

    private var TC_U = arrayOf(
        "BTU•in/h•ft²•°F", "BTU/h•ft•°F",
        "BTU(tc)•in/h•ft²•°F", "BTU(tc)/h•ft•°F",
        "cal/s•cm•°C", "cal(tc)/s•cm•°C",
        "kW/m•K", "W/cm•°C", "W/m•K"
    )

    private var TX_U = arrayOf(
        "1/°C", "1/°F", "1/K", "1/°R", "1/°Ré"
    )

    private var TI_U = arrayOf(
        "s", "min", "h", "d", "wk", "mo", "a"
    )

    private var VE_U = arrayOf(
        "cm/s", "cm/min", "cm/h", "dm/s", "dm/min",
        "dm/h", "ft/s", "ft/min", "ft/h", "in/s", "in/min", "in/h",
        "km/s", "km/min", "km/h", "m/s", "m/min", "m/h", "mi/s", "mi/min", "mi/h",
        "mm/s", "mm/min", "mm/h", "rd/s", "rd/min", "rd/h", "yd/s", "yd/min", "yd/h"
    )

    private var VO_U = arrayOf(
        "barrel", "cm³", "dm³", "ft³", "gal", "in³", "km³", "ℓ", "m³", "mℓ", "yd³"
    )

    private var VF_U = arrayOf(
        "barrel/s", "barrel/min", "barrel/h", "barrel/d", "cm³/s", "cm³/min", "cm³/h",
        "ft³/s", "ft³/min", "ft³/h", "ft³/d", "gal/s", "gal/min", "gal/h", "gal/d",
        "in³/s", "in³/min", "in³/h", "ℓ/s", "ℓ/min", "ℓ/h", "ℓ/d", "m³/s",
        "m³/min", "m³/h", "m³/d", "mℓ/s", "mℓ/min"
    )

    private var SH_U = arrayOf(
        "BTU/kmol•°F", "BTU/kmol•K", "BTU/mol•°F", "BTU/mol•K",
        "cal/kmol•°C", "cal/kmol•K", "cal/mol•°C", "cal/mol•K",
        "J/kmol•°C", "J/kmol•K", "J/mol•°C", "J/mol•K",
        "kcal/kmol•°C", "kcal/kmol•K", "kcal/mol•°C", "kcal/mol•K",
        "kJ/kmol•°C", "kJ/kmol•K", "kJ/mol•°C", "kJ/mol•K"
    )

    private var AC_U = arrayOf(
        "cm/h²", "cm/min²", "cm/s²",
        "ft/h²", "ft/min²", "ft/s²",
        "in/h²", "in/min²", "in/s²",
        "km/h²", "km/min²", "km/s²",
        "m/h²", "m/min²", "m/s²",
        "mi/h²", "mi/min²", "mi/s²"
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated view is kept in root so loadControls can look up the child views.
        root = inflater.inflate(R.layout.units, container, false)
        loadControls()

        // Setting the adapter or selection in setSP1 reports a selection here, which writes
        // measure_id and rebuilds the unit list.
        SP1!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?, view: View?, position: Int, id: Long
            ) {
                onSelectedItemSP1()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        B1!!.setOnClickListener { openMenu() }
        B2!!.setOnClickListener { restoreSettings() }

        return root
    }


    /**
     * Preferences are reloaded on every resume so that changes made elsewhere, such as which
     * measures are enabled, take effect when the fragment returns to view.
     */
    override fun onResume() {
        super.onResume()
        loadPreferences()
        setOptionalControls()
        setSP1()
        setUnits()
        GF.set_Ad(adView, requireContext(), isPremium)
    }

    private fun loadControls() {
        LL1 = root!!.findViewById(R.id.LL1)
        B1 = root!!.findViewById(R.id.B1)
        B2 = root!!.findViewById(R.id.B2)
        SP1 = root!!.findViewById(R.id.SP1)
        TV2 = root!!.findViewById(R.id.TV2)
        adView = root!!.findViewById(R.id.adView)
    }

    private fun loadPreferences() {
        // Every write in this class goes through the editor of this "units" file, which holds the
        // unit flags and the "measure" and "measure_id" keys.
        unitsPrefs = requireActivity().getSharedPreferences("units", Context.MODE_PRIVATE)
        measuresPrefs = requireActivity().getSharedPreferences("measures", Context.MODE_PRIVATE)
        settingsPrefs = requireActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
        optionsPrefs = requireActivity().getSharedPreferences("options", Context.MODE_PRIVATE)
        editor = unitsPrefs!!.edit()
        // A missing key gives 0, which selects the AR_U units in setUnits.
        measureId = unitsPrefs!!.getInt("measure_id", 0)
        isPremium = settingsPrefs!!.getBoolean("is_pro", false)
        showInstructions = optionsPrefs!!.getBoolean("show_instructions", true)
        showMenuButton = optionsPrefs!!.getBoolean("show_menu_button", true)
    }

    private fun setUnits() {
        // Old checkboxes are removed first so that switching measures replaces the list instead of
        // appending to it.
        LL1!!.removeAllViews()

        // Ids 2, 3 and 6 and any id above 30 have no case, so the list stays empty for them;
        // setSP1 also leaves 2, 3 and 6 out of the spinner.
        when (measureId!!) {
            0 -> setUnit(AR_U)

            1 -> setUnit(CM_U)

            4 -> setUnit(DN_U)

            5 -> setUnit(DF_U)

            7 -> setUnit(DV_U)

            8 -> setUnit(EN_U)

            9 -> setUnit(EF_U)

            10 -> setUnit(ET_U)

            11 -> setUnit(EP_U)

            12 -> setUnit(FO_U)

            13 -> setUnit(KV_U)

            14 -> setUnit(LE_U)

            15 -> setUnit(MA_U)

            16 -> setUnit(MF_U)

            17 -> setUnit(PE_U)

            18 -> setUnit(PO_U)

            19 -> setUnit(PR_U)

            20 -> setUnit(SV_U)

            21 -> setUnit(ST_U)

            22 -> setUnit(TE_U)

            23 -> setUnit(TC_U)

            24 -> setUnit(TX_U)

            25 -> setUnit(TI_U)

            26 -> setUnit(VE_U)

            27 -> setUnit(VO_U)

            28 -> setUnit(VF_U)

            29 -> setUnit(SH_U)

            30 -> setUnit(AC_U)
        }
    }

    private fun setOptionalControls() {
        // GONE, unlike INVISIBLE, also frees the space the view took.
        if (showInstructions) TV2!!.visibility = View.VISIBLE else TV2!!.visibility = View.GONE

        if (showMenuButton) B1!!.visibility = View.VISIBLE else B1!!.visibility = View.GONE
    }

    private fun setUnit(units: Array<String>) {
        for (unit in units) {
            // Each checkbox is built with the active theme, and it starts checked unless its label
            // was stored as false, so a new unit counts as enabled.
            val checkbox = Checkbox(requireContext(), null, Theme.getActiveTheme(requireContext()))
            checkbox.context.setTheme(Theme.getActiveTheme(requireContext()))
            checkbox.setCB(unit, unitsPrefs!!.getBoolean(unit, true))

            checkbox.setCustomObjectListener(object : Checkbox.MyListener {
                override fun onCheckedUpdated(isChecked: Boolean) {
                    onCLickCB(checkbox, checkbox.property)
                }

                override fun onLongClick() {
                    checkAll()
                }
            })

            // With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so the height is
            // the control_height dimension in pixels, truncated to an Int.
            val height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.control_height),
                resources.displayMetrics
            ).toInt()
            checkbox.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height
            )

            LL1!!.addView(checkbox)
        }
    }

    /**
     * commit writes synchronously, so the flag is on disk before the next toggle.
     */
    private fun onCLickCB(checkbox: Checkbox, unit: String) {
        editor!!.putBoolean(unit, checkbox.CB!!.isChecked)
        editor!!.commit()
    }

    /**
     * Builds a new dialog on each call and keeps it in DI so the button handlers can dismiss it.
     */
    private fun restoreSettings() {
        DI = Dialog(requireContext())
        DI!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        DI!!.setCancelable(true)
        DI!!.setContentView(R.layout.reset)
        DI!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        RE = DI!!.findViewById(R.id.reset)
        CA = DI!!.findViewById(R.id.cancel)

        RE!!.setOnClickListener {
            // clear empties only the "units" file: every unit flag goes back to the default true,
            // and measure_id is removed, so the reload returns to measure 0. The "measures" file
            // is left as it was.
            editor!!.clear()
            editor!!.commit()
            // The preferences are reread before setSP1 and setUnits so that both use the cleared
            // measureId.
            loadPreferences()
            setSP1()
            setUnits()

            DI!!.dismiss()
        }

        CA!!.setOnClickListener { DI!!.dismiss() }
        DI!!.show()
    }

    /**
     * The cast to Checkbox holds because setUnit adds nothing else to LL1. Each box is updated on
     * screen and in preferences, so for 11 area units it makes 11 puts and 11 commits.
     */
    private fun checkUnit(check: Boolean) {
        for (i in 0 until LL1!!.childCount) {
            val checkbox = LL1!!.getChildAt(i) as Checkbox
            val unit = checkbox.property
            checkbox.CB!!.isChecked = check
            editor!!.putBoolean(unit, check)
            editor!!.commit()
        }
    }

    /**
     * Opened by a long click on any unit checkbox. It lists R.array.check_properties, and the
     * position of the tapped row decides the action.
     */
    private fun checkAll() {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.menu_units)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val list = dialog.findViewById<LinearLayout>(R.id.list)
        val menu = resources.getStringArray(R.array.check_properties)

        for (unit in menu) {
            val textView = TextView(context)
            val valor = TypedValue()
            textView.text = unit
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.text_normal_size))
            // The darkFont theme attribute sets the text color only when it resolves; otherwise
            // the TextView keeps its default color.
            if (requireContext().theme.resolveAttribute(R.attr.darkFont, valor, true))
                textView.setTextColor(valor.data)

            val d = VectorDrawableCompat.create(
                requireContext().resources,
                R.drawable.gray_textview,
                ContextThemeWrapper(
                    context,
                    Theme.getActiveTheme(requireContext())
                ).theme
            )
            textView.background = d

            val minHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.control_height),
                resources.displayMetrics
            ).toInt()
            val layout = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Padding is horizontal only, and the vertical size comes from minHeight.
            val padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.margin_A),
                resources.displayMetrics
            ).toInt()
            textView.minHeight = minHeight
            textView.setPadding(padding, 0, padding, 0)
            textView.layoutParams = layout

            textView.setOnClickListener { _ ->
                val togglePosition = list.indexOfChild(textView)

                when {
                    togglePosition == 0 -> checkUnit(true)
                    togglePosition == 1 -> checkUnit(false)
                }

                dialog.dismiss()
            }

            list.addView(textView)
        }

        dialog.show()
    }

    /**
     * Copies the string resource into a mutable list so it can be sorted in place.
     */
    private fun getMeasureList() : ArrayList<String> {
        val stringArray = resources.getStringArray(R.array.measures)
        val measureList = ArrayList<String>()

        for (measure in stringArray) {
            measureList.add(measure)
        }

        return organizedAlphabeticList(measureList)
    }

    private fun organizedAlphabeticList(list : ArrayList<String>) : ArrayList<String> {
        // Collator compares strings by the default locale's rules rather than by raw character
        // codes, so accented names sort next to their base letters.
        Collections.sort(list, object : Comparator<String> {
            private var collator: Collator = Collator.getInstance()

            override fun compare(o1: String, o2: String): Int {
                return collator.compare(o1, o2)
            }
        })

        // The same list instance that was passed in is returned, now sorted.
        return list
    }

    /**
     * Fills the spinner with the enabled measures in sorted order and selects the stored one. For
     * example, if measureId is 14 and its name is the fifth visible entry, selection becomes 4. If
     * the stored measure is hidden, selection stays 0 and the first visible measure is selected.
     */
    private fun setSP1() {
        val measuresName = ArrayList<String>()
        val arrayMeasuresList = resources.getStringArray(R.array.measures)
        val organizedMeasureList = getMeasureList()
        var selection = 0

        for (measure in organizedMeasureList) {
            // Maps a sorted name back to its resource index, which is the number used in the
            // "measure_<id>" keys and in setUnits.
            val measureId = arrayMeasuresList.indexOf(measure)

            when (measureId) {
                2, 3, 6 -> {
                    // These three indices never reach the spinner, whatever the "measures"
                    // preferences say.
                    continue
                }

                else -> if (measuresPrefs!!.getBoolean("measure_$measureId", true)) {
                    measuresName.add(measure)

                    if (this.measureId == measureId) {
                        // The position is counted in the filtered list, not in the sorted or
                        // resource list, because only filtered names reach the adapter.
                        selection = measuresName.size - 1
                    }
                }
            }
        }

        val adapter = ArrayAdapter(requireContext(), R.layout.ownspinner, measuresName)

        adapter.setDropDownViewResource(R.layout.own_radio_list)
        SP1!!.adapter = adapter

        SP1!!.setSelection(selection)
    }

    private fun onSelectedItemSP1() {
        // The spinner holds only names, so the index is found again by a linear search of the
        // resource array.
        val measureName = SP1!!.selectedItem.toString()
        editor!!.putString("measure", measureName)
        editor!!.commit()
        val measureList = resources.getStringArray(R.array.measures)
        for (i in measureList.indices) {
            // If no name matches, measureId keeps its previous value and setUnits shows that
            // measure again.
            if (measureName == measureList[i]) {
                measureId = i
                editor!!.putInt("measure_id", i)
                editor!!.commit()
                break
            }
        }
        setUnits()
    }

    private fun openMenu() {
        GF.bounceButtonB(B1!!)
        // This needs a DrawerLayout with the id drawer_layout in the host activity's view tree; if
        // there is none, findViewById returns null and the call fails.
        requireActivity().findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.LEFT)
    }
}
