// Views of res/layout/activity_coupon_mall.xml, by id: these stand where the Kotlin Android
// Extensions' synthetic properties stood (no Kotlin 2 compiler has that plug-in).
package kotlinx.android.synthetic.main.activity_coupon_mall

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout

import net.soldevel.CustomViews.CustomViewPager
import net.soldevel.R

val Activity.mall_backTextView: ImageView get() = findViewById<ImageView>(R.id.mall_backTextView)
val Activity.mall_action_bar_right_view: TextView get() = findViewById<TextView>(R.id.mall_action_bar_right_view)
val Activity.mall_fragment_wallet_advert: CustomViewPager get() = findViewById<CustomViewPager>(R.id.mall_fragment_wallet_advert)
val Activity.fragment_mall_advert_dot: TabLayout get() = findViewById<TabLayout>(R.id.fragment_mall_advert_dot)
val Activity.mall_category_recycler_view: RecyclerView get() = findViewById<RecyclerView>(R.id.mall_category_recycler_view)
