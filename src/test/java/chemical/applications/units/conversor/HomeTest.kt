/*
 * Exercises the conversion in Home's first row. The row helper writes measure_id and string keys
 * into file "0", opens Home and returns that row; each test then reads the result shown in the opv
 * view of VU2. Keys carry a per-measure prefix, such as le_iu and le_ou for the input and output
 * units, while vu1iv holds the typed input value. The cases cover the app keyboard, the unit menu
 * and swap button, temperature formulas, gauge pressure, the switch to scientific form and copying
 * a result, all with four decimals.
 */
package chemical.applications.units.conversor

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /** Row 0 of Home, stored under the file "0" as a Conversion keeps it. */
    private fun row(measure: Int, vararg keys: Pair<String, String>): View {
        val e = prefs("0").edit().putInt("measure_id", measure)
        for ((k, v) in keys) e.putString(k, v)
        e.commit()
        val home = open().requireView()
        return home.findViewById<LinearLayout>(R.id.LL1).getChildAt(0)
    }

    private fun View.output() = findViewById<View>(R.id.VU2).text(R.id.opv)

    @Test
    fun typingWithTheAppKeyboardConverts() {
        val row = row(14, "le_iu" to "m", "le_ou" to "ft")
        // Tapping the input field shows the MyKeyboard view KB1.
        row.findViewById<View>(R.id.VU1).findViewById<EditText>(R.id.ipv).performClick()
        idle()
        val keyboard = row.rootView.findViewById<MyKeyboard>(R.id.KB1)
        assertEquals(View.VISIBLE, keyboard.visibility)
        // Keys are found by their label; under the default separator mode in the test locale the
        // decimal key reads ".". 2.5 m × 3.280839895 = 8.20209974, shown as 8.2021, and the typed
        // text is saved as vu1iv straight away.
        for (k in "2.5") all(keyboard).filterIsInstance<Button>().first { it.text == k.toString() }.performClick()
        assertEquals("8.2021", row.output())
        assertEquals("2.5", prefs("0").getString("vu1iv", ""))
        // The view's context may be wrapped, so the ContextWrapper chain is walked until it
        // reaches the ComponentActivity whose back dispatcher is pressed.
        val activity = generateSequence(row.context) { (it as? android.content.ContextWrapper)?.baseContext }
            .filterIsInstance<androidx.activity.ComponentActivity>().first()
        // While the keyboard shows, Back only hides it and the activity keeps running.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, keyboard.visibility)
        assertEquals(false, activity.isFinishing)
        // a press with the keyboard hidden goes on to the activity; the next one hides it again
        activity.onBackPressedDispatcher.onBackPressed()
        // Reopening the keyboard makes Back hide it again.
        row.findViewById<View>(R.id.VU1).findViewById<EditText>(R.id.ipv).performClick()
        idle()
        assertEquals(View.VISIBLE, keyboard.visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, keyboard.visibility)
    }

    @Test
    fun theUnitsMenuRecomputesAndTheSwitchButtonSwaps() {
        // Choosing "in" for the output gives 2.5 m / 0.0254 = 98.4252 in. The swap button trades
        // the units while 2.5 stays the input, so 2.5 in = 0.0635 m and le_ou is stored as m.
        val row = row(14, "le_iu" to "m", "le_ou" to "m", "vu1iv" to "2.5")
        row.findViewById<View>(R.id.VU2).findViewById<View>(R.id.unit).performClick()
        pick("in")
        assertEquals("98.4252", row.output())
        row.findViewById<View>(R.id.switch_units).performClick()
        idle()
        assertEquals("in", row.findViewById<View>(R.id.VU1).text(R.id.unit_up))
        assertEquals("0.0635", row.output())
        assertEquals("m", prefs("0").getString("le_ou", ""))
    }

    @Test
    fun temperatureUsesItsFormulas() {
        // 100 × 9/5 + 32 = 212.
        assertEquals("212.0000", row(22, "te_iu" to "°C", "te_ou" to "°F", "vu1iv" to "100").output())
    }

    @Test
    fun aGaugeInputAddsOneAtmosphere() {
        // 1 atm is 101.325 kPa. Picking the second option of the unit dialog's pressure group
        // marks the input as gauge (atm-g), which adds one atmosphere: 2 atm = 202.6500 kPa.
        val row = row(19, "pr_iu" to "atm", "pr_ou" to "kPa", "vu1iv" to "1")
        assertEquals("101.3250", row.output())
        row.findViewById<View>(R.id.VU1).findViewById<View>(R.id.unit).performClick()
        val pressure = ShadowDialog.getLatestDialog().findViewById<RadioGroup>(R.id.pressure)
        assertEquals(View.VISIBLE, pressure.visibility)
        pressure.getChildAt(1).performClick()
        idle()
        assertEquals("202.6500", row.output())
        assertEquals("atm-g", row.findViewById<View>(R.id.VU1).text(R.id.unit_up))
    }

    @Test
    fun tinyAndHugeResultsTakeTheScientificForm() {
        // Rows 1 and 2 are written here, since row seeds only file "0". 0.5 m² = 5.3820 ft² stays
        // plain, while 1 mm² = 1E-12 km² and 2.5 m² = 2.5E6 mm² switch to scientific form with
        // four decimals on the mantissa.
        prefs("settings").edit().putInt("version", 47).putInt("conversion_count", 2).commit()
        prefs("1").edit().putString("ar_iu", "mm²").putString("ar_ou", "km²").putString("vu1iv", "1").commit()
        prefs("2").edit().putString("ar_iu", "m²").putString("ar_ou", "mm²").putString("vu1iv", "2.5").commit()
        val rows = row(0, "ar_iu" to "m²", "ar_ou" to "ft²", "vu1iv" to "0.5").parent as LinearLayout
        val shown = (0..2).map { rows.getChildAt(it).output() }
        assertEquals(listOf("5.3820", "1.0000E-12", "2.5000E6"), shown)
    }

    @Test
    fun aLongPressCopiesTheChosenFormat() {
        val row = row(14, "le_iu" to "m", "le_ou" to "ft", "vu1iv" to "2.5")
        // A long press on the result opens a copy-format menu, and the third entry of R.array.copy
        // puts the value with its unit on the clipboard.
        row.findViewById<View>(R.id.VU2).findViewById<View>(R.id.opv).performLongClick()
        pick(RuntimeEnvironment.getApplication().resources.getStringArray(R.array.copy)[2])
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("8.2021 ft", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
