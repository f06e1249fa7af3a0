/*
 * Serializable view of an Order plus an online flag; every getter except isOnLine forwards to the
 * wrapped Order. getPayTypes builds its list from the order's banks and QR codes, and
 * getFunctionTypes builds its list from the real-name and handshake flags.
 */
package net.soldevel.presenter.entities;

import java.io.Serializable;
import java.util.ArrayList;

import net.soldevel.Type.FunctionType;
import net.soldevel.Type.PayType;

public class ExchangeItem implements Serializable {

    private Order mOrder;
    private boolean mIsOnLine;

    /**
     * pOrder must be non-null, because every getter except isOnLine dereferences it.
     */
    public ExchangeItem(Order pOrder, boolean pIsOnLine) {
        mOrder = pOrder;
        mIsOnLine = pIsOnLine;
    }

    public ArrayList<PayType> getPayTypes() {
        // The cast requires PayType.getPayTypes to return an ArrayList; any other List type would
        // fail with ClassCastException, and the same holds for the casts below.
        return (ArrayList<PayType>) PayType.getPayTypes(mOrder.getOriginBanks(), mOrder.getOriginQRCodes());
    }

    public ArrayList<FunctionType> getFunctionTypes() {
        return (ArrayList<FunctionType>) FunctionType.getFunctionTypes(mOrder.isRealName(), mOrder.isNeedHandshake());
    }

    public ArrayList<QRCode> getQRCodes() {
        return (ArrayList<QRCode>) mOrder.getOriginQRCodes();
    }

    public String getPlatformUid() {
        return mOrder.getPlatformUid();
    }

    public String getNickName() {
        return mOrder.getPlatformUserNick();
    }

    public Double getPrice() {
        return mOrder.getPrice();
    }

    public float getAmount() {
        return mOrder.getAmount();
    }

    public float getQuantity() {
        return mOrder.getQuantity();
    }

    public String getOrderid() {
        return mOrder.getOrderId();
    }

    public String getOrderType() {
        return mOrder.getOrderType();
    }

    public ArrayList<Bank> getBanks() {
        return (ArrayList<Bank>) mOrder.getOriginBanks();
    }

    public String getCoinType() {
        return mOrder.getCoinType();
    }

    public boolean isOnLine() {
        return mIsOnLine;
    }

    public int getLowerLimit() {
        return mOrder.getLowerLimit();
    }

    public int getIncrementBase() {
        return mOrder.getIncrementBase();
    }

    public int getUpperLimit() {
        return mOrder.getUpperLimit();
    }

    public String getPayReference() {
        return mOrder.getPayReference();
    }

    public boolean isRealName() {
        return mOrder.isRealName();
    }

    public boolean isNeedHandshake() {
        return mOrder.isNeedHandshake();
    }

    public boolean isSplit(){
        return mOrder.isSplit();
    }

    public String getOrderUserLevel() {
        return mOrder.getOrderUserLevel();
    }

    public boolean isOrderUserLevelUnVip() {
        // An empty level string counts as non-VIP; the level must not be null, since isEmpty is
        // called on it directly.
        return mOrder.getOrderUserLevel().isEmpty();
    }

    public String getRegionNickName() {
        return mOrder.getRegionName();
    }

    public String getPriceDiff() {
        return mOrder.getPriceDiff();
    }

}
