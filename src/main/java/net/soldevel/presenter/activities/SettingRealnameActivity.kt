/*
 * Runs the real-name verification screen. The user enters a name, ID number, birthday and
 * password, picks ID card photos from the gallery, and proves identity either with a photo of
 * themselves holding the ID card or with a face scan from the living-detection library. onCreate
 * resets the birthday lists, wires the views, sets their first state and asks the server for
 * member info; if verification is already under review or approved, a dialog closes the screen. On
 * submit, each photo uploads only after the previous upload succeeds, and the verification request
 * goes out after the last one, using the stored file IDs. The face-scan path gets a token from the
 * server, runs the scan and keeps the returned token and data; repeated scan failures or some
 * server errors lock the user into the ID-card path.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.valmeza.livingdetection.EsLivingDetectionManager
import com.valmeza.livingdetection.bean.EsCryptKeyType
import com.valmeza.livingdetection.bean.EsLDTInitConfig
import com.valmeza.livingdetection.bean.EsLivingDetectResult
import com.valmeza.livingdetection.biz.EsLivingDetectCallback
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode

import java.io.Serializable
import java.text.DecimalFormat
import java.util.regex.Pattern

import net.soldevel.BaseActivityKotlin
import net.soldevel.R
import net.soldevel.Dialog.SelectDialog
import net.soldevel.Type.APItype
import net.soldevel.Type.FileUploadType
import net.soldevel.Utils.CheckUtil
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.ErrorCodeUtil
import net.soldevel.Utils.FileUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.ImageUtil
import net.soldevel.Utils.Logger
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.RequestCodeUtil
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.UploadImageUtil
import net.soldevel.Utils.UserUtil
import net.soldevel.Utils.manager.BirthdayManager
import net.soldevel.Utils.manager.PasswordMaskManager
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.DateList
import net.soldevel.presenter.entities.RealNameAuthentication

class SettingRealnameActivity : BaseActivityKotlin() {
    /**
     * Says which photo slot a gallery pick fills in pickedImage and which file ID field an upload
     * result is written to. NONE means no picker was opened yet, and both of those methods then do
     * nothing.
     */
    internal enum class PhotoType {
        FRONT, REVERSE, HOLDING, NONE
    }

    /**
     * Set by the year, month and day click handlers just before the shared select dialog opens. It
     * chooses both the list shown and the field the chosen item is written to.
     */
    internal enum class BirthdayType {
        NONE, YEAR, MONTH, DAY
    }

    /**
     * HOLDING_ID_CARD requires a third photo of the user holding the card. LIVING_DETECT replaces
     * that photo with the face-scan data and token from the living-detection library.
     */
    enum class VerifyType {
        HOLDING_ID_CARD, LIVING_DETECT
    }

    /**
     * Counts failed face scans for this screen instance and is never reset here.
     * checkLivingDetectUpperLimit lets failures one to three be retried and locks the face option
     * from the fourth.
     */
    internal var livingDetectFailCount: Int = 0
    private var mSelectedFrontPhotoImageBitmap: Bitmap? = null
    internal var mSelectedHoldingPhotoImageBitmap: Bitmap? = null
    internal var mSelectedReversePhotoImageBitmap: Bitmap? = null
    /**
     * File IDs start empty and are filled only by the success callbacks in uploadRealNameImage.
     * realNameAuthentication reads them after the upload chain in callApi has finished.
     */
    private var mFrontPhotoFileID: String? = ""
    private var mReversePhotoFileID: String? = ""
    private var mHoldingPhotoFileID: String? = ""
    private var photoType: PhotoType = PhotoType.NONE
    private var birthdayType: BirthdayType = BirthdayType.NONE
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. pickedImage compares each picked file's size against
     * this value before it decodes the file.
     */
    private val PHOTO_MAX_SIZE_LIMIT = 10 * 1024 * 1024L  // 上傳圖片大小限制 10M
    private val birthdayManager = BirthdayManager()
    private var passwordMaskManager = PasswordMaskManager()

    /**
     * Replaced in initMember after the static Init call, so verifyInit and startLivingDetect use
     * an instance created after initialisation.
     */
    private var manager = EsLivingDetectionManager(this)
    /**
     * Filled from a successful scan result. The token is sent with the verification request only
     * in LIVING_DETECT mode, and the data both passes validation and takes the holding-photo file
     * ID slot.
     */
    internal var esLivingDetectToken: String = ""
    internal var esLivingDetectData: String = ""
    internal var verifyType: VerifyType = VerifyType.HOLDING_ID_CARD

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_realname)

        // initMember runs before initView, so the birthday lists and the detection manager exist
        // before any click handler can reach them. setView then sets the first visibility and
        // selection state over the wired views.
        initMember()
        initView()
        setView()
        callMemberInfo()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick returns here without a change, so photoType and any bitmap chosen
        // earlier stay as they were.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // Request code PICK_IMAGE is shared by all three image pickers. Which slot the picked image
        // fills depends on photoType, which the tapped view sets just before the picker opens.
        if (requestCode == RequestCodeUtil.PICK_IMAGE) {
            val fileUri = data?.data
            if (fileUri != null) {
                pickedImage(fileUri, data)
            }
        }
    }

    /**
     * Resets the highlighted entry of each birthday list to index 0 each time the screen is
     * created, so a selection left by an earlier visit does not carry over.
     */
    private fun initMember() {
        SelectDialog.setSelectedItem(birthdayManager.getYearArray(), 0)
        SelectDialog.setSelectedItem(birthdayManager.getMonthArray(), 0)
        SelectDialog.setSelectedItem(birthdayManager.getDayArray(), 0)

        EsLivingDetectionManager.Init()
        manager = EsLivingDetectionManager(this)
    }

    /**
     * Styles the scan screen shown by the living-detection library. It runs from initView, before
     * any scan can start.
     */
    private fun setLivingDetectInitView() {
        EsLivingDetectionManager.LivingViewStyleInstance()
            .setBackGroundColor("#ffffff")
            .setTextColor("#ff000000")
            .setVisitedStepFillDotColor("#ff9700")
            .setVisitedStepBorderDotColor("#ff9700")
            .setExitIcon(R.drawable.all_btn_back_0)
            .setProgressStaGradient("#FFC061")
            .setProgressEndGradient("#ff9700")
            .setProgressColor("#00000000")
    }

    private fun initView() {

        birthdayManager.setUI(
            findViewById(R.id.year),
            findViewById(R.id.month),
            findViewById(R.id.day)
        )

        setLivingDetectInitView()

        // setErrorMeg runs before the check so that every field's message is refreshed, even
        // though isValidInputValue stops at the first failing test.
        findViewById<Button>(R.id.send_button).setOnClickListener {
            setErrorMeg()
            if (isValidInputValue()) {
                val button = findViewById<Button>(R.id.send_button)
                // Disabled to block a second submission while the uploads run. It is enabled again
                // when an upload fails, the server rejects the request or the completion dialog
                // closes.
                button.isEnabled = false
                callApi()
            }
        }

        findViewById<ImageView>(R.id.backTextView).setOnClickListener {
            finish()
        }

        // The focus listeners on name, ID number and password only swap the underline drawable
        // under each field between its active and idle look.
        findViewById<EditText>(R.id.realname).setOnFocusChangeListener { v, gainFocus ->
            if (!gainFocus) {
                val layout = findViewById<LinearLayout>(R.id.realname_under_line)
                layout.background = ContextCompat.getDrawable(this, R.drawable.edittext_bottom_line)
            } else {
                val layout = findViewById<LinearLayout>(R.id.realname_under_line)
                layout.background = ContextCompat.getDrawable(this, R.drawable.edittext_bottom_line_active)
            }
        }

        findViewById<EditText>(R.id.id_number).setOnFocusChangeListener { v, gainFocus ->
            if (!gainFocus) {
                val layout = findViewById<LinearLayout>(R.id.id_number_under_line)
                layout.background = ContextCompat.getDrawable(this, R.drawable.edittext_bottom_line)
            } else {
                val layout = findViewById<LinearLayout>(R.id.id_number_under_line)
                layout.background = ContextCompat.getDrawable(this, R.drawable.edittext_bottom_line_active)
            }
        }

        // The date fields do not open the soft keyboard (see setView). They are filled only
        // through the select dialog these handlers open.
        findViewById<EditText>(R.id.year).setOnClickListener { yearOnClick() }
        findViewById<EditText>(R.id.month).setOnClickListener { monthOnClick() }
        findViewById<EditText>(R.id.day).setOnClickListener { dayOnClick() }

        findViewById<EditText>(R.id.passwd).setOnFocusChangeListener { v, gainFocus ->
            if (!gainFocus) {
                val layout = findViewById<LinearLayout>(R.id.passwd_under_line)
                layout.background = ContextCompat.getDrawable(this, R.drawable.edittext_bottom_line)
            } else {
                val layout = findViewById<LinearLayout>(R.id.passwd_under_line)
                layout.background = ContextCompat.getDrawable(this, R.drawable.edittext_bottom_line_active)
            }
        }

        // Each watcher strips disallowed characters as the user types. For the name, only ASCII
        // letters, the listed CJK ideograph ranges and the listed dot-like separator characters
        // remain.
        findViewById<EditText>(R.id.realname).addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                limitInput(findViewById<EditText>(R.id.realname), "[^a-zA-Z\\u3400-\\u4db5\\u4e00-\\u9fd5\\u00b7\\uff0e\\u002e\\u2022\\u2027\\u30fb]")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })
        findViewById<EditText>(R.id.id_number).addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                limitInput(findViewById<EditText>(R.id.id_number), "[^a-zA-Z0-9]")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })
        findViewById<EditText>(R.id.year).addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                limitInput(findViewById<EditText>(R.id.year), "[^0-9]")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })
        findViewById<EditText>(R.id.month).addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                limitInput(findViewById<EditText>(R.id.month), "[^0-9]")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })
        findViewById<EditText>(R.id.day).addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                limitInput(findViewById<EditText>(R.id.day), "[^0-9]")
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })

        // photoType must be set before the picker opens, because onActivityResult uses it to
        // decide which slot the returned image fills.
        findViewById<ImageView>(R.id.front_idcard_image_view).setOnClickListener {
            photoType = PhotoType.FRONT
            startActivityForResult(ImageUtil.getPickFromGalleryIntent(), RequestCodeUtil.PICK_IMAGE)
        }

        findViewById<ImageView>(R.id.reverse_idcard_image_view).setOnClickListener {
            photoType = PhotoType.REVERSE
            startActivityForResult(ImageUtil.getPickFromGalleryIntent(), RequestCodeUtil.PICK_IMAGE)
        }
        findViewById<ImageView>(R.id.holding_idcard_image_view).setOnClickListener {
            photoType = PhotoType.HOLDING
            startActivityForResult(ImageUtil.getPickFromGalleryIntent(), RequestCodeUtil.PICK_IMAGE)
        }

        // The mask manager gets the password field and its eye icon, and the icon's click listener
        // comes from the same manager, so both act on one shared state.
        passwordMaskManager.setUi(findViewById<EditText>(R.id.passwd), findViewById<ImageView>(R.id.transaction_password_mask_image_view))
        findViewById<ImageView>(R.id.transaction_password_mask_image_view).setOnClickListener(passwordMaskManager.createOnClickListener())

        findViewById<Button>(R.id.live_authentication_button).setOnClickListener { liveAuthenticationOnClick() }

        // Each radio handler unchecks the other option itself and switches verifyType, so only the
        // tapped option stays checked.
        findViewById<RadioButton>(R.id.id_card).setOnClickListener { setHoldingIDCardView() }
        findViewById<RadioButton>(R.id.face_identify).setOnClickListener { setLivingDetectView() }
    }

    /**
     * Shows the holding-photo section and hides the scan button and the empty-scan message.
     * Afterwards, validation and getHoldingPhotoFileID use the uploaded holding photo.
     */
    private fun setHoldingIDCardView() {
        findViewById<Button>(R.id.live_authentication_button).visibility = View.GONE
        findViewById<LinearLayout>(R.id.holding_idcard_body_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.remark_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.face_identify_remark_text).visibility = View.GONE
        findViewById<RadioButton>(R.id.face_identify).isChecked = false
        findViewById<TextView>(R.id.empty_livingDetectData_error_msg).visibility = View.GONE
        verifyType = VerifyType.HOLDING_ID_CARD
    }

    /**
     * Hides the holding-photo section and its error and shows the scan button. The holding bitmap,
     * if one was picked, is kept but is no longer uploaded or validated.
     */
    private fun setLivingDetectView() {
        findViewById<Button>(R.id.live_authentication_button).visibility = View.VISIBLE
        findViewById<TextView>(R.id.remark_text).visibility = View.GONE
        findViewById<LinearLayout>(R.id.holding_idcard_body_layout).visibility = View.GONE
        findViewById<TextView>(R.id.face_identify_remark_text).visibility = View.VISIBLE
        findViewById<RadioButton>(R.id.id_card).isChecked = false
        findViewById<TextView>(R.id.holding_idcard_error_msg).visibility = View.INVISIBLE
        verifyType = VerifyType.LIVING_DETECT
    }

    private fun yearOnClick() {
        birthdayType = BirthdayType.YEAR
        showBirthdaySelectDialog()
    }

    private fun monthOnClick() {
        birthdayType = BirthdayType.MONTH
        showBirthdaySelectDialog()
    }

    private fun dayOnClick() {
        birthdayType = BirthdayType.DAY
        showBirthdaySelectDialog()
    }

    /**
     * The listener writes the chosen title into the field given by birthdayType. Picking a year
     * clears month and day, and picking a month clears day and refreshes the day list through
     * setDayArray, so an earlier day cannot stay paired with a new month.
     */
    private fun showBirthdaySelectDialog() {

        SelectDialog.show(
            SelectDialog.Builder<BirthdayDateDialogItem>(mActivity)
                .setTitleRes(R.string.select_date_of_birth)
                .setItems(getBirthdaySelectDialogItem())
                .setOnClickListener(object : SelectDialog.OnClickListener<BirthdayDateDialogItem> {
                    override fun onClick(item: BirthdayDateDialogItem) {
                        when (birthdayType) {
                            BirthdayType.YEAR -> {
                                findViewById<EditText>(R.id.year).setText(item.getSelectDialogItemTitle())
                                findViewById<EditText>(R.id.month).setText("")
                                findViewById<EditText>(R.id.day).setText("")
                                SelectDialog.setSelectedItem(birthdayManager.getMonthArray(), 0)
                                SelectDialog.setSelectedItem(birthdayManager.getDayArray(), 0)
                            }
                            BirthdayType.MONTH -> {
                                findViewById<EditText>(R.id.month).setText(item.getSelectDialogItemTitle())
                                findViewById<EditText>(R.id.day).setText("")
                                birthdayManager.setDayArray()
                                SelectDialog.setSelectedItem(birthdayManager.getDayArray(), 0)
                            }
                            BirthdayType.DAY -> {
                                findViewById<EditText>(R.id.day).setText(item.getSelectDialogItemTitle())
                            }
                            else -> {
                            }
                        }
                    }
                })
        )
    }

    /**
     * NONE falls back to the year list, because the dialog always needs items to show.
     */
    private fun getBirthdaySelectDialogItem(): List<BirthdayDateDialogItem> {
        when (birthdayType) {
            BirthdayType.YEAR -> return birthdayManager.getYearArray()

            BirthdayType.MONTH -> return birthdayManager.getMonthArray()

            BirthdayType.DAY -> return birthdayManager.getDayArray()

            else -> return birthdayManager.getYearArray()
        }
    }

    /**
     * Sets the first state of the screen. Most error labels use INVISIBLE, which keeps their
     * layout space, while the empty-scan message uses GONE. If a first receive-type user name
     * exists, the name is prefilled and locked. The face option appears only when living detection
     * is enabled globally.
     */
    private fun setView() {
        findViewById<TextView>(R.id.realname_error_msg).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.id_number_error_msg).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.front_idcard_error_msg).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.reverse_idcard_error_msg).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.holding_idcard_error_msg).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.empty_livingDetectData_error_msg).visibility = View.GONE
        findViewById<TextView>(R.id.passwd_error_msg).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.birthday_error_msg).text = ""
        findViewById<EditText>(R.id.year).showSoftInputOnFocus = false
        findViewById<EditText>(R.id.month).showSoftInputOnFocus = false
        findViewById<EditText>(R.id.day).showSoftInputOnFocus = false
        findViewById<EditText>(R.id.realname).isEnabled = !CheckUtil.hasFirstReceiveTypeUserName()
        findViewById<EditText>(R.id.realname).setText(if (CheckUtil.hasFirstReceiveTypeUserName()) UserUtil.getFirstReceiveTypeUserName() else "")
        findViewById<RadioButton>(R.id.id_card).isChecked = true
        findViewById<TextView>(R.id.face_identify_success).visibility = View.GONE
        findViewById<TextView>(R.id.face_identify_remark_text).visibility = View.GONE
        findViewById<RadioButton>(R.id.face_identify).visibility = if (GlobalVars.isLivingDetectionEnable()) View.VISIBLE else View.GONE
    }

    /**
     * Shows or hides every error label by running each check in turn. The birthday label is driven
     * by its text rather than its visibility: blank fields come first, and the adult check runs
     * only when all three date fields are filled.
     */
    private fun setErrorMeg() {
        findViewById<TextView>(R.id.realname_error_msg).visibility = if (isValidRealName()) View.INVISIBLE else View.VISIBLE
        findViewById<TextView>(R.id.id_number_error_msg).visibility = if (isValidIdNumber()) View.INVISIBLE else View.VISIBLE
        findViewById<TextView>(R.id.front_idcard_error_msg).visibility = if (isValidFrontPhotoImageBitmap()) View.INVISIBLE else View.VISIBLE
        findViewById<TextView>(R.id.reverse_idcard_error_msg).visibility = if (isValidReversePhotoImageBitmap()) View.INVISIBLE else View.VISIBLE
        // In LIVING_DETECT mode the holding-photo error always stays hidden, and the empty-scan
        // message below shows instead when no scan data has been stored.
        findViewById<TextView>(R.id.holding_idcard_error_msg).visibility = if (verifyType == VerifyType.LIVING_DETECT || isValidHoldingPhotoImageBitmap()) View.INVISIBLE else View.VISIBLE
        findViewById<TextView>(R.id.empty_livingDetectData_error_msg).visibility = if (verifyType == VerifyType.HOLDING_ID_CARD || isValidHoldingPhotoImageBitmap()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.passwd_error_msg).visibility = if (isValidPasswd()) View.INVISIBLE else View.VISIBLE
        findViewById<TextView>(R.id.birthday_error_msg).text = ResourceUtil.getString(
            if (!isValidBirthday()) R.string.field_not_blank else if (!birthdayManager.isValidAdult()) R.string.under_eighteen else -1
        )
    }

    /**
     * Uploads run in a fixed order of front, reverse and then holding, each started from the
     * previous upload's success callback. Every file ID is therefore stored before
     * realNameAuthentication reads them. In LIVING_DETECT mode the holding upload is skipped.
     */
    private fun callApi() {
        showProgressDialog()
        uploadRealNameImage(PhotoType.FRONT, mSelectedFrontPhotoImageBitmap) {
            uploadRealNameImage(PhotoType.REVERSE, mSelectedReversePhotoImageBitmap) {
                if (verifyType == VerifyType.HOLDING_ID_CARD) {
                    uploadRealNameImage(PhotoType.HOLDING, mSelectedHoldingPhotoImageBitmap) {
                        realNameAuthentication()
                    }
                } else {
                    realNameAuthentication()
                }
            }
        }
    }

    /**
     * Sends the form values together with the stored file IDs. On success, the completion dialog
     * closes the screen. On any server rejection the send button is enabled again. For E10129 and
     * E10130 the face option is locked once the error dialog closes.
     */
    internal fun realNameAuthentication() {
        PostAPI.getInstance().realNameAuthentication(
            getPasswd(),
            getRealName(),
            getIdNumber(),
            getBirthday(),
            getFrontPhotoFileID(),
            getReversePhotoFileID(),
            getHoldingPhotoFileID(),
            getLivingDetectToken(),
            object : ApiCallback(mActivity, APItype.realNameAuthentication) {
                public override fun onValidResponse(`object`: Any?) {
                    showSettingCompletedDialog()
                }

                override fun showInvalidResponseDialog(errorCode: String?, errorMessage: String?, invalidResponse: Any?) {
                    val button = findViewById<Button>(R.id.send_button)
                    button.isEnabled = true
                    if (ErrorCodeUtil.ErrorCodeInfo.E10129.equals(errorCode) || ErrorCodeUtil.ErrorCodeInfo.E10130.equals(errorCode)) {
                        DialogUtil.showErrorCode(getActivity(), errorCode, ResourceUtil.getString(R.string.failed_to_upload_scanned_face_please_use_other_methods_to_verify)) { dialog, which -> setLivingDetectInitFailView() }
                    } else {
                        super.showInvalidResponseDialog(errorCode, errorMessage, invalidResponse)
                    }
                }
            })
    }

    /**
     * An ID-card submission sends an empty token, even if a face scan finished earlier and left a
     * token stored.
     */
    private fun getLivingDetectToken(): String {
        return if (verifyType == VerifyType.LIVING_DETECT) esLivingDetectToken else ""
    }

    /**
     * Runs on every open. UserUtil stores the fresh member info before the status check reads
     * GlobalVars, so a status of Review or Approved blocks the form through a dialog that finishes
     * the activity.
     */
    private fun callMemberInfo() {
        showProgressDialog()
        PostAPI.getInstance().memberInfo(object : ApiCallback(mActivity, APItype.memberInfo) {
            public override fun onValidResponse(`object`: Any) {
                UserUtil.memberInfoValidResponse(`object`)
                if (GlobalVars.getRealNameStatus() == "Review" || GlobalVars.getRealNameStatus() == "Approved") {
                    showRealNameBlockDialog()
                }
            }
        })
    }

    /**
     * Uploads one bitmap and, on success, stores its file ID in the field chosen by photoType
     * before it calls onValidResponse, which starts the next step of the chain. The second lambda
     * only enables the send button again. A null bitmap starts no upload and calls no callback.
     */
    internal fun uploadRealNameImage(photoType: PhotoType, photoBitmap: Bitmap?, onValidResponse: () -> Unit) {
        if (photoBitmap != null) {
            UploadImageUtil.upload(
                mActivity,
                photoBitmap,
                "",
                FileUploadType.RealName,
                { fileUpload ->
                    when (photoType) {
                        PhotoType.FRONT -> {
                            mFrontPhotoFileID = fileUpload.fileId
                        }
                        PhotoType.REVERSE -> {
                            mReversePhotoFileID = fileUpload.fileId
                        }
                        PhotoType.HOLDING -> {
                            mHoldingPhotoFileID = fileUpload.fileId
                        }
                        else -> {
                        }
                    }

                    onValidResponse()
                },
                {
                    findViewById<Button>(R.id.send_button).isEnabled = true
                }
            )

        }
    }

    /**
     * The static flags and the config are set before verifyInit. A successful init passes
     * result.data to the server to obtain a scan token.
     */
    private fun liveAuthenticationOnClick() {
        EsLivingDetectionManager.s_isOpenVideoRecorder = true
        EsLivingDetectionManager.s_isAutoUploadVerifyMsg = true
        val config = EsLDTInitConfig(236)
        config.navigate = true

        config.setKeyType(EsCryptKeyType.DEFAULT)
        manager.verifyInit(config)

        val result = manager.verifyInit(config)
        // Any other result code is only logged, so the screen stays as it was and the user can tap
        // the scan button again.
        if (EsLivingDetectErrorCode.ELD_SUCCESS == result.code) {
            liveAuthenticationInit(result.data)
        } else {
            Logger.debug(result.msg)
        }
    }

    /**
     * performClick runs the id_card click listener, which switches the whole view to the
     * holding-photo path. The face option is then made unclickable and given the alternate
     * drawable, so it cannot be selected again.
     */
    internal fun setLivingDetectInitFailView() {
        findViewById<RadioButton>(R.id.id_card).performClick()
        findViewById<RadioButton>(R.id.face_identify).isClickable = false
        findViewById<RadioButton>(R.id.face_identify).buttonDrawable = ResourceUtil.getDrawable(R.drawable.btn_select_round_2)
    }

    /**
     * The server answers with a RealNameAuthentication whose mToken starts the scan. An empty
     * token starts nothing. Errors E10127 and E10128 lock the face option once their dialog
     * closes.
     */
    private fun liveAuthenticationInit(initMsg: String) {
        showProgressDialog()
        PostAPI.getInstance().liveAuthentication(
            initMsg,
            object : ApiCallback(mActivity, APItype.liveAuthentication) {
                override fun onValidResponse(`object`: Any?) {
                    val realNameAuthentication = `object` as RealNameAuthentication
                    if (realNameAuthentication.mToken.isNotEmpty()) {
                        startLivingDetect(realNameAuthentication.mToken)
                    }
                }

                override fun showInvalidResponseDialog(errorCode: String?, errorMessage: String?, invalidResponse: Any?) {
                    if (ErrorCodeUtil.ErrorCodeInfo.E10127.equals(errorCode) || ErrorCodeUtil.ErrorCodeInfo.E10128.equals(errorCode)) {
                        DialogUtil.showErrorCode(getActivity(), errorCode, ResourceUtil.getString(R.string.scan_face_unknown_error)) { dialog, which ->
                            setLivingDetectInitFailView()
                        }
                    } else {
                        super.showInvalidResponseDialog(errorCode, errorMessage, invalidResponse)
                    }
                }
            })
    }

    /**
     * UI changes from onFinish go through runOnUiThread, so they run on the main thread whichever
     * thread delivers the callback. The token and data fields are written directly. Any recorded
     * video file is deleted or marked for deletion, whatever the result.
     */
    internal fun startLivingDetect(token: String) {
        manager.startLivingDetect(token, object : EsLivingDetectCallback {
            override fun onFinish(result: EsLivingDetectResult) {
                val video = result.video
                if (video != null) {
                    Logger.debug("活体检测结束" + video.absolutePath)
                    video.deleteOnExit()
                }
                if (result.code == EsLivingDetectErrorCode.ELD_SUCCESS) {
                    mActivity.runOnUiThread { setLivingDetectSuccessView() }

                    //成功返回token请使用token调接口
                    esLivingDetectToken = result.token
                    esLivingDetectData = result.data
                    if (result.video != null) {
                        result.video.delete()
                    }
                } else {
                    // Each failed scan adds one. For example, the third failure shows the retry
                    // message, and the fourth switches the form to the ID-card path.
                    livingDetectFailCount++

                    mActivity.runOnUiThread { checkLivingDetectUpperLimit(livingDetectFailCount) }

                    Logger.debug(result.msg)
                }
            }
        })
    }

    /**
     * Both radio buttons are locked, so verifyType stays LIVING_DETECT and the stored scan data
     * cannot be dropped by switching back to the ID-card path.
     */
    internal fun setLivingDetectSuccessView() {
        findViewById<Button>(R.id.live_authentication_button).visibility = View.GONE
        findViewById<TextView>(R.id.face_identify_success).visibility = View.VISIBLE
        findViewById<RadioButton>(R.id.id_card).isClickable = false
        findViewById<RadioButton>(R.id.face_identify).isClickable = false
        findViewById<RadioButton>(R.id.face_identify).setButtonDrawable(ResourceUtil.getDrawable(R.drawable.btn_select_round_2))
    }

    /**
     * With count values 1, 2 and 3 the user may retry. At 4 or more, the form moves to the ID-card
     * path and the face option is disabled, like setLivingDetectInitFailView, but with a different
     * message.
     */
    internal fun checkLivingDetectUpperLimit(count: Int) {
        if (count < 4) {
            DialogUtil.showErrorMessage(mActivity, ResourceUtil.getString(R.string.scanned_face_upload_failed_please_try_again))
        } else {
            DialogUtil.showErrorMessage(mActivity, ResourceUtil.getString(R.string.failed_to_upload_scanned_face_please_use_other_methods_to_verify))
            findViewById<RadioButton>(R.id.id_card).performClick()
            findViewById<RadioButton>(R.id.face_identify).isClickable = false
            findViewById<RadioButton>(R.id.face_identify).setButtonDrawable(ResourceUtil.getDrawable(R.drawable.btn_select_round_2))
        }
    }

    /**
     * The adult check comes last because birthdayManager can judge age only after all three date
     * fields are filled. The holding check here also covers the face-scan data in LIVING_DETECT
     * mode.
     */
    private fun isValidInputValue(): Boolean {
        return isValidRealName()
                && isValidIdNumber()
                && isValidBirthday()
                && isValidPasswd()
                && isValidFrontPhotoImageBitmap()
                && isValidReversePhotoImageBitmap()
                && isValidHoldingPhotoImageBitmap()
                && birthdayManager.isValidAdult()
    }

    private fun getRealName(): String {
        return findViewById<EditText>(R.id.realname)?.text.toString()
    }

    private fun getIdNumber(): String {
        return findViewById<EditText>(R.id.id_number)?.text.toString()
    }

    /**
     * Builds a yyyy-MM-dd string. For example, year "1990", month "7" and day "3" give
     * "1990-07-03". Callers reach this only after isValidBirthday has confirmed that all three
     * fields are non-empty.
     */
    private fun getBirthday(): String {
        return "" + getYear() + "-" + formatBirthdayMonthOrDay(getMonth()) + "-" + formatBirthdayMonthOrDay(getDay())
    }

    private fun getYear(): String {
        return findViewById<EditText>(R.id.year)?.text.toString()
    }

    private fun getMonth(): String {
        return findViewById<EditText>(R.id.month)?.text.toString()
    }

    private fun getDay(): String {
        return findViewById<EditText>(R.id.day)?.text.toString()
    }

    private fun getPasswd(): String {
        return findViewById<EditText>(R.id.passwd)?.text.toString()
    }

    /**
     * These checks only require non-empty text. The character filters in initView limit what the
     * name and ID fields can contain.
     */
    private fun isValidRealName(): Boolean {
        return getRealName().isNotEmpty()
    }

    private fun isValidIdNumber(): Boolean {
        return getIdNumber().isNotEmpty()
    }

    private fun isValidBirthday(): Boolean {
        return getYear().isNotEmpty() && getMonth().isNotEmpty() && getDay().isNotEmpty()
    }

    private fun isValidPasswd(): Boolean {
        return getPasswd().isNotEmpty()
    }

    /**
     * Besides its return value, this resets the message text to field_not_blank, because
     * pickedImage may have left the size-limit message in the same label.
     */
    private fun isValidFrontPhotoImageBitmap(): Boolean {
        findViewById<TextView>(R.id.front_idcard_error_msg).setText(ResourceUtil.getString(R.string.field_not_blank))
        return mSelectedFrontPhotoImageBitmap != null
    }

    private fun isValidReversePhotoImageBitmap(): Boolean {
        findViewById<TextView>(R.id.reverse_idcard_error_msg).setText(ResourceUtil.getString(R.string.field_not_blank))
        return mSelectedReversePhotoImageBitmap != null
    }

    /**
     * In each mode this hides the other mode's message and sets the text of its own.
     * HOLDING_ID_CARD needs a picked holding bitmap, and LIVING_DETECT needs stored scan data from
     * a successful scan.
     */
    private fun isValidHoldingPhotoImageBitmap(): Boolean {
        when (verifyType) {
            VerifyType.HOLDING_ID_CARD -> {
                findViewById<TextView>(R.id.empty_livingDetectData_error_msg).visibility = View.GONE
                findViewById<TextView>(R.id.holding_idcard_error_msg).setText(ResourceUtil.getString(R.string.field_not_blank))
                return mSelectedHoldingPhotoImageBitmap != null
            }
            VerifyType.LIVING_DETECT -> {
                findViewById<TextView>(R.id.empty_livingDetectData_error_msg).text = ResourceUtil.getString(R.string.scan_face_for_verification)
                findViewById<TextView>(R.id.holding_idcard_error_msg).visibility = View.INVISIBLE
                return esLivingDetectData.isNotEmpty()
            }
        }
        return true
    }

    private fun getFrontPhotoFileID(): String? {
        return mFrontPhotoFileID
    }

    private fun getReversePhotoFileID(): String? {
        return mReversePhotoFileID
    }

    /**
     * In LIVING_DETECT mode the scan data is sent in the holding-photo file ID slot of the
     * request.
     */
    private fun getHoldingPhotoFileID(): String? {
        return if (verifyType == VerifyType.LIVING_DETECT) esLivingDetectData else mHoldingPhotoFileID
    }

    /**
     * Removes every character matching regEx, then trims whitespace at both ends. The text is set
     * again only when something changed, so the setText call fires the watcher once more but ends
     * there. For example, "ab-12 " with [^a-zA-Z0-9] becomes "ab12" with the cursor at position 4.
     */
    private fun limitInput(editText: EditText, regEx: String) {
        val str = editText.text.toString()
        val p = Pattern.compile(regEx)
        val m = p.matcher(str)
        var result = m.replaceAll("")
        result = result.trim()
        if (str != result) {
            editText.setText(result)
            editText.setSelection(result.length)
        }
    }

    /**
     * Pads to two digits. For example, "7" becomes "07" and "12" stays "12". The value must be
     * numeric text; the date fields accept digits only and are filled from the dialog lists.
     */
    private fun formatBirthdayMonthOrDay(str: String): String {
        return DecimalFormat("00").format(str.toInt()).toString()
    }

    /**
     * For each slot, the file size is checked before decoding. A file over the limit shows the 10M
     * message and keeps any earlier bitmap. A file within the limit restores the default message
     * text, hides the label, stores a resized bitmap, shows it and hides the slot's placeholder
     * text and icon.
     */
    private fun pickedImage(fileUri: Uri, data: Intent?) {
        when (photoType) {
            PhotoType.FRONT -> {
                if (FileUtil.getFileSize(fileUri) > PHOTO_MAX_SIZE_LIMIT) {
                    findViewById<TextView>(R.id.front_idcard_error_msg).text = ResourceUtil.getString(R.string.upload_files_cannot_exceed_10M)
                    findViewById<TextView>(R.id.front_idcard_error_msg).visibility = View.VISIBLE
                    return
                } else {
                    findViewById<TextView>(R.id.front_idcard_error_msg).text = ResourceUtil.getString(R.string.field_not_blank)
                    findViewById<TextView>(R.id.front_idcard_error_msg).visibility = View.INVISIBLE
                }

                mSelectedFrontPhotoImageBitmap = ImageUtil.getResizedBitmap(data?.data)

                findViewById<ImageView>(R.id.front_idcard_image_view).setImageBitmap(mSelectedFrontPhotoImageBitmap)
                findViewById<TextView>(R.id.front_idcard_description_text_view).visibility = View.GONE
                findViewById<ImageView>(R.id.front_idcard_icon_image_view).visibility = View.GONE
            }

            PhotoType.REVERSE -> {
                if (FileUtil.getFileSize(fileUri) > PHOTO_MAX_SIZE_LIMIT) {
                    findViewById<TextView>(R.id.reverse_idcard_error_msg).text = ResourceUtil.getString(R.string.upload_files_cannot_exceed_10M)
                    findViewById<TextView>(R.id.reverse_idcard_error_msg).visibility = View.VISIBLE
                    return
                } else {
                    findViewById<TextView>(R.id.reverse_idcard_error_msg).text = ResourceUtil.getString(R.string.field_not_blank)
                    findViewById<TextView>(R.id.reverse_idcard_error_msg).visibility = View.INVISIBLE
                }

                mSelectedReversePhotoImageBitmap = ImageUtil.getResizedBitmap(data?.data)

                findViewById<ImageView>(R.id.reverse_idcard_image_view).setImageBitmap(mSelectedReversePhotoImageBitmap)
                findViewById<TextView>(R.id.reverse_idcard_description_text_view).visibility = View.GONE
                findViewById<ImageView>(R.id.reverse_idcard_icon_image_view).visibility = View.GONE
            }

            PhotoType.HOLDING -> {
                if (FileUtil.getFileSize(fileUri) > PHOTO_MAX_SIZE_LIMIT) {
                    findViewById<TextView>(R.id.holding_idcard_error_msg).text = ResourceUtil.getString(R.string.upload_files_cannot_exceed_10M)
                    findViewById<TextView>(R.id.holding_idcard_error_msg).visibility = View.VISIBLE
                    return
                } else {
                    findViewById<TextView>(R.id.holding_idcard_error_msg).text = ResourceUtil.getString(R.string.field_not_blank)
                    findViewById<TextView>(R.id.holding_idcard_error_msg).visibility = View.INVISIBLE
                }

                mSelectedHoldingPhotoImageBitmap = ImageUtil.getResizedBitmap(data?.data)

                findViewById<ImageView>(R.id.holding_idcard_image_view).setImageBitmap(mSelectedHoldingPhotoImageBitmap)
                findViewById<TextView>(R.id.holding_idcard_description_text_view).visibility = View.GONE
                findViewById<ImageView>(R.id.holding_idcard_icon_image_view).visibility = View.GONE
            }

            else -> {
            }
        }
    }

    /**
     * Closing the dialog marks the real-name status as Review locally before finish. Any check of
     * that status elsewhere then treats verification as pending.
     */
    internal fun showSettingCompletedDialog() {
        DialogUtil.showErrorMessage(this, R.string.setting_completed) { dialog, which ->
            val button = findViewById<Button>(R.id.send_button)
            button.isEnabled = true
            GlobalVars.setRealNameStatus("Review")
            finish()
        }
    }

    /**
     * Shown by callMemberInfo when verification is already under review or approved. Its only
     * action closes the screen.
     */
    private fun showRealNameBlockDialog() {
        DialogUtil.showRealNameBlockDialog(
            this, "10757", ResourceUtil.getString(R.string.real_name_verification_review)
        ) { dialog, which ->
            val button = findViewById<Button>(R.id.send_button)
            button.isEnabled = true
            finish()
        }
    }

    /**
     * Wraps one DateList entry for SelectDialog. The title shown is the entry's date string, and
     * every item is always enabled.
     */
    class BirthdayDateDialogItem(dateList: DateList) : SelectDialog.SelectDialogItem(), Serializable {

        var mDateList: DateList = dateList

        override fun isSelectDialogItemEnable(): Boolean? {
            return isSelectDialogItemEnableValue
        }

        override fun getSelectDialogItemTitle(): String? {
            return mDateList.date
        }

        val isSelectDialogItemEnableValue: Boolean
            get() = true
    }

}
