/*
 * Runs requests sent from other threads on the looper passed to the constructor, choosing the
 * action by the "msg_type" integer in each message's bundle. Most cases read more bundle keys and
 * forward them to ViewManager.viewmanager_instance, to ThirdPartyAccessManger.getInstance(), to
 * the platform SDK's share call or to the notification code. Case 1017 starts a worker thread that
 * runs requestUinByOpenId. That method reports the result to QQXLHDNativeLib.lib_instance and
 * posts the failure toast back to this handler's thread. The constructor stores the instance in a
 * static field and fetches the notification service that showNotify uses.
 */
package com.tencent.qqxl2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tencent.msdk.api.WGPlatform;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MainHandler extends Handler {
	
	/**
	 * Set by the constructor, so it holds the most recently built handler; it stays null until one
	 * is built.
	 */
	public static MainHandler mainhandler_instance = null;
	private NotificationManager mNotificationManager;
	
	/**
	 * Appends the current time in milliseconds to the type, or uses the time alone when type is
	 * null: "img" at 12345 ms gives "img12345".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	public MainHandler(Looper looper)
	{
		// The looper decides which thread runs handleMessage and any runnable posted here,
		// including mShowLoginFail.
		super(looper);
		mainhandler_instance = this;
		
		// QQXLHDApp.getSelf() must already return the application when the handler is built.
		mNotificationManager = (NotificationManager) QQXLHDApp.getSelf().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void handleMessage(Message msg)
	{
		// A bundle without "msg_type" yields 0, which matches no case, so that message and any
		// unlisted type are ignored.
		switch(msg.getData().getInt("msg_type"))
		{
			case 10:
				{
					int type = msg.getData().getInt("msg_textboxtype");
					int max_length = msg.getData().getInt("msg_maxlength");
					int max_value = msg.getData().getInt("msg_maxvalue");
					int del_lastchar_x = msg.getData().getInt("msg_posX");
					int del_lastchar_y = msg.getData().getInt("msg_posY");
					int width = msg.getData().getInt("msg_width");
					int height = msg.getData().getInt("msg_height");
					String text = msg.getData().getString("msg_curtext");
					// Missing int keys arrive as 0 and a missing "msg_curtext" arrives as null;
					// the values are forwarded unchanged.
					ViewManager.viewmanager_instance.SetTextEditVisible(type, max_length, max_value, del_lastchar_x, del_lastchar_y, width, height, text);
				}
				break;
			case 11:
				ViewManager.viewmanager_instance.SetTextEditInVisible();
				break;
			case 14:
				ViewManager.viewmanager_instance.callScreenNotFixExitDialog();
				break;
			case 1001:
				{
					String openId = msg.getData().getString("userId");
					String openKey = msg.getData().getString("userKey");
					String zoneid = msg.getData().getString("zoneid");
					String pfid = msg.getData().getString("pfid");
					ViewManager.viewmanager_instance.MidasPay(openId, openKey, zoneid, pfid);
				}
				break;
				
			case 1002:
				{
					ThirdPartyAccessManger.getInstance().OpenLoginPage();
				}
				break;
		    case 1003:
		    	{
		    		int server_id = msg.getData().getInt("msg_login_serverid");
		    		String role_name = msg.getData().getString("msg_role_name");
		    		ThirdPartyAccessManger.getInstance().OpenChargePage(server_id, role_name);
		    	}
		    	break;
		    case 1004:
		    	{
		    		byte[] imageData = msg.getData().getByteArray("msg_image_data");
		    		String imageTitle = msg.getData().getString("msg_image_title");
		    		String imageDesc = msg.getData().getString("msg_image_desc");
		    		
		    		// The bundle must carry "msg_image_data", because imageData.length is read
		    		// even when the array is absent.
		    		WGPlatform.WGSendToWeixin(imageTitle
							, imageDesc
							, "MSG_INVITE"
							, imageData
							, imageData.length
							, "");
		    	}
		    	break;
		    case 1005:
		    	{
		    		ThirdPartyAccessManger.getInstance().showFloatButton();
		    	}
		    	break;
		    case 1006:
		    	{
		    		ThirdPartyAccessManger.getInstance().hideFloatButton();
		    	}
		    	break;
		    case 1007:
		    	{
		    		ThirdPartyAccessManger.getInstance().onSwitchAccount();
		    	}
		    	break;
		    case 1008:
		    	{
		    		String title 	= msg.getData().getString("msg_notify_title");
		    		String message 	= msg.getData().getString("msg_notify_text");
		    		showNotify(title, message);
		    	}
		    	break;
		    case 1010:
		    	{
		    		ThirdPartyAccessManger.getInstance().onSelectedLoginServer();
		    	}
		    	break;
		    case 1017:
                {
                    // These are declared final so the anonymous Runnable below can capture them.
                    final String openid = msg.getData().getString("openid");
                    final String accessToken = msg.getData().getString("accessToken");
                    final String urlTemplate = msg.getData().getString("url_template");
                    
                    // 网络请求不能在主线程执行
                    new Thread(new Runnable() {
                        public void run() {
                            requestUinByOpenId(urlTemplate,openid,accessToken);
                        }
                    }).start();
                }
                break;
		}
	}
	/**
	 * Called off the main thread for case 1017. A JSON error, a missing key or a network failure
	 * is reported to the native side as a failure, like a refused request.
	 */
	public void requestUinByOpenId(String urlTemplate ,String openid ,String accesstoken) {
        Log.d("QQXLHD" , "requestUinByOpenId openid:"+ openid);

        HttpClient httpClient = new DefaultHttpClient();
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("appid", "YOUR_TO2_APP_ID");
            jsonParam.put("openid", openid);
            jsonParam.put("accessToken", accesstoken);
            String stime = String.valueOf(System.currentTimeMillis());
            // The key is the lowercase MD5 of the API key string concatenated with stime, and the
            // same stime is passed into the URL.
            String key = MD5Util.MD5("YOUR_TO2_API_KEY" + stime);
            key = key.toLowerCase();
            // The template's format specifiers take the time, app id, key and openid in that
            // order; a specifier that cannot take a String throws, and the catch below turns that
            // into a failure.
            String url = String.format(urlTemplate, stime, "YOUR_TO2_APP_ID", key, openid);
            Log.d("QQXLHD",  "request url: " + url);

            HttpPost httpPost = new HttpPost(url);
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
            StringEntity s = new StringEntity(jsonParam.toString());
            httpPost.setEntity(s);

            HttpResponse httpResponse = httpClient.execute(httpPost);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            Log.d("QQXLHD" , "response Code:"+statusCode);

            // Any status other than 200 counts as a failure, and the body is not read.
            if (statusCode == HttpStatus.SC_OK){
                String response = EntityUtils.toString(httpResponse.getEntity());
                Log.d("QQXLHD" , "response msg:"+response);

                JSONObject jsonObject = new JSONObject(response);
                // getInt and getString throw if "ret" or "uin" is absent, and that ends in the
                // catch below, which reports a failure.
                int resultCode = jsonObject.getInt("ret");
                if (resultCode == 0) {

                    String uin = jsonObject.getString("uin");
                    Log.d("QQXLHD" , "uin :"+ uin);

                    // A uin that is not a decimal long makes parseLong throw, and that also lands
                    // in the catch.
                    QQXLHDNativeLib.lib_instance.OnOpenTo2UinSuc(Long.parseLong(uin));
                }else {

                    QQXLHDNativeLib.lib_instance.OnOpenTo2UinFailed();
                    // The native callback runs on the worker thread, while the toast is posted to
                    // this handler's looper because it needs the UI thread.
                    post(mShowLoginFail);

                }
            }else {
                QQXLHDNativeLib.lib_instance.OnOpenTo2UinFailed();
                post(mShowLoginFail);
            }

        }catch (Exception e) {
            e.printStackTrace();
            QQXLHDNativeLib.lib_instance.OnOpenTo2UinFailed();
            post(mShowLoginFail);
        } finally {
            // This runs on every path, including after the native callbacks, so the connection
            // manager is shut down once per request.
            httpClient.getConnectionManager().shutdown();
        }

    }
	
	// Toast只能在主线程显示
	private final Runnable mShowLoginFail = new Runnable() {
		// QQXLHD.activity_instance must be set when this runs on the handler's looper.
		public void run() {
			Toast.makeText(QQXLHD.activity_instance, QQXLHD.activity_instance.getString(R.string.thrid_party_loginfail), Toast.LENGTH_LONG).show();
		}
	};
	
	public void showNotification(int id, Notification notification) {  
        // Posting with an id that is already shown replaces that notification instead of adding a
        // new one.
        mNotificationManager.notify(id, notification);  
    }  
	
	public void showNotify(String title, String message) {
		CharSequence tickerText = message; //状态栏显示的通知文本提示
		Notification notification = new Notification(R.drawable.icon,  
		        tickerText,System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;// 点击通知后自动清除
		notification.defaults |= Notification.DEFAULT_SOUND; //使用默认声音
		notification.defaults |= Notification.DEFAULT_VIBRATE; //使用默认震动

        Intent intent =new Intent(QQXLHDApp.getSelf(), QQXLHD.class);
        // Request code 0 with flags 0 means each call asks for the same PendingIntent, which opens
        // the QQXLHD activity.
        PendingIntent contentIntent = PendingIntent.getActivity(QQXLHDApp.getSelf(),
        		0,
        		intent,
        		0);

        // The legacy Notification holds the ticker, flags and defaults, and recoverBuilder (API 24
        // and up) copies them into a builder that adds the title, text and tap intent.
        notification = Notification.Builder.recoverBuilder(QQXLHDApp.getSelf(), notification)
        		.setContentTitle(title).setContentText(message).setContentIntent(contentIntent).build();
		// The drawable's resource id doubles as the notification id, so each showNotify call
		// replaces the previous notification.
		showNotification(R.drawable.icon,notification);
	}
}
