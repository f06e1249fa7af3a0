/*
 * Shows pay types as cell_pay_type rows, with each name view set up by
 * UiUtil.setPayTypeIconSizeView. The constructor passes the list through PayType.sort with BANK,
 * ALIPAY, WECHAT, UNIONPAYAPP and ECNY before handing it to BaseRecyclerViewAdapter. The base
 * class drives the rows through onCreateViewHolderHook and the holder's onBindViewHolder.
 */
package net.soldevel.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.soldevel.R;
import net.soldevel.Type.PayType;
import net.soldevel.Utils.UiUtil;

public class OrderListPayTypeAdapter extends BaseRecyclerViewAdapter<PayType, OrderListPayTypeAdapter.ViewHolder> {

    public OrderListPayTypeAdapter(List<PayType> list) {
        super(PayType.sort(list, PayType.BANK, PayType.ALIPAY, PayType.WECHAT, PayType.UNIONPAYAPP, PayType.ECNY));
    }

    @Override
    protected ViewHolder onCreateViewHolderHook(ViewGroup parent, int viewType) {
        return new ViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_pay_type, parent, false));
    }

    public static class ViewHolder extends BaseViewHolder<PayType> {
        private TextView mNameTextView;
        private Context mContext;

        public ViewHolder(Context context, View view) {
            super(view);
            mContext = context;
            mNameTextView = view.findViewById(R.id.cell_qrcode_name);
        }

        @Override
        public void onBindViewHolder(PayType type) {
            // Uses the icon-size variant, which is the only difference from PayTypeAdapter's
            // binding.
            UiUtil.setPayTypeIconSizeView(mContext, mNameTextView, type);
        }
    }
}
