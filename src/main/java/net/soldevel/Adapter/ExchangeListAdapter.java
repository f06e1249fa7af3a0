/*
 * Binds a list of exchange orders to RecyclerView rows. Each row shows a region badge, online and
 * VIP markers, a quantity range, the total, the rate, the price change, and nested pay-type and
 * function-type lists. Rows owned by the current member get a distinct background and a "my order"
 * label, and their buy/sell action text is hidden. Row clicks come back to the adapter, which
 * reads the row position from the view tag set during binding and passes it to the registered
 * listener. Calling showUnmaskView(View) creates a guided overlay; the next bind of row 0
 * registers two highlight steps on that row's views, and finishing the overlay drops it and
 * records completion in shared preferences.
 */
package net.soldevel.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.soldevel.CustomViews.PartUnmaskView;
import net.soldevel.R;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.Utils.WalletUtil;
import net.soldevel.presenter.entities.ExchangeItem;
import net.soldevel.presenter.entities.QueryRate;

public class ExchangeListAdapter extends RecyclerView.Adapter<ExchangeListAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * Replaced on every addAll call.
     */
    private QueryRate mQueryRate;
    /**
     * The caller's list is held by reference, so add, remove and clear here change that same list.
     */
    private ArrayList<ExchangeItem> mData;
    private OnItemClickListener mOnItemClickListener = null;
    /**
     * Created by showUnmaskView and set back to null when the last overlay step is finished; while
     * it is null, binding registers no steps.
     */
    private PartUnmaskView mPartUnmaskView;
    /**
     * Keeps a rebind of row 0 from registering the steps a second time; it is reset to false for
     * each new overlay.
     */
    private boolean mUnmaskStepsAdded;
    private Context mContext;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public ExchangeListAdapter(Context context, ArrayList<ExchangeItem> data){
        this.mContext = context;
        this.mData = data;
    }

    /**
     * Attaches a fresh overlay to the given view and forces a full rebind, so row 0 binds again
     * and can register its steps on the new overlay.
     */
    public void showUnmaskView(View view) {
        mPartUnmaskView = new PartUnmaskView(view.getContext()).addToViewGroup(view);
        mUnmaskStepsAdded = false;
        this.notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.cell_exchange_item, parent, false);
        // Every row root shares this adapter as its click listener; onClick tells rows apart by
        // the position tag.
        view.setOnClickListener(this);
        ViewHolder viewHolder = new ViewHolder(view);

        // mRootView is the same object as itemView and is only used to set the row background.
        viewHolder.mRootView = view;
        viewHolder.user_title_button = view.findViewById(R.id.user_title_button);
        viewHolder.user_status_button = view.findViewById(R.id.user_status_button);
        viewHolder.mVipStatusBackgroundView = view.findViewById(R.id.vip_status_background_view);
        viewHolder.mVipStatusTextView = view.findViewById(R.id.cell_exchange_item_vip_status);
        // This ID and the amount_text ID are resolved through net.soldevel.gplayer_a.R rather than
        // the app's own R class.
        viewHolder.nickname_text = view.findViewById(net.soldevel.gplayer_a.R.id.nickname_text);
        viewHolder.quantity_text = view.findViewById(R.id.quantity_text);
        viewHolder.percentage_text = view.findViewById(R.id.percentage_text);
        viewHolder.up_down_image_view = view.findViewById(R.id.up_down_image_view);
        viewHolder.limit_text = view.findViewById(R.id.limit_text);
        viewHolder.amount_text = view.findViewById(net.soldevel.gplayer_a.R.id.amount_text);
        viewHolder.price_text = view.findViewById(R.id.price_text);
        viewHolder.mSelfOrderTextView = view.findViewById(R.id.cell_exchange_item_right_top_text_view);
        viewHolder.mOrderTypeView = view.findViewById(R.id.cell_exchange_order_type_view);
        viewHolder.mPayTypeRecyclerView = view.findViewById(R.id.adapter_exchange_list_recycle_view);
        viewHolder.mFunctionTypeRecyclerView = view.findViewById(R.id.adapter_exchange_function_list_recycle_view);
        viewHolder.priceDiff_text = view.findViewById(R.id.priceDiff_text);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Runs on every bind but only does something for row 0 while an overlay is waiting for its
        // steps.
        this.showUnmaskView(holder, position);

        ExchangeItem exchangeItem = getItem(position);
        // The background is set on both branches so a recycled holder never keeps the colour of
        // its previous row.
        holder.mRootView.setBackgroundResource(CheckUtil.isSelfMemberUid(exchangeItem.getPlatformUid()) ? R.color.transaction_self_background : R.color.white);
        // The position tag is read back in onClick, so it must be rewritten on every bind as
        // recycled views move between positions.
        holder.itemView.setTag(position);
        holder.user_title_button.setText(setRegionNickName(exchangeItem.getRegionNickName()));
        holder.user_status_button.setVisibility(exchangeItem.isOnLine() ? View.VISIBLE : View.INVISIBLE);
        holder.mVipStatusBackgroundView.setVisibility(exchangeItem.isOrderUserLevelUnVip() ? View.GONE : View.VISIBLE);
        holder.mVipStatusTextView.setText(exchangeItem.getOrderUserLevel());
        holder.nickname_text.setText(exchangeItem.getNickName());
        holder.quantity_text.setText(this.getQuantity(exchangeItem));
        holder.amount_text.setText(ResourceUtil.getString(R.string.lump_sum) + "：" + EditUtil.integerFormat(exchangeItem.getAmount()) + ResourceUtil.getString(R.string.renminbi));
        holder.price_text.setText(ResourceUtil.getString(R.string.rate_colon) + "：" + EditUtil.decimalFormat(exchangeItem.getPrice().doubleValue(), WalletUtil.WalletType.Main) + ResourceUtil.getString(R.string.renminbi));
        holder.limit_text.setText("");
        // R.string.empty is set explicitly so a recycled row does not keep the "my order" label.
        holder.mSelfOrderTextView.setText(CheckUtil.isSelfMemberUid(exchangeItem.getPlatformUid()) ? R.string.my_order_title : R.string.empty);
        // Only an order type of exactly "buy" gives sold_to_him; any other value, including null,
        // gives buy_with_him.
        holder.mOrderTypeView.setText("buy".equals(exchangeItem.getOrderType()) ? R.string.sold_to_him : R.string.buy_with_him);
        holder.mOrderTypeView.setVisibility(CheckUtil.isSelfMemberUid(exchangeItem.getPlatformUid()) ? View.GONE : View.VISIBLE);
        // New nested adapters are created on every bind, so the nested lists always match the
        // bound item.
        holder.mPayTypeRecyclerView.setAdapter(new PayTypeAdapter(exchangeItem.getPayTypes()));
        holder.mFunctionTypeRecyclerView.setAdapter(new FunctionTypeAdapter(exchangeItem.getFunctionTypes()));
        setPriceFluctuationsUI(exchangeItem, holder);
    }

    @SuppressLint("ResourceType")
    private void showUnmaskView(ViewHolder holder, int position) {
        // The first bind of row 0 adds both steps once for each new overlay.
        if (position == 0 && mPartUnmaskView != null && !mUnmaskStepsAdded) {
            // The flag is set before the steps are added, so any rebind of row 0 while the overlay
            // is pending skips this block.
            mUnmaskStepsAdded = true;
            // Adds two steps in order: the first highlights the nickname, region button, VIP badge
            // and function types with a "next" button; the second highlights the quantity, total,
            // self-order label and pay types with a "finish" button and the completion handler.
            mPartUnmaskView
                    .addUnmaskView(new PartUnmaskView.UnmaskInfo(holder.nickname_text, holder.user_title_button, holder.mVipStatusBackgroundView, holder.mFunctionTypeRecyclerView)
                            .setDescriptionText(ResourceUtil.getString(R.string.user_nickname_user_payment_method)).setButtonText(R.string.next))
                    .addUnmaskView(new PartUnmaskView.UnmaskInfo(holder.quantity_text, holder.amount_text, holder.mSelfOrderTextView, holder.mPayTypeRecyclerView)
                            .setDescriptionText(ResourceUtil.getString(R.string.amount_order_quantity, GlobalVars.getMainCoinType(), GlobalVars.getMainCoinType())).setButtonText(R.string.finish)
                    .setOnClickListener(new PartUnmaskView.OnClickListener() {
                        @Override
                        public void onClick() {
                            // Clearing the reference stops later binds from registering steps, and
                            // the preference key stores that the walkthrough was finished.
                            mPartUnmaskView = null;
                            SharedPreferencesManager.getInstance().putBoolean(SharedPreferencesManager.getInstance().KEY_EXCHANGE_LIST_UNMASK_DESCRIPTION_COMPLETE, true);
                        }
                    }));
        }
    }

    @SuppressLint("ResourceType")
    private @StringRes int setRegionNickName(String regionNickName) {
        @StringRes int resId;
        switch (regionNickName) {
            case "Anhui":
                resId = R.string.anhui_abbr;
                break;
            case "Beijing":
                resId = R.string.beijing_abbr;
                break;
            case "Chongqing":
                resId = R.string.chongqing_abbr;
                break;
            case "Fujian":
                resId = R.string.fujian_abbr;
                break;
            case "Gansu":
                resId = R.string.gansu_abbr;
                break;
            case "Guangdong":
                resId = R.string.guangdong_abbr;
                break;
            case "Guangxi":
                resId = R.string.guangxi_abbr;
                break;
            case "Guizhou":
                resId = R.string.guizhou_abbr;
                break;
            case "Hainan":
                resId = R.string.hainan_abbr;
                break;
            case "Hebei":
                resId = R.string.hebei_abbr;
                break;
            case "Heilongjiang":
                resId = R.string.heilongjiang_abbr;
                break;
            case "Henan":
                resId = R.string.henan_abbr;
                break;
            case "HongKong":
                resId = R.string.hongkong_abbr;
                break;
            case "Hubei":
                resId = R.string.hubei_abbr;
                break;
            case "Hunan":
                resId = R.string.hunan_abbr;
                break;
            case "Jiangsu":
                resId = R.string.jiangsu_abbr;
                break;
            case "Jiangxi":
                resId = R.string.jiangxi_abbr;
                break;
            case "Jilin":
                resId = R.string.jilin_abbr;
                break;
            case "Liaoning":
                resId = R.string.liaoning_abbr;
                break;
            case "Macau":
                resId = R.string.macau_abbr;
                break;
            case "InnerMongolia":
                resId = R.string.innermongolia_abbr;
                break;
            case "Ningxia":
                resId = R.string.ningxia_abbr;
                break;
            case "Qinghai":
                resId = R.string.qinghai_abbr;
                break;
            case "Shaanxi":
                resId = R.string.shaanxi_abbr;
                break;
            case "Shandong":
                resId = R.string.shandong_abbr;
                break;
            case "Shanghai":
                resId = R.string.shanghai_abbr;
                break;
            case "Shanxi":
                resId = R.string.shanxi_abbr;
                break;
            case "Sichuan":
                resId = R.string.sichuan_abbr;
                break;
            case "Tianjin":
                resId = R.string.tianjin_abbr;
                break;
            case "Tibet":
                resId = R.string.tibet_abbr;
                break;
            case "Xinjiang":
                resId = R.string.xinjiang_abbr;
                break;
            case "Yunnan":
                resId = R.string.yunnan_abbr;
                break;
            case "Zhejiang":
                resId = R.string.zhejiang_abbr;
                break;
            default:
                // Any name not listed above, including an empty string, maps to all_abbr.
                resId = R.string.all_abbr;
        }
        return resId;
    }

    @Override
    public void onClick(View v)
    {
        if (mOnItemClickListener != null)
        {
            // The tag is the Integer set in onBindViewHolder, so it holds the position as of the
            // last bind.
            int position = (int) v.getTag();
            mOnItemClickListener.onItemClick(v, position);
        }
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Appends to the end and sends a single-item insert notification for the new last index.
     */
    public void add(ExchangeItem item) {
        mData.add(item);
        notifyItemInserted(mData.size() - 1);
    }

    /**
     * Items are appended one by one, each with its own insert notification; for example, three
     * items added to a list of five notify positions 5, 6 and 7.
     */
    public void addAll(List<ExchangeItem> items, QueryRate queryRate) {
        mQueryRate = queryRate;
        for (ExchangeItem item : items) {
            add(item);
        }
    }

    /**
     * Removes the first element equal to item and does nothing if none matches.
     */
    private void remove(ExchangeItem item) {
        int position = mData.indexOf(item);
        if (position > -1) {
            mData.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Removes from the front one at a time, so a list of n items produces n removal notifications,
     * each at position 0.
     */
    public void clear() {
        while (getItemCount() > 0) {
            remove(getItem(0));
        }
    }

    /**
     * An out-of-range position throws IndexOutOfBoundsException from the list.
     */
    public ExchangeItem getItem(int position){
        return mData.get(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Builds the quantity text. A split order shows a range, for example lower 100 and upper 500
     * give "100 - 500"; otherwise only the upper limit is shown. The coin type and coin label
     * follow the number.
     */
    private String getQuantity(ExchangeItem item){
        String result = "";
        String lowerLimit = "", upperLimit = "";
        if (item.isSplit()) {
            lowerLimit = EditUtil.integerFormat(item.getLowerLimit()) + " - ";
        }
        upperLimit = EditUtil.integerFormat(item.getUpperLimit());
        result += ResourceUtil.getString(R.string.amount) + "：" + lowerLimit + upperLimit + GlobalVars.getMainCoinType() + ResourceUtil.getString(R.string.coin);
        return result;
    }

    // The price is a rate around 1.0; shows its deviation from 1.0 as a whole percentage.
    private void setPriceFluctuationsUI(ExchangeItem exchangeItem, ViewHolder holder){
        // The sign starts as "-" and becomes "+" only for a positive value, and the absolute value
        // is printed after it.
        String positive = "-";
        // Worked examples: a price of 1.05 gives round(105.0) - 100 = 5, shown as "(+5%)" with the
        // up icon; 0.97 gives -3, shown as "(-3%)" with the down icon; 1.004 rounds to 100 and
        // gives 0, which uses the flat icon. Math.toIntExact throws ArithmeticException if the
        // result does not fit in an int.
        int value = Math.toIntExact(Math.round(exchangeItem.getPrice().doubleValue() * 100) - 100);
        int imageResId = R.drawable.price_flat;
        int colorResId = R.color.price_flat;

        if (value > 0) {
            positive = "+";
            imageResId = R.drawable.price_up;
            colorResId = R.color.price_up;
        } else if (value < 0) {
            imageResId = R.drawable.price_down;
            colorResId = R.color.price_down;
        }

        holder.up_down_image_view.setImageResource(imageResId);
        holder.percentage_text.setTextColor(ResourceUtil.getColor(colorResId));
        holder.percentage_text.setText("(" + positive + Math.abs(value) + "%)");

        // The difference is shown only when the string is non-empty and not exactly "0", so "0.0"
        // is still shown; the else branch clears text left over from a recycled row.
        if (!exchangeItem.getPriceDiff().isEmpty() && !exchangeItem.getPriceDiff().equals("0")) {
            holder.priceDiff_text.setText("( " + ResourceUtil.getString(R.string.price_difference, EditUtil.integerFormat(exchangeItem.getPriceDiff()), ResourceUtil.getString(R.string.renminbi)) + " )");
        } else {
            holder.priceDiff_text.setText("");
        }
    }

    /**
     * Caches each row's views once in onCreateViewHolder, so binding does not call findViewById
     * again.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        private Button user_title_button;
        private Button user_status_button;
        private ConstraintLayout mVipStatusBackgroundView;
        private TextView mVipStatusTextView;
        private TextView nickname_text;
        private TextView quantity_text;
        private TextView percentage_text;
        private ImageView up_down_image_view;
        private TextView limit_text;
        private TextView amount_text;
        private TextView price_text;
        private TextView mSelfOrderTextView;
        private TextView mOrderTypeView;
        private RecyclerView mPayTypeRecyclerView, mFunctionTypeRecyclerView;
        private TextView priceDiff_text;
        private View mRootView;

        public ViewHolder(View itemView)
        {
            super(itemView);
        }
    }
}
