/*
 * Shows one tutorial image under a title. Callers build the intent with newIntent, which stores
 * both strings as extras. onCreate sets the title from one extra and passes the other to
 * ImageUtil.getResourceManagerSystem, keeping a progress dialog up until the callback reports
 * success or failure.
 */
package net.soldevel.presenter.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import net.soldevel.BaseActivityKotlin
import net.soldevel.R
import net.soldevel.Utils.ImageUtil
import net.soldevel.presenter.Callback.GenericCallback

class NoviceTeachingImageActivity : BaseActivityKotlin() {

    companion object {
        private const val KEY_TEACHING_NAME = "key_teaching_name"
        private const val KEY_IMAGE_ID = "key_image_id"
        @JvmStatic
        fun newIntent(context: Context, teachingName: String, imageId: String): Intent {
            return Intent(context, NoviceTeachingImageActivity::class.java)
                .putExtra(KEY_TEACHING_NAME, teachingName).putExtra(KEY_IMAGE_ID, imageId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_novice_teaching_image)
        initView()
        setView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.back_image_view).setOnClickListener { finish() }
    }

    private fun setView() {
        // String extras are Serializable, so getSerializableExtra returns them. An absent extra
        // becomes the text "null" through toString.
        findViewById<TextView>(R.id.title_view).text = intent.getSerializableExtra(KEY_TEACHING_NAME).toString()
        downloadNoviceTeachingImage()
    }

    private fun downloadNoviceTeachingImage() {
        showProgressDialog()
        ImageUtil.getResourceManagerSystem(intent.getSerializableExtra(KEY_IMAGE_ID).toString(), object : GenericCallback<Bitmap> {
            override fun onSuccess(response: Bitmap?) {
                // runOnUiThread runs the block on the main thread, at once if already there,
                // before any view or the dialog is touched. A null bitmap clears the image.
                mActivity.runOnUiThread {
                    findViewById<ImageView>(R.id.novice_teaching_image).setImageBitmap(response)
                    dismissProgressDialog()
                }
            }
            override fun onFailure() {
                dismissProgressDialog()
            }
        })
    }
}
