/*
 * Lets the user pick one of five currencies and keeps the choice as an index under "my_currency"
 * in the private "preSet" preferences. On creation the stored index is read and its check icon
 * shown, falling back to index 0 when nothing is stored. Each row's click listener flashes the row
 * grey, writes its own index with a synchronous commit and moves the check mark, while the screen
 * stays open. The listeners fix the indices as 0 cny, 1 usd, 2 twd, 3 eur, 4 jpy, and
 * setCurrencyIcon uses the same mapping.
 */
package net.soldevel.presenter.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.soldevel.BaseActivity;
import net.soldevel.R;

public class ChangeCurrencyActivity extends BaseActivity {

    private ImageView backTextView;
    /**
     * One check icon per currency row; setCurrencyIcon keeps at most one of them visible.
     */
    private ImageView cny_check,usd_check,twd_check,eur_check,jpy_check;
    private LinearLayout cny_view,usd_view,twd_view,eur_view,jpy_view;
    private Context mContext;
    /**
     * Kept so the background threads in the click listeners can post view updates back with
     * runOnUiThread.
     */
    private Activity mActivity;
    private SharedPreferences SPS;
    /**
     * Created once in onCreate and shared by every row listener; each click reuses it for putInt
     * and commit.
     */
    private SharedPreferences.Editor SPSEditor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SPS = getSharedPreferences("preSet", MODE_PRIVATE);
        SPSEditor = SPS.edit();
        setContentView(R.layout.activity_change_currency);

        cny_view = findViewById(R.id.cny_view);
        usd_view = findViewById(R.id.usd_view);
        twd_view = findViewById(R.id.twd_view);
        eur_view = findViewById(R.id.eur_view);
        jpy_view = findViewById(R.id.jpy_view);
        cny_check = findViewById(R.id.cny_check);
        usd_check = findViewById(R.id.usd_check);
        twd_check = findViewById(R.id.twd_check);
        eur_check = findViewById(R.id.eur_check);
        jpy_check = findViewById(R.id.jpy_check);
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);

        this.mActivity = this;
        this.mContext = this;
        SPS = getSharedPreferences("preSet", MODE_PRIVATE);
        // getInt returns -1 when the key was never written, and the branch below maps that to
        // index 0. For example, a stored 3 shows the eur check, while no stored value shows the
        // cny check.
        int language_now = SPS.getInt("my_currency", -1);
        if(language_now >= 0){
            setCurrencyIcon(language_now);
        }else{
            setCurrencyIcon(0);
        }
        // Listeners are attached last, after the views are found and the initial check is shown.
        setAllEvent();
    }

    private void setAllEvent(){
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cny_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grey press colour is set at once. The thread below waits 200 ms and then
                // restores the page background on the UI thread, since views must not be touched
                // from the worker thread.
                cny_view.setBackgroundColor(Color.parseColor("#CABBBBBB"));
                new Thread (new Runnable(){
                    public void run(){
                        SystemClock.sleep(200);
                        mActivity.runOnUiThread(new Runnable(){//更新介面
                            public void run(){
                                cny_view.setBackgroundColor(getResources().getColor(R.color.base_page_bg_color));
                            }
                        });
                    }
                }).start();
                // The save and icon update run right away, not after the 200 ms flash. commit
                // writes synchronously on the UI thread, so the value is stored before the check
                // moves.
                SPSEditor.putInt("my_currency", 0);
                SPSEditor.commit();
                setCurrencyIcon(0);
            }
        });
        usd_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the cny row, with index 1 for usd.
                usd_view.setBackgroundColor(Color.parseColor("#CABBBBBB"));
                new Thread (new Runnable(){
                    public void run(){
                        SystemClock.sleep(200);
                        mActivity.runOnUiThread(new Runnable(){//更新介面
                            public void run(){
                                usd_view.setBackgroundColor(getResources().getColor(R.color.base_page_bg_color));
                            }
                        });
                    }
                }).start();
                SPSEditor.putInt("my_currency", 1);
                SPSEditor.commit();
                setCurrencyIcon(1);
            }
        });
        twd_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow, with index 2 for twd.
                twd_view.setBackgroundColor(Color.parseColor("#CABBBBBB"));
                new Thread (new Runnable(){
                    public void run(){
                        SystemClock.sleep(200);
                        mActivity.runOnUiThread(new Runnable(){//更新介面
                            public void run(){
                                twd_view.setBackgroundColor(getResources().getColor(R.color.base_page_bg_color));
                            }
                        });
                    }
                }).start();
                SPSEditor.putInt("my_currency", 2);
                SPSEditor.commit();
                setCurrencyIcon(2);
            }
        });
        eur_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow, with index 3 for eur.
                eur_view.setBackgroundColor(Color.parseColor("#CABBBBBB"));
                new Thread (new Runnable(){
                    public void run(){
                        SystemClock.sleep(200);
                        mActivity.runOnUiThread(new Runnable(){//更新介面
                            public void run(){
                                eur_view.setBackgroundColor(getResources().getColor(R.color.base_page_bg_color));
                            }
                        });
                    }
                }).start();
                SPSEditor.putInt("my_currency", 3);
                SPSEditor.commit();
                setCurrencyIcon(3);
            }
        });
        jpy_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow, with index 4 for jpy.
                jpy_view.setBackgroundColor(Color.parseColor("#CABBBBBB"));
                new Thread (new Runnable(){
                    public void run(){
                        SystemClock.sleep(200);
                        mActivity.runOnUiThread(new Runnable(){//更新介面
                            public void run(){
                                jpy_view.setBackgroundColor(getResources().getColor(R.color.base_page_bg_color));
                            }
                        });
                    }
                }).start();
                SPSEditor.putInt("my_currency", 4);
                SPSEditor.commit();
                setCurrencyIcon(4);
            }
        });
    }

    /**
     * Shows the check for the given index and hides the other four. INVISIBLE rather than GONE
     * keeps each row's layout unchanged. Any value outside 0 to 4 hides all five checks.
     */
    void setCurrencyIcon(int currency_now){
        if(currency_now == 0){
            cny_check.setVisibility(View.VISIBLE);
        }else{
            cny_check.setVisibility(View.INVISIBLE);
        }
        if(currency_now == 1){
            usd_check.setVisibility(View.VISIBLE);
        }else{
            usd_check.setVisibility(View.INVISIBLE);
        }
        if(currency_now == 2){
            twd_check.setVisibility(View.VISIBLE);
        }else{
            twd_check.setVisibility(View.INVISIBLE);
        }
        if(currency_now == 3){
            eur_check.setVisibility(View.VISIBLE);
        }else{
            eur_check.setVisibility(View.INVISIBLE);
        }
        if(currency_now == 4){
            jpy_check.setVisibility(View.VISIBLE);
        }else{
            jpy_check.setVisibility(View.INVISIBLE);
        }
    }
}
