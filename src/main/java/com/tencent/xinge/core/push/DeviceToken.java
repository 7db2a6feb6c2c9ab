/*
 * Holds the push token together with the device's Android ID, IMEI and Wi-Fi MAC, and stores them
 * in a private preference file and in a hidden file on external storage, each field encrypted
 * separately. load tries the app's own preferences, then the external file, then the preferences
 * of other apps listed by SystemHelper.getAppsWithXPush. It stops at the first record with a
 * non-null token and copies that record into the app's preferences. If no such record is found, it
 * builds one from the live device identifiers with a null token and saves it to both stores. Every
 * stored value is Base64 of the RC4 ciphertext, a space, then the SHA1 text of the plain value.
 */
package com.tencent.xinge.core.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.xinge.common.CommonHelper;
import com.tencent.xinge.common.FileHelper;
import com.tencent.xinge.common.Logger;
import com.tencent.xinge.common.NetworkHelper;
import com.tencent.xinge.common.SecurityHelper;
import com.tencent.xinge.common.SystemHelper;
import com.tencent.xinge.core.security.Base64;
import com.tencent.xinge.core.security.RC4;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceToken {

	/**
	 * A null token marks a record with no usable push token; load, loadFromOtherApp and
	 * saveToPrefernce all test this field for that.
	 */
	private String token = null;
	private String androidId = null;
	private String imei = null;
	private String mac = null;

	/**
	 * hashCode and equals cover all four fields, so the HashSet in loadFromOtherApp merges copies
	 * from different apps only when token, IMEI, MAC and Android ID all match.
	 */
	@Override
	public int hashCode() {  
		final int prime = 31;
		int result = 1;
		result = prime * result + ((androidId == null) ? 0 : androidId.hashCode());
		result = prime * result + ((imei == null) ? 0 : imei.hashCode());
		result = prime * result + ((mac == null) ? 0 : mac.hashCode());
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeviceToken other = (DeviceToken) obj;
		if (androidId == null) {
			if (other.androidId != null)
				return false;
		} else if (!androidId.equals(other.androidId))
			return false;
		if (imei == null) {
			if (other.imei != null)
				return false;
		} else if (!imei.equals(other.imei))
			return false;
		if (mac == null) {
			if (other.mac != null)
				return false;
		} else if (!mac.equals(other.mac))
			return false;
		if (token == null) {
			if (other.token != null)
				return false;
		} else if (!token.equals(other.token))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "DeviceToken [token=" + token + ", androidId=" + androidId + ", imei=" + imei + ", mac=" + mac + "]";
	}

	private static final String encryptKey = "RC4_KEY_PLACEHOLDER";
	/**
	 * One cipher object, built from the key string above, serves every encryptString and
	 * decryptString call.
	 */
	private static RC4 rc4 = new RC4(encryptKey);

	private DeviceToken(String token, String imei, String mac, String aid) {
		this.token = token;
		this.imei = imei;
		this.mac = mac;
		androidId = aid;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getAndroidId() {
		return androidId;
	}

	public String getImei() {
		return imei;
	}

	public String getMac() {
		return mac;
	}

	public String getToken() {
		return token;
	}

	private static DeviceToken instance = null;

	/**
	 * Only the first call's arguments are used; later calls return that same object and ignore
	 * theirs. load and parse build their own objects and never set this one.
	 */
	public synchronized static DeviceToken getInstance(String token, String imei, String mac, String aid) {
		if (instance == null) {
			instance = new DeviceToken(token, imei, mac, aid);
		}
		return instance;
	}

	/**
	 * Returns null for null or blank input, for input that does not split into exactly two
	 * space-separated parts, and when the SHA1 of the decrypted text differs from the second part.
	 * For example, "a b c" splits into three parts and yields null. Base64 text holds no spaces,
	 * so a value from encryptString splits into exactly two.
	 */
	private static String decryptString(String ds) {
		String ret = null;
		if (ds != null) {
			// Trimming removes surrounding whitespace, such as stray spaces or line breaks around
			// a value read from a file line.
			ds = ds.trim();
			if (ds.length() == 0) {
				ret = null;
			}
			else {
				String[] s=ds.split(" ");
				if (s.length!=2) {
					ret = null;
				}
				else {
					byte[] bs=Base64.decode(s[0].getBytes());
					bs=rc4.decrypt(bs);
					String string=new String(bs);
					String sha1sum=SecurityHelper.encode("SHA1",string);
					if (!sha1sum.equals(s[1])) {
						if(Logger.isDebugEnable())
							Logger.e("Not equal sha1sum string "+sha1sum+" "+s[1]+" for "+string);
						ret=null;
					}
					else {
						ret=string;
					}
				}
			}
		}
		return ret;
	}
	/**
	 * Decrypts each field on its own, so a field that fails its check becomes null while the
	 * others are kept. Always returns an object, even when every field is null.
	 */
	private static DeviceToken parse(String encryptedToken, String encryptedImei, String encryptedMac, String encryptedAid){
		String token=decryptString(encryptedToken);
		String imei=decryptString(encryptedImei);
		String mac=decryptString(encryptedMac);
		String aid=decryptString(encryptedAid);
		return new DeviceToken(token, imei, mac, aid);
	}
	/**
	 * Returns null only when the "dt" key is absent. A present but corrupt token still yields an
	 * object whose token is null, which load then treats as not found.
	 */
	public static DeviceToken loadFromPreference(Context con) {
		SharedPreferences pref= con.getSharedPreferences("com.tencent.push.pg",Context.MODE_PRIVATE);
		String token=pref.getString("dt",null);
		String imei=pref.getString("ui",null);
		String mac=pref.getString("mc",null);
		String aid=pref.getString("ai",null);
		if (token==null)
			return null;
		return parse(token, imei, mac, aid);
	}
	/**
	 * Reads only when CommonHelper.checkPermission reports the write-storage permission and
	 * storage is mounted; otherwise it returns null. Any Throwable is logged and also gives null.
	 */
	private static DeviceToken loadFromExternalStorage(Context con) {
		try {
			if(CommonHelper.checkPermission(con, "android.permission.WRITE_EXTERNAL_STORAGE")){
				String state = android.os.Environment.getExternalStorageState();
				if (state != null && state.equals(android.os.Environment.MEDIA_MOUNTED)) {
					String configDir = android.os.Environment.getExternalStorageDirectory() + "/Tencent/xinge/";
					FileHelper.createDir(configDir);
					File file = new File(android.os.Environment.getExternalStorageDirectory(), "Tencent/xinge/.xinge_dt");
					// Lines are read in the order saveToExternalStorage writes them: Android ID,
					// MAC, IMEI, token. A file with two lines fills only aid and mac and leaves
					// the token null. A null list still reaches parse and gives an all-null
					// record.
					List<String> lines=FileHelper.readEntireFileLines(file);
					int c=0;
					String token=null,imei=null,mac=null,aid=null;
					if(lines!=null){
						if(lines.size()>=1){
							aid=lines.get(c++);
						}
						if(lines.size()>=2){
							mac=lines.get(c++);
						}
						if(lines.size()>=3){
							imei=lines.get(c++);
						}
						if(lines.size()>=4){
							token=lines.get(c++);
						}
					}
					return parse(token,imei,mac,aid);
				}
			}else{
				if(Logger.isDebugEnable())
					Logger.w("Permission error : android.permission.WRITE_EXTERNAL_STORAGE");
			}
		}
		catch (Throwable e) {
			Logger.w(e);
		}
		return null;
	}
	/** 从其他应用开启的程序里加载DeviceToken **/
	private static DeviceToken loadFromOtherApp(Context con) {
		List<String> apps=SystemHelper.getAppsWithXPush(con);
		try {
			Set<DeviceToken>dtSet=new HashSet<DeviceToken>();
			for(String app:apps){
				if(app.equalsIgnoreCase(con.getPackageName())){
					continue;
				}
				Context c=con.createPackageContext(app, Context.CONTEXT_IGNORE_SECURITY);
				DeviceToken token=loadFromPreference(c);
				if(token!=null && token.getToken()!=null){
					dtSet.add(token);
				}
			}
			if(dtSet.isEmpty()){
				return null;
			}else if(dtSet.size()==1){
				final DeviceToken t=dtSet.iterator().next();
				if(t.getToken()!=null){
					return t;
				}
			}
			// When copies differ, the one returned is whichever the HashSet iterates first, so no
			// particular app takes priority.
			if(dtSet.size()>1){
				if(Logger.isDebugEnable())
					Logger.e("Have diff tokens:"+dtSet);
				for(final DeviceToken t:dtSet){
					if(t!=null&&t.getToken()!=null){
						return t;
					}
				}
			}
		}
		catch (Exception e) {
			Logger.e(e);
		}
		return null;
	}
	/**
	 * Each fallback runs only while the current result is null or has a null token.
	 */
	public static DeviceToken load(Context con) {
		DeviceToken token= loadFromPreference(con);
		if(token!=null&&token.getToken()!=null){
			
		}else
			token= loadFromExternalStorage(con);
		if(token!=null&&token.getToken()!=null){
			
		}else
			token= loadFromOtherApp(con);
		if(token!=null&&token.getToken()!=null){
			// Copying a record found in another store into preferences lets the next load stop at
			// the first step.
			saveToPrefernce(con, token);
			Logger.d("DeviceToken:"+token.getToken());
		}else{
			if(Logger.isDebugEnable())
				Logger.d("No device token found.");
			String aid=SystemHelper.getAndroidId(con);
			String mac=NetworkHelper.getWifiMacAddress(con);
			String imei=SystemHelper.getIMEI(con);
			// The new record has a null token. saveToPrefernce skips the null "dt", and the
			// external file gets an empty token line that decrypts to null, so a later load finds
			// no token in either store until one is saved.
			token=new DeviceToken(null,imei,mac,aid);
			saveToPrefernce(con, token);
			saveToExternalStorage(con, token);
		}
		return token;
	}
    /**
     * A null input becomes the empty string, which decryptString turns back into null. Both this
     * method and decryptString use the platform default charset for the text.
     */
    private static String encryptString(String s){
    	String ret=null;
    	if(s==null){
    		ret="";
    	}else{
	    	try {
	    		String sha1sum=SecurityHelper.encode("SHA1",s);
	    		ret=Base64.encode(rc4.encrypt(s.getBytes()),"UTF-8")+" "+sha1sum;
			}
			catch (Exception e) {
				Logger.e(e);
			}
    	}
    	return ret;
    }
	/**
	 * Overwrites the file with four lines: Android ID, MAC, IMEI, token, with no line break after
	 * the token. Unlike loadFromExternalStorage, it does not check permission or mount state here;
	 * failures are only logged.
	 */
	public static void saveToExternalStorage(Context con,DeviceToken token) {
		try {
			String configDir = android.os.Environment.getExternalStorageDirectory() + "/Tencent/xinge/";
			FileHelper.createDir(configDir);
			File file = new File(android.os.Environment.getExternalStorageDirectory(), "Tencent/xinge/.xinge_dt");
			if(file!=null){
				FileWriter fos = new FileWriter(file);
				BufferedWriter bw=new BufferedWriter(fos);
				try {
					bw.write(encryptString(token.androidId)+"\n");
					bw.write(encryptString(token.mac)+"\n");
					bw.write(encryptString(token.imei)+"\n");
					bw.write(encryptString(token.token));
				} finally {
					bw.close();
				}
			}
		}
		catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * Only non-null fields are written, so a null field leaves any earlier stored value in place.
	 * commit writes synchronously.
	 */
	public static void saveToPrefernce(Context con, DeviceToken token) {
		SharedPreferences pref = con.getSharedPreferences("com.tencent.push.pg",Context.MODE_PRIVATE);
		try {
			SharedPreferences.Editor edit=pref.edit();
			if(token.getToken()!=null)
				edit.putString("dt", encryptString(token.getToken()));
			if(token.imei!=null)
				edit.putString("ui", encryptString(token.imei));
			if(token.mac!=null)
				edit.putString("mc", encryptString(token.mac));
			if(token.androidId!=null)
				edit.putString("ai", encryptString(token.androidId));
			edit.commit();
		}
		catch (Exception e) {
			Logger.e(e);
		}
	}
}
