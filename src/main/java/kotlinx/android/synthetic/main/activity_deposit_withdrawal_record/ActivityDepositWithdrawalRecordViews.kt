// Views of res/layout/activity_deposit_withdrawal_record.xml, by id: these stand where the Kotlin Android
// Extensions' synthetic properties stood (no Kotlin 2 compiler has that plug-in).
package kotlinx.android.synthetic.main.activity_deposit_withdrawal_record

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.soldevel.R

val Activity.backTextView: ImageView get() = findViewById<ImageView>(R.id.backTextView)
val Activity.filter_image_view: ImageView get() = findViewById<ImageView>(R.id.filter_image_view)
val Activity.record_recycler_view: RecyclerView get() = findViewById<RecyclerView>(R.id.record_recycler_view)
val Activity.no_data_list_layout: TextView get() = findViewById<TextView>(R.id.no_data_list_layout)
