/*
 * Coordinates one real camera autofocus with callers that only need to know when it has finished,
 * through static state shared by every caller. autoFocus clears lastFinished and runs
 * camera.autoFocus on its own thread. Its callback sets lastFinished, forwards the result and
 * wakes a waiter. waitAutoFocus answers at once if the last focus finished; otherwise a background
 * thread waits for the signal or a timeout and then reports success on the UI thread.
 */
package cn.com.garrolix.xrm.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class QuickFocusHelper {
	private static final String TAG = "QuickFocusHelper";
	private static Lock lock = new ReentrantLock();
	private static Condition condition = lock.newCondition();
	private static final ExecutorService waitPool = Executors.newSingleThreadExecutor();
	private static final ExecutorService autoFocusPool = Executors.newSingleThreadExecutor();
	private static volatile boolean lastFinished = false;//上次真对焦是否完成
	private static volatile boolean isWatting = false;
	private static volatile boolean isDestory = false;
	
	public static void waitAutoFocus(final Activity activity,final Camera camera,final Camera.AutoFocusCallback autoFocusCallback){
		// Clears an earlier onDestory, so a new request is answered again.
		isDestory=false;
		if(lastFinished){
			if(!isDestory)
				autoFocusCallback.onAutoFocus(true, camera);
			Log.i(TAG, "直接返回");
			return;
		}
		// A single thread, so pending waits run one after another; when no focus completes, each
		// wait lasts until the 4-second timeout.
		waitPool.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					await();//等待最后的真对焦完成
					if(!isDestory)
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							autoFocusCallback.onAutoFocus(true, camera);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 自动对焦
	 */
	public static void autoFocus(final Camera camera,final Camera.AutoFocusCallback autoFocusCallback){
		try {
			isDestory=false;
			lastFinished=false;
			Log.i(TAG, "真对焦");
			final Camera.AutoFocusCallback quickCallback = new Camera.AutoFocusCallback() {
				
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					// Set before the signal, so a waiter that checks lastFinished after taking the
					// lock sees it.
					lastFinished=true;
					if(!isDestory)
					autoFocusCallback.onAutoFocus(success, camera);
					// isWatting is set inside await; while it is false no waiter has asked, so the
					// signal is skipped.
					if(isWatting){
						isWatting=false;
						singalAll();
					}
					Log.i(TAG, "真对焦完成");
				}
			};
			if(!isDestory)
			autoFocusPool.execute(new Runnable() {
				
				@Override
				public void run() {
					try {
					camera.autoFocus(quickCallback);
					} catch (Exception e) {
						e.printStackTrace();
						// No focus will come: finish it as failed, so that the caller and the waiters go on.
						try {
							quickCallback.onAutoFocus(false, camera);
						} catch (Exception callbackError) {
							callbackError.printStackTrace();
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Marks the focus finished so later waits do not block on a signal that will never
			// come.
			lastFinished=true;
		}
	}
	
	public static void onDestory(){
		isDestory=true;
	}
	
	private static void await(){
		try {
			Log.d(TAG, "等待对焦返回");
		lock.tryLock(2, TimeUnit.SECONDS);
		Log.d(TAG, "入锁等待对焦返回");
    	isWatting=true;
    	// Waits at most 4 seconds for singalAll, unless the focus already finished before
    	// isWatting was set and so sent no signal.
    	if(lastFinished || condition.await(4, TimeUnit.SECONDS))
    		Log.d(TAG, "对焦等待完成");
    	else
    		Log.d(TAG, "对焦等待超时");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}finally{
			lock.unlock();
		}
	}
	
	private static void singalAll(){
		try {
			lock.tryLock(1,TimeUnit.SECONDS);
			condition.signalAll();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}finally {
	           lock.unlock();
	    }	
	}
}
