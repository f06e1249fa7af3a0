/*
 * Plain holder for one transaction row: claim time, status, amount, address and type, all public
 * and set at construction.
 */
package net.soldevel.presenter.entities;

import net.soldevel.Type.TxStatusType;
import net.soldevel.Type.TxType;

public class TxItem {

    public String claimTime;
    public TxStatusType txStatusType;
    public int amount;
    public String address;
    public TxType txType;

    public TxItem(String claimTime, TxStatusType txStatusType, int amount, String address, TxType txType){
        this.claimTime = claimTime;
        this.txStatusType = txStatusType;
        this.amount = amount;
        this.address = address;
        this.txType = txType;
    }

}
