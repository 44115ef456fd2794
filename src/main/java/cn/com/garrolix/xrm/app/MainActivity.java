/*
 * The main screen after login: a two-page pager with a row of tab buttons, plus startup checks for
 * push, identity and face recognition. onCreate starts push, loads face settings and the remote
 * user in the background, then either shows a real-name dialog, shows an ID mismatch stop dialog,
 * or asks the server whether this device needs a face check and launches FaceActivity. Real-name
 * verification runs requestCameraPerm, then requestWriteExternalPerm, then getBizToken, then
 * onPreStart and onPreFinish, then onDetectFinish, and the verify outcome arrives in handler. All
 * dialogs share one builder, normalDialog. Failure paths clear the login and return to
 * LoginActivity.
 */
package cn.com.garrolix.xrm.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.widget.UnScrollableViewPager;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.client.FaceIdentifyClient;
import cn.com.garrolix.xrm.client.IsFaceIdentityModel;
import cn.com.garrolix.xrm.face.FaceActivity;
import cn.com.garrolix.xrm.face.FaceConstant;
import cn.com.garrolix.xrm.face.FaceConstantModel;
import cn.com.garrolix.xrm.face.FaceConstantModel2;
import cn.com.garrolix.xrm.face.FaceLogDictionaries;
import cn.com.garrolix.xrm.face.FaceManager;
import cn.com.garrolix.xrm.menu.NativeWebViewApplicationFragment;
import cn.com.garrolix.xrm.message.MessageManager;
import cn.com.garrolix.xrm.message.UnreadMessageModel;
import cn.com.garrolix.xrm.setting.SettingFragment;
import cn.com.garrolix.xrm.user.RemoteUserModel;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.user.UserManager;
import cn.com.garrolix.xrm.util.NotificationUtil;
import cn.com.garrolix.xrm.util.PermissionUtil;
import cn.com.garrolix.xrm.util.WebviewChooseUtil;
import cn.com.garrolix.xrm.version.VersionManager;
import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.activeandroid.Cache;
import com.aux_home.appcss.experimental.util.Logger;
import com.aux_home.appcss.experimental.util.LoggerFactory;
import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;

/**
 * Besides handling tab clicks, the activity serves as the face SDK's detect and pre-detect
 * callback, passed into each FaceManager it creates.
 */
public class MainActivity extends TokenCheckActivity implements View.OnClickListener, DetectCallback, PreCallback {
	private static final int DEFAULT_TAB_SELECTED_INDEX = 0;
	/**
	 * Only two pager pages exist: index 0 holds the application web view fragment and index 1 the
	 * settings fragment.
	 */
	private Fragment[] mFragmentArray = new Fragment[2];

	private UnScrollableViewPager viewPager;

	/**
	 * Five tab buttons, but only indices 0 and 1 map to pager pages; the other three open a web
	 * view activity instead.
	 */
	private Button[] mTabs = new Button[5];

	/**
	 * Pager page currently selected; onClick compares against it and skips any work when the
	 * target equals it.
	 */
	private int mCurrentTabIndex;
	private boolean mActivityCreated = false;

	public static final String EXTRA_SELECTED_TABINDEX = "extra.selected.tabindex";

	private ImageView applicationTabMark;
	private ImageView settingTabMark;
	private static final int JPUSH_PERMISSION_REQUEST_CODE = 102;
	private static final Logger LOGGER = LoggerFactory.getLogger(MainActivity.class);
	private static final int EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE = 101;

	public static final String WEB_PREFIX = "https://www.portal.example/auth/css?token=";
	public static final String WEB_HOME_SUFFIX = "&url=https%3A%2F%2Fwww.portal.example%2Fmobile";
	public static final String WEB_SHOP_SCORE_SUFFIX = "&url=https%3A%2F%2Fwww.portal.example%2Fmobile%2Fpoint-exchange%2Flist";
	private ImageView im_qrcode;
	private AppCompatTextView messageNum;
	public static final String FACE_TAG = "face";


