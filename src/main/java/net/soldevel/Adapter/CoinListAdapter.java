/*
 * Lists strings as rows built from cell_coin_item, writing each string into coin_name_text. Row
 * clicks all go through this adapter's onClick. The position saved in the row's tag during
 * onBindViewHolder is cast back to int and forwarded, with the clicked view, to the
 * OnItemClickListener if one is registered.
 */
package net.soldevel.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.soldevel.R;

public class CoinListAdapter extends RecyclerView.Adapter<CoinListAdapter.ViewHolder> implements View.OnClickListener {

    private Context                 mContext;
    private OnItemClickListener     mOnItemClickListener = null;
    private ArrayList<String>                  mData;

    public CoinListAdapter(Context context, ArrayList<String> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View v = LayoutInflater.from(mContext).inflate(R.layout.cell_coin_item, viewGroup, false);
        ViewHolder holder = new ViewHolder(v);
        // Every row shares this adapter as its listener, which works only because binding records
        // the position on the view.
        v.setOnClickListener(this);

        holder.coin_name_text = v.findViewById(R.id.coin_name_text);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        String data = mData.get(i);

        // the position is read back in onClick
        viewHolder.itemView.setTag(i);

        viewHolder.coin_name_text.setText(data);
    }

    @Override
    public void onClick(View view) {
        if (mOnItemClickListener != null) {
            // The cast expects the Integer tag put there by onBindViewHolder. With no listener
            // registered, nothing happens.
            mOnItemClickListener.onItemClick(view, (int)view.getTag());
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {

        // A null list would throw here, so the constructor must receive a list.
        return mData.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public TextView  coin_name_text;

        public ViewHolder(View v) {
            super(v);
        }
    }

}
