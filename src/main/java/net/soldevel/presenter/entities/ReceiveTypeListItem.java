/*
 * View-model for one row in a list of receiving methods. It wraps either a Bank or a QRCode and
 * fixes a PayType at construction: BANK for a bank, the code's own PayType otherwise. It turns
 * their state into display values: name, account, reject reason, status text and colour, Android
 * visibility constants and a rounded background. Status text and colour come from the PayType
 * given the QRCode, which is null for a bank row.
 */
package net.soldevel.presenter.entities;

import android.graphics.drawable.Drawable;
import android.view.View;

import net.soldevel.R;
import net.soldevel.Type.PayType;
import net.soldevel.Utils.DrawableUtil;
import net.soldevel.Utils.ResourceUtil;

public class ReceiveTypeListItem {

    private Bank mBank;

    private QRCode mQRCode;

    private PayType mPayType;

    public ReceiveTypeListItem(Bank bank) {
        mBank = bank;
        mPayType = PayType.BANK;
    }

    public ReceiveTypeListItem(QRCode qrCode) {
        mQRCode = qrCode;
        mPayType = mQRCode.getPayType();
    }

    public Bank getBank() {
        return mBank;
    }

    /**
     * Reads mBank directly, as qrCodeHasExpired and getBankNoteText read mQRCode. Call each only
     * on a row of the matching kind.
     */
    public Boolean bankHasDeprecation() {
        return mBank.getDeprecation();
    }

    public Boolean qrCodeHasExpired() {
        return mQRCode.getExpired();
    }

    public QRCode getQRCode() {
        return mQRCode;
    }

    public PayType getPayType() {
        return mPayType;
    }

    public String getBankNoteText() {
        return mQRCode.getBankNote();
    }

    public String getName() {
        if (mBank != null) {
            // A deprecated bank shows a fixed not-supported string instead of its name. An expired
            // QR code shows its pay-type name followed by the expired label in parentheses.
            return bankHasDeprecation() ? ResourceUtil.getString(R.string.bank_card_no_support) : mBank.getName();
        } else if (mQRCode != null) {
            return qrCodeHasExpired() ? ResourceUtil.getString(mQRCode.getNameRes()) + " (" +
                    ResourceUtil.getString(R.string.expired_state) + ")" : ResourceUtil.getString(mQRCode.getNameRes());
        } else {
            return "";
        }
    }

    public String getAccount() {
        return mBank != null ? mBank.getAccount() : "";
    }

    public String getRejectReason() {
        // Only a NOT_APPROVED status yields the review note. A bank row, or any other status,
        // gives "".
        return mQRCode != null && mQRCode.equalsStatus(QRCode.StatusType.NOT_APPROVED) ? mQRCode.getRejectReason() : "";
    }

    public int getStatusTextColor() {
        return getPayType().getStatusTextColor(getQRCode());
    }

    public int getStatusText() {
        return getPayType().getStatusText(getQRCode());
    }

    /**
     * Status text shows on every QR row whatever its status. The mask shows only under REVIEW, and
     * the pass image only once APPROVED. Bank rows hide all three.
     */
    public int getStatusTextVisibility() {
        return getQRCode() != null ? View.VISIBLE : View.GONE;
    }

    public int getStatusMaskVisibility() {
        return getQRCode() != null && getQRCode().equalsStatus(QRCode.StatusType.REVIEW) ? View.VISIBLE : View.GONE;
    }

    /**
     * Unlike the visibility getters, this does not check for a bank row.
     */
    public QRCode.StatusType getQrCodeStatusType() {
        return getQRCode().getStatusType();
    }

    public int getPassImageViewVisibility() {
        return getQRCode() != null && mQRCode.equalsStatus(QRCode.StatusType.APPROVED) ? View.VISIBLE : View.GONE;
    }

    public Drawable getStatusBackground() {
        // Approved QR rows get a plain rounded drawable with a 5dp radius. Every other row, banks
        // included, gets the same radius filled with receive_type_status_text_color.
        return getQRCode() != null && getQRCode().equalsStatus(QRCode.StatusType.APPROVED) ? DrawableUtil.createRound(
                new DrawableUtil.Builder().setRoundRadiusDp(5)) : DrawableUtil.createRound(
                        new DrawableUtil.Builder().setBackgroundColor(R.color.receive_type_status_text_color).setRoundRadiusDp(5));
    }

}
