/*
 * Describes each payment method with three code strings (response, request, filter), display
 * resources, an edit activity class and a remind text id. newInstance turns a response code back
 * into a constant. The static helpers build a method list from a member's banks and QR codes,
 * reorder it against a preferred sequence, and keep only the methods enabled by the pay type
 * switches held in GlobalVars. The instance helpers pick status colors and text from a QRCode and
 * report which methods count as QR code types.
 */
package net.soldevel.Type;

import java.util.ArrayList;
import java.util.List;

import net.soldevel.R;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.presenter.activities.ReceiveTypeAddAlipayActivity;
import net.soldevel.presenter.activities.ReceiveTypeAddBankActivity;
import net.soldevel.presenter.activities.ReceiveTypeAddECNYActivity;
import net.soldevel.presenter.activities.ReceiveTypeAddUnionpayAppActivity;
import net.soldevel.presenter.activities.ReceiveTypeAddWechatActivity;
import net.soldevel.presenter.entities.Bank;
import net.soldevel.presenter.entities.QRCode;
import net.soldevel.presenter.entities.SystemInfo;

public enum PayType {
    /**
     * NULL and ALL_PAY have no edit page and use transparent colors and flag drawables.
     */
    NULL("-1", "-1",
            "-1", R.string.empty, R.color.transparent,
            R.color.transparent, R.color.transparent, R.drawable.flag_transparent,
            R.drawable.flag_transparent, null, R.string.empty),
    ALL_PAY("empty", "",
            "", R.string.empty, R.color.transparent,
            R.color.transparent, R.color.transparent, R.drawable.flag_transparent,
            R.drawable.flag_transparent, null, R.string.empty),
    BANK("Bank", "",
            "Bank", R.string.bank, R.color.background_bank,
            R.color.background_bank_stroke, R.color.pay_type_bank_text,
            R.drawable.recyclerview_receieve_type_status_rounded_corner,
            R.drawable.union_pay, ReceiveTypeAddBankActivity.class, R.string.use_same_bank_card),
    ALIPAY("Alipay", "1",
            "Alipay", R.string.alipay,
            R.color.background_bank, R.color.background_alipay, R.color.background_alipay,
            R.drawable.recyclerview_alipay_status_round_corner, R.drawable.alipay,
            ReceiveTypeAddAlipayActivity.class, R.string.use_same_alipay),
    WECHAT("WeChat", "2",
            "WeChat", R.string.wechat, R.color.background_bank,
            R.color.background_wechat, R.color.background_wechat,
            R.drawable.recyclerview_wechat_status_round_corner, R.drawable.we_chat,
            ReceiveTypeAddWechatActivity.class, R.string.use_same_wechat),
    UNIONPAYAPP("UnionPayAPP", "3",
            "UnionPayAPP", R.string.unionpay_cloud, R.color.background_bank,
            R.color.background_unionpayapp, R.color.background_unionpayapp,
            R.drawable.flag_transparent, R.drawable.payment_img_up,
            ReceiveTypeAddUnionpayAppActivity.class, R.string.use_same_cloudpay),
    ECNY("E-CNY", "4",
            "E-CNY", R.string.cny_e, R.color.background_bank,
            R.color.background_ecny, R.color.background_ecny,
            R.drawable.recyclerview_cny_status_round_corner, R.drawable.ecny,
            ReceiveTypeAddECNYActivity.class, R.string.digital_rmb_appoved),
    ;
    private String mResponseCode;
    private String mRequestCode;
    private String mFilterCode;
    private int mName;
    private int mColor;
    private int mStrokeColor;
    private int mTextColor;
    private int mReceiveTypeBackgroundRes;
    private int mIconBackgroundRes;
    private Class mEditPage;
    private int mOrderRemind;

    /**
     * Matches on the response code in declaration order; an unknown or null code returns ALL_PAY,
     * not NULL.
     */
    public static PayType newInstance(String code) {
        for (PayType payType : PayType.values()) {
            if (payType.getResponseCode().equals(code)) {
                return payType;
            }
        }
        return ALL_PAY;
    }

    /**
     * The last parameter is stored as mOrderRemind and read back through getOrderRemind.
     */
    PayType(String responseCode, String requestCode,
            String filterCode, int name,
            int color, int strokeColor,
            int textColor, int receiveTypeBackgroundRes,
            int iconBackgroundRes, Class editPage,
            int textSettingActivityRes) {
        mResponseCode = responseCode;
        mRequestCode = requestCode;
        mFilterCode = filterCode;
        mName = name;
        mColor = color;
        mStrokeColor = strokeColor;
        mTextColor = textColor;
        mReceiveTypeBackgroundRes = receiveTypeBackgroundRes;
        mIconBackgroundRes = iconBackgroundRes;
        mEditPage = editPage;
        mOrderRemind = textSettingActivityRes;
    }

    /**
     * Counts every constant but one: seven constants give 6.
     */
    public static int allPayTypeSize() {
        return PayType.values().length - 1;
    }

