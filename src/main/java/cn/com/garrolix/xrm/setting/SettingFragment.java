/*
 * Shows a profile-style screen with a login prompt. Views are bound in onViewCreated, and click
 * handlers are attached in onActivityCreated, which Android calls after the view exists. The
 * settings row opens SystemSettingActivityNoPrivacy, the name and avatar views open the privacy
 * prompt through PrivacyUtil, and four other rows show a login-required toast. The rating bar is
 * made display-only.
 */
package cn.com.garrolix.xrm.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.util.PrivacyUtil;

public class SettingFragment extends Fragment {
    private LinearLayout cLayout;
    private LinearLayout jLayout;
    private LinearLayout sLayout;
    private RatingBarView ratingBar;

    public static final int REQUEST_TAKE_PHOTO = 99;
    public static final int REQUEST_CHOOSE_PHOTO = 100;
    public static final int REQUEST_ZOOM_PHOTO = 101;
    public static final int REQUEST_CHANGE_TELEPHONE = 102;

    private static final String AVATAR_EXTENSION = ".jpg";
    /**
     * Aspect is fixed at 4:3, and LIMIT_SIZE is 120 * 1024 = 122880.
     */
    private static final int ASPECT_X = 4;
    private static final int ASPECT_Y = 3;
    private static final int LIMIT_SIZE = 120 * 1024;

    /**
     * Read once in onActivityCreated, so it holds the consent state at that moment and is not
     * refreshed later in this class.
     */
    private boolean isAgreePrivacy = false;

    public String TEMP_PHOTO_FILE_NAME;
    RelativeLayout layoutAvatarContainer;
    RelativeLayout layoutSetting;
    RelativeLayout layoutRanking;
    RelativeLayout layoutIntegral;
    RelativeLayout layoutStart_level;
    RelativeLayout layoutLabel;

    private ImageView imgAvatar;
    private TextView txtUserName;
    private TextView txtNickName;
    private TextView txtOrderCount;
    private TextView txtPointCount;
    private TextView jInstallTextView;
    private TextView jRepairTextView;
    private TextView sInstallTextView;
    private TextView sRepairTextView;
    private TextView cInstallTextView;
    private TextView cRepairTextView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //绑定控件
        layoutSetting = (RelativeLayout) view.findViewById(R.id.layout_setting);
        layoutRanking = (RelativeLayout) view.findViewById(R.id.layout_ranking);
        layoutIntegral = (RelativeLayout) view.findViewById(R.id.layout_integral);
        layoutStart_level = (RelativeLayout) view.findViewById(R.id.layout_start_level);
        layoutLabel = (RelativeLayout) view.findViewById(R.id.layout_label);
        layoutAvatarContainer = (RelativeLayout) view.findViewById(R.id.layout_avatar_container);
        imgAvatar = view.findViewById(R.id.img_avatar);
        txtUserName = view.findViewById(R.id.txt_username);
        txtNickName = view.findViewById(R.id.txt_nickname);
        txtOrderCount = view.findViewById(R.id.tx_ordercount);
        txtPointCount = view.findViewById(R.id.tx_pointcount);
        ratingBar = (RatingBarView) view.findViewById(R.id.star);
        // This calls RatingBarView's override, which disables star clicks so the rating is
        // display-only.
        ratingBar.setClickable(false);
        jLayout = view.findViewById(R.id.j_layout);
        jInstallTextView = view.findViewById(R.id.j_install);
        jRepairTextView = view.findViewById(R.id.j_repair);
        sLayout = view.findViewById(R.id.z_layout);
        sInstallTextView = view.findViewById(R.id.z_install);
        sRepairTextView = view.findViewById(R.id.z_repair);
        cLayout = view.findViewById(R.id.c_layout);
        cInstallTextView = view.findViewById(R.id.c_install);
        cRepairTextView = view.findViewById(R.id.c_repair);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so every field bound there is set before the listeners below
        // are attached.
        super.onActivityCreated(savedInstanceState);
        //初始化数据
        isAgreePrivacy = PrivacyUtil.isAgreePrivacy(this.getActivity());
        //配置系统设置
        layoutSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSystemSettingActivity();
            }
        });
        //默认改为显示
        txtNickName.setText("请先登录");

        //是否同意隐私
        SetClickGoToPrivacy(txtNickName, txtUserName, imgAvatar, layoutAvatarContainer);

        //未登录时点击提示先登录
        SetClickToast(layoutRanking, layoutIntegral, layoutStart_level, layoutLabel);

    }

    /*
    * 跳到设置界面
    * */
    private void gotoSystemSettingActivity() {
        // Starts the screen from the host activity; getActivity() is non-null while the fragment
        // is attached, which holds whenever this click can fire.
        Intent intent = new Intent(getActivity(), SystemSettingActivityNoPrivacy.class);
        startActivity(intent);
    }

    /*
     *  组增设值, 使用方法是: SetClickGoToPrivacy(viewGroup1, viewGroup2, viewGroup3)
     *  提醒用户同意隐私政策
     * */
    private void SetClickGoToPrivacy(View... viewGroups) {
        // Each passed view gets its own listener, replacing any set earlier; clicks open the
        // privacy prompt whatever value isAgreePrivacy holds.
        for (View v : viewGroups) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrivacyUtil.privacyShow(SettingFragment.this.getActivity());
                }
            });
        }
    }

    /*
     *  组增设值, 使用方法是: SetClickToast(viewGroup1, viewGroup2, viewGroup3)
     * */
    private void SetClickToast(View... viewGroups) {
        // Follows the same pattern as SetClickGoToPrivacy; each click shows a long toast asking
        // the user to log in first.
        for (View v : viewGroups) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.longToast(SettingFragment.this.getActivity(), "请先登录");
                }
            });
        }
    }
}
