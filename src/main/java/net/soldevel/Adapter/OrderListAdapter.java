/*
 * Binds exchange orders to swipeable list rows, filling each row either from a live order (LOCK,
 * UNLOCK) or from a closed order record (CANCEL, FINISH). onBindViewHolder runs three switches
 * over the item's status. The first sets the waiting-time text and, for a waiting locked order,
 * starts a per-row CountDownTimer that runs to the order deadline. The second fills the title,
 * nickname, date, buy/sell text and quantity, and the third picks the row styling and lets only
 * UNLOCK rows be swiped. Row clicks and the swipe-menu delete and stop buttons all report through
 * one OnItemClickListener, tagged with a SwipeMenuType, and showUnmaskView(View) can attach a
 * one-time guide step to the first row.
 */
package net.soldevel.Adapter;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import java.util.Date;
import java.util.List;
import java.util.Set;

import net.soldevel.CustomViews.PartUnmaskView;
import net.soldevel.R;
import net.soldevel.Type.OrderStatus;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.ConvertUtil;
import net.soldevel.Utils.DateFormatterUtil;
import net.soldevel.Utils.DrawableUtil;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.Logger;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.presenter.entities.ExchangeOrderListAdapterItem;
import net.soldevel.presenter.entities.MilliSecondFormatter;
import net.soldevel.presenter.entities.OrderList;
import net.soldevel.presenter.interfaces.BaseOrder;

public class OrderListAdapter extends RecyclerView.Adapter<OrderListAdapter.ViewHolder> implements View.OnClickListener{

    private PartUnmaskView mPartUnmaskView;
    /**
     * Set once the guide step for position 0 has been added, so later rebinds of row 0 do not add
     * it again; showUnmaskView(View) resets it to false.
     */
    private boolean mUnmaskStepAdded;
    private List<ExchangeOrderListAdapterItem> mData;
    private Set<String> mMark;
    /**
     * Receives plain row clicks and swipe-menu button clicks; set through setOnItemClickListener.
     */
    private OnItemClickListener mOnItemClickListener=null;
    private Context mContext;
    /**
     * Last countdown length computed by getFormatCountdownTime, in milliseconds.
     */
    private Long mFormatCountdownTime;
    private MilliSecondFormatter mMilliSecondFormatter;
    /**
     * Keeps each row's SwipeRevealLayout open/closed state keyed by the position string, so a
     * recycled row shows the state of the item it now holds.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();


    /**
     * NONE marks a plain row click, and ORDER_DELETE and ORDER_STOP mark the two swipe-menu
     * buttons.
     */
    public enum SwipeMenuType {ORDER_DELETE,ORDER_STOP,NONE}

    public OrderListAdapter(Context context, List<ExchangeOrderListAdapterItem> data, Set<String> mark) {
        this.mContext = context;
        mData = data;
        mMark = mark;
    }

