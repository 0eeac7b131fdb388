/*
 * Covers the Measures, Units and Settings screens and checks each choice both in its preferences
 * file and in what Home, Table or the activity shows next. Measures writes measure_N booleans to
 * "measures". Units stores the chosen measure_id and one boolean per unit label in "units".
 * Settings writes decimals, separator_mode, theme_style, theme_icon, theme_color and
 * show_instructions to "options". The @Before step stores version 47, so opening Home does not
 * clear that data as it does for older versions.
 */
package chemical.applications.units.conversor

import android.content.ComponentName
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Measures, Units and Settings, and what Home shows of their choices. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    @Before
    fun upToDate() {
        prefs("settings").edit().putInt("version", 47).commit()
    }

    private fun boxes(v: View) = all(v).filterIsInstance<CheckBox>()
    /**
     * Lists the items of row 0's measure spinner on a freshly opened Home.
     */
    private fun homeMeasures(): List<String> {
        val spinner = open().requireView().findViewById<LinearLayout>(R.id.LL1).getChildAt(0).findViewById<Spinner>(R.id.SP1)
        return (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }
    }

    @Test
    fun anUncheckedMeasureLeavesTheSpinnersAndCheckAllReachesBothColumns() {
        var screen = open(R.id.nav_measures).requireView()
        // The Measures screen shows one box per measure, 28 in all.
        assertEquals(28, boxes(screen).size)
        // Unchecking Length stores measure_14 as false and drops Length from Home's spinner, while
        // other measures such as Pressure stay.
        boxes(screen).first { it.text == "Length" }.performClick()
        assertFalse(prefs("measures").getBoolean("measure_14", true))
        assertFalse("Length" in homeMeasures())
        assertTrue("Pressure" in homeMeasures())

        screen = open(R.id.nav_measures).requireView()
        assertEquals(28, boxes(screen).size)
        // A long press on any box opens a menu. "Uncheck all" clears every box and stores every
        // measure as false. Pressing the last box, index 27, and picking "Check all" sets them all
        // again, so both ends of the list are reached.
        boxes(screen)[0].performLongClick()
        pick("Uncheck all")
        assertTrue(boxes(screen).none { it.isChecked })
        assertTrue(prefs("measures").all.values.none { it == true })
        boxes(screen)[27].performLongClick()
        pick("Check all")
        assertTrue(boxes(screen).all { it.isChecked })
        boxes(screen).first { it.text == "Mass" }.performClick()
        // The reset in B2's dialog rebuilds the screen with all 28 boxes checked and brings Mass
        // back to Home.
        screen.findViewById<View>(R.id.B2).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.reset).performClick()
        idle()
        assertEquals(28, boxes(screen).size)
        assertTrue(boxes(screen).all { it.isChecked })
        assertTrue("Mass" in homeMeasures())
    }

    @Test
    fun anUncheckedUnitLeavesTheUnitsMenu() {
        val screen = open(R.id.nav_units).requireView()
        val spinner = screen.findViewById<Spinner>(R.id.SP1)
        // Selecting Length by label stores its id 14 in "units" and lists its 13 units as boxes.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == "Length" })
        idle()
        assertEquals(14, prefs("units").getInt("measure_id", 0))
        assertEquals(13, boxes(screen).size)
        // Unchecking ft stores a false value under the unit's label.
        boxes(screen).first { it.text == "ft" }.performClick()
        assertFalse(prefs("units").getBoolean("ft", true))

        prefs("0").edit().putInt("measure_id", 14).commit()
        // Home's unit menu for a Length row then lists 12 units, without ft.
        open().requireView().findViewById<LinearLayout>(R.id.LL1).getChildAt(0).findViewById<View>(R.id.VU2).findViewById<View>(R.id.unit).performClick()
        val menu = all(ShadowDialog.getLatestDialog().findViewById(R.id.list)).filterIsInstance<TextView>().map { it.text.toString() }
        assertEquals(12, menu.size)
        assertFalse("ft" in menu)

        // Table takes its measure from "settings" and shows one row per checked unit: 12 here, and
        // none after "Uncheck all" on Units.
        prefs("settings").edit().putInt("measure_id", 14).commit()
        var table = open(R.id.nav_table).requireView().findViewById<LinearLayout>(R.id.LL1)
        assertEquals(12, table.childCount)
        val units = open(R.id.nav_units).requireView()
        boxes(units)[0].performLongClick()
        pick("Uncheck all")
        table = open(R.id.nav_table).requireView().findViewById<LinearLayout>(R.id.LL1)
        assertEquals(0, table.childCount)
    }

    @Test
    fun decimalsAndSeparatorChangeTheShownResult() {
        val screen = open(R.id.nav_settings).requireView()
        // Spinner position 2 stores 2 decimals, and the third separator option stores mode 2,
        // which MyKeyboard maps to the German locale.
        screen.findViewById<Spinner>(R.id.SP2).setSelection(2)
        idle()
        screen.findViewById<RadioGroup>(R.id.RG1).getChildAt(2).performClick()
        assertEquals(2, prefs("options").getInt("decimals", 4))
        assertEquals(2, prefs("options").getInt("separator_mode", 0))

        // Under mode 2 the stored "2,5" is read as 2.5, and the result 2500 is shown with dot
        // grouping and two decimals as 2.500,00.
        prefs("0").edit().putInt("measure_id", 14).putString("le_ou", "mm").putString("vu1iv", "2,5").commit()
        val row = open().requireView().findViewById<LinearLayout>(R.id.LL1).getChildAt(0)
        assertEquals("2.500,00", row.findViewById<View>(R.id.VU2).text(R.id.opv))
        val keyboard = row.rootView.findViewById<MyKeyboard>(R.id.KB1)
        // The keyboard's decimal key now shows a comma.
        assertTrue(all(keyboard).filterIsInstance<Button>().any { it.text == "," })
    }

    @Test
    fun theDarkStyleRestartsIntoADarkTheme() {
        val screen = open(R.id.nav_settings)
        // The second style option stores theme_style 1, finishes the activity and starts
        // MainActivity again. The new activity, with the colour still at its default, uses
        // AppTheme_Dark_Red.
        screen.requireView().findViewById<RadioGroup>(R.id.RG2).getChildAt(1).performClick()
        assertEquals(1, prefs("options").getInt("theme_style", 0))
        assertTrue(screen.requireActivity().isFinishing)
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        val again = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertEquals(R.style.AppTheme_Dark_Red, shadowOf(again).callGetThemeResId())
    }

    /**
     * Returns the IconColour names whose component in the app package is explicitly enabled;
     * components left in their default state do not count.
     */
    private fun enabledIcons(): List<String> {
        val pm = RuntimeEnvironment.getApplication().packageManager
        return Theme.IconColour.values().map { it.name }.filter {
            pm.getComponentEnabledSetting(ComponentName("chemical.applications.units.conversor", "chemical.applications.units.conversor.$it")) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }
    }

    @Test
    fun theIconButtonsLeaveExactlyOneLauncherEnabled() {
        // B3 stores theme_icon 0 and leaves only CRed enabled; B4 then moves the single enabled
        // component to PTRed.
        open(R.id.nav_settings).requireView().findViewById<View>(R.id.B3).performClick()
        assertEquals(0, prefs("options").getInt("theme_icon", 1))
        assertEquals(listOf("CRed"), enabledIcons())
        open(R.id.nav_settings).requireView().findViewById<View>(R.id.B4).performClick()
        assertEquals(listOf("PTRed"), enabledIcons())
    }

    @Test
    fun premiumOnlyOptionsStayPutWithoutPremium() {
        // Without premium the instructions box still checks and saves show_instructions, and the
        // feature_disable toast also shows.
        val screen = open(R.id.nav_settings).requireView()
        val instructions = screen.findViewById<CheckBox>(R.id.CB1)
        instructions.performClick()
        assertTrue(instructions.isChecked)
        assertTrue(prefs("options").getBoolean("show_instructions", false))
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.feature_disable), (ShadowToast.getLatestToast().view as TextView).text.toString())
        val colours = screen.findViewById<TableLayout>(R.id.TL1)
        // The colour buttons are gathered from every row of TL1 and matched by tag.
        val mint = (0 until colours.childCount).flatMap { r -> (colours.getChildAt(r) as TableRow).let { row -> (0 until row.childCount).map { row.getChildAt(it) as RadioButton } } }.first { it.tag == "mint" }
        // Pressing mint leaves it unchecked, and theme_color stays red or unset.
        mint.performClick()
        assertFalse(mint.isChecked)
        assertEquals("red", prefs("options").getString("theme_color", "red"))
    }
}
