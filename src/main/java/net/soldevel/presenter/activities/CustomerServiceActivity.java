/*
 * Runs a customer-service chat screen. The message list is backed by the data list held in the
 * CustomerServiceManager singleton. On creation it either reattaches to a session the manager has
 * already initialised, or requests a new session through PostAPI, then opens the WebSocket and
 * sends the chosen question option as the first message. Manager events come back through the
 * callback from createCallback and drive the UI: the typing indicator, list refreshes, a
 * disconnection notice, a ten-second finish-room countdown and an information dialog. Every way
 * out goes through onBackPressed, whose behaviour depends on BackMode, and the satisfaction survey
 * opens only when anonymous mode is DISABLE.
 */
package net.soldevel.presenter.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.soldevel.Adapter.CustomerServiceAdapter;
import net.soldevel.BaseActivity;
import net.soldevel.Dialog.DefaultDialog;
import net.soldevel.Helper.CustomerServiceManager;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.Utils.ConvertUtil;
import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.DrawableUtil;
import net.soldevel.Utils.FileUtil;
import net.soldevel.Utils.ImageUtil;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.RequestCodeUtil;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.UiUtil;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.Callback.GenericCallback;
import net.soldevel.presenter.entities.CustomerService;

public class CustomerServiceActivity extends BaseActivity {

    /**
     * Intent extra keys, written by newIntent and read back in initMember.
     */
    private static final String KEY_ANONYMOUS_MODE = "key_anonymous_mode";
    private static final String KEY_QUESTION_OPTION = "key_question_option";

    /**
     * 50 MiB, that is 52,428,800 bytes; pickedVideo rejects a larger video before reading any of
     * it into memory.
     */
    private static final long VIDEO_MAX_SIZE_LIMIT = 50 * 1024 * 1024;
    /**
     * A picked file whose media type equals this goes to the video path; any other type goes to
     * the image path.
     */
    private static final String VIDEO_MEDIA_TYPE = "video/mp4";
    /**
     * Static, so it outlives this activity instance; it is set from the session response in
     * customerService and passed to the satisfaction survey.
     */
    private static CustomerService mCustomerService;
    /**
     * Set to true just before the system picker opens, and cleared again in initMember and
     * onResume.
     */
    public static boolean sIsFileChooser;
    private RecyclerView mRecyclerView;
    private PostAPI.AnonymousMode mAnonymousMode;
    private String mQuestionOption;
    private View mActionBarRightView;
    private CustomerServiceAdapter mCustomerServiceAdapter;
    private CountDownTimer mCountDownTimer;
    private AlertDialog.Builder mDialogBuilder;
    private AlertDialog mImportantInformationDialog;
    private TextView mImportantInformationTitle;
    private TextView mImportantInformationMessage;
    private Button mUnderStandButton;
    /**
     * NORMAL makes onBackPressed ask for confirmation first; WEB_SOCKET_DISCONNECT leaves at once.
     */
    private BackMode mBackMode;
    private View mBackView;
    private AlertDialog mAlertDialog;
    private View mChooserImageView;
    private View mSendView;
    private View mTypingView;
    private View mCustomServicesMessageUnderLineView;
    private EditText mMessageEditText;

    /**
     * The anonymous mode travels as a Serializable extra, so initMember reads it with
     * getSerializableExtra and a cast.
     */
    public static Intent newIntent(Context context, PostAPI.AnonymousMode anonymousMode, String questionOption) {
        return new Intent(context, CustomerServiceActivity.class)
                .putExtra(KEY_ANONYMOUS_MODE, anonymousMode)
                .putExtra(KEY_QUESTION_OPTION, questionOption);
    }

