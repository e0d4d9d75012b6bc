/*
 * Keeps a classic Bluetooth RFCOMM link to a DOTR device. connect resolves the address and
 * connectDevice starts a ConnectThread, which opens the socket off the caller's thread and, once
 * connected, hands it to startConnectedThread. That method starts a ConnectedThread, which polls
 * the input stream into the shared receiveBuffer and calls onDataReceived. write sends on the
 * caller's thread through the current ConnectedThread. The connectThread and connectedThread
 * fields are assigned only under this object's lock, and disconnect or stopThreads cancel both
 * threads, closing their sockets; failures reach the listener with a numeric code from 1001 to
 * 1005 in the message.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * RFCOMM通信制御クラス
 * <p>
 * common
 * <pre>
 * method{
 *     disconnect(接続解除）
 *     setListener(リスナ設定）
 *     connect(指定デバイスへ接続）
 *     findDevice(デバイス検索）
 *     getBuffer(バッファ取得）
 *     clearBuffer(バッファクリア）
 * }
 * </pre>
 * tag
 * <pre>
 * BluetoothDataListener listener
 * public final int mode
 * private LineBuffer receiveBuffer
 * private BluetoothAdapter adapter
 * </pre>
 * </p>
 * <p>
 * RFCOMM
 * <pre>
 * method{
 *     connectDevice(指定デバイスへ接続）
 *     startConnectedThread(接続済みとして処理）
 *     stopThreads(受信スレッド停止）
 * }
 * </pre>
 * tag
 * <pre>
 * private ConnectThread connectThread
 * private ConnectedThread connectedThread
 * </pre>
 * </p>
 *
 */
class RfcommConnection {
    /**
     * デバッグ用タグ
     */
    private final String tag = this.getClass().getSimpleName();
    /**
     * 通信モード（1固定）
     */
    public final int mode = 1;
    /**
     * リスナ
     */
    private BluetoothDataListener listener;
    /**
     * 受信バッファ
     */
    private LineBuffer receiveBuffer = new LineBuffer();
    /**
     * 接続用Bluetoothアダプタ
     */
    private BluetoothAdapter adapter;
    /**
     * サービスUUID
     */
    private UUID serviceUuid;
    /**
     * 通信スレッド
     */
    private ConnectThread connectThread;
    /**
     * 受信スレッド
     */
    private ConnectedThread connectedThread;

