/*
 * Builds and shows a full-screen selection dialog over a list of selectable items, and draws each
 * row with a view holder picked from the item's view type. Callers set up a Builder with chained
 * setters and pass it to show(), which creates the Dialog on the main thread. create() wires the
 * title, cancel, confirm, filter and select-all views and attaches an adapter that reads rows
 * straight from the Builder's item list. Row taps go to Builder.setSelect, which changes the
 * selection flags on the shared item objects; the listener then fires either on the confirm view
 * or, when no title is set, right away. In multi mode, three string lists on the Builder track
 * selected bank accounts and QR code ids, so that at most three bank accounts and one Alipay or
 * E-CNY entry can be picked.
 */
package net.soldevel.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.soldevel.Dialog.DialogItem.OrderTrialSelectDialogItem;
import net.soldevel.Dialog.DialogItem.QrCodePaymentDetailDialogItem;
import net.soldevel.Dialog.DialogItem.UsdtExchangeTrialSelectDialogItem;
import net.soldevel.Dialog.DialogItem.UsdtTransactionOutTrialDialogItem;
import net.soldevel.R;
import net.soldevel.Utils.DateFormatterUtil;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.EditUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.UiUtil;
import net.soldevel.Utils.WalletUtil;
import net.soldevel.Utils.manager.MaxLineLinearLayoutManager;
import net.soldevel.presenter.activities.CouponExchangeActivity;
import net.soldevel.presenter.activities.FilterActivity;
import net.soldevel.presenter.entities.BankItem;
import net.soldevel.presenter.entities.OrderTrial;
import net.soldevel.presenter.entities.UsdtExchangeTrial;

public class SelectDialog {

