/*
 * Inflates the fragment_exchange_market layout and keeps the host activity, context and inflated
 * view in fields; no other behaviour is attached.
 */
package net.soldevel.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.soldevel.MainActivity;
import net.soldevel.R;

public class ExchangeMarketFragment extends Fragment {

    private View view;
    private MainActivity mMainActivity;
    private Context mContext;
    private static ExchangeMarketFragment exchangeMarketFragment;

    public ExchangeMarketFragment() {
        // Required empty public constructor
    }

    public static  ExchangeMarketFragment getInstance() {
        // Each call builds a new fragment and stores it in the static field, replacing any earlier
        // one; nothing else in this class reads that field.
        return exchangeMarketFragment =new  ExchangeMarketFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_exchange_market, container, false);
        // The cast assumes the host is a MainActivity: any other host throws ClassCastException
        // here, and a detached fragment gives null.
        mMainActivity = (MainActivity) getActivity();
        mContext = getContext();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

}
