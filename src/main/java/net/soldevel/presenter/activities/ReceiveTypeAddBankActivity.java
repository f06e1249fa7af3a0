/*
 * Collects a bank card's holder name, bank, branch, account number and transaction password in one
 * of three modes picked from the launch intent: editing a passed-in Bank, adding a card, or a
 * registration step. onCreate binds views, reads the mode flags, then fills and wires the views,
 * because setView and setAllEvent branch on those flags. Each submit validates the fields and asks
 * for confirmation. Registration copies the values into GlobalVars and moves on, while add and
 * edit post to the server and replace the global bank list on success. The bank choices are
 * fetched on the first tap on the bank field and kept for later taps.
 */
package net.soldevel.presenter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.soldevel.BaseActivity;
import net.soldevel.CustomViews.DefaultToast;
import net.soldevel.Dialog.DefaultDialog;
import net.soldevel.Dialog.SelectDialog;
import net.soldevel.MainActivity;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Type.FragmentType;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.ErrorCodeUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.UserUtil;
import net.soldevel.Utils.manager.BiometricsManager;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.entities.Bank;
import net.soldevel.presenter.entities.BankItem;
import net.soldevel.presenter.entities.BankItemList;
import net.soldevel.presenter.entities.BankList;

public class ReceiveTypeAddBankActivity extends BaseActivity {
    private static final String KEY_BANK = "key_bank";
    private static final String KEY_IS_EDIT_FUNCTION = "isEditFunction";
    /**
     * Boolean extra for registration mode; initMember reads it only when the edit extra is absent,
     * so one intent cannot select both modes.
     */
    static final String KEY_IS_REGISTER = "isRegister";

    private EditText name_edit_text;
    private EditText bank_name_edit_text;
    private EditText bank_branch_name_edit_text;
    private EditText bank_account_no_edit_text;
    private EditText passwd_edit_text;
    private ImageView passwd_mask;
    private TextView titleTextView;
    private View okBtn;
    private TextView biometricImageView;
    private ImageView backTextView;
    private boolean isShowPasswd = false;
    private boolean mIsRegister = false;
    private Boolean mIsEditFunction = false;
    private View mPasswdBgView;
    /**
     * Bank choices for the picker; stays null until the first banklist response, and that null is
     * what makes a tap on the bank field start the fetch.
     */
    private List<BankItem> mBankItems;
    private Button mNextButton;
    /**
     * Supplies the bid and bank number sent with each request; in add and register modes it starts
     * as a new Bank whose bank number is set by picking an item in the bank dialog.
     */
    private Bank mBank;


    /**
     * 新增一個跳到 ReceiveTypeAddBankActivity 的編輯功能的 Intent
     */
    public static Intent newIntentWithEdit(Context context, Bank bank) {
        // Carries the edit flag and the Bank object, which initMember reads back with
        // getSerializable.
        Intent intent = new Intent();
        intent.putExtra(KEY_IS_EDIT_FUNCTION, true);
        intent.putExtra(KEY_BANK, bank);
        return intent.setClass(context, ReceiveTypeAddBankActivity.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_type_add_bank);
        // findView must come first because the later steps touch the views, and initMember must
        // precede setView and setAllEvent, which read mIsEditFunction and mIsRegister.
        findView();
        initMember();
        setView();
        setAllEvent();
    }

    private void initMember() {
        final Bundle bundle = getIntent().getExtras();
        // The mode is chosen by whether the edit extra is present, not by its value: an edit extra
        // set to false still takes mBank from the extras and ignores the register flag.
        if (getIntent().hasExtra(KEY_IS_EDIT_FUNCTION)) {
            mIsEditFunction = bundle.getBoolean(KEY_IS_EDIT_FUNCTION);
            mBank = (Bank) bundle.getSerializable(KEY_BANK);
        } else {
            mBank = new Bank();
            mIsEditFunction = false;
            if (getIntent().hasExtra(KEY_IS_REGISTER)) mIsRegister = bundle.getBoolean(KEY_IS_REGISTER);
        }
    }

