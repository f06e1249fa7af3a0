/*
 * Gives subclasses a bindView extension that looks a view up by id lazily, on first access.
 */
package net.soldevel

import android.app.Activity
import android.view.View

import kotlin.Lazy

open class BaseActivityKotlin() : BaseActivity() {
    fun <T : View> Activity.bindView(res :Int):Lazy<T>{
        return lazy { findViewById<T>(res) }
    }
}
