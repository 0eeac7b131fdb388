/*
 * A compound Android view that shows a number next to its unit and converts it between the units
 * of one measure. In mode 0 the user types into an EditText and the text becomes inputvalue; in
 * any other mode a TextView shows the converted outputvalue. Every change of value, unit or gauge
 * flag runs the same chain: updatedUnit redraws the unit label, getFactors looks up a factor from
 * paired string-array resources, getOutputValue computes outputvalue, and setOutputValue formats
 * it. Dialogs built on the menu_units layout let the user pick a unit or copy the result, and a
 * single MyListener receives focus, value, unit and gauge events.
 */
package chemical.applications.units.conversor

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextPaint
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

@Suppress("unused")
class ValueAndUnit @JvmOverloads constructor(context: Context,
                                             attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private var myClipboard: ClipboardManager? = null
    private var myClip: ClipData? = null
    private var AR_F: Array<String>
    private var CM_F: Array<String>
    private var CU_F: Array<String>
    private var DN_F: Array<String>
    private var DF_F: Array<String>
    private var DV_F: Array<String>
    private var EN_F: Array<String>
    private var EF_F: Array<String>
    private var ET_F: Array<String>
    private var EP_F: Array<String>
    private var FO_F: Array<String>
    private var KV_F: Array<String>
    private var LE_F: Array<String>
    private var MA_F: Array<String>
    private var MF_F: Array<String>
    private var PE_F: Array<String>
    private var PO_F: Array<String>
    private var PR_F: Array<String>
    private var ST_F: Array<String>
    private var SV_F: Array<String>
    private var TC_F: Array<String>
    private var TX_F: Array<String>
    private var TI_F: Array<String>
    private var VE_F: Array<String>
    private var VO_F: Array<String>
    private var VF_F: Array<String>
    private var SH_F: Array<String>
    private var AC_F: Array<String>
    /**
     * Unit labels for each measure, in the same order as the rows and columns of the matching _F
     * table. The strings are compared exactly with inputunit and outputunit, and they also serve
     * as SharedPreferences keys in the unit menu. TE_U has no factor table because temperatures go
     * through getTemperature.
     */
    private var AR_U: Array<String>
    private var CM_U: Array<String>
    private var CU_U: Array<String>
    private var DN_U: Array<String>
    private var DF_U: Array<String>
    private var DV_U: Array<String>
    private var EN_U: Array<String>
    private var EF_U: Array<String>
    private var ET_U: Array<String>
    private var EP_U: Array<String>
    private var FO_U: Array<String>
    private var KV_U: Array<String>
    private var LE_U: Array<String>
    private var MA_U: Array<String>
    private var MF_U: Array<String>
    private var PE_U: Array<String>
    private var PO_U: Array<String>
    private var PR_U: Array<String>
    private var ST_U: Array<String>
    private var SV_U: Array<String>
    private var TE_U: Array<String>
    private var TC_U: Array<String>
    private var TX_U: Array<String>
    private var TI_U: Array<String>
    private var VE_U: Array<String>
    private var VO_U: Array<String>
    private var VF_U: Array<String>
    private var SH_U: Array<String>
    private var AC_U: Array<String>
    /**
     * Used only by copyByMenu, to show the message after a copy.
     */
    private val GF: GeneralFunctions
    /**
     * Gate for the TextWatcher on IN: while false, typing does not update inputvalue or
     * outputvalue. Nothing in this class sets it to true, so typing only recomputes after outside
     * code sets it.
     */
    var isLoaded: Boolean = false

    // Interfaz para desreferenciar la variable miembro
    private var listenerVAU: MyListener? = null
    /**
     * Read by the sizing code. When true, onMeasurerrd gives LL1 a left margin based on the width
     * difference of OUT and UG instead of fitting their sum.
     */
    var isMarginFixed: Boolean = false

    /**
     * Must equal an entry of the current measure's _U array exactly, or the lookup in getFactor
     * meets a null index and throws. In non-linear mode, slashes split the unit into a numerator
     * part and a denominator part.
     */
    var inputunit: String = ""
    private var outputunit: String = ""
    /**
     * NaN stands for "no valid value" throughout: it turns the input red, makes outputvalue NaN
     * and shows a placeholder symbol in OUT.
     */
    var inputvalue: Double = 0.0
    var outputvalue: Double = 0.0
    /**
     * Multiplier from inputunit to outputunit, cached by getFactors. getOutputValue uses it for
     * every measure except 6 and 22, so getFactors must run after any unit change and before
     * getOutputValue.
     */
    private var factor: Double = 0.0

    private var hint = ""
    var themeColor: Int = 0
    /**
     * Number of fraction digits used by formatValue in result mode 0.
     */
    private var decimals: Int = 0
    /**
     * True puts the whole unit string in UU on one line; false splits a slash-separated unit into
     * UU above and UD below.
     */
    private var isLineal: Boolean = false
    private var isSelected: Boolean = false
    var isMenuEnabled: Boolean = false
    private lateinit var sa: TypedArray
    /**
     * 0 means the editable input side: IN is shown, and the menu and label use inputunit and
     * isInputGaugePressure. Any other value is the display side, using OUT, outputunit and
     * isOutputGaugePressure. setOutputValue writes OUT only when mode is exactly 1.
     */
    private var mode: Int = 0
    /**
     * Selects the unit/factor table pair. 6 is dimensionless (unit group hidden, factor 1.0), 3
     * also uses 1.0, 19 is pressure with gauge handling and 22 is temperature through
     * getTemperature. Values with no branch in getFactors leave factor as it was.
     */
    private var measure: Int = 0
    /**
     * 0 chooses fixed or scientific notation by size; 1 prints every non-zero fraction digit;
     * other values make formatValue return null.
     */
    private var resultMode: Int = 0
    var isInputGaugePressure: Boolean = false
    var isOutputGaugePressure: Boolean = false
    var isMenuPressureEnabled: Boolean = false
    /**
     * 0 uses the default locale's symbols, 1 English and 2 German, for both formatting and
     * parsing.
     */
    private var separatorMode: Int = 0
    /**
     * Per-unit visibility flags keyed by the unit string; a missing key counts as visible.
     */
    private lateinit var spU: SharedPreferences
    private lateinit var eU: SharedPreferences.Editor

    private lateinit var IN: EditText
    private lateinit var OUT: TextView
    private lateinit var UG: LinearLayout
    lateinit var UU: TextView
    private lateinit var UD: TextView
    private lateinit var IV1: ImageView
    private lateinit var LL1: LinearLayout

    /**
     * Loads all resource tables first, because the calls at the end of this block (getFactors,
     * getOutputValue) read them. It then applies defaults, inflates value_and_unit into this
     * layout and, when XML attributes exist, lets them override the defaults.
     */
    init {
        AR_F = context.resources.getStringArray(R.array.AR_F)
        CM_F = context.resources.getStringArray(R.array.CM_F)
        CU_F = context.resources.getStringArray(R.array.CU_F)
        DN_F = context.resources.getStringArray(R.array.DN_F)
        DF_F = context.resources.getStringArray(R.array.DF_F)
        DV_F = context.resources.getStringArray(R.array.DV_F)
        EN_F = context.resources.getStringArray(R.array.EN_F)
        EF_F = context.resources.getStringArray(R.array.EF_F)
        ET_F = context.resources.getStringArray(R.array.ET_F)
        EP_F = context.resources.getStringArray(R.array.EP_F)
        FO_F = context.resources.getStringArray(R.array.FO_F)
        KV_F = context.resources.getStringArray(R.array.KV_F)
        LE_F = context.resources.getStringArray(R.array.LE_F)
        MA_F = context.resources.getStringArray(R.array.MA_F)
        MF_F = context.resources.getStringArray(R.array.MF_F)
        PE_F = context.resources.getStringArray(R.array.PE_F)
        PO_F = context.resources.getStringArray(R.array.PO_F)
        PR_F = context.resources.getStringArray(R.array.PR_F)
        ST_F = context.resources.getStringArray(R.array.ST_F)
        SV_F = context.resources.getStringArray(R.array.SV_F)
        TC_F = context.resources.getStringArray(R.array.TC_F)
        TX_F = context.resources.getStringArray(R.array.TX_F)
        TI_F = context.resources.getStringArray(R.array.TI_F)
        VE_F = context.resources.getStringArray(R.array.VE_F)
        VO_F = context.resources.getStringArray(R.array.VO_F)
        VF_F = context.resources.getStringArray(R.array.VF_F)
        SH_F = context.resources.getStringArray(R.array.SH_F)
        AC_F = context.resources.getStringArray(R.array.AC_F)

        AR_U = context.resources.getStringArray(R.array.AR_U)
        CM_U = context.resources.getStringArray(R.array.CM_U)
        CU_U = context.resources.getStringArray(R.array.CU_U)
        DN_U = context.resources.getStringArray(R.array.DN_U)
        DF_U = context.resources.getStringArray(R.array.DF_U)
        DV_U = context.resources.getStringArray(R.array.DV_U)
        EN_U = context.resources.getStringArray(R.array.EN_U)
        EF_U = context.resources.getStringArray(R.array.EF_U)
        ET_U = context.resources.getStringArray(R.array.ET_U)
        EP_U = context.resources.getStringArray(R.array.EP_U)
        FO_U = context.resources.getStringArray(R.array.FO_U)
        KV_U = context.resources.getStringArray(R.array.KV_U)
        LE_U = context.resources.getStringArray(R.array.LE_U)
        MA_U = context.resources.getStringArray(R.array.MA_U)
        MF_U = context.resources.getStringArray(R.array.MF_U)
        PE_U = context.resources.getStringArray(R.array.PE_U)
        PO_U = context.resources.getStringArray(R.array.PO_U)
        PR_U = context.resources.getStringArray(R.array.PR_U)
        ST_U = context.resources.getStringArray(R.array.ST_U)
        SV_U = context.resources.getStringArray(R.array.SV_U)
        TE_U = context.resources.getStringArray(R.array.TE_U)
        TC_U = context.resources.getStringArray(R.array.TC_U)
        TX_U = context.resources.getStringArray(R.array.TX_U)
        TI_U = context.resources.getStringArray(R.array.TI_U)
        VE_U = context.resources.getStringArray(R.array.VE_U)
        VO_U = context.resources.getStringArray(R.array.VO_U)
        VF_U = context.resources.getStringArray(R.array.VF_U)
        SH_U = context.resources.getStringArray(R.array.SH_U)
        AC_U = context.resources.getStringArray(R.array.AC_U)

        GF = GeneralFunctions()

        inputunit = "cm\u00B2"
        outputunit = "cm\u00B2"
        // Stays NaN until an attribute or a caller supplies a value, so a fresh view shows a red
        // input and the placeholder in OUT.
        inputvalue = Double.NaN
        outputvalue = Double.NaN
        factor = Double.NaN
        hint = ""
        themeColor = R.style.AppTheme_Light_Red
        decimals = 2
        isLineal = true
        isSelected = false
        isMenuEnabled = true

        val linflater: LayoutInflater = LayoutInflater.from(context)
        // Attaches the inflated children to this view, which is why the findViewById calls below
        // can find IN, OUT and the rest.
        linflater.inflate(R.layout.value_and_unit, this, true)

        if (attrs != null) {
            // Índices de los atributos de R.styleable.ValueAndUnit
            sa = context.obtainStyledAttributes(attrs, R.styleable.ValueAndUnit, 0, 0)
            mode = sa.getInt(12, 0)
            measure = sa.getInt(11, 0)
            val vIn = sa.getString(3)
            val vOut = sa.getString(14)

            if (vIn != null) inputvalue = vIn.toDouble()
            if (vOut != null) outputvalue = vOut.toDouble()

            // A missing unit attribute keeps the cm² default set above.
            inputunit = sa.getString(2) ?: inputunit
            outputunit = sa.getString(13) ?: outputunit
            resultMode = sa.getInt(16, 0)
            decimals = sa.getInt(0, 0)
            isSelected = sa.getBoolean(10, false)
            isInputGaugePressure =
                sa.getBoolean(4, false)
            isOutputGaugePressure =
                sa.getBoolean(9, false)
            isMenuEnabled = sa.getBoolean(7, true)
            isMenuPressureEnabled =
                sa.getBoolean(8, false)
            isLineal = sa.getBoolean(5, true)
            separatorMode = sa.getInt(17, 0)

            // An absent or empty hint attribute falls back to the enter_input string; without any
            // attributes, hint stays empty.
            hint = if (sa.getString(1)
                    .isNullOrEmpty()
            ) resources.getString(
                R.string.enter_input
            ) else sa.getString(1).toString()

            // Recycled here, so sa must not be read after this point.
            sa.recycle()
        }

        // Opened on every construction path; setUnitsMenu reads it each time the unit menu opens.
        spU = context.getSharedPreferences("units", Context.MODE_PRIVATE)
        eU = spU.edit()

        IN = findViewById(R.id.ipv)
        OUT = findViewById(R.id.opv)
        UG = findViewById(R.id.unit)
        UU = findViewById(R.id.unit_up)
        UD = findViewById(R.id.unit_down)
        IV1 = findViewById(R.id.IV1)
        LL1 = findViewById(R.id.linear_layout)

        // Order matters: visibility and styling come first, then updatedUnit for the label,
        // getFactors to fill factor and setInputAlert on the initial inputvalue. Only then do
        // getOutputValue and setOutputValue run, since they need factor. The listener is still
        // null here, so no callbacks fire during construction.
        setControlMode(mode)
        setLinealMode()
        setDimensionless()
        setEnabledMenu()
        getSelected(isSelected)
        setCustomHint(hint)
        updatedUnit()
        getFactors()
        setInputAlert()
        getOutputValue()
        setOutputValue()

        // A tap on the shown result is only forwarded to the listener; it opens no menu.
        OUT.setOnClickListener {
            if (listenerVAU != null) listenerVAU!!.onClickValue()
        }

        // With the menu disabled the tap is forwarded as onClickValue. setUnitsMenu then returns
        // at once, so the unit dialog opens only when isMenuEnabled is true.
        UG.setOnClickListener {
            if (!isMenuEnabled && listenerVAU != null) listenerVAU!!.onClickValue()
            setUnitsMenu()
        }

        IN.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Each edit reparses the text, recolours it, recomputes the result and redraws it. The
            // listener hears onInputValueUpdated and onOutputValueUpdated. Until isLoaded is set,
            // edits are ignored.
            override fun afterTextChanged(arg0: Editable) {
                if (isLoaded) {
                    getInputValue()
                    setInputAlert()
                    getOutputValue()
                    setOutputValue()
                }
            }
        })

        // Returning true consumes the long press, so the plain click listener on OUT does not also
        // fire.
        OUT.setOnLongClickListener {
            copyByMenu()
            true
        }

        // Focus gain and loss are both reported. A tap on IN also reports onFocusOn, so the
        // listener may get it twice for one interaction.
        IN.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (listenerVAU != null) listenerVAU!!.onFocusOn(IN)
            } else {
                if (listenerVAU != null) listenerVAU!!.onFocusOff()
            }
        }

        IN.setOnClickListener {
            if (listenerVAU != null) listenerVAU!!.onFocusOn(IN)
        }

    }

    /**
     * Exactly one of IN and OUT is visible: mode 0 shows the editable field, any other mode the
     * result text.
     */
    private fun setControlMode(mode: Int) {
        if (mode == 0) {
            IN.visibility = VISIBLE
            OUT.visibility = GONE
        } else {
            IN.visibility = GONE
            OUT.visibility = VISIBLE
        }
    }

    private fun setCustomHint(h: String) {
        IN.hint = h
    }

    /**
     * Rebuilds IN's background from gray_edittext under the given theme. themeColor itself is not
     * changed, so the unit group and the menus keep their previous tint.
     */
    fun changeThemeColor(tc: Int) {
        val contextThemeWrapper = ContextThemeWrapper(context, tc)
        val drawable = VectorDrawableCompat.create(resources, R.drawable.gray_edittext, contextThemeWrapper.theme)
        IN.background = drawable
    }

    /**
     * UD and its image only matter for split units, so linear mode hides both.
     */
    private fun setLinealMode() {
        if (isLineal) {
            UD.visibility = GONE
            IV1.visibility = GONE
        } else {
            UD.visibility = VISIBLE
            IV1.visibility = VISIBLE
        }
    }

    /**
     * applyDimension with COMPLEX_UNIT_PX returns its input, so m0 is the textview_padding
     * dimension in pixels, cut to an int. For measure 6 the unit group is hidden and OUT is padded
     * on both sides; otherwise OUT is padded only on the left, leaving the unit group to its
     * right.
     */
    private fun setDimensionless() {
        val m0 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.textview_padding),
            resources.displayMetrics).toInt()
        if (measure == 6) {
            UG.visibility = GONE
            OUT.setPadding(m0, 0, m0, 0)
        } else {
            UG.visibility = VISIBLE
            OUT.setPadding(m0, 0, 0, 0)
        }
    }

    /**
     * Only a tappable unit group gets the themed background; with the menu off the background is
     * removed.
     */
    private fun setEnabledMenu() {
        if (isMenuEnabled) {
            val contextThemeWrapper = ContextThemeWrapper(context, themeColor)
            val drawable = VectorDrawableCompat.create(resources, R.drawable.gray_textview, contextThemeWrapper.theme)
            UG.background = drawable
        } else UG.background = null
    }

    /**
     * Chooses the unit list for the current measure. Measures with no branch, such as 3 or 6, open
     * nothing. Temperature (22) lists TE_U even though getFactors has no table for it.
     */
    private fun setUnitsMenu() {
        if (!isMenuEnabled) return
        when (measure) {
            0 -> setUnitsMenu(AR_U)
            1 -> setUnitsMenu(CM_U)
            4 -> setUnitsMenu(DN_U)
            5 -> setUnitsMenu(DF_U)
            7 -> setUnitsMenu(DV_U)
            8 -> setUnitsMenu(EN_U)
            9 -> setUnitsMenu(EF_U)
            10 -> setUnitsMenu(ET_U)
            11 -> setUnitsMenu(EP_U)
            12 -> setUnitsMenu(FO_U)
            13 -> setUnitsMenu(KV_U)
            14 -> setUnitsMenu(LE_U)
            15 -> setUnitsMenu(MA_U)
            16 -> setUnitsMenu(MF_U)
            17 -> setUnitsMenu(PE_U)
            18 -> setUnitsMenu(PO_U)
            19 -> setUnitsMenu(PR_U)
            20 -> setUnitsMenu(SV_U)
            21 -> setUnitsMenu(ST_U)
            22 -> setUnitsMenu(TE_U)
            23 -> setUnitsMenu(TC_U)
            24 -> setUnitsMenu(TX_U)
            25 -> setUnitsMenu(TI_U)
            26 -> setUnitsMenu(VE_U)
            27 -> setUnitsMenu(VO_U)
            28 -> setUnitsMenu(VF_U)
            29 -> setUnitsMenu(SH_U)
            30 -> setUnitsMenu(AC_U)
        }
    }

    /**
     * Builds a borderless dialog from menu_units and adds one row per visible unit. The row that
     * matches the current side's unit is marked activated. Tapping a row stores its unit in
     * inputunit or outputunit, reruns the update chain, reports onUnitUpdated and closes the
     * dialog.
     */
    private fun setUnitsMenu(units: Array<String>) {
        val dialog = Dialog(context)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.menu_units)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val LL = dialog.findViewById<LinearLayout>(R.id.list)
        val SCROLL = dialog.findViewById<ScrollView>(R.id.scroll)
        val PR = dialog.findViewById<RadioGroup>(R.id.pressure)

        // The absolute/gauge switch appears only for pressure and only when enabled. Child 0 means
        // absolute and child 1 means gauge, and the checked button mirrors the flag of the side
        // this view edits.
        if (isMenuPressureEnabled && measure == 19) {
            PR.visibility = VISIBLE
            val rB1 = PR.getChildAt(0) as RadioButton
            val rB2 = PR.getChildAt(1) as RadioButton

            if (mode == 0) if (isInputGaugePressure) rB2.isChecked = true else rB1.isChecked = true
            else if (isOutputGaugePressure) rB2.isChecked = true else rB1.isChecked = true

            // Changing the gauge flag redraws the label suffix and recomputes outputvalue, but the
            // dialog stays open so a unit can still be picked.
            rB1.setOnClickListener {
                if (mode == 0) isInputGaugePressure = false else isOutputGaugePressure = false
                updatedUnit()
                getFactors()
                getOutputValue()
                setOutputValue()
                if (listenerVAU != null) listenerVAU!!.onGaugePressureUpdated(false)
            }

            rB2.setOnClickListener {
                if (mode == 0) isInputGaugePressure = true else isOutputGaugePressure = true
                updatedUnit()
                getFactors()
                getOutputValue()
                setOutputValue()
                if (listenerVAU != null) listenerVAU!!.onGaugePressureUpdated(true)
            }
        }

        for (v in units.indices) {
            // Units stored as false in the preferences are left out of the list; unseen keys
            // default to visible.
            if (spU.getBoolean(units[v], true)) {
                val tvIT = TextView(context)
                val tv = TypedValue()
                tvIT.text = units[v]
                tvIT.gravity = Gravity.CENTER
                tvIT.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.text_normal_size))

                // The darkFont colour is applied only when the theme defines that attribute;
                // otherwise the row keeps its default text colour.
                if (context.theme.resolveAttribute(R.attr.darkFont, tv, true)) tvIT.setTextColor(
                    tv.data
                )

                val contextThemeWrapper = ContextThemeWrapper(context, themeColor)
                tvIT.background = VectorDrawableCompat.create(context.resources, R.drawable.gray_textview, contextThemeWrapper.theme)

                // h and m0 are the control_height and margin_A dimensions in whole pixels, since
                // applyDimension with pixel units leaves the value unchanged.
                val h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.control_height),
                    resources.displayMetrics).toInt()

                val lp = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h)

                val m0 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.margin_A),
                    resources.displayMetrics).toInt()
                tvIT.setPadding(m0, 0, m0, 0)
                tvIT.layoutParams = lp

                // Highlights the unit currently in use on this view's side, which the scroll step
                // below looks for.
                if (mode == 0) {
                    if (inputunit == units[v]) tvIT.isActivated = true
                } else {
                    if (outputunit == units[v]) tvIT.isActivated = true
                }

                tvIT.setOnClickListener {
                    // Asignación variables menu
                    if (mode == 0) inputunit = units[v] else outputunit = units[v]
                    // Actualización con nuevas unidades
                    updatedUnit()
                    // getFactors must follow the new unit assignment and come before
                    // getOutputValue, or the result would use the previous unit's factor.
                    getFactors()
                    getOutputValue()
                    setOutputValue()
                    // Función de escucha al desreferenciar nueva unidad asignada
                    if (listenerVAU != null) listenerVAU!!.onUnitUpdated(units[v])
                    // Dismissed after the listener call, so the listener already sees the updated
                    // unit and outputvalue.
                    dialog.dismiss()
                }
                LL.addView(tvIT)
            }
        }

        // Scrolls so the activated row is visible. The scroll is posted because tvS.y holds the
        // row's laid-out position only after the dialog has been measured. If several rows are
        // activated, each post runs and the last one wins.
        for (v in 0 until LL.childCount) {
            val tvS = LL.getChildAt(v) as TextView
            if (tvS.isActivated) {
                try {
                    SCROLL.post { SCROLL.scrollTo(0, tvS.y.toInt()) }
                } catch (ignored: Exception) {
                }
            }
        }

        dialog.show()
    }

    /**
     * Offers copy formats for the current outputvalue in the same menu_units layout, with one row
     * per entry of R.array.copy.
     */
    private fun copyByMenu() {
        val dialog = Dialog(context)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.menu_units)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val LL = dialog.findViewById<LinearLayout>(R.id.list)
        val copyOptions = resources.getStringArray(R.array.copy)

        for (option in copyOptions) {
            val tvIT = TextView(context)
            val tv = TypedValue()
            tvIT.text = option
            tvIT.gravity = Gravity.CENTER_VERTICAL
            tvIT.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.text_normal_size))

            if (context.theme.resolveAttribute(R.attr.darkFont, tv, true)) tvIT.setTextColor(
                tv.data
            )

            val contextThemeWrapper = ContextThemeWrapper(context, themeColor)
            tvIT.background = VectorDrawableCompat.create(context.resources, R.drawable.gray_textview, contextThemeWrapper.theme)

            val hi = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.control_height),
                resources.displayMetrics).toInt()
            val lp = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

            val m0 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.margin_A),
                resources.displayMetrics).toInt()
            tvIT.minHeight = hi
            tvIT.setPadding(m0, 0, m0, 0)
            tvIT.layoutParams = lp

            tvIT.setOnClickListener {
                // The chosen option is known only by its position, so R.array.copy must be
                // ordered: formatted value, raw value, formatted value with unit, raw value with
                // unit. Raw values use Double.toString, so 1234.5 stays 1234.5, while formatted
                // text follows decimals and separatorMode. Any further entries copy an empty
                // string.
                var cad = when (LL.indexOfChild(tvIT)) {
                    0 -> formatValue(outputvalue, resultMode, decimals, separatorMode).toString()
                    1 -> outputvalue.toString()
                    2 -> formatValue(outputvalue, resultMode, decimals, separatorMode).toString() + " " + outputunit
                    3 -> outputvalue.toString() + " " + outputunit
                    else -> ""
                }

                // The clipboard service is fetched on each click. If it is unavailable, nothing is
                // copied but the toast still shows.
                myClipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                val tempClip = ClipData.newPlainText("text", cad)
                myClip = tempClip
                myClipboard?.setPrimaryClip(tempClip)
                // The toast prepends the copied_value string and a line break to the copied text.
                cad = "${resources.getString(R.string.copied_value)}: \n$cad"

                GF.setCustomToast(cad, context, 0, 0,
                    resources.getDimension(R.dimen.toast_margin),
                    resources.getDimension(R.dimen.text_toast_size),
                    R.drawable.custom_toast)

                dialog.dismiss()
            }

            LL.addView(tvIT)
        }

        dialog.show()
    }

    /**
     * Redraws the unit label for the side this view edits. A gauge pressure gets the suffix -g, so
     * kPa becomes kPa-g. In non-linear mode the unit is split on slashes: J/mol gives UU J and UD
     * mol, and kg/m/s gives UU kg and UD m/s. A unit with more than two slashes matches no branch
     * and leaves UU and UD as they were.
     */
    fun updatedUnit() {
        var u = if (mode == 0) inputunit else outputunit

        if (isLineal) {
            if (measure == 19) {
                if (mode == 0) {
                    if (isInputGaugePressure) u += "-g"
                } else {
                    if (isOutputGaugePressure) u += "-g"
                }
            }
            UU.text = u
        }

        // Unidades compuestas separadas por "/"
        else {
            // The gauge suffix is attached only to the first part, so it ends up on the numerator
            // label.
            val separado = u.split("/")
            var pressure = separado[0]
            if (measure == 19) {
                if (mode == 0) {
                    if (isInputGaugePressure) pressure += "-g"
                } else {
                    if (isOutputGaugePressure) pressure += "-g"
                }
            }
            if (separado.size == 1) {
                UU.text = pressure
                UD.visibility = GONE
                IV1.visibility = GONE
            } else if (separado.size == 2) {
                UU.text = pressure
                UD.text = separado[1]
                UD.visibility = VISIBLE
                IV1.visibility = VISIBLE
            } else if (separado.size == 3) {
                UU.text = pressure
                UD.text = separado[1] + "/" + separado[2]
                UD.visibility = VISIBLE
                IV1.visibility = VISIBLE
            }
        }

    }

    /**
     * Fills factor for the current measure, from inputunit to outputunit. Measures 3 and 6 use
     * 1.0. Temperature (22) and unlisted values leave factor untouched; getOutputValue does not
     * use factor for 22.
     */
    fun getFactors() {
        val iu = inputunit
        val ou = outputunit

        when (measure) {
            0 -> getFactor(iu, ou, AR_U, AR_F)
            1 -> getFactor(iu, ou, CM_U, CM_F)
            3 -> factor = 1.0
            4 -> getFactor(iu, ou, DN_U, DN_F)
            5 -> getFactor(iu, ou, DF_U, DF_F)
            6 -> factor = 1.0
            7 -> getFactor(iu, ou, DV_U, DV_F)
            8 -> getFactor(iu, ou, EN_U, EN_F)
            9 -> getFactor(iu, ou, EF_U, EF_F)
            10 -> getFactor(iu, ou, ET_U, ET_F)
            11 -> getFactor(iu, ou, EP_U, EP_F)
            12 -> getFactor(iu, ou, FO_U, FO_F)
            13 -> getFactor(iu, ou, KV_U, KV_F)
            14 -> getFactor(iu, ou, LE_U, LE_F)
            15 -> getFactor(iu, ou, MA_U, MA_F)
            16 -> getFactor(iu, ou, MF_U, MF_F)
            17 -> getFactor(iu, ou, PE_U, PE_F)
            18 -> getFactor(iu, ou, PO_U, PO_F)
            19 -> getFactor(iu, ou, PR_U, PR_F)
            20 -> getFactor(iu, ou, SV_U, SV_F)
            21 -> getFactor(iu, ou, ST_U, ST_F)
            23 -> getFactor(iu, ou, TC_U, TC_F)
            24 -> getFactor(iu, ou, TX_U, TX_F)
            25 -> getFactor(iu, ou, TI_U, TI_F)
            26 -> getFactor(iu, ou, VE_U, VE_F)
            27 -> getFactor(iu, ou, VO_U, VO_F)
            28 -> getFactor(iu, ou, VF_U, VF_F)
            29 -> getFactor(iu, ou, SH_U, SH_F)
            30 -> getFactor(iu, ou, AC_U, AC_F)
        }
    }

    /**
     * Scans units once, taking the last index equal to iu as the row and the last equal to ou as
     * the column, then reads factors[n*row + col], where n is the list length. With units [m, cm,
     * mm], iu cm and ou mm, row 1 and column 2 give index 3*1+2 = 5. A unit missing from the list
     * leaves its index null, so !! throws, and a factors array shorter than n*n throws an index
     * error.
     */
    private fun getFactor(iu: String, ou: String, units: Array<String>, factors: Array<String>) {
        var ci: Int? = null
        var co: Int? = null
        var c = 0
        for (unit in units) {
            if (iu == unit) ci = c
            if (ou == unit) co = c
            c++
        }
        factor = factors[c * ci!! + co!!].toDouble()
    }

    /**
     * Only the input side parses IN. Empty text, the text NaN or any text that will not parse
     * gives NaN. The listener gets the raw text, not the parsed number.
     */
    fun getInputValue() {
        if (mode == 0) {
            val s = IN.text.toString()
            inputvalue = getDoubleFromText(s)
            if (listenerVAU != null) listenerVAU!!.onInputValueUpdated(s)
        }
    }

    /**
     * Red text flags a NaN input; otherwise the theme's darkFont colour is restored. The check
     * reads inputvalue, so it also reflects values set through setVAU.
     */
    private fun setInputAlert() {
        val tv = TypedValue()
        if (inputvalue.isNaN()) {
            IN.setTextColor(Color.RED)
        } else {
            context.theme.resolveAttribute(R.attr.darkFont, tv, true)
            IN.setTextColor(tv.data)
        }
    }

    /**
     * Derives outputvalue from inputvalue and always reports onOutputValueUpdated, even when the
     * result is NaN. Dimensionless values pass through unchanged, temperatures use the offset
     * formulas in getTemperature, and every other measure is inputvalue × factor.
     */
    fun getOutputValue() {
        outputvalue = if (inputvalue.isNaN()) Double.NaN
        else if (measure == 6) inputvalue
        else if (measure == 22) getTemperature(inputvalue, inputunit, outputunit) // Temperatura
        else if (measure == 19) { // Todos y todas las presiones
            // When the two gauge flags differ, the value is shifted by one atmosphere, expressed
            // in the input unit, before converting: gauge to absolute adds it, absolute to gauge
            // subtracts it. With input 2 atm gauge and output atm absolute, the result is (2 + 1)
            // × 1 = 3. This relies on PR_U holding the exact label atm.
            if (isInputGaugePressure == isOutputGaugePressure) inputvalue * factor
            else if (isInputGaugePressure) (inputvalue + getConversion(19, 1.0, "atm",
                inputunit)) * factor else (inputvalue - getConversion(19, 1.0, "atm", inputunit)) * factor
        } else {
            inputvalue * factor // el resto de mediciones es tratado igual
        }
        if (listenerVAU != null) listenerVAU!!.onOutputValueUpdated(outputvalue)
    }

    /**
     * Converts between eight temperature scales with explicit linear formulas, since their offsets
     * rule out a single factor. A label outside the listed ones on either side leaves the result
     * NaN, and labels must match exactly, including the degree sign. Example: 100 °C to °F gives
     * 100 × 1.8 + 32 = 212, and 300 K to °C gives 26.85.
     */
    fun getTemperature(input: Double, iu: String, ou: String): Double {
        var formula = Double.NaN
        when (iu) {
            "K" -> when (ou) {
                "K" -> formula = input
                "°C" -> formula = input - 273.15
                "°R" -> formula = input * 1.8
                "°F" -> formula = input * 1.8 - 459.67
                "°N" -> formula = (input - 273.15) * 0.33
                "°Ré" -> formula = (input - 273.15) * 0.8
                "°De" -> formula = (373.15 - input) * 1.5
                "°Rø" -> formula = (input - 273.15) * 0.525 + 7.5
            }
            "°C" -> when (ou) {
                "K" -> formula = input + 273.15
                "°C" -> formula = input
                "°R" -> formula = (input + 273.15) * 1.8
                "°F" -> formula = input * 1.8 + 32
                "°N" -> formula = input * 0.33
                "°Ré" -> formula = input * 0.8
                "°De" -> formula = (100 - input) * 1.5
                "°Rø" -> formula = input * 0.525 + 7.5
            }
            "°R" -> when (ou) {
                "K" -> formula = input * (5.0 / 9.0)
                "°C" -> formula = (input - 491.67) * (5.0 / 9.0)
                "°R" -> formula = input
                "°F" -> formula = input - 459.67
                "°N" -> formula = (input - 491.67) * 0.18333333333333332
                "°Ré" -> formula = (input - 491.67) * 0.4444444444444444
                "°De" -> formula = (671.67 - input) * (5.0 / 6.0)
                "°Rø" -> formula = (input - 491.67) * 0.2916666666666667 + 7.5
            }
            "°F" -> when (ou) {
                "K" -> formula = (input + 459.67) * (5.0 / 9.0)
                "°C" -> formula = (input - 32) * (5.0 / 9.0)
                "°R" -> formula = input + 459.67
                "°F" -> formula = input
                "°N" -> formula = (input - 32) * 0.18333333333333332
                "°Ré" -> formula = (input - 32) * 0.4444444444444444
                "°De" -> formula = (212 - input) * (5.0 / 6.0)
                "°Rø" -> formula = (input - 32) * 0.2916666666666667 + 7.5
            }
            "°N" -> when (ou) {
                "K" -> formula = input * 3.0303030303030303 + 273.15
                "°C" -> formula = input * 3.0303030303030303
                "°R" -> formula = input * 5.454545454545454 + 491.67
                "°F" -> formula = input * 5.454545454545454 + 32
                "°N" -> formula = input
                "°Ré" -> formula = input * 2.4242424242424243
                "°De" -> formula = (33 - input) * 4.545454545454546
                "°Rø" -> formula = input * 1.5909090909090908 + 7.5
            }
            "°Ré" -> when (ou) {
                "K" -> formula = input * 1.25 + 273.15
                "°C" -> formula = input * 1.25
                "°R" -> formula = input * 2.25 + 491.67
                "°F" -> formula = input * 2.25 + 32
                "°N" -> formula = input * 0.4125
                "°Ré" -> formula = input
                "°De" -> formula = (80 - input) * 1.875
                "°Rø" -> formula = input * 0.65625 + 7.5
            }
            "°De" -> when (ou) {
                "K" -> formula = 373.15 - input * (2.0 / 3.0)
                "°C" -> formula = 100 - input * (2.0 / 3.0)
                "°R" -> formula = 671.67 - input * 1.2
                "°F" -> formula = 212 - input * 1.2
                "°N" -> formula = 33 - input * 0.22
                "°Ré" -> formula = 80 - input * 0.5333333333333333
                "°De" -> formula = input
                "°Rø" -> formula = 60 - input * 0.35
            }
            "°Rø" -> when (ou) {
                "K" -> formula = (input - 7.5) * 1.9047619047619047 + 273.15
                "°C" -> formula = (input - 7.5) * 1.9047619047619047
                "°R" -> formula = (input - 7.5) * 3.4285714285714284 + 491.67
                "°F" -> formula = (input - 7.5) * 3.4285714285714284 + 32
                "°N" -> formula = (input - 7.5) * 0.6285714285714286
                "°Ré" -> formula = (input - 7.5) * 1.5238095238095237
                "°De" -> formula = (60 - input) * 2.857142857142857
                "°Rø" -> formula = input
            }
        }
        return formula
    }

    /**
     * Writes the result only when mode is 1; the input side never touches OUT. NaN shows a
     * placeholder symbol, and any other value goes through formatValue.
     */
    fun setOutputValue() {
        if (mode == 1) {
            if (outputvalue.isNaN())
                OUT.text = "\u223D"
            else
                OUT.text = formatValue(outputvalue, resultMode, decimals, separatorMode)
        }
    }

    /**
     * Converts inputValue between two units of the given measure with the same flattened-matrix
     * lookup as getFactor, without touching factor or any view state. getOutputValue calls it with
     * 1.0 and atm to get one atmosphere in the input pressure unit. Measures without a table, such
     * as 3, 6 and 22, leave ub null, and ub!! throws.
     */
    fun getConversion(measure: Int, inputValue: Double, inputUnit: String, outputUnit: String): Double {
        var ub: Array<String>? = null
        var fb: Array<String>? = null
        when (measure) {
            0 -> {
                ub = AR_U
                fb = AR_F
            }
            1 -> {
                ub = CM_U
                fb = CM_F
            }
            4 -> {
                ub = DN_U
                fb = DN_F
            }
            5 -> {
                ub = DF_U
                fb = DF_F
            }
            7 -> {
                ub = DV_U
                fb = DV_F
            }
            8 -> {
                ub = EN_U
                fb = EN_F
            }
            9 -> {
                ub = EF_U
                fb = EF_F
            }
            10 -> {
                ub = ET_U
                fb = ET_F
            }
            11 -> {
                ub = EP_U
                fb = EP_F
            }
            12 -> {
                ub = FO_U
                fb = FO_F
            }
            13 -> {
                ub = KV_U
                fb = KV_F
            }
            14 -> {
                ub = LE_U
                fb = LE_F
            }
            15 -> {
                ub = MA_U
                fb = MA_F
            }
            16 -> {
                ub = MF_U
                fb = MF_F
            }
            17 -> {
                ub = PE_U
                fb = PE_F
            }
            18 -> {
                ub = PO_U
                fb = PO_F
            }
            19 -> {
                ub = PR_U
                fb = PR_F
            }
            20 -> {
                ub = SV_U
                fb = SV_F
            }
            21 -> {
                ub = ST_U
                fb = ST_F
            }
            23 -> {
                ub = TC_U
                fb = TC_F
            }
            24 -> {
                ub = TX_U
                fb = TX_F
            }
            25 -> {
                ub = TI_U
                fb = TI_F
            }
            26 -> {
                ub = VE_U
                fb = VE_F
            }
            27 -> {
                ub = VO_U
                fb = VO_F
            }
            28 -> {
                ub = VF_U
                fb = VF_F
            }
            29 -> {
                ub = SH_U
                fb = SH_F
            }
            30 -> {
                ub = AC_U
                fb = AC_F
            }
        }
        // On duplicate labels the last match wins, and c ends as the list length, which is the row
        // stride of the factor matrix.
        var ci: Int? = null
        var co: Int? = null
        var c = 0
        for (unit in ub!!) {
            if (inputUnit == unit) ci = c
            if (outputUnit == unit) co = c
            c++
        }
        return inputValue * fb!![c * ci!! + co!!].toDouble()
    }

    /**
     * Same lookup as getConversion, but it returns the bare factor at n*i + j instead of a
     * converted value. A measure or unit that is not found throws in the same way.
     */
    fun getConversionFactor(measure: Int, inputUnit: String, outputUnit: String): Double {
        var ub: Array<String>? = null
        var fb: Array<String>? = null
        when (measure) {
            0 -> {
                ub = AR_U
                fb = AR_F
            }
            1 -> {
                ub = CM_U
                fb = CM_F
            }
            4 -> {
                ub = DN_U
                fb = DN_F
            }
            5 -> {
                ub = DF_U
                fb = DF_F
            }
            7 -> {
                ub = DV_U
                fb = DV_F
            }
            8 -> {
                ub = EN_U
                fb = EN_F
            }
            9 -> {
                ub = EF_U
                fb = EF_F
            }
            10 -> {
                ub = ET_U
                fb = ET_F
            }
            11 -> {
                ub = EP_U
                fb = EP_F
            }
            12 -> {
                ub = FO_U
                fb = FO_F
            }
            13 -> {
                ub = KV_U
                fb = KV_F
            }
            14 -> {
                ub = LE_U
                fb = LE_F
            }
            15 -> {
                ub = MA_U
                fb = MA_F
            }
            16 -> {
                ub = MF_U
                fb = MF_F
            }
            17 -> {
                ub = PE_U
                fb = PE_F
            }
            18 -> {
                ub = PO_U
                fb = PO_F
            }
            19 -> {
                ub = PR_U
                fb = PR_F
            }
            20 -> {
                ub = SV_U
                fb = SV_F
            }
            21 -> {
                ub = ST_U
                fb = ST_F
            }
            23 -> {
                ub = TC_U
                fb = TC_F
            }
            24 -> {
                ub = TX_U
                fb = TX_F
            }
            25 -> {
                ub = TI_U
                fb = TI_F
            }
            26 -> {
                ub = VE_U
                fb = VE_F
            }
            27 -> {
                ub = VO_U
                fb = VO_F
            }
            28 -> {
                ub = VF_U
                fb = VF_F
            }
            29 -> {
                ub = SH_U
                fb = SH_F
            }
            30 -> {
                ub = AC_U
                fb = AC_F
            }
        }
        var ci: Int? = null
        var co: Int? = null
        var c = 0
        for (unit in ub!!) {
            if (inputUnit == unit) ci = c
            if (outputUnit == unit) co = c
            c++
        }
        return fb!![c * ci!! + co!!].toDouble()
    }

    /**
     * Parses with the same rules as typed text but neither writes IN, recolours it nor reports
     * onInputValueUpdated; only the output side is recomputed and reported.
     */
    fun setInputValue(value: String) {
        inputvalue = getDoubleFromText(value)
        getOutputValue()
        setOutputValue()
    }

    /**
     * Infinite values are stored as NaN, so they show the placeholder just like a missing value.
     */
    fun setInputValue(value: Double) {
        inputvalue = getDoubleFromValue(value)
        getOutputValue()
        setOutputValue()
    }

    /**
     * Puts the cursor at the end of the new text. In mode 0 this fires the TextWatcher, which
     * recomputes at once if isLoaded is true.
     */
    private fun setText(text: String) {
        IN.setText(text)
        IN.setSelection(text.length)
    }

    /**
     * Switches OUT and both unit labels to lightFont when selected and to darkFont otherwise, and
     * records the new state in isSelected.
     */
    fun getSelected(selected: Boolean) {
        val tv = TypedValue()
        isSelected = selected
        if (isSelected) {
            if (context.theme.resolveAttribute(R.attr.lightFont, tv, true)) OUT.setTextColor(tv.data)
            UU.setTextColor(tv.data)
            UD.setTextColor(tv.data)
        } else {
            if (context.theme.resolveAttribute(R.attr.darkFont, tv, true)) OUT.setTextColor(tv.data)
            UU.setTextColor(tv.data)
            UD.setTextColor(tv.data)
        }
    }

    /**
     * Reconfigures the whole view in one call: m is the measure, state the mode, v the value text,
     * iu/ou the units, rm the result mode, d the decimals, sm the separator mode, igp/ogp the
     * gauge flags and me the menu switch. All fields are assigned before any refresh, so the chain
     * sees a consistent state.
     */
    fun setVAU(
        m: Int,
        state: Int,
        v: String,
        iu: String,
        ou: String,
        rm: Int,
        d: Int,
        sm: Int,
        igp: Boolean,
        ogp: Boolean,
        me: Boolean
    ) {
        measure = m
        mode = state
        inputunit = iu
        outputunit = ou
        resultMode = rm
        decimals = d
        separatorMode = sm
        isInputGaugePressure = igp
        isOutputGaugePressure = ogp
        isMenuEnabled = me

        setControlMode(state)
        setDimensionless()
        setEnabledMenu()

        // Only the input side shows the text. On the display side v is ignored and inputvalue
        // keeps its previous value.
        if (mode == 0) {
            setText(v)
            // Assigned directly because the TextWatcher parses only when isLoaded is true.
            inputvalue = getDoubleFromText(v)
        }

        // Same order as in init: label, factor, input colour, output value, display.
        updatedUnit()
        getFactors()
        setInputAlert()
        getOutputValue()
        setOutputValue()
    }

    /**
     * Like the text overload, but the number goes straight into inputvalue in every mode and IN's
     * text is left as it was; NaN and infinities both become NaN.
     */
    fun setVAU(
        m: Int,
        state: Int,
        v: Double,
        iu: String,
        ou: String,
        rm: Int,
        d: Int,
        sm: Int,
        igp: Boolean,
        ogp: Boolean,
        me: Boolean
    ) {
        measure = m
        mode = state
        inputunit = iu
        outputunit = ou
        resultMode = rm
        decimals = d
        separatorMode = sm
        isInputGaugePressure = igp
        isOutputGaugePressure = ogp
        isMenuEnabled = me

        setControlMode(state)
        setDimensionless()
        setEnabledMenu()

        inputvalue = getDoubleFromValue(v)

        updatedUnit()
        getFactors()
        setInputAlert()
        getOutputValue()
        setOutputValue()
    }

    // region DECIMALS FUNCTIONS

    //  RESULT MODE:
    //  0: normal
    //  1: todos los decimales
    private fun formatValue(
        value: Double,
        rm: Int,
        d: Int,
        sm: Int,
    ): String? {
        // Starts from the default locale's number format and swaps in the symbol set chosen by sm.
        // With sm outside 0 to 2 the default symbols stay.
        val nf = NumberFormat.getNumberInstance(Locale.getDefault()) as DecimalFormat
        when (sm) {
            0 -> nf.decimalFormatSymbols =
                DecimalFormatSymbols.getInstance(Locale.getDefault())
            1 -> nf.decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH)
            2 -> nf.decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.GERMAN)
            else -> {
            }
        }
        val format: DecimalFormatSymbols = nf.decimalFormatSymbols
        when (rm) {
            // Mode 0 switches to scientific notation when a non-zero value in [-1, 1] has more
            // plain digits than d, or when its magnitude reaches one million. With d = 2,
            // 0.0001234 has plain text 0.0001234 (length 9, minus 2 is 7, which exceeds 2) and
            // prints as 1.23E-4. 0.5 (length 3, minus 2 is 1) prints as 0.50, and 1234567 prints
            // as 1.23E6.
            0 -> if (((value >= -1 && value != 0.0 && value <= 1) && getStringLenght(value) > d) || (value >= 1000000 || value <= -1000000)) {
                var cad = "0"
                if (d != 0) {
                    cad += "."
                    for (i in 1..d) cad += "0"
                }
                // The value is passed as a BigDecimal built from its decimal string, so the
                // shortest decimal text of the double is what gets rounded, not its exact binary
                // value.
                return DecimalFormat(cad + "E0", format).format(BigDecimal(value.toString()))
            } else {
                // Fixed notation groups thousands and always shows d fraction digits, so 1500 with
                // d = 2 and English symbols gives 1,500.00. DecimalFormat rounds half-even by
                // default.
                var cad = "###,##0"
                if (d != 0) {
                    cad += "."
                    for (i in 1..d) cad += "0"
                }
                return DecimalFormat(cad, format).format(value)
            }
            1 -> {
                // Mode 1 keeps grouping and prints fraction digits only while they are non-zero,
                // so 2.50 prints as 2.5.
                return DecimalFormat("#,###.####################################", format).format(value)
            }
            else -> {
            }
        }
        return null
    }

    /**
     * Length of the plain, non-scientific decimal text minus 2, which is the digit count after a
     * leading "0." for values below one. A minus sign adds one, so -0.05 counts 3.
     */
    private fun getStringLenght(v: Double): Int {
        val s = BigDecimal(v.toString()).toPlainString()
        return s.length - 2
    }

    private fun deleteThousandSeparators(s: String): String {
        val nf = NumberFormat.getNumberInstance(Locale.getDefault()) as DecimalFormat
        when (separatorMode) {
            0 -> nf.decimalFormatSymbols =
                DecimalFormatSymbols.getInstance(Locale.getDefault())
            1 -> nf.decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.ENGLISH)
            2 -> nf.decimalFormatSymbols = DecimalFormatSymbols.getInstance(Locale.GERMAN)
            else -> {
            }
        }
        return s.replace(nf.decimalFormatSymbols.groupingSeparator.toString(), "").replace(",", ".")
    }

    private fun getDoubleFromText(value: String) : Double {
        return if (value == "NaN" || value == "") Double.NaN
        else {
            val valueWithOutSeparators = deleteThousandSeparators(value)
            try {
                valueWithOutSeparators.toDouble()
            } catch (nfe: NumberFormatException) {
                return Double.NaN
            }
            return valueWithOutSeparators.toDouble()
        }
    }

    /**
     * Folds infinities into NaN so the view has a single "no value" state.
     */
    private fun getDoubleFromValue(value: Double) : Double {
        return if (value.isNaN()) Double.NaN
        else if (value.isInfinite()) Double.NaN
        else value
    }

    //endregion DECIMALS_FUNCTIONS

    //region MEASURE

    private fun resizeR() {
        if (mode != 0) {
            val paint = TextPaint()
            val textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.text_normal_size),
                resources.displayMetrics
            )
            val px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.textview_padding),
                resources.displayMetrics
            )

            paint.textSize = textSize

            val OUTlenght = paint.measureText(OUT.text.toString()) + 1 * px
            val UUlenght = paint.measureText(UU.text.toString()) + 2 * px
            val lenght = OUTlenght + UUlenght + 2

            if (!isMarginFixed) {
                val vB1P = LayoutParams(lenght.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                LL1.layoutParams = vB1P
            } else if (isMarginFixed) {
                val vB1P = LayoutParams((2 * OUTlenght + 2 * UUlenght).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                LL1.setPadding(0, 0, (OUTlenght + 0.5 * px).toInt(), 0)
                LL1.layoutParams = vB1P
            }
        }
    }

    /**
     * Computes this view's size from its children and records it with setMeasuredDimension. It
     * first sizes LL1 to the text widths of OUT and UU, measured with a TextPaint at
     * text_normal_size plus padding. When isMarginFixed is true, it then replaces those layout
     * params.
     */
    fun onMeasurerrd(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val paint = TextPaint()
        val wT: Int
        val textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.text_normal_size),
            resources.displayMetrics
        )
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.textview_padding),
            resources.displayMetrics
        )

        paint.textSize = textSize

        val OUTlenght = paint.measureText(OUT.text.toString()) + 1 * px
        val UUlenght = paint.measureText(UU.text.toString()) + 2 * px
        val vB1P = LayoutParams((OUTlenght + UUlenght + 2).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        LL1.layoutParams = vB1P

        // With OUT 100 px and UG 40 px wide, the gap is 60 and the total width 200, with no
        // margin. With OUT 40 and UG 100, the total is the same and LL1 gets a 60 px left margin.
        if (isMarginFixed) {
            val wO = OUT.measuredWidth
            val wU = UG.measuredWidth
            val marginp = abs(wO - wU)
            val LLW = marginp + wO + wU
            val parent = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            parent.gravity = Gravity.LEFT
            if (wO >= wU) parent.setMargins(0, 0, 0, 0) else parent.setMargins(marginp, 0, 0, 0)
            LL1.layoutParams = parent
            wT = LLW
        } else {
            // Otherwise the width is the visible value view plus the unit group, using the
            // children's measuredWidth from their latest measure pass.
            if (mode == 0) {
                wT = IN.measuredWidth + UG.measuredWidth
            } else {
                wT = OUT.measuredWidth + UG.measuredWidth
            }
        }

        // Height is at least control_height, and taller only if the unit group measured taller.
        val height: Int = if (UG.measuredHeight < resources.getDimension(R.dimen.control_height)
                .toInt()
        ) resources.getDimension(R.dimen.control_height).toInt() else UG.measuredHeight
        setMeasuredDimension(wT, height)
    }

    //endregion MEASURE

    // region MyListener

    interface MyListener {
        /**
         * Callbacks to the owner: onClickValue comes from taps on OUT or on a menu-less unit
         * group, and onFocusOn/onFocusOff from IN. onInputValueUpdated carries the raw typed text,
         * onOutputValueUpdated follows every recomputation, onUnitUpdated follows a menu pick and
         * onGaugePressureUpdated follows the gauge switch.
         */
        fun onClickValue()
        fun onFocusOn(editText: EditText)
        fun onFocusOff()
        fun onInputValueUpdated(value: String)
        fun onOutputValueUpdated(value: Double)
        fun onUnitUpdated(unit: String)
        fun onGaugePressureUpdated(value: Boolean)
    }

    /**
     * Only one listener is held; a new call replaces the previous one, and every callback site
     * checks it for null first.
     */
    fun setCustomObjectListener(listener: MyListener) {
        listenerVAU = listener
    }

    private fun MyCustomObjectListener() {
        this.listenerVAU = null
    }

    // endregion

}
