/*
 * Drives a UHF RFID reader over Bluetooth, using a stream link (SPP) or BLE chosen from the device
 * name in connect(). A command method checks that the session is READY, records the pending
 * command (in the FIFO commandQueue over SPP, in the currentCommand slot over BLE), asks
 * DotrTransport to send it, then blocks on lock for a few seconds. Transport callbacks pass
 * received text lines to dispatchLine or dispatchBleLine, which parse replies into the volatile
 * result fields, move connectionState and call lock.notify() to release the waiter. connect() must
 * succeed first, because isReady() needs both the connected flag and the READY state. Listener
 * events are delivered through Handler messages, and DOTR900/910/920 readers get a periodic
 * heartbeat whose silence ends the link.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * リーダライタとBluetooth(SPP/BLE)でコマンドと応答をやりとりする内部クラスです。
 */
class DotrReader {
	/** 心拍タイムアウト時間[ms]。 */
	private final int heartbeatPeriodMs = 6000;
	/** 心拍確認の間隔[ms]。 */
	private final int heartbeatIntervalMs = 1500;
	/** SPP接続時の応答待ち時間[ms]。 */
	private final long shortWaitMs = 3000L;
	/** 応答待ち時間[ms]。 */
	private final long longWaitMs = 5000L;
	/** Bluetooth接続完了の待ち時間[ms]。 */
	private final long connectWaitMs = 5000L;
	/** BLE接続時の応答待ち時間[ms]。 */
	private final long commandWaitMs = 5000L;
	/** 停止処理時の待機時間[ms]。 */
	private final long stopPollMs = 100L;
	/** ポール間隔[ms]。 */
	private final long pollIntervalMs = 100L;
	/** 実行中コマンドの完了を待つ間隔[ms]。 */
	private final long retryDelayMs = 300L;

	/**
	 * Minimum firmware versions for isFirmwareAtLeast; with "1.4.9", setRadioPower decides whether
	 * a DOTR900/910/920 reader is capped at 10 or at the queried maximum power.
	 */
	private final String version149 = "1.4.9";
	/**
	 * lockTagMemory throws UnsupportedOperationException on DOTR900/910/920 readers whose firmware
	 * compares below this version.
	 */
	private final String version1415 = "1.4.15";
	private final String version1418 = "1.4.18";

	/** SPP/BLE通信を行うトランスポート */
	private DotrTransport transport;
	/** イベントリスナ */
	private OnDotrEventListener m_Listener;
	/**
	 * SPP通信での接続完了状態
	 */
	private boolean connected;
	/**
	 * 接続済みデバイス
	 */
	private BluetoothDevice device;
	/** 回線が切れたとき、回線を閉じる処理を飛ばす */
	private volatile boolean linkLost = false;
	/** 接続時刻 */
	private Date connectTime = new Date();
	/** 既読タグキュー */
	private CommandQueue<String> seenTags = new CommandQueue<String>();
	/** コマンドキュー */
	private volatile CommandQueue<DotrCommand> commandQueue = new CommandQueue<DotrCommand>();
	/** 接続処理で使用する状態遷移値 */
	private ConnectionState connectionState = ConnectionState.NONE;
	/**
	 * 選択デバイス
	 */
	private DotrModel deviceModel = DotrModel.Unknown;
	/**
	 * 機種判定時に設定されるプロトコル種別フラグ
	 */
	private boolean legacyProtocol = true;
	/**
	 * SPP or BLE の切り替えフラグ
	 */
	private boolean bleMode = false;
	/** Bluetoothアダプタ */
	private BluetoothAdapter btAdapter;
	/** アプリケーションコンテキスト */
	private Context context;
	/** DOTR-900系で最大無線出力24dBm・ファームウェア1.4.13の場合に保持する設定チャンネル */
	private EnChannel[] defaultChannels = new EnChannel[] { EnChannel.Ch05, EnChannel.Ch11, EnChannel.Ch17, EnChannel.Ch23,
			EnChannel.Ch24, EnChannel.Ch25, EnChannel.Ch26, EnChannel.Ch27, EnChannel.Ch28, EnChannel.Ch29, EnChannel.Ch30,
			EnChannel.Ch31, EnChannel.Ch32, EnChannel.Ch33, EnChannel.Ch34, EnChannel.Ch35, EnChannel.Ch36, EnChannel.Ch37,
			EnChannel.Ch38 };

	/** BLE通信時の実行中コマンド */
	DotrCommand currentCommand = DotrCommand.NotSet;
	/** trueのとき、読み取り済みタグの重複通知を抑止する */
	boolean busy = false;
	/**
	 * 排他処理オブジェクト
	 */
	Object lock = new Object();
	/**
	 * 直前の接続は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean connectOk = false;
	/**
	 * 直前の切断処理の結果
	 */
	volatile boolean disconnecting = false;
	/**
	 * 直前のタグ検出処理は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean inventoryOk = false;
	/**
	 * 直前のタグ読み取り処理は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean readOk = false;
	/**
	 * 直前のタグ書き込み処理は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean writeOk = false;
	/**
	 * 直前のタグマスク設定処理は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean accessMaskOk = false;
	/**
	 * 直前のタグ蓄積データ送信処理は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean uploadOk = false;
	/**
	 * 直前のタグ蓄積データ消去処理は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean clearOk = false;
	/**
	 * 直前のブザー音設定は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean buzzerOk = false;
	/**
	 * 直前の電源OFF設定は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean powerOffOk = false;
	/**
	 * 直前の無線出力設定は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean radioPowerOk = false;
	/**
	 * 直前のチャネル設定は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean channelOk = false;
	/**
	 * 直前の950MHzチャネル設定は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean channel950Ok = false;
	/**
	 * 直前のデフォルトパラメータ設定は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean defaultParamOk = false;
	/**
	 * 直前のレポートモード設定は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean reportModeOk = false;
	/**
	 * 直前の時刻設定処理は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean timeSetOk = false;
	/**
	 * 直前のファームウェア問い合わせ結果
	 */
	volatile String firmwareVersion = "";
	/**
	 * 直前のブザー音問い合わせ結果(EnBuzzerVolume.Unknownで未読込状態)
	 */
	volatile EnBuzzerVolume buzzerVolume = EnBuzzerVolume.Unknown;
	/**
	 * 直前の電源OFF問い合わせ結果(-1で未読込状態)
	 */
	volatile int powerOffDelay = -1;
	/**
	 * 直前の無線出力問い合わせ結果(-1で未読込状態)
	 */
	volatile int radioPower = -1;
	/**
	 * 直前の無線最大出力問い合わせ結果(-1未読込状態)
	 */
	volatile int maxRadioPower = -1;
	/**
	 * 直前のチャネル問い合わせ結果(EnChannel.Noneで未読込状態)
	 */
	volatile EnChannel[] radioChannels = new EnChannel[] { EnChannel.None };
	/**
	 * 直前のチャネル問い合わせ結果(EnChannel950.Noneで未読込状態)
	 */
	volatile EnChannel950[] radioChannels950 = new EnChannel950[] { EnChannel950.None };
	/**
	 * 直前の電池残量問い合わせ結果(-1未読込状態)
	 */
	volatile int batteryLevel = -1;
	/**
	 * 直前のインベントリパラメータ設定処理は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean inventParamOk = false;
	/**
	 * 直前のセッション問い合わせ結果(EnSession.NotSetで未読込状態)
	 */
	volatile EnSession session = EnSession.NotSet;
	/**
	 * 直前のインベントリQ問い合わせ結果(-1で未読込状態)
	 */
	volatile int inventoryQ = -1;
	/**
	 * 直前の読み書きフラグ問い合わせ結果(EnTagAccessFlag.NotSetで未読込状態)
	 */
	volatile EnTagAccessFlag tagAccessFlag = EnTagAccessFlag.NotSet;
	/**
	 * 直前の送信周期設定処理は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean txCycleOk = false;
	/**
	 * 直前の送信周期問い合わせ結果(-1で未読込状態)
	 */
	volatile int txCycle = -1;
	/**
	 * 直前のインベントリ関連パラメータの取得処理は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean inventParamRead = false;
	/**
	 * trueのとき、接続後に心拍送信を開始しない
	 */
	volatile boolean autoHeartbeat = false;
	/**
	 * 直前のロック処理は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean lockOk = false;
	/**
	 * 直前のスキャン処理は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean scanOk = false;
	/**
	 * 名前変更の状態
	 */
	volatile boolean nameChangeOk = false;
	/**
	 * 直前のリンクモード設定処理は成功していたか(true=成功,false=失敗)
	 */
	volatile boolean linkProfileOk = false;
	/**
	 * 直前のリンクモード問い合わせ結果(-1で未読込状態)
	 */
	volatile int linkProfile = -1;

