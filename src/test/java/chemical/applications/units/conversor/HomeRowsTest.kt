/*
 * Drives the Home screen's list of Conversion rows through Robolectric and checks what each action
 * leaves in shared preferences. Each row keeps its state in a preferences file named by its index,
 * and "settings" holds conversion_count and the data version. Adding or deleting a row renumbers
 * the rows and moves their files, so reopening Home rebuilds the same list. It also covers the
 * landscape split into two columns, the premium gate on row themes, the rating dialog counted in
 * "apprater", and the clearing of data stored before version 47.
 */
package chemical.applications.units.conversor

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeRowsTest {

    /**
     * Seeds two extra rows. The version is set to 47 so the upgrade clearing does not run, row 1
     * gets measure 15, and row 2 gets a temperature measure with °C input and the Cherry theme.
     * conversion_count is the highest row index: with 2, Home shows rows 0, 1 and 2.
     */
    private fun stored(count: Int) {
        prefs("settings").edit().putInt("version", 47).putInt("conversion_count", count).commit()
        prefs("1").edit().putInt("measure_id", 15).commit()
        prefs("2").edit().putInt("measure_id", 22).putString("te_iu", "°C").putInt("theme", R.style.AppTheme_Light_Cherry).commit()
    }

    private fun Conversion.measure() = findViewById<Spinner>(R.id.SP1).selectedItem.toString()
    private fun LinearLayout.rows() = (0 until childCount).map { getChildAt(it) as Conversion }

    @Test
    fun addAndDeleteRenumberTheRowsAndTheirFiles() {
        stored(2)
        var home = open().requireView()
        home.findViewById<View>(R.id.IB1).performClick()
        idle()
        val column = home.findViewById<LinearLayout>(R.id.LL1)
        // The add button gives a fourth row, index 3, and raises the count to 3.
        assertEquals(4, column.childCount)
        assertEquals(3, prefs("settings").getInt("conversion_count", 0))
        // Row 0 keeps its delete button hidden.
        assertEquals(View.GONE, column.rows()[0].findViewById<View>(R.id.delete).visibility)

        // Deleting row 1 shifts rows 2 and 3 down one place. The Temperature row becomes index 1,
        // file "1" takes over file "2"'s °C input and Cherry theme, and file "3" loses its data.
        column.rows()[1].findViewById<View>(R.id.delete).performClick()
        idle()
        assertEquals(listOf(0, 1, 2), column.rows().map { it.index })
        assertEquals("Temperature", column.rows()[1].measure())
        assertEquals(2, prefs("settings").getInt("conversion_count", 0))
        assertEquals("°C", prefs("1").getString("te_iu", ""))
        assertEquals(R.style.AppTheme_Light_Cherry, prefs("1").getInt("theme", 0))
        assertFalse(prefs("3").contains("measure_id"))

        // A freshly opened Home rebuilds the three rows from the renumbered files, theme included.
        home = open().requireView()
        val again = home.findViewById<LinearLayout>(R.id.LL1).rows()
        assertEquals(listOf("Area", "Temperature", "Area"), again.map { it.measure() })
        assertEquals(R.style.AppTheme_Light_Cherry, again[1].themeColor)
    }

    @Test
    @Config(qualifiers = "land")
    fun inLandscapeRowsAlternateBetweenTwoColumns() {
        stored(2)
        val home = open().requireView()
        val first = home.findViewById<LinearLayout>(R.id.LL1)
        val second = home.findViewById<LinearLayout>(R.id.LL2)
        // Even indices fill LL1 and odd ones fill LL2.
        assertEquals(listOf(0, 2), first.rows().map { it.index })
        assertEquals(listOf(1), second.rows().map { it.index })
        // The new row 3 is odd and lands in LL2.
        home.findViewById<View>(R.id.IB1).performClick()
        idle()
        assertEquals(listOf(1, 3), second.rows().map { it.index })
        // Deleting row 1 renumbers row 2 to 1 and row 3 to 2, so each one changes column:
        // Temperature now sits in LL2 and the former row 3 sits in LL1.
        second.rows()[0].findViewById<View>(R.id.delete).performClick()
        idle()
        assertEquals(listOf(0, 2), first.rows().map { it.index })
        assertEquals(listOf(1), second.rows().map { it.index })
        assertEquals("Temperature", second.rows()[0].measure())
    }

    /**
     * Opens Home, taps row 0's theme button, then presses the button tagged with key, gathered
     * from every TableRow of the dialog's TL1 table.
     */
    private fun chooseRowTheme(key: String) {
        val home = open().requireView()
        home.findViewById<LinearLayout>(R.id.LL1).rows()[0].findViewById<View>(R.id.theme).performClick()
        idle()
        val table = ShadowDialog.getLatestDialog().findViewById<TableLayout>(R.id.TL1)
        val buttons = (0 until table.childCount).flatMap { r -> (table.getChildAt(r) as TableRow).let { row -> (0 until row.childCount).map { row.getChildAt(it) } } }
        buttons.first { it.tag == key }.performClick()
        idle()
    }

    @Test
    fun theRowThemeNeedsPremium() {
        // Without is_pro the choice only shows the feature_disable toast and writes no theme to
        // file "0".
        chooseRowTheme("cherry")
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.feature_disable), (ShadowToast.getLatestToast().view as TextView).text.toString())
        assertFalse(prefs("0").contains("theme"))

        // With is_pro set, the same tap saves the Cherry style, and a freshly opened Home applies
        // it to row 0.
        prefs("settings").edit().putBoolean("is_pro", true).commit()
        chooseRowTheme("cherry")
        assertEquals(R.style.AppTheme_Light_Cherry, prefs("0").getInt("theme", 0))
        val row = open().requireView().findViewById<LinearLayout>(R.id.LL1).getChildAt(0) as Conversion
        assertEquals(R.style.AppTheme_Light_Cherry, row.themeColor)
    }

    /**
     * Stores a launch count of 4 so that the next Home resume shows the rate dialog, and fails if
     * it does not.
     */
    private fun rateDialog(): android.app.Dialog {
        prefs("apprater").edit().putLong("launch_count", 4).commit()
        open()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return dialog
    }

    @Test
    fun theRateDialogOpensOnTheFifthResumeAndEachButtonDoesItsPart() {
        // A count of 3 is one short, so this resume shows no dialog.
        prefs("apprater").edit().putLong("launch_count", 3).commit()
        open()
        assertEquals(null, ShadowDialog.getLatestDialog())

        var dialog = rateDialog()
        // Moving the stars saves the rating at once as internal_rate.
        dialog.findViewById<RatingBar>(R.id.RB1).rating = 4f
        assertEquals(4f, prefs("apprater").getFloat("internal_rate", 0f))
        // "Maybe" restarts the launch count at 0 and closes the dialog, and the dialog can still
        // come back later.
        dialog.findViewById<Button>(R.id.maybe).performClick()
        assertEquals(0L, prefs("apprater").getLong("launch_count", -1))
        assertFalse(dialog.isShowing)

        // The next dialog starts from the saved rating of 4.
        dialog = rateDialog()
        assertEquals(4f, dialog.findViewById<RatingBar>(R.id.RB1).rating)
        // OK opens the app's store page by market URI and sets dontshowagain.
        dialog.findViewById<Button>(R.id.ok).performClick()
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=chemical.applications.units.conversor")).toUri(0), store.toUri(0))
        assertTrue(prefs("apprater").getBoolean("dontshowagain", false))

        // With checkActivities(true), Robolectric fails any start that no activity can handle, so
        // the market intent has nowhere to go and OK must still close the dialog.
        prefs("apprater").edit().putBoolean("dontshowagain", false).commit()
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        dialog = rateDialog()
        dialog.findViewById<Button>(R.id.ok).performClick()
        assertFalse("no store app: OK only closes the dialog", dialog.isShowing)

        prefs("apprater").edit().putBoolean("dontshowagain", false).commit()
        dialog = rateDialog()
        // "No" sets dontshowagain. Once the looper runs, FiveStarsDialog.DI must be null, and with
        // the flag set a later resume opens no dialog.
        dialog.findViewById<Button>(R.id.no).performClick()
        assertTrue(prefs("apprater").getBoolean("dontshowagain", false))
        idle()
        assertEquals("the closed dialog is let go", null, FiveStarsDialog.DI)
        ShadowDialog.reset()
        open()
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun dataOlderThanVersion47IsClearedOnTheFirstHomeResume() {
        // Version 46 data with two rows, premium and an options entry: the first resume keeps only
        // row 0, writes version 47, removes is_pro and empties "options".
        prefs("settings").edit().putInt("version", 46).putInt("conversion_count", 2).putBoolean("is_pro", true).commit()
        prefs("options").edit().putInt("result_mode", 1).commit()
        val home = open().requireView()
        assertEquals(1, home.findViewById<LinearLayout>(R.id.LL1).childCount)
        assertEquals(47, prefs("settings").getInt("version", 0))
        assertFalse(prefs("settings").contains("is_pro"))
        assertTrue(prefs("options").all.isEmpty())
    }
}
