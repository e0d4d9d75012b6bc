package jp.co.ralnelia.uhfrfid.dotr_android;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth LE通信制御クラス
 * <p>
 * common
 * <pre>
 * method{
 *     disconnect(接続解除）
 *     closeGatt(接続解除）
 *     setListener(リスナ設定）
 *     connect(指定デバイスへ接続）
 *     findDevice(デバイス検索）
 *     getBuffer(バッファ取得）
 *     clearBuffer(バッファクリア）
 * }
 * </pre>
 * tag
 * <pre>
 * BluetoothStateListener listener
 * private LineBuffer receiveBuffer = new LineBuffer();
 * private BluetoothGatt gatt
 * private BluetoothAdapter adapter
 * </pre>
 * </p>
 * <p>
 * LE
 * <pre>
 * method{
 *     write(書き込み）
 *     writeReliable(分割書き込み）
 * }
 * </pre>
 * tag
 * <pre>
 * BluetoothGattService service
 * BluetoothGattCharacteristic notifyCharacteristic
 * BluetoothGattCharacteristic writeCharacteristic
 * </pre>
 * </p>
 *
 */
@SuppressWarnings("all")
public class BleConnection {
    /**
     * デバッグ用タグ
     */
    private final String tag = this.getClass().getSimpleName();
    /**
     * 受信バッファ
     */
    private LineBuffer receiveBuffer = new LineBuffer();
    /**
     * Bluetooth LEアダプタ
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Bluetooth LE接続オブジェクト
     */
    private BluetoothGatt gatt;
    /**
     * リスナ
     */
    private BluetoothStateListener listener;
    /**
     * サービス
     */
    BluetoothGattService service;
    /**
     * Notify用キャラクタリスティック
     */
    BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Write用キャラクタリスティック
     */
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * リライアブルライトで未送信の分割データ
     */
    private ArrayList<byte[]> reliableChunks;

    /**
     * コンストラクタ
     */
    public BleConnection() {
        // Null where the device has no Bluetooth adapter. findDevice then returns null, so connect
        // does nothing and disconnect only closes the GATT.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * リスナ登録
     */
    public void setListener(BluetoothStateListener listener) {
        this.listener = listener;
    }

    /**
     * 接続解除
     * ・ディスカバリーの停止
     * ・接続の解除
     */
    public void disconnect() {
        if (this.bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();  //デバイス探索中ならば停止する
        }
        closeGatt();
    }

    /**
     * Synchronized so that closing and clearing the field happen together. After this, write and
     * writeReliable report a null GATT instead of sending.
     */
    public synchronized void closeGatt() {
        if (gatt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                gatt.close();
            }
            gatt = null;
        }
    }

    /**
     * デバイスへ接続
     *
     * @param address DOTRアドレス
     */
    public void connect(String address, DotrModel model, Context context) {
        try {
            BluetoothDevice device = findDevice(address);
            if (device != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Asynchronous, with autoConnect false. The outcome arrives later in
                    // gattCallback, and onConnected is sent only after services are found and
                    // notifications are enabled. A GATT client left from an earlier attempt is
                    // closed first.
                    closeGatt();
                    this.gatt = device.connectGatt(context, false, gattCallback);
                } else {
                    if (gatt != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            gatt.close();
                        }
                        gatt = null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onConnectionError(null, e.getMessage());
            }
        }
    }

    /**
     * アドレスからデバイスを検索
     *
     * @param address DOTRアドレス
     * @return 検索デバイス
     */
    public BluetoothDevice findDevice(String address) {
        if (bluetoothAdapter != null) {
            // getRemoteDevice throws on a malformed address. connect catches that exception and
            // only prints it.
            return bluetoothAdapter.getRemoteDevice(address);
        }
        return null;
    }

    /**
     * Bluetooth LEコールバック
     * ・接続時処理
     * ・切断時処理
     * ・Characteristic変更時処理
     * ・Characteristic書き込み時処理
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        /**
         * 接続状態変化時
         *
         * @param gatt
         * @param status
         * @param newState
         */
        @SuppressLint("NewApi")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On disconnect, the stored GATT is closed and cleared before the listener is told.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // 切断後(closeGattは書き込みと同じロックの下で閉じてクリアする)
                closeGatt();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Uses the callback's own gatt argument, because the field was just cleared
                    // above.
                    listener.onDisconnected(gatt.getDevice());
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 接続後
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // Connection alone is not reported. The listener hears of it from
                    // onServicesDiscovered. The callback's own gatt is used, as the field may
                    // already be cleared.
                    gatt.discoverServices();
                }
            }
        }

        int packetCount = 0;

        /**
         * Discriptor書き込み時
         *
         * @param gatt
         * @param descriptor
         * @param status
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The notify characteristic's descriptor is written; the write characteristic's follows.
                if ((writeCharacteristic != null) && (descriptor.getCharacteristic() == notifyCharacteristic)) {
                    gatt.writeDescriptor(writeCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")));
                }
            }
        }

        /**
         * Discriptor読み取り時
         *
         * @param gatt
         * @param descriptor
         * @param status
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    String value = descriptor.getValue().toString();
                }
            }
        }

        // Holds notification fragments between calls to handlePacket until one carries a
        // terminator. Null means no partial packet is pending.
        byte[] buffer = null;
        byte[] sendPacket = null;

        /**
         * サービス検索後
         * ・UUIDからCharacteristicを検索する
         * ・Notificationを有効に（受信開始）
         * ・接続完了通知
         *
         * @param gatt
         * @param status
         */
        @SuppressLint("NewApi")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Any failed discovery returns here without calling the listener.
            super.onServicesDiscovered(gatt, status);
            packetCount++;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // 失敗
                Log.w(tag, "130 正常に終了しませんでした");
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return;
            }

            boolean setedNotificationTx = false;
            boolean setedNotificationRx = false;
            BluetoothGattDescriptor dscr = null;
            // サービス、キャラクタリスティックの取得
            service = gatt.getService(UUID.fromString("1D5688DE-866D-3AA4-EC46-A1BDDB37ECF6"));
            if (service == null) {
                return;
            }
            // Notify用キャラクタリスティック
            notifyCharacteristic = service.getCharacteristic(UUID.fromString("99DB0F4B-B2EC-4CF8-BA6E-DD835743758C"));
            // A missing notify characteristic leaves setedNotificationTx false, so onConnected is
            // not sent.
            if (notifyCharacteristic != null) {
                // Notifyの受信を有効にする
                setedNotificationTx = gatt.setCharacteristicNotification(notifyCharacteristic, true);
                // Descriptorの取得
                dscr = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // NotifyがONになっているValueを設定
                    dscr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // Descriptorの書き込み
                    gatt.writeDescriptor(dscr);
                }
            }
            // Write用キャラクタリスティック
            writeCharacteristic = service.getCharacteristic(UUID.fromString("AF20FBAC-2518-4998-9AF7-AF42540731B3"));
            // The write characteristic is also subscribed. Its notifications skip handlePacket and
            // go straight into receiveBuffer in onCharacteristicChanged.
            if (writeCharacteristic != null) {
                // Notifyの受信を有効にする
                setedNotificationRx = gatt.setCharacteristicNotification(writeCharacteristic, true);
                // Descriptorの取得
                dscr = writeCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // NotifyがONになっているValueを設定
                    dscr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // Descriptorの書き込み. Only one GATT write may be pending: while the notify
                    // characteristic's is, this one is written from onDescriptorWrite.
                    if (notifyCharacteristic == null) {
                        gatt.writeDescriptor(dscr);
                    }
                }
            }
            // onConnected fires only when notifications were enabled on both characteristics.
            if (setedNotificationTx && setedNotificationRx) {
                listener.onConnected(gatt.getDevice());
            }
        }

        /**
         * Characteristic変更時
         * @param gatt          GATT
         * @param characteristic    キャラクタリスティック
         */
        @SuppressLint("NewApi")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return;
            }

            // UUID.toString gives lowercase hex, so it is uppercased before being compared with
            // these constants.
            if ("99DB0F4B-B2EC-4CF8-BA6E-DD835743758C".equals(characteristic.getUuid().toString().toUpperCase())) {
                handlePacket(characteristic.getStringValue(0), characteristic.getValue());
            } else if ("7FB03169-D527-4CA8-B9F0-C6F4A887C2FA".equals(characteristic.getUuid().toString().toUpperCase())) {
            } else if ("AF20FBAC-2518-4998-9AF7-AF42540731B3".equals(characteristic.getUuid().toString().toUpperCase())) {
                byte[] value = characteristic.getValue();
                // No framing on this path. Each notification is appended and reported on its own.
                receiveBuffer.append(value, value.length);
                if (listener != null) {
                    listener.onDataReceived();
                }
            }
        }

        /**
         * キャラクタリスティックへの書き込み時
         * @param gatt          GATT
         * @param characteristic    キャラクタリスティック
         * @param status            結果
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return;
            }

            if ("99DB0F4B-B2EC-4CF8-BA6E-DD835743758C".equals(characteristic.getUuid().toString().toUpperCase())) {
            } else if ("AF20FBAC-2518-4998-9AF7-AF42540731B3".equals(characteristic.getUuid().toString().toUpperCase())) {
                writeNextChunk();
            }
        }

        /**
         * リライアブルライト完了時
         */
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        /**
         * MTU変更時
         *
         * @param gatt
         * @param mtu
         * @param status
         */
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return;
            }
            // Sends the value that writeReliable staged before requestMtu. This runs whatever the
            // MTU status is. The callback's own gatt is used, as the field may already be cleared.
            gatt.writeCharacteristic(writeCharacteristic);
        }

        /**
         * パケット処理
         *
         * @param strValue
         * @param value
         */
        private synchronized void handlePacket(String strValue, byte[] value) {
            // Appends this notification to the pending fragments. Example: fragments of 20 and
            // then 5 bytes make a 25-byte buffer. If the 5-byte fragment holds a terminator, all
            // 25 bytes go to receiveBuffer in one append and buffer resets to null.
            if (buffer == null) {
                buffer = new byte[value.length];
                System.arraycopy(value, 0, buffer, 0, value.length);
            } else {
                byte[] buf = new byte[buffer.length + value.length];
                System.arraycopy(buffer, 0, buf, 0, buffer.length);
                System.arraycopy(value, 0, buf, buffer.length, value.length);
                buffer = buf;
            }
            int receiveLength = buffer.length;
            // Only the newest notification is checked for a terminator, not the whole accumulated
            // buffer.
            if (Arrays.equals(value, ErrorCodes.promptTerminator)) {
                receiveBuffer.append(buffer, receiveLength);
                if (listener != null) {
                    listener.onDataReceived();
                }
                buffer = null;
            } else if (strValue.contains("$>")) {
                receiveBuffer.append(buffer, receiveLength);
                if (listener != null) {
                    listener.onDataReceived();
                }
                buffer = null;
            } else if (strValue.contains(new String(ErrorCodes.CRLF))) {
                receiveBuffer.append(buffer, receiveLength);
                if (listener != null) {
                    listener.onDataReceived();
                }
                buffer = null;
            }
        }
    };

    /**
     * 受信バッファ取得
     *
     * @return 受信バッファ
     */
    public final LineBuffer getBuffer() {
        return this.receiveBuffer;
    }

    /**
     * 受信バッファクリア
     */
    public void clearBuffer() {
        this.receiveBuffer.clear();
    }

    /**
     * Bluetooth LE write
     *
     * @param buffer 書き込みデータ
     */
    public void write(byte[] buffer) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        if (gatt == null) {
            if (listener != null) {
                listener.onConnectionError(null, "A00[BLE] Write Fail : BluetoothGatt is null.");
            }
            return;
        }
        // Cleared before sending, so the buffer holds only data that arrives after this write.
        receiveBuffer.clear();

        if (service != null) {
            if (writeCharacteristic != null) {
                // Keeps setValue and writeCharacteristic together, so another writer cannot
                // replace the value between the two calls.
                synchronized (this) {
                    writeCharacteristic.setValue(buffer);
                    // Null when the link dropped after the check above.
                    if (gatt != null) {
                        gatt.writeCharacteristic(writeCharacteristic);
                    }
                }
            } else {
                if (listener != null) {
                    listener.onConnectionError(null, "A02[BLE] Write Fail : Write Characteristic is null.");
                }
            }
        } else {
            if (listener != null) {
                listener.onConnectionError(null, "A03[BLE] Write Fail : BluetoothGattService is null.");
            }
        }
    }

    /**
     * リライアブルライトの次の分割データを書き込み、残りがなければ確定する
     */
    private synchronized void writeNextChunk() {
        if ((reliableChunks == null) || (gatt == null)) {
            return;
        }
        if (reliableChunks.isEmpty()) {
            reliableChunks = null;
            gatt.executeReliableWrite();
        } else {
            writeCharacteristic.setValue(reliableChunks.remove(0));
            gatt.writeCharacteristic(writeCharacteristic);
        }
    }

    /**
     * Bluetooth LE writeReliable
     *
     * @param buffer 書き込みデータ
     */
    public void writeReliable(byte[] buffer) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        if (gatt == null) {
            if (listener != null) {
                listener.onConnectionError(null, "B01[BLE] Write Fail : BluetoothGatt is null.");
            }
            return;
        }
        receiveBuffer.clear();

        if (service != null) {
            if (writeCharacteristic != null) {
                synchronized (this) {
                    // Null when the link dropped after the check above.
                    if (gatt == null) {
                        return;
                    }
                    // On API 21 and later, the whole value is staged and an MTU the size of the
                    // buffer and the 3-byte ATT header is requested. The actual write happens in
                    // onMtuChanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        writeCharacteristic.setValue(buffer);
                        gatt.requestMtu(buffer.length + 3);
                    } else {
                        // 20バイトごとに分割
                        ArrayList<byte[]> array = new ArrayList<>();
                        // Packets are 20 bytes each. Example: 45 bytes give 45/20 = 2 with
                        // remainder 5, so 3 packets cover [0,20), [20,40) and [40,45). An empty
                        // buffer gives 0 packets.
                        int packetCount = buffer.length / 20;
                        if (buffer.length % 20 > 0) {
                            packetCount++;
                        }
                        for (int i = 0; i < packetCount; i++) {
                            array.add(Arrays.copyOfRange(buffer, (20 * i), (20 * i + 20) > buffer.length ? buffer.length : (20 * i + 20)));
                        }
                        // All chunks are queued inside one reliable-write transaction, one write
                        // at a time: each next chunk goes when the last is acknowledged, and
                        // executeReliableWrite then commits them together.
                        gatt.beginReliableWrite();
                        reliableChunks = array;
                        writeNextChunk();
                    }
                }
            } else {
                if (listener != null) {
                    listener.onConnectionError(null, "B05[BLE] Write Fail : Write Characteristic is null.");
                }
            }
        } else {
            if (listener != null) {
                listener.onConnectionError(null, "B06[BLE] Write Fail : BluetoothGattService is null.");
            }
        }
    }
}
