/*
 * A settings screen that reads stored options, shows them in spinners, check boxes, radio groups,
 * a table of color buttons and two icon buttons, and writes each user change straight back with
 * commit. onCreateView inflates the layout, looks up the views and attaches the listeners.
 * onResume then reloads the stored values and pushes them into the controls, so the screen matches
 * storage each time it returns to the foreground. Changes to theme color, style or icon call
 * Theme.changeToTheme on the hosting activity. The flag read from the "settings" file turns the
 * instruction and menu-button toggles and the color choice into a toast instead of a change.
 */
package chemical.applications.units.conversor

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdView

class Settings : Fragment() {
    private var menuButton: Button? = null
    private var restoreButton: Button? = null
    private var classicIconButton: Button? = null
    private var periodicTableIconButton: Button? = null
    private var cancelButton: Button? = null
    private var showInstructionsCheckBox: CheckBox? = null
    private var showMenuButtonCheckBox: CheckBox? = null
    private var resetDialog: Dialog? = null
    private var resultDetailsLayout: LinearLayout? = null
    private var resetConfirmButton: Button? = null
    private var separatorRadioGroup: RadioGroup? = null
    private var themeStyleRadioGroup: RadioGroup? = null
    private var resultModeSpinner: Spinner? = null
    private var decimalsSpinner: Spinner? = null
    private var themeColorTable: TableLayout? = null
    /**
     * Assigned in loadControls, so onCreateView must run before onResume passes it to set_Ad.
     */
    lateinit var adView: AdView
    /**
     * Editor of the "options" file only, recreated on every loadPreferences; clearing it never
     * touches the "is_pro" key kept in "settings".
     */
    private var prefsEditor: SharedPreferences.Editor? = null
    private var isPremium: Boolean = false
    /**
     * Stored as a spinner position, so it indexes R.array.display_result directly.
     */
    private var resultMode: Int = 0
    private var root: View? = null
    /**
     * Index of the checked child in separatorRadioGroup, not a separator character.
     */
    private var separator: Int = 0
    private var showInstructions: Boolean = false
    private var optionsPreferences: SharedPreferences? = null
    private var settingsPreferences: SharedPreferences? = null
    private var themeStyle: Int = 0
    private val generalFunctions = GeneralFunctions()

