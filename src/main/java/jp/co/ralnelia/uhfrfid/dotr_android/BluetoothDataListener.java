package jp.co.ralnelia.uhfrfid.dotr_android;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth通信制御用リスナー
 *
 */
interface BluetoothDataListener {
    /**
     * 接続成功時に実行
     * @param deviceConnected 接続したデバイス
     */
    void onConnected(BluetoothDevice deviceConnected);

    /**
     * データ受信時に実行
     */
    void onDataReceived();

    /**
     * 送信成功時に実行
     * @param buffer 送信したデータ
     */
    void onDataSent(byte[] buffer);

    /**
     * 接続エラー時に実行
     * @param device 接続試行中のデバイス
     * @param message エラーメッセージ
     */
    void onConnectionError(BluetoothDevice device, String message);

    /**
     * 通信エラー時に実行
     * @param device 接続済みデバイス
     * @param message エラーメッセージ
     */
    void onError(BluetoothDevice device, String message);
}
