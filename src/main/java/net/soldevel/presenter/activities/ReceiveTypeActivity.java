/*
 * Manages the member's receive types, which are bank cards and payment QR codes. On each resume it
 * fetches member info, stores it through UserUtil, and setView then rebuilds the list from
 * GlobalVars or shows an empty-state image. The add buttons offer the pay types GlobalVars allows;
 * each row's more-action menu offers edit or unbind. An unbind asks for the transaction password,
 * calls the delete API, then refreshes member info with a success toast. DialogItem carries the
 * entries for both menus.
 */
package net.soldevel.presenter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.soldevel.Adapter.ReceiveTypeListAdapter;
import net.soldevel.BaseActivity;
import net.soldevel.CustomViews.DefaultToast;
import net.soldevel.CustomViews.PartUnmaskView;
import net.soldevel.Dialog.DefaultDialog;
import net.soldevel.Dialog.SelectDialog;
import net.soldevel.Listener.BaseAdapterListener;
import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Type.PayType;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.Utils.UserUtil;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.entities.Bank;
import net.soldevel.presenter.entities.QRCode;
import net.soldevel.presenter.entities.ReceiveTypeListItem;

public class ReceiveTypeActivity extends BaseActivity{
    private Button add_receive_type_btn;
    private ImageView selectReceiveTypeBtn;
    private RecyclerView recyclerView;
    private ImageView backTextView,mQRCodeImageView;
    /**
     * Rebuilt by setPayTypeListData with banks first and QR codes after; the adapter positions
     * used by the more-action menu index into this list.
     */
    private ArrayList<ReceiveTypeListItem> mAdapterData = new ArrayList<>();
    /**
     * Set on each more-action click from the chosen row's QR code, or to empty strings for bank
     * rows, and then passed on to the edit screen.
     */
    private String qrCodeID,qrCodeResID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_type);
        add_receive_type_btn = findViewById(R.id.add_receive_type_btn);
        selectReceiveTypeBtn = findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view);
        recyclerView = findViewById(net.soldevel.gplayer_a.R.id.recyclerView);
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        mQRCodeImageView = findViewById(R.id.cardView);
        initView();
        // The tutorial overlay for the add icon is shown on top of the root view unless its
        // completion flag is already stored.
        showUnmaskView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume reloads the list after returning from an add, edit or unbind
        // action.
        memberInfo();
    }

    public void setView(){
        // set payType with recyclerview
        if(CheckUtil.isAlreadySetReceiveType()){
            setPayTypeListData();
            recyclerView.setVisibility(View.VISIBLE);
            mQRCodeImageView.setVisibility(View.GONE);
        }else{ // Empty condition
            recyclerView.setVisibility(View.GONE);
            mQRCodeImageView.setVisibility(View.VISIBLE);
        }
    }

    // 教學
    private void showUnmaskView() {
        // The flag is written only from the overlay's finish button, so the tutorial keeps showing
        // until that button is pressed.
        if(SharedPreferencesManager.getInstance().getBoolean("key_receive_type_unmask_description_complete")) {
           return;
        }
        new PartUnmaskView(mActivity).addUnmaskView(new PartUnmaskView.UnmaskInfo
                (selectReceiveTypeBtn)
                .setBackground(R.drawable.all_img_9_right_png_0)
                .setDescriptionText(ResourceUtil.getString(R.string.bind_pay_type_description))
                .setButtonText(R.string.finish)
                .setOnClickListener(() -> SharedPreferencesManager.getInstance().putBoolean
                        ("key_receive_type_unmask_description_complete",true)))
                .addToViewGroup(getRootView());
    }

    private BaseAdapterListener createMoreActionListener() {
        return position -> {
            // Rows whose QR code is under review open no menu at all.
            if (isDisableMoreAction(position)) {return;}
            SelectDialog.show(new SelectDialog.Builder<DialogItem>(mActivity)
                    .setItemGravity(Gravity.CENTER_HORIZONTAL)
                    .setItems(createMoreActionDialogItems(position))
                    .setOnClickListener(dialogItem -> {
                        // The dialog item carries the row position captured when the menu was
                        // built, so the row is looked up again here.
                        ReceiveTypeListItem item = mAdapterData.get(dialogItem.getPosition());
                        PayType payType = item.getPayType();
                        // Bank rows have no QR code ids to pass, so both ids become empty strings.
                        if(payType != PayType.BANK)
                        {
                            qrCodeID = item.getQRCode().getQrCodeID();
                            qrCodeResID = item.getQRCode().getResId();
                        }else{
                            qrCodeID = "";
                            qrCodeResID = "";
                        }
                        // The chosen action is identified by the title resource of the dialog
                        // item.
                        if(dialogItem.getTitleRes() == R.string.edit) {
                            editAction(payType, item ,qrCodeID,qrCodeResID);
                        } else if(dialogItem.getTitleRes() == R.string.unbind){
                            unbindAction(payType, item);
                        }
            }));
        };
    }

    private boolean isDisableMoreAction(int position) {
        QRCode qrCode = mAdapterData.get(position).getQRCode();
        // Rows with no QR code are never disabled.
        return qrCode != null && qrCode.equalsStatus(QRCode.StatusType.REVIEW);
    }

    private List<DialogItem> createMoreActionDialogItems(int position) {
        List<DialogItem> items = new ArrayList<>();
        // Example: a bank row with a deprecation gets no Edit entry but still gets Unbind, so its
        // menu has only Unbind.
        if(isShowEdit(position)) {items.add(new DialogItem(position, R.string.edit));}
        if(isShowUnbind(position)) {items.add(new DialogItem(position, R.string.unbind));}
        return items;
    }

    private boolean isShowEdit(int position) {
        ReceiveTypeListItem item = mAdapterData.get(position);
        boolean isShow = true;
        // Edit is hidden for a deprecated bank or an expired QR code; any pay type not listed here
        // keeps Edit.
        switch (item.getPayType()) {
            case BANK: isShow = !item.bankHasDeprecation();break;
            case ALIPAY:
            case WECHAT:
            case UNIONPAYAPP:
            case ECNY: isShow = !item.qrCodeHasExpired();break;
        }
        return isShow;
    }

    private boolean isShowUnbind(int position) {
        ReceiveTypeListItem item = mAdapterData.get(position);
        boolean isShow = true;
        // QR code rows can be unbound unless they are under review, bank rows always can, and any
        // other pay type never can.
        switch (item.getPayType()) {
            case ALIPAY:
            case WECHAT:
            case UNIONPAYAPP:
            case ECNY: isShow = item.getQrCodeStatusType() != QRCode.StatusType.REVIEW; break;
            case BANK: break;
            default: return false;
        }
        return isShow;
    }

    private List<DialogItem> createAddPayTypeDialogItem() {
        List<DialogItem> items = new ArrayList<>();
        // Bank is always offered first, so the list is never empty.
        items.add(new DialogItem(PayType.BANK));
        // QR pay types are offered when the member has a real name set, or otherwise only when a
        // bank is already bound. Example: no real name and no bank gives only Bank.
        if (!GlobalVars.getRealName().equals("")) {
            setPayTypeDialogItem(items);
        }else{
            if(GlobalVars.hasBank()){setPayTypeDialogItem(items);}
        }
        return items;
    }

    private void setPayTypeDialogItem(List<DialogItem> items) {
        addPayTypeDialogItem(items, PayType.ALIPAY);
        addPayTypeDialogItem(items, PayType.WECHAT);
        addPayTypeDialogItem(items, PayType.UNIONPAYAPP);
        addPayTypeDialogItem(items, PayType.ECNY);
    }

    private void addPayTypeDialogItem(List<DialogItem> items, PayType payType) {
        // Pay types whose switch is off are never offered.
        if(!payType.isEnableSwitch()) {return;}
        if(payType.equals(PayType.ALIPAY)){
            checkAliPayValid(items, payType);
        } else if(payType.equals(PayType.ECNY)) {
            checkECNYValid(items, payType);
        } else {
            // WeChat and UnionPay App allow a single QR code, so they are skipped once one exists.
            if (GlobalVars.hasQrCode(payType)) {return;}
            items.add(new DialogItem(payType));
        }
    }

    private void checkAliPayValid(List<DialogItem> items, PayType payType) {
        // Alipay, and ECNY below, allow up to three QR codes: a count of 0, 1 or 2 still offers
        // another.
        if(GlobalVars.getAliPayCount() < 3) {items.add(new DialogItem(payType));}
    }

    private void checkECNYValid(List<DialogItem> items, PayType payType) {
        if(GlobalVars.getECNYCount() < 3) {items.add(new DialogItem(payType));}
    }

    private void editAction(PayType payType, ReceiveTypeListItem item, String ID,String resID) {
        Intent intent = null;
        // Bank edits get the Bank object; the QR pay types get the QR code's status plus the QR
        // code id and resource id picked by the menu click.
        switch (payType) {
            case BANK:
                intent = ReceiveTypeAddBankActivity.newIntentWithEdit(mActivity, item.getBank());
                break;
            case ALIPAY:
                intent = ReceiveTypeAddAlipayActivity.newIntentWithEdit(mActivity,
                        item.getQrCodeStatusType(),ID,resID);
                break;
            case WECHAT:
                intent = ReceiveTypeAddWechatActivity.newIntentWithEdit(mActivity,
                        item.getQrCodeStatusType(),ID,resID);
                break;
            case UNIONPAYAPP:
                intent = ReceiveTypeAddUnionpayAppActivity.newIntentWithEdit(mActivity,
                        item.getQrCodeStatusType(),ID,resID);
                break;
            case ECNY:
                intent = ReceiveTypeAddECNYActivity.newIntentWithEdit(mActivity,
                        item.getQrCodeStatusType(),ID,resID);
                break;
        }
        startActivity(intent);
    }

    private void unbindAction(PayType payType, ReceiveTypeListItem item) {
        // The password typed into the dialog's edit field is what reaches the unbind call for the
        // chosen pay type.
        DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                .setTitleText(R.string.unbind)
                .setShowCancelButton()
                .setEditHintText(R.string.transaction_password)
                .setEditOnClickListener((dialog, which, editText) -> {
                    switch (payType) {
                        case BANK: unbindBank(editText, item.getBank()); break;
                        case ALIPAY:
                        case WECHAT:
                        case UNIONPAYAPP:
                        case ECNY:unbindQRCode(editText, item.getQRCode());break;
                    }
                }));
    }

    private void setPayTypeListData() {
        // A fresh list, adapter and more-action listener are built on every refresh, so positions
        // always match the current adapter.
        mAdapterData = new ArrayList<>();
        for (int i=0;i<GlobalVars.getBanks().size();i++) {
            mAdapterData.add(new ReceiveTypeListItem(GlobalVars.getBanks().get(i)));
        }
        for(QRCode qrCode : GlobalVars.getQRCodes()) {
            mAdapterData.add(new ReceiveTypeListItem(qrCode));
        }
        ReceiveTypeListAdapter adapter = new ReceiveTypeListAdapter(mAdapterData);
        adapter.setMoreActionListener(createMoreActionListener());
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(adapter);
    }

    private void initView(){
        // The back icon takes the same path as the hardware back button.
        backTextView.setOnClickListener(v -> overBackPressed());
        selectReceiveTypeBtn.setOnClickListener(createAddOnClickListener());
        add_receive_type_btn.setOnClickListener(createAddOnClickListener());
    }

    @Override
    public void onBackPressed() {
        overBackPressed();
    }

    protected void overBackPressed() {
        // When launched with IS_NEED_TO_GO_BACK_TO_WALLET set, back opens MainActivity instead of
        // the normal back behaviour.
        if(getIntent().getBooleanExtra("IS_NEED_TO_GO_BACK_TO_WALLET", false)) {
            startActivity(new Intent(mActivity, MainActivity.class));
        } else {
            super.onBackPressed();
        }
    }

    private View.OnClickListener createAddOnClickListener() {
        return view -> {
            List<DialogItem> items = createAddPayTypeDialogItem();
            // With a single option, which happens when only Bank is allowed, its page opens
            // directly without a dialog.
            if(items.size() == 1) {
                PayType payType = items.get(0).getPayType();
                startPayTypeActivity(payType);
            } else if(items.size() > 1){
                SelectDialog.show(new SelectDialog.Builder<DialogItem>(mActivity)
                        .setItems(items)
                        .setShowIcon(true)
                        .setOnClickListener(dialogItem -> {
                            startPayTypeActivity(dialogItem.getPayType());
                        }));
            }
        };
    }

    private void startPayTypeActivity(PayType payType) {
        // Each pay type supplies the activity class of its own add page.
        startActivity(new Intent(mActivity, payType.getEditPage()));
    }

    private void unbindBank(String password, Bank item) {
        showProgressDialog();
        String bid = item.getBid();
        // The request signature is the concatenation of account, bank id, password and access
        // token, passed through sha256Hex.
        String wccValue = sha256Hex(GlobalVars.account + bid + password + GlobalVars.access_token);
        PostAPI.getInstance().bankdel(wccValue, bid, password,
                new ApiCallback(mActivity, APItype.bankdel) {
                    @Override
                    public void onValidResponse(Object response) {
                        // A successful unbind refreshes member info, which rebuilds the list and
                        // then shows the success toast.
                        memberInfo(R.string.unbind_success);
                    }

                    @Override
                    public boolean isDismissProgressDialog() {
                        return false;
                    }
                });
    }

    private void unbindQRCode(String password, QRCode qrCode) {
        showProgressDialog();
        // QR code unbinds send the password with the pay type's request code and the QR code id.
        PostAPI.getInstance().thirdPartyPaymentDelete(
                password, qrCode.getPayType().getRequestCode(), qrCode.getQrCodeID(),
                new ApiCallback(mActivity, APItype.deleteQRCode) {
                    @Override
                    public void onValidResponse(Object response) {
                        memberInfo(R.string.unbind_success);
                    }

                    @Override
                    public boolean isDismissProgressDialog() {
                        return false;
                    }
                });
    }

    private void memberInfo(){
        // The refresh made on resume shows no toast.
        memberInfo(-1);
    }

    // messageRes of -1 means no toast after the refresh
    private void memberInfo(int messageRes){
        showProgressDialog();
        PostAPI.getInstance().memberInfo(new ApiCallback(mActivity,APItype.memberInfo){
            @Override
            public void onValidResponse(Object response){
                // Member info has to be stored before setView, which reads the stored banks and QR
                // codes.
                UserUtil.memberInfoValidResponse(response);
                setView();
                if(messageRes != -1) {
                    DefaultToast.show(messageRes);
                }
            }
        });
    }

    /**
     * Serves both menus: the action form holds a row position and a title resource, while the pay
     * type form takes its title and icon from the PayType, and there the position stays 0.
     */
    private static class DialogItem extends SelectDialog.SelectDialogItem {
        private int mPosition;
        private int mTitleRes;
        private PayType mPayType;

        public DialogItem(int position, int titleRes) {
            mPosition = position;
            mTitleRes = titleRes;
        }

        public DialogItem(PayType payType) {
            mTitleRes = payType.getName();
            mPayType = payType;
            setIconRes(payType.getIconBackgroundRes());
        }

        public int getPosition() {return mPosition;}

        public int getTitleRes() {return mTitleRes;}

        public PayType getPayType() {return mPayType;}

        @Override
        public String getSelectDialogItemTitle() {
            return ResourceUtil.getString(mTitleRes);
        }

        @Override
        public Boolean isSelectDialogItemEnable() {return true;}
    }

}
