// Views of res/layout/activity_blacklist.xml, by id: these stand where the Kotlin Android
// Extensions' synthetic properties stood (no Kotlin 2 compiler has that plug-in).
package kotlinx.android.synthetic.main.activity_blacklist

import android.app.Activity
import android.widget.Button
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import net.soldevel.R

val Activity.backTextView: ImageView get() = findViewById<ImageView>(R.id.backTextView)
val Activity.recyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)
val Activity.addDeleteButton: Button get() = findViewById<Button>(R.id.addDeleteButton)
val Activity.pastObjectsButton: Button get() = findViewById<Button>(R.id.pastObjectsButton)
val Activity.blacklistButton: Button get() = findViewById<Button>(R.id.blacklistButton)