    /**
     * Order matters: initMember creates the adapter that initView attaches, and
     * connectCustomerService runs last because its callbacks touch the views found earlier.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_service);
        initMember();
        findView();
        initView();
        setView();
        connectCustomerService();
    }

    /**
     * In NORMAL mode the confirm button opens the survey, finishes the screen and closes the
     * socket as a user action; cancel leaves everything as it is. In the other mode the same
     * closing steps run without the survey.
     */
    @Override
    public void onBackPressed() {
        if (getBackMode().equals(BackMode.NORMAL)) {
            final DefaultDialog.Builder dialogBuilder =
                    new DefaultDialog.Builder(mActivity)
                            .setTitleText(R.string.info_dialog_title)
                            .setMessageText(R.string.not_keep_conversation)
                            .setShowCancelButton()
                            .setConfirmOnClickListener(((dialog, which) -> {
                                goToSatisfactionSurveyActivity();
                                // This is the Activity's default back handling, which finishes the
                                // screen; it is not this override, so the dialog does not open
                                // again.
                                super.onBackPressed();
                                getCustomerServiceManager().userOperationCloseWebSocket();
                            }));
            DefaultDialog.show(dialogBuilder);
        } else {
            super.onBackPressed();
            getCustomerServiceManager().userOperationCloseWebSocket();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (CustomerServiceActivity.isIsFileChooser()) {
            CustomerServiceActivity.setIsFileChooser(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag set by pickFromGallery is cleared on return, so it is true only while the
        // picker is in front.
        super.onActivityResult(requestCode, resultCode, data);
        // Request code PICK_IMAGE matches pickFromGallery. With RESULT_OK, data is assumed to be
        // non-null.
        if ((resultCode == RESULT_OK) && (requestCode == RequestCodeUtil.PICK_IMAGE)) {
            Uri uri = data.getData();
            // A video/mp4 file goes through the size check and is sent as raw bytes; jpeg and png
            // go through resizing and are sent as Base64.
            if (VIDEO_MEDIA_TYPE.equals(FileUtil.getMediaType(uri))) {
                pickedVideo(uri);
            } else {
                pickedImage(uri);
            }
        }
    }

    private void pickedVideo(Uri uri) {
        // The size is checked before ConvertUtil.toBytes so that an oversized file is never read
        // into memory.
        if (FileUtil.getFileSize(uri) > VIDEO_MAX_SIZE_LIMIT) {
            DialogUtil.showErrorMessage(mActivity, R.string.upload_failed_video_file);
            return;
        }
        ConvertUtil.toBytes(uri, new GenericCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] video) {
                // The extension and media type are read again from the same uri and sent along
                // with the bytes.
                getCustomerServiceManager().sendVideo(video, FileUtil.getExtension(uri), FileUtil.getMediaType(uri));
            }

            @Override
            public void onFailure() {
                DialogUtil.showErrorMessage(CustomerServiceActivity.this.mActivity, R.string.file_cannot_be_uploaded);
            }
        });
    }

    private void pickedImage(Uri uri) {
        // The image is resized before it is Base64-encoded, which keeps the message payload small;
        // either way the result is reported asynchronously through the callback.
        ConvertUtil.toImageBase64(ImageUtil.getResizedBitmap(uri), new GenericCallback<String>() {
            @Override
            public void onSuccess(String image) {
                getCustomerServiceManager().sendImage(image, FileUtil.getExtension(uri));
            }

            @Override
            public void onFailure() {
                DialogUtil.showErrorMessage(CustomerServiceActivity.this.mActivity, R.string.file_cannot_be_uploaded);
            }
        });
    }

    private void findView() {
        mRecyclerView = findViewById(R.id.customer_service_recycler_view);
        // The action bar views use ids from net.soldevel.gplayer_a.R rather than this module's R.
        mActionBarRightView = findViewById(net.soldevel.gplayer_a.R.id.action_bar_right_icon_image_view);
        mBackView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        mChooserImageView = findViewById(R.id.customer_service_image_text_view);
        mSendView = findViewById(R.id.customer_service_send_text_view);
        mCustomServicesMessageUnderLineView = findViewById(R.id.custom_services_message_under_line_view);
        mMessageEditText = findViewById(R.id.custom_services_message_edit_text);
        mTypingView = findViewById(R.id.custom_services_typing);
    }

