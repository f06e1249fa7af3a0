/*
 * Shows pay types as cell_pay_type rows, with each name view set up by UiUtil.setPayTypeView. The
 * constructor passes the list through PayType.sort with BANK, ALIPAY, WECHAT, UNIONPAYAPP and ECNY
 * before BaseRecyclerViewAdapter receives it. The base class then calls onCreateViewHolderHook and
 * each holder's onBindViewHolder.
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

public class PayTypeAdapter extends BaseRecyclerViewAdapter<PayType, PayTypeAdapter.ViewHolder> {

    public PayTypeAdapter(List<PayType> list) {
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
            // The holder keeps the parent's context from creation time because UiUtil needs it to
            // style the name view.
            UiUtil.setPayTypeView(mContext, mNameTextView, type);
        }
    }
}