    /**
     * Entry point for callers. Creating and showing the dialog inflates views, so the work is
     * posted to the context's main looper and show() can be called from any thread; the dialog
     * appears on a later loop turn, not before this method returns.
     */
    public static void show(Builder builder) {
        new Handler(builder.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    /**
     * Marks one item as selected before the dialog is built, typically to preselect a default row.
     * A null list or an index at or past the end is a no-op (size 3, index 3: nothing happens); a
     * negative index reaches List.get and throws.
     */
    public static void setSelectedItem(List<? extends SelectDialogItem> items, int index) {
        if (items != null && items.size() > index) {
            items.get(index).setSelected(true);
        }
    }

    /**
     * Returns the first selected item in list order, or null if none is selected. The list must
     * not be null, since the for-each loop dereferences it.
     */
    public static <T extends SelectDialogItem> T getSelectedItem(List<T> items) {
        for (T item : items) {
            if (item.isSelected()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Set explicitly only in custom icon mode; otherwise Builder.getSelectMode derives the mode
     * from the select-all flag and the max select limit.
     */
    public enum SelectMode {
        SINGLE,
        MULTI
    }

    /**
     * Holds the dialog's configuration and, once create() has run, its live state: the item lists,
     * the adapter, the select-all row and the payment tracking lists. The adapter and view holders
     * call back into it for every bind and tap, so one Builder serves one shown dialog.
     */
    public static class Builder<T extends SelectDialogItem> {
        /**
         * Row count handed to the recycler view's layout manager in create().
         */
        private static final int MAX_LINE = 4;
        /**
         * Sentinel for "no gravity set"; DefaultViewHolder applies mItemGravity only when it
         * differs from this value.
         */
        private static final int NULL = -1;
        private Dialog mDialog;
        private Context mContext;
        private List<T> mItems;
        /**
         * Full unfiltered list. The filter button rebuilds mItems from this list on each press, so
         * a search always runs against every item, not against the previous result.
         */
        private List<T> mOriginalItems;
        /**
         * "region" makes getFilterItem treat items as region filter items; any other value, null
         * included, treats them as BankItem.
         */
        private String mFilterType;
        /**
         * R.string.empty means no title. That hides the title divider and the confirm view, and it
         * makes a row tap fire the listener at once in setSelect.
         */
        private int mTitleRes = R.string.empty;
        private int mLimitTextRes = R.string.empty;
        private int mRegionHint = R.string.enter_trading_region;
        /**
         * Read in getSelectMode, where any value above 1 switches the derived mode to MULTI.
         */
        private int mMaxSelectLimit = 1;
        private boolean mIsMaxSelectLimitMode = true;
        private boolean mIsSelectAllMode = false;
        private boolean mIsCustomIconMode = false;
        private boolean mShowFilterView = false;
        private boolean mIsShowBankCard = false;
        private int mSelectedCustomIcon = 0;
        private int mUnSelectedCustomIcon = 0;
        private SelectAllItem mSelectAllItem;
        private OnClickListener<T> mOnClickListener;
        private OnClickListenerForMulti<T> mOnClickListenerForMulti;
        private String mSelectedItemName;
        private boolean mShowCancel;
        /**
         * Consulted by getSelectMode only when custom icon mode is on.
         */
        private SelectMode mSelectMode = SelectMode.SINGLE;
        private boolean mIsShowIcon = false;
        private TextView mCompleteView;
        private EditText mFilterBankEditText;
        private SelectDialogAdapter<T> mSelectDialogAdapter;
        /**
         * Bank account strings of items that are currently selected in multi mode. This list and
         * the two below are filled in create() and toggled by the get...SelectCount methods.
         */
        private List<String> bankPaymentWays = new ArrayList<>();
        private List<String> aliPayPaymentWay = new ArrayList<>();
        private List<String> ecnyPaymentWay = new ArrayList<>();
        /**
         * Text gravity for the title of default rows; NULL leaves the layout's own gravity in
         * place.
         */
        private int mItemGravity = NULL;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Builds the Dialog from dialog_select and wires every control to this Builder. It must
         * run on the main thread (show() ensures this), and the items must already be set, because
         * the seeding loop and the select-all init both iterate them.
         */
        private Dialog create() {
            // The translucent theme lets the dialog cover the whole screen; taps outside the body
            // land on the root layout, which dismisses.
            mDialog = new Dialog(getContext(), android.R.style.Theme_Translucent);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.dialog_select);

            View rootLinearLayout = mDialog.findViewById(R.id.dialog_select_root_linear_layout);
            View bodyLinearLayout = mDialog.findViewById(R.id.dialog_select_body_linear_layout);
            mDialog.findViewById(R.id.dialog_select_title_bar_layout);
            View titleBarLineView = mDialog.findViewById(R.id.dialog_select_title_bar_line_view);
            TextView titleTextView = mDialog.findViewById(R.id.dialog_select_title_text_view);
            mCompleteView = mDialog.findViewById(R.id.dialog_select_complete_text_view);
            View dialogCancel = mDialog.findViewById(R.id.dialog_select_cancel_text_view);
            RecyclerView recyclerView = mDialog.findViewById(R.id.dialog_select_recycler_view);
            View selectAllRootView = mDialog.findViewById(R.id.select_all_root_view);
            View filterViewLayout = mDialog.findViewById(R.id.filter_view_layout);
            mFilterBankEditText = mDialog.findViewById(R.id.filter_bank_edit_text);
            Button filterButton = mDialog.findViewById(R.id.filter_button);

            bodyLinearLayout.setAnimation(AnimationUtils.loadAnimation(getContext(),
                    R.anim.enter_from_bottom));
            // Seeds the tracking lists from items already selected, so the limits in setSelect
            // count them. Items must be set before show(), since this iterates them.
            if (!getSelected().isEmpty()) {
                for (int i = 0; i < getSelected().size(); i++) {
                    getBankSelectCount(getSelected().get(i));
                    getAliPaySelectCount(getSelected().get(i));
                    getECNYSelectCount(getSelected().get(i));
                }
            }

            // Tapping the area around the body dismisses the dialog. When the filter field is
            // shown, the keyboard is hidden first, since the edit text may still have focus.
            rootLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (showFilterView()) {
                        UiUtil.hide_keyboard_from(getContext(), v);
                    }
                    mDialog.dismiss();
                }
            });

            // The hint is set even when the filter row is hidden; it only becomes visible with
            // setShowFilterView(true).
            mFilterBankEditText.setHint(getHint());
            titleTextView.setText(getTitleRes());
            titleBarLineView.setVisibility(hasTitle() ? View.VISIBLE : View.GONE);
            // INVISIBLE rather than GONE keeps the cancel view's space in the title bar, so the
            // title layout does not shift when cancel is off.
            dialogCancel.setVisibility(showCancelButton() ? View.VISIBLE : View.INVISIBLE);
            dialogCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });

            // Grey while any required item is still unselected, main colour otherwise.
            // OrderTrialViewHolder recomputes this colour on every bind, so it follows later taps.
            mCompleteView.setTextColor(ResourceUtil.getColor(hasRequiredOptionUnselected() ? R.color.gray_a2
                    : R.color.main));
            mCompleteView.setVisibility(showConfirmButton() ? View.VISIBLE : View.GONE);
            mCompleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runCallbackOnClick();
                }
            });

            filterViewLayout.setVisibility(showFilterView() ? View.VISIBLE : View.GONE);
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The filter resets mItems to the full list and narrows it only when the text
                    // is non-empty, so pressing the button with an empty field restores every row.
                    if (showFilterView()) {
                        mItems = getOriginalItems();
                        if (!isFilterBankEditTextEmpty()) {
                            mItems = getFilterItem();
                        }
                        mSelectDialogAdapter.notifyDataSetChanged();
                    }
                }
            });

            // Flips the select-all row, then copies its new state onto every item in mItems and
            // redraws the list.
            selectAllRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectAllItem.setSelected(!mSelectAllItem.isSelected());
                    setAllItemSelect(mSelectAllItem.isSelected());
                    mSelectDialogAdapter.notifyDataSetChanged();
                }
            });

            // Created after the listeners above because those only dereference it on a tap. It
            // must exist before the adapter binds any rows, because setSelect updates it on each
            // tap.
            mSelectAllItem = new SelectAllItem(selectAllRootView, this);
            getSelectAllItem().init();

            // Runs after the tracking lists were seeded, so items selected here by title are not
            // counted in bankPaymentWays and the other two lists.
            setSelectedNameItem();

            // The adapter keeps this Builder and reads mItems on each call, so reassigning mItems
            // (as the filter does) followed by notifyDataSetChanged is enough to change the rows.
            mSelectDialogAdapter = new SelectDialogAdapter<>(this);
            recyclerView.setLayoutManager(new MaxLineLinearLayoutManager(getContext(), MAX_LINE));
            recyclerView.setAdapter(mSelectDialogAdapter);

            Window window = mDialog.getWindow();
            // Lets the window paint the status bar so the black_trans colour below takes effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getContext(), R.color.black_trans));
            return mDialog;
        }

        private void setAllItemSelect(boolean isSelect) {
            for (T item : getItems()) {
                item.setSelected(isSelect);
            }
        }

        /**
         * Delivers the selection and closes the dialog. It returns without closing while a
         * required item is unselected or nothing is selected, so the confirm view does nothing in
         * those states.
         */
        private void runCallbackOnClick() {
            if (hasRequiredOptionUnselected()) {
                return;
            }

            List<T> selectedItems = getSelected();
            if (selectedItems.isEmpty()) {
                return;
            }

            // A single-item listener, if set, wins and receives only the first selected item in
            // list order; otherwise the multi listener, if set, gets the whole selected list.
            if (getOnClickListener() == null || selectedItems.isEmpty()) {
                if (getOnClickListenerForMulti() != null) {
                    getOnClickListenerForMulti().onClick(selectedItems);
                }
            } else {
                getOnClickListener().onClick(selectedItems.get(0));
            }

            // Dismisses after the callback even when neither listener was set.
            mDialog.dismiss();
        }

        /**
         * Builds the narrowed list for the filter button using a case-sensitive substring match on
         * the field text; for example, "Ag" keeps a title containing "Agri" but not one containing
         * "ag". The select-all row is hidden while results are filtered.
         */
        private List<T> getFilterItem() {
            mSelectAllItem.mSelectAllRootView.setVisibility(View.GONE);
            List<T> filterItems = new ArrayList<>();
            if ("region".equals(getFilterType())) {
                for (T item : getItems()) {
                    // Items must actually be of this type when the filter type is "region"; any
                    // other item class throws ClassCastException here.
                    FilterActivity.RegionFilterDialogItem dialogItem = (FilterActivity.RegionFilterDialogItem) item;
                    if (dialogItem.getSelectDialogItemTitle().contains(mFilterBankEditText.getText().toString())) {
                        filterItems.add((T) dialogItem);
                    }
                }
            } else {
                for (T item : getItems()) {
                    // Without the "region" type every item must be a BankItem, and the match uses
                    // the bank name rather than the dialog title.
                    BankItem bankFilterItem = (BankItem) item;
                    if (bankFilterItem.getBankName().contains(mFilterBankEditText.getText().toString())) {
                        filterItems.add((T) bankFilterItem);
                    }
                }
            }
            return filterItems;
        }

        private boolean isFilterBankEditTextEmpty() {
            return mFilterBankEditText.getText().toString().isEmpty();
        }

        /**
         * True if at least one item is flagged as required but not selected. An empty list gives
         * false.
         */
        private boolean hasRequiredOptionUnselected() {
            for (T item : getItems()) {
                if (item.isRequiredSelectOption() && !item.isSelected()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Decides whether OrderTrialViewHolder shows its required checkbox at all.
         */
        public boolean hasRequiredOption() {
            for (T item : getItems()) {
                if (item.isRequiredSelectOption()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns a new list of selected items from the current mItems, in list order. While a
         * filter is applied, selected items that are filtered out are not included.
         */
        private List<T> getSelected() {
            List<T> selectedList = new ArrayList<>();
            for (T item : getItems()) {
                if (item.isSelected()) {
                    selectedList.add(item);
                }
            }
            return selectedList;
        }

        public TextView getCompleteView() {
            return mCompleteView;
        }

        /**
         * Handles a tap on the row at the given adapter position. Single mode clears every item in
         * both lists and selects this one. Multi mode toggles the item unless the payment limits
         * block it. The select-all row is then synced, and if there is no confirm view the
         * callback runs straight away.
         */
        public void setSelect(int position, View v) {
            T item = getItem(position);
            if (getSelectMode() == SelectMode.SINGLE) {
                clearSelect();
                item.setSelected(true);
            } else {
                // Multi mode allows at most three bank accounts and one Alipay / E-CNY payment each
                if (bankPaymentWays.size() > 3) {
                    bankPaymentWays.remove(3);
                } else if (aliPayPaymentWay.size() > 1) {
                    aliPayPaymentWay.remove(1);
                } else if (ecnyPaymentWay.size() > 1) {
                    ecnyPaymentWay.remove(1);
                }

                // Each count call toggles this item's key in its list as a side effect, and Java's
                // short-circuit order decides which lists change. Example with [a,b,c] tracked:
                // tapping unselected bank item d adds d, the size becomes 4, so an error is shown
                // and d stays unselected. The Alipay and E-CNY counts are not called in that case.
                if (getBankSelectCount(item) > 3 && !item.isSelected()) {
                    DialogUtil.showErrorMessage(getContext(), ResourceUtil.getString(R.string.bank_three));
                } else if ((getAliPaySelectCount(item) > 1 || getECNYSelectCount(item) > 1)
                        && !item.isSelected()) {
                    DialogUtil.showErrorMessage(getContext(), ResourceUtil.getString(R.string.other_payment_one));
                } else {
                    item.setSelected(!item.isSelected());
                }
            }

            // Keeps the select-all checkbox in step: it becomes checked once every item in mItems
            // is selected, and unchecked otherwise.
            getSelectAllItem().setSelected(isAllSelected());

            // With no title there is no confirm view, so a tap commits at once. The keyboard is
            // hidden first if the filter field may be open.
            if (!showConfirmButton()) {
                if (showFilterView()) {
                    UiUtil.hide_keyboard_from(getContext(), v);
                }
                runCallbackOnClick();
            }
        }

        public boolean isSelected(int position) {
            return getItem(position).isSelected();
        }

        /**
         * True when the selected count equals the list size. An empty list counts as all selected
         * (0 == 0).
         */
        private boolean isAllSelected() {
            int selectCount = 0;
            for (T item : getItems()) {
                selectCount = (item.isSelected()) ? selectCount + 1 : selectCount;
            }
            return selectCount == getItems().size();
        }

        /**
         * Clears the full original list as well, so in single mode a row hidden by the filter
         * cannot stay selected beside the newly tapped one.
         */
        private void clearSelect() {
            for (T item : getItems()) {
                item.setSelected(false);
            }

            for (T item : getOriginalItems()) {
                item.setSelected(false);
            }
        }

        private int getSelectedCount() {
            List<T> selectedList = new ArrayList<>();
            int counter = 0;
            for (T item : getItems()) {
                counter = (item.isSelected()) ? counter + 1 : counter;
            }
            return counter;
        }

        /**
         * Toggles the item's bank account in bankPaymentWays and returns the new size. A "Bank"
         * item not yet tracked is added. A tracked one is removed by isSameBankAccount, and the
         * else branch then removes one more matching entry if present. Other pay types only remove
         * their account string.
         */
        private int getBankSelectCount(SelectDialogItem item) {
            if (item.getPaymentPayType().equals("Bank") && !isSameBankAccount(item)) {
                bankPaymentWays.add(item.getBankAccount());
            } else {
                bankPaymentWays.remove(item.getBankAccount());
            }
            return bankPaymentWays.size();
        }

        /**
         * Removes the first entry equal to the item's account and reports whether one was found.
         * Returning right after the removal keeps the for-each loop from continuing over the
         * changed list.
         */
        private boolean isSameBankAccount(SelectDialogItem item) {
            for (String bankAccount : bankPaymentWays) {
                if (item.getBankAccount().equals(bankAccount)) {
                    bankPaymentWays.remove(bankAccount);
                    return true;
                }
            }
            return false;
        }

        /**
         * Same removal-and-report step as isSameBankAccount, keyed by QR code id in the Alipay
         * list.
         */
        private boolean isSameAliPayPayment(SelectDialogItem item) {
            for (String qrCodeID : aliPayPaymentWay) {
                if (item.getQrCodeID().equals(qrCodeID)) {
                    aliPayPaymentWay.remove(qrCodeID);
                    return true;
                }
            }
            return false;
        }

        /**
         * Same removal-and-report step, keyed by QR code id in the E-CNY list.
         */
        private boolean isSameEcnyPayment(SelectDialogItem item) {
            for (String qrCodeID : ecnyPaymentWay) {
                if (item.getQrCodeID().equals(qrCodeID)) {
                    ecnyPaymentWay.remove(qrCodeID);
                    return true;
                }
            }
            return false;
        }

        /**
         * Toggles the item's QR code id in aliPayPaymentWay for "Alipay" items in the same way as
         * the bank count, and returns the list size.
         */
        private int getAliPaySelectCount(SelectDialogItem item) {
            if (item.getPaymentPayType().equals("Alipay") && !isSameAliPayPayment(item)) {
                aliPayPaymentWay.add(item.getQrCodeID());
            } else {
                aliPayPaymentWay.remove(item.getQrCodeID());
            }
            return aliPayPaymentWay.size();
        }

        /**
         * Toggles the item's QR code id in ecnyPaymentWay for "E-CNY" items and returns the list
         * size.
         */
        private int getECNYSelectCount(SelectDialogItem item) {
            if (item.getPaymentPayType().equals("E-CNY") && !isSameEcnyPayment(item)) {
                ecnyPaymentWay.add(item.getQrCodeID());
            } else {
                ecnyPaymentWay.remove(item.getQrCodeID());
            }
            return ecnyPaymentWay.size();
        }

        /**
         * Custom icon mode uses the mode set by setSelectedMode. Otherwise select-all mode or a
         * max limit above 1 gives MULTI, and anything else gives SINGLE. DefaultViewHolder uses
         * the result to pick its check icons.
         */
        private SelectMode getSelectMode() {
            if (isCustomIconMode()) {
                return mSelectMode;
            }

            if (isSelectAllMode() || getMaxSelectLimit() > 1) {
                return SelectMode.MULTI;
            }
            return SelectMode.SINGLE;
        }

        private boolean hasTitle() {
            return getTitleRes() != R.string.empty;
        }

        /**
         * The confirm view is tied to the title: without a title, taps commit directly in
         * setSelect.
         */
        private boolean showConfirmButton() {
            return hasTitle();
        }

        private boolean showCancelButton() {
            return mShowCancel;
        }

        public Builder<T> setShowCancel(boolean isShow) {
            mShowCancel = isShow;
            return this;
        }

        public Builder<T> setShowFilterView(boolean isShow) {
            mShowFilterView = isShow;
            return this;
        }

        private boolean showFilterView() {
            return mShowFilterView;
        }

        public Builder<T> setShowBankCard(boolean isShow) {
            mIsShowBankCard = isShow;
            return this;
        }

        private boolean isShowBankCard() {
            return mIsShowBankCard;
        }

        public Context getContext() {
            return mContext;
        }

        public Builder<T> setContext(Context context) {
            mContext = context;
            return this;
        }

        private int getTitleRes() {
            return mTitleRes;
        }

        private int getHint() {
            return mRegionHint;
        }

        private String getFilterType() {
            return mFilterType;
        }

        public Builder<T> setTitleRes(int titleRes) {
            mTitleRes = titleRes;
            return this;
        }

        private int getLimitTextRes() {
            return mLimitTextRes;
        }

        public Builder<T> setLimitTextRes(int limitTextRes) {
            mLimitTextRes = limitTextRes;
            return this;
        }

        public Builder<T> setHint(int hint) {
            mRegionHint = hint;
            return this;
        }

        public Builder<T> setFilterType(String filterType) {
            mFilterType = filterType;
            return this;
        }

        private int getMaxSelectLimit() {
            return mMaxSelectLimit;
        }

        public boolean isMaxSelectLimitMode() {
            return mIsMaxSelectLimitMode;
        }

        public Builder<T> setMaxSelectLimitMode(boolean isMaxSelectLimitMode) {
            mIsMaxSelectLimitMode = isMaxSelectLimitMode;
            return this;
        }

        public Builder<T> setMaxSelectLimit(int maxSelectLimit) {
            mMaxSelectLimit = maxSelectLimit;
            return this;
        }

        private List<T> getItems() {
            return mItems;
        }

        private List<T> getOriginalItems() {
            return mOriginalItems;
        }

        /**
         * Wraps one item in a new list. mItems and mOriginalItems share that same list object
         * until a filter replaces mItems.
         */
        public Builder<T> setItems(T item) {
            List<T> items = new ArrayList<>();
            items.add(item);
            mItems = items;
            mOriginalItems = items;
            return this;
        }

        public Builder<T> setItems(String item) {
            List<String> items = new ArrayList<>();
            items.add(item);
            return this;
        }

        /**
         * Stores the caller's list by reference in both fields, so selection changes are made on
         * the caller's item objects and the caller sees them.
         */
        public Builder<T> setItems(List<T> items) {
            mItems = items;
            mOriginalItems = items;
            return this;
        }

        /**
         * Indexes the current mItems, which while filtered is the narrowed list, so adapter
         * positions refer to filtered rows.
         */
        public T getItem(int position) {
            return getItems().get(position);
        }

        private OnClickListenerForMulti<T> getOnClickListenerForMulti() {
            return mOnClickListenerForMulti;
        }

        public Builder<T> setOnClickListenerForMulti(OnClickListenerForMulti<T> listener) {
            mOnClickListenerForMulti = listener;
            return this;
        }

        public Builder<T> setOnClickListener(OnClickListener<T> listener) {
            mOnClickListener = listener;
            return this;
        }

        private OnClickListener<T> getOnClickListener() {
            return mOnClickListener;
        }

        public Builder<T> setItemGravity(int gravity) {
            mItemGravity = gravity;
            return this;
        }

        private int getItemGravity() {
            return mItemGravity;
        }

        private String getSelectedItemName() {
            return mSelectedItemName;
        }

        public Builder<T> setSelectedItemName(String selectedName) {
            mSelectedItemName = selectedName;
            return this;
        }

        /**
         * Selects every item whose title equals the configured name; several equal titles all
         * become selected. With no items or no name set it does nothing.
         */
        private void setSelectedNameItem() {
            if (getItems() == null || getSelectedItemName() == null) {
                return;
            }

            for (T item : getItems()) {
                if (getSelectedItemName().equals(item.getSelectDialogItemTitle())) {
                    item.setSelected(true);
                }
            }
        }

        public boolean isSelectAllMode() {
            return mIsSelectAllMode;
        }

        public Builder<T> setSelectAllMode(boolean isSelectAllMode) {
            mIsSelectAllMode = isSelectAllMode;
            return this;
        }

        public SelectAllItem getSelectAllItem() {
            return mSelectAllItem;
        }

        public boolean isCustomIconMode() {
            return mIsCustomIconMode;
        }

        public Builder<T> setCustomIconMode(boolean isCustomIconMode) {
            mIsCustomIconMode = isCustomIconMode;
            return this;
        }

        public Builder<T> setSelectedIcon(int iconRes) {
            mSelectedCustomIcon = iconRes;
            return this;
        }

        public int getSelectedIcon() {
            return mSelectedCustomIcon;
        }

        public Builder<T> setUnSelectedIcon(int iconRes) {
            mUnSelectedCustomIcon = iconRes;
            return this;
        }

        public int getUnSelectedIcon() {
            return mUnSelectedCustomIcon;
        }

        public Builder<T> setSelectedMode(SelectMode mode) {
            mSelectMode = mode;
            return this;
        }

        public Builder<T> setShowIcon(boolean showIcon) {
            mIsShowIcon = showIcon;
            return this;
        }

        private boolean isShowIcon() {
            return mIsShowIcon;
        }
    }

    public enum ViewType {
        DEFAULT,
        ORDER_TRIAL,
        USDT_EXCHANGE,
        USDT_TRANSACTION_OUT_TRIAL,
        COUPON_TRIAL,
        QR_CODE_PAYMENT
    }

    /**
     * Binds the Builder's current items to rows. The layout for each row comes from the item's
     * ViewType, and the default layout is used for anything unmatched.
     */
    public static class SelectDialogAdapter<T extends SelectDialogItem>
            extends RecyclerView.Adapter<SelectDialogAdapter.BaseViewHolder<T>> {
        private final Builder<T> mBuilder;

        public SelectDialogAdapter(Builder<T> builder) {
            mBuilder = builder;
        }

        public View createView(@LayoutRes int layout, ViewGroup parent) {
            return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }

        @Override
        public BaseViewHolder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // getItemViewType returns the position, so viewType is a row index here and is used to
            // look up the item whose ViewType picks the layout.
            T item = mBuilder.getItem(viewType);
            switch (item.getViewType()) {
                case ORDER_TRIAL:
                    return new OrderTrialViewHolder(
                            createView(R.layout.cell_order_trial_item, parent), mBuilder);
                case USDT_EXCHANGE:
                    return new UsdtExchangeTrialViewHolder(
                            createView(R.layout.cell_usdt_exchange_trial_item, parent));
                case USDT_TRANSACTION_OUT_TRIAL:
                    return new UsdtTransactionOutTrialViewHolder(
                            createView(R.layout.cell_usdt_transaction_out_trial_item, parent));
                case COUPON_TRIAL:
                    return new CouponTrialViewHolder(
                            createView(R.layout.cell_coupon_trial_item, parent));
                case QR_CODE_PAYMENT:
                    return new QrCodePaymentViewHolder(
                            createView(R.layout.cell_qr_code_payment_item, parent));
            }

            // DEFAULT, and any ViewType without a case above, uses the receive-account row layout.
            return new DefaultViewHolder<>(createView(R.layout.cell_receive_account_item, parent), mBuilder);
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder<T> holder, int position) {
            // Must come before setItem, because DefaultViewHolder.setItem reads the flag to remove
            // the background on the last row.
            holder.setLastPosition((position + 1) == mBuilder.getItems().size());
            holder.setItem(mBuilder.getItem(position));
        }

        @Override
        public int getItemCount() {
            return (mBuilder.getItems() == null) ? 0 : mBuilder.getItems().size();
        }

        /**
         * Each position gets its own view type, so a holder is reused only for the same index,
         * never for a row that needs a different layout.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Shows an order trial summary with a required checkbox. Tapping the checkbox selects
         * through the Builder and refreshes the confirm view's colour.
         */
        public static class OrderTrialViewHolder<T extends OrderTrialSelectDialogItem> extends BaseViewHolder<T> {
            private final TextView mFeePercentTitleTextView;
            private final TextView mSellValueTextView;
            private final TextView mRechargedQuantityValueTextView;
            private final TextView mUnchargedQuantityValueTextView;
            private final TextView mFeePercentAmountTextView;
            private final TextView mFeePercentCoinTypeTextView;
            private final TextView mActualSalesQuantityValueTextView;
            private final TextView mRequiredTextView;
            private final View mAmountView;
            private final TextView mAmountTextView;
            private final TextView mAmountCoinTypeTextView;
            private Builder<T> mBuilder;

            OrderTrialViewHolder(View itemView, Builder<T> builder) {
                super(itemView);
                mFeePercentTitleTextView = itemView.findViewById(R.id.fee_percent_title_text_view);
                mSellValueTextView = itemView.findViewById(R.id.sell_value_text_view);
                mRechargedQuantityValueTextView = itemView.findViewById(R.id.recharged_quantity_value_text_view);
                mUnchargedQuantityValueTextView = itemView.findViewById(R.id.uncharged_quantity_value_text_view);
                mFeePercentAmountTextView = itemView.findViewById(R.id.fee_percent_amount_text_view);
                mFeePercentCoinTypeTextView = itemView.findViewById(R.id.fee_percent_coin_type_text_view);
                mActualSalesQuantityValueTextView = itemView.findViewById(R.id.actual_sales_quantity_value_text_view);
                mRequiredTextView = itemView.findViewById(R.id.trial_item_required_image_view);
                mAmountView = itemView.findViewById(R.id.amount_view);
                mAmountTextView = itemView.findViewById(net.soldevel.gplayer_a.R.id.amount_text_view);
                mAmountCoinTypeTextView = itemView.findViewById(R.id.amount_coin_type_text_view);
                mBuilder = builder;

                // The checkbox is shown only if some item in the list is flagged as required.
                mRequiredTextView.setVisibility(mBuilder.hasRequiredOption() ? View.VISIBLE : View.GONE);
                // Rebinds only this row after selecting; other rows are not redrawn here.
                mRequiredTextView.setOnClickListener(v -> {
                    mBuilder.setSelect(this.getAdapterPosition(), v);
                    setItem(mBuilder.getItem(this.getAdapterPosition()));
                });
            }

            @Override
            void setItem(T item) {
                OrderTrial orderTrial = item.getItem();
                mFeePercentTitleTextView.setText(ResourceUtil.getString(R.string.fee_percent));
                mSellValueTextView.setText(getAmount(orderTrial.getWanted()));
                mRechargedQuantityValueTextView.setText(getAmount(orderTrial.getNoCharged()));
                mUnchargedQuantityValueTextView.setText(getAmount(orderTrial.getCharged()));
                mFeePercentAmountTextView.setText(EditUtil.integerFormat(orderTrial.getFee()) + " ");
                mFeePercentCoinTypeTextView.setText(GlobalVars.getMainCoinType() + ResourceUtil.getString(R.string.coin));
                mActualSalesQuantityValueTextView.setText(getAmount(orderTrial.getQuantity()));
                // Recomputed on each bind so the confirm view turns main-coloured as soon as the
                // last required item is checked.
                mBuilder.getCompleteView().setTextColor(ResourceUtil.getColor(
                        mBuilder.hasRequiredOptionUnselected() ? R.color.gray_a2 : R.color.main));
                mRequiredTextView.setCompoundDrawablesWithIntrinsicBounds(ResourceUtil.getDrawable(
                        item.isSelected() ? R.drawable.all_checkox_check_1 : R.drawable.all_checkox_check_0),
                        null, null, null);

                // The fee amount block is per item; it defaults to visible in SelectDialogItem.
                mAmountView.setVisibility(item.isShowFeeAmountView() ? View.VISIBLE : View.GONE);
                mAmountTextView.setText(EditUtil.integerFormat(orderTrial.getAmount()));
                mAmountCoinTypeTextView.setText(" " + "CNY");
            }

            /**
             * Formats an integer amount followed by a space, the main coin type and the localized
             * coin suffix.
             */
            private String getAmount(int orderAmount) {
                return EditUtil.integerFormat(orderAmount) + " " +
                        GlobalVars.getMainCoinType() + ResourceUtil.getString(R.string.coin);
            }
        }

        /**
         * Generic row with a title, an optional masked bank number and an optional icon, plus a
         * check image whose drawable depends on the icon mode and select mode.
         */
        public static class DefaultViewHolder<T extends SelectDialogItem> extends BaseViewHolder<T> {
            private View mRootView;
            private TextView mTitleTextView;
            private TextView mSubTitleTextView;
            private ImageView mCheckImageView;
            private ImageView mIconImageView;
            private TextView mBankCardNumberTextView;
            private Builder<T> mBuilder;

            public DefaultViewHolder(@NonNull View itemView, Builder<T> builder) {
                super(itemView);
                mRootView = itemView;
                mTitleTextView = itemView.findViewById(R.id.account_name_text);
                mSubTitleTextView = itemView.findViewById(R.id.account_no_text);
                mCheckImageView = itemView.findViewById(R.id.account_check);
                mIconImageView = itemView.findViewById(net.soldevel.gplayer_a.R.id.icon_image_view);
                mBankCardNumberTextView = itemView.findViewById(R.id.bank_card_number_text);
                mBuilder = builder;

                // Applied once at creation; an unset gravity (NULL) keeps the layout's default.
                if (mBuilder.getItemGravity() != Builder.NULL) {
                    mTitleTextView.setGravity(mBuilder.getItemGravity());
                }

                // Selects through the Builder, rebinds this row, then refreshes every row, because
                // single mode may have cleared another row's check.
                mRootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mBuilder.setSelect(getAdapterPosition(), v);
                        setItem(mBuilder.getItem(getAdapterPosition()));
                        mBuilder.mSelectDialogAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void setItem(T item) {
                mTitleTextView.setText(item.getSelectDialogItemTitle());
                mBankCardNumberTextView.setText(item.getEncryptBankAccount());
                mBankCardNumberTextView.setVisibility(mBuilder.isShowBankCard() ? View.VISIBLE : View.GONE);
                mSubTitleTextView.setVisibility(View.GONE);
                mIconImageView.setVisibility(mBuilder.isShowIcon() ? View.VISIBLE : View.GONE);
                mIconImageView.setImageResource(item.getIconRes());
                // Custom icon mode uses the caller's two icons and skips the disabled-row styling
                // below.
                if (mBuilder.isCustomIconMode()) {
                    mCheckImageView.setImageResource(item.isSelected()
                            ? mBuilder.getSelectedIcon() : mBuilder.getUnSelectedIcon());
                } else {
                    if (mBuilder.getSelectMode() == SelectMode.MULTI) {
                        mCheckImageView.setImageResource(item.isSelected()
                                ? R.drawable.order_btn_select_1 : R.drawable.order_btn_select_0);
                    } else {
                        // In single mode an unselected row shows a transparent colour in place of
                        // an empty box.
                        mCheckImageView.setImageResource(item.isSelected()
                                ? R.drawable.all_icon_select_0 : R.color.transparent);
                    }

                    // A disabled item gets the disabled check icon and grey text and stops taking
                    // clicks. This runs after the normal icon so it overrides it.
                    if (!item.isSelectDialogItemEnable()){
                        mCheckImageView.setImageResource(R.drawable.order_btn_select_2);
                        mTitleTextView.setTextColor(ResourceUtil.getColor(R.color.gray_a2));
                        mRootView.setClickable(item.isSelectDialogItemEnable());
                    }
                }


                // The last row loses its background so no divider shows below it.
                if (isLastPosition()) {
                    mRootView.setBackground(null);
                }
            }
        }

        /**
         * Coupon exchange row. Amount is denomination times count, and total is actual amount
         * times count followed by the coin label text.
         */
        public static class CouponTrialViewHolder<T extends CouponExchangeActivity.CouponTrialDialogItem> extends BaseViewHolder<T> {
            private final TextView mCoinTypeTextView;
            private final TextView mNameTextView;
            private final TextView mDenominationTextView;
            private final TextView mAmountTextView;
            private final TextView mCountTextView;
            private final TextView mTotalTextView;

            CouponTrialViewHolder(@NonNull View itemView) {
                super(itemView);
                mCoinTypeTextView = itemView.findViewById(net.soldevel.gplayer_a.R.id.coin_type_text_view);
                mNameTextView = itemView.findViewById(net.soldevel.gplayer_a.R.id.name_text_view);
                mDenominationTextView = itemView.findViewById(net.soldevel.gplayer_a.R.id.denomination_text_view);
                mAmountTextView = itemView.findViewById(net.soldevel.gplayer_a.R.id.amount_text_view);
                mCountTextView = itemView.findViewById(R.id.count_text_view);
                mTotalTextView = itemView.findViewById(R.id.total_text_view);
            }

            @Override
            void setItem(T item) {
                mCoinTypeTextView.setText(String.format("%s%s", GlobalVars
                        .getMainCoinType(), ResourceUtil.getString(R.string.coin)));

                mNameTextView.setText(item.getName());
                mDenominationTextView.setText(EditUtil.integerFormat(item.getDenomination()) + "");
                // For example, denomination 100 and count 3 show 300.
                mAmountTextView.setText(EditUtil.integerFormat(item.getDenomination() * item.getCount()) + "");
                mCountTextView.setText(String.format("%d%s", item.getCount(), ResourceUtil.getString(R.string.sheets)));
                // Reuses the coin type view's text set above, so that line must run first.
                mTotalTextView.setText(String.format("%s%s", EditUtil.integerFormat(item.getActualAmount() * item.getCount()) + "", mCoinTypeTextView.getText()));
            }
        }

        /**
         * QR code payment detail: three amounts formatted with the QR-payment formatter, the payee
         * fields, and the balance after payment formatted for the main wallet.
         */
        public static class QrCodePaymentViewHolder<T extends QrCodePaymentDetailDialogItem> extends BaseViewHolder<T> {
            private final TextView mPaymentAmountTextView;
            private final TextView mHandlingFeeAmountTextView;
            private final TextView mPaymentTotalAmountTextView;
            private final TextView mPayeeNicknameTextView;
            private final TextView mPayeeIdTextView;
            private final TextView mBalanceAfterPaymentTextView;

            QrCodePaymentViewHolder(@NonNull View itemView) {
                super(itemView);
                mPaymentAmountTextView = itemView.findViewById(R.id.payment_amount_text_view);
                mHandlingFeeAmountTextView = itemView.findViewById(R.id.handling_fee_amount_text_view);
                mPaymentTotalAmountTextView = itemView.findViewById(R.id.payment_total_amount_text_view);
                mPayeeNicknameTextView = itemView.findViewById(R.id.payee_nickname_text_view);
                mPayeeIdTextView = itemView.findViewById(R.id.payee_id_text_view);
                mBalanceAfterPaymentTextView = itemView.findViewById(R.id.balance_after_payment_text_view);
            }

            @Override
            void setItem(T item) {
                mPaymentAmountTextView.setText(EditUtil.qrCodePaymentQuantityFormat(item.getPaymentAmount())
                        + " " + GlobalVars.getMainCoinType() + ResourceUtil.getString(R.string.coin));

                mHandlingFeeAmountTextView.setText(EditUtil.qrCodePaymentQuantityFormat(item.getHandlingFeeAmount())
                        + " " + GlobalVars.getMainCoinType() + ResourceUtil.getString(R.string.coin));

                mPaymentTotalAmountTextView.setText(EditUtil.qrCodePaymentQuantityFormat(item.getPaymentTotalAmount())
                        + " " + GlobalVars.getMainCoinType() + ResourceUtil.getString(R.string.coin));

                mPayeeNicknameTextView.setText(item.getPayeeNickname());

                mPayeeIdTextView.setText(item.getPayeeId());

                mBalanceAfterPaymentTextView.setText(
                        EditUtil.decimalFormat(item.getBalanceAfterPayment(), WalletUtil.WalletType.Main)
                        + " " + GlobalVars.getMainCoinType() + ResourceUtil.getString(R.string.coin));
            }
        }

        /**
         * USDT outbound trial row; amounts are formatted for the USDT wallet type, and the fee is
         * shown with the coin type appended.
         */
        public static class UsdtTransactionOutTrialViewHolder<T extends UsdtTransactionOutTrialDialogItem>
                extends BaseViewHolder<T> {

            private final TextView mCoinTypeTextView;
            private final TextView mAmountTextView;
            private final TextView mActualAmountTextView;
            private final TextView mFeeTextView;
            private final TextView mTimeTextView;
            private final TextView mAddress;

            UsdtTransactionOutTrialViewHolder(@NonNull View itemView) {
                super(itemView);
                mCoinTypeTextView = itemView.findViewById(net.soldevel.gplayer_a.R.id.coin_type_text_view);
                mAmountTextView = itemView.findViewById(net.soldevel.gplayer_a.R.id.amount_text_view);
                mActualAmountTextView = itemView.findViewById(R.id.actual_amount_text_view);
                mFeeTextView = itemView.findViewById(net.soldevel.gplayer_a.R.id.fee_text_view);
                mTimeTextView = itemView.findViewById(net.soldevel.gplayer_a.R.id.time_text_view);
                mAddress = itemView.findViewById(net.soldevel.gplayer_a.R.id.address_text_view);
            }

            @Override
            void setItem(T item) {
                mCoinTypeTextView.setText(item.getCoinType());
                mAmountTextView.setText(EditUtil.decimalFormat(item.getAmount(), WalletUtil.WalletType.USDT));
                mActualAmountTextView.setText(EditUtil.decimalFormat(item.getActualAmount(), WalletUtil.WalletType.USDT));
                mFeeTextView.setText(EditUtil.decimalFormat(item.getFee(), WalletUtil.WalletType.USDT) + item.getCoinType());
                mTimeTextView.setText(DateFormatterUtil.getFormatterDate(item.getTime(), DateFormatterUtil.Formatter.DATE_TIME_SLASH));
                mAddress.setText(item.getOutAddress());
            }
        }

        /**
         * USDT exchange trial row; each amount is formatted with its own wallet type and followed
         * by its coin name.
         */
        public static class UsdtExchangeTrialViewHolder<T extends UsdtExchangeTrialSelectDialogItem> extends BaseViewHolder<T> {
            private final TextView mBuyPriceTextView;
            private final TextView mDeductionAmountTextView;
            private final TextView mRateTextView;
            private final TextView mTimeTextView;

            UsdtExchangeTrialViewHolder(@NonNull View itemView) {
                super(itemView);
                mBuyPriceTextView = itemView.findViewById(net.soldevel.gplayer_a.R.id.buy_price_text_view);
                mDeductionAmountTextView = itemView.findViewById(net.soldevel.gplayer_a.R.id.deduction_amount_text_view);
                mRateTextView = itemView.findViewById(net.soldevel.gplayer_a.R.id.tran_rate_text_view);
                mTimeTextView = itemView.findViewById(net.soldevel.gplayer_a.R.id.time_text_view);
            }

            @Override
            void setItem(T item) {
                UsdtExchangeTrial exchangeTrial = item.getItem();
                mBuyPriceTextView.setText(EditUtil.decimalFormat(exchangeTrial.getToAmount(), exchangeTrial.getToWalletType()) + exchangeTrial.getToCoinName());
                mDeductionAmountTextView.setText(EditUtil.decimalFormat(exchangeTrial.getFromAmount(), exchangeTrial.getFromWalletType()) + exchangeTrial.getFromCoinName());
                // The rate uses the target wallet's formatting.
                mRateTextView.setText(EditUtil.decimalFormat(exchangeTrial.getRate(), exchangeTrial.getToWalletType()));
                mTimeTextView.setText(DateFormatterUtil.getFormatterDate(exchangeTrial.getTrialDate(), DateFormatterUtil.Formatter.DATE_TIME_SLASH));
            }
        }

        /**
         * Common base so the adapter can bind any row through setItem and pass on whether it is
         * the last row.
         */
        public abstract static class BaseViewHolder<T> extends RecyclerView.ViewHolder {
            private boolean mIsLastPosition;

            BaseViewHolder(@NonNull View itemView) {
                super(itemView);
            }

            abstract void setItem(T item);

            /**
             * Returns this so it can be chained; the adapter sets it before each setItem.
             */
            public BaseViewHolder<T> setLastPosition(boolean isLastPosition) {
                mIsLastPosition = isLastPosition;
                return this;
            }

            public boolean isLastPosition() {
                return mIsLastPosition;
            }
        }
    }

    /**
     * The select-all header row. It is itself a SelectDialogItem whose check image follows its
     * selected flag, and it reads the Builder for its title, visibility and starting state.
     */
    public static class SelectAllItem<T extends SelectDialogItem> extends SelectDialogItem {
        private View mSelectAllRootView;
        private ImageView mCheckImageView;
        private Builder<T> mBuilder;

        public SelectAllItem(View view, Builder<T> builder) {
            mSelectAllRootView = view;
            mBuilder = builder;
        }

        /**
         * Must run before any setSelected call, because the setSelected override draws into the
         * check image found here.
         */
        private void init() {
            mCheckImageView = mSelectAllRootView.findViewById(R.id.account_check);
            TextView titleTextView = mSelectAllRootView.findViewById(R.id.account_name_text);
            TextView subTitleTextView = mSelectAllRootView.findViewById(R.id.account_no_text);

            // Compares the resolved strings, so the region-specific "all" label is used only when
            // the dialog title text equals the search-trading-region string.
            if (ResourceUtil.getString(mBuilder.getTitleRes()).equals(ResourceUtil
                    .getString(R.string.search_trading_region))) {
                titleTextView.setText(getRegionSelectDialogItemTitle());
            } else {
                titleTextView.setText(getSelectDialogItemTitle());
            }
            subTitleTextView.setVisibility(View.GONE);
            mSelectAllRootView.setVisibility(mBuilder.isSelectAllMode() ? View.VISIBLE : View.GONE);
            // Starts checked when every item is already selected, which includes an empty item
            // list.
            setSelected(mBuilder.isAllSelected());
        }

        @Override
        public String getSelectDialogItemTitle() {
            return ResourceUtil.getString(R.string.all);
        }

        public String getRegionSelectDialogItemTitle() {
            return ResourceUtil.getString(R.string.all_regions);
        }

        @Override
        public Boolean isSelectDialogItemEnable() {
            return true;
        }

        /**
         * Stores the flag and redraws the check image immediately, so setSelect's sync call
         * updates the header without an adapter refresh.
         */
        @Override
        public void setSelected(boolean isSelect) {
            super.setSelected(isSelect);
            mCheckImageView.setImageResource(isSelected() ? R.drawable.order_btn_select_1
                    : R.drawable.order_btn_select_0);
        }
    }

    /**
     * Base for every row item: selection and required flags, an optional view type and icon, and
     * payment keys that default to empty strings for subclasses that do not carry them.
     */
    public abstract static class SelectDialogItem {
        private boolean mIsSelected;
        private boolean mIsRequiredSelected;
        private boolean mIsShowFeeAmountView = true;
        private ViewType mViewType;
        private int mIconRes = R.drawable.flag_transparent;
        private String mRegionName;

        public abstract String getSelectDialogItemTitle();

        public abstract Boolean isSelectDialogItemEnable();

        public boolean isSelected() {
            return mIsSelected;
        }

        public void setSelected(boolean isSelected) {
            mIsSelected = isSelected;
        }

        /**
         * Items without a view type fall back to DEFAULT, which maps to DefaultViewHolder.
         */
        public ViewType getViewType() {
            return mViewType != null ? mViewType : ViewType.DEFAULT;
        }

        public boolean isRequiredSelectOption() {
            return mIsRequiredSelected;
        }

        public boolean isShowFeeAmountView() {
            return mIsShowFeeAmountView;
        }

        public void setShowFeeAmountView(boolean showFeeAmountView) {
            mIsShowFeeAmountView = showFeeAmountView;
        }

        public int getIconRes() {
            return mIconRes;
        }

        public String getRegionNickName() {
            return mRegionName;
        }

        public void setIconRes(int iconRes) {
            mIconRes = iconRes;
        }

        /**
         * The empty-string defaults let the payment counters call equals and remove on any item;
         * an empty key simply matches nothing in the lists unless one was added.
         */
        public String getBankAccount() {
            return "";
        }

        public String getEncryptBankAccount() {
            return "";
        }

        public String getPaymentPayType() {
            return "";
        }

        public String getQrCodeID() {
            return "";
        }
    }

    /**
     * Item base that carries a payload object of any type, passed in at construction and returned
     * by getItem.
     */
    public abstract static class SubSelectDialogItem<T> extends SelectDialogItem {
        private T mItem;

        public SubSelectDialogItem(T item) {
            mItem = item;
        }

        public T getItem() {
            return mItem;
        }
    }

    /**
     * Receives the first selected item when the selection is committed.
     */
    public interface OnClickListener<T extends SelectDialogItem> {
        void onClick(T item);
    }

    /**
     * Receives all selected items, in list order, when no single-item listener is set.
     */
    public interface OnClickListenerForMulti<T extends SelectDialogItem> {
        void onClick(List<T> items);
    }
}
