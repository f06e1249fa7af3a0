/*
 * Lets the user add or edit a receiving payment QR code for one pay type, which a subclass
 * supplies through the protected hooks, and submit it for review. onCreate binds the views, wires
 * the listeners and reads the edit-mode extras from the Intent, then shapes the form for that
 * type. e-CNY shows a wallet code and two proof images instead of one QR image, and ALIPAY and
 * e-CNY also need a bank picked from a list that loads on first use. Submitting validates the
 * form, checks payment progress on the server, uploads the image or images, and finally binds the
 * uploaded resource ids together with the name and transaction password. Results pass from step to
 * step through member fields, and one progress dialog stays open across the chain until the
 * binding call returns a valid response.
 */
package net.soldevel.presenter.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.soldevel.BaseActivity;
import net.soldevel.Dialog.SelectDialog;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FileUploadType;
import net.soldevel.Type.PayType;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.ConvertUtil;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.ImageUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.UiUtil;
import net.soldevel.Utils.UploadImageUtil;
import net.soldevel.Utils.UserUtil;
import net.soldevel.Utils.manager.BiometricsManager;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.Callback.GenericCallback;
import net.soldevel.presenter.entities.BankItem;
import net.soldevel.presenter.entities.BankItemList;
import net.soldevel.presenter.entities.NoviceTeaching;
import net.soldevel.presenter.entities.NoviceTeachingList;
import net.soldevel.presenter.entities.QRCode;

public class BaseUploadQRCodeActivity extends BaseActivity {

    /**
     * Extra keys written by newIntentWithEdit; initMember reads back the edit-mode flag and the
     * status type.
     */
    private static final String KEY_EDIT_MODE = "key_edit_mode";
    private static final String KEY_STATUS_TYPE = "key_status_type";
    private static final String KEY_QRCODE_ID = "key_qrcode_id";
    private static final String KEY_QRCODE_RES_ID = "key_qrcode_res_id";

    /**
     * onActivityResult matches this request code to recognise gallery picks; all three image slots
     * share it and are told apart by photoType.
     */
    private static final int REQUEST_GALLERY = 5;

    protected TextView mTitleTextView;

    private View mCompleteButtonView, mBackView;
    private ImageView mQRCodeImageView, mPasswordMaskImageView, mEcnyRealNameImageView, mEcnyWalletResIDImageView;
    private EditText mNameEditTextView, mPasswordEditTextView, mEcnyCodeEditTextView, mEcnyNickNameEditTextView,
            mBankNoteEditTextView;
    private TextView mUploadQrCodeDescriptionView, mInputMobileNoPrompt,
            mEcnyRealNameProofDescriptionView, mEcnyWalletResIdProofDescriptionView,
            mEcnyRealNameErrorMessage, mEcnyWalletResIdErrorMesage,
            mEcnyWatchUploadPictureView, biometricImageView;
    private View mPasswordUnderLineView, mNameUnderLineView;
    private Button mSelectButton;
    /**
     * These hold gallery picks for the single QR image and the two e-CNY proof images; the
     * complete button decodes them into the bitmaps below before anything is uploaded.
     */
    private Uri mSelectedImageUri, mSelectedWalletResIdImageUri, mSelectedRealNameImageUri;
    /**
     * In edit mode mQrcodeImageBitmap can also come from the downloaded stored image, so an edit
     * can be submitted without a new pick.
     */
    private Bitmap mQrcodeImageBitmap, mSelectedWalletIDResImageBitmap, mSelectedRealNameImageBitmap;
    /**
     * mIsShowPassword is true while the transaction password is shown as plain text.
     */
    private boolean mIsEditMode, mIsShowPassword = false;
    private QRCode.StatusType mStatusType;
    private QRCode mQrCode;
    /**
     * File ids returned by the two e-CNY uploads; they are filled in chain order and sent with the
     * binding call.
     */
    private String mEcnyWalletResID = "";
    private String mEcnyRealNameResID = "";
    private RelativeLayout mEcnyNicknameLayout, mEcnyCodeLayout, mUploadImageViewLayout, mBankNoteLayout;
    private LinearLayout mEcnyBodyLayout, mEcnyErrorMessageLayout;

