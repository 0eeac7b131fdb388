/*
 * Provides a header view that inflates its layout into itself, takes its title from the first
 * attribute of the TitleSeparator styleable, and shows the logo for the saved theme color,
 * spinning without end.
 */
package chemical.applications.units.conversor

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class Header @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Set only when XML attributes are given, so reading it otherwise throws.
     */
    lateinit var sa: TypedArray
    var root: View? = null
    private var titleView : TextView? = null
    private var logoView : ImageView? = null
    private var title : String? = null
    val GF: GeneralFunctions = GeneralFunctions()

    init {
        // Inicialização do layout a partir do XML
        LayoutInflater.from(context).inflate(R.layout.header, this, true)

        // Index 0 of TitleSeparator is the title. Without attrs, title stays null and the title
        // view stays empty.
        if (attrs != null) {
            sa = context.obtainStyledAttributes(attrs, R.styleable.TitleSeparator, 0, 0)
            title = sa.getString(0)
            sa.recycle()
        }
        titleView = findViewById<TextView?>(R.id.h_TV1)
        logoView = findViewById<ImageView?>(R.id.h_IV1)
        val prefs = context.getSharedPreferences("options", Context.MODE_PRIVATE)
        // Same key and "red" default that the rating dialog uses for its logo.
        val currentColor = prefs.getString("theme_color", "red").toString()
        logoView!!.setImageDrawable(Theme.getLogo(context, currentColor))
        titleView!!.setText(title)
        // The returned animator is dropped, so nothing in this class stops the spin.
        GF.spinView(logoView!!)
    }
}
