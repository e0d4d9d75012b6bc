/*
 * Keeps the application context in a static field once the app starts, so BLE connect code can
 * reach it without being handed one.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import android.app.Application;
import android.content.Context;

/**
 * BLE接続に使うアプリケーションコンテキストを保持するクラスです。
 */
public class DotrApplication extends Application {
	/** アプリケーションコンテキスト */
	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	/**
	 * アプリケーションコンテキストを取得する
	 * @return コンテキスト(アプリケーション起動前はnull)
	 */
	public static Context getAppContext() {
		return appContext;
	}
}
