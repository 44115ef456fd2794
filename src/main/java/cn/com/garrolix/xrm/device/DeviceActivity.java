package cn.com.garrolix.xrm.device;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.xrm.R;

public class DeviceActivity extends BaseActivity {

    EditText edtAccount;
    EditText edtPassword;
    EditText edtPhotoNumber;
    EditText edtApplyReason;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_device;
    }

    @Override
    protected void initViews() {

        edtAccount = (EditText)findViewById(R.id.edt_account);
        edtPassword = (EditText)findViewById(R.id.edt_password);
        edtPhotoNumber = (EditText)findViewById(R.id.edt_photoNumber);
        edtApplyReason = (EditText)findViewById(R.id.edt_applyReason);
    }

    /**
     * 点击绑定
     */
    public void btnBound_OnClickListener(View view)
    {

    }
}
