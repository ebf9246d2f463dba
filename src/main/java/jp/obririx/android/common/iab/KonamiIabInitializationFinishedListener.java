package jp.obririx.android.common.iab;

/**
 * 初期化完了のリスナー; the game's scripts implement it.
 */
public interface KonamiIabInitializationFinishedListener {
	public void onInitializationFinished(boolean isAvailable);
}
