/*
 * Wraps an inflated CheckBox and forwards its events to at most one registered MyListener. A click
 * reports the checked state, and a long click calls onLongClick. setCB sets the label and state
 * from code and keeps the label in property.
 */
package chemical.applications.units.conversor

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.LinearLayout

class Checkbox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    private var listenerCheckbox: MyListener? = null

    var CB: CheckBox? = null
    var property: String = ""

    init {
        LayoutInflater.from(context).inflate(R.layout.checkbox, this, true)
        CB = findViewById(R.id.CB)

        CB!!.setOnClickListener {
            // With no listener set, the safe call turns this into a no-op. The CheckBox has
            // already toggled when the click listener runs, so isChecked is the new state.
            listenerCheckbox?.onCheckedUpdated(CB!!.isChecked)
        }

        CB!!.setOnLongClickListener {
            listenerCheckbox?.onLongClick()
            // Returning true consumes the long press, so it does not also count as a click.
            true
        }
    }

    fun setCB(title: String, checked: Boolean) {
        property = title
        CB!!.text = title
        // Setting isChecked from code does not go through the click listener, so setCB never
        // notifies the listener.
        CB!!.isChecked = checked
    }

    fun setCustomObjectListener(listener: MyListener?) {
        listenerCheckbox = listener
    }

    private fun MyCustomObjectListener() {
        listenerCheckbox = null
    }

    interface MyListener {
        fun onCheckedUpdated(value: Boolean)
        fun onLongClick()
    }
}
