/*
 * Boolean checks used by screens: regex validation of user input, lifecycle checks for activities,
 * fragments and contexts, and user-state queries read from GlobalVars, shared preferences and
 * resource flags. Methods that take an EditText and a dialog id show the error dialog themselves
 * and return true on failure, so callers only branch on the result. The isValid methods return
 * true on success instead.
 */
package net.soldevel.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.soldevel.BaseActivity;
import net.soldevel.Dialog.DefaultDialog;
import net.soldevel.MainApplication;
import net.soldevel.R;
import net.soldevel.presenter.activities.CustomerServiceActivity;
import net.soldevel.presenter.activities.ExchangeBuyActivity;
import net.soldevel.presenter.entities.QRCode;

public class CheckUtil {

    /**
     * Placeholder date; any date string that contains it is treated as unset by isValidDate.
     */
    private static final String NULL_DATE = "0001-01-01";

    /**
     * Returns false when either uid is null, including when no member uid is stored.
     */
    public static boolean isSelfMemberUid(String memberUid) {
        if (GlobalVars.memberUid == null || memberUid == null) {
            return false;
        }
        return GlobalVars.memberUid.equals(memberUid);
    }

    public static boolean isEmptyEditViewContent(EditText editText, int dialogTitle) {
        String content = editText.getText().toString();
        boolean isEmpty = TextUtils.isEmpty(content);
        if (isEmpty) {
            DialogUtil.showNotFilled(editText.getContext(), dialogTitle);
        }
        return isEmpty;
    }

    /**
     * Empty input shows the format-error dialog, not the not-filled dialog that
     * isEmptyEditViewContent uses.
     */
    public static boolean isEmptyTransPasswordContent(EditText editText, int dialogMessage) {
        String content = editText.getText().toString();
        boolean isEmpty = TextUtils.isEmpty(content);
        if (isEmpty) {
            DialogUtil.showFormatError(editText.getContext(), dialogMessage);
        }
        return isEmpty;
    }


    /**
     * Returns true, after showing an error dialog, only when neither a URI nor a bitmap was
     * picked.
     */
    public static boolean showEmptyPhotoDialog(Context context, Uri uri, Bitmap imageBitmap) {
        if (uri == null && imageBitmap == null) {
            DefaultDialog.show(new DefaultDialog.Builder(context)
                    .setTitleText(R.string.error_dialog_title)
                    .setMessageText(R.string.not_pick_image));
            return true;
        }
        return false;
    }

    /**
     * With the enable_kyc resource flag off, KYC counts as set; isVerifiedKYC follows the same
     * rule.
     */
    public static boolean isSetKYC() {
        if (!ResourceUtil.getBoolean(R.bool.enable_kyc)) {
            return true;
        }
        return GlobalVars.getKycInfo().isKycStage1IsSet();
    }

    public static boolean isVerifiedKYC() {
        if (!ResourceUtil.getBoolean(R.bool.enable_kyc)) {
            return true;
        }
        return GlobalVars.getKycInfo().isKycStage1Verified();
    }

    /**
     * Either a bank account or a QR code counts as a receiving method.
     */
    public static boolean isAlreadySetReceiveType() {
        return GlobalVars.hasBank() || GlobalVars.hasQrCode();
    }

    public static boolean isUserHasBank() {
        return GlobalVars.hasBank();
    }

    public static boolean isUserCanLockOrder() {
        return GlobalVars.canLockOrder();
    }

    public static boolean isUserCanAddOrder() {
        return GlobalVars.canAddOrder();
    }

    public static boolean hasFirstReceiveTypeUserName() {
        return !TextUtils.isEmpty(UserUtil.getFirstReceiveTypeUserName());
    }

    public static boolean hasRealName() {
        return !TextUtils.isEmpty(UserUtil.getRealName());
    }

    public static boolean isValidDate(String dateTime) {
        if (TextUtils.isEmpty(dateTime)) {
            return false;
        }

        // Uses contains rather than equals, so "0001-01-01T00:00:00" is rejected as well.
        if (dateTime.contains(NULL_DATE)) {
            return false;
        }

        return true;
    }

