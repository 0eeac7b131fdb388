package chemical.applications.units.conversor

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.LinearLayout

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * The app's own number keyboard. It types into whatever field the owner hands over through
 * inputConnection, so the system keyboard never has to open.
 */
class MyKeyboard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    var inputConnection: InputConnection? = null
    private val keys = ArrayList<Button>()

    init {
        orientation = VERTICAL
        // "." stands for the decimal key, which types the separator it shows, and "⌫" for delete.
        val separator = decimalSeparator()
        for (row in arrayOf("789⌫", "456-", "123E", "0.")) {
            val line = LinearLayout(context)
            for (key in row) {
                val button = Button(context)
                val label = if (key == '.') separator else key
                button.text = label.toString()
                button.setOnClickListener { type(label) }
                line.addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                keys.add(button)
            }
            addView(line, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        setThemeColor(Theme.getActiveTheme(context))
    }

    /**
     * The separator that ValueAndUnit reads back as the decimal point under the saved
     * "separator_mode": device language, English or German.
     */
    private fun decimalSeparator(): Char {
        val mode = context.getSharedPreferences("options", Context.MODE_PRIVATE).getInt("separator_mode", 0)
        val locale = when (mode) {
            1 -> Locale.ENGLISH
            2 -> Locale.GERMAN
            else -> Locale.getDefault()
        }
        return DecimalFormatSymbols.getInstance(locale).decimalSeparator
    }

    private fun type(key: Char) {
        val ic = inputConnection ?: return
        when (key) {
            '⌫' -> if (TextUtils.isEmpty(ic.getSelectedText(0))) ic.deleteSurroundingText(1, 0) else ic.commitText("", 1)
            else -> ic.commitText(key.toString(), 1)
        }
    }

    /**
     * Paints the keys in the colour of the given style, as the conversion row being edited.
     */
    fun setThemeColor(styleId: Int) {
        val wrapper = ContextThemeWrapper(context, styleId)
        val font = TypedValue()
        wrapper.theme.resolveAttribute(R.attr.lightFont, font, true)
        for (key in keys) {
            key.background = VectorDrawableCompat.create(resources, R.drawable.button_j, wrapper.theme)
            key.setTextColor(font.data)
        }
    }
}