    public enum PhotoType {
        walletID, realName, other
    }

    // Decides which image slot the next gallery pick fills
    private PhotoType photoType = PhotoType.other;
    /**
     * Resource id of the e-CNY tutorial image; it stays empty until the teaching list response
     * arrives.
     */
    private String mEcnyTeachingImageResId = "";
    /**
     * Null until the bank list is first fetched; both the bank picker and the bank-name check
     * depend on it.
     */
    private List<BankItem> mBankItems;

    /**
     * Builds an edit-mode Intent with no target class, so the caller has to set the component;
     * without these extras initMember falls back to add mode.
     */
    public static Intent newIntentWithEdit(QRCode.StatusType statusType, String qrCodeID, String qrCodeResId) {
        Intent intent = new Intent();
        intent.putExtra(BaseUploadQRCodeActivity.KEY_EDIT_MODE, true);
        intent.putExtra(BaseUploadQRCodeActivity.KEY_STATUS_TYPE, statusType);
        intent.putExtra(BaseUploadQRCodeActivity.KEY_QRCODE_ID, qrCodeID);
        intent.putExtra(BaseUploadQRCodeActivity.KEY_QRCODE_RES_ID, qrCodeResId);
        return intent;
    }

    // Hooks overridden by the pay-type specific subclasses
    protected PayType getQRCodeType() {
        return null;
    }

    protected String getQrCodeId() {
        return "";
    }

    /**
     * The base ignores the argument; getQRCodeResID calls this with an empty string in edit mode.
     */
    protected String getResID(String qrcodeResId) {
        return "";
    }