    /**
     * コンストラクタ
     */
    public RfcommConnection() {
        // getDefaultAdapter returns null on hardware without Bluetooth, so findDevice and
        // disconnect both check the adapter before use.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 接続解除
     * ・ディスカバリーの停止
     * ・接続スレッドの停止
     */
    public void disconnect() {
        // Discovery is cancelled before the threads are stopped; with no adapter only the threads
        // are stopped.
        if (this.adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();  //デバイス探索中ならば停止する
        }
        stopThreads();       // 既存接続があれば切断
    }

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
     * リスナ登録
     */
    public void setListener(BluetoothDataListener listener) {
        this.listener = listener;
    }

    /**
     * アドレスからデバイスを検索
     *
     * @param address DOTRアドレス
     * @return 検索デバイス
     */
    public BluetoothDevice findDevice(String address) {
        if (adapter != null) {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; connect
            // catches it and reports it as a connection error with a null device.
            return adapter.getRemoteDevice(address);
        }
        return null;
    }

    /**
     * デバイスへ接続
     *
     * @param address DOTRアドレス
     * @param model   モデル名
     */
    public void connect(String address, DotrModel model, UUID serviceUuid) {
        // Any exception from lookup or thread setup goes to onConnectionError with a null device,
        // since no device may have been resolved yet.
        try {
            BluetoothDevice device = findDevice(address);
            // アドレスからデバイスを取得
            if (device != null) {
                // Returns at once; success or failure arrives later through the listener from the
                // connect thread.
                connectDevice(device, model, serviceUuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onConnectionError(null, e.getMessage());
            }
        }
    }

    /**
     * RFCOMM-接続処理
     *
     * @param device Bluetoothデバイス
     */
    public synchronized void connectDevice(BluetoothDevice device, DotrModel model, UUID serviceUuid) {
        // Stored before the ConnectThread is built, because its constructor reads this field to
        // create the socket.
        this.serviceUuid = serviceUuid;
        // Cancelling the old connect thread closes its socket, so its blocked connect fails, and
        // its run later sees connectThread is no longer itself and starts no session.
        if (connectThread != null){
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null){
            connectedThread.cancel();
            connectedThread = null;
        }
        // 通信スレッド生成/開始
        connectThread = new ConnectThread(device, model);
        // run blocks in socket.connect, so the caller is never held up by a slow connection.
        connectThread.start();
    }

    /**
     * RFCOMM-接続通知
     * 接続後、各スレッド開始処理
     *
     * @param socket RFCOMMソケット
     * @param device Bluetoothデバイス
     */
    public synchronized void startConnectedThread(BluetoothSocket socket, BluetoothDevice device) {
        // 接続スレッドが存在すれば切断
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        // 受信スレッドが存在すれば切断する
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        // 受信スレッド生成/開始
        connectedThread = new ConnectedThread(socket, device);
        // isRunning is false when the socket's streams could not be obtained; then the thread is
        // not started and onConnected is not sent, the (1005) error having been reported by the
        // constructor.
        if (connectedThread.isRunning()) {
            connectedThread.start();
            if (listener != null) {
                listener.onConnected(device);
            }
        }
    }

    /**
     * スレッドの停止
     * 接続スレッドと受信スレッドを停止し、
     * スレッド実体をnullにする
     */
    public synchronized void stopThreads() {
        // Clears both fields so write sees no thread and reports "Bluetooth Thread is not
        // running".
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * データ送信
     *
     * @param writeBuffer 送信データ
     */
    public void write(byte[] writeBuffer) {
        // This check is taken without the lock; the thread can still be cleared before the copy
        // below.
        if (connectedThread != null) {
            // 一時的なオブジェクトを生成
            // (connectedThreadへのアクセスは同期が必要)
            ConnectedThread r;
            // Only the field read is locked; the stream write itself runs outside the lock, so a
            // slow write does not hold up disconnect or a new connect.
            synchronized (this) {
                r = connectedThread;
            }
            // Null when a disconnect cleared the thread after the check above.
            if (r != null) {
                r.write(writeBuffer);
            }
        } else {
            if (listener != null) {
                listener.onError(null,
                        "[Bluetooth Socket] Write Fail : Bluetooth Thread is not running.");
            }
        }
    }

    /**
     * 通信スレッド
     * ・Bluetooth接続
     */
    private class ConnectThread extends Thread {
        /**
         * 接続ソケット
         */
        private final BluetoothSocket socket;
        /**
         * 接続デバイス
         */
        private final BluetoothDevice device;
        /**
         * モデル名
         */
        private DotrModel model;

        /**
         * コンストラクタ
         */
        public ConnectThread(BluetoothDevice device, DotrModel model) {
            BluetoothSocket tmp = null;
            this.device = device;
            this.model = model;
            if (this.device != null) {
                try {
                    boolean isSecure = true;
                    // For these three models only, reflection looks for
                    // createInsecureRfcommSocketToServiceRecord among the device class's declared
                    // methods, and an insecure socket is used when it is found; every other model
                    // gets a secure socket.
                    if (model == DotrModel.DOTR900
                            || model == DotrModel.DOTR910
                            || model == DotrModel.DOTR920) {
                        isSecure = true;
                        // 非セキュア接続のメソッドがあれば非セキュアで接続する
                        Method[] methods = this.device.getClass().getDeclaredMethods();
                        for (Method method : methods) {
                            if (method.getName().equals("createInsecureRfcommSocketToServiceRecord")) {
                                isSecure = false;
                            }
                        }
                    }
                    if (isSecure) {
                        // serviceUuid is the outer field set by connectDevice just before this
                        // constructor ran.
                        tmp = this.device.createRfcommSocketToServiceRecord(serviceUuid);
                    } else {
                        tmp = this.device.createInsecureRfcommSocketToServiceRecord(serviceUuid);
                    }
                } catch (Exception e) {
                    // On failure tmp stays null, so the socket field is null and run will also
                    // report (1004).
                    if (listener != null) {
                        listener.onConnectionError(this.device, e.getMessage() + "(1001)");
                    }
                }
            } else {
                if (listener != null) {
                    listener.onConnectionError(null, "BluetoothDevice is null.(1001)");
                }
            }
            socket = tmp;
        }

        /**
         * 処理内容
         * 通信準備が完了次第、接続をリクエストする
         * 接続後はRFCOMM接続通知をする
         */
        public void run() {
            // 接続が確立されるまでは遅い処理なのでDiscoveryを停止させる
            if (adapter != null && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }

            // 接続する
            if (socket != null) {
                try {
                    // Blocks until the link is up or fails; cancel closing the socket from another
                    // thread makes this throw IOException and take the error path.
                    socket.connect();
                } catch (IOException e) {
                    // The socket is closed before reporting (1003); if closing also fails, the
                    // close's message is reported instead of the connect's.
                    try {
                        socket.close();
                        if (listener != null) {
                            listener.onConnectionError(device, e.getMessage() + "(1003)");
                        }
                    } catch (IOException e2) {
                        // 閉塞に失敗した
                        e2.getStackTrace();
                        if (listener != null) {
                            listener.onConnectionError(device, e2.getMessage() + "(1003)");
                        }
                    }
                    // Cleared only while it is still this thread; a newer connect may have set its own.
                    synchronized (RfcommConnection.this) {
                        if (connectThread == this) {
                            connectThread = null;
                        }
                    }
                    return;
                }

                // 接続スレッド開始
                synchronized (RfcommConnection.this) {
                    // A thread that a disconnect or a newer connect already cancelled starts no
                    // session.
                    if (connectThread != this) {
                        return;
                    }
                    // Cleared before startConnectedThread. Otherwise that method would cancel this
                    // thread and close the socket that was just connected. Both run under the same
                    // lock, so a disconnect cannot come between them.
                    connectThread = null;
                    startConnectedThread(socket, device);
                } //synchronized
            } else {
                if (listener != null) {
                    // Reached when socket creation failed in the constructor, after that failure
                    // was already reported as (1001).
                    listener.onConnectionError(device, "BluetoothSocket is null.(1004)");
                }
            }
        }

        /**
         * Bluetoothソケットの切断
         */
        public void cancel() {
            // The socket is null when it could not be created (1001).
            if (socket == null) {
                return;
            }
            try {
                // Closing the socket aborts a blocking connect in run.
                socket.close();
            } catch (IOException e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * 受信スレッド
     * ・受信ソケットの監視
     * ・データ受信時のリスナ通知
     */
    private class ConnectedThread extends Thread {
        /**
         * ソケット
         */
        private final BluetoothSocket socket;
        /**
         * デバイス
         */
        private final BluetoothDevice device;
        /**
         * 入力ストリーム
         */
        private final InputStream inputStream;
        /**
         * 出力ストリーム
         */
        private final OutputStream outputStream;
        /**
         * 稼働状態
         */
        private boolean running = false;

        /**
         * コンストラクタ
         */
        public ConnectedThread(BluetoothSocket socket, BluetoothDevice device) {
            this.socket = socket;
            this.device = device;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Each new session empties the shared buffer, so no bytes from an earlier link are
            // mixed into replies on this one.
            receiveBuffer.clear();

            running = false;
            try {
                // Bluetoothソケットに入出力ストリームを取得する
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
                // Set only after both streams are obtained; if either call throws, running stays
                // false and the fields hold whatever was obtained, possibly null.
                running = true;
            } catch (IOException e) {
                if (listener != null) {
                    listener.onConnectionError(this.device, e.getMessage() + "(1005)");
                }
                running = false;
            }
            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        /**
         * 稼働状態判定
         *
         * @return true : 稼働中 false : 停止
         */
        public boolean isRunning() {
            return running;
        }

        /**
         * 処理内容
         * ・受信監視
         */
        public void run() {
            // inputStreamに着信データがないかチェックし、着信データがあれば
            // そのデータをバッファに保存します。
            byte[] buffer = new byte[1024];
            // Polls rather than blocking in read: when nothing is available it sleeps 100 ms and
            // checks running again, so cancel stops the loop within one sleep period.
            while (running) {
                try {
                    if (inputStream.available() > 0) {
                        // read fills at most the 1024-byte array; if 37 bytes are waiting it
                        // typically returns 37, and exactly that count is appended, so stale bytes
                        // beyond it are ignored.
                        int receiveLength = inputStream.read(buffer);

                        // The same array is reused each pass, so the buffer must take its bytes
                        // during append.
                        receiveBuffer.append(buffer, receiveLength);

                        if (listener != null) {
                            listener.onDataReceived();
                        }
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.getStackTrace();
                        }
                    }
                } catch (IOException e) {
                    // An IOException whose message is "Operation Canceled" is not reported; any
                    // other goes to onError. In both cases the loop ends and the thread finishes.
                    if (!"Operation Canceled".equals(e.getMessage()))
                        if (listener != null) {
                            listener.onError(device, "[Bluetooth Socket] Read Fail : " + e.getMessage());
                        }
                    break;
                }
            }
        }

        /**
         * 書き込み
         *
         * @param buffer 書き込みデータ
         */
        public void write(byte[] buffer) {
            try {
                // Runs on the caller's thread, not the receive thread; onDataSent is sent only
                // after flush succeeds.
                outputStream.write(buffer);
                outputStream.flush();
                if (listener != null) {
                    listener.onDataSent(buffer);
                }
            } catch (IOException e) {
                if (listener != null) {
                    listener.onError(device,
                            "[Bluetooth Socket] Write Fail : " + e.getMessage());
                }
            }
        }

        /**
         * 受信スレッドの停止
         */
        public void cancel() {
            // Cleared first so the receive loop stops at its next check even if closing the
            // streams below fails.
            running = false;
            try {
                // Emptied on cancel as well, so a later getBuffer after disconnect returns no data
                // from this session.
                receiveBuffer.clear();
                // The streams are null when they could not be obtained (1005).
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.getStackTrace();
            }
            // Closed even when flushing failed on a link that the peer already dropped.
            try {
                socket.close();
            } catch (IOException e) {
                e.getStackTrace();
            }
        }
    }
}
