/*
 * Supplies string entries to a list dialog. It keeps the platform row layout but sets each row's
 * text size from the given SettingsSpec and widens the row's side padding.
 */
package app.hints

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class ChoiceListAdapter(
  context: Context,
  layoutRes: Int,
  private val settingsSpec: SettingsSpec,
  items: List<String>
) : ArrayAdapter<String>(context, layoutRes, android.R.id.text1, items) {

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val view = super.getView(position, convertView, parent)
    val textView = view.findViewById<TextView>(android.R.id.text1)
    // Rows whose layout has no text1 view are returned without these changes.
    if (textView != null) {
      textView.textSize = settingsSpec.itemTitleSp
      // Converts 24 dp to pixels for the current density, for example 72 px at density 3.0. This
      // runs again for every row that is bound.
      val sidePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, context.resources.displayMetrics).toInt()
      textView.setPadding(sidePadding, textView.paddingTop, sidePadding, textView.paddingBottom)
    }
    return view
  }
}
