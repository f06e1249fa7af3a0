/*
 * Shows an order's function types as a small nested list of labels. The input is first passed
 * through FunctionType.sort with the order array REAL_NAME_SYSTEM then WAIT_FUNCTION, and the
 * result goes to the base adapter. Each row reuses the pay-type cell layout, and
 * UiUtil.setFunctionTypeView fills its label.
 */
package net.soldevel.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.soldevel.R;
import net.soldevel.Type.FunctionType;
import net.soldevel.Utils.UiUtil;

public class FunctionTypeAdapter extends BaseRecyclerViewAdapter<FunctionType, FunctionTypeAdapter.ViewHolder> {
    public FunctionTypeAdapter(List<FunctionType> datas) {
        super(FunctionType.sort(datas, new FunctionType[] {FunctionType.REAL_NAME_SYSTEM, FunctionType.WAIT_FUNCTION}));
    }

    @Override
    protected ViewHolder onCreateViewHolderHook(ViewGroup parent, int viewType) {
        // The layout is cell_pay_type, so the label view is found by the cell_qrcode_name ID.
        return new ViewHolder(parent.getContext(), LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_pay_type, parent, false));
    }

    public static class ViewHolder extends BaseViewHolder<FunctionType> {
        private TextView mNameTextView;
        private Context mContext;

        public ViewHolder(Context context, View itemView) {
            super(itemView);
            // The parent's context is kept because UiUtil.setFunctionTypeView needs it on every
            // bind.
            mContext = context;
            mNameTextView = itemView.findViewById(R.id.cell_qrcode_name);
        }

        @Override
        public void onBindViewHolder(FunctionType functionType) {
            UiUtil.setFunctionTypeView(mContext, mNameTextView, functionType);
        }
    }
}
