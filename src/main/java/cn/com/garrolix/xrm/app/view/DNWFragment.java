/*
 * The apps tab shown before the privacy policy is accepted. It is one centred text view that
 * reopens the policy dialog when tapped.
 */
package cn.com.garrolix.xrm.app.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.garrolix.xrm.util.PrivacyUtil;

/**
 * 未同意隐私政策时的“应用”页：点击后重新弹出隐私政策
 */
public class DNWFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code, so no layout resource is needed.
        TextView view = new TextView(getActivity());
        view.setGravity(Gravity.CENTER);
        view.setText("同意隐私政策后即可使用全部功能，点击查看隐私政策");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyUtil.privacyShow(getActivity());
            }
        });
        return view;
    }
}
