/*
 * Lets the user choose the app language from seven rows, each paired with a check icon. onCreate
 * finds the views, attaches the listeners, then marks the language returned by
 * LanguageUtil.getUserLanguage. A row click flashes its background, saves that row's LanguageType
 * through LanguageUtil and calls LanguageUtil.resetLanguage with the inherited mActivity.
 */
package net.soldevel.presenter.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import net.soldevel.BaseActivity;
import net.soldevel.R;
import net.soldevel.Type.LanguageType;
import net.soldevel.Utils.LanguageUtil;

public class ChangeLanguageActivity extends BaseActivity {

    private View mEnView;
    private View mCnView;
    private View mTwView;
    private View mThView;
    private View mViView;
    private View mKnView;
    private View mHiView;
    /**
     * Typed as plain View, since only their visibility is changed.
     */
    private View mEnCheckView;
    private View mCnCheckView;
    private View mTwCheckView;
    private View mThCheckView;
    private View mViCheckView;
    private View mKnCheckView;
    private View mHiCheckView;
    private View mBackTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_language);
        findView();
        initView();
        // Runs after findView, because setLangIcon touches the check views that findView assigns.
        setLangIcon(LanguageUtil.getUserLanguage());
    }

    private void findView() {
        mCnView = findViewById(R.id.zcn_view);
        mTwView = findViewById(R.id.ztw_view);
        mEnView = findViewById(R.id.en_view);
        mThView = findViewById(R.id.th_view);
        mViView = findViewById(R.id.vi_view);
        mKnView = findViewById(R.id.kn_view);
        mHiView = findViewById(R.id.hi_view);
        mCnCheckView = findViewById(R.id.zcn_check);
        mTwCheckView = findViewById(R.id.ztw_check);
        mEnCheckView = findViewById(R.id.en_check);
        mThCheckView = findViewById(R.id.th_check);
        mViCheckView = findViewById(R.id.vi_check);
        mKnCheckView = findViewById(R.id.kn_check);
        mHiCheckView = findViewById(R.id.hi_check);
        mBackTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
    }

    private void initView() {
        mBackTextView.setOnClickListener(view -> finish());
        mCnView.setOnClickListener(createLanguageOnClickListener(LanguageType.zhCN));
        mTwView.setOnClickListener(createLanguageOnClickListener(LanguageType.zhTW));
        mEnView.setOnClickListener(createLanguageOnClickListener(LanguageType.en));
        mThView.setOnClickListener(createLanguageOnClickListener(LanguageType.th));
        mViView.setOnClickListener(createLanguageOnClickListener(LanguageType.vi));
        mKnView.setOnClickListener(createLanguageOnClickListener(LanguageType.kn));
        mHiView.setOnClickListener(createLanguageOnClickListener(LanguageType.hi));
    }

    /**
     * One check is shown when the type matches a listed row; any other value, including null,
     * hides all seven.
     */
    private void setLangIcon(LanguageType languageType) {
        mCnCheckView.setVisibility(languageType == LanguageType.zhCN ? View.VISIBLE : View.INVISIBLE);
        mTwCheckView.setVisibility(languageType == LanguageType.zhTW ? View.VISIBLE : View.INVISIBLE);
        mEnCheckView.setVisibility(languageType == LanguageType.en ? View.VISIBLE : View.INVISIBLE);
        mThCheckView.setVisibility(languageType == LanguageType.th ? View.VISIBLE : View.INVISIBLE);
        mViCheckView.setVisibility(languageType == LanguageType.vi ? View.VISIBLE : View.INVISIBLE);
        mKnCheckView.setVisibility(languageType == LanguageType.kn ? View.VISIBLE : View.INVISIBLE);
        mHiCheckView.setVisibility(languageType == LanguageType.hi ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Each listener captures its own langType, so one factory serves all seven rows. The type is
     * saved before resetLanguage runs, so the stored choice is already in place when it does.
     */
    private View.OnClickListener createLanguageOnClickListener(LanguageType langType) {
        return view -> {
            switchBackground(view);
            LanguageUtil.saveUserLanguageType(langType);
            LanguageUtil.resetLanguage(mActivity);
        };
    }

    /**
     * Sets the grey press colour at once. A worker thread then waits 200 ms and posts the restore
     * of the page background back to the UI thread.
     */
    private void switchBackground(View view) {
        view.setBackgroundColor(Color.parseColor("#CABBBBBB"));
        new Thread(() -> {
            SystemClock.sleep(200L);

            mActivity.runOnUiThread(() -> view.setBackgroundColor(getResources().getColor(R.color.base_page_bg_color)));
        }).start();
    }
}
