// Views of res/layout/activity_qr_code_payment.xml, by id: these stand where the Kotlin Android
// Extensions' synthetic properties stood (no Kotlin 2 compiler has that plug-in).
package kotlinx.android.synthetic.main.activity_qr_code_payment

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import net.soldevel.R

val Activity.backTextView: ImageView get() = findViewById<ImageView>(R.id.backTextView)
val Activity.payee_nickname_text: TextView get() = findViewById<TextView>(R.id.payee_nickname_text)
val Activity.copy_payee_nickname_button: ImageView get() = findViewById<ImageView>(R.id.copy_payee_nickname_button)
val Activity.payee_id_text: TextView get() = findViewById<TextView>(R.id.payee_id_text)
val Activity.copy_payee_id_button: ImageView get() = findViewById<ImageView>(R.id.copy_payee_id_button)
val Activity.fee_free_balance_text: TextView get() = findViewById<TextView>(R.id.fee_free_balance_text)
val Activity.day_balance_text: TextView get() = findViewById<TextView>(R.id.day_balance_text)
val Activity.day_count_text: TextView get() = findViewById<TextView>(R.id.day_count_text)
val Activity.out_amount_edit_text: EditText get() = findViewById<EditText>(R.id.out_amount_edit_text)
val Activity.amount_error_text: TextView get() = findViewById<TextView>(R.id.amount_error_text)
val Activity.send_button: TextView get() = findViewById<TextView>(R.id.send_button)
