/*
 * Lists receiving accounts in two row layouts. BANK items use cell_receive_type_list_item and show
 * the account, while every other pay type uses cell_another_receive_type_list_item and shows
 * either a reject reason or a bank note, depending on whether its QR code is NOT_APPROVED.
 * getItemViewType picks 0 or 1 from the pay type, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder branches on the same value. Row clicks go to an optional
 * BaseAdapterListener with the bound position.
 */
package net.soldevel.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.soldevel.Listener.BaseAdapterListener;
import net.soldevel.R;
import net.soldevel.presenter.entities.QRCode;
import net.soldevel.presenter.entities.ReceiveTypeListItem;

public class ReceiveTypeListAdapter extends RecyclerView.Adapter<ReceiveTypeListAdapter.ViewHolder> {

    @Override
    public int getItemViewType(int position) {
        // BANK maps to 0 and every other pay type to 1, the same values that
        // getViewLayoutResourceViewId and onBindViewHolder switch on.
        switch (mData.get(position).getPayType()) {
            case BANK : return 0;
            default: return 1;
        }
    }

    /**
     * Every id is looked up in both layouts, so a view missing from a layout leaves its field
     * null; binding touches account_text only for type 0 and the reject/note views only for type
     * 1.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private View mRootView;
        private LinearLayout pay_type_item_view;
        private TextView name_text;
        private TextView account_text;
        private TextView reject_reason_text;
        private TextView detail_text;
        private TextView mStatusTextView;
        private ImageView payTypeImageView;
        private ImageView mPassImageView;
        private TextView mBankNoteTextView;

        public ViewHolder(View v) {
            super(v);
        }
    }

    private ArrayList<ReceiveTypeListItem> mData;
    private BaseAdapterListener mMoreActionListener;
    /**
     * Holds the most recently inflated row and is overwritten by each onCreateViewHolder call.
     */
    private View v;

    public ReceiveTypeListAdapter(ArrayList<ReceiveTypeListItem> data) {
        mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        v = LayoutInflater.from(parent.getContext())
                .inflate(getViewLayoutResourceViewId(viewType), parent, false);
        final ViewHolder viewHolder = new ViewHolder(v);
        viewHolder.mRootView = v;
        viewHolder.pay_type_item_view = v.findViewById(R.id.pay_type_item_view);
        viewHolder.name_text = v.findViewById(R.id.name_text);
        viewHolder.account_text = v.findViewById(R.id.account_text);
        viewHolder.reject_reason_text = v.findViewById(R.id.reject_reason_text);
        viewHolder.detail_text = v.findViewById(R.id.detail_text);
        viewHolder.mStatusTextView = v.findViewById(R.id.status_text_view);
        viewHolder.payTypeImageView = v.findViewById(R.id.pay_type_imageview);
        viewHolder.mPassImageView = v.findViewById(R.id.pass_imageview);
        viewHolder.mBankNoteTextView = v.findViewById(R.id.bank_note_text);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ReceiveTypeListItem item = mData.get(position);

        // Row background and icon come from the pay type, while the status text, its background,
        // its visibility and the pass icon's visibility come from the item.
        holder.pay_type_item_view.setBackgroundResource(item.getPayType().getReceiveTypeBackgroundRes());
        holder.payTypeImageView.setBackgroundResource(item.getPayType().getIconBackgroundRes());
        holder.name_text.setText(item.getName());
        holder.mStatusTextView.setBackground(item.getStatusBackground());
        holder.mStatusTextView.setText(item.getStatusText());
        holder.mStatusTextView.setVisibility(item.getStatusTextVisibility());
        holder.mPassImageView.setVisibility(item.getPassImageViewVisibility());

        switch (getItemViewType(position)) {
            case 0 :
                holder.account_text.setText(item.getAccount());
                break;
            case 1 :
                // Both texts are set on every bind, one filled and the other blanked, so a
                // recycled row never keeps the previous item's reject reason or note.
                if (item.getQRCode().equalsStatus(QRCode.StatusType.NOT_APPROVED)) {
                    holder.reject_reason_text.setText(item.getRejectReason());
                    holder.mBankNoteTextView.setText("");
                } else {
                    holder.mBankNoteTextView.setText(item.getBankNoteText());
                    holder.reject_reason_text.setText("");
                }
                break;
        }

        // The lambda captures the bound position, and clicks are ignored while no listener is set.
        holder.mRootView.setOnClickListener((v) -> {
            if(mMoreActionListener != null) {
                mMoreActionListener.onClick(position);
            }
        });
    }

    public void setMoreActionListener(BaseAdapterListener listener) {
        this.mMoreActionListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mData == null ? 0 : mData.size();
    }

    /**
     * Type 0 inflates the bank layout, and any other value inflates the alternate layout.
     */
    private int getViewLayoutResourceViewId(int viewType) {
        switch (viewType) {
            case 0 : return R.layout.cell_receive_type_list_item;
            default: return R.layout.cell_another_receive_type_list_item;
        }
    }
}
