/*
 * Adapts either a Bank or a QRCode into an entry for SelectDialog. Each constructor sets one
 * source, and the overrides branch on which one is non-null. Bank entries expose their account,
 * masked for display, and the literal pay type "Bank". QR entries expose the code's type, id and
 * bank note.
 */
package net.soldevel.presenter.entities;

import net.soldevel.Dialog.SelectDialog;
import net.soldevel.Utils.ResourceUtil;

public class ReceiveAccountItem extends SelectDialog.SelectDialogItem {

    private Bank mBank;

    private QRCode mQRCode;

    public ReceiveAccountItem(Bank bank) {
        mBank = bank;
    }

    public ReceiveAccountItem(QRCode qrCode) {
        mQRCode = qrCode;
    }

    @Override
    public String getSelectDialogItemTitle() {
        return mBank != null ? mBank.getName() : mQRCode != null ? ResourceUtil.getString(mQRCode.getNameRes()) : "";
    }

    @Override
    public Boolean isSelectDialogItemEnable() {
        // Enabled unless the bank is deprecated or the QR code has expired. With neither source
        // set, the entry stays enabled.
        return mBank != null ? !mBank.getDeprecation() : mQRCode != null ? !mQRCode.getExpired() : true;
    }

    @Override
    public String getEncryptBankAccount() {
        if (mBank != null) {
            // Keep the first four and last four characters, mask the rest
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < mBank.getAccount().length(); i++) {
                // A 10-char account keeps indexes 0–3 and 6–9, so "1234567890" becomes
                // "1234**7890". With 8 chars or fewer no index meets both bounds, so nothing is
                // masked.
                boolean mask = i >= 4 && i <= mBank.getAccount().length() - 5;
                stringBuilder.append(mask ? "*" : mBank.getAccount().charAt(i));
            }
            return stringBuilder.toString();
        } else {
            // This branch expects mQRCode set and its bank note non-null.
            return mQRCode.getBankNote().isEmpty() ? "" : mQRCode.getBankNote();
        }
    }

    @Override
    public String getBankAccount() {
        return mBank == null ? "" : mBank.getAccount();
    }

    @Override
    public String getPaymentPayType() {
        return isBank() ? "Bank" : mQRCode.getType();
    }

    @Override
    public String getQrCodeID() {
        return isBank() ? "" : mQRCode.getQrCodeID();
    }

    public boolean isBank() {
        return mBank != null;
    }

    public boolean isQRCode() {
        return mQRCode != null;
    }

    public Bank getBank() {
        return mBank;
    }

    public QRCode getQRCode() {
        return mQRCode;
    }

}
