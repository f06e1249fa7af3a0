// Views of res/layout/fragment_deposits_withdrawals.xml, by id: these stand where the Kotlin Android
// Extensions' synthetic properties stood (no Kotlin 2 compiler has that plug-in).
package kotlinx.android.synthetic.main.fragment_deposits_withdrawals

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.soldevel.R

val Fragment.cash_total_text_view: TextView get() = requireView().findViewById<TextView>(R.id.cash_total_text_view)
val Fragment.balance_total_text_view: TextView get() = requireView().findViewById<TextView>(R.id.balance_total_text_view)
val Fragment.balance_rate_text_view: TextView get() = requireView().findViewById<TextView>(R.id.balance_rate_text_view)
val Fragment.action: LinearLayout get() = requireView().findViewById<LinearLayout>(R.id.action)
val Fragment.action_text_view: TextView get() = requireView().findViewById<TextView>(R.id.action_text_view)
val Fragment.number_edit_text: EditText get() = requireView().findViewById<EditText>(R.id.number_edit_text)
val Fragment.custom_amount_range_error_text_view: TextView get() = requireView().findViewById<TextView>(R.id.custom_amount_range_error_text_view)
val Fragment.transaction_password_edit_text: EditText get() = requireView().findViewById<EditText>(R.id.transaction_password_edit_text)
val Fragment.transaction_password_mask_image_view: ImageView get() = requireView().findViewById<ImageView>(R.id.transaction_password_mask_image_view)
val Fragment.biometric_image_view: TextView get() = requireView().findViewById<TextView>(R.id.biometric_image_view)
val Fragment.send_button: Button get() = requireView().findViewById<Button>(R.id.send_button)