    /**
     * uploadImage calls this with the new file id and with the code id (empty outside edit mode)
     * before the binding call is made.
     */
    protected void saveResID(String qrcodeResId, String qrcodeId) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_upload_qrcode_activity);
        // findView has to run first because the later steps use the fields it fills, and
        // initMember has to come before setView, which reads mIsEditMode.
        findView();
        initView();
        initMember();
        setView();
        // The teaching list feeds only the e-CNY tutorial link, yet it is fetched for every pay
        // type.
        callGetResIdApi();
    }

    private void findView() {
        mSelectButton = findViewById(R.id.select_button);
        mTitleTextView = findViewById(net.soldevel.gplayer_a.R.id.titleTextView);
        mCompleteButtonView = findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view);
        mQRCodeImageView = findViewById(R.id.cardView);
        mNameEditTextView = findViewById(R.id.name);
        mPasswordEditTextView = findViewById(net.soldevel.gplayer_a.R.id.passwd);
        mPasswordMaskImageView = findViewById(R.id.passwd_mask);
        mBackView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        mUploadQrCodeDescriptionView = findViewById(R.id.upload_qr_code_description_text_view);
        mEcnyNickNameEditTextView = findViewById(R.id.ecny_nickname);
        mNameUnderLineView = findViewById(R.id.name_under_line);
        mPasswordUnderLineView = findViewById(net.soldevel.gplayer_a.R.id.password_under_line);
        biometricImageView = findViewById(net.soldevel.gplayer_a.R.id.biometric_image_view);
        mEcnyNicknameLayout = findViewById(R.id.ecny_nickname_under_line);
        mEcnyCodeEditTextView = findViewById(R.id.ecny_code);
        mUploadImageViewLayout = findViewById(R.id.upload_imageView_layout);
        mEcnyCodeLayout = findViewById(R.id.ecny_under_line);
        mInputMobileNoPrompt = findViewById(R.id.input_mobile_no_prompt);
        mEcnyBodyLayout = findViewById(R.id.ecny_body_layout);
        mEcnyErrorMessageLayout = findViewById(R.id.image_error_msg);
        mEcnyRealNameImageView = findViewById(R.id.ecny_realname_image_view);
        mEcnyWalletResIDImageView = findViewById(R.id.ecny_walletResID_image_view);
        mEcnyRealNameProofDescriptionView = findViewById(R.id.ecny_realname_description_text_view);
        mEcnyWalletResIdProofDescriptionView = findViewById(R.id.ecny_walletResID_description_text_view);
        mEcnyRealNameErrorMessage = findViewById(R.id.ecny_realname_error_msg);
        mEcnyWalletResIdErrorMesage = findViewById(R.id.ecny_walletResID_error_msg);
        mEcnyWatchUploadPictureView = findViewById(R.id.watch_upload_pictures_detail_text);
        mBankNoteEditTextView = findViewById(R.id.bank_name_edit_text);
        mBankNoteLayout = findViewById(R.id.remark_line);
    }

    private void initView() {
        mNameEditTextView.setOnFocusChangeListener(UiUtil.createUnderLineOnFocusChangeListener(mNameUnderLineView));
        mPasswordEditTextView.setOnFocusChangeListener(UiUtil.createUnderLineOnFocusChangeListener(mPasswordUnderLineView));
        mBackView.setOnClickListener(v -> finish());
        // Validation stops at the first problem. Otherwise the progress dialog opens and the
        // picked URIs are decoded to bitmaps before checkPaymentProgress starts the server chain.
        mCompleteButtonView.setOnClickListener(v -> {
            if (isEmptyInputDate()) {
                return;
            }
            showProgressDialog();
            // Validation has already made sure both proof URIs are set, so a null bitmap here
            // means decoding failed; the dialog then closes and a connection-failed message is
            // shown.
            if (isECNYQRCode()) {
                Bitmap selectedRealNameImageBitmap = ConvertUtil.toBitmap(mSelectedRealNameImageUri);
                Bitmap selectedWalletIDResImageBitmap = ConvertUtil.toBitmap(mSelectedWalletResIdImageUri);
                mSelectedRealNameImageBitmap = selectedRealNameImageBitmap;
                mSelectedWalletIDResImageBitmap = selectedWalletIDResImageBitmap;
                if (selectedRealNameImageBitmap == null || selectedWalletIDResImageBitmap == null) {
                    dismissProgressDialog();
                    DialogUtil.showConnectionFailed(mActivity);
                } else {
                    checkPaymentProgress();
                }
            } else if (mIsEditMode && mSelectedImageUri == null) {
                checkPaymentProgress();
            } else {
                Bitmap bitmap = ConvertUtil.toBitmap(mSelectedImageUri);
                if (bitmap == null) {
                    dismissProgressDialog();
                    DialogUtil.showConnectionFailed(mActivity);
                } else {
                    mQrcodeImageBitmap = bitmap;
                    checkPaymentProgress();
                }
            }
        });
        mPasswordMaskImageView.setOnClickListener(v -> {
            // The flag is read before it flips. With the default false, the first tap clears the
            // transformation so the password shows as plain text and sets the open-eye icon; the
            // next tap masks it again.
            TransformationMethod method = mIsShowPassword ? new PasswordTransformationMethod() : null;
            mPasswordEditTextView.setTransformationMethod(method);
            mPasswordMaskImageView.setImageResource(mIsShowPassword ? R.drawable.all_btn_eyedisable_0 : R.drawable.all_btn_eye_0);
            mIsShowPassword = !mIsShowPassword;
        });
        // photoType is not set here. That works because this button is visible only for non-e-CNY
        // types, where photoType never leaves other.
        mSelectButton.setOnClickListener(v -> {
            pickFromGallery();
        });
        // The fingerprint icon appears only when CheckUtil allows it, and the BiometricsManager
        // listener is handed the password field and the mask icon.
        biometricImageView.setVisibility(CheckUtil.isShowTransactionPasswordFingerPrintIcon(mActivity) ? View.VISIBLE : View.GONE);
        biometricImageView.setOnClickListener(new BiometricsManager().createOnClickListener(mActivity, mPasswordEditTextView, biometricImageView, mPasswordMaskImageView));
        mEcnyRealNameImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // photoType keeps its value after a pick, so each tap has to set it again to route
                // the result to the right slot.
                photoType = PhotoType.realName;
                pickFromGallery();
            }
        });
        mEcnyWalletResIDImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoType = PhotoType.walletID;
                pickFromGallery();
            }
        });
        // The first tap fetches the banks and opens the picker once they arrive; later taps open
        // it at once, with the current text preselected.
        mBankNoteEditTextView.setOnClickListener(view -> {
            if (mBankItems == null) {
                loadBankData();
            } else {
                showBanksDialog(mBankNoteEditTextView.getText().toString());
            }
        });
        mEcnyWatchUploadPictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If this is tapped before the teaching list arrives, the tutorial opens with an
                // empty resource id.
                startActivity(NoviceTeachingImageActivity.newIntent(mActivity, ResourceUtil.getString(R.string.digital_rmb_upload_teaching), mEcnyTeachingImageResId));
            }
        });
    }

    private void initMember() {
        Intent intent = getIntent();
        // Missing extras mean add mode; the status type is cast from the Serializable extra and is
        // null when absent.
        mIsEditMode = intent.getBooleanExtra(KEY_EDIT_MODE, false);
        mStatusType = (QRCode.StatusType) intent.getSerializableExtra(KEY_STATUS_TYPE);
    }

    protected void setView() {
        // Both texts format the pay type's name resource into a template string.
        mTitleTextView.setText(ResourceUtil.getString(R.string.edit_pay_type, ResourceUtil.getString(getQRCodeType().getName())));
        mUploadQrCodeDescriptionView.setText(ResourceUtil.getString(R.string.upload_qr_code, ResourceUtil.getString(getQRCodeType().getName())));
        // When a first receive-type user name exists, the field is filled with it and locked, so
        // each code is submitted under that name.
        mNameEditTextView.setEnabled(!CheckUtil.hasFirstReceiveTypeUserName());
        if (CheckUtil.hasFirstReceiveTypeUserName()) {
            mNameEditTextView.setText(UserUtil.getFirstReceiveTypeUserName());
        }
        if (mIsEditMode) {
            // Edit mode loads the cached QRCode from GlobalVars by type and id; it has to be
            // present because its getters are called directly.
            mQrCode = GlobalVars.getSelectQrCode(getQRCodeType(), getQrCodeId());
            mEcnyCodeEditTextView.setText(mQrCode.getEcnyWalletID());
            mEcnyNickNameEditTextView.setText(mQrCode.getEcnyNickName());
            mBankNoteEditTextView.setText(mQrCode.getBankNote());
            // e-CNY entries show no single QR image, so only the other types download the stored
            // one, behind a progress dialog.
            if (!isECNYQRCode()) {
                showProgressDialog();
                downloadQrCodeResource();
            }
        }
        mEcnyWatchUploadPictureView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mEcnyCodeLayout.setVisibility(isECNYQRCode() ? View.VISIBLE : View.GONE);
        // The nickname row is hidden for every type, even though edit mode still fills its field.
        mEcnyNicknameLayout.setVisibility(View.GONE);
        mEcnyBodyLayout.setVisibility(isECNYQRCode() ? View.VISIBLE : View.GONE);
        mSelectButton.setVisibility(isECNYQRCode() ? View.GONE : View.VISIBLE);
        mUploadImageViewLayout.setVisibility(isECNYQRCode() ? View.GONE : View.VISIBLE);
        mInputMobileNoPrompt.setText(ResourceUtil.getString(isECNYQRCode() ? R.string.confirm_ermb : R.string.confirm_qr_code));
        mEcnyWatchUploadPictureView.setVisibility(isECNYQRCode() ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps room for the proof error lines that validation reveals.
        mEcnyRealNameErrorMessage.setVisibility(View.INVISIBLE);
        mEcnyWalletResIdErrorMesage.setVisibility(View.INVISIBLE);
        // Only ALIPAY and e-CNY show the bank field, which matches the bank checks in
        // isEmptyInputDate.
        mBankNoteLayout.setVisibility(isECNYORALIPAY() ? View.VISIBLE : View.GONE);
    }

    private void downloadQrCodeResource() {
        // On success the downloaded bitmap becomes the one to resubmit and the button changes to
        // re-upload; all the UI work is wrapped in runOnUiThread.
        ImageUtil.getResourceManagerSystem(mQrCode.getResId(), new GenericCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap qrcodeImageBitmap) {
                mActivity.runOnUiThread(() -> {
                    mQrcodeImageBitmap = qrcodeImageBitmap;
                    mQRCodeImageView.setImageBitmap(mQrcodeImageBitmap);
                    mSelectButton.setText(R.string.re_upload);
                    mUploadQrCodeDescriptionView.setVisibility(View.GONE);
                    dismissProgressDialog();
                });
            }

            @Override
            public void onFailure() {
                // On failure only the dialog closes; mQrcodeImageBitmap stays unset and no preview
                // is shown.
                dismissProgressDialog();
            }
        });
    }

    private boolean isECNYORALIPAY() {
        return getQRCodeType() == PayType.ALIPAY || getQRCodeType() == PayType.ECNY;
    }

    private boolean isECNYQRCode() {
        return getQRCodeType() == PayType.ECNY;
    }

    /**
     * Returns true at the first failing check, so each tap reports one problem. The CheckUtil
     * helpers are given the message resource for their case, while missing e-CNY proof images
     * reveal inline error texts that the next pick hides again.
     */
    private boolean isEmptyInputDate() {
        if (CheckUtil.isEmptyEditViewContent(mNameEditTextView, R.string.error_username)) {
            return true;
        }

        if (isECNYQRCode() && CheckUtil.isEmptyEditViewContent(mEcnyCodeEditTextView, R.string.digital_rmb_not_filled)) {
            return true;
        }

        // This runs only once the code is known to be non-empty; a true result blocks submission.
        if (isECNYQRCode() && CheckUtil.isECNYCodeFormat(mEcnyCodeEditTextView, R.string.digital_rmb_reenter)) {
            return true;
        }

        if (isECNYORALIPAY() && CheckUtil.isEmptyEditViewContent(mBankNoteEditTextView, R.string.error_bankname)) {
            return true;
        }

        // The bank note must exactly match a fetched bank name. If the list was never loaded, any
        // text fails, for example a name typed without ever opening the picker.
        if (isECNYORALIPAY() && isInValidBankNote()) {
            return true;
        }

        if (CheckUtil.isEmptyTransPasswordContent(mPasswordEditTextView, R.string.error_transaction_password)) {
            return true;
        }
        // Non-e-CNY types pass both the picked URI and any downloaded bitmap to the photo check.
        if (getQRCodeType() != PayType.ECNY && CheckUtil.showEmptyPhotoDialog(mActivity, mSelectedImageUri, mQrcodeImageBitmap)) {
            return true;
        }
        if (isECNYQRCode() && mSelectedRealNameImageUri == null) {
            mEcnyRealNameErrorMessage.setVisibility(View.VISIBLE);
            return true;
        }
        if (isECNYQRCode() && mSelectedWalletResIdImageUri == null) {
            mEcnyWalletResIdErrorMesage.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    private boolean isInValidBankNote() {
        if (!getBankNames().contains(mBankNoteEditTextView.getText().toString())) {
            DialogUtil.showNotFilled(mBankNoteEditTextView.getContext(), R.string.error_bankname);
            return true;
        }
        return false;
    }

    /**
     * Returns an empty list while mBankItems is null, instead of failing.
     */
    private List<String> getBankNames() {
        List<String> stringList = new ArrayList<>();
        if (mBankItems != null) {
            for (BankItem bankItem : mBankItems) {
                stringList.add(bankItem.getBankName());
            }
        }
        return stringList;
    }

    private void pickFromGallery() {
        startActivityForResult(ImageUtil.getPickFromGalleryIntent(), REQUEST_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves every slot unchanged.
        if (resultCode == RESULT_OK && requestCode == REQUEST_GALLERY) {
            switch (photoType) {
                case walletID:
                    // data is dereferenced directly, so an OK gallery result has to carry an
                    // Intent.
                    mSelectedWalletResIdImageUri = data.getData();
                    setSelectImageData(mSelectedWalletResIdImageUri, mEcnyWalletResIdProofDescriptionView, mEcnyWalletResIDImageView);
                    mEcnyWalletResIdErrorMesage.setVisibility(View.INVISIBLE);
                    break;
                case realName:
                    mSelectedRealNameImageUri = data.getData();
                    setSelectImageData(mSelectedRealNameImageUri, mEcnyRealNameProofDescriptionView, mEcnyRealNameImageView);
                    mEcnyRealNameErrorMessage.setVisibility(View.INVISIBLE);
                    break;
                case other:
                    mSelectedImageUri = data.getData();
                    setSelectImageData(mSelectedImageUri, mUploadQrCodeDescriptionView, mQRCodeImageView);
                    mSelectButton.setText(R.string.re_upload);
                    break;
            }
        }
    }

    /**
     * Shows the pick as a preview and hides that slot's prompt text; the URI is decoded only on
     * submit.
     */
    private void setSelectImageData(Uri uri, TextView description, ImageView imageViewItem) {
        imageViewItem.setImageURI(uri);
        description.setVisibility(View.GONE);
    }

    private void checkPaymentProgress() {
        // This runs before any upload. Because isDismissProgressDialog returns false, the dialog
        // stays open for the uploads that follow a valid response.
        PostAPI.getInstance().checkPaymentProgress(mNameEditTextView.getText().toString(), getQRCodeType().getRequestCode(), getQrCodeId(), new ApiCallback(mActivity, APItype.checkPaymentProgress) {
            @Override
            public void onValidResponse(Object data) {
                // e-CNY starts the two-image chain; the other types upload their single image.
                if (isECNYQRCode()) {
                    uploadEcnyRealNameImage();
                } else {
                    uploadImage();
                }
            }

            @Override
            public boolean isDismissProgressDialog() {
                return false;
            }
        });
    }

    private void uploadQRCode(String qrcodeResId) {
        // Final step: sends the name, password, type code, edit id, bank note and the e-CNY fields
        // (empty for other types), plus qrcodeResId, which is empty for e-CNY because its images
        // travel as the two proof ids.
        PostAPI.getInstance().uploadResourceIdBinding(mNameEditTextView.getText().toString(), mPasswordEditTextView.getText().toString(), getQRCodeType().getRequestCode(), getQRCodeID(), getBankNoteText(),
                getEcnyWalletId(), getEcnyWalletResID(), getRealNameResID(), qrcodeResId, new ApiCallback(mActivity, APItype.uploadResourceIdBinding) {
                    @Override
                    public void onValidResponse(Object data) {
                        // On success the dialog closes only here, and the activity finishes once
                        // the review notice is acknowledged.
                        dismissProgressDialog();
                        DialogUtil.showInfo(mActivity, R.string.wait_review, (dialog, which) -> finish());
                    }
                });
    }

    private String getQRCodeID() {
        // New codes send an empty id; only edit mode sends the subclass's code id.
        return mIsEditMode ? getQrCodeId() : "";
    }

    private String getQRCodeResID() {
        // In edit mode this is passed to each upload as the existing resource id; new uploads pass
        // an empty string.
        return mIsEditMode ? getResID("") : "";
    }

    private String getBankNoteText() {
        return mBankNoteEditTextView.getText().toString();
    }

    public void uploadImage() {
        // saveResID records the new file id before uploadQRCode binds it; the second lambda does
        // nothing and returns null.
        UploadImageUtil.upload(mActivity, mQrcodeImageBitmap, getQRCodeResID(), FileUploadType.ReceiveType, data -> {
            saveResID(data.getFileId(), getQRCodeID());
            uploadQRCode(data.getFileId());
            return null;
        }, () -> null);
    }

    public void uploadEcnyRealNameImage() {
        // First link of the e-CNY chain. The file id has to be stored before callApi moves on,
        // because the binding reads it through getRealNameResID.
        UploadImageUtil.upload(mActivity, mSelectedRealNameImageBitmap, getQRCodeResID(), FileUploadType.RealName, data -> {
            mEcnyRealNameResID = data.getFileId();
            callApi(ApiStatus.UPLOAD_ECNY_REALNAME_DONE);
            return null;
        }, () -> null);
    }

    private void uploadEcnyWalletResIdImage() {
        // The wallet proof is uploaded with the ReceiveType upload kind, unlike the real-name
        // proof, which uses RealName.
        UploadImageUtil.upload(mActivity, mSelectedWalletIDResImageBitmap, getQRCodeResID(), FileUploadType.ReceiveType, data -> {
            mEcnyWalletResID = data.getFileId();
            callApi(ApiStatus.UPLOAD_WALLETIDRES_DONE);
            return null;
        }, () -> null);
    }

    private void callGetResIdApi() {
        // Shows a progress dialog while the teaching list loads; the response is used only for the
        // e-CNY tutorial id.
        showProgressDialog();
        PostAPI.getInstance().getNoviceTeachingList(new ApiCallback(mActivity, APItype.noviceTeachingList, PostAPI.HttpMethod.GET) {
            @Override
            public void onValidResponse(Object data) {
                NoviceTeachingList list = (NoviceTeachingList) data;
                setEcnyTeachingImageResData(list.getMList());
            }
        });
    }

    private void setEcnyTeachingImageResData(List<NoviceTeaching> data) {
        // Every entry is scanned, so if several entries carry the E-CNY-tutorial key the last one
        // wins; an empty id leaves the link without an image id.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getMKey().equals("E-CNY-tutorial")) {
                if (data.get(i).getMResId().isEmpty()) {
                    mEcnyTeachingImageResId = "";
                } else {
                    mEcnyTeachingImageResId = data.get(i).getMResId();
                }
            }
        }
    }

    // Steps of the e-CNY upload chain: real-name image, then wallet image, then binding
    private enum ApiStatus {
        UPLOAD_ECNY_REALNAME_DONE, UPLOAD_WALLETIDRES_DONE
    }

    /**
     * Moves to the next step when an upload finishes: after the real-name image the wallet image
     * is uploaded, and after that the binding is sent with an empty QR resource id.
     */
    private void callApi(ApiStatus apiStatus) {
        switch (apiStatus) {
            case UPLOAD_ECNY_REALNAME_DONE:
                uploadEcnyWalletResIdImage();
                break;
            case UPLOAD_WALLETIDRES_DONE:
                uploadQRCode("");
                break;
        }
    }

    /**
     * These three getters return empty strings for non-e-CNY types, so the binding call has the
     * same shape for every type.
     */
    private String getEcnyWalletId() {
        return isECNYQRCode() ? mEcnyCodeEditTextView.getText().toString() : "";
    }

    private String getEcnyWalletResID() {
        return isECNYQRCode() ? mEcnyWalletResID : "";
    }

    private String getRealNameResID() {
        return isECNYQRCode() ? mEcnyRealNameResID : "";
    }

    /**
     * Fetches the banks once and opens the picker when the response is valid; later taps reuse
     * mBankItems.
     */
    private void loadBankData() {
        showProgressDialog();
        PostAPI.getInstance().banklist(new ApiCallback(mActivity, APItype.banklist, PostAPI.HttpMethod.GET) {
            @Override
            public void onValidResponse(Object data) {
                mBankItems = ((BankItemList) data).getBanks();
                showBanksDialog(mBankNoteEditTextView.getText().toString());
            }
        });
    }

    private void showBanksDialog(String selectedBankNoteName) {
        // The filterable picker preselects the current text, and choosing an item overwrites the
        // field, so the exact-match bank check then succeeds.
        SelectDialog.show(new SelectDialog.Builder<BankItem>(mActivity)
                .setShowFilterView(true)
                .setHint(R.string.please_enter_bank_name)
                .setItems(mBankItems)
                .setSelectedItemName(selectedBankNoteName)
                .setOnClickListener(item -> mBankNoteEditTextView.setText(item.getBankName())));
    }
}