	/**
	 * Built once the background load finishes in onCreate and rebuilt after a failed detection, so
	 * every later face step uses the latest instance.
	 */
	private FaceManager mfaceManager;
	private FaceConstantModel faceConstantModel;
	private String privacy;
	/**
	 * Loaded by getPersonalInfo, both in the background during onCreate and again in onRestart;
	 * name and ID number are fed into every getBizToken call.
	 */
	private RemoteUserModel remoteUser;
	/**
	 * One builder serves every dialog; each method resets title, message and buttons before
	 * show().
	 */
	private AlertDialog.Builder normalDialog;
	/**
	 * Holds only the most recently shown dialog, which the handler and onDetectFinish dismiss when
	 * face verification ends.
	 */
	private AlertDialog alertDialog;
	/**
	 * Static, so once a certified user clears it the device-level face check is skipped for later
	 * MainActivity instances in the same process.
	 */
	public static boolean NEED_LOGIN_CHECK_FACE = true;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A failure here goes to processException and onCreate still carries on with push and
			// face setup.
			setContentView();
		} catch (Exception e) {
			processException(e);
		}
		// 允许在主线程中访问网络
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			// Applies to the main thread for the rest of the process, not just this activity.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Needs a live activity context, so it is created here, after super.onCreate, rather than
		// at field initialisation.
		normalDialog = new AlertDialog.Builder(MainActivity.this);


		// Init, auth and resume run in this order so push is set up before it is resumed;
		// onDestroy later stops it.
		JPushInterface.init(getApplicationContext());     		// 初始化 JPush
		JCollectionAuth.setAuth(getApplicationContext(), true);
		JPushInterface.resumePush(getApplicationContext());

		//延时设置推送别名
		delaySetJPushAlias();

        /*判断服务是否开启*/
		registerNotificationReceiver();
		requestJPushPermissions();

		// 人脸识别信息在后台读取，读取失败或没有结果时不进入应用
		new AndroidDeferredManager().when(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				//人脸识别信息
				getPersonalInfo();
				return null;
			}
		}).done(new DoneCallback<Void>() {
			@Override
			public void onDone(Void loaded) {
				// Runs on the main thread after getPersonalInfo returns; a null remoteUser throws
				// below and is caught, which shows the failure dialog.
				try {
					//人脸识别
					mfaceManager = new FaceManager(MainActivity.this, MainActivity.this, handler, MainActivity.this);
					//已经认证状态
					if (remoteUser.getCertified()) {
						// Cleared before the dialogs so a certified user never triggers the device
						// face check.
						MainActivity.NEED_LOGIN_CHECK_FACE = false;
						// Both name and ID number are needed by getBizToken later, so a missing
						// one ends in the mismatch dialog instead of verification.
						if ((MainActivity.this.remoteUser.getIdnumber() != null) && (MainActivity.this.remoteUser.getName() != null)) {
							FaceCertification();
						} else {
							StopActivityForIdCardMismatch();
						}
					} else {
						// 检查是否需要人脸识别
						if (MainActivity.NEED_LOGIN_CHECK_FACE) {
							try {
								// The device check is a second background job; its query result or
								// failure is delivered back on the main thread.
								AndroidDeferredManager deferredManager = new AndroidDeferredManager();
								deferredManager.when(new Callable<Boolean>() {
									@Override
									public Boolean call() throws Exception {
										// A null model or null flag throws, which routes to the
										// fail callback rather than silently skipping the check.
										IsFaceIdentityModel result = FaceIdentifyClient.isDeviceFaceIdentity(MainActivity.this);
										if (result != null && result.getIsFaceIdentity() != null)
											return result.getIsFaceIdentity();
										throw new RuntimeException("人脸识别记录查询失败");
									}
								}).done(new DoneCallback<Boolean>() {
									@Override
									public void onDone(Boolean isFaceIdentity) {
										// When the flag is false nothing happens and the user
										// stays on the main screen.
										if (isFaceIdentity) {
											Intent intent = new Intent(Cache.getContext(), FaceActivity.class);
											// The result comes back in onActivityResult under
											// REQUEST_FACE.
											MainActivity.this.startActivityForResult(intent, REQUEST_FACE);
										}
									}
								}).fail(new FailCallback<Throwable>() {
									@Override
									public void onFail(Throwable result) {
										MainActivity.this.processException(result);
									}
								});
							} catch (Exception e) {
								MainActivity.this.processException(e);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception while choosing the path ends in the logout dialog, so the app
					// is never usable with an unknown face status.
					StopActivity("认证失败！");
				}
			}
		}).fail(new FailCallback<Throwable>() {
			@Override
			public void onFail(Throwable e) {
				// A failure of getPersonalInfo itself also forces the logout dialog.
				e.printStackTrace();
				StopActivity("认证失败！");
			}
		});
		try {
			NotificationUtil notificationUtil = new NotificationUtil();
			// Only offers a shortcut to the system notification settings; choosing cancel leaves
			// everything as it is.
			if (!notificationUtil.isNotificationEnabled(this)) {
				new AlertDialog.Builder(this)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										notificationUtil.gotoNotificationSet(MainActivity.this);
									}
								}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
							}
						}).setTitle("提醒").setCancelable(true).setMessage("通知未开启，您可能接收不到消息通知,请在设置通知提醒").show();
			}
		} catch (Exception e) {
			LOGGER.error("notify", e.getMessage());
			e.printStackTrace();
		}
	}


	/**
	 * 延时设置推送别名
	 */
	private void delaySetJPushAlias() {
		// The handler is bound to the main thread's looper, so the runnable runs on the main
		// thread.
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String userId = CurrentUser.getInstance().getId();
				// Skips a missing user and any user already recorded as registered, so the alias
				// is set at most once per user id.
				if (userId == null || SystemUserModel.isJPushRegistered(userId))
					return;
				registerNotificationUser(userId);
			}
		};
		// 1000 * 10 ms gives a 10 second delay after onCreate.
		handler.postDelayed(runnable, 1000 * 10);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Set once the first resume completes; it is never reset in this class.
		mActivityCreated = true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String jid = intent.getStringExtra("toMessage");
		if (!TextUtils.isEmpty(jid)) {
			// For example, toMessage "abc" becomes "v2/index.html#/message/detail/abc/1", then
			// getWebUrl turns it into a full URL.
			String path = "v2/index.html#/message/detail/" + jid + "/1";
			gotoWebViewActivityFullPath(path, this);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		try {
			// The unread badge is refreshed on every resume, so it reflects messages read in the
			// web view once the user returns.
			getMessageInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops push delivery if it is running, mirroring the resume done in onCreate.
		unregisterNotificationReceiver();
	}

	@Override
	protected void initViews() {

		applicationTabMark = (ImageView) findViewById(R.id.shape);
		settingTabMark = (ImageView) findViewById(R.id.shape1);

		im_qrcode = (ImageView) findViewById(R.id.im_qrcode);
		viewPager = (UnScrollableViewPager) findViewById(R.id.fragment_container);
		messageNum = findViewById(R.id.message_num);

		// Slots are filled out of order to match tab positions, and every slot 0 to 4 must be
		// filled before the listener loop below runs.
		this.mTabs[0] = (Button) findViewById(R.id.btn_application);
		this.mTabs[4] = (Button) findViewById(R.id.btn_oldnew);
		this.mTabs[2] = (Button) findViewById(R.id.btn_shop);
		this.mTabs[3] = (Button) findViewById(R.id.btn_message);
		this.mTabs[1] = (Button) findViewById(R.id.btn_setting);

		for (Button buttonTab : this.mTabs) {
			buttonTab.setOnClickListener(this);
		}

		ViewGroup.LayoutParams lp1 = applicationTabMark.getLayoutParams();
		// The application mark gets one fifth of the screen width, e.g. 1080 px wide gives 216 px.
		lp1.width = getScreenWidth() / 5;
		applicationTabMark.setLayoutParams(lp1);

		ViewGroup.LayoutParams lp2 = settingTabMark.getLayoutParams();
		// Multiplies before dividing so integer division keeps precision: 1080 * 19 / 20 = 1026
		// px.
		lp2.width = getScreenWidth() * 19 / 20;
		settingTabMark.setLayoutParams(lp2);

		this.mTabs[DEFAULT_TAB_SELECTED_INDEX].setSelected(true);
		settingTabMark.setVisibility(View.GONE);
		LOGGER.info("webview", "use native webview");
		// Page order here must match the position values used in onClick: 0 is the application
		// page, 1 is settings.
		mFragmentArray[0] = new NativeWebViewApplicationFragment();

		mFragmentArray[1] = new SettingFragment();

		// getItem returns the pre-built instances, so each page has exactly one fragment object
		// for the activity's life.
		viewPager.setAdapter(new FragmentPagerAdapter(this.getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return mFragmentArray[position];
			}

			@Override
			public int getCount() {
				return mFragmentArray.length;
			}
		});

		// With two pages, a limit of 1 keeps both fragments alive whichever page is showing.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setCurrentItem(DEFAULT_TAB_SELECTED_INDEX);

		this.mCurrentTabIndex = DEFAULT_TAB_SELECTED_INDEX;
	}

	private void gotoWebViewActivity(String url, Context context) {
		// Passes the string unchanged; callers must supply whatever form NativeWebViewActivity
		// expects, unlike the FullPath variant.
		startActivityForResult(new Intent(context, NativeWebViewActivity.class)
				.putExtra(WebviewChooseUtil.EXTRA_URL, url), NativeWebViewApplicationFragment.REQUEST_CODE_WEBVIEW);
	}

	private void gotoWebViewActivityFullPath(String path, Context context) {
		// Relative paths are resolved by getWebUrl against either the debug server or the local
		// HTML5 directory.
		String url = getWebUrl(path);
		startActivityForResult(new Intent(context, NativeWebViewActivity.class).putExtra(WebviewChooseUtil.EXTRA_URL, url), NativeWebViewApplicationFragment.REQUEST_CODE_WEBVIEW);
	}

	private String getWebUrl(String path) {
		String url = path;
		// Debug builds load pages from the configured server; all others load from local files.
		if (AppUtils.isHtmlDebuggable(this)) {
			String serverSetting = AppUtils.getServerUrl(this);
			// Adds the separator only when missing, so a server setting S and one ending "S/" both
			// give "S/debug/<path>".
			if (!serverSetting.endsWith("/"))
				serverSetting += "/";
			url = serverSetting + "debug/" + url;
		} else {
			url = "file:///" + VersionManager.getInstance(this).getHtml5Dir() + "/" + url;
		}
		return url;
	}

	private void requestJPushPermissions() {
		// Runtime requests exist only on API 23 and up; earlier versions rely on manifest grants.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			// The result arrives in onRequestPermissionsResult under code 102, where only
			// PermissionUtil's callback handles it.
			PermissionUtil.requestPermissions(this, R.string.permission_jpush_phone_storeage, permissions, JPUSH_PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on both key down and key up, so the default back handling never runs;
		// only key down reaches onBackDoublePressed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				onBackDoublePressed();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 添加推送别名
	 *
	 * @param userId
	 */
	private void registerNotificationUser(String userId) {
		// Hyphens are removed and letters lower-cased, e.g. "AB-12-cd" becomes "ab12cd".
		String alias = userId.replaceAll("-", "").toLowerCase();
		// The registered flag is stored straight after this call, without waiting for a result.
		JPushInterface.setAlias(getApplicationContext(), 10001, alias);
		SystemUserModel.updateJPushRegistered(userId);
		Log.d("alias", alias);

		//获取设置的别名
		JPushInterface.getAlias(getApplicationContext(), 10001);
	}

	/**
	 * 注册推送服务
	 */
	private void registerNotificationReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Only resumes when the library reports push stopped, so repeated calls have no extra
		// effect.
		if (JPushInterface.isPushStopped(this))
			JPushInterface.resumePush(getApplicationContext());
	}

	/**
	 * 注销通知推送服务
	 */
	private void unregisterNotificationReceiver() {
		// Stops push only when it is running; the app's logout paths call stopPush directly
		// instead.
		if (!JPushInterface.isPushStopped(this))
			JPushInterface.stopPush(getApplicationContext());
	}

	@Override
	public void onClick(View v) {
		// Starts from the current page, so buttons that do not pick a page leave it unchanged.
		int position = mCurrentTabIndex;
		// Shop, old/new and message buttons open web view activities and return early, never
		// touching the pager or tab selection.
		if (v.getId() == R.id.btn_shop) {
			// Appends the current login token between the fixed prefix and suffix.
			String webUrl = MainActivity.WEB_PREFIX + CurrentUser.getInstance().getToken() + MainActivity.WEB_HOME_SUFFIX;
			gotoWebViewActivity(webUrl, this);
			return;
		} else if (v.getId() == R.id.btn_oldnew) {
			String webUrl = "app/user/workerlead";
			gotoWebViewActivity(webUrl, this);
			return;
		} else if (v.getId() == R.id.btn_message) {
			String webUrl = "v2/index.html#/message/center/";
			gotoWebViewActivityFullPath(webUrl, this);
			return;
		} else if (v.getId() == R.id.btn_application) {
			// The application button selects page 0.
			position = 0;
		}
		else if (v.getId() == R.id.btn_setting) {
			// The settings button opens the personal center page in a web view and also resolves
			// to page 0, not page 1.
			position = 0;
			String webUrl = "index.html#/app/personCenter";
			gotoWebViewActivityFullPath(webUrl, this);
		}

		// Clicking the page already shown changes nothing.
		if (mCurrentTabIndex == position) return;

		// Deselects the old tab before moving the pager so only one tab is ever selected.
		mTabs[mCurrentTabIndex].setSelected(false);
		viewPager.setCurrentItem(position);
		mTabs[position].setSelected(true);
		// Each page shows its own indicator mark and hides the other's.
		switch (position) {
			case 1:
				applicationTabMark.setVisibility(View.INVISIBLE);
				settingTabMark.setVisibility(View.VISIBLE);
				break;
			case 0:
				applicationTabMark.setVisibility(View.VISIBLE);
				settingTabMark.setVisibility(View.INVISIBLE);
				break;
		}

		mCurrentTabIndex = position;
	}

	//实名认证dialog
	public void FaceCertification() {
		// Not cancelable, so the user must choose: yes starts the permission chain, no exits the
		// app.
		normalDialog.setCancelable(false);
		normalDialog.setTitle("提示");
		normalDialog.setMessage("您还未进行实名认证，是否进行认证？\n（如不认证，无法使用APP）");
		normalDialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Starts the chain camera, then storage, then getBizToken.
					requestCameraPerm();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		normalDialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Exits the whole process rather than returning to login.
				exitApp();
			}
		});
		// 显示
		alertDialog = normalDialog.show();
	}

	//隐私说明
	public void Privacyabout() {
		// Same reused builder; only confirming records consent and moves on to the camera request.
		normalDialog.setCancelable(false);
		normalDialog.setTitle("隐私说明");
		normalDialog.setMessage(getString(R.string.privacy_1) + getString(R.string.privacy_2) + getString(R.string.privacy_3) + getString(R.string.privacy_4));
		normalDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					PrivacyModel privacyModel = new PrivacyModel();
					privacyModel.setPrivacy(true);
					// Privacy consent is synced before the camera request, so a sync failure skips
					// the permission chain entirely and the error is only printed.
					UserManager.getInstance(MainActivity.this).PrivacySync(privacyModel);
					requestCameraPerm();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exitApp();
			}
		});
		// 显示
		alertDialog = normalDialog.show();
	}

	private void exitApp() {
		// Updates the stored login type and stops push before killing the process, since
		// System.exit runs no further app code.
		SystemUserModel.UpdateLoginType(CurrentUser.getInstance().getId());
		JPushInterface.stopPush(getApplicationContext());
		mApplication.finishAllActivity();
		System.exit(0);
	}

	//提示dailog      
	public void StopActivity(String message) {
		// Confirming updates the stored login type, stops push, closes all activities and opens
		// the login screen.
		normalDialog.setCancelable(false);
		normalDialog.setTitle("提示");   //说明
		normalDialog.setMessage(message); //dailog内容
		normalDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {   //确定按钮事件
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The same four logout steps appear in StopActivityForIdCardMismatch,
				// StopActivityAfterFaceCheck and faceCheckLogout; a change to one needs the same
				// change in the others.
				SystemUserModel.UpdateLoginType(CurrentUser.getInstance().getId());
				JPushInterface.stopPush(getApplicationContext());
				mApplication.finishAllActivity();
				gotoLoginActivity();
			}
		});
		// 显示
		alertDialog = normalDialog.show();
	}

	//提示dailog      
	public void StopActivityForIdCardMismatch() {
		// Same logout flow as StopActivity, with a fixed message for a missing name or ID number.
		normalDialog.setCancelable(false);
		normalDialog.setTitle("提示");   //说明
		normalDialog.setMessage("姓名与身份证号码异常，请联系网点进行信息核实"); //dailog内容
		normalDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {   //确定按钮事件
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SystemUserModel.UpdateLoginType(CurrentUser.getInstance().getId());
				JPushInterface.stopPush(getApplicationContext());
				mApplication.finishAllActivity();
				gotoLoginActivity();
			}
		});
		// 显示
		alertDialog = normalDialog.show();
	}

	//提示dailog      
	public void StopActivityAfterFaceCheck(String message) {
		// Used after a failed detection when name or ID number is missing; the message comes from
		// FaceLogDictionaries.
		normalDialog.setCancelable(false);
		normalDialog.setTitle("提示");   //说明
		normalDialog.setMessage(message); //dailog内容
		normalDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {   //确定按钮事件
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SystemUserModel.UpdateLoginType(CurrentUser.getInstance().getId());
				JPushInterface.stopPush(getApplicationContext());
				mApplication.finishAllActivity();
				gotoLoginActivity();
			}
		});
		// 显示
		alertDialog = normalDialog.show();
	}

	/**
	 * 消息提示
	 */
	private void getMessageInfo() throws IOException {

		// Both objects are read on the main thread before the background job, which only calls
		// getUnreadMessage.
		final MessageManager messageManager = MessageManager.getInstance(this);
		final SystemUserModel lastLoginSystemUser = SystemUserModel.getLastLoginSystemUser();
		// 未读数在后台读取，结果回到主线程显示
		new AndroidDeferredManager().when(new Callable<UnreadMessageModel>() {
			@Override
			public UnreadMessageModel call() throws Exception {
				// A null last-login user throws here, and the error only reaches the fail
				// callback, which prints it.
				return messageManager.getUnreadMessage(lastLoginSystemUser.getSystemUserId());
			}
		}).done(new DoneCallback<UnreadMessageModel>() {
			@Override
			public void onDone(UnreadMessageModel unreadMessageModel) {
				// A null model or three zero counts hides the badge.
				if (unreadMessageModel != null && (unreadMessageModel.getMsgCount() > 0 ||
						unreadMessageModel.getSysCount() > 0 || unreadMessageModel.getOtherCount() > 0)) {
					messageNum.setVisibility(View.VISIBLE);
					// For example, 60 + 30 + 15 = 105, which is shown as "99+"; 3 + 0 + 2 shows
					// "5".
					int unreadCount = unreadMessageModel.getMsgCount() + unreadMessageModel.getSysCount() + unreadMessageModel.getOtherCount();
					if (unreadCount > 99)
						messageNum.setText("99+");
					else
						messageNum.setText(String.valueOf(unreadCount));
				} else {
					messageNum.setVisibility(View.GONE);
				}
			}
		}).fail(new FailCallback<Throwable>() {
			@Override
			public void onFail(Throwable e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * 用户基本信息
	 */
	private void getPersonalInfo() throws Exception {
		// Copies the face service settings into the FaceConstantModel2 singleton so the face
		// classes can read them; a null config model throws here.
		faceConstantModel = UserManager.getInstance(MainActivity.this).getFaceIdConfigModel();
		FaceConstantModel2.getInstance().setAPI_KEY1(faceConstantModel.getAPI_KEY1());
		FaceConstantModel2.getInstance().setAPI_KEY2(faceConstantModel.getAPI_KEY2());
		FaceConstantModel2.getInstance().setSECRET_KEY1(faceConstantModel.getSECRET_KEY1());
		FaceConstantModel2.getInstance().setSECRET_KEY2(faceConstantModel.getSECRET_KEY2());
		FaceConstantModel2.getInstance().setSecurity_level(faceConstantModel.getSecurity_level());
		FaceConstantModel2.getInstance().setURL_GetBizToken(faceConstantModel.getURL_GetBizToken());
		FaceConstantModel2.getInstance().setURL_Verify(faceConstantModel.getURL_Verify());
		// The remote user and privacy text are loaded after the config, so a config failure leaves
		// both unchanged.
		remoteUser = UserManager.getInstance(MainActivity.this).faceUserInfo();
		privacy = UserManager.getInstance(MainActivity.this).getPrivacytext();
	}

	//人脸识别
	public Handler handler = new Handler() {
		// Messages come from the FaceManager that was given this handler; only what 0 is handled.
		@Override
		public void handleMessage(Message msg) {
			LOGGER.info(FACE_TAG, "handleMessage " + msg.what);
			switch (msg.what) {
				case 0:
					// The bundle keys "issucess" and "error_messsage" must match the sender's
					// spelling exactly.
					boolean issucess = msg.getData().getBoolean("issucess");
					String error_messsage = msg.getData().getString("error_messsage");
					if (issucess) {
						//dialog消失
						alertDialog.dismiss();
						// On success the real-name dialog is dismissed and the user stays on the
						// main screen.
						Toast.makeText(MainActivity.this, "验证成功!", Toast.LENGTH_SHORT).show();
					} else {
						// An empty message falls back to the generic failure text; both cases go
						// through StopActivity to logout.
						if (StringUtils.isNullOrEmpty(error_messsage)) {
							StopActivity("认证失败！");
						} else {
							StopActivity(error_messsage);
						}
					}
					break;
			}
		}
	};


	/*---------------------------------------------人脸识别start-----------------------------------------------*/

	//活体检测结束后，获取数据结果。
	@Override
	public void onDetectFinish(String token, int errorCode, String errorMessage, String imageBase64) {
		LOGGER.info(FACE_TAG, "onDetectFinish errorCode:" + errorCode + "; errorMessage:" + errorMessage);
		FaceLogDictionaries faceLogDictionaries = new FaceLogDictionaries(MainActivity.this);
		// On success the token, the image string's bytes and the signature go to verify, whose
		// outcome is later reported through handler.
		if (errorCode == FaceActivity.FACE_RESULT_SUCCESS) {
			mfaceManager.verify(token, imageBase64.getBytes(), FaceConstant.youyuansign(), 3);
		} else {
			//dialog消失
			alertDialog.dismiss();

			// After a failure a fresh FaceManager replaces the old one before the dialog can start
			// the flow again.
			mfaceManager = new FaceManager(MainActivity.this, MainActivity.this, handler, MainActivity.this);
			//已经认证状态
			if (remoteUser.getCertified()) {
				// With name and ID present the real-name dialog is shown again for a retry;
				// otherwise the translated error ends in logout.
				if ((this.remoteUser.getIdnumber() != null) && (this.remoteUser.getName() != null)) {
					FaceCertification();
				} else {
					StopActivityAfterFaceCheck(faceLogDictionaries.ToastDictionaries(String.valueOf(errorCode), errorMessage));
				}
			}
		}
	}

	//BIZ预检测开始
	@Override
	public void onPreStart() {
		LOGGER.info(FACE_TAG, "onPreStart");
		// The progress dialog stays visible until onPreFinish dismisses it.
		mfaceManager.progressDialogShow();
	}

	//BIZ预检测结束后，获取数据结果。
	@Override
	public void onPreFinish(String token, int errorCode, String errorMessage) {
		LOGGER.info(FACE_TAG, "onPreFinish errorCode:" + errorCode + "; errorMessage:" + errorMessage);
		//返回预检结果
		mfaceManager.progressDialogDismiss();
		// Liveness detection starts only after a successful pre-check; other codes are logged and
		// no dialog is shown.
		if (errorCode == FaceActivity.FACE_RESULT_SUCCESS) {
			//启动活体检测
			mfaceManager.megLiveManager.startDetect(MainActivity.this);
		} else {
			LOGGER.error(FACE_TAG, "prefinish error" + errorCode + errorMessage);
		}
	}

	/**
	 *  Camera
	 */
	private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
	/**
	 * Request code for FaceActivity, matched in onActivityResult.
	 */
	private static final int REQUEST_FACE = 103;


	private void requestCameraPerm() {
		// 6.0才用动态权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// With the camera already granted the chain skips straight to the storage check.
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				String[] permissions = new String[]{Manifest.permission.CAMERA};
				PermissionUtil.requestPermissions(this, R.string.permission_face_camera, permissions, CAMERA_PERMISSION_REQUEST_CODE);
			} else {
				requestWriteExternalPerm();
			}
		} else {
			// Below API 23 both permission steps are skipped and the token is requested directly.
			mfaceManager.getBizToken("still", 1, remoteUser.getName(), remoteUser.getIdnumber(), "", null, FaceConstant.youyuansign());
		}

	}

	private void requestWriteExternalPerm() {

		// 6.0才用动态权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// Only a missing storage grant triggers a request; otherwise getBizToken runs
			// immediately.
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
				PermissionUtil.requestPermissions(this, R.string.permission_face_storeage, permissions, EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE);
			} else {
				mfaceManager.getBizToken("still", 1, remoteUser.getName(), remoteUser.getIdnumber(), "", null, FaceConstant.youyuansign());
			}
		} else {
			mfaceManager.getBizToken("still", 1, remoteUser.getName(), remoteUser.getIdnumber(), "", null, FaceConstant.youyuansign());
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// PermissionUtil is told about every request code, including the push request, before the
		// face codes are checked.
		PermissionUtil.OnPermissionCallback(requestCode);
		if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
			// An empty result array, e.g. a cancelled request, counts as a denial.
			if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				requestWriteExternalPerm();
			} else {
				ToastUtils.longToast(this, this.getResources().getString(R.string.camera_privilege));
				// Camera denial shows a toast and closes this activity.
				finish();
			}
		} else if (requestCode == EXTERNAL_STORAGE_REQ_WRITE_EXTERNAL_STORAGE_CODE) {
			if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mfaceManager.getBizToken("still", 1, remoteUser.getName(), remoteUser.getIdnumber(), "", null, FaceConstant.youyuansign());
			} else {
				// Storage denial closes the activity without a message.
				MainActivity.this.finish();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code other than OK, such as a cancelled FaceActivity, is ignored; web view
		// request codes also fall through with no action.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_FACE) {
			try {
				if (data == null) {
					// With no result data, the face screen is closed through its static instance.
					FaceActivity.instance.finish();
				} else {
					String result = data.getStringExtra("issucess");
					// "1" records success; "0" records failure and logs out once the record call
					// finishes; "2" logs out at once with nothing recorded.
					if ("1".equals(result)) {
						sendRecordData(true, null);
						ToastUtils.shortToast(this, "人脸识别认证成功");

					} else if ("0".equals(result)) {//确定掉登录
						ToastUtils.shortToast(this, "人脸识别认证失败,请重新登录\n1、保持背景清晰，不背光\n2、保持面部无遮罩");
						// 记录发出后再清除 token 并退出登录
						sendRecordData(false, faceCheckLogout);
					} else if ("2".equals(result)) {//取消
						ToastUtils.shortToast(this, "人脸识别认证失败,请重新登录\n1、保持背景清晰，不背光\n2、保持面部无遮罩");
						faceCheckLogout.run();
					} else {
						// Unknown codes are only logged and the user stays logged in.
						Log.e(MainActivity.class.getName(), "unsupport code:" + result);
					}
				}
			} catch (Exception ex) {
				processException(ex);
			}
		}
	}

	/**
	 * 人脸识别失败或取消后退出登录
	 */
	private final Runnable faceCheckLogout = new Runnable() {
		@Override
		public void run() {
			// Same logout steps as the StopActivity confirm button, without a dialog; it runs on
			// the main thread through runOnUiThread or directly.
			SystemUserModel.UpdateLoginType(CurrentUser.getInstance().getId());
			JPushInterface.stopPush(getApplicationContext());
			mApplication.finishAllActivity();
			gotoLoginActivity();
		}
	};

	/**
	 * 人脸识别信息发送到服务器
	 *
	 * @param isfaceIdentity
	 * @param afterSent 发送结束后在主线程执行，可为 null
	 */
	public void sendRecordData(final boolean isfaceIdentity, final Runnable afterSent) {
		try {
			// The server call runs on its own thread; exceptions are posted to the main thread for
			// processException.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						FaceIdentifyClient.modifyLoginWorkerAttendanceRecord(MainActivity.this, isfaceIdentity);
					} catch (final Exception ex) {
						MainActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MainActivity.this.processException(ex);
							}
						});
					}
					// afterSent runs whether or not the call threw, and is queued after any error
					// post, so logout follows the error handling.
					if (afterSent != null) {
						MainActivity.this.runOnUiThread(afterSent);
					}
				}
			}).start();


		} catch (Exception ex) {
			processException(ex);
		}
	}

	/**
	 *  跳转登录接口
	 */
	private void gotoLoginActivity() {
		// Finishes this activity before starting login, so back from login does not return here.
		finish();
		startActivity(new Intent(this, LoginActivity.class));
	}

	/*---------------------------------------------人脸识别end-----------------------------------------------*/
	public int getScreenWidth() {
		// Uses the default display size at call time, which initViews uses to size the tab marks.
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			// Runs synchronously on the main thread, refreshing the face config, the remote user
			// and the privacy text after the app returns to the foreground.
			getPersonalInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