    private void initView() {
        mRecyclerView.setAdapter(mCustomerServiceAdapter);

        mChooserImageView.setOnClickListener(view -> pickFromGallery());

        // Empty input is ignored. Clearing the field afterwards fires afterTextChanged with length
        // 0, so a typing-remove event follows the sent text.
        mSendView.setOnClickListener(view -> {
            if (TextUtils.isEmpty(mMessageEditText.getText().toString())) {
                return;
            }
            getCustomerServiceManager().sendText(mMessageEditText.getText().toString());
            mMessageEditText.setText("");
        });

        // Keeping the conversation uses countdownCloseWebSocket instead of an immediate close;
        // connectCustomerService calls cancelCountdownClose when this screen opens again.
        mActionBarRightView.setOnClickListener(view -> {
            final DefaultDialog.Builder dialogBuilder =
                    new DefaultDialog.Builder(mActivity)
                            .setTitleText(R.string.info_dialog_title)
                            .setMessageText(R.string.keep_conversation)
                            .setShowCancelButton()
                            .setConfirmOnClickListener((dialog, which) -> {
                                getCustomerServiceManager().countdownCloseWebSocket();
                                finish();
                            });
            DefaultDialog.show(dialogBuilder);
        });

        // Setting NORMAL first means the on-screen back button always asks for confirmation, even
        // after a finish-room exit has switched the mode.
        mBackView.setOnClickListener(view -> {
            setBackMode(BackMode.NORMAL);
            onBackPressed();
        });

        // The underline's border is switched between color main when focused and gray_a2 when not;
        // both use a 33dp radius and a stroke of 2.
        mMessageEditText.setOnFocusChangeListener(
                UiUtil.createOnFocusChangeListener(mCustomServicesMessageUnderLineView,
                        new DrawableUtil.Builder()
                                .setBorderColor(R.color.main)
                                .setRoundRadiusDp(33)
                                .setStrokeWidth(2),
                        new DrawableUtil.Builder()
                                .setBorderColor(R.color.gray_a2)
                                .setRoundRadiusDp(33)
                                .setStrokeWidth(2))
        );

        mMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A typing event is sent after every edit that leaves text in the field, so each
                // keystroke sends one; emptying the field sends the remove event.
                if (s.length() > 0) {
                    CustomerServiceManager.getInstance().sendTyping();
                } else if (s.length() == 0) {
                    CustomerServiceManager.getInstance().sendTypingRemove();
                }
            }
        });
    }

    private void initMember() {
        CustomerServiceActivity.setIsFileChooser(false);
        mAnonymousMode = (PostAPI.AnonymousMode) getIntent().getSerializableExtra(KEY_ANONYMOUS_MODE);
        mQuestionOption = getIntent().getStringExtra(KEY_QUESTION_OPTION);
        // The adapter wraps the manager's own list, so notifyDataSetChanged alone shows whatever
        // the manager has added.
        mCustomerServiceAdapter = new CustomerServiceAdapter(getCustomerServiceManager().getData());
        setBackMode(BackMode.NORMAL);
    }

    private void setView() {
        // Posted so it runs after layout, because setCircleRadius needs the send view's measured
        // size.
        mSendView.post(() -> {
            mSendView.setBackground(
                    DrawableUtil.createRound(
                            new DrawableUtil.Builder()
                                    .setCircleRadius(mSendView)
                                    .setBorderColor(R.color.gray_a2)
                                    .setStrokeWidth(2)
                    )
            );
        });
        mCustomServicesMessageUnderLineView.post(() -> {
            mCustomServicesMessageUnderLineView.setBackground(
                    DrawableUtil.createRound(
                            new DrawableUtil.Builder()
                                    .setBorderColor(R.color.gray_a2)
                                    .setRoundRadiusDp(33)
                                    .setStrokeWidth(2)
                    )
            );
        });
    }

    private void connectCustomerService() {
        // The pending close from "keep conversation" is cancelled first. A session that is already
        // initialised only gets a new callback bound to this activity and a list refresh;
        // otherwise a new session is requested.
        getCustomerServiceManager().cancelCountdownClose();
        if (getCustomerServiceManager().isInitCompleted()) {
            getCustomerServiceManager().setCallback(createCallback());
            recyclerViewOnUpdate();
        } else {
            customerService();
        }
    }

    private CustomerServiceManager getCustomerServiceManager() {
        return CustomerServiceManager.getInstance();
    }

    private void pickFromGallery() {
        CustomerServiceActivity.setIsFileChooser(true);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        String[] mimeTypes = {"image/jpeg", "image/png", "video/mp4"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(intent, RequestCodeUtil.PICK_IMAGE);
    }

    private void showLeaveConversationDialog() {
        // Shown when the socket reports a disconnection; confirming opens the survey and finishes
        // the screen.
        DialogUtil.showInfo(mActivity, R.string.you_left_conversation, (new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToSatisfactionSurveyActivity();
                finish();
            }
        }));
    }

    /**
     * Builds the finish-room prompt that startTimer then counts down. Any open information dialog
     * is dismissed first so it does not stack over the prompt.
     */
    private void showFinishRoomDialog() {
        if (!CheckUtil.isValidContext(mActivity)) {
            return;
        }

        if (mImportantInformationDialog != null && mImportantInformationDialog.isShowing()) {
            mImportantInformationDialog.dismiss();
        }

        mDialogBuilder = new AlertDialog.Builder(mActivity);

        // The message starts at 10 to match the 10000 ms timer, which then rewrites it on each
        // tick.
        mDialogBuilder.setMessage(
                ResourceUtil.getString(R.string.ten_seconds_dialogue, 10));
        mDialogBuilder.setNegativeButton(ResourceUtil.getString(R.string.continue_conversation),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopTimer();
                        // The continue request is sent with an empty string as its content.
                        getCustomerServiceManager().sendContinue("");
                    }
                });

        mDialogBuilder.setPositiveButton(ResourceUtil.getString(R.string.finish_dialogue),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopTimer();
                        goToSatisfactionSurveyActivity();
                        // This ends through finishRoomBackPressed, which skips the NORMAL
                        // confirmation dialog.
                        finishRoomBackPressed();
                    }
                });

        mAlertDialog = mDialogBuilder.create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }

    private void startTimer() {
        // The timer is created on the main looper, so onTick and onFinish can update the dialog
        // directly.
        Handler handler = new Handler(mActivity.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This is a 10-second countdown with 1-second ticks. A tick at 8,900 ms left shows
                // 8, because the integer division by 1000 drops the remainder.
                mCountDownTimer = new CountDownTimer(10000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        mAlertDialog.setMessage(
                                ResourceUtil.getString(R.string.ten_seconds_dialogue,
                                        (millisUntilFinished / 1000)));
                    }

                    public void onFinish() {
                        // Timing out ends the conversation the same way the finish button does.
                        mAlertDialog.dismiss();
                        goToSatisfactionSurveyActivity();
                        finishRoomBackPressed();
                    }
                };
                mCountDownTimer.start();
            }
        });
    }

    private void stopTimer() {
        mCountDownTimer.cancel();
    }

    private void finishRoomBackPressed() {
        // The mode is switched first so that onBackPressed leaves without asking for confirmation.
        setBackMode(BackMode.WEB_SOCKET_DISCONNECT);
        onBackPressed();
    }

    private void goToSatisfactionSurveyActivity() {
        // The survey opens only when anonymous mode is DISABLE, and it receives the static session
        // object.
        if (mAnonymousMode == PostAPI.AnonymousMode.DISABLE) {
            startActivity(SatisfactionSurveyActivity.newIntent(mActivity, mCustomerService));
        }
    }

    private void customerService() {
        showProgressDialog();
        // The progress dialog stays open after the response because isDismissProgressDialog
        // returns false; onOpenToUi dismisses it once the socket opens.
        PostAPI.getInstance().customerService(mAnonymousMode, new ApiCallback(mActivity, APItype.customerService) {
            @Override
            public void onValidResponse(Object response) {
                mCustomerService = (CustomerService) response;
                getCustomerServiceManager().connectWebSocket(mAnonymousMode, mCustomerService, createCallback());
                // The question option chosen before entering this screen becomes the first chat
                // message.
                getCustomerServiceManager().sendText(mQuestionOption);
            }

            @Override
            public boolean isDismissProgressDialog() {
                return false;
            }

            @Override
            public void showInvalidResponseDialog(String errorCode, String errorMessage, Object errorBody) {
                // Any error is shown as its code plus a busy message, and acknowledging it closes
                // the screen.
                DialogUtil.showErrorMessage(CustomerServiceActivity.this.mActivity,
                        ResourceUtil.getString(R.string.error_code, errorCode, ResourceUtil.getString(R.string.customer_service_busy)),
                        (dialog, which) -> {
                            CustomerServiceActivity.this.finish();
                        });
            }
        });
    }

    /**
     * Each override maps one manager event onto this activity's views or dialogs.
     * connectCustomerService installs a fresh instance so that events reach the current activity.
     */
    private CustomerServiceManager.Callback createCallback() {
        return new CustomerServiceManager.Callback(mActivity) {

            @Override
            public void typing() {
                mTypingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void typing_remove() {
                mTypingView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onOpenToUi() {
                CustomerServiceActivity.this.dismissProgressDialog();
            }

            @Override
            public void onUpdateToUi() {
                recyclerViewOnUpdate();
            }

            @Override
            public void onDisconnectionToUi() {
                showLeaveConversationDialog();
            }

            @Override
            public void onFinishRoomToUi() {
                // When the screen is not in the foreground, the socket is closed at once and no
                // countdown starts.
                if (UiUtil.isForeground(CustomerServiceActivity.this.mActivity)) {
                    showFinishRoomDialog();
                    startTimer();
                } else {
                    getCustomerServiceManager().userOperationCloseWebSocket();
                }
            }

            @Override
            public void onShowImportantInformationToUi(String title, String message) {
                showImportantInformationDialog(title, message);
            }
        };
    }

    private void showImportantInformationDialog(String title, String message) {
        View customView = LayoutInflater.from(this).inflate(R.layout.ad_customer_service_importantment_info, null);
        // show() comes before setContentView so that the dialog's own layout is installed first
        // and then replaced by the custom view. Each call creates a new dialog and overwrites the
        // field.
        mImportantInformationDialog = new AlertDialog.Builder(mActivity, R.style.dialogTransparent).show();

        mImportantInformationDialog.setContentView(customView);
        mImportantInformationDialog.setCanceledOnTouchOutside(false);
        // The window width is widened to MATCH_PARENT; the height wraps the content.
        mImportantInformationDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mImportantInformationTitle = customView.findViewById(R.id.important_information_title);
        mImportantInformationMessage = customView.findViewById(R.id.important_information_message);
        mUnderStandButton = customView.findViewById(R.id.understand_button);

        mImportantInformationTitle.setText(title);
        mImportantInformationMessage.setText(message);
        mUnderStandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mImportantInformationDialog.dismiss();
            }
        });
    }

    private void recyclerViewOnUpdate() {
        mCustomerServiceAdapter.notifyDataSetChanged();
        recyclerViewScrollToBottom();
    }

    private void recyclerViewScrollToBottom() {
        // Nothing is scrolled when the list is empty, which avoids position -1; with 5 items the
        // list scrolls to position 4.
        int itemCount = getCustomerServiceManager().getData().size();
        if (itemCount < 1) {
            return;
        }
        mRecyclerView.scrollToPosition(itemCount - 1);
    }

    private void setBackMode(BackMode backMode) {
        mBackMode = backMode;
    }

    private BackMode getBackMode() {
        return mBackMode;
    }

    enum BackMode {
        NORMAL, WEB_SOCKET_DISCONNECT
    }

    public static boolean isIsFileChooser() {
        return sIsFileChooser;
    }

    public static void setIsFileChooser(boolean isFileChooser) {
        sIsFileChooser = isFileChooser;
    }
}
