/*
 * Checks the string-array resources that hold each measure's unit labels (prefix_U) and its
 * row-major factor matrix (prefix_F). The arrays are looked up by name through reflection on the
 * generated R class. One test checks that every matrix is n×n, with ones on the diagonal and
 * reciprocal pairs. One spot-checks factors against known definitions, and one compares the tables
 * with the label arrays held in Units.
 */
package chemical.applications.units.conversor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules of the unit and factor tables that every conversion reads. */
@RunWith(RobolectricTestRunner::class)
class FactorsTest {
    private val res = RuntimeEnvironment.getApplication().resources
    private val prefixes = listOf("AR", "CM", "CU", "DN", "DF", "DV", "EN", "EF", "ET", "EP", "FO", "KV", "LE", "MA", "MF",
        "PE", "PO", "PR", "ST", "SV", "TC", "TX", "TI", "VE", "VO", "VF", "SH", "AC")

    /**
     * Finds the nested class named "array" in R and reads the static int field with this name; an
     * unknown name throws instead of returning an empty array.
     */
    private fun array(name: String): Array<String> =
        res.getStringArray(R::class.java.classes.first { it.simpleName == "array" }.getField(name).getInt(null))

    @Test
    fun everyTableIsSquareAndItsFactorsInvertEachOther() {
        for (p in prefixes) {
            val n = array("${p}_U").size
            val f = array("${p}_F").map { it.toDouble() }
            assertEquals(p, n * n, f.size)
            for (a in 0 until n) for (b in 0 until n) {
                // Entry n*a+b converts unit a to unit b, so with n = 3, a = 1 and b = 2 it reads
                // index 5. A NaN off the diagonal marks a pair with no fixed factor and is
                // skipped.
                val ab = f[n * a + b]
                if (a == b) assertEquals(1.0, ab, 0.0)
                else if (!ab.isNaN()) assertEquals("$p $a $b", 1.0, ab * f[n * b + a], 1e-8)
            }
        }
    }

    private fun factor(p: String, from: String, to: String): Double {
        val u = array("${p}_U")
        return array("${p}_F")[u.size * u.indexOf(from) + u.indexOf(to)].toDouble()
    }

    @Test
    fun factorsFollowTheStandardDefinitions() {
        assertEquals(3.280839895, factor("LE", "m", "ft"), 1e-9)
        assertEquals(101325.0, factor("PR", "atm", "Pa"), 1e-6)
        assertEquals(4.184, factor("EN", "cal", "J"), 1e-12)
        assertEquals(745.6998716, factor("PO", "HP", "W"), 1e-6)
        // 2629800 s is 30.4375 days, a twelfth of 365.25 days.
        assertEquals(2629800.0, factor("TI", "mo", "s"), 1e-3)
        // dBm is logarithmic, so its pair with W holds NaN instead of a factor.
        assertTrue(factor("PO", "dBm", "W").isNaN())
    }

    @Test
    fun theUnitsScreenListsTheSameLabelsAsTheTables() {
        val units = Units()
        // The compared set is the table prefixes without CU, plus TE.
        for (p in prefixes - "CU" + "TE") {
            val field = Units::class.java.getDeclaredField("${p}_U").apply { isAccessible = true }
            assertEquals(p, (field.get(units) as Array<*>).toList(), array("${p}_U").toList())
        }
    }
}
