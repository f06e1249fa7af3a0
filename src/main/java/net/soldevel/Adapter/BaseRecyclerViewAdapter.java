package net.soldevel.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract adapter.
 * Subclasses don't need to override the methods below:
 * getItemCount
 * onBindViewHolder
 * onCreateViewHolder
 *
 * @param <DataType> type of the items shown
 * @param <ViewHolder> BaseViewHolder<DataType> extends RecyclerView.ViewHolder
 */
public abstract class BaseRecyclerViewAdapter<DataType, ViewHolder extends BaseViewHolder<DataType>>  extends RecyclerView.Adapter<ViewHolder> {

    /**
     * listener for Adapter(ViewHolder)
     */
    private OnClickListener mOnClickListener;

    /**
     * java List data
     */
    private List<DataType> mData;

    /**
     * The list is kept by reference and may be null. getItemCount treats null as empty.
     */
    public BaseRecyclerViewAdapter(List<DataType> data) {
        super();
        this.mData = data;
    }

    /**
     * update data
     */
    public void setData(List<DataType> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    /**
     * get data
     * @return the list held by the adapter
     */
    public List<DataType> getData() {
        return this.mData;
    }

    /**
     * This needs a non-null list that supports addAll. After clearData it is a new ArrayList, so
     * adding works.
     */
    public void addData(List<DataType> data) {
        this.mData.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * clear data
     */
    public void clearData() {
        // This swaps in a new list instead of clearing, so the list the caller passed in is left
        // unchanged.
        this.mData = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * @see ViewHolder
     * @param viewHolder holder to bind
     * @param position item position
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // Binding is delegated to the holder with the item at this position.
        viewHolder.onBindViewHolder(mData.get(position));
    }

    /**
     *
     * @return number of items
     */
    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        ViewHolder viewHolder = onCreateViewHolderHook(viewGroup, viewType);
        // The listener is handed over when a holder is created. Calling setOnClickListener later
        // only affects holders created after that.
        viewHolder.setOnClickListener(mOnClickListener);
        return viewHolder;
    }

    protected abstract ViewHolder onCreateViewHolderHook(@NonNull ViewGroup viewGroup, int viewType);

    /**
     * inflate view
     * @param parent viewgroup
     * @param viewResId view resource id
     */
    protected View createView(ViewGroup parent, @LayoutRes int viewResId) {
        return LayoutInflater.from(parent.getContext()).inflate(viewResId, parent, false);
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public BaseRecyclerViewAdapter setOnClickListener(OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
        return this;
    }

    /**
     * items listener
     */
    public interface OnClickListener {
        void onClick(int position);
    }

}
