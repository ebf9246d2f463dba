/*
 * Receives a URL-scheme launch, passes the URI string to Unity's "UrlReceiver" object through
 * OnOpenUrl, then hands off to AppSpUnityPlayerActivity after a short delay. The URI stays in a
 * static field that Unity can read and clear.
 */
package android.ullucus.com.appandroidlib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

public class AppSchemeIntentActivity extends Activity{
	private static Activity mThisActivity;
	private static String m_scheme_data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// スキーマからのインテント受信
		Intent intent = getIntent();
		Uri uri = intent.getData();
		m_scheme_data = uri.toString();

		// スキーマデータを渡す
		UnityPlayer.UnitySendMessage("UrlReceiver","OnOpenUrl",m_scheme_data);

		mThisActivity = this;
		mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
	}

	/**
	 * 本来実行したい処理
	 */
	private static Handler mMoveActivityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mThisActivity != null) {
				// Android アプリを実行したい場合
				Intent i = new Intent(mThisActivity.getApplication(), AppSpUnityPlayerActivity.class);
				// REORDER_TO_FRONT brings an existing player activity forward instead of stacking
				// a new one, and clearing mThisActivity makes the hand-off run once.
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				mThisActivity.startActivity(i);
				mThisActivity.finish();
				mThisActivity = null;
			}
		}
	};

    public static String GetSchemeData() {
        return m_scheme_data;
    }

    /**
     * Clearing sets "" rather than null, so GetSchemeData then returns an empty string.
     */
    public static void ClearSchemeData() {
		m_scheme_data = "";
	}
}