    /**
     * Wraps the given view in a new PartUnmaskView and rebinds every row, so position 0 is bound
     * again and can register its guide step through the private overload.
     */
    public void showUnmaskView(View v){
        mPartUnmaskView = new PartUnmaskView(v.getContext()).addToViewGroup(v);
        mUnmaskStepAdded = false;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(mContext).inflate(R.layout.cell_order_list_item, parent, false);
        final ViewHolder viewHolder = new ViewHolder(v);
        // Root clicks go to onClick(View), which reports the view's tag as the position.
        v.setOnClickListener(this);

        viewHolder.mRootView = v;
        viewHolder.mItemView = v.findViewById(R.id.relativelayout);
        viewHolder.user_title_button = v.findViewById(R.id.user_title_button);
        viewHolder.user_status_button = v.findViewById(R.id.user_status_button);
        viewHolder.nickname_text = v.findViewById(net.soldevel.gplayer_a.R.id.nickname_text);
        viewHolder.claim_time_text = v.findViewById(R.id.claim_time_text);
        viewHolder.buy_sell_text = v.findViewById(R.id.buy_sell_text);
        viewHolder.pay_status_text = v.findViewById(R.id.pay_status_text);
        viewHolder.wait_time_text = v.findViewById(R.id.wait_time_text);
        viewHolder.quantity_text = v.findViewById(R.id.quantity_text);
        viewHolder.mSwipeRevealLayout = v.findViewById(R.id.swipeLayout);
        viewHolder.mDeleteOrderButton = v.findViewById(R.id.button_delete);
        viewHolder.mStopOrderButton = v.findViewById(R.id.button_stop);
        viewHolder.mStopOrderText = v.findViewById(R.id.stop_order_text);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Close any menu left open by the item this holder showed before, then re-register the
        // layout under the new position's key.
        holder.mSwipeRevealLayout.close(true);
        viewBinderHelper.bind(holder.mSwipeRevealLayout, String.valueOf(position));
        // Opening one row's menu closes any other open row.
        viewBinderHelper.setOpenOnlyOne(true);
        // Dragging is locked by default, and the third switch below unlocks it only for UNLOCK
        // rows.
        holder.mSwipeRevealLayout.setLockDrag(true);

        // Adds the guide step only for position 0 while a guide is pending and not yet added.
        showUnmaskView(holder, position);
        ExchangeOrderListAdapterItem item = mData.get(position);

        if(item.isOnLine) {
            holder.user_status_button.setVisibility(View.VISIBLE);
        } else {
            holder.user_status_button.setVisibility(View.INVISIBLE);
        }

        holder.pay_status_text.setText(item.payStatus);
        holder.mItemView.setTag(position);
        holder.mStopOrderText.setVisibility(View.GONE);

        // A recycled holder may still have a running timer from its previous item; cancelling it
        // stops old ticks from writing into this row's wait_time_text.
        if(holder.mCountDownTimer != null) {
            holder.mCountDownTimer.cancel();
            holder.mCountDownTimer = null;
        }
        // Cleared so that statuses which set no wait text (CANCEL, FINISH, non-waiting LOCK) show
        // nothing.
        holder.wait_time_text.setText("");
        holder.mItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time, while the delete and stop buttons
                // below report the position captured at bind time.
                OrderListAdapter.this.mOnItemClickListener.onItemClick(v, holder.getAdapterPosition(), SwipeMenuType.NONE);
            }
        });

        switch (item.getOrderStatus()) {
            case LOCK:
                BaseOrder baseOrder = mData.get(position).getBaseOrder();
                // Only waiting locked orders get a countdown, and the pay status text is blanked
                // so the timer text stands alone.
                if (baseOrder.isWaitingOrder()) {
                    holder.pay_status_text.setText("");
                    // The duration is deadline minus now, ticking every 1000 ms; a deadline 150 s
                    // ahead gives 150000 ms. A deadline already past gives a non-positive
                    // duration, and CountDownTimer then calls onFinish at once, showing the
                    // "0","00" text.
                    holder.mCountDownTimer = new CountDownTimer(getFormatCountdownTime(baseOrder.getOrderDeadlineDate()), 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            Logger.debug(millisUntilFinished);
                            mMilliSecondFormatter = new MilliSecondFormatter(millisUntilFinished);
                            holder.wait_time_text.setText(ResourceUtil.getString(R.string.order_waiting, mMilliSecondFormatter.getMinute(), mMilliSecondFormatter.getSecondZeroPadding()));
                        }

                        @Override
                        public void onFinish() {
                            holder.wait_time_text.setText(ResourceUtil.getString(R.string.order_waiting, "0", "00"));
                        }
                    }.start();
                }
                break;
            case UNLOCK:
                // Unlocked orders that need a handshake show the order_waiting text with fixed "3"
                // and "00"; all others show nothing.
                holder.wait_time_text.setText(mData.get(position).getBaseOrder().isNeedHandshake() ? ResourceUtil.getString(R.string.order_waiting, "3", "00") : "");
                break;
            case CANCEL:
                break;
            case FINISH:
                break;
        }
        // LOCK and UNLOCK rows read the BaseOrder, while CANCEL and FINISH rows read the
        // OrderListItem.
        switch (item.getOrderStatus()) {
            case LOCK:
            case UNLOCK:

                BaseOrder baseOrder = mData.get(position).getBaseOrder();
                // setRegionNickName returns a string resource id, so the text comes from
                // resources.
                holder.user_title_button.setText(setRegionNickName(baseOrder.getRegionName()));
                // The buy/sell word is flipped unless the order's origin uid is the current
                // member's.
                holder.buy_sell_text.setText(getBuySellTextRes(baseOrder.getOriginPlatformUid(), baseOrder.getOrderType(), baseOrder.getCoinType()));
                holder.quantity_text.setText(EditUtil.integerFormat(baseOrder.getQuantity()) + baseOrder.getCoinType() + ResourceUtil.getString(R.string.coin));
                // The stop button is shown only when the order cannot be deleted, and the stop
                // hint only when the order is already stopped.
                holder.mStopOrderButton.setVisibility(baseOrder.isCanDelete() ? View.GONE : View.VISIBLE);
                holder.mStopOrderText.setVisibility(baseOrder.isStop() ? View.VISIBLE : View.GONE);
                holder.mStopOrderText.setText("(" + ResourceUtil.getString(R.string.cease_trans_hint) + ")");

                if (item.getOrderStatus() == OrderStatus.LOCK) {
                    // For LOCK, the nickname is the platform user's when the current member
                    // originated the order and the origin user's otherwise, dated by the lock
                    // date. UNLOCK always shows the origin nick with the create date.
                    holder.nickname_text.setText(CheckUtil.isSelfMemberUid(baseOrder.getOriginPlatformUid()) ? baseOrder.getPlatformUserNick() : baseOrder.getOriginPlatformUserNick());
                    holder.claim_time_text.setText(DateFormatterUtil.getFormatterDate(baseOrder.getLockDate(), DateFormatterUtil.Formatter.DATE_SLASH));
                } else if (item.getOrderStatus() == OrderStatus.UNLOCK) {
                    holder.nickname_text.setText(baseOrder.getOriginPlatformUserNick());
                    holder.claim_time_text.setText(DateFormatterUtil.getFormatterDate(baseOrder.getCreateDate(), DateFormatterUtil.Formatter.DATE_SLASH));
                }

                // Both buttons close the menu before reporting, and both report the position
                // captured at this bind.
                holder.mDeleteOrderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.mSwipeRevealLayout.close(true);
                        OrderListAdapter.this.mOnItemClickListener.onItemClick(v, position, SwipeMenuType.ORDER_DELETE);
                    }
                });
                holder.mStopOrderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.mSwipeRevealLayout.close(true);
                        OrderListAdapter.this.mOnItemClickListener.onItemClick(v, position, SwipeMenuType.ORDER_STOP);
                    }
                });

                break;
            case CANCEL:
            case FINISH:
                OrderList.OrderListItem orderList = mData.get(position).getOrderListItem();

                holder.user_title_button.setText(orderList.getRegionNameNick());
                holder.nickname_text.setText(orderList.getNick());
                holder.claim_time_text.setText(DateFormatterUtil.getFormatterDate(orderList.getCreateDate(), DateFormatterUtil.Formatter.DATE_SLASH));
                // Closed orders always pass isSelfMember true, so their orderType is shown
                // unflipped.
                holder.buy_sell_text.setText(getBuySellTextRes(true, orderList.getOrderType(), orderList.getCoinType()));
                // The lock quantity is truncated to an int before formatting.
                holder.quantity_text.setText(EditUtil.integerFormat(orderList.getLockQuantity().intValue()) + orderList.getCoinType() + ResourceUtil.getString(R.string.coin));
                break;

            default:
        }

        // LOCK, CANCEL and FINISH rows get a raised white card. UNLOCK rows get a flat, rounded
        // bordered background and have drag unlocked, so only they can reveal the swipe menu.
        switch (item.getOrderStatus()) {
            case LOCK:
            case CANCEL:
            case FINISH:
                holder.mItemView.setElevation(ConvertUtil.dpToPixel(4));
                holder.mItemView.setBackgroundColor(ResourceUtil.getColor(R.color.white));
                break;
            case UNLOCK:
                holder.mSwipeRevealLayout.setLockDrag(false);
                holder.mItemView.setElevation(ConvertUtil.dpToPixel(0));
                holder.mItemView.setBackground(DrawableUtil.createRound(new DrawableUtil.Builder()
                        .setBorderColor(R.color.main)
                        .setStrokeWidth(3))
                );
                break;
        }
    }

    /**
     * Adds the first row as the guide's target once; the guide's finish button drops the guide
     * reference and saves the completion flag as true in shared preferences.
     */
    private void showUnmaskView(final ViewHolder holder, int position) {
        if(position == 0 && mPartUnmaskView != null && !mUnmaskStepAdded) {
            mUnmaskStepAdded = true;
            mPartUnmaskView.addUnmaskView(
                    new PartUnmaskView.UnmaskInfo(holder.mItemView)
                            .setDescriptionText(ResourceUtil.getString(R.string.order_details_description))
                            .setButtonText(R.string.finish)
                            .setOnClickListener(new PartUnmaskView.OnClickListener() {
                                @Override
                                public void onClick() {
                                    mPartUnmaskView = null;
                                    SharedPreferencesManager.getInstance().putBoolean("key_exchange_order_list_item_unmask_description_complete", true);
                                }
                            })
            );
        }
    }

    /**
     * Maps a region name to its abbreviation string resource, with unknown names falling back to
     * all_abbr; a null name throws NullPointerException, as a switch on a String does.
     */
    private int setRegionNickName(String style) {
        switch (style) {
            case "Fujian" : return R.string.fujian_abbr;
            case "Guizhou" : return R.string.guizhou_abbr;
            case "Guangxi" : return R.string.guangxi_abbr;
            case "Qinghai" : return R.string.qinghai_abbr;
            case "Guangdong" : return R.string.guangdong_abbr;
            case "Beijing": return R.string.beijing_abbr;
            case "Liaoning": return R.string.liaoning_abbr;
            case "Xinjiang": return R.string.xinjiang_abbr;
            case "Heilongjiang": return R.string.heilongjiang_abbr;
            case "Tianjin": return R.string.tianjin_abbr;
            case "Tibet": return R.string.tibet_abbr;
            case "Macau": return R.string.macau_abbr;
            case "Jilin": return R.string.jilin_abbr;
            case "Hunan": return R.string.hunan_abbr;
            case "Hubei": return R.string.hubei_abbr;
            case "Henan": return R.string.henan_abbr;
            case "Hebei": return R.string.hebei_abbr;
            case "Gansu": return R.string.gansu_abbr;
            case "Anhui": return R.string.anhui_abbr;
            case "Jiangxi": return R.string.jiangxi_abbr;
            case "Jiangsu": return R.string.jiangsu_abbr;
            case "HongKong": return R.string.hongkong_abbr;
            case "Sichuan": return R.string.sichuan_abbr;
            case "Shaanxi": return R.string.shaanxi_abbr;
            case "Ningxia": return R.string.ningxia_abbr;
            case "Shanghai": return R.string.shanghai_abbr;
            case "Shandong": return R.string.shandong_abbr;
            case "Zhejiang": return R.string.zhejiang_abbr;
            case "Chongqing": return R.string.chongqing_abbr;
            case "InnerMongolia": return R.string.innermongolia_abbr;
            case "Yunnan": return R.string.yunnan_abbr;
            case "Shanxi": return R.string.shanxi_abbr;
            case "Hainan": return R.string.hainan_abbr;
        }
        return R.string.all_abbr;
    }

    /**
     * Holds the row's views, looked up once in onCreateViewHolder, plus the row's running
     * CountDownTimer so the next bind can cancel it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View mRootView;
        private View mItemView;
        private View mMarkView;
        private Button user_title_button;
        private Button user_status_button;
        private TextView nickname_text;
        private TextView claim_time_text;
        private TextView buy_sell_text;
        private TextView pay_status_text;
        private TextView wait_time_text;
        private TextView quantity_text;
        private SwipeRevealLayout mSwipeRevealLayout;
        private Button mDeleteOrderButton;
        private Button mStopOrderButton;
        private TextView mStopOrderText;
        private CountDownTimer mCountDownTimer;

        public ViewHolder(View v) {
            super(v);
        }
    }

    @Override
    public void onClick(View v) {
        if(mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, (int) v.getTag(), SwipeMenuType.NONE);
        }
    }

    /**
     * Replaces both the list and the mark set, then rebinds every row.
     */
    public void update(List<ExchangeOrderListAdapterItem> data, Set<String> mark) {
        mData = data;
        mMark = mark;
        notifyDataSetChanged();
    }

    public void setMark(Set<String> mark) {
        mMark = mark;
        notifyDataSetChanged();
    }

    /**
     * With isSelfMember true, "buy" gives the buy string and any other type gives sell; false
     * swaps them. For example, "buy", coin "X" and not self gives sell + "X" + coin.
     */
    private String getBuySellTextRes(boolean isSelfMember, String orderType, String type) {
        String buySellStr = isSelfMember ? ResourceUtil.getString(orderType.equals("buy") ? R.string.buy : R.string.sell)
                                         : ResourceUtil.getString(!orderType.equals("buy") ? R.string.buy : R.string.sell);
        String coinStr = ResourceUtil.getString(R.string.coin);
        return buySellStr + type + coinStr;
    }

    /**
     * Resolves self-membership from the uid, then delegates to the boolean overload.
     */
    private String getBuySellTextRes(String originPlatformUid, String orderType, String type) {
       return  getBuySellTextRes(CheckUtil.isSelfMemberUid(originPlatformUid), orderType, type);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, SwipeMenuType menuType);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mData == null ? 0 : mData.size();
    }

    /**
     * Parses the deadline and subtracts the current time, storing the difference in
     * mFormatCountdownTime before returning it; the result is negative once the deadline has
     * passed.
     */
    private Long getFormatCountdownTime(String orderDeadLineDate) {
        Date orderDeadLineDateDate = DateFormatterUtil.getDate(orderDeadLineDate);
        Date nowDate = new Date();
        return (mFormatCountdownTime = orderDeadLineDateDate.getTime() - nowDate.getTime());
    }
}