    /**
     * These initial values match the defaults used in loadPreferences when a key is absent.
     */
    private var decimals = 4
    private var secondConversion = true
    private var showMenuButton = true
    private var themeColor = "red"
    private var themeIcon = 1



    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.settings, container, false)
        // Views must be looked up before the listeners below are attached, or the !! calls throw.
        loadControls()
        resultModeSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onSelectedItemSP1()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        decimalsSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onSelectedItemSP2()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Click listeners fire only on user taps, so setting isChecked from onResume does not
        // write anything back.
        showInstructionsCheckBox!!.setOnClickListener { clickCB1() }
        showMenuButtonCheckBox!!.setOnClickListener { clickCB2() }
        menuButton!!.setOnClickListener { openMenu() }
        restoreButton!!.setOnClickListener {
            restoreSettings()
        }
        classicIconButton!!.setOnClickListener {
            setClassicIcon()
        }
        periodicTableIconButton!!.setOnClickListener {
            setPeriodicTableIcon()
        }
        return root
    }

    override fun onResume() {
        super.onResume()
        // Fields must be loaded first because every setter below reads them.
        loadPreferences()
        setSP1()
        setSP2()

        setTL1()
        setRG1()
        setRG2()
        setCB1()
        setCB2()

        setB1()
        setB3()
        setB4()

        // Runs after setB3 and setB4 because those replace the button backgrounds, and the alpha
        // must be set on the new drawables.
        setIcon()

        generalFunctions.set_Ad(adView, requireContext(), isPremium)
    }

    private fun loadControls() {
        resultModeSpinner = root!!.findViewById(R.id.SP1)
        decimalsSpinner = root!!.findViewById(R.id.SP2)

        showInstructionsCheckBox = root!!.findViewById(R.id.CB1)
        showMenuButtonCheckBox = root!!.findViewById(R.id.CB2)

        menuButton = root!!.findViewById(R.id.switch_units)
        restoreButton = root!!.findViewById(R.id.B2)
        classicIconButton = root!!.findViewById(R.id.B3)
        periodicTableIconButton = root!!.findViewById(R.id.B4)

        resultDetailsLayout = root!!.findViewById(R.id.LL2)

        separatorRadioGroup = root!!.findViewById(R.id.RG1)
        themeStyleRadioGroup = root!!.findViewById(R.id.RG2)

        themeColorTable = root!!.findViewById(R.id.TL1)

        adView = root!!.findViewById(R.id.adView)
    }

    private fun loadPreferences() {
        settingsPreferences = requireActivity().getSharedPreferences("settings", Context.MODE_PRIVATE)
        optionsPreferences = requireActivity().getSharedPreferences("options", Context.MODE_PRIVATE)
        // Missing keys fall back to defaults here, for example decimals 4, theme_color "red" and
        // theme_icon 1.
        prefsEditor = optionsPreferences!!.edit()

        resultMode = optionsPreferences!!.getInt("result_mode", 0)
        decimals = optionsPreferences!!.getInt("decimals", 4)
        separator = optionsPreferences!!.getInt("separator_mode", 0)
        secondConversion = optionsPreferences!!.getBoolean("second_conversion", true)
        showInstructions = optionsPreferences!!.getBoolean("show_instructions", true)
        showMenuButton = optionsPreferences!!.getBoolean("show_menu_button", true)
        themeColor = optionsPreferences!!.getString("theme_color", "red").toString()
        themeStyle = optionsPreferences!!.getInt("theme_style", 0)
        themeIcon = optionsPreferences!!.getInt("theme_icon", 1)
        isPremium = settingsPreferences!!.getBoolean("is_pro", false)
    }

    private fun setClassicIcon() {
        // The highlight is updated before the early return, so tapping the current icon still
        // refreshes the buttons without restarting the theme.
        classicIconButton!!.background.alpha = 255
        periodicTableIconButton!!.background.alpha = 90
        if (themeIcon == 0) return
        prefsEditor!!.putInt("theme_icon", 0)
        // commit writes synchronously, so the value is stored before Theme.changeToTheme runs.
        prefsEditor!!.commit()
        Theme.changeToTheme(requireActivity())
    }

    private fun setPeriodicTableIcon() {
        periodicTableIconButton!!.background.alpha = 255
        classicIconButton!!.background.alpha = 90
        if (themeIcon == 1) return
        prefsEditor!!.putInt("theme_icon", 1)
        prefsEditor!!.commit()
        Theme.changeToTheme(requireActivity())
    }

    /**
     * Alpha 255 marks the selected icon and 90 dims the other; themeIcon 0 means classic, any
     * other value selects the periodic-table button.
     */
    private fun setIcon() {
        if (themeIcon == 0) {
            classicIconButton!!.background.alpha = 255
            periodicTableIconButton!!.background.alpha = 90
        } else {
            periodicTableIconButton!!.background.alpha = 255
            classicIconButton!!.background.alpha = 90
        }
    }

    /**
     * A new dialog and new listeners are built on each tap, with a transparent window so only the
     * reset layout's own background shows.
     */
    private fun restoreSettings() {
        resetDialog = Dialog(requireContext())
        resetDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        resetDialog!!.setCancelable(true)
        resetDialog!!.setContentView(R.layout.reset)

        resetDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        resetConfirmButton = resetDialog!!.findViewById(R.id.reset)
        cancelButton = resetDialog!!.findViewById(R.id.cancel)
        resetConfirmButton!!.setOnClickListener {
            // Clearing removes every key in "options", so loadPreferences then yields the
            // defaults; the "settings" file and its premium flag stay as they were.
            prefsEditor!!.clear()
            prefsEditor!!.commit()
            loadPreferences()
            // Repeats the onResume refresh in the same order, minus the ad, so the controls show
            // the defaults before the theme is reapplied.
            setSP1()
            setSP2()
            setTL1()
            setRG1()
            setRG2()
            setCB1()
            setCB2()
            setB1()
            setB3()
            setB4()
            setIcon()
            Theme.changeToTheme(requireActivity())
            resetDialog!!.dismiss()
        }
        cancelButton!!.setOnClickListener { resetDialog!!.dismiss() }
        resetDialog!!.show()
    }

    private fun setSP1() {
        val adapter = ArrayAdapter.createFromResource(requireContext(), R.array.display_result, R.layout.ownspinner)
        adapter.setDropDownViewResource(R.layout.own_radio_list)
        resultModeSpinner!!.adapter = adapter
        // Setting the adapter and selection can trigger onSelectedItemSP1, which stores the same
        // position again and updates the details visibility.
        resultModeSpinner!!.setSelection(resultMode)
    }

    private fun setSP2() {
        val adapter = ArrayAdapter.createFromResource(requireContext(), R.array.decimals_result, R.layout.ownspinner)
        adapter.setDropDownViewResource(R.layout.own_radio_list)
        decimalsSpinner!!.adapter = adapter
        decimalsSpinner!!.setSelection(decimals)
    }

    private fun setCB1() {
        showInstructionsCheckBox!!.isChecked = showInstructions
    }

    private fun setCB2() {
        showMenuButtonCheckBox!!.isChecked = showMenuButton
    }

    /**
     * The listener runs after the box has toggled, so isChecked already holds the new state.
     */
    private fun clickCB1() {
        if (!isPremium) {
            // Without premium the box is forced back on and true is stored, whatever was tapped.
            showInstructionsCheckBox!!.isChecked = true
            prefsEditor!!.putBoolean("show_instructions", true)
            prefsEditor!!.commit()
            showInstructions = true
            generalFunctions.setCustomToast(getString(R.string.feature_disable), requireActivity().applicationContext, 1, 0, resources.getDimension(R.dimen.toast_margin), resources.getDimension(R.dimen.text_toast_size), R.drawable.custom_toast)
        } else {
            prefsEditor!!.putBoolean("show_instructions", showInstructionsCheckBox!!.isChecked)
            prefsEditor!!.commit()
            showInstructions = showInstructionsCheckBox!!.isChecked
        }
    }

    private fun clickCB2() {
        if (!isPremium) {
            showMenuButtonCheckBox!!.isChecked = true
            prefsEditor!!.putBoolean("show_menu_button", true)
            prefsEditor!!.commit()
            showMenuButton = true
            generalFunctions.setCustomToast(getString(R.string.feature_disable), requireActivity().applicationContext, 1, 0, resources.getDimension(R.dimen.toast_margin), resources.getDimension(R.dimen.text_toast_size), R.drawable.custom_toast)
        } else {
            prefsEditor!!.putBoolean("show_menu_button", showMenuButtonCheckBox!!.isChecked)
            prefsEditor!!.commit()
            showMenuButton = showMenuButtonCheckBox!!.isChecked
            // Applies the new visibility to the menu button at once instead of waiting for the
            // next onResume.
            setB1()
        }
    }

    private fun onSelectedItemSP1() {
        prefsEditor!!.putInt("result_mode", resultModeSpinner!!.selectedItemPosition)
        prefsEditor!!.commit()
        resultMode = resultModeSpinner!!.selectedItemPosition
        // Only position 0 shows the details layout; choosing position 2, for example, stores
        // result_mode 2 and hides it.
        if (resultMode == 0) {
            resultDetailsLayout!!.visibility = View.VISIBLE
        } else {
            resultDetailsLayout!!.visibility = View.GONE
        }
    }

    private fun onSelectedItemSP2() {
        // The stored decimals value is the spinner position, which setSP2 later restores with
        // setSelection.
        prefsEditor!!.putInt("decimals", decimalsSpinner!!.selectedItemPosition)
        prefsEditor!!.commit()
        decimals = decimalsSpinner!!.selectedItemPosition
    }

    private fun openMenu() {
        generalFunctions.bounceButtonB(menuButton!!)
        // The drawer lives in the activity layout, so this depends on the host activity containing
        // R.id.drawer_layout.
        requireActivity().findViewById<DrawerLayout>(R.id.drawer_layout)
                .openDrawer(Gravity.LEFT)
    }

    /**
     * Walks each TableRow of the table and treats every child as a RadioButton whose tag holds a
     * color name compared with themeColor.
     */
    private fun setTL1() {
        for (i in 0 until themeColorTable!!.childCount) {
            val row = themeColorTable!!.getChildAt(i) as TableRow
            for (ii in 0 until row.childCount) {
                val rb = row.getChildAt(ii) as RadioButton
                rb.setOnClickListener {
                    generalFunctions.bounceButtonC(rb)
                    // Tapping the color already in use only plays the bounce animation.
                    if (rb.tag == themeColor) return@setOnClickListener
                    else if (!isPremium) {
                        generalFunctions.setCustomToast(getString(R.string.feature_disable), requireActivity().applicationContext, 1, 0, resources.getDimension(R.dimen.toast_margin), resources.getDimension(R.dimen.text_toast_size), R.drawable.custom_toast)
                        // Unchecks the tapped button so the checked state still shows the stored
                        // color.
                        rb.isChecked = false
                        return@setOnClickListener
                    }
                    themeColor = rb.tag.toString()
                    prefsEditor!!.putString("theme_color", rb.tag.toString())
                    prefsEditor!!.commit()
                    // The buttons sit in separate rows rather than one RadioGroup, so the other
                    // buttons are not unchecked automatically; this loop leaves only the matching
                    // tag checked, e.g. tapping a "blue" button while "red" is stored checks only
                    // "blue".
                    for (i in 0 until themeColorTable!!.childCount) {
                        val r = themeColorTable!!.getChildAt(i) as TableRow
                        for (j in 0 until r.childCount) {
                            val child = r.getChildAt(j) as RadioButton
                            child.isChecked = child.tag == themeColor
                        }
                    }
                    Theme.changeToTheme(requireActivity())
                }
                // Initial state: the stored color is checked and fully opaque, other buttons are
                // dimmed.
                if (rb.tag == themeColor) {
                    rb.isChecked = true
                    rb.background.alpha = 255
                } else {
                    rb.background.alpha = 90
                }
            }
        }
    }

    /**
     * Each button's listener captures its own index i, so tapping the third child stores
     * separator_mode 2.
     */
    private fun setRG1() {
        for (i in 0 until separatorRadioGroup!!.childCount) {
            val rb = separatorRadioGroup!!.getChildAt(i) as RadioButton
            rb.setOnClickListener {
                separator = i
                prefsEditor!!.putInt("separator_mode", i)
                prefsEditor!!.commit()
            }
        }
        (separatorRadioGroup!!.getChildAt(separator) as RadioButton).isChecked = true
    }

    /**
     * The stored style is checked before the loop because the loop reads isChecked to choose each
     * button's alpha.
     */
    private fun setRG2() {
        (themeStyleRadioGroup!!.getChildAt(themeStyle) as RadioButton).isChecked = true

        for (i in 0 until themeStyleRadioGroup!!.childCount) {
            val rb = themeStyleRadioGroup!!.getChildAt(i) as RadioButton
            rb.setOnClickListener {
                generalFunctions.bounceButtonC(rb)
                // Reselecting the current style does nothing beyond the bounce, so the theme is
                // not reapplied needlessly.
                if (i == themeStyle) return@setOnClickListener
                else {
                    prefsEditor!!.putInt("theme_style", i)
                    prefsEditor!!.commit()
                    Theme.changeToTheme(requireActivity())
                }
            }
            if (rb.isChecked) {
                rb.background.alpha = 255
            } else {
                rb.background.alpha = 90
            }
        }
    }

    private fun setB1() {
        if (showMenuButton) menuButton!!.visibility = View.VISIBLE
        else menuButton!!.visibility = View.GONE
    }

    private fun setB3() {
        // Variant 0 of the logo, tinted for the current themeColor; replacing the background
        // discards any alpha set earlier.
        classicIconButton!!.background = Theme.getAppLogo(requireContext(), 0, themeColor)
    }

    private fun setB4() {
        periodicTableIconButton!!.background = Theme.getAppLogo(requireContext(), 1, themeColor)
    }

}