    public String getResponseCode() {
        return mResponseCode;
    }

    public String getRequestCode() {
        return mRequestCode;
    }

    public String getFilterCode() {
        return mFilterCode;
    }

    public int getName() {
        return mName;
    }

    public int getOrderRemind() {
        return mOrderRemind;
    }

    public int getColor() {
        return mColor;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public Class getEditPage() {
        return mEditPage;
    }

    public int getReceiveTypeBackgroundRes() {
        return mReceiveTypeBackgroundRes;
    }

    public int getIconBackgroundRes() {
        return mIconBackgroundRes;
    }

    /**
     * A null qrCode and any status other than APPROVED or REVIEW both give the not-pass color;
     * those two statuses use this type's own text color.
     */
    public int getStatusTextColor(QRCode qrCode) {
        if (qrCode == null) {
            return R.color.receive_type_not_pass;
        }
        int statusTextColor;
        switch (qrCode.getStatusType()) {
            case APPROVED:
            case REVIEW:
                statusTextColor = getTextColor();
                break;
            default:
                statusTextColor = R.color.receive_type_not_pass;
                break;
        }
        return statusTextColor;
    }

    /**
     * A null qrCode yields R.string.empty; otherwise the text comes from the QR code's status
     * type.
     */
    public int getStatusText(QRCode qrCode) {
        if (qrCode == null) {
            return R.string.empty;
        }
        return qrCode.getStatusType().getTextRes();
    }

    /**
     * BANK is added once, first, when banks is non-empty; QR code types follow in list order.
     * Example: two banks and QR codes of WECHAT, BANK, ALIPAY give [BANK, WECHAT, ALIPAY].
     */
    public static List<PayType> getPayTypes(List<Bank> banks, List<QRCode> qrCodes) {
        List<PayType> payTypes = new ArrayList<>();
        if (banks != null && !banks.isEmpty()) {
            payTypes.add(BANK);
        }
        payTypes.addAll(getPayTypes(qrCodes));
        return payTypes;
    }

    /**
     * Skips BANK entries so that BANK can come only from the bank list; repeated types are kept,
     * and a null list gives an empty list.
     */
    private static List<PayType> getPayTypes(List<QRCode> qrCodes) {
        List<PayType> payTypes = new ArrayList<>();
        if (qrCodes != null) {
            for (QRCode qrCode : qrCodes) {
                if (qrCode.getPayType() == BANK) {
                    continue;
                }
                payTypes.add(qrCode.getPayType());
            }
        }
        return payTypes;
    }

    /**
     * Output follows sortArray order, and a type is kept only if payTypes holds it; types missing
     * from sortArray are dropped, and duplicates in payTypes collapse to one. Example: [WECHAT,
     * BANK, ALIPAY] sorted by (BANK, ALIPAY, ECNY) gives [BANK, ALIPAY].
     */
    public static List<PayType> sort(List<PayType> payTypes, PayType... sortArray) {
        List<PayType> sorted = new ArrayList<>();
        for (PayType target : sortArray) {
            for (PayType source : payTypes) {
                if (target == source) {
                    sorted.add(target);
                    break;
                }
            }
        }
        return sorted;
    }

    /**
     * True for ALIPAY, WECHAT, UNIONPAYAPP and ECNY only; OrderConfig.isShowQrCode relies on it
     * for types its own switch does not list.
     */
    public boolean isQrCodePayType() {
        boolean isQrCodePayType;
        switch (this) {
            case ALIPAY:
            case WECHAT:
            case UNIONPAYAPP:
            case ECNY:
                isQrCodePayType = true;
                break;
            default:
                isQrCodePayType = false;
                break;
        }
        return isQrCodePayType;
    }

    /**
     * BANK is always enabled without checking the switches. Other types take the first switch
     * whose name equals their response code, and default to false when none matches.
     */
    public boolean isEnableSwitch() {
        boolean isEnable;
        if (this == BANK) {
            isEnable = true;
        } else {
            isEnable = false;
            for (SystemInfo.PayTypeSwitch switchInfo : GlobalVars.getPayTypeSwitch()) {
                if (getResponseCode().equals(switchInfo.getName())) {
                    isEnable = switchInfo.isSwitch();
                    break;
                }
            }
        }
        return isEnable;
    }

    /**
     * Skips ALL_PAY, but NULL goes through isEnableSwitch like the rest, so it appears only if a
     * switch entry carries its response code.
     */
    public static List<PayType> getEnableSwitchPayType() {
        List<PayType> payTypes = new ArrayList<>();
        for (PayType payType : PayType.values()) {
            if (payType != ALL_PAY) {
                if (payType.isEnableSwitch()) {
                    payTypes.add(payType);
                }
            }
        }
        return payTypes;
    }

    /**
     * Rebuilds the whole filtered list on every call just to count it.
     */
    public static int getEnableSwitchPaySize() {
        return getEnableSwitchPayType().size();
    }
}
