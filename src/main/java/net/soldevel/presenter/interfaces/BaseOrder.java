/*
 * Declares the read-only view of an order: quantities and price, the locking party's bank or
 * QR-code payment details, the originating party's bank and QR-code options, and status flags for
 * payment, handshake, splitting and deletion. Concrete subclasses supply every value, and callers
 * read orders only through these getters.
 */
package net.soldevel.presenter.interfaces;

import java.io.Serializable;
import java.util.List;

import net.soldevel.Type.PayType;
import net.soldevel.presenter.entities.Bank;
import net.soldevel.presenter.entities.ExtraResponse;
import net.soldevel.presenter.entities.Payment;
import net.soldevel.presenter.entities.QRCode;

/**
 * Extends ExtraResponse and is Serializable, so any subclass fields must also be serializable for
 * an order to be serialized.
 */
public abstract class BaseOrder extends ExtraResponse implements Serializable {
    public abstract int getQuantity();
    public abstract int getAmount();
    public abstract Double getPrice();
    public abstract String getCoinType();
    public abstract String getRegionName();
    public abstract String getOrderDeadlineDate();
    public abstract String getPlatformUid();
    public abstract String getPlatformUserNick();
    public abstract boolean isRealName();
    /**
     * The locker's bank is offered both as a whole Bank object and as separate name, branch,
     * account and username strings.
     */
    public abstract Bank getLockerBank();
    public abstract String getLockerBankName();
    public abstract String getLockerBankBranch();
    public abstract String getLockerBankAccount();
    public abstract String getLockerBankUsername();
    public abstract PayType getLockerQrCodeType();
    public abstract String getLockerQrCodeResId();
    public abstract String getLockerQrCodeName();
    public abstract String getOrderUserLevel();
    public abstract String getLockDate();
    public abstract String getDelayTo();
    public abstract String getCreateDate();
    public abstract String getOrderId();
    public abstract String getOriginPlatformUid();
    public abstract String getOriginPlatformUserNick();
    public abstract boolean isPaid();
    public abstract boolean isExtended();
    public abstract boolean isNeedHandshake();
    /**
     * The origin bank details are looked up by an int type code, while the origin QR-code details
     * below take a PayType instead.
     */
    public abstract String getOriginBankName(int typeCode);
    public abstract String getOriginBankBranch(int typeCode);
    public abstract String getOriginBankAccount(int typeCode);
    public abstract String getOriginBankUsername(int typeCode);
    public abstract String getOriginQrCodeResId(PayType type);
    public abstract String getOriginQrCodeName(PayType type);
    public abstract String getOrderSerial();
    public abstract boolean isSplit();
    public abstract boolean isWaitingOrder();
    public abstract Payment getAdderPayment();
    public abstract Payment getLockerPayment();
    public abstract String getPayReference();
    public abstract String getOrderType();
    public abstract String getOrderHandshakeStatus();
    public abstract PayType getLockerPayType();
    /**
     * These return a boxed Boolean, so a null result throws a NullPointerException if a caller
     * unboxes it into a boolean condition.
     */
    public abstract Boolean isStop();
    public abstract Boolean isCanDelete();
    public abstract String getPaymentProofId();
    public abstract boolean isPaymentProofComplete();
    public abstract String getEcnyAdderWalletID();
    public abstract String getEcnyLockerWalletID();
    /**
     * The full lists of the origin party's banks and QR codes, alongside the single-entry lookups
     * above.
     */
    public abstract List<Bank> getOriginBanks();
    public abstract List<QRCode> getOriginQRCodes();
    public abstract String getPriceDiff();
}
