/*
 * Shows the current user's QR code image. onCreate sets up the layout, reporting any failure
 * through processException, then starts a worker thread. The thread fetches the image string from
 * UserManager, removes a JPEG data-URI prefix, decodes the base64 rest into a Bitmap and posts it
 * to the UI thread. The bitmap field is the state shared between the worker and the posted
 * runnable. The close button finishes the activity.
 */
package cn.com.garrolix.xrm.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.utils.BitmapUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.user.UserManager;

public class QrCodeActivity extends BaseActivity implements View.OnClickListener {
    private ImageView but_close;
    private ImageView qrImage;

    /**
     * Written by the worker thread and read in the runnable it posts to the UI thread; it stays
     * null unless decoding succeeds.
     */
    private Bitmap bitmap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView();
        } catch (Exception e) {
            processException(e);
        }

        new QrCodeThread().start();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_qrcode;
    }

    @Override
    protected void initViews() {
        but_close=  (ImageView) findViewById(R.id.but_close);
        qrImage= (ImageView) findViewById(R.id.take_qrcodeimage);
        but_close.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the close button is handled; clicks from any other view are ignored.
        switch (v.getId()){
            case R.id.but_close:
                finish();
                break;
        }
    }
    private class QrCodeThread extends Thread {

        @Override
        public void run() {
            try {
                String qrCodeImage = UserManager.getInstance(QrCodeActivity.this).qrCodeImage();
                // Only this exact prefix is removed, so "data:image/jpeg;base64,AAAA" becomes
                // "AAAA", while a string without the prefix passes through unchanged.
                qrCodeImage = qrCodeImage.replace("data:image/jpeg;base64,", "");
                bitmap = BitmapUtils.fromBase64(qrCodeImage);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This runs even when fetching or decoding failed. In that case bitmap is still null,
            // the image view is left empty and the user is told.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    qrImage.setImageBitmap(bitmap);
                    if (bitmap == null) {
                        ToastUtils.shortToast(QrCodeActivity.this, "二维码加载失败，请重试");
                    }
                }
            });
        }
    }


}
