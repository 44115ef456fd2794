/*
 * Keeps one process-wide Paho MQTT client that subscribes to a topic and forwards each message to
 * an IMQTTListener as text. initMqtt creates the client once under a class lock, sets the callback
 * and starts an asynchronous connect. A successful connect subscribes to deptCode at QoS 1, and a
 * lost or failed connection triggers another connect attempt. ReleaseResource disconnects,
 * unregisters and clears the shared client; pending retries then stop, because each retry first
 * checks that the same client is still current.
 */
package cn.com.garrolix.xrm.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.com.garrolix.corelib.configuration.ConfigurationManager;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MQTTUtil {

  private static final String TAG = "MQTT";
  /**
   * Config key of the broker address; without it the client uses the fixed default.
   */
  public static final String CONFIG_SERVER_URI = "config.mqtt.server.uri";
  /**
   * A failed connect is tried again after this delay, for as long as its client is in use.
   */
  private static final long RECONNECT_DELAY_MS = 10 * 1000;
  /**
   * volatile lets the unlocked null check in initMqttInternal see a client that another thread has
   * published.
   */
  private static volatile MqttAndroidClient client;

  /**
   * Once a client exists, later calls change nothing, so the first call's deptCode and listener
   * stay in effect. Exceptions are logged and not thrown.
   */
  public void initMqtt(Context c, String deptCode,IMQTTListener listener) {
    try {
      initMqttInternal(c,deptCode,listener);
    } catch (Exception e) {
      Log.e(TAG, String.valueOf(e.getMessage()));
      e.printStackTrace();
    }
  }

  public void ReleaseResource() {
    try {
      // Uses the same lock as creation, so a release cannot interleave with building a new client.
      synchronized (MQTTUtil.class) {
        if (client != null) {
          try {
            if (client.isConnected()) {
              client.disconnect();
            }
          } catch (MqttException e) {
            e.printStackTrace();
          }
          // unregisterResources runs whether or not disconnect succeeded. The field is then
          // cleared, so the next initMqtt builds a fresh client.
          client.unregisterResources();
          client = null;
        }
      }
    } catch (Exception e) {
      Log.e(TAG, String.valueOf(e.getMessage()));
    }
  }

  private MqttAndroidClient initMqttInternal(Context c, String deptCode,IMQTTListener listener) {
    if (client == null) {
      synchronized (MQTTUtil.class) {
        if (client == null) {
          // The broker address comes from configuration under CONFIG_SERVER_URI, with a fixed
          // fallback. The client id is the device id.
          client = new MqttAndroidClient(c, new ConfigurationManager(c).getString(CONFIG_SERVER_URI, "tcp://203.0.113.10:1521"),
              DeviceUtils.getDeviceId(c));
          client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
              // Reconnecting also subscribes again on success, because clean sessions drop
              // subscriptions.
              conn(deptCode);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
              byte[] payload = message.getPayload();
              listener.onMessage(new String(payload,"utf-8"));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
              // Acknowledgement on message complete
            }
          });
          conn(deptCode);
        }
      }
    }
    return client;
  }

  private void conn(String topic) {
    // Reads the static field, so client must already be set; an already connected client is left
    // alone.
    if (!client.isConnected()) {
      try {
        client.connect(getOptions(), null, new IMqttActionListener() {

          @Override
          public void onSuccess(IMqttToken asyncActionToken) {
            Log.i(TAG, "connect success");
            subscribe(topic);
          }

          @Override
          public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            if (exception == null) {
              Log.i(TAG, "connect error ,exception is null");
            } else {
              Log.i(TAG, "connect error :" + exception);
            }
            // Captures the client that failed. After RECONNECT_DELAY_MS (10 s) on the main looper,
            // the retry runs only if that same client is still current, so a released or replaced
            // client is not reconnected.
            final MqttAndroidClient failed = client;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
              @Override
              public void run() {
                if (client != null && client == failed) {
                  conn(topic);
                }
              }
            }, RECONNECT_DELAY_MS);
          }
        });
      } catch (MqttException e) {
        Log.e(TAG, "conn failed");
      }
    }
  }

  private void subscribe(String topic) {
    try {
      // QoS 1 means at-least-once delivery, so the listener can receive the same message more than
      // once.
      client.subscribe(topic, 1);
      Log.i(TAG, "订阅成功");
    } catch (MqttException e) {
      Log.i(TAG, "订阅失败" + e.getMessage());
      e.printStackTrace();
    }
  }

  private MqttConnectOptions getOptions() {
    MqttConnectOptions options = new MqttConnectOptions();
    // With a clean session the broker keeps no subscriptions or queued messages between connects,
    // which is why each successful connect subscribes again.
    options.setCleanSession(true);
    // Uses a 10 s connect timeout and a 30 s keep-alive interval.
    options.setConnectionTimeout(10);
    options.setKeepAliveInterval(30);
    options.setUserName("reader");
    options.setPassword("MQTT_PASSWORD_PLACEHOLDER".toCharArray());
    return options;
  }
}