    public static boolean isValidActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (activity.isFinishing()) {
            return false;
        }
        if (activity.isDestroyed()) {
            return false;
        }
        return true;
    }

    /**
     * Only a null fragment or a detached one fails this check.
     */
    public static boolean isValidFragment(Fragment fragment) {
        if (fragment == null) {
            return false;
        }
        if (fragment.isDetached()) {
            return false;
        }
        return true;
    }

    /**
     * An Activity must also be neither finishing nor destroyed; any other context passes when it
     * is not null.
     */
    public static boolean isValidContext(Context context) {
        if (context instanceof Activity) {
            return isValidActivity((Activity) context);
        }
        return context != null;
    }

    /**
     * The * quantifier accepts the empty string as all numbers; "12a" fails.
     */
    public static boolean isAllNumbers(String number) {
        Pattern pattern = Pattern.compile("^[0-9]*$");
        Matcher matcher = pattern.matcher(number);
        return matcher.matches();
    }

    /**
     * The lookahead rejects names made only of digits, so "12345" fails while "ab12" passes. Names
     * are 1 to 10 characters of ASCII letters, digits and CJK ideographs U+4E00 to U+9FFF.
     */
    public static boolean isValidNick(String number) {
        // 1 ~ 10 中英文 + 數字的組合，不可全為數字
        Pattern pattern = Pattern.compile("^(?![0-9]+$)([a-z0-9A-Z\\u4e00-\\u9fff]{1,10})$");
        Matcher matcher = pattern.matcher(number);
        return matcher.matches();
    }

    public static boolean isEnCnTwNumber(String content) {
        // 1 ~ 15 中英文 + 數字的組合
        Pattern pattern = Pattern.compile("^([a-z0-9A-Z\\u4e00-\\u9fff]{1,15})$");
        Matcher matcher = pattern.matcher(content);
        return matcher.matches();
    }

    /**
     * Only lowercase letters and digits are allowed, so "Abc123" fails and "abc123" passes.
     */
    public static boolean isValidAccount(String account) {
        // 6 ~ 15 英文數字的組合
        Pattern pattern = Pattern.compile("^([a-z0-9]{6,15})$"); // 只接受英文數字的組合
        Matcher matcher = pattern.matcher(account);
        return matcher.matches();
    }

    /**
     * Matches exactly one digit character; "12" fails.
     */
    public static boolean isNumber(String numberOrChar) {
        Pattern pattern = Pattern.compile("^[0-9]$");
        Matcher matcher = pattern.matcher(numberOrChar);
        return matcher.matches();
    }

    /**
     * Accepts Latin letters, two CJK ideograph ranges and a set of dot and middle-dot characters,
     * one or more of them; spaces and digits fail.
     */
    public static boolean isValidRealName(String name) {
        Pattern pattern = Pattern.compile("^[a-zA-Z\\u3400-\\u4db5\\u4e00-\\u9fd5\\u00b7\\uff0e\\u002e\\u2022\\u2027\\u30fb]+$");
        Matcher matcher = pattern.matcher(name);
        return matcher.matches();
    }

    public static boolean isDisableNotification() {
        return !NotificationManagerCompat.from(MainApplication.getAppContext()).areNotificationsEnabled();
    }

    public static boolean isEnablePinCodeFingerPrint() {
        return inEnableFingerPrint("key_enable_pin_code_biometric");
    }

    /**
     * The numeric PIN counts as enabled only when a PIN is also stored, as isEnablePinCodeNumber
     * checks.
     */
    public static boolean isShowPinCodePage() {
        return !CustomerServiceActivity.isIsFileChooser() //不在客服的上傳檔案時
                && GlobalVars.isIsLogin() //登入狀態下
                && (CheckUtil.isEnablePinCodeFingerPrint() || CheckUtil.isEnablePinCodeNumber());
    }

    /**
     * Requires strong biometric support, the login-biometric preference switched on, and a
     * non-empty saved login password.
     */
    public static boolean isShowLoginFingerPrintIcon(BaseActivity baseActivity) {
        return baseActivity.canAuthenticateWithStrongBiometrics()
                && inEnableFingerPrint("key_enable_login_biometric")
                && !TextUtils.isEmpty(SharedPreferencesManager.getInstance().getString("key_login_password"));
    }

    public static boolean isShowTransactionPasswordFingerPrintIcon(BaseActivity baseActivity) {
        return baseActivity.canAuthenticateWithStrongBiometrics()
                && inEnableFingerPrint("key_enable_transaction_password_biometric")
                && !TextUtils.isEmpty(SharedPreferencesManager.getInstance().getString("key_transaction_password"));
    }

    private static boolean inEnableFingerPrint(String fingerPrintKey) {
        return SharedPreferencesManager.getInstance().getBoolean(fingerPrintKey);
    }

    /**
     * The switch being on is not enough; a non-empty stored PIN is needed too.
     */
    private static boolean isEnablePinCodeNumber() {
        return SharedPreferencesManager.getInstance().getBoolean("key_enable_pin_code_number")
                && !TextUtils.isEmpty(SharedPreferencesManager.getInstance().getString("key_pin_code"));
    }

    /**
     * The lookaheads require at least one digit and one letter within 6 to 12 alphanumerics, so
     * "abc123" passes and "abcdef" fails.
     */
    public static boolean isValidTransactionPassword(EditText editTextPassword) {
        // 6 ~ 12 英文數字的組合
        Pattern pattern = Pattern.compile("^(?=.*[0-9])(?=.*[a-zA-Z])[0-9a-zA-Z]{6,12}$");
        Matcher matcher = pattern.matcher(editTextPassword.getText().toString());
        return matcher.matches();
    }

    public static boolean isValidPassword(EditText editTextPassword) {
        return isValidPassword(editTextPassword.getText().toString());
    }

    /**
     * Stricter than the transaction password: a digit, a lowercase letter and an uppercase letter
     * are all required, so "abc123" fails and "Abc123" passes.
     */
    private static boolean isValidPassword(String editTextPassword) {
        // 6 ~ 12 英文數字的組合
        Pattern pattern = Pattern.compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])[0-9a-zA-Z]{6,12}$");
        Matcher matcher = pattern.matcher(editTextPassword);
        return matcher.matches();
    }

    public static boolean isValidEmail(EditText editTextEmail) {
        Pattern emailPattern = Pattern.compile("^[a-z0-9._%+\\-]+@[a-z0-9.\\-]+\\.[a-z]{2,}$");
        Matcher matcher = emailPattern.matcher(editTextEmail.getText().toString());
        return matcher.matches();
    }

    /**
     * Returns true, after a format dialog, unless the text is 14 to 19 digits.
     */
    public static boolean isBankCarNumberFormatError(EditText editText, int dialogMessage) {
        String bankAccountNumber = editText.getText().toString();
        boolean error = !bankAccountNumber.matches("^([0-9]{14,19})$");
        if (error) {
            DialogUtil.showFormatError(editText.getContext(), dialogMessage);
        }
        return error;
    }

    /**
     * Same shape as the bank check but for 16 to 19 digits; true means the text does not match.
     */
    public static boolean isECNYCodeFormat(EditText editText, int dialogMessage) {
        String bankAccountNumber = editText.getText().toString();
        boolean error = !bankAccountNumber.matches("^([0-9]{16,19})$");
        if (error) {
            DialogUtil.showFormatError(editText.getContext(), dialogMessage);
        }
        return error;
    }

    public static boolean hasUriParameter(Uri uri, String key) {
        String param = uri.getQueryParameter(key);
        return !TextUtils.isEmpty(param);
    }

    /**
     * The bank branch needs only that some bank is on file. The QR branch needs a stored QR code
     * that is approved and has the same pay type as the selection. A user who has a bank but whose
     * selection holds none still falls through to the QR branch.
     */
    public static boolean hasPayTypeWithUser(ExchangeBuyActivity.PayTypeSelect payTypeSelect) {
        if (GlobalVars.hasBank() && payTypeSelect.getBank() != null) {
            return true;
        } else if (GlobalVars.hasQrCode() && payTypeSelect.getQRCode() != null) {
            for (QRCode qrCode : GlobalVars.getQRCodes()) {
                if (qrCode.getPayType() == payTypeSelect.getQRCode().getPayType()
                        && qrCode.getStatusType() == QRCode.StatusType.APPROVED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares only the selection type, not the chosen bank or QR code.
     */
    public static boolean isSelectSamePayType(ExchangeBuyActivity.PayTypeSelect payTypeSelect, ExchangeBuyActivity.PayTypeSelect afterPayTypeSelect) {
        return payTypeSelect.getType().equals(afterPayTypeSelect.getType());
    }
}
