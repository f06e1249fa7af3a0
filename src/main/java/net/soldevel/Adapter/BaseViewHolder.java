package net.soldevel.Adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Binds the item data to this view holder.
     * @see BaseRecyclerViewAdapter
     * @param t item data
     */
    public abstract void onBindViewHolder(T t);

    /**
     *
     * @param listener view clicked listener
     */
    public BaseViewHolder setOnClickListener(BaseRecyclerViewAdapter.OnClickListener listener) {
        // With a null listener no click handler is set. The position is read at click time and can
        // be RecyclerView.NO_POSITION while a layout is pending.
        if (listener != null) {
            this.itemView.setOnClickListener(view -> {
                listener.onClick(getAdapterPosition());
            });
        }
        return this;
    }
}
