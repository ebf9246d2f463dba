/*
 * Produces device identifiers for Unity callers: a random UUID, the Android ID, and a MAC address
 * chosen from the network interfaces, each optionally hashed with HMAC-MD5 under a caller's salt.
 * GetMacAddress maps interface names to formatted addresses and GetMacAddressStringOS6 picks one
 * of them; both depend on one shared static StringBuilder.
 */
package android.ullucus.com.appandroidlib;

import android.annotation.TargetApi;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppAndroidDevice {
    /**
     * Returns a new random UUID on each call, or "" if generation throws.
     */
    public static String GetUUID() {
        String ret = "";
        try {
            ret = UUID.randomUUID().toString();
        }
        catch (Exception e) {
            ret = "";
        }
        return ret;
    }

	/**
	 * Prefixes the ID with "ANDROID:"; any failure, including no current activity, yields ""
	 * instead.
	 */
	public static String GetAndroidID() {
        String ret = "ANDROID:";
		try {
			ret += Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception e) {
			ret = "";
		}
		return ret;
	}

	public static String GetIccID() {
		return "";
	}

	public static String GetIMSI() {
		return "";
	}

    public static void CheckPermission() {
        InnerCheckPermission();
    }
	
	@TargetApi(Build.VERSION_CODES.M)
	private static void InnerCheckPermission() {
	}
	
	public static int WaitCheckPermission() {
		return 0;
	}
	
	public static String GetMacAddressStringOS6() {
		//
		// 合成したすべてのインターフェースのアドレスから1つを取得する
		//
		Map<String, String> addresses = GetMacAddress();
		if (addresses == null) {
			addresses = new HashMap<>();
		}
		
        // Reset here, after GetMacAddress returns, because GetMacString reuses this same builder
        // for every interface.
        mStringBuilder.setLength(0);

		String wlan0 = "";
		String eth0  = "";
		// wlan0 ends the search at once while eth0 is only kept as a fallback, so wlan0 wins
		// whatever the map order.
		for (Map.Entry<String, String> e : addresses.entrySet()) {
			if (e.getKey().equals("wlan0")) {
				// 見つかったら確定
				wlan0 = e.getValue();
				break;
			} else if (e.getKey().equals("eth0")) {
				// 候補だけ確保する
				eth0 = e.getValue();
			}
		}

        mStringBuilder.append("MAC:");
		// Null checks are needed because interfaces without a hardware address map to null; with
		// neither address the result is just "MAC:".
		if(wlan0 != null && !wlan0.isEmpty()) {
			// 無線見つかった
            mStringBuilder.append(wlan0);
		} else if(eth0 != null && !eth0.isEmpty()) {
			// 見つかった
            mStringBuilder.append(eth0);
		}

        return mStringBuilder.toString();
    }
	
    public static Map<String, String> GetMacAddress() {

        Map<String, String> addresses = new HashMap<>();

        try {
            List<NetworkInterface> array_ni = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : array_ni) {
                String name    = ni.getName();
                if(name != null) {
                    byte[] mac_raw = ni.getHardwareAddress();
                    if (mac_raw != null) {
                        String mac_str = GetMacString(mac_raw);
                        addresses.put(name,mac_str);
                    } else {
                        // Interfaces with no hardware address stay in the map with a null value.
                        addresses.put(name, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null rather than a partial map.
            addresses = null;
        }
        return addresses;
    }
    private static StringBuilder mStringBuilder = new StringBuilder();
    /**
     * Formats each byte as two uppercase hex digits joined by colons, e.g. {0x0A, 0xFF} gives
     * "0A:FF"; negative bytes print as their unsigned value.
     */
    private static String GetMacString(byte[] raw) {
        mStringBuilder.setLength(0);
        for (int i = 0; i < raw.length; i++) {
            mStringBuilder.append(String.format("%02X", raw[i]));
            if ((i + 1) < raw.length) {
                mStringBuilder.append(":");
            }
        }
        return mStringBuilder.toString();
    }
    /**
     * Lowercase hex with no separators, e.g. {0x0A, 0xFF} gives "0aff", so a 16-byte HMAC-MD5
     * result becomes 32 characters.
     */
    private static String Raw2str(byte[] raw) {
        String str = new String();
        for (int i = 0; i < raw.length; i++) {
            str += String.format("%02x", raw[i]);
        }
        return str;
    }
    private static final String ALGORISM = "HmacMD5";
    /**
     * The salt's bytes become the HMAC key and the source string's bytes are signed; an unknown
     * algorithm or a rejected key returns "".
     */
    private static String GetHashStr(String srcstr,String salt) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(salt.getBytes(),ALGORISM);
        try {
            Mac mac = Mac.getInstance(ALGORISM);
            mac.init(secretKeySpec);

            byte[] hmac_bytes = mac.doFinal(srcstr.getBytes());

            return Raw2str(hmac_bytes);
        }catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch(InvalidKeyException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String GetHashMacAddress(String salt) {
        return GetHashStr(GetMacAddressStringOS6(), salt);
    }

    /**
     * The hashed input includes the "ANDROID:" prefix, or is "" if reading the ID failed.
     */
    public static String GetHashAndroidId(String salt) {
        return GetHashStr(GetAndroidID(), salt);
    }

}
