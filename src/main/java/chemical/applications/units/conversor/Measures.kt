/*
 * Builds a screen where the user turns individual measures on or off. Each choice is stored as a
 * boolean under "measure_<index>" in the "measures" preferences, and an unset key counts as
 * checked. On every resume it rereads preferences, shows or hides the instruction text and menu
 * button, rebuilds two columns of Checkbox rows in locale-collated order, and refreshes the ad.
 * The index in each key is the item's position in the unsorted measures array, so sorting changes
 * only the display order. A long press on any row offers check-all or uncheck-all, and the reset
 * dialog clears every stored choice.
 */
package chemical.applications.units.conversor

import android.annotation.SuppressLint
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
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.google.android.gms.ads.AdView

import java.text.Collator
import java.util.Collections

class Measures : Fragment() {

    var B1: Button? = null
    var B2: Button? = null
    var RE: Button? = null
    var CA: Button? = null
    var DI: Dialog? = null
    var LL1: LinearLayout? = null
    var LL2: LinearLayout? = null
    var root: View? = null
    /**
     * spM holds the per-measure flags. eM is its editor and is recreated whenever loadPreferences
     * runs.
     */
    var spM: SharedPreferences? = null
    var spS: SharedPreferences? = null
    var eM: SharedPreferences.Editor? = null
    val GF = GeneralFunctions()
    /**
     * This is assigned in loadControls and handed to GF.set_Ad together with isPremium on each
     * resume.
     */
    lateinit var adView: AdView
    private var spO: SharedPreferences? = null
    private var TV2: TextView? = null
    private var isPremium = false
    private var showInstructions = true
    private var showMenuButton = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The controls are looked up right after inflation because the listeners below dereference
        // B1 and B2 with !!.
        root = inflater.inflate(R.layout.measures, container, false)
        loadControls()
        B1!!.setOnClickListener { openMenu() }
        B2!!.setOnClickListener { restoreSettings() }
        return root
    }

    override fun onResume() {
        super.onResume()
        // Preferences are reread before the views are rebuilt, so each resume reflects the current
        // stored values.
        loadPreferences()
        setOptionalControls()
        // setMeasures empties both columns first, so repeated resumes never duplicate rows.
        setMeasures()
        GF.set_Ad(adView, requireContext(), isPremium)
    }

    fun loadControls() {
        LL1 = root!!.findViewById(R.id.LL1)
        LL2 = root!!.findViewById(R.id.LL2)
        B1 = root!!.findViewById(R.id.switch_units)
        B2 = root!!.findViewById(R.id.B2)
        TV2 = root!!.findViewById(R.id.TV2)
        adView = root!!.findViewById(R.id.adView)
    }

    private fun loadPreferences() {
        spM = requireActivity().getSharedPreferences("measures", Context.MODE_PRIVATE)
        eM = spM!!.edit()
        spO = requireActivity().getSharedPreferences("options", Context.MODE_PRIVATE)
        spS = requireActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The premium flag comes from "settings", while the two display toggles come from
        // "options". With no stored values, both toggles default to visible and premium defaults
        // to off.
        isPremium = spS!!.getBoolean("is_pro", false)
        showInstructions = spO!!.getBoolean("show_instructions", true)
        showMenuButton = spO!!.getBoolean("show_menu_button", true)
    }

    private fun getMeasureList(): ArrayList<String> {
        // The list is a fresh mutable copy on every call, because the sort below reorders it in
        // place.
        val measureList= resources.getStringArray(R.array.measures).toCollection(ArrayList())
        return organizedAlphabeticList(measureList)
    }

    private fun organizedAlphabeticList(measureList: ArrayList<String>): ArrayList<String> {
        // Collator compares using the default locale's rules, so an accented name sorts beside its
        // base letter instead of after "Z" as plain String ordering would place it.
        Collections.sort(measureList, object : Comparator<String> {

            var collator = Collator.getInstance()

            override fun compare(object1: String, object2: String): Int {
                return collator.compare(object1, object2)
            }

        })
        return measureList
    }

    private fun setOptionalControls() {
        if ( showInstructions ){
            TV2!!.visibility = View.VISIBLE
        } else {
            TV2!!.visibility = View.GONE
        }
        if ( showMenuButton ){
            B1!!.visibility = View.VISIBLE
        } else {
            B1!!.visibility = View.GONE
        }
    }

    private fun setMeasures(){
        LL1!!.removeAllViews()
        LL2!!.removeAllViews()
        val measureList = resources.getStringArray(R.array.measures)
        // Positions 2, 3 and 6 are not listed; the first 14 go to LL1, the rest to LL2
        for (measure in getMeasureList()){
            // indexOf maps the sorted name back to its resource position, and that position
            // becomes the stable key. For example, a name at position 15 goes to LL2 and is saved
            // as measure_15 wherever it sorts. If two entries were identical, both rows would get
            // the first entry's index.
            val i = measureList.indexOf(measure)
            if ( i == 2 || i == 3 || i == 6 ) continue
            if ( i < 14 ){
                setMeasure(LL1!!,measure, i)
            } else {
                setMeasure(LL2!!,measure, i)
            }
        }
    }

    private fun setMeasure( ll: LinearLayout, measure: String, index: Int ){
        // Checkbox here is the app's own view class, whose CB and property members are used in
        // checkMeasure.
        val cb = Checkbox(requireContext(), null, Theme.getActiveTheme(requireContext()))
        cb.context.setTheme(Theme.getActiveTheme(requireContext()))
        // A missing key reads as true, so a fresh install or a reset shows every listed measure
        // checked.
        cb.setCB(measure, spM!!.getBoolean("measure_$index",true))
        cb.setCustomObjectListener(object : Checkbox.MyListener {
            override fun onCheckedUpdated(value: Boolean) {
                // The captured index is the resource position, not the row position. commit writes
                // synchronously on every toggle.
                eM!!.putBoolean("measure_$index", value)
                eM!!.commit()
            }
            override fun onLongClick() {
                checkAll()
            }

        })
        // With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so this is
        // control_height in pixels truncated to Int. For example, 48.6 becomes 48.
        val height = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.control_height), resources.displayMetrics ).toInt()
        cb.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        ll.addView( cb )
    }

    private fun restoreSettings() {
        DI = Dialog(requireContext())
        DI!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        DI!!.setCancelable(true)
        DI!!.setContentView(R.layout.reset)
        DI!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        RE = DI!!.findViewById(R.id.reset)
        CA = DI!!.findViewById(R.id.cancel)
        RE!!.setOnClickListener {
            // Clearing the whole "measures" file removes every measure_ key at once.
            eM!!.clear()
            eM!!.commit()
            loadPreferences()
            // The rows are rebuilt from the emptied preferences, so every box falls back to the
            // checked default.
            setMeasures()
            DI!!.dismiss()
        }
        CA!!.setOnClickListener { DI!!.dismiss() }
        DI!!.show()
    }

    private fun checkMeasure( check: Boolean) {
        // Every row in both columns is visited, and its visible state and stored value are set to
        // the same flag.
        for (ll in arrayOf(LL1!!, LL2!!)) for(i in 0 until ll.childCount){
            // The cast holds because setMeasures empties both columns and adds only Checkbox views
            // to them.
            val c = ll.getChildAt(i) as Checkbox
            c.CB!!.isChecked = check
            // The key comes from the row's property through getMeasureId, so it matches the key
            // setMeasure wrote for that row.
            eM!!.putBoolean("measure_" + getMeasureId(c.property), check)
        }
        // One commit after the loop writes all the changed keys together.
        eM!!.commit()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun checkAll() {
        val context = requireContext()
        val DI = Dialog(context)
        DI.requestWindowFeature(Window.FEATURE_NO_TITLE)
        DI.setCancelable(true)
        DI.setContentView(R.layout.menu_units)
        DI.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val LL = DI.findViewById<LinearLayout>(R.id.list)
        val menu = resources.getStringArray(R.array.check_properties)
        for (s in menu) {
            val TXV = TextView(this.context)
            val typedValue = TypedValue()
            val theme = requireContext().theme
            TXV.text = s
            TXV.gravity = Gravity.CENTER_VERTICAL
            TXV.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_normal_size))
            // The text colour is set only when the active theme defines darkFont. Otherwise the
            // TextView keeps its default colour.
            if (theme.resolveAttribute(R.attr.darkFont, typedValue, true)) {
                TXV.setTextColor(typedValue.data)
            }
            val t= Theme.getActiveTheme(requireContext())
            val cw = ContextThemeWrapper( this.context, t )
            TXV.background = VectorDrawableCompat.create(requireContext().resources, R.drawable.gray_textview, cw.theme)
            val n = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.control_height),
                resources.displayMetrics
            ).toInt()
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val m = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.margin_A),
                resources.displayMetrics
            ).toInt()
            // A minimum height, rather than a fixed one, lets a long label wrap while each row
            // stays at least control_height tall.
            TXV.minHeight = n
            TXV.setPadding(m,0,m,0)
            TXV.layoutParams = params
            TXV.setOnClickListener {
                // The action is chosen by the tapped row's position in the dialog: row 0 checks
                // all and row 1 unchecks all. Any other entry only closes the dialog.
                when(LL.indexOfChild(TXV)){
                    0 -> checkMeasure(true)
                    1 -> checkMeasure(false)
                }
                DI.dismiss()
            }
            LL.addView(TXV)
        }
        DI.show()
    }

    private fun getMeasureId(measure: String): Int {
        // This search is linear over the resource array. A name that is not in the array returns
        // 0, so its flag would land under measure_0.
        var r = 0
        val measureList = resources.getStringArray(R.array.measures)
        for (i in measureList.indices) {
            if (measure == measureList[i]) {
                r = i
                break
            }
        }
        return r
    }

    private fun openMenu(){
        GF.bounceButtonB(B1!!)
        // This opens a drawer in the hosting activity, so the fragment must live inside a layout
        // that contains drawer_layout, as MainActivity's does.
        requireActivity().findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.LEFT)
    }

}