    private void findView() {
        titleTextView = findViewById(net.soldevel.gplayer_a.R.id.titleTextView);
        okBtn = findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view);
        passwd_edit_text = findViewById(R.id.passwd_edit_text);
        passwd_mask = findViewById(R.id.passwd_mask);
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        name_edit_text = findViewById(R.id.name_edit_text);
        bank_name_edit_text = findViewById(R.id.bank_name_edit_text);
        bank_branch_name_edit_text = findViewById(R.id.bank_branch_name_edit_text);
        bank_account_no_edit_text = findViewById(R.id.bank_account_no_edit_text);
        biometricImageView = findViewById(net.soldevel.gplayer_a.R.id.biometric_image_view);
        mPasswdBgView = findViewById(R.id.passwd_bg_view);
        mNextButton = findViewById(R.id.next_button);
    }

    public void setView() {
        if (mIsRegister) titleTextView.setText(ResourceUtil.getString(R.string.set_bank_card));
        // The name is editable only when no real name and no first receive-type name are stored;
        // focusability is decided separately from the saved bank count, so the two settings can
        // disagree.
        name_edit_text.setEnabled(!CheckUtil.hasFirstReceiveTypeUserName() && !CheckUtil.hasRealName());
        name_edit_text.setFocusable(isEnabledNameEditText());
        if (mIsEditFunction && mBank != null) {
            name_edit_text.setText(mBank.getUsername());
            bank_branch_name_edit_text.setText(mBank.getBranch());
            bank_account_no_edit_text.setText(mBank.getAccount());
            bank_name_edit_text.setText(mBank.getName());
            passwd_edit_text.setText("");
        } else {
            // Prefill order: the real name wins, then the first receive-type user name, otherwise
            // the field is left empty.
            name_edit_text.setText(CheckUtil.hasRealName() ? UserUtil.getRealName() : CheckUtil.hasFirstReceiveTypeUserName() ? UserUtil.getFirstReceiveTypeUserName() : "");
            bank_branch_name_edit_text.setText("");
            bank_account_no_edit_text.setText("");
            passwd_edit_text.setText("");
        }

        // Returning false from onCreateActionMode cancels the text-selection action mode, so no
        // copy, cut or paste menu appears on the bank name field.
        bank_name_edit_text.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    /**
     * Edit mode allows it while at most one bank is saved (editing the only card: size 1 gives
     * true); add mode allows it only when none is saved (size 1 gives false).
     */
    private boolean isEnabledNameEditText() {
        if (mIsEditFunction)
            return GlobalVars.getBanks().size() <= 1;
        else
            return GlobalVars.getBanks().size() == 0;
    }

    private void setAllEvent() {
        // During registration, going back passes through a cancel-registration dialog instead of
        // closing the screen directly.
        backTextView.setOnClickListener(view -> {
            if (mIsRegister) {
                DialogUtil.showCancelRegisterDialog(mActivity);
            } else finish();
        });

        // Switches between masked and plain text and swaps the eye icon to match; isShowPasswd
        // records which state is showing.
        passwd_mask.setOnClickListener(view -> {
            if (isShowPasswd) {
                passwd_edit_text.setTransformationMethod(new PasswordTransformationMethod());
                passwd_mask.setImageResource(R.drawable.all_btn_eyedisable_0);
                isShowPasswd = false;
            } else {
                passwd_edit_text.setTransformationMethod(null);
                passwd_mask.setImageResource(R.drawable.all_btn_eye_0);
                isShowPasswd = true;
            }
        });

        // Registration takes no transaction password, so the password row and the biometric icon
        // use INVISIBLE there, which keeps their layout space; otherwise the icon is GONE when
        // CheckUtil says not to show it.
        mPasswdBgView.setVisibility(mIsRegister ? View.INVISIBLE : View.VISIBLE);
        biometricImageView.setVisibility(mIsRegister ? View.INVISIBLE : CheckUtil.isShowTransactionPasswordFingerPrintIcon(mActivity) ? View.VISIBLE : View.GONE);
        biometricImageView.setOnClickListener(new BiometricsManager().createOnClickListener(mActivity, passwd_edit_text, biometricImageView, passwd_mask));

        // The next button (registration) and the action-bar ok button (other modes) run the same
        // validate-then-confirm path, and only one of them is visible in each mode.
        mNextButton.setOnClickListener(view -> {
            if (isEmptyInputData()) return;
            showConfirmDialog();
        });
        mNextButton.setVisibility(mIsRegister ? View.VISIBLE : View.INVISIBLE);

        okBtn.setOnClickListener(view -> {
            if (isEmptyInputData()) return;
            showConfirmDialog();
        });
        okBtn.setVisibility(mIsRegister ? View.INVISIBLE : View.VISIBLE);

        // The first tap fetches the list and then preselects the current bank name; later taps
        // reuse mBankItems and open the dialog with nothing preselected.
        bank_name_edit_text.setOnClickListener(view -> {
            if (mBankItems == null) loadBankData();
            else showBanksDialog(null);
        });

        // Both fields get their own array built by the same factory: a character filter followed
        // by a 10-character length cap.
        bank_branch_name_edit_text.setFilters(createNameOrBankBranchNameFilter());
        name_edit_text.setFilters(createNameOrBankBranchNameFilter());

        name_edit_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Strips every character that is not a Latin letter, a CJK ideograph in the two
                // listed ranges, or one of the listed dot and middle-dot marks; limitInput does
                // the rewrite.
                limitInput(name_edit_text, "[^a-zA-Z\\u3400-\\u4db5\\u4e00-\\u9fd5\\u00b7\\uff0e\\u002e\\u2022\\u2027\\u30fb]");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Filters run in array order: the first keeps only characters for which CheckUtil.isNumber is
     * false and returns them as the replacement, so input made only of rejected characters inserts
     * nothing; the LengthFilter then caps the field at 10 characters.
     */
    private InputFilter[] createNameOrBankBranchNameFilter() {
        return new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String str = "";
                for (int i = start; i < end; i++) {
                    char input = source.charAt(i);
                    if (!CheckUtil.isNumber(String.valueOf(input))) str += input;
                }
                return str;
            }
        }, new InputFilter.LengthFilter(10)};
    }


    /**
     * Confirm branches by mode: registration stores the values locally and moves on without a
     * server call, edit calls bankMod, and add calls bankAdd; cancel leaves the form unchanged.
     */
    private void showConfirmDialog() {
        DefaultDialog.show(new DefaultDialog.Builder(mActivity)
                .setTitleText(R.string.info_dialog_title)
                .setMessageText(R.string.confirm_bank_card)
                .setShowCancelButton()
                .setConfirmOnClickListener((dialog, which) -> {
                    if (mIsRegister) {
                        setRegisterBankData();
                        goNextView();
                    } else if (mIsEditFunction) bankMod();
                    else bankAdd();
                }));
    }

    /**
     * The bank is stored as the number the picker wrote into mBank, not as the displayed bank
     * name.
     */
    private void setRegisterBankData() {
        GlobalVars.setRegisterBankUserName(name_edit_text.getText().toString());
        GlobalVars.setRegisterBankID(mBank.getBankNo());
        GlobalVars.setRegisterBankBranch(bank_branch_name_edit_text.getText().toString());
        GlobalVars.setRegisterBankAccountNo(bank_account_no_edit_text.getText().toString());
    }

    private void goNextView() {
        // Reuses this screen's launch intent, so its extras, including the register flag, go on to
        // RegisterSafeQuestionActivity; finish drops this step from the back stack.
        startActivity(getIntent().setClass(mActivity, RegisterSafeQuestionActivity.class));
        finish();
    }

    /**
     * Shows a progress dialog, then posts the form with the picked bank number; on success the
     * returned BankList replaces the global one and the screen closes.
     */
    private void bankAdd() {
        String username = name_edit_text.getText().toString();
        String branchname = bank_branch_name_edit_text.getText().toString();
        String cardno = bank_account_no_edit_text.getText().toString();
        String transactionpassword = passwd_edit_text.getText().toString();
        showProgressDialog();
        PostAPI.getInstance().bankadd(username, mBank.getBankNo(), branchname, cardno, transactionpassword, new ApiCallback(mActivity, APItype.bankadd) {
            @Override
            public void onValidResponse(Object object) {
                BankList bankList = (BankList) object;
                GlobalVars.setBankList(bankList);
                DefaultToast.show(R.string.set_bank_account_success);
                finish();
            }

            @Override
            public void showInvalidResponseDialogOnClickListener(String errorCode) {
                // For E10777 or E10778, handling the error dialog opens the main screen on the
                // switch-wallet fragment and closes this screen; any other code keeps
                // ApiCallback's handling.
                if (ErrorCodeUtil.ErrorCodeInfo.E10777.equals(errorCode) || ErrorCodeUtil.ErrorCodeInfo.E10778.equals(errorCode)) {
                    startActivity(MainActivity.newInstance(mActivity, FragmentType.switchWallet));
                    finishAfterTransition();
                } else super.showInvalidResponseDialogOnClickListener(errorCode);
            }
        });
    }

    /**
     * Same flow as bankAdd, but it also sends the edited bank's bid and has no special error-code
     * handling.
     */
    private void bankMod() {
        String username = name_edit_text.getText().toString();
        String branchname = bank_branch_name_edit_text.getText().toString();
        String cardno = bank_account_no_edit_text.getText().toString();
        String transactionpassword = passwd_edit_text.getText().toString();
        showProgressDialog();
        PostAPI.getInstance().bankmod(mBank.getBid(), username, mBank.getBankNo(), branchname, cardno, transactionpassword, new ApiCallback(mActivity, APItype.bankmod) {
            @Override
            public void onValidResponse(Object object) {
                BankList bankList = (BankList) object;
                GlobalVars.setBankList(bankList);
                DefaultToast.show(R.string.set_bank_account_success);
                finish();
            }
        });
    }

    private void loadBankData() {
        // Fetched with GET; the result is cached in mBankItems so later taps skip the request, and
        // the dialog opens with the field's current text as the selection.
        PostAPI.getInstance().banklist(new ApiCallback(mActivity, APItype.banklist, PostAPI.HttpMethod.GET) {
            @Override
            public void onValidResponse(Object object) {
                BankItemList bankItemList = (BankItemList) object;
                mBankItems = bankItemList.getBanks();
                showBanksDialog(bank_name_edit_text.getText().toString());
            }
        });
    }

    /**
     * A filterable list; picking an item writes its name into the bank field and its id into
     * mBank, and that id is the value sent on submit.
     */
    private void showBanksDialog(String selectedItemName) {
        SelectDialog.show(new SelectDialog.Builder<BankItem>(mActivity)
                .setShowFilterView(true)
                .setHint(R.string.please_enter_bank_name)
                .setItems(mBankItems)
                .setSelectedItemName(selectedItemName)
                .setOnClickListener(item -> {
                    bank_name_edit_text.setText(item.getBankName());
                    mBank.setBankNo(item.getBankId());
                }));
    }

    /**
     * Checks run in field order and stop at the first failure, so each tap reports one error; the
     * transaction password is skipped during registration, where its row is hidden.
     */
    private boolean isEmptyInputData() {
        if (CheckUtil.isEmptyEditViewContent(name_edit_text, R.string.error_username)) return true;
        if (CheckUtil.isEmptyEditViewContent(bank_name_edit_text, R.string.error_bankname))
            return true;
        if (CheckUtil.isEmptyEditViewContent(bank_branch_name_edit_text, R.string.error_branchname))
            return true;
        if (CheckUtil.isEmptyEditViewContent(bank_account_no_edit_text, R.string.error_card_number_name))
            return true;
        if (CheckUtil.isBankCarNumberFormatError(bank_account_no_edit_text, R.string.banknumber_error))
            return true;
        if (!mIsRegister)
            if (CheckUtil.isEmptyTransPasswordContent(passwd_edit_text, R.string.input_transaction_password))
                return true;
        return false;
    }

    /**
     * Deletes every match of regEx and trims both ends; with the name pattern, "Li Ming" becomes
     * "LiMing". The text is rewritten only when it changed, so the setText call does not keep
     * re-triggering onTextChanged, and the cursor is moved to the end.
     */
    private void limitInput(EditText editView, String regEx) {
        String text = editView.getText().toString();
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(text);
        String filtered = m.replaceAll("").trim();
        if (!text.equals(filtered)) {
            editView.setText(filtered);
            editView.setSelection(filtered.length());
        }
    }
}
