/*
 * Binds a list of transaction items into rows of a RecyclerView: onCreateViewHolder inflates one
 * row layout and caches its six child views in a ViewHolder, and onBindViewHolder fills those
 * views from the item at a given position. Row text is built in two stages: first a label set
 * chosen by transaction type, then a status suffix and status icon chosen by status. The adapter
 * keeps the list it is given rather than a copy, so getItemCount and binding both read that same
 * list.
 */
package net.soldevel.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.soldevel.R;
import net.soldevel.Type.TxStatusType;
import net.soldevel.presenter.entities.TxItem;

public class TxListAdapter extends RecyclerView.Adapter<TxListAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Held by reference, so size and contents are read live from the caller's list.
     */
    private ArrayList<TxItem> mData;

    public TxListAdapter(Context mContext, ArrayList<TxItem> mData) {
        this.mContext = mContext;
        this.mData = mData;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.cell_tx_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        viewHolder.type_icon_view = v.findViewById(R.id.type_icon_view);
        viewHolder.status_text = v.findViewById(R.id.status_text);
        viewHolder.status_icon_view = v.findViewById(R.id.status_icon_view);
        viewHolder.claim_time_text = v.findViewById(R.id.claim_time_text);
        viewHolder.amount_text = v.findViewById(net.soldevel.gplayer_a.R.id.amount_text);
        viewHolder.address_text = v.findViewById(R.id.address_text);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TxItem txDetail = mData.get(position);
        // Labels start empty, so a type outside the five cases leaves the type text, amount prefix
        // and address prefix blank, and the type icon is not set here.
        String type = "";
        String amount = "";
        String address = "";
        switch (txDetail.txType) {
            case send:
                holder.type_icon_view.setImageResource(R.drawable.history_icon_send_0);
                type = "轉出";
                amount = "轉出金額 ";
                address = "收款地址: ";
                break;
            case receive:
                holder.type_icon_view.setImageResource(R.drawable.history_icon_recrive_0);
                type = "轉入";
                amount = "轉入金額 ";
                address = "付款地址: ";
                break;
            case rechargeWechat:
                holder.type_icon_view.setImageResource(R.drawable.history_icon_wechatpay_0);
                type = "微信充值";
                amount = "轉入金額 ";
                address = "付款地址: ";
                break;
            case rechargeAlipay:
                holder.type_icon_view.setImageResource(R.drawable.history_icon_paypal_0);
                type = "支付寶充值";
                amount = "轉入金額 ";
                address = "付款地址: ";
                break;
            case rechargeBank:
                holder.type_icon_view.setImageResource(R.drawable.history_icon_creditcard_0);
                type = "銀行卡充值";
                amount = "轉入金額 ";
                address = "付款地址: ";
                break;
        }
        // The status suffix is appended to the type label, so a send item with success status
        // shows the send label followed by the success suffix; any other status adds nothing and
        // leaves the status icon unchanged.
        if (txDetail.txStatusType == TxStatusType.success) {
            type += "成功";
            holder.status_icon_view.setImageResource(R.drawable.history_icon_ssuccess_0);
        } else if (txDetail.txStatusType == TxStatusType.ng) {
            type += "失敗";
            holder.status_icon_view.setImageResource(R.drawable.history_icon_fault_0);
        }else if (txDetail.txStatusType == TxStatusType.inprocess) {
            type += "中";
            holder.status_icon_view.setImageResource(R.drawable.history_icon_ing_0);
        }
        holder.status_text.setText(type);
        String time = txDetail.claimTime;
        holder.claim_time_text.setText(time);

        // Amount text is the type's prefix, the item's amount and a fixed currency suffix; for
        // example, a receive of 50 gives the receive prefix followed by 50 CNY.
        holder.amount_text.setText(amount + (txDetail.amount) + " CNY");
        holder.address_text.setText(address + txDetail.address);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView type_icon_view;
        public TextView status_text;
        public ImageView status_icon_view;
        public TextView claim_time_text;
        public TextView amount_text;
        public TextView address_text;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
