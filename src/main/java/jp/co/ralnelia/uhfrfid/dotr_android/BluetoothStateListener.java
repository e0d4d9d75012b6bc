package jp.co.ralnelia.uhfrfid.dotr_android;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth LE通信制御用リスナー
 */
interface BluetoothStateListener {
	/**
	 * 接続成功時に実行
	 * @param device 接続したデバイス
	 */
	void onConnected(BluetoothDevice device);

	/**
	 * 切断時に実行
	 * @param device 切断したデバイス
	 */
	void onDisconnected(BluetoothDevice device);

	/**
	 * データ受信時に実行
	 */
	void onDataReceived();

	/**
	 * 接続エラー時に実行
	 * @param device 対象デバイス
	 * @param message エラーメッセージ
	 */
	void onConnectionError(BluetoothDevice device, String message);
}
