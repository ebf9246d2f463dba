package android.ullucus.com.appandroidlib;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

/**
 * The app's Unity player activity, started by the launcher and brought forward by
 * AppSchemeIntentActivity.
 */
public class AppSpUnityPlayerActivity extends KonamiIabUnityPlayerActivity {
}
