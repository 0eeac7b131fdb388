/*
 * A LinearLayout that inflates a title row into itself, shows a title read from XML attributes,
 * and lets callers replace that text later.
 */
package chemical.applications.units.conversor

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

class TitleSeparator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr) {
    lateinit var sa: TypedArray
    var title: String? = null
    var TV1: TextView? = null
    init {
        // Inflating with attachToRoot true makes the row this view's child, so findViewById below
        // can find TV1.
        LayoutInflater.from(context).inflate(R.layout.title_section,this,true)
        TV1 = findViewById(R.id.TV1)
        // Views built in code pass no attrs and start with no title text.
        if (attrs!=null) {
            sa = context.obtainStyledAttributes(attrs, R.styleable.TitleSeparator,0,0)
            // Reads the first TitleSeparator styleable attribute; if absent, title stays null and
            // the title shows empty.
            title = sa.getString(0)
            // Recycling frees the TypedArray once the title is read, so sa must not be used
            // afterwards.
            sa.recycle()
            TV1!!.text = title
        }
    }

    /**
     * This changes only the shown text; the title field keeps the value read from XML.
     */
    fun set_Title(title:String){
        TV1!!.text = title
    }
}