	/**
	 * リスナへの通知をメインスレッドで行うハンドラ
	 * 2=切断, 3=接続応答異常, 4/5=トリガON/OFF, 6=回線断, 7/8=スキャントリガON/OFF
	 */
	private Handler eventHandler = new Handler() {
		// The Handler is created without a Looper argument, so it runs on the Looper of the thread
		// that built this object. The receive paths post codes here, so listener callbacks and the
		// link reset in case 6 run on that thread rather than on the dispatch path. Unknown codes
		// are ignored.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2:
					if (m_Listener != null) {
						m_Listener.onDisconnected();
					}
					break;
				case 3:
					// Posted by dispatchLine while DOTR_CONNECTING when a line other than "$>"
					// arrives; the bad handshake reply is passed on to the transport.
					transport.onConnectResponseError();
					break;
				case 4:
					if (m_Listener != null) {
						m_Listener.onTriggerChaned(true);
					}
					break;
				case 5:
					if (m_Listener != null) {
						m_Listener.onTriggerChaned(false);
					}
					break;
				case 6:
					// Link-loss path (heartbeat timeout, BLE disconnect, "$online=0", or "$pwr=0"
					// while READY). The connected flag is cleared first, because initTransport
					// keeps the transport while connected. With the flag cleared, initTransport
					// closes the transport and builds a fresh one with both listeners before the
					// listener hears onLinkLost.
					setConnected(false);
					connected = false;
					initTransport();
					if (m_Listener != null) {
						m_Listener.onLinkLost();
					}
					break;
				case 7:
					if (m_Listener != null) {
						m_Listener.onScanTriggerChanged(true);
					}
					break;
				case 8:
					if (m_Listener != null) {
						m_Listener.onScanTriggerChanged(false);
					}
					break;
				default:
					break;
			}
		}
	};

	/** SPP通信時のイベントリスナ */
	private BluetoothDataListener dataListener = new BluetoothDataListener() {

		@Override
		public void onConnected(BluetoothDevice device) {
			// The SPP link is up. The device is kept for connect()'s same-address check, and
			// BT_CONNECT ends connect()'s first retry loop once the notify wakes its wait.
			DotrReader.this.device = device;
			setConnectionState(ConnectionState.BT_CONNECT);
			synchronized (lock) {
				lock.notify();
			}
		}

		@Override
		public void onConnectionError(BluetoothDevice device, String msg) {
			// Failure resets the state to NONE and wakes connect() early, so that attempt counts
			// as one of its three tries instead of waiting out connectWaitMs.
			setConnectionState(ConnectionState.NONE);
			synchronized (lock) {
				lock.notify();
			}
		}

		@Override
		public void onDataSent(byte[] data) {
		}

		@Override
		public void onError(BluetoothDevice device, String msg) {
			if (msg.equals("Operation Canceled")) {
			}
			if (msg.equals("socket closed")) {
			}
			if (msg.equals("Software caused connection abort")) {
			}
			if (msg.equals("Bluetooth Thread is not running.")) {
			}
			if (msg.equals("Connection reset by peer")) {
			}
			if (msg.equals("Transport endpoint is not connected")) {
			}
			// linkLost is set whatever the error text. stop() and stopScanCode() test it on each
			// pass and break out instead of polling for an end line. connect() clears it before
			// the next attempt.
			linkLost = true;
		}

		@Override
		public void onDataReceived() {
			// transport is null after release(), so late callbacks are dropped.
			if (transport == null) {
				return;
			}

			// Lines are drained from the transport's buffer until readLine returns null.
			// dispatchLine is synchronized on this object, so lines are handled one at a time in
			// arrival order.
			LineBuffer lb = transport.getLineBuffer();

			while (true) {
				String str = lb.readLine();
				if (str == null) {
					return;
				}
				dispatchLine(str);
			}
		}
	};

	/** BLE通信時のイベントリスナ */
	private BluetoothStateListener stateListener = new BluetoothStateListener() {

		@Override
		public void onConnected(BluetoothDevice device) {
			DotrReader.this.device = device;
			// connect() marks BLEConnect before each BLE attempt and returns false after its loop
			// unless the slot is NotSet again. Clearing it here is what lets the BLE handshake
			// continue.
			if (bleMode && (getCurrentCommand() == DotrCommand.BLEConnect)) {
				setCurrentCommand(DotrCommand.NotSet);
			}

			setConnectionState(ConnectionState.BT_CONNECT);

			synchronized (lock) {
				lock.notify();
			}
		}

		@Override
		public void onDisconnected(BluetoothDevice device) {
			// The link is closed here; the state reset and onLinkLost are left to code 6 on the
			// handler thread.
			transport.closeLink();
			eventHandler.sendEmptyMessage(6);
		}

		@Override
		public void onConnectionError(BluetoothDevice device, String msg) {
		}

		@Override
		public void onDataReceived() {
			// Same draining as the SPP listener, but lines go to dispatchBleLine, which frees the
			// currentCommand slot instead of dequeuing.
			if (transport == null) {
				return;
			}

			LineBuffer lb = transport.getLineBuffer();

			while (true) {
				String str = lb.readLine();
				if (str == null) {
					return;
				}
				dispatchBleLine(str);
			}
		}
	};

	/** 心拍を送信するタイマー */
	ScheduledExecutorService _HeartbeatTimer = null;
	/** 心拍処理をメインスレッドで実行するためのハンドラ */
	private Handler mainHandler = new Handler();
	/** 心拍タイムアウトまでの残り時間[ms] */
	int heartbeatCountdown;
	/** 心拍タイムアウト時間[ms] */
	int heartbeatTimeout;
	/** 直前に受信したBluetooth MACアドレス */
	volatile byte[] macBytes = null;

	/**
	 * The first initTransport call builds a transport without listeners. setEventListener attaches
	 * them, so it has to run before connect() for connection callbacks and received lines to reach
	 * this class.
	 */
	public DotrReader() {
		initTransport();
		setConnected(false);
		context = DotrApplication.getAppContext();
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			release();
		}
	}

	/**
	 * 接続状態を設定
	 * @param state 接続状態
	 */
	private synchronized void setConnectionState(ConnectionState state){
		connectionState = state;
	}

	/**
	 * 接続状態を取得
	 * @return 接続状態
	 */
	private synchronized ConnectionState getConnectionState(){
		return connectionState;
	}

	/**
	 * BLE通信時の実行中コマンドを設定
	 * @param cmd コマンド
	 */
	private synchronized void setCurrentCommand( DotrCommand cmd ) {
		currentCommand = cmd;
	}

	/**
	 * BLE通信時の実行中コマンドを取得
	 * @return コマンド
	 */
	private synchronized DotrCommand getCurrentCommand() {
		return currentCommand;
	}

	protected boolean getBusy(){
		return busy;
	}

	/**
	 * When true, handleDataLine skips EPCs already in seenTags during read, write, lock and
	 * inventory, so a tag is reported once until clearSeenTags() empties the list.
	 */
	protected void setBusy( boolean state ) {
		busy = state;
	}

	/**
	 * トランスポートクラスを初期化する
	 */
	private synchronized void initTransport() {
		if (transport == null) {
			transport = new DotrTransport();
		} else {
			if (isConnected()) {
				return;
			}
			transport.close();
			transport = new DotrTransport();
			transport.setDataListener(dataListener);
			transport.setStateListener(stateListener);
		}
	}

	/**
	 * リソースを解放する(伴う終了処理を含む)
	 */
	private void release() {
		if (transport != null) {
			if ((deviceModel == DotrModel.DOTR900) || (deviceModel == DotrModel.DOTR910) || (deviceModel == DotrModel.DOTR920)) {
				stopHeartbeat();
			} else if ((deviceModel == DotrModel.DOTR900I) || (deviceModel == DotrModel.DOTR910I) || (deviceModel == DotrModel.DOTR920I)) {
			}

			stop();

			if (isConnected()) {
				transport.sendDisconnect();
			}
			// ソケットクローズ待ち
			try {
				Thread.sleep( 500 );
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
			transport.close();
			transport = null;

			commandQueue.clear();
		}
		context = null;
	}

	/**
	 * タグやデバイスからの情報を受け取るイベントハンドラを登録する
	 * @param l イベントリスナ
	 */
	protected void setEventListener(OnDotrEventListener l) {
		m_Listener = l;
		if (transport != null) {
			transport.setDataListener(dataListener);
			transport.setStateListener(stateListener);
		}
	}

	/**
	 * 接続処理をおこなう
	 * @param address デバイスのMACアドレス
	 * @return 直前の接続処理の成否(true=正常,false=異常)
	 */
	protected boolean connect(String address) {
		connectOk = false;

		// A null or empty address fails before the adapter is touched.
		if ((address == null) || (address.equals(""))) {
			return connectOk;
		}

		// すでに接続されている場合は、同じデバイスなら接続完了とする
		if (isConnected()) {
			// While connected, the same address (case ignored) counts as success; a different
			// address fails without disconnecting the current reader.
			if (device.getAddress().equalsIgnoreCase(address)) {
				connectOk = true;
			}
			return connectOk;
		}

		int sleepTime = 500;

		btAdapter = BluetoothAdapter.getDefaultAdapter();
		// デバイスにBluetooth機能がない
		if (btAdapter == null) {
			return connectOk;
		}
		// BluetoothがOFF
		if (!btAdapter.isEnabled()) {
			return connectOk;
		}

		// MACアドレスからBluetoothデバイスのインスタンス取得
		BluetoothDevice btDevice = btAdapter.getRemoteDevice(address);

		// デバイス名によりモデルを判断
		deviceModel = DotrModel.Unknown;

		// The model, link type and protocol flag come from the name prefix, tested in this order,
		// so the first match wins. For example, "TSS91JI-01" selects DOTR910I over BLE. A null,
		// empty or unlisted name leaves Unknown, and connect() returns false.
		String name = btDevice.getName();
		if ((name == null) || ("".equalsIgnoreCase(name))) {
			deviceModel = DotrModel.Unknown;
			legacyProtocol = true;
			bleMode = false;
		} else if (name.startsWith("HQ_UHF_READER")) {
			deviceModel = DotrModel.DOTR900;
			legacyProtocol = true;
			bleMode = false;
		} else if (name.startsWith("TSS91JJ-")) {
			deviceModel = DotrModel.DOTR910;
			legacyProtocol = false;
			bleMode = false;
		} else if (name.startsWith("TSS92JJ-")) {
			deviceModel = DotrModel.DOTR920;
			legacyProtocol = false;
			bleMode = false;
		} else if (name.startsWith("DOTR2100-")) {
			deviceModel = DotrModel.DOTR2100;
			legacyProtocol = true;
			bleMode = false;
		} else if (name.startsWith("DOTR2200-")) {
			deviceModel = DotrModel.DOTR2200;
			legacyProtocol = true;
			bleMode = false;
		} else if (name.startsWith("DOTR31")) {
			deviceModel = DotrModel.DOTR3100;
			legacyProtocol = true;
			bleMode = false;
		} else if (name.startsWith("DOTR32")) {
			deviceModel = DotrModel.DOTR3200;
			legacyProtocol = true;
			bleMode = false;
		} else if (name.startsWith("TSS31")) {
			deviceModel = DotrModel.DOTR3100;
			legacyProtocol = true;
			bleMode = false;
		} else if (name.startsWith("TSS32")) {
			deviceModel = DotrModel.DOTR3200;
			legacyProtocol = true;
			bleMode = false;
		} else if (name.startsWith("TSS2100-")) {
			deviceModel = DotrModel.DOTR2100;
			legacyProtocol = false;
			bleMode = false;
		} else if (name.startsWith("TSS2200-")) {
			deviceModel = DotrModel.DOTR2200;
			legacyProtocol = false;
			bleMode = false;
		} else if (name.startsWith("BLE SPP")) {
			deviceModel = DotrModel.DOTR900I;
			legacyProtocol = true;
			bleMode = true;
		} else if (name.startsWith("TSS91JI-")) {
			deviceModel = DotrModel.DOTR910I;
			legacyProtocol = false;
			bleMode = true;
		} else if (name.startsWith("TSS92JI-")) {
			deviceModel = DotrModel.DOTR920I;
			legacyProtocol = false;
			bleMode = true;
		} else {
			deviceModel = DotrModel.Unknown;
			legacyProtocol = true;
			bleMode = false;
		}

		if (deviceModel == DotrModel.Unknown) {
			return connectOk;
		}

		// 端末側チェック
		if (bleMode) {
			// Android4.3未満 or Android5.0未満は非対応
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// BLE models need API level 18 and, beyond that, 21. On older systems connect()
				// throws a RuntimeException instead of returning false.
				throw new RuntimeException("お使いのAndroidのOSバージョンは、DOTR-900Jiの接続に対応していません。\r\nBLE接続が可能なAndroid端末をご使用ください。");
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				throw new RuntimeException("Android5.0未満は、現在DOTR-900Jiの接続に対応していません。");
			}
		}

		// linkLost is reset so the stop() loops work again on the new link.
		setConnectionState(ConnectionState.BT_CONNECTING);
		linkLost = false;

		// Bluetooth接続
		int retryCount = 3;
		// Up to three attempts, each waiting connectWaitMs for a listener notify and then sleeping
		// 500 ms; the sleep runs even after success. The worst case is 3 × (5000 + 500) = 16500
		// ms.
		while ((getConnectionState() != ConnectionState.BT_CONNECT) && (retryCount > 0)) {
			if (bleMode) {
				// The stateListener clears BLEConnect when the BLE link comes up, so a value still
				// set after the loop means no connect callback arrived.
				setCurrentCommand(DotrCommand.BLEConnect);
			}

			transport.connect(address, deviceModel, context);

			// 接続完了コールバック待ち
			synchronized (lock) {
				try {
					lock.wait( connectWaitMs );
				} catch( InterruptedException e ) {
					e.printStackTrace();
				}
				retryCount--;
			}
			try {
				Thread.sleep( sleepTime );
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}

		if( getConnectionState() != ConnectionState.BT_CONNECT ){
			return connectOk;
		}
		if( bleMode  &&  (getCurrentCommand() != DotrCommand.NotSet) ){
			return connectOk;
		}

		// From here the dispatchers watch for the reader's "$>" prompt, which moves the state to
		// DOTR_CONNECT and switches the transport to command mode.
		setConnectionState( ConnectionState.DOTR_CONNECTING );

		// 通信開始指示
		retryCount = 3;
		// Up to three connect requests, each waiting 3000 ms over SPP or 5000 ms over BLE. There
		// is no extra sleep, so the worst case is 9000 ms or 15000 ms.
		while( (getConnectionState() != ConnectionState.DOTR_CONNECT) && (retryCount > 0) ){
			if( bleMode ){
				setCurrentCommand( DotrCommand.Connect );
			}
			transport.sendConnectRequest();

			// 接続完了コールバック待ち
			synchronized (lock) {
				try {
					if( bleMode ) {
						lock.wait( longWaitMs );
					} else {
						lock.wait( shortWaitMs );
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				retryCount--;
			}
		}

		if( getConnectionState() != ConnectionState.DOTR_CONNECT){
			return  connectOk;
		}
		if( bleMode  &&  (getCurrentCommand() != DotrCommand.NotSet) ){
			return connectOk;
		}
		// isReady() needs both of these, so the setup queries below can run only after these two
		// lines.
		setConnected( true );

		setConnectionState( ConnectionState.READY );

		// DOTR900/910/920 use the heartbeat and must accept the time set. DOTR900I/910I/920I skip
		// the inventory and firmware queries and get 400 ms pauses around setup.
		boolean dotr900Family = (deviceModel == DotrModel.DOTR900) || (deviceModel == DotrModel.DOTR910) || (deviceModel == DotrModel.DOTR920);
		boolean dotr900iFamily = (deviceModel == DotrModel.DOTR900I) || (deviceModel == DotrModel.DOTR910I) || (deviceModel == DotrModel.DOTR920I);

		if( dotr900iFamily ){
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// 無線出力最大値取得
		if( getMaxRadioPower() < 0 ){
		}

		// インベントリパラメータ取得(DOTR-900Ji系では省略)
		if ((!dotr900iFamily) && (!queryInventParam())) {
		}

		// ファームウェア取得(DOTR-900Ji系では省略)
		if ((!dotr900iFamily) && ("".equals(getFirmwareVersion()))) {
		}

		if( dotr900iFamily ){
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// On the DOTR-900/910/920, a failed time set marks the link as not connected and fails the
		// connection.
		setSystemTime( 0 );
		// For other models a failed time set is ignored and the connection goes ahead.
		if( !this.timeSetOk  &&  dotr900Family ){
			setConnected( false );
			setConnectionState( ConnectionState.NONE );
			return connectOk;
		}

		// Base time for inventory reports: handleDataLine adds the reader's "t=" offsets to this
		// value.
		connectTime = new Date();

		// With autoHeartbeat false, DOTR900/910/920 start heartbeats every 1500 ms with a 6000 ms
		// timeout; the other models get no timer here.
		if( !autoHeartbeat  ) {
			if ((deviceModel == DotrModel.DOTR900) || (deviceModel == DotrModel.DOTR910) || (deviceModel == DotrModel.DOTR920)) {
				startHeartbeat(heartbeatPeriodMs, heartbeatIntervalMs);
			} else if ((deviceModel == DotrModel.DOTR900I) || (deviceModel == DotrModel.DOTR910I) || (deviceModel == DotrModel.DOTR920I)) {
			}
		}

		// 接続処理中に残ったコマンドを破棄
		if ((!dotr900Family) && (!dotr900iFamily) && (!commandQueue.isEmpty())) {
			// For models outside both families, commands still queued from setup (such as ones
			// whose reply never came) are dropped, so later acks are not paired with them.
			commandQueue.clear();
		}

		// The listener's onConnected runs on the caller's thread, not through eventHandler.
		connectOk = true;

		if (m_Listener != null) {
			m_Listener.onConnected();
		}

		return connectOk;
	}

	/**
	 * 切断処理をおこなう
	 */
	protected boolean disconnect() {
		// stop() reports false when there is no connection or a BLE command holds the slot. The
		// transport is then rebuilt if not connected, and disconnect reports true without sending
		// anything.
		if (!stop()) {
			initTransport();
			return true;
		}

		// Raised before the request. The Disconnect ack handlers set it again as they tear down
		// the link, and the method returns this field.
		disconnecting = true;

		// The heartbeat is stopped first so a timeout cannot fire while the reader is shutting
		// down.
		stopHeartbeat();

		// STOPPING makes a later "$pwr=0" or "$online=0" report onDisconnected (code 2) rather
		// than onLinkLost (code 6).
		setConnectionState( ConnectionState.STOPPING );
		if( bleMode ){
			// 実行中コマンドの完了を待つ
			int retryCount = 0;
			// Slot wait shared by the BLE senders. retryCount grows before each 300 ms sleep and
			// the loop breaks after the third, so a held slot costs about 900 ms before the call
			// gives up.
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return disconnecting;
			}

			setCurrentCommand( DotrCommand.Disconnect );
		} else {
			// handleAckLine pairs an ok line with the queue head, so the entry has to be queued
			// before the request goes out and in send order.
			commandQueue.enqueue(DotrCommand.Disconnect);
		}

		transport.sendDisconnect();

		// 切断完了待ち
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}

		if( disconnecting ){
			waitAfterDisconnect();
		}

		return disconnecting;
	}

	/**
	 * 切断後、一部の機種ではソケットクローズを待ち、BLEモードを解除する
	 */
	private void waitAfterDisconnect() {
		if( (deviceModel == DotrModel.DOTR2100)  ||
				(deviceModel == DotrModel.DOTR2200)  ||
				(deviceModel == DotrModel.DOTR3100)  ||
				(deviceModel == DotrModel.DOTR3200)  ||
				(deviceModel == DotrModel.DOTR900I)  ||
				(deviceModel == DotrModel.DOTR910I) ||
				(deviceModel == DotrModel.DOTR920I) ){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.getStackTrace();
			}
		}
		bleMode = false;
	}

	/**
	 * 現在の接続状態を返す
	 * @return 接続状態(true=接続中、false=切断状態)
	 */
	protected boolean isConnected() {
		return connected;
	}

	/**
	 * タグ検出処理を開始する
	 * @param connectOk 連続処理
	 * @param maskFlag マスクの有無
	 * @param maskPointer マスクFlagのポインタ
	 * @return 直前のタグ検出処理の成否(true=正常,false=異常)
	 */
	protected boolean inventoryTag(boolean connectOk, EnMaskFlag maskFlag, int maskPointer) {
		this.inventoryOk = false;

		// A running operation is stopped first; with no connection stop() fails, and so does this
		// call.
		if (!stop()) {
			return this.inventoryOk;
		}
		if (!isReady()) {
			return this.inventoryOk;
		}

		int connectInt = connectOk ? 1 : 0;
		int maskFlagInt = maskFlag.getCode();
		int maskPointerInt = maskPointer;

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return this.inventoryOk;
			}

			// The state is set before sending so that the first tag lines are routed as inventory
			// data.
			setConnectionState( ConnectionState.INVENTORY );
			setCurrentCommand( DotrCommand.InventoryTag );
		} else {
			setConnectionState( ConnectionState.INVENTORY );
			commandQueue.enqueue(DotrCommand.InventoryTag);
		}

		transport.inventoryTag(connectInt, maskFlagInt, maskPointerInt);

		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return this.inventoryOk;
	}

	/**
	 * タグ読取処理を開始する
	 * @param param タグアクセスに必要なパラメータ
	 * @param connectOk 連続処理
	 * @param maskFlag マスクの有無
	 * @param maskPointer マスクFlagのポインタ
	 * @return 直前のタグ読取処理の成否(true=正常,false=異常)
	 */
	protected boolean readTag(TagAccessParameter param, boolean connectOk, EnMaskFlag maskFlag, int maskPointer) {
		readOk = false;

		if (!stop()) {
			return readOk;
		}
		if (!isReady()) {
			return readOk;
		}

		boolean maskedFilter = (maskFlag == EnMaskFlag.SelectMask) || (maskFlag == EnMaskFlag.UnSelectMask);
		boolean notEqual = (maskFlag == EnMaskFlag.SelectMask);

		transport.setMaskFilter(connectOk, maskedFilter, maskPointer, notEqual);

		int lengthInt = param.getWordCount();
		int memBankInt = param.getMemoryBank().getCode();
		int startInt = param.getWordOffset();
		// The password is formatted as 0x plus eight lowercase hex digits; for example, 0x1234
		// becomes "0x00001234".
		String accessPasswordStr = String.format("0x%1$08x",param.getPassword());

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return readOk;
			}

			setConnectionState( ConnectionState.READ );
			setCurrentCommand( DotrCommand.ReadTag );
		} else {
			setConnectionState( ConnectionState.READ );
			commandQueue.enqueue(DotrCommand.ReadTag);
		}

		transport.readTag(lengthInt, memBankInt, startInt, accessPasswordStr);
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return readOk;
	}

	/**
	 * タグ書き込み処理を開始する
	 * @param param タグアクセスに必要なパラメータ
	 * @param data 書き込むデータ
	 * @param connectOk 連続モード
	 * @param maskFlag マスクの有無
	 * @param maskPointer マスクFlagのポインタ
	 * @return 直前のタグ書き込み処理の成否(true=開始,false=失敗)
	 */
	protected boolean writeTag(TagAccessParameter param, String data, boolean connectOk, EnMaskFlag maskFlag, int maskPointer) {
		writeOk = false;

		if (!stop()) {
			return writeOk;
		}
		if (!isReady()) {
			return writeOk;
		}

		boolean maskedFilter = (maskFlag == EnMaskFlag.SelectMask) || (maskFlag == EnMaskFlag.UnSelectMask);
		boolean notEqual = (maskFlag == EnMaskFlag.SelectMask);

		transport.setMaskFilter(connectOk, maskedFilter, maskPointer, notEqual);

		int lengthInt = param.getWordCount();
		int memBankInt = param.getMemoryBank().getCode();
		int startInt = param.getWordOffset();
		String accessPasswordStr = String.format("0x%1$08x",param.getPassword());
		String userDataStr = data;

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return writeOk;
			}

			setConnectionState( ConnectionState.WRITE );
			setCurrentCommand( DotrCommand.WriteTag );
		} else {
			setConnectionState( ConnectionState.WRITE );
			commandQueue.enqueue(DotrCommand.WriteTag);
		}

		transport.writeTag(lengthInt, memBankInt, startInt, accessPasswordStr, userDataStr);
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return writeOk;
	}

	/**
	 * タグメモリ用アクセスマスクを設定する
	 * @param memBank メモリの種類
	 * @param startWord 検索開始ワード
	 * @param wordLength 検索ワード数
	 * @param wordData 検索データ
	 * @return 直前のマスク設定処理の成否(true=正常,false=異常)
	 */
	protected boolean setTagAccessMask(EnMemoryBank memBank, int startWord, int wordLength, byte[] wordData) {
		accessMaskOk = false;
		if (!isReady()) {
			return accessMaskOk;
		}

		// 各バイトを2桁の16進文字列に変換
		StringBuilder builder = new StringBuilder();
		for( int i=0; i<wordData.length; i++ ){
			// Adding 0x200 keeps three hex digits for signed bytes, and dropping the first leaves
			// two: 10 gives 522 = "20a" → "0a", -1 gives 511 = "1ff" → "ff", and -128 gives 384 =
			// "180" → "80".
			builder.append( Integer.toHexString( wordData[i] + 0x200 ).substring(1) );
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return accessMaskOk;
			}

			setCurrentCommand( DotrCommand.SetTagAccessMask );
		} else {
			commandQueue.enqueue(DotrCommand.SetTagAccessMask);
		}

		transport.setTagAccessMask(0, wordLength, memBank.getCode(), startWord, builder.toString(), 0x04, 0);

		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return accessMaskOk;
	}

	/**
	 * タグ蓄積データをホストに送る処理を開始する
	 * @return 直前のタグ蓄積データ送信処理の成否(true=正常,false=異常)
	 */
	protected boolean uploadMemoryTag() {
		uploadOk = false;

		if (!stop()) {
			return uploadOk;
		}
		if (!isReady()) {
			return uploadOk;
		}
		// 100件ずつ最大10回要求する(DOTR-900系は1回のみ)
		for (int index = 0; index < 10; ++index) {
			// index > 0 is skipped for these six models, so they send a single request at offset
			// 0.
			if (((deviceModel == DotrModel.DOTR900 || deviceModel == DotrModel.DOTR910 ||
					deviceModel == DotrModel.DOTR920) ||
					((deviceModel == DotrModel.DOTR900I || deviceModel == DotrModel.DOTR910I ||
							deviceModel == DotrModel.DOTR920I)))
			&& 0 < index)
				continue;
			// Record offset for this page; for example, index 3 asks from record 300.
			int offset = 100 * index;
			if( bleMode ){
				int retryCount = 0;
				while( getCurrentCommand() != DotrCommand.NotSet ){
					retryCount++;
					try {
						Thread.sleep(retryDelayMs);
					} catch (InterruptedException e) {
						e.getStackTrace();
						continue;
					}
					if(retryCount >= 3 )
						break;
				}

				if( getCurrentCommand() != DotrCommand.NotSet ){
					return uploadOk;
				}

				// UPLOAD routes data lines of the form "…:EPC,c=count" to onUploadTagData until an
				// end line restores READY.
				setConnectionState( ConnectionState.UPLOAD );
				setCurrentCommand( DotrCommand.UploadMemoryTag );
			} else {
				setConnectionState( ConnectionState.UPLOAD );
				commandQueue.enqueue(DotrCommand.UploadMemoryTag);
			}
			Log.d("DOTR_Pro", "[PROGRESS] m026 uploadMemoryTag" + "count=" + index);
			transport.uploadMemoryTag(offset);
			synchronized (lock) {
				try {
					if( bleMode ) {
						lock.wait( commandWaitMs );
					} else {
						Log.d("DOTR_Pro", "[PROGRESS] m026 uploadMemoryTag --- wait 前 ---");
						lock.wait( shortWaitMs );
					}
					Log.d("DOTR_Pro", "[PROGRESS] m026 uploadMemoryTag --- wait 後 --- _uploadMemoryTag=" + uploadOk );
					if( uploadOk ) {
						continue;
					}
				} catch( InterruptedException e ) {
					e.printStackTrace();
				}
				break;
			}
		}

		Log.d("DOTR_Pro", "[  END]m026 uploadMemoryTag = " + uploadOk);
		return uploadOk;
	}

	/**
	 * タグ蓄積データを消去する処理を開始する
	 * @return 直前のタグ蓄積データの消去成否(true=正常,false=異常)
	 */
	protected boolean clearMemoryTag() {
		clearOk = false;

		if (!isReady()) {
			return clearOk;
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return clearOk;
			}

			setCurrentCommand( DotrCommand.ClearMemoryTag );
		} else {
			commandQueue.enqueue(DotrCommand.ClearMemoryTag);
		}

		transport.clearMemoryTag();
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return clearOk;
	}

	/**
	 * 実行中のタグアクセス処理をすべて終了させる
	 * @return 停止処理の成否(true=停止済み,false=未接続または停止できない)
	 */
	protected boolean stop() {
		if( ! isConnected() ){
			return false;
		}

		while( (getConnectionState() == ConnectionState.INVENTORY) ||
				(getConnectionState() == ConnectionState.READ) ||
				(getConnectionState() == ConnectionState.WRITE) ||
				(getConnectionState() == ConnectionState.UPLOAD) ||
				(getConnectionState() == ConnectionState.LOCK) ){

			if( linkLost ){
				break;
			}

			// Over BLE the Stop command occupies the slot, and a "$>" line or an "end=-1,…" line
			// frees it. A slot held past three retries makes stop() fail.
			if( bleMode ){
				int retryCount = 0;
				while( getCurrentCommand() != DotrCommand.NotSet ){
					retryCount++;
					try {
						Thread.sleep(retryDelayMs);
					} catch (InterruptedException e) {
						e.getStackTrace();
						continue;
					}
					if(retryCount >= 3 )
						break;
				}

				if( getCurrentCommand() != DotrCommand.NotSet ){
					return false;
				}

				setCurrentCommand( DotrCommand.Stop );
			}

			transport.sendStop();

			synchronized (lock) {
				try {
					if( bleMode ){
						lock.wait( stopPollMs );
					} else {
						lock.wait( stopPollMs );
					}
				} catch( InterruptedException e ) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	/** 読み込み済みタグのクリア処理を開始する */
	protected void clearSeenTags() {
		seenTags.clear();
	}

	/**
	 * ブザー音量を設定する
	 * @param volume ブザー音量
	 * @param save 設定を保存するか
	 * @return 直前の設定処理の成否(true=成功,false=失敗)
	 */
	protected boolean setBuzzerVolume(EnBuzzerVolume volume, boolean save) {
		buzzerOk = false;
		if (!isReady()) {
			return buzzerOk;
		}
		if (volume == null) {
			return buzzerOk;
		}

		int volumeValue = volume.getValue();
		int saveInt = save ? 1 : 0;

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return buzzerOk;
			}

			setCurrentCommand( DotrCommand.setBuzzerVolume );
		} else {
			commandQueue.enqueue(DotrCommand.setBuzzerVolume);
		}

		transport.setBuzzerVolume(volumeValue, saveInt);
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return buzzerOk;
	}

	/**
	 * 電源OFFタイミングを設定する
	 * @param delay 電源OFFになる時間(秒)
	 * @param save 設定を保存するか
	 * @return 直前の設定処理の成否(true=成功,false=失敗)
	 */
	protected boolean setPowerOffDelay(int delay, boolean save) {
		powerOffOk = false;

		if (!isReady()) {
			return powerOffOk;
		}

		if (delay < 0 || 7200 < delay) {
			return false;
		}

		int delayInt = delay;
		int saveInt = save ? 1 : 0;

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return powerOffOk;
			}

			setCurrentCommand( DotrCommand.setPowerOffDelay );
		} else {
			commandQueue.enqueue(DotrCommand.setPowerOffDelay);
		}

		transport.setPowerOffDelay(delayInt, saveInt);
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return powerOffOk;
	}

	/**
	 * 無線出力を設定する
	 * @param power 無線出力
	 * @return 直前の設定処理の成否(true=成功,false=失敗)
	 */
	protected boolean setRadioPower(int power) {
		radioPowerOk = false;

		if (!isReady()) {
			return radioPowerOk;
		}

		int maxRadio;
		{
			if ((deviceModel == DotrModel.DOTR900) || (deviceModel == DotrModel.DOTR910) || (deviceModel == DotrModel.DOTR920)) {
				// DOTR900/910/920 with firmware 1.4.9 or later use the cached maximum or query it;
				// older firmware caps at 10. isFirmwareAtLeast throws if firmwareVersion is not
				// three dot-separated parts.
				maxRadio = (isFirmwareAtLeast(version149)) ? ((maxRadioPower != -1) ? maxRadioPower : ((getMaxRadioPower() < 0) ? -1 : maxRadioPower)) : 10;
			} else {
				// getMaxRadioPower() writes maxRadioPower itself, so the field is read again after
				// the call; -1 means the query failed.
				maxRadio = (maxRadioPower != -1) ? maxRadioPower : ((getMaxRadioPower() < 0) ? -1 : maxRadioPower);
			}
		}
		if (maxRadio == -1) {
			return false;
		}

		// Clamp, then negate: with maxRadio 24, a request of 30 is sent as -24, and -5 is sent as
		// 0.
		if (power < 0) {
			power = 0;
		} else if (power > maxRadio) {
			power = maxRadio;
		}
		int powerInt = power * -1;

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return radioPowerOk;
			}

			setCurrentCommand( DotrCommand.setRadioPower );
		} else {
			commandQueue.enqueue(DotrCommand.setRadioPower);
		}

		transport.setRadioPower(powerInt);
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return radioPowerOk;
	}

	/**
	 * チャネルを設定する
	 * @param channel 周波数
	 * @return 直前の設定処理の成否(true=成功,false=失敗)
	 */
	protected boolean setRadioChannels(EnChannel... channel) {
		boolean isOk = true;
		channelOk = false;

		if (!isReady()) {
			return channelOk;
		}

		if (channel.length == 0) {
			return channelOk;
		}

		// DOTR900/910/920 reporting a maximum of 24 and firmware "1.4.13" get special handling.
		// The request is stored in defaultChannels for getRadioChannels() and then remapped before
		// sending.
		if ((((deviceModel == DotrModel.DOTR900) || (deviceModel == DotrModel.DOTR910) || (deviceModel == DotrModel.DOTR920))) && (maxRadioPower == 24) && ("1.4.13".equals(firmwareVersion))) {
			EnChannel[] selected;
			// ALL expands to the enum constants other than None and ALL. Otherwise None is
			// removed, and an empty remainder becomes {None}, which disables every channel in the
			// sweep below.
			if( Arrays.asList(channel).contains(EnChannel.ALL) ){
				ArrayList<EnChannel> channelList = new ArrayList<EnChannel>(Arrays.asList(EnChannel.values()));
				channelList.remove( EnChannel.None );
				channelList.remove( EnChannel.ALL );
				selected = channelList.toArray(new EnChannel[0]);
			} else {
				ArrayList<EnChannel> channelList = new ArrayList<EnChannel>(Arrays.asList(channel));
				channelList.remove( EnChannel.None );
				if( channelList.size() == 0){
					selected = new EnChannel[]{EnChannel.None};
				} else {
					selected = channelList.toArray(new EnChannel[0]);
				}
			}
			this.defaultChannels = selected;

			// 使用できないチャンネルを近いチャンネルに置き換え、重複を除く
			ArrayList<EnChannel> list = new ArrayList<EnChannel>();
			// Ch05 becomes Ch11 and Ch36–Ch38 become Ch35, keeping first-seen order without
			// duplicates. For example, {Ch05, Ch11, Ch37} is stored as given but sent as {Ch11,
			// Ch35}.
			for(EnChannel ch : selected){
				if( EnChannel.Ch05.equals(ch) ) {
					ch = EnChannel.Ch11;
				}
				if( EnChannel.Ch36.equals(ch) ){
					ch = EnChannel.Ch35;
				}
				if( EnChannel.Ch37.equals(ch) ) {
					ch = EnChannel.Ch35;
				}
				if( EnChannel.Ch38.equals(ch) ) {
					ch = EnChannel.Ch35;
				}
				if( !list.contains(ch) ){
					list.add(ch);
				}
			}
			channel = list.toArray(new EnChannel[0]);
		}

		// チャンネルごとに有効/無効を設定
		for (EnChannel ch : EnChannel.values()) {
			// Reset before each channel so that channelOk reflects this channel's ack alone.
			channelOk = false;

			if (ch == EnChannel.None) {
				continue;
			}
			if (ch == EnChannel.ALL) {
				continue;
			}

			int channelInt = ch.getCode();
			int saveInt = 0;
			// The flag is 1 when this channel or ALL is in the request; None entries are ignored.
			// With a request of {Ch11}, Ch11 goes out with 1 and the others with 0.
			for (EnChannel save : channel) {
				if( save == EnChannel.None ){
					continue;
				}
				if ((save == ch) || (save == EnChannel.ALL)) {
					saveInt = 1;
					break;
				}
			}

			if( bleMode ){
				int retryCount = 0;
				while( getCurrentCommand() != DotrCommand.NotSet ){
					retryCount++;
					try {
						Thread.sleep(retryDelayMs);
					} catch (InterruptedException e) {
						e.getStackTrace();
						continue;
					}
					if(retryCount >= 3 )
						break;
				}

				if( getCurrentCommand() != DotrCommand.NotSet ){
					channelOk = false;
					isOk = false;
					break;
				}

				setCurrentCommand( DotrCommand.setRadioChannel );
			} else {
				commandQueue.enqueue(DotrCommand.setRadioChannel);
			}

			transport.setRadioChannel(channelInt, saveInt);
			synchronized (lock) {
				try {
					if( bleMode ) {
						lock.wait( commandWaitMs );
					} else {
						lock.wait( shortWaitMs );
					}
				} catch( InterruptedException e ) {
					e.printStackTrace();
				}
			}
			isOk =  channelOk & isOk;
		}
		channelOk = isOk;

		return channelOk;
	}

	/**
	 * 950MHz帯のチャネルを設定する
	 * @param channel 周波数
	 * @return 直前の設定処理の成否(true=成功,false=失敗)
	 */
	protected boolean setRadioChannels950(EnChannel950... channel) {
		boolean isOk = true;
		channel950Ok = false;

		if (!isReady()) {
			return channel950Ok;
		}

		if( (deviceModel != DotrModel.DOTR900)  &&
				(deviceModel != DotrModel.DOTR910)  &&
				(deviceModel != DotrModel.DOTR920) ) {
			return channel950Ok;
		}

		if (channel.length == 0) {
			return channel950Ok;
		}

		// チャンネルごとに有効/無効を設定
		for (EnChannel950 ch : EnChannel950.values()) {
			channel950Ok = false;

			if (ch == EnChannel950.None) {
				continue;
			}
			if (ch == EnChannel950.ALL) {
				continue;
			}

			int channelInt = ch.getCode();
			int saveInt = 0;
			for (EnChannel950 save : channel) {
				if( save == EnChannel950.None ){
					continue;
				}
				if ((save == ch) || (save == EnChannel950.ALL)) {
					saveInt = 1;
					break;
				}
			}

			// The request is the same transport call setRadioChannels uses; the queue entry is
			// what tells handleAckLine which flag to set.
			commandQueue.enqueue(DotrCommand.setRadioChannel950);
			transport.setRadioChannel(channelInt, saveInt);
			synchronized (lock) {
				try {
					lock.wait( shortWaitMs );
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			isOk = channel950Ok & isOk;
		}
		channel950Ok = isOk;
		return channel950Ok;
	}

	/**
	 * デフォルトパラメータを設定する
	 * @return 直前のデフォルトパラメータ設定処理の成否(true=成功,false=失敗)
	 */
	protected boolean setDefaultParameter() {
		defaultParamOk = false;
		if (!isReady()) {
			return defaultParamOk;
		}
		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return defaultParamOk;
			}

			setCurrentCommand( DotrCommand.setDefaultParameter );
		} else {
			commandQueue.enqueue(DotrCommand.setDefaultParameter);
		}

		transport.setDefaultParameter();
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}

		// 心拍を再開する
		if( !autoHeartbeat  ) {
			if ((deviceModel == DotrModel.DOTR900) || (deviceModel == DotrModel.DOTR910) || (deviceModel == DotrModel.DOTR920)) {
				startHeartbeat(heartbeatPeriodMs, heartbeatIntervalMs);
			} else if ((deviceModel == DotrModel.DOTR900I) || (deviceModel == DotrModel.DOTR910I) || (deviceModel == DotrModel.DOTR920I)) {
			}
		}

		return defaultParamOk;
	}

	/**
	 * 通常レポート出力時のレポートモードを設定する
	 * @param phase 出力してよいマスク位相
	 * @param channel 出力してよいチャンネル
	 * @return 直前の設定処理の成否(true=成功,false=失敗)
	 */
	protected boolean setInventoryReportMode(boolean phase, boolean channel) {
		return setInventoryReportMode(phase,channel, false, false, false);
	}

	/**
	 * 通常レポート出力時のレポートモードを設定する
	 * @param rssi 出力してよいタグで検出したとき電波の強さ
	 * @param time 出力してよいタグが検出された時間
	 * @param pc 出力してよい PCの値
	 * @param temp 出力してよい 温度センサーの値
	 * @param ph 出力してよい 位相の値
	 * @return 直前の設定処理の成否(true=成功,false=失敗)
	 */
	protected boolean setInventoryReportMode(boolean rssi,
											 boolean time, boolean pc, boolean temp, boolean ph) {
		reportModeOk = false;

		if (!isReady()) {
			return reportModeOk;
		}

		int rssiInt = rssi ? 1 : 0;
		int timeInt = time ? 1 : 0;
		int pcInt = pc ? 1 : 0;
		int tempInt = temp ? 1 : 0;
		int phInt = ph ? 1 : 0;

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return reportModeOk;
			}

			setCurrentCommand( DotrCommand.setInventoryReportMode );
		} else {
			commandQueue.enqueue(DotrCommand.setInventoryReportMode);
		}

		// DOTR2100/2200/3100/3200 take all five flags; the other models receive rssi and time
		// alone.
		if ((deviceModel == DotrModel.DOTR2100) || (deviceModel == DotrModel.DOTR2200) || (deviceModel == DotrModel.DOTR3100) || (deviceModel == DotrModel.DOTR3200)) {
			transport.setInventoryReportMode(rssiInt, timeInt, pcInt, tempInt, phInt);
		} else {
			transport.setInventoryReportMode(rssiInt, timeInt);
		}

		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return reportModeOk;
	}

	/**
	 * デバイスの時刻を設定する
	 * @param ms 設定する時刻
	 * @return 直前の時刻設定処理の成否(true=成功,false=失敗)
	 */
	private boolean setSystemTime(int ms){
		timeSetOk = false;
		if (!isReady()) {
			return timeSetOk;
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return timeSetOk;
			}

			setCurrentCommand( DotrCommand.setSystemTime );
		} else {
			commandQueue.enqueue(DotrCommand.setSystemTime);
		}

		transport.setSystemTime(ms);
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return timeSetOk;
	}

	/**
	 * ファームウェアバージョンを問い合わせる
	 * @return ファームウェアバージョン
	 */
	protected String getFirmwareVersion() {
		firmwareVersion = "";
		if (!isReady()) {
			return firmwareVersion;
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return firmwareVersion;
			}

			setCurrentCommand( DotrCommand.GetFirmwareVersion );
		} else {
			commandQueue.enqueue(DotrCommand.GetFirmwareVersion);
		}

		transport.requestFirmwareVersion();
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return firmwareVersion;
	}

	/**
	 * ブザー音量を問い合わせる
	 * @return ブザー音量(EnBuzzerVolume.Unknownで未読込状態)
	 */
	protected EnBuzzerVolume getBuzzerVolume() {
		buzzerVolume = EnBuzzerVolume.Unknown;
		if (!isReady()) {
			return buzzerVolume;
		}
		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return buzzerVolume;
			}

			setCurrentCommand( DotrCommand.GetBuzzerVolume );
		} else {
			commandQueue.enqueue(DotrCommand.GetBuzzerVolume);
		}

		transport.requestBuzzerVolume();
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return buzzerVolume;
	}

	/**
	 * 電源OFFタイミングを問い合わせる
	 * @return 直前の電源OFFになる時間(秒)(-1で未読込状態)
	 */
	protected int getPowerOffDelay() {
		powerOffDelay = -1;
		if (!isReady()) {
			return powerOffDelay;
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return powerOffDelay;
			}

			setCurrentCommand( DotrCommand.GetPowerOffDelay );
		} else {
			commandQueue.enqueue(DotrCommand.GetPowerOffDelay);
		}

		transport.requestPowerOffDelay();
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return powerOffDelay;
	}

	/**
	 * 無線出力を問い合わせる
	 * @return 直前の無線出力(-1で未読込状態)
	 */
	protected int getRadioPower() {
		radioPower = -1;
		if (!isReady()) {
			return radioPower;
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return radioPower;
			}

			setCurrentCommand( DotrCommand.GetRadioPower );
		} else {
			commandQueue.enqueue(DotrCommand.GetRadioPower);
		}

		transport.requestRadioPower();
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return radioPower;
	}

	/**
	 * 無線最大出力を問い合わせる
	 * @return 直前の無線最大出力(-1未読込状態)
	 */
	protected int getMaxRadioPower() {
		maxRadioPower = -1;

		if (!isReady()) {
			return maxRadioPower;
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return maxRadioPower;
			}

			setCurrentCommand( DotrCommand.GetMaxRadioPower );
		} else {
			commandQueue.enqueue(DotrCommand.GetMaxRadioPower);
		}

		transport.requestMaxRadioPower();
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}

		if (maxRadioPower == 29) {
			maxRadioPower = 30;
		}

		return maxRadioPower;
	}

	/**
	 * チャネル設定を問い合わせる
	 * @return 直前のチャネル(EnChannel.Noneで未読込状態)
	 */
	protected EnChannel[] getRadioChannels() {
		radioChannels = new EnChannel[] { EnChannel.None };

		if (!isReady()) {
			return radioChannels;
		}

		if ((deviceModel == DotrModel.DOTR900) || (deviceModel == DotrModel.DOTR910) || (deviceModel == DotrModel.DOTR920)) {
			// 最大無線出力24dBm・ファームウェア1.4.13の場合は保持しているチャンネルを返す
			if ((maxRadioPower == 24) && ("1.4.13".equals(firmwareVersion))) {
				// This is the field itself rather than a copy, so a caller that changes the array
				// changes later results.
				return defaultChannels;
			}
		} else if ((deviceModel == DotrModel.DOTR900I) || (deviceModel == DotrModel.DOTR910I) || (deviceModel == DotrModel.DOTR920I)) {
		} else {
			if( "".equals( firmwareVersion )  ){
				getFirmwareVersion();
			}
			if( maxRadioPower <= 0 ){
				getMaxRadioPower();
			}
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return radioChannels;
			}

			setCurrentCommand( DotrCommand.GetRadioChannel );
		} else {
			commandQueue.enqueue(DotrCommand.GetRadioChannel);
		}

		// The reply lists channel codes after "ok". The parser keeps, in enum order, the EnChannel
		// values whose getCode() as decimal text matches one of the fields.
		transport.requestRadioChannels(0);
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return radioChannels;
	}

	/**
	 * 950MHz帯のチャネル設定を問い合わせる
	 * @return 直前のチャネル(EnChannel950.Noneで未読込状態)
	 */
	protected EnChannel950[] getRadioChannels950() {
		radioChannels950 = new EnChannel950[] { EnChannel950.None };

		if (!isReady()) {
			return radioChannels950;
		}

		commandQueue.enqueue(DotrCommand.GetRadioChannel950);
		transport.requestRadioChannels(0);
		synchronized (lock) {
			try {
				lock.wait( shortWaitMs );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return radioChannels950;
	}

	/**
	 * 電池残量を問い合わせる
	 * @return 直前の電池残量(-1未読込状態)
	 */
	protected int getBatteryLevel() {
		batteryLevel = -1;

		if( ! isReady() ){
			return batteryLevel;
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return batteryLevel;
			}

			setCurrentCommand( DotrCommand.GetBatteryLevel );
		} else {
			commandQueue.enqueue(DotrCommand.GetBatteryLevel);
		}

		transport.requestBatteryLevel(0);
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return batteryLevel;
	}

	/**
	 * セッションを設定する
	 * @param seasson タグのセッション値
	 * @return 直前のセッション設定処理の成否(true=成功,false=失敗)
	 */
	protected boolean setSession(EnSession seasson) {
		inventParamOk = false;

		if (!isReady()) {
			return inventParamOk;
		}

		// seasson must not be null, since getCode() is called on it directly.
		int sessionInt = seasson.getCode();
		if ((deviceModel == DotrModel.DOTR2100) || (deviceModel == DotrModel.DOTR2200) || (deviceModel == DotrModel.DOTR3100) || (deviceModel == DotrModel.DOTR3200)) {
			if (inventoryQ == -1) {
				getInventoryQ();
			}
			if (tagAccessFlag == EnTagAccessFlag.NotSet) {
				getTagAccessFlag();
			}
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return inventParamOk;
			}

			setCurrentCommand( DotrCommand.setInventParam );
		} else {
			commandQueue.enqueue(DotrCommand.setInventParam);
		}

		transport.setInventParam( sessionInt, inventoryQ, tagAccessFlag.getCode() );
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		if (inventParamOk) {
			session = seasson;
		}
		return inventParamOk;
	}

	/**
	 * セッションを問い合わせる
	 * @return 直前のセッション(EnSession.NotSetで未読込状態)
	 */
	protected EnSession getSession() {
		session = EnSession.NotSet;
		if (!isReady()) {
			return session;
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return session;
			}

			setCurrentCommand( DotrCommand.GetInventParam );
		} else {
			commandQueue.enqueue(DotrCommand.GetInventParam);
		}

		transport.requestInventParam();
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return session;
	}

	/**
	 * インベントリQを設定する
	 * @param value インベントリQ
	 * @return 直前のインベントリQ設定処理の成否(true=成功,false=失敗)
	 */
	protected boolean setInventoryQ(int value) {
		inventParamOk = false;

		if (value < 0) {
			return inventParamOk;
		}
		if (value > 15) {
			return inventParamOk;
		}

		if (!isReady()) {
			return inventParamOk;
		}

		if ((deviceModel == DotrModel.DOTR2100) || (deviceModel == DotrModel.DOTR2200) || (deviceModel == DotrModel.DOTR3100) || (deviceModel == DotrModel.DOTR3200)) {
			if (session == EnSession.NotSet) {
				getSession();
			}
			if (tagAccessFlag == EnTagAccessFlag.NotSet) {
				getTagAccessFlag();
			}
		}

		int sessionInt = session.getCode();
		// This local hides the inventoryQ field; the field is written after a successful ack.
		int inventoryQ = value;
		int accessFlagInt = tagAccessFlag.getCode();

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return inventParamOk;
			}

			setCurrentCommand( DotrCommand.setInventParam );
		} else {
			commandQueue.enqueue(DotrCommand.setInventParam);
		}

		transport.setInventParam(sessionInt, inventoryQ, accessFlagInt);
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		if (inventParamOk) {
			this.inventoryQ = value;
		}
		return inventParamOk;
	}

	/**
	 * インベントリQを問い合わせる
	 * @return 直前のインベントリQ(-1で未読込状態)
	 */
	protected int getInventoryQ() {
		// getSession(), getInventoryQ(), getTagAccessFlag() and queryInventParam() send the same
		// request, and the parser fills session, inventoryQ and tagAccessFlag together. The three
		// getters reset just the field they return.
		inventoryQ = -1;
		if (!isReady()) {
			return inventoryQ;
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return inventoryQ;
			}

			setCurrentCommand( DotrCommand.GetInventParam );
		} else {
			commandQueue.enqueue(DotrCommand.GetInventParam);
		}

		transport.requestInventParam();
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return inventoryQ;
	}

	/**
	 * セッション毎のInventoryFlagを設定する
	 * @param flag タグのアクセスフラグ
	 * @return 直前のタグアクセスフラグ設定処理の成否(true=成功,false=失敗)
	 */
	protected boolean setTagAccessFlag(EnTagAccessFlag flag) {
		inventParamOk = false;

		if (!isReady()) {
			return inventParamOk;
		}

		if ((deviceModel == DotrModel.DOTR2100) || (deviceModel == DotrModel.DOTR2200) || (deviceModel == DotrModel.DOTR3100) || (deviceModel == DotrModel.DOTR3200)) {
			if (session == EnSession.NotSet) {
				getSession();
			}
			if (inventoryQ == -1) {
				getInventoryQ();
			}
		}

		int sessionInt = session.getCode();
		int inventoryQ = this.inventoryQ;
		int accessFlagInt = flag.getCode();

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return inventParamOk;
			}

			setCurrentCommand( DotrCommand.setInventParam );
		} else {
			commandQueue.enqueue(DotrCommand.setInventParam);
		}

		transport.setInventParam(sessionInt, inventoryQ, accessFlagInt);
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		if (inventParamOk) {
			tagAccessFlag = flag;
		}
		return inventParamOk;
	}

	/**
	 * セッション毎のInventoryFlagを問い合わせる
	 * @return 直前の読み書きフラグ(EnTagAccessFlag.NotSetで未読込状態)
	 */
	protected EnTagAccessFlag getTagAccessFlag() {
		tagAccessFlag = EnTagAccessFlag.NotSet;
		if (!isReady()) {
			return tagAccessFlag;
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return tagAccessFlag;
			}

			setCurrentCommand( DotrCommand.GetInventParam );
		} else {
			commandQueue.enqueue(DotrCommand.GetInventParam);
		}

		transport.requestInventParam();
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return tagAccessFlag;
	}

	/**
	 * タグ送信周期の設定を行う
	 * @param value RF出力期間(msec)
	 * @return 直前の送信周期設定処理の成否(true=成功,false=失敗)
	 */
	protected boolean setTxCycle(int value) {
		txCycleOk = false;
		if (value < 40) {
			return txCycleOk;
		}
		if (value > 400) {
			return txCycleOk;
		}

		if (!isReady()) {
			return txCycleOk;
		}

		int offDelayInt = (value <= 150) ? (200 - value) : 50;

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return txCycleOk;
			}

			setCurrentCommand( DotrCommand.setTxCycle );
		} else {
			commandQueue.enqueue(DotrCommand.setTxCycle);
		}

		transport.setTxCycle(value, offDelayInt);
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return txCycleOk;
	}

	/**
	 * タグ送信周期を問い合わせる
	 * @return 直前の送信周期(-1で未読込状態)
	 */
	protected int getTxCycle() {
		txCycle = -1;
		if (!isReady()) {
			return txCycle;
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return txCycle;
			}

			setCurrentCommand( DotrCommand.GetTxCycle );
		} else {
			commandQueue.enqueue(DotrCommand.GetTxCycle);
		}

		transport.requestTxCycle();
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return txCycle;
	}

	/**
	 * インベントリに関連するパラメータを取得する
	 * @return 直前のインベントリ関連パラメータの取得処理の成否(true=成功,false=失敗)
	 */
	private boolean queryInventParam() {
		inventParamRead = false;

		if (!isReady()) {
			return inventParamRead;
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return inventParamRead;
			}

			setCurrentCommand( DotrCommand.GetInventParam );
		} else {
			commandQueue.enqueue(DotrCommand.GetInventParam);
		}

		transport.requestInventParam();

		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return inventParamRead;
	}

	/**
	 * 自動心拍送信を設定する(未接続時のみ)
	 * @return 設定できたか(true=成功,false=接続中のため失敗)
	 */
	protected boolean setAutoHeartbeat(boolean autoSend) {
		if (isConnected()) {
			return false;
		}

		this.autoHeartbeat = autoSend;
		return true;
	}

	/**
	 * ロック処理を開始する
	 * @param password 現在のアクセスパスワード
	 * @param connectOk 連続処理
	 * @param maskFlag マスクの有無
	 * @param maskPointer マスクFlagのポインタ
	 * @param field 保護するフィールド(可変長引数)
	 * @return 直前のロック処理の成否(true=正常,false=異常)
	 */
	protected boolean lockTagMemory(long password, boolean connectOk, EnMaskFlag maskFlag, int maskPointer,
									EnTagLockFlag... field) {
		lockOk = false;

		if( (deviceModel == DotrModel.DOTR900)  ||
				(deviceModel == DotrModel.DOTR910) ||
				(deviceModel == DotrModel.DOTR920) ){
			if (!isFirmwareAtLeast(version1415)) {
				throw new UnsupportedOperationException("このバージョンでは、このメソッドはサポートされません");
			}
		}

		if (password < 0) {
			return lockOk;
		}
		if (password > 4294967295L) {
			return lockOk;
		}
		if (!isReady()) {
			return lockOk;
		}
		if (field.length == 0) {
			return lockOk;
		}

		int lockMask = 0;
		int lockBit = 0;
		// Formatted as 0x plus eight hex digits, so 4294967295 becomes "0xffffffff".
		String accessPassword = String.format("0x%1$08x",password);

		int kindOfMemory = 0x200;// "USER_MEMORY",
		// Each area has one bit: USER 0x200, TID 0x80, EPC 0x20, access password 0x08, kill
		// password 0x02. Lock sets the bit in both masks; Unlock sets the mask bit and clears the
		// lock bit. {EPCLock, AccessPwdUnlock} gives lockMask 0x28 and lockBit 0x20.
		for (EnTagLockFlag tlf : field) {
			switch (tlf) {
				case USERUnlock:
					lockMask |= kindOfMemory;
					lockBit &= ~ kindOfMemory;
					break;
				case USERLock:
					lockMask |= kindOfMemory;
					lockBit |= kindOfMemory;
					break;
				case TIDUnlock:
					lockMask |= 0x80;
					lockBit &= ~0x80;
					break;
				case TIDLock:
					lockMask |= 0x80;
					lockBit |= 0x80;
					break;
				case EPCUnlock:
					lockMask |= 0x20;
					lockBit &= ~0x20;
					break;
				case EPCLock:
					lockMask |= 0x20;
					lockBit |= 0x20;
					break;
				case AccessPwdUnlock:
					lockMask |= 0x08;
					lockBit &= ~ 0x08;
					break;
				case AccessPwdLock:
					lockMask |= 0x08;
					lockBit |= 0x08;
					break;
				case KillPwdUnlock:
					lockMask |= 0x02;
					lockBit &= ~ 0x02;
					break;
				case KillPwdLock:
					lockMask |= 0x02;
					lockBit |= 0x02;
					break;
				default:
					break;
			}
		}
		// With no recognised flag there is nothing to send.
		if (lockMask == 0) {
			return lockOk;
		}

		boolean maskedFilter = (maskFlag == EnMaskFlag.SelectMask) || (maskFlag == EnMaskFlag.UnSelectMask);
		boolean notEqual = (maskFlag == EnMaskFlag.SelectMask);

		transport.setMaskFilter(connectOk, maskedFilter, maskPointer, notEqual);

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return lockOk;
			}

			setConnectionState( ConnectionState.LOCK );
			setCurrentCommand( DotrCommand.LockTagMemory );
		} else {
			setConnectionState( ConnectionState.LOCK );
			commandQueue.enqueue(DotrCommand.LockTagMemory);
		}

		transport.lockTagMemory(lockMask, lockBit, accessPassword);
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return lockOk;
	}

	/**
	 * スキャン処理を開始する
	 *
	 * @return 直前のスキャン処理の成否(true=正常,false=異常)
	 */
	protected boolean scanCode() {
		scanOk = false;

		if (!stop()) {
			return scanOk;
		}
		if (!isReady()) {
			return scanOk;
		}

		if( (deviceModel == DotrModel.DOTR900)  ||
				(deviceModel == DotrModel.DOTR910) ||
				(deviceModel == DotrModel.DOTR920) ||
				(deviceModel == DotrModel.DOTR900I)  ||
				(deviceModel == DotrModel.DOTR910I) ||
				(deviceModel == DotrModel.DOTR920I) ){
			return scanOk;
		}

		setConnectionState( ConnectionState.SCAN_CODE );
		commandQueue.enqueue(DotrCommand.ScanCode);

		transport.scanCode();
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return scanOk;
	}

	/**
	 * スキャン処理を停止する
	 * @return 停止処理の成否(true=停止済み,false=未接続または非対応機種)
	 */
	protected boolean stopScanCode() {
		if (!isConnected()) {
			return false;
		}

		if( (deviceModel == DotrModel.DOTR900)  ||
				(deviceModel == DotrModel.DOTR910) ||
				(deviceModel == DotrModel.DOTR920) ||
				(deviceModel == DotrModel.DOTR900I)  ||
				(deviceModel == DotrModel.DOTR910I) ||
				(deviceModel == DotrModel.DOTR920I) ){
			return false;
		}

		while (getConnectionState() == ConnectionState.SCAN_CODE) {
			if( linkLost ){
				break;
			}

			transport.stopScanCode();

			synchronized (lock) {
				try {
					lock.wait( stopPollMs );
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * リンクモードを設定する
	 * @param profile リンクモード
	 * @return 直前の設定処理の成否(true=成功,false=失敗)
	 */
	protected boolean setLinkProfile(int profile) {
		linkProfileOk = false;

		if( (profile < 1)  ||  (2 < profile) ){
			return linkProfileOk;
		}
		if (!isReady()) {
			return linkProfileOk;
		}

		if( (deviceModel == DotrModel.DOTR900)  ||
				(deviceModel == DotrModel.DOTR910) ||
				(deviceModel == DotrModel.DOTR920) ||
				(deviceModel == DotrModel.DOTR900I)  ||
				(deviceModel == DotrModel.DOTR910I) ||
				(deviceModel == DotrModel.DOTR920I) ){
			return linkProfileOk;
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return linkProfileOk;
			}

			setCurrentCommand( DotrCommand.setLinkProfile );
		} else {
			commandQueue.enqueue(DotrCommand.setLinkProfile);
		}

		transport.setLinkProfile(profile);
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return linkProfileOk;
	}

	/**
	 * リンクモード設定を問い合わせる
	 * @return 直前のリンクモード(-1で未読込状態)
	 */
	protected int getLinkProfile() {
		linkProfile = -1;

		if (!isReady()) {
			return linkProfile;
		}

		if( (deviceModel == DotrModel.DOTR900)  ||
				(deviceModel == DotrModel.DOTR910) ||
				(deviceModel == DotrModel.DOTR920) ||
				(deviceModel == DotrModel.DOTR900I)  ||
				(deviceModel == DotrModel.DOTR910I) ||
				(deviceModel == DotrModel.DOTR920I) ){
			return linkProfile;
		}

		if( bleMode ){
			int retryCount = 0;
			while( getCurrentCommand() != DotrCommand.NotSet ){
				retryCount++;
				try {
					Thread.sleep(retryDelayMs);
				} catch (InterruptedException e) {
					e.getStackTrace();
					continue;
				}
				if(retryCount >= 3 )
					break;
			}

			if( getCurrentCommand() != DotrCommand.NotSet ){
				return linkProfile;
			}

			setCurrentCommand( DotrCommand.GetLinkProfile );
		} else {
			commandQueue.enqueue(DotrCommand.GetLinkProfile);
		}

		transport.requestLinkProfile();
		synchronized (lock) {
			try {
				if( bleMode ) {
					lock.wait( commandWaitMs );
				} else {
					lock.wait( shortWaitMs );
				}
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
		}
		return linkProfile;
	}

	/**
	 * 現在状態がメソッド実行可能状態にあるか判定する
	 * @return 判定結果(true=実行可能,false=不可能)
	 */
	private boolean isReady() {
		if (!isConnected()) {
			return false;
		}
		return getConnectionState() == ConnectionState.READY;
	}

	/** SPP通信で受信した行を種類ごとに振り分ける */
	private synchronized void dispatchLine(String str) {
		if( (str == null)  ||  (str.length() <= 0) ) return;

		String line = str.toLowerCase();
		final String[] parts = line.split(",", -1);

		// A non-empty line from a DOTR900/910/920 refills the heartbeat countdown.
		if ((isConnected()) && (line.length() > 0) && ((deviceModel == DotrModel.DOTR900) || (deviceModel == DotrModel.DOTR910) || (deviceModel == DotrModel.DOTR920))) {
			// 心拍タイムアウト延長
			resetHeartbeatCountdown();
		}

		if (!isConnected()) {
			switch (getConnectionState()) {
				// Handshake: a line starting "$>" completes it and wakes connect(); any other line
				// posts code 3 to the handler.
				case DOTR_CONNECTING: // $マーク到着待ち
					if (0 == line.indexOf("$>")) {
						setConnectionState( ConnectionState.DOTR_CONNECT);
						synchronized (lock) {
							lock.notify();
						}
						transport.enterCommandMode();
					} else {
						eventHandler.sendEmptyMessage(3);
					}
					break;
				// After a heartbeat timeout, the next line closes the link, drops queued commands
				// and returns the state to NONE.
				case HEARTBEAT_TIMEOUT:
					setConnected( false );
					transport.closeLink();
					commandQueue.clear();
					setConnectionState( ConnectionState.NONE );
					break;
				default:
					break;
			}
			return;
		}

		//"^"
		if( line.contains( "^" ) ){
			// A reply starting with "^" counts only while a firmware query is queued; a "^" later
			// in the line consumes the queue head either way.
			if( 0 == line.indexOf( "^" ) ) {
				if (!commandQueue.isEmpty() && commandQueue.contains(DotrCommand.GetFirmwareVersion)) {
					handleWrongRequest(line);
				}
			} else {
				handleWrongRequest(line);
			}
			return;
		}

		if ((0 == line.indexOf("err_")) || (0 == line.indexOf("err="))) {
			// エラー情報
			handleErrorLine(line, parts);
			return;
		}

		//"$xxxx="
		if ( (0 == line.indexOf("$")) && (0 != line.indexOf("$btmac")) ) {
			handleSysLine(line, parts);
			return;
		}

		// The MAC reply consumes the queue head whatever it is. Its second field is decoded by
		// hexToBytes, which gives null if malformed, before the waiter is woken.
		if( 0 == line.indexOf("$btmac") ) {
			if( ! commandQueue.isEmpty() ){
				commandQueue.dequeue();
			}
			macBytes = hexToBytes( parts[1] );
			synchronized( lock ){
				lock.notify();
			}
			return;
		}

		//"end="
		if (0 == line.indexOf("end=")) {
			handleEndLine(line, parts);
			return;
		}

		// ok以外はデータ行
		if ((!line.startsWith("ok")) && (!line.startsWith(">ok"))) {
			handleDataLine(line, parts);
			return;
		}

		//"ok"
		if( 0 == line.indexOf("ok,e=") ) {
			handleDataLine(line, parts);
		}  else {
			// An ack with nothing queued is dropped.
			if (commandQueue.isEmpty()){
				return;
			}

			handleAckLine(line, parts);
		}
	}

	/**
	 * BLE通信で受信した行を種類ごとに振り分ける
	 * @param str 受信行
	 */
	private synchronized void dispatchBleLine(String str) {
		if (str == null){
			return;
		}
		if (str.length() <= 0) {
			if (getCurrentCommand() == DotrCommand.BLEStartHeartBeat) {
				setCurrentCommand(DotrCommand.NotSet);
			}
			return;
		}

		String line = str.toLowerCase();
		String[] parts = line.split(",", -1);

		// Non-empty lines from the DOTR900I family refill the heartbeat countdown.
		if ((isConnected()) && (line.length() > 0) && ((deviceModel == DotrModel.DOTR900I) || (deviceModel == DotrModel.DOTR910I) || (deviceModel == DotrModel.DOTR920I))) {
			// 心拍タイムアウト延長
			resetHeartbeatCountdown();
		}

		if (!isConnected()) {
			switch (getConnectionState()) {
				case DOTR_CONNECTING: // $マーク到着待ち
					// "$>" completes the handshake, frees a pending Connect or heartbeat start,
					// wakes connect() and enters command mode.
					if (0 == line.indexOf("$>")) {
						if(getConnectionState() == ConnectionState.DOTR_CONNECTING) {
							setConnectionState(ConnectionState.DOTR_CONNECT);
						}
						if (getCurrentCommand() == DotrCommand.Connect) {
							setCurrentCommand(DotrCommand.NotSet);
						} else if (getCurrentCommand() == DotrCommand.BLEStartHeartBeat) {
							setCurrentCommand(DotrCommand.NotSet);
						}
						synchronized (lock) {
							lock.notify();
						}
						transport.enterCommandMode();
						break;
					}
					// A line equal to ErrorCodes.CONNECT_RESPONSE (case ignored) also completes
					// the handshake, but without a notify or command mode; connect() sees
					// DOTR_CONNECT when its current wait ends.
					if( line.equalsIgnoreCase( new String( ErrorCodes.CONNECT_RESPONSE ) ) ) {
						if(getConnectionState() == ConnectionState.DOTR_CONNECTING) {
							setConnectionState(ConnectionState.DOTR_CONNECT);
						}
						if (getCurrentCommand() == DotrCommand.Connect) {
							setCurrentCommand(DotrCommand.NotSet);
						}
					}
					break;
				case STOPPING:
					break;
				// Heartbeat timeout recorded earlier: the next line closes the link, frees the
				// slot and returns the state to NONE.
				case HEARTBEAT_TIMEOUT:
					setConnected(false);
					transport.closeLink();
					setCurrentCommand(DotrCommand.NotSet);
					setConnectionState(ConnectionState.NONE);
					break;
				default:
					// In other disconnected states, a line frees a pending heartbeat check or
					// heartbeat start.
					if (getCurrentCommand() == DotrCommand.CheckHeartBeat) {
						setCurrentCommand(DotrCommand.NotSet);
						break;
					}
					if (getCurrentCommand() == DotrCommand.BLEStartHeartBeat) {
						setCurrentCommand(DotrCommand.NotSet);
						break;
					}
					if (getCurrentCommand() == DotrCommand.NotSet) {
					}
					break;
			}
			return;
		}

		//"^"
		if (line.contains("^")) {
			if (0 == line.indexOf("^")) {
				// A leading "^" counts as a reply to a firmware query alone; a "^" elsewhere goes
				// to handleCmdAck whatever is pending.
				if (getCurrentCommand() == DotrCommand.GetFirmwareVersion) {
					handleCmdAck(line);
				}
			} else {
				handleCmdAck(line);
			}

			// The slot is freed after a "^" reply whatever command was pending.
			setCurrentCommand(DotrCommand.NotSet);
			return;
		}

		if (0 == line.indexOf("err_") || 0 == line.indexOf("err=")) {
			// エラー情報
			handleErrorLine(line, parts);

			// Errors free the slot too, and the sender's result flag stays false.
			setCurrentCommand(DotrCommand.NotSet);
			return;
		}

		// A bare prompt answers a heartbeat check or a Stop request.
		if (line.equalsIgnoreCase("$>")) {
			if (getCurrentCommand() == DotrCommand.CheckHeartBeat) {
				setCurrentCommand(DotrCommand.NotSet);
			} else if (getCurrentCommand() == DotrCommand.Stop) {
				setCurrentCommand(DotrCommand.NotSet);
			}
			return;
		}

		// A time report such as "$time=12345" answers a heartbeat check or a heartbeat start.
		if (line.matches("^\\$time=[0-9]+$")) {
			if (getCurrentCommand() == DotrCommand.CheckHeartBeat) {
				setCurrentCommand(DotrCommand.NotSet);
			} else if (getCurrentCommand() == DotrCommand.BLEStartHeartBeat) {
				setCurrentCommand(DotrCommand.NotSet);
			}
			return;
		}

		// An exact "$pwr=0" is dropped here; longer lines starting with it still reach
		// handleSysLine.
		if (line.matches("^\\$pwr=0$")) {
			return;
		}

		//"$btmac="
		if (0 == line.indexOf("$btmac")) {
			if (getCurrentCommand() == DotrCommand.GetMacAddress) {
				setCurrentCommand(DotrCommand.NotSet);
			}

			// The second field is decoded to bytes; malformed hex leaves null in macBytes.
			macBytes = hexToBytes(parts[1]);
			synchronized (lock) {
				lock.notify();
			}
			return;
		}

		//"$"
		if (0 == line.indexOf("$")) {
			handleSysLine(line, parts);
			return;
		}

		//"end="
		if (0 == line.indexOf("end=")) {
			handleEndMessage(line, parts);
			return;
		}

		//"ok"
		if( line.startsWith("ok") ){
			// "ok,e=…" is tag data; other ok lines need a pending command or are dropped.
			if( line.matches( "^ok,e=.+" ) ) {
				handleDataLine(line, parts);
			} else {
				if( getCurrentCommand() == DotrCommand.NotSet ){
					return;
				}
				handleOkResponse(line, parts);
			}
			return;
		}

		//">ok"
		if( line.startsWith(">ok") ){
			if( 0 == line.indexOf(">ok,e=") ) {
				handleDataLine(line, parts);
			} else {
				if( getCurrentCommand() == DotrCommand.NotSet ){
					return;
				}
				// Only the first ">" is removed, so ">ok,3" is parsed as "ok,3".
				String _line = line.replaceFirst(">", "");
				String[] _parts = _line.split(",", -1);
				handleOkResponse(_line, _parts);
			}
			return;
		}

		// Remaining lines are data for the current state.
		handleDataLine(line, parts);
	}

	/** SPP通信で"^"を含む応答を受信したときの処理 */
	private synchronized void handleWrongRequest(String line) {
		Log.d("DOTR_Pro", "[START]processWrongRequest : " + line);
		DotrCommand command = commandQueue.dequeue();
		Log.d("DOTR_Pro", "processWrongRequest [^] deQueue:" + command.toString());
		switch (command) {
			case setRadioChannel:
				channelOk = true;
				break;
			case GetFirmwareVersion:
				firmwareVersion = "";
				break;
			default:
				break;
		}
		if (line.startsWith("br.upl")) {
			uploadOk = true;
		}
		synchronized (lock) {
			lock.notify();
		}
	}

	/** BLE通信で"^"を含む応答を受信したときの処理 */
	private synchronized void handleCmdAck(String line) {
		DotrCommand command = getCurrentCommand();
		switch (command) {
			case setRadioChannel:
				channelOk = true;
				setCurrentCommand(DotrCommand.NotSet);
				break;
			case GetFirmwareVersion:
				firmwareVersion = "";
				setCurrentCommand(DotrCommand.NotSet);
				break;
			default:
				break;
		}
		synchronized (lock) {
			lock.notify();
		}
	}

	/** エラー行を処理し、リスナにエラー内容を通知する */
	private synchronized void handleErrorLine(String line, String[] parts) {
		// A bare "err=" takes the refused command off the SPP queue and releases the waiter; its
		// success flag stays false.
		if (line.indexOf("err=") == 0) {
			if (!commandQueue.isEmpty()) {
				commandQueue.dequeue();
			}
			synchronized (lock) {
				lock.notify();
			}
			return;
		}
		// Tag error lines carry a decimal code, then "e=" with the EPC and four CRC characters;
		// "err_tag=3,e=3000aaaa1234" gives code 3, EPC "3000aaaa" and "…(Tag Error
		// Code:0x03),EPC:3000aaaa". The text goes to the callback of a running READ, WRITE or
		// LOCK. These lines neither dequeue nor notify, so the waiter is released by the ack or
		// its timeout.
		if (line.indexOf("err_tag=") == 0) {
			int code = Integer.parseInt(parts[0].replace("err_tag=", ""));
			if (parts.length < 2) {
				return;
			}
			String epcWithCrc = parts[1].replace("e=", "");
			if (epcWithCrc.length() < 4) {
				return;
			}
			String epc = epcWithCrc.substring(0, epcWithCrc.length() - 4);
			String message = "ERR:" + ErrorCodes.tagErrorMessage(code) + "(Tag Error Code:"
					+ String.format("0x%1$02X", Integer.valueOf(code)) + "),EPC:" + epc;
			switch (getConnectionState()) {
				case READ:
					if (m_Listener != null) {
						m_Listener.onReadTagData("", message);
					}
					break;
				case WRITE:
					if (m_Listener != null) {
						m_Listener.onWriteTagData(message);
					}
					break;
				case LOCK:
					if (m_Listener != null) {
						m_Listener.onTagMemoryLocked(message);
					}
					break;
				default:
					break;
			}
		} else if (line.indexOf("err_op=") == 0) {
			// Module errors use the same layout, with text from ErrorCodes.moduleErrorMessage for
			// the current model.
			int code = Integer.parseInt(parts[0].replace("err_op=", ""));
			if (parts.length < 2) {
				return;
			}
			String epcWithCrc = parts[1].replace("e=", "");
			if (epcWithCrc.length() < 4) {
				return;
			}
			String epc = epcWithCrc.substring(0, epcWithCrc.length() - 4);
			String message = "ERR:" + ErrorCodes.moduleErrorMessage(code, deviceModel) + "(Module Error Code:"
					+ String.format("0x%1$02X", Integer.valueOf(code)) + "),EPC:" + epc;
			switch (getConnectionState()) {
				case READ:
					if (m_Listener != null) {
						m_Listener.onReadTagData("", message);
					}
					break;
				case WRITE:
					if (m_Listener != null) {
						m_Listener.onWriteTagData(message);
					}
					break;
				case LOCK:
					if (m_Listener != null) {
						m_Listener.onTagMemoryLocked(message);
					}
					break;
				default:
					break;
			}
		} else if (line.indexOf("err_scn=") == 0) {
			// Scanner errors carry no EPC and reach onScanCode only in SCAN_CODE.
			if (parts.length < 1) {
				return;
			}
			int code = Integer.parseInt(parts[0].replace("err_scn=", ""));
			String message = "ERR:" + ErrorCodes.scannerErrorMessage(code) + "(Scanner Error Code:"
					+ String.format("0x%1$02X", Integer.valueOf(code)) + ")";
			switch (getConnectionState()) {
				case SCAN_CODE:
					if (m_Listener != null) {
						m_Listener.onScanCode(message);
					}
					break;
				default:
					break;
			}
		}
	}

	/** "$"で始まるシステム通知行を処理する */
	private synchronized void handleSysLine(String line, String[] parts) {
		// "$pwr=0" reports power-off for DOTR2100/2200/3100/3200: code 6 (link lost) from READY,
		// code 2 (disconnected) otherwise. Over BLE the pending command is dropped.
		if (line.indexOf("$pwr=0") == 0) {
			if ((deviceModel == DotrModel.DOTR2100) || (deviceModel == DotrModel.DOTR2200) || (deviceModel == DotrModel.DOTR3100) || (deviceModel == DotrModel.DOTR3200)) {
				switch (getConnectionState()) {
					case STOPPING:
						eventHandler.sendEmptyMessage(2);
						break;
					case READY:
						eventHandler.sendEmptyMessage(6);
						break;
					default:
						eventHandler.sendEmptyMessage(2);
						break;
				}
			}
			if (bleMode && getCurrentCommand() != DotrCommand.NotSet) {
				setCurrentCommand(DotrCommand.NotSet);
			}
		} else if (line.indexOf("$lowbat=1") != 0 && line.indexOf("$clear") != 0) {
			if (line.indexOf("$trigger=0") == 0) {
				eventHandler.sendEmptyMessage(5);
			} else if (line.indexOf("$trigger=1") == 0) {
				eventHandler.sendEmptyMessage(4);
			} else if (line.indexOf("$trigger=2") == 0) {
				eventHandler.sendEmptyMessage(8);
			} else if (line.indexOf("$trigger=3") == 0) {
				eventHandler.sendEmptyMessage(7);
			} else if (line.indexOf("$online=0") == 0) {
				stopHeartbeat();
				setConnected(false);
				transport.closeLink();
				if (bleMode) {
					setCurrentCommand(DotrCommand.NotSet);
				} else {
					commandQueue.clear();
				}
				switch (getConnectionState()) {
					case STOPPING:
						eventHandler.sendEmptyMessage(2);
						break;
					case READY:
						eventHandler.sendEmptyMessage(6);
						break;
					case BT_CHANGING:
						eventHandler.sendEmptyMessage(6);
						break;
					default:
						eventHandler.sendEmptyMessage(2);
						break;
				}
			} else if (line.indexOf("$>") == 0) {
			}
		}
	}

	/** SPP通信で"end="行を受信したときの処理 */
	private synchronized void handleEndLine(String line, String[] parts) {
		// SPP end lines. "end=-1,sc.start" returns the state to READY and wakes the waiter; other
		// end lines return it to READY without a notify.
		if (line.equalsIgnoreCase("end=-1,sc.start")) {
			setConnectionState(ConnectionState.READY);
			synchronized (lock) {
				lock.notify();
			}
			return;
		}
		if (line.indexOf("end=") == 0) {
			setConnectionState(ConnectionState.READY);
		}
	}

	/** BLE通信で"end="行を受信したときの処理 */
	private synchronized void handleEndMessage(String line, String[] parts) {
		// BLE end lines use single-digit codes matched per operation and return to READY only when
		// the state matches: "end=0,i" ends INVENTORY but leaves READ alone. "end=-1,…" lines fall
		// through to the catch-all, so "end=-1,r" sets READY in any state and frees a pending
		// Stop. "kill" and "lockperm" end lines leave the state; "end=-1,sc.stop" also wakes the
		// waiter.
		if (line.matches("^end=\\d,br.upl$")) {
			if (getConnectionState() == ConnectionState.UPLOAD) {
				setConnectionState(ConnectionState.READY);
			}
		} else if (line.matches("^end=\\d,br.clrlist$")) {
			setConnectionState(ConnectionState.READY);
		} else if (line.matches("^end=\\d,i$")) {
			if (getConnectionState() == ConnectionState.INVENTORY) {
				setConnectionState(ConnectionState.READY);
			}
		} else if (line.matches("^end=\\d,r$")) {
			if (getConnectionState() == ConnectionState.READ) {
				setConnectionState(ConnectionState.READY);
			}
		} else if (line.matches("^end=\\d,w$")) {
			if (getConnectionState() == ConnectionState.WRITE) {
				setConnectionState(ConnectionState.READY);
			}
		} else if (!line.matches("^end=\\d,kill$")) {
			if (line.matches("^end=\\d,lock$")) {
				if (getConnectionState() == ConnectionState.LOCK) {
					setConnectionState(ConnectionState.READY);
				}
			} else if (!line.matches("^end=\\d,lockperm$")) {
				if (line.matches("^end=-1,sc.stop$")) {
					setConnectionState(ConnectionState.READY);
					synchronized (lock) {
						lock.notify();
					}
				} else if (line.matches("^end=-1,.+$")) {
					setConnectionState(ConnectionState.READY);
					if (getCurrentCommand() == DotrCommand.Stop) {
						setCurrentCommand(DotrCommand.NotSet);
					}
				} else if (getConnectionState() != ConnectionState.READY) {
					setConnectionState(ConnectionState.READY);
				}
			}
		}
	}

	/** BLE通信で"ok"応答を受信したとき、実行中コマンドに応じて結果を格納する */
	private synchronized void handleOkResponse(String line, String[] parts) {
		// A bare "ok" completes a setter or action. Value replies are matched below by shape; a
		// command whose parser sits under a later shape is kept out of the shorter shapes before it.
		if (line.equalsIgnoreCase("ok")) {
			// The pending command decides which success flag an ok sets; Disconnect instead tears
			// the link down and posts code 2. A command without a case here leaves the slot and
			// the waiter untouched.
			DotrCommand command = getCurrentCommand();
			switch (command) {
				case setRadioChannel:
					channelOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case Disconnect:
					disconnecting = true;
					setConnected(false);
					initTransport();
					setCurrentCommand(DotrCommand.NotSet);
					setConnectionState(ConnectionState.NONE);
					synchronized (lock) {
						lock.notify();
					}
					eventHandler.sendEmptyMessage(2);
					break;
				case InventoryTag:
					inventoryOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case ReadTag:
					readOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case WriteTag:
					writeOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case setRadioPower:
					radioPowerOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case setTxCycle:
					txCycleOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case setDefaultParameter:
					defaultParamOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case SetTagAccessMask:
					accessMaskOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case UploadMemoryTag:
					uploadOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case ClearMemoryTag:
					clearOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case LockTagMemory:
					lockOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case setBuzzerVolume:
					buzzerOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case setPowerOffDelay:
					powerOffOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case setInventoryReportMode:
					reportModeOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case setSystemTime:
					timeSetOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case setInventParam:
					inventParamOk = true;
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				default:
					break;
			}
			return;
		}
		// Two numbers: power-off delay or transmit cycle. GetRadioChannel is excluded so a list
		// like "ok,5,11" falls through to the catch-all branch and is parsed as channels.
		if (line.matches("^ok,[0-9]+,[0-9]+$") && getCurrentCommand() != DotrCommand.GetRadioChannel) {
			switch (getCurrentCommand()) {
				case GetPowerOffDelay:
					if (parts.length >= 2) {
						try {
							powerOffDelay = Integer.valueOf(parts[1]);
						} catch (NumberFormatException e) {
							e.getStackTrace();
							powerOffDelay = -1;
						}
					} else {
						powerOffDelay = -1;
					}
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case GetTxCycle:
					if (parts.length >= 3) {
						try {
							txCycle = Integer.valueOf(parts[1]);
						} catch (NumberFormatException e) {
							e.getStackTrace();
							txCycle = -1;
						}
					}
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				default:
					break;
			}
		} else if (line.matches("^ok,\\d$") && getCurrentCommand() != DotrCommand.GetBatteryLevel
				&& getCurrentCommand() != DotrCommand.GetRadioChannel) {
			switch (getCurrentCommand()) {
				case GetPowerOffDelay:
					if (parts.length >= 2) {
						try {
							powerOffDelay = Integer.valueOf(parts[1]);
						} catch (NumberFormatException e) {
							e.getStackTrace();
							powerOffDelay = -1;
						}
					} else {
						powerOffDelay = -1;
					}
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case GetBuzzerVolume:
					if (parts.length >= 2) {
						try {
							switch (Integer.valueOf(parts[1])) {
								case 0:
									buzzerVolume = EnBuzzerVolume.Mute;
									break;
								case 1:
									buzzerVolume = EnBuzzerVolume.Low;
									break;
								case 2:
									buzzerVolume = EnBuzzerVolume.High;
									break;
								default:
									buzzerVolume = EnBuzzerVolume.Unknown;
									break;
							}
						} catch (NumberFormatException e) {
							e.getStackTrace();
							buzzerVolume = EnBuzzerVolume.Unknown;
						}
					} else {
						buzzerVolume = EnBuzzerVolume.Unknown;
					}
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case GetRadioPower:
					if (parts.length >= 2 && maxRadioPower != -1) {
						try {
							radioPower = maxRadioPower + Math.round(Float.valueOf(parts[1]).floatValue());
						} catch (Exception e) {
							e.getStackTrace();
							radioPower = -1;
						}
					} else {
						radioPower = -1;
					}
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				default:
					synchronized (lock) {
						lock.notify();
					}
					break;
			}
		} else if (line.matches("^ok,\\d,[0-9]+,\\d$")) {
			switch (getCurrentCommand()) {
				case GetInventParam:
					if (parts.length >= 4) {
						try {
							switch (Integer.valueOf(parts[1])) {
								case 0:
									session = EnSession.Session0;
									break;
								case 1:
									session = EnSession.Session1;
									break;
								case 2:
									session = EnSession.Session2;
									break;
								case 3:
									session = EnSession.Session3;
									break;
								default:
									session = EnSession.NotSet;
									break;
							}
							inventoryQ = Integer.valueOf(parts[2]);
							switch (Integer.valueOf(parts[3])) {
								case 0:
									tagAccessFlag = EnTagAccessFlag.FlagA;
									break;
								case 1:
									tagAccessFlag = EnTagAccessFlag.FlagB;
									break;
								case 2:
									tagAccessFlag = EnTagAccessFlag.FlagAandB;
									break;
								default:
									tagAccessFlag = EnTagAccessFlag.NotSet;
									break;
							}
							inventParamRead = true;
						} catch (NumberFormatException e) {
							e.getStackTrace();
							session = EnSession.NotSet;
							inventoryQ = -1;
							tagAccessFlag = EnTagAccessFlag.NotSet;
							inventParamRead = false;
						}
					} else {
						session = EnSession.NotSet;
						inventoryQ = -1;
						tagAccessFlag = EnTagAccessFlag.NotSet;
						inventParamRead = false;
					}
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				default:
					synchronized (lock) {
						lock.notify();
					}
					break;
			}
		} else if (line.matches("^ok,[0-9]+\\.[0-9]+$")) {
			if (getCurrentCommand() == DotrCommand.GetMaxRadioPower) {
				if (parts.length >= 2) {
					try {
						maxRadioPower = Math.round(Float.valueOf(parts[1]).floatValue());
					} catch (NumberFormatException e) {
						e.getStackTrace();
						maxRadioPower = -1;
					}
				} else {
					maxRadioPower = -1;
				}
				setCurrentCommand(DotrCommand.NotSet);
			} else {
				maxRadioPower = -1;
			}
			synchronized (lock) {
				lock.notify();
			}
		} else if (line.matches("^ok,ver=.+")) {
			if (getCurrentCommand() == DotrCommand.GetFirmwareVersion) {
				if (parts.length >= 2) {
					firmwareVersion = parts[1].replace("ver=", "");
				} else {
					firmwareVersion = "";
				}
				setCurrentCommand(DotrCommand.NotSet);
			} else {
				firmwareVersion = "";
			}
			synchronized (lock) {
				lock.notify();
			}
		} else if (line.matches("^ok,[0-9]+$") && getCurrentCommand() != DotrCommand.GetRadioChannel) {
			switch (getCurrentCommand()) {
				case GetPowerOffDelay:
					if (parts.length >= 2) {
						try {
							powerOffDelay = Integer.valueOf(parts[1]);
						} catch (NumberFormatException e) {
							e.getStackTrace();
							powerOffDelay = -1;
						}
					} else {
						powerOffDelay = -1;
					}
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				case GetBatteryLevel:
					if (parts.length >= 2) {
						try {
							batteryLevel = Integer.valueOf(parts[1]);
						} catch (NumberFormatException e) {
							e.getStackTrace();
							batteryLevel = -1;
						}
					} else {
						batteryLevel = -1;
					}
					setCurrentCommand(DotrCommand.NotSet);
					synchronized (lock) {
						lock.notify();
					}
					break;
				default:
					synchronized (lock) {
						lock.notify();
					}
					break;
			}
		} else if (line.matches("^ok,.+$")) {
			switch (getCurrentCommand()) {
				case GetRadioPower:
					if (parts.length >= 2 && maxRadioPower != -1) {
						try {
							radioPower = maxRadioPower + Math.round(Float.valueOf(parts[1]).floatValue());
						} catch (Exception e) {
							e.getStackTrace();
							radioPower = -1;
						}
					} else {
						radioPower = -1;
					}
					setCurrentCommand(DotrCommand.NotSet);
					break;
				case GetRadioChannel:
					if (parts.length >= 2) {
						ArrayList<EnChannel> list = new ArrayList<EnChannel>();
						// Channels are kept in enum order when their code as decimal text appears
						// among the fields after "ok".
						for (EnChannel channel : EnChannel.values()) {
							String code = String.valueOf(channel.getCode());
							for (int i = 1; i < parts.length; i++) {
								if (parts[i].equals(code)) {
									list.add(channel);
									break;
								}
							}
						}
						radioChannels = list.toArray(new EnChannel[0]);
					}
					setCurrentCommand(DotrCommand.NotSet);
					break;
				default:
					break;
			}
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	/** SPP通信で"ok"応答を受信したとき、キューの先頭コマンドに応じて結果を格納する */
	private synchronized void handleAckLine(String line, String[] parts) {
		// SPP acks are matched by position. The queue head is taken as the command this ok
		// answers, so a missing or extra ack shifts the pairing for the commands behind it.
		DotrCommand command = commandQueue.dequeue();
		if (line.indexOf("err") == 0) {
			synchronized (lock) {
				lock.notify();
			}
			return;
		}
		switch (command) {
			case setRadioChannel:
				channelOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case GetFirmwareVersion:
				if (parts.length >= 2) {
					firmwareVersion = parts[1].replace("ver=", "");
				}
				synchronized (lock) {
					lock.notify();
				}
				break;
			// Disconnect ack: the link is torn down (transport rebuilt, queue emptied, state
			// NONE), the disconnect() waiter is released, and the listener hears onDisconnected
			// through code 2.
			case Disconnect:
				disconnecting = true;
				setConnected(false);
				initTransport();
				commandQueue.clear();
				setConnectionState(ConnectionState.NONE);
				synchronized (lock) {
					lock.notify();
				}
				eventHandler.sendEmptyMessage(2);
				break;
			case InventoryTag:
				inventoryOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case ReadTag:
				readOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case WriteTag:
				writeOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case setRadioPower:
				radioPowerOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case setTxCycle:
				txCycleOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case setDefaultParameter:
				defaultParamOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case SetTagAccessMask:
				accessMaskOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case UploadMemoryTag:
				uploadOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case ClearMemoryTag:
				clearOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case LockTagMemory:
				lockOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case setBuzzerVolume:
				buzzerOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case setPowerOffDelay:
				powerOffOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case setInventoryReportMode:
				reportModeOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case setSystemTime:
				timeSetOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case setInventParam:
				inventParamOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			// The value replies below parse their fields in place; a reply without enough fields
			// leaves the field at the value the getter reset it to.
			case GetPowerOffDelay:
				if (parts.length >= 2) {
					powerOffDelay = Integer.valueOf(parts[1]);
				}
				synchronized (lock) {
					lock.notify();
				}
				break;
			case GetTxCycle:
				if (parts.length >= 3) {
					txCycle = Integer.valueOf(parts[1]);
				}
				synchronized (lock) {
					lock.notify();
				}
				break;
			case GetBuzzerVolume:
				if (parts.length >= 2) {
					try {
						switch (Integer.valueOf(parts[1])) {
							case 0:
								buzzerVolume = EnBuzzerVolume.Mute;
								break;
							case 1:
								buzzerVolume = EnBuzzerVolume.Low;
								break;
							case 2:
								buzzerVolume = EnBuzzerVolume.High;
								break;
							default:
								buzzerVolume = EnBuzzerVolume.Unknown;
								break;
						}
					} catch (NumberFormatException e) {
						e.getStackTrace();
					}
				}
				synchronized (lock) {
					lock.notify();
				}
				break;
			case GetRadioPower:
				// Radio power is the cached maximum plus the rounded reply, so maxRadioPower has
				// to be known.
				if (parts.length >= 2 && maxRadioPower != -1) {
					try {
						radioPower = maxRadioPower + Math.round(Float.valueOf(parts[1]).floatValue());
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
				synchronized (lock) {
					lock.notify();
				}
				break;
			// Same four-field layout as the BLE parser, but here a bad number clears
			// inventParamRead and leaves the other fields as parsed so far.
			case GetInventParam:
				if (parts.length >= 4) {
					try {
						switch (Integer.valueOf(parts[1])) {
							case 0:
								session = EnSession.Session0;
								break;
							case 1:
								session = EnSession.Session1;
								break;
							case 2:
								session = EnSession.Session2;
								break;
							case 3:
								session = EnSession.Session3;
								break;
							default:
								session = EnSession.NotSet;
								break;
						}
						inventoryQ = Integer.valueOf(parts[2]);
						switch (Integer.valueOf(parts[3])) {
							case 0:
								tagAccessFlag = EnTagAccessFlag.FlagA;
								break;
							case 1:
								tagAccessFlag = EnTagAccessFlag.FlagB;
								break;
							case 2:
								tagAccessFlag = EnTagAccessFlag.FlagAandB;
								break;
							default:
								tagAccessFlag = EnTagAccessFlag.NotSet;
								break;
						}
						inventParamRead = true;
					} catch (NumberFormatException e) {
						e.getStackTrace();
						inventParamRead = false;
					}
				}
				synchronized (lock) {
					lock.notify();
				}
				break;
			case GetBatteryLevel:
				if (parts.length >= 2) {
					try {
						batteryLevel = Integer.valueOf(parts[1]);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
				synchronized (lock) {
					lock.notify();
				}
				break;
			case GetRadioChannel:
				if (parts.length >= 2) {
					ArrayList<EnChannel> list = new ArrayList<EnChannel>();
					for (EnChannel channel : EnChannel.values()) {
						String code = String.valueOf(channel.getCode());
						for (int i = 1; i < parts.length; i++) {
							if (parts[i].equals(code)) {
								list.add(channel);
								break;
							}
						}
					}
					radioChannels = list.toArray(new EnChannel[0]);
				}
				synchronized (lock) {
					lock.notify();
				}
				break;
			// Connect and GetMacAddress acks wake nobody; on those paths the "$>" prompt and the
			// "$btmac" line notify the waiter.
			case Connect:
			case GetMacAddress:
				break;
			case Stop:
				synchronized (lock) {
					lock.notify();
				}
				break;
			case setRadioChannel950:
				channel950Ok = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case setLinkProfile:
				linkProfileOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case GetMaxRadioPower:
				if (parts.length >= 2) {
					try {
						maxRadioPower = Math.round(Float.valueOf(parts[1]).floatValue());
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
				synchronized (lock) {
					lock.notify();
				}
				break;
			// 950 MHz channel list, matched against EnChannel950 codes in the same way as the
			// EnChannel list.
			case GetRadioChannel950:
				if (parts.length >= 2) {
					ArrayList<EnChannel950> list = new ArrayList<EnChannel950>();
					for (EnChannel950 channel : EnChannel950.values()) {
						String code = String.valueOf(channel.getCode());
						for (int i = 1; i < parts.length; i++) {
							if (parts[i].equals(code)) {
								list.add(channel);
								break;
							}
						}
					}
					radioChannels950 = list.toArray(new EnChannel950[0]);
				}
				synchronized (lock) {
					lock.notify();
				}
				break;
			case GetLinkProfile:
				if (parts.length >= 2) {
					linkProfile = Integer.valueOf(parts[1]);
				}
				synchronized (lock) {
					lock.notify();
				}
				break;
			case ScanCode:
				scanOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			case StopScan:
				synchronized (lock) {
					lock.notify();
				}
				break;
			case ChangeName:
				nameChangeOk = true;
				synchronized (lock) {
					lock.notify();
				}
				break;
			default:
				synchronized (lock) {
					lock.notify();
				}
				break;
		}
	}

	/** タグデータ行を処理し、現在の状態に応じてリスナに通知する */
	private synchronized void handleDataLine(String line, String[] parts) {
		switch (getConnectionState()) {
			case READ:
				if (parts.length >= 2) {
					String epcWithCrc = parts[1].replace("e=", "");
					if (epcWithCrc.length() < 4) {
						return;
					}
					String epc = epcWithCrc.substring(0, epcWithCrc.length() - 4);
					if (getBusy()) {
						if (seenTags.contains(epc)) {
							return;
						}
						seenTags.enqueue(epc);
					}
					String data = parts[0];
					if (m_Listener != null) {
						m_Listener.onReadTagData(data, epc);
					}
				}
				break;
			case WRITE:
				if (parts.length >= 2) {
					String epcWithCrc = parts[1].replace("e=", "");
					if (epcWithCrc.length() < 4) {
						return;
					}
					String epc = epcWithCrc.substring(0, epcWithCrc.length() - 4);
					if (getBusy()) {
						if (seenTags.contains(epc)) {
							return;
						}
						seenTags.enqueue(epc);
					}
					if (m_Listener != null) {
						m_Listener.onWriteTagData(epc);
					}
				}
				break;
			case LOCK:
				if (parts.length >= 2) {
					String epcWithCrc = parts[1].replace("e=", "");
					if (epcWithCrc.length() < 4) {
						return;
					}
					String epc = epcWithCrc.substring(0, epcWithCrc.length() - 4);
					if (getBusy()) {
						if (seenTags.contains(epc)) {
							return;
						}
						seenTags.enqueue(epc);
					}
					if (m_Listener != null) {
						m_Listener.onTagMemoryLocked(epc);
					}
				}
				break;
			// The scanned code is the first field as received, already lowercased by the
			// dispatcher.
			case SCAN_CODE: {
				String code = parts[0];
				if (m_Listener != null) {
					m_Listener.onScanCode(code);
				}
				break;
			}
			case INVENTORY: {
				// Inventory lines start with the EPC plus CRC. Fields are renamed (s= to RSSI=, c=
				// to CH=, h= to TEMP=, p= to PH=), and t= becomes an absolute TIME= by adding
				// connectTime.
				String epcWithCrc = parts[0];
				if (epcWithCrc.length() < 4) {
					return;
				}
				String epc = epcWithCrc.substring(0, epcWithCrc.length() - 4);
				if (getBusy()) {
					if (seenTags.contains(epc)) {
						return;
					}
					seenTags.enqueue(epc);
				}
				String report = line.replace("s=", "RSSI=");
				if (parts.length >= 2) {
					for (int i = 0; i < parts.length; i++) {
						if (parts[i].startsWith("t=")) {
							// 接続時刻からの相対時刻を絶対時刻に変換
							report = report.replace(parts[i],
									"TIME=" + String.valueOf(connectTime.getTime()
									+ Long.valueOf(parts[i].replace("t=", "")).longValue()));
						}
						if (parts[i].startsWith("c=")) {
							report = report.replace("c=", "CH=");
						}
						if (parts[i].startsWith("h=")) {
							report = report.replace("h=", "TEMP=");
						}
						if (parts[i].startsWith("p=")) {
							report = report.replace("p=", "PH=");
						}
					}
				}
				// The CRC is cut by skipping epc.length() + 4 characters: with connectTime
				// 1000000, "3000aaaa1234,s=-60,t=1500" becomes "3000aaaa,RSSI=-60,TIME=1001500".
				String result = epc + report.substring(epc.length() + 4);
				if (m_Listener != null) {
					m_Listener.onInventoryEPC(result);
				}
				break;
			}
			// Upload lines have "prefix:EPC" first and "c=count" second. Five-field lines with
			// "type=1" carry the EPC without CRC; others have four CRC characters dropped.
			// "x:3000aaaa1234,c=5" reports "3000aaaa,COUNT=5".
			case UPLOAD:
				if (parts.length >= 2) {
					String[] fields = parts[0].split(":", -1);
					if (fields.length < 2) {
						return;
					}
					String epc;
					if (parts.length == 5 && parts[4].startsWith("type=1")) {
						Log.i("DOTR_Pro", "processAccessPacket DOTR-2000 CMD = " + line);
						epc = fields[1];
						if (epc.length() <= 0) {
							return;
						}
					} else {
						String epcWithCrc = fields[1];
						Log.d("DOTR_Pro", "processAccessPacket epc = " + epcWithCrc);
						if (epcWithCrc.length() < 4) {
							return;
						}
						epc = epcWithCrc.substring(0, epcWithCrc.length() - 4);
					}
					String count = parts[1].replace("c=", "COUNT=");
					String type = "";
					// Five-field lines append their type field as TYPE=….
					if (parts.length == 5) {
						type = parts[4].replace("type=", "TYPE=");
					}
					if (m_Listener != null) {
						if (type.equals("")) {
							m_Listener.onUploadTagData(epc + "," + count);
							break;
						}
						m_Listener.onUploadTagData(epc + "," + count + "," + type);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Clearing the flag also drops the device, so the same-address check in connect() runs only
	 * while connected.
	 */
	private void setConnected( boolean connected ){
		this.connected = connected;
		if( !connected ){
			this.device = null;
		}
	}

	/**
	 * 心拍を開始する
	 *
	 * @param timeout 切断判定とするタイムアウト時間
	 * @param interval 心拍確認の間隔時間
	 */
	private void startHeartbeat(final int timeout, final int interval) {
		if (_HeartbeatTimer != null) {
			stopHeartbeat();
		}

		heartbeatTimeout = timeout;
		if (transport != null) {
			transport.sendHeartbeat(timeout);
		}
		heartbeatCountdown = timeout;

		_HeartbeatTimer = Executors.newSingleThreadScheduledExecutor();
		_HeartbeatTimer.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// Ticks run on the Looper of the thread that built this object, the same thread as
				// eventHandler.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						heartbeatCountdown -= interval;

						if(heartbeatCountdown <= 0) {
							stopHeartbeat();
							setConnectionState( ConnectionState.HEARTBEAT_TIMEOUT );
							eventHandler.sendEmptyMessage(6);
							return;
						}
						if (transport != null) {
							transport.sendHeartbeat(timeout);
						}
					}
				});
			}
		}, interval, interval, TimeUnit.MILLISECONDS);
	}

	/**
	 * Called by the dispatchers on each non-empty line from the matching model family while
	 * connected.
	 */
	private void resetHeartbeatCountdown(){
		heartbeatCountdown = heartbeatTimeout;
	}

	/**
	 * 心拍を終了する
	 */
	private void stopHeartbeat() {
		if (_HeartbeatTimer != null) {
			_HeartbeatTimer.shutdown();
			_HeartbeatTimer = null;
		}
	}

	/**
	 * ファームウェアバージョンが指定バージョン以上か判定する
	 * @param version 比較するバージョン(x.y.z形式)
	 * @return 判定結果(true=指定バージョン以上,false=未満)
	 */
	private boolean isFirmwareAtLeast(String version) {
		boolean queryResult = false;

		// firmwareVersion needs at least three dot-separated parts. With fewer (including the
		// empty "not read" value), indexing firmwareParts[1] or firmwareParts[2] throws
		// ArrayIndexOutOfBoundsException.
		String[] firmwareParts = firmwareVersion.split("\\.", -1);
		String[] versionParts = version.split("\\.", -1);

		if (versionParts.length != 3) {
			throw new IllegalArgumentException("パラメータの形式が正しくありません");
		}

		// 各要素を5桁に0埋めして文字列比較する
		String firmwareKey = String.format("%5s", firmwareParts[0]).replace(' ', '0');
		String firmwareMinor = String.format("%5s", firmwareParts[1]).replace(' ', '0');
		String firmwarePatch = String.format("%5s", firmwareParts[2]).replace(' ', '0');

		firmwareKey += firmwareMinor;
		firmwareKey += firmwarePatch;

		String versionKey = String.format("%5s", versionParts[0]).replace(' ', '0');
		String versionMinor = String.format("%5s", versionParts[1]).replace(' ', '0');
		String versionPatch = String.format("%5s", versionParts[2]).replace(' ', '0');

		versionKey += versionMinor;
		versionKey += versionPatch;

		queryResult = firmwareKey.compareTo( versionKey) >= 0;

		return queryResult;
	}

	/**
	 * Decodes two hex digits per byte: "0aff" gives {0x0a, (byte)0xff}, and "" gives an empty
	 * array. Odd length, non-hex text or null input raises an exception inside the try, and the
	 * result is null.
	 */
	private byte[] hexToBytes(String hexString) {
		ByteArrayOutputStream baos = null;
		byte[] bytes = null;
		try {
			baos = new ByteArrayOutputStream();
			// 2桁ずつ変換
			for (int i = 0; i < hexString.length(); i += 2) {
				String high = hexString.substring(i, i + 1);
				String low = hexString.substring(i + 1, i + 2);
				baos.write((byte) (Integer.parseInt(high, 16) * 16 + Integer.parseInt(low, 16)));
			}
			bytes = baos.toByteArray();
		} catch (Exception e) {
			// 異常時はnullを返す
			bytes = null;
		}
		return bytes;
	}

}
