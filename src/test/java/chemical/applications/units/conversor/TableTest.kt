/*
 * Checks the unit table screen after seeding the stored settings before the activity starts: every
 * unit row is shown in resource order with its converted value, choosing another input unit
 * recomputes the rows and stores that unit, and the clear button empties the input.
 */
package chemical.applications.units.conversor

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TableTest {

    @Test
    fun oneValueInEveryUnitRecomputedByUnitAndEmptiedByClear() {
        // commit() writes synchronously, so the values are in place before open() creates the
        // activity that reads them.
        prefs("settings").edit().putInt("version", 47).putInt("measure_id", 14).putString("le_iu", "m").putString("vu1iv", "1").commit()
        val table = open(R.id.nav_table).requireView()
        val rows = table.findViewById<LinearLayout>(R.id.LL1)
        // associate keeps insertion order, so the key list follows the row order; a repeated unit
        // label would keep only its last value.
        val shown = (0 until rows.childCount).associate { i -> rows.getChildAt(i).let { it.text(R.id.unit_up) to it.text(R.id.opv) } }
        // Rows must appear exactly in the order of the LE_U string array.
        assertEquals(table.resources.getStringArray(R.array.LE_U).toList(), shown.keys.toList())
        assertEquals("3.2808", shown["ft"])
        // The expected text has a thousands separator and four decimals.
        assertEquals("1,000.0000", shown["mm"])

        table.findViewById<View>(R.id.VU1).findViewById<View>(R.id.unit).performClick()
        pick("ft")
        // After picking the unit, the same input is converted from feet instead of metres.
        assertEquals("0.3048", rows.getChildAt(7).text(R.id.opv))
        assertEquals("ft", prefs("settings").getString("le_iu", ""))

        table.findViewById<View>(R.id.clear).performClick()
        idle()
        assertEquals("", table.findViewById<View>(R.id.VU1).findViewById<EditText>(R.id.ipv).text.toString())
        // A cleared row shows this placeholder character, not an empty string.
        assertEquals("\u223D", rows.getChildAt(7).text(R.id.opv))
    }

    @Test
    fun aUnitChosenForAccelerationIsKept() {
        prefs("settings").edit().putInt("version", 47).putInt("measure_id", 30).commit()
        val table = open(R.id.nav_table).requireView()
        table.findViewById<View>(R.id.VU1).findViewById<View>(R.id.unit).performClick()
        pick("ft/s²")
        assertEquals("ft/s²", prefs("settings").getString("ac_iu", ""))
    }
}
