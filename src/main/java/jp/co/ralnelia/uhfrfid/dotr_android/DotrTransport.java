package jp.co.ralnelia.uhfrfid.dotr_android;

import android.content.Context;

import java.util.UUID;

/**
 * コマンドを組み立て、機種に応じてSPP(RfcommConnection)またはBLE(BleConnection)で送るクラスです。
 */
class DotrTransport {
	/** SPPのサービスUUID */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** BLEで1回に送れるバイト数 */
	private static final int BLE_PACKET_SIZE = 20;

	/** SPP接続 */
	private final RfcommConnection rfcomm = new RfcommConnection();
	/** BLE接続 */
	private final BleConnection ble = new BleConnection();
	/** trueのときBLEで送受信する */
	private volatile boolean bleMode = false;
	/** リーダライタがプロンプトを返し、コマンドを受け付ける状態か */
	private volatile boolean commandMode = false;
	/** 次の読取・書込・ロックに付けるマスク指定(連続,マスク有無,ポインタ,一致) */
	private int[] maskFilter = new int[] { 0, 0, 0, 0 };

	/**
	 * SPP通信のリスナを設定する
	 * @param listener リスナ
	 */
	void setDataListener(BluetoothDataListener listener) {
		rfcomm.setListener(listener);
	}

	/**
	 * BLE通信のリスナを設定する
	 * @param listener リスナ
	 */
	void setStateListener(BluetoothStateListener listener) {
		ble.setListener(listener);
	}

	/**
	 * 機種に応じた方式でデバイスへ接続する(DOTR-900Ji系はBLE、その他はSPP)
	 * @param address DOTRアドレス
	 * @param model モデル
	 * @param context BLE接続に使うコンテキスト
	 */
	void connect(String address, DotrModel model, Context context) {
		// Only DOTR900I, DOTR910I and DOTR920I use BLE; Unknown and every other model go over SPP.
		// The flag keeps its value until the next connect, so every later send follows the last
		// connect's choice.
		bleMode = (model == DotrModel.DOTR900I) || (model == DotrModel.DOTR910I) || (model == DotrModel.DOTR920I);
		if (bleMode) {
			ble.connect(address, model, context);
		} else {
			rfcomm.connect(address, model, SPP_UUID);
		}
	}

	/**
	 * 使用中の接続の受信バッファを取得する
	 * @return 受信バッファ
	 */
	LineBuffer getLineBuffer() {
		// Picks the buffer by the current bleMode; the other link's buffer is left as it is.
		return bleMode ? ble.getBuffer() : rfcomm.getBuffer();
	}

	/** 使用中の回線を閉じる */
	void closeLink() {
		// Cleared before closing so that sendConnectRequest sends the request again on the next
		// link.
		commandMode = false;
		if (bleMode) {
			ble.disconnect();
		} else {
			rfcomm.disconnect();
		}
	}

	/** 両方の回線を閉じ、受信バッファを空にする */
	void close() {
		// Unlike closeLink, closes both links whatever bleMode is and empties both buffers, so no
		// line received before the close is read after a reconnect.
		commandMode = false;
		rfcomm.disconnect();
		ble.disconnect();
		rfcomm.clearBuffer();
		ble.clearBuffer();
	}

	/** プロンプトを受信した(コマンド受付状態になった) */
	void enterCommandMode() {
		commandMode = true;
	}

	/** 接続要求への応答が不正だったため、受信済みのデータを捨てる */
	void onConnectResponseError() {
		// Clears only the buffer of the link that bleMode selects.
		getLineBuffer().clear();
	}

	/** 接続要求(CRの連続)を送る。コマンド受付状態では送らない */
	void sendConnectRequest() {
		// After enterCommandMode the reader is already at its prompt, so the request is skipped;
		// closeLink or close turn it back on.
		if (!commandMode) {
			send(ErrorCodes.crRun8);
		}
	}

	void sendDisconnect() {
		send(ErrorCodes.buildCommand("disc"));
	}

	void sendStop() {
		send(ErrorCodes.buildCommand("stop"));
	}

	void sendHeartbeat(int timeout) {
		send(ErrorCodes.buildCommandWithArgs("hb", new int[] { timeout }));
	}

	void setSystemTime(int ms) {
		send(ErrorCodes.buildCommandWithArgs("time", new int[] { ms }));
	}

	void requestFirmwareVersion() {
		send(ErrorCodes.buildCommand("ver"));
	}

	void setBuzzerVolume(int volume, int save) {
		send(ErrorCodes.buildCommandWithArgs("buz", new int[] { volume, save }));
	}

	void requestBuzzerVolume() {
		send(ErrorCodes.buildCommand("buz"));
	}

	void setPowerOffDelay(int delay, int save) {
		send(ErrorCodes.buildCommandWithArgs("off", new int[] { delay, save }));
	}

	void requestPowerOffDelay() {
		send(ErrorCodes.buildCommand("off"));
	}

	void setRadioPower(int power) {
		send(ErrorCodes.buildCommandWithArgs("pow", new int[] { power }));
	}

	void requestRadioPower() {
		send(ErrorCodes.buildCommand("pow"));
	}

	void requestMaxRadioPower() {
		send(ErrorCodes.buildCommand("pow.max"));
	}

	void setRadioChannel(int channel, int enable) {
		send(ErrorCodes.buildCommandWithArgs("ch", new int[] { channel, enable }));
	}

	void requestRadioChannels(int band) {
		send(ErrorCodes.buildCommandWithArgs("ch.lst", new int[] { band }));
	}

	void setDefaultParameter() {
		send(ErrorCodes.buildCommand("def"));
	}

	void setInventoryReportMode(int rssi, int time) {
		send(ErrorCodes.buildCommandWithArgs("rpt", new int[] { rssi, time }));
	}

	/**
	 * Five-field form of rpt; the overload above sends only rssi and time.
	 */
	void setInventoryReportMode(int rssi, int time, int pc, int temp, int phase) {
		send(ErrorCodes.buildCommandWithArgs("rpt", new int[] { rssi, time, pc, temp, phase }));
	}

	void requestBatteryLevel(int kind) {
		send(ErrorCodes.buildCommandWithArgs("bat", new int[] { kind }));
	}

	/** 未読込(-1)の値は空欄で送り、リーダライタの値を変えない */
	void setInventParam(int session, int q, int flag) {
		send(ErrorCodes.buildCommandWithArgs("ip", new int[] { session, q, flag }));
	}

	void requestInventParam() {
		send(ErrorCodes.buildCommand("ip"));
	}

	void setTxCycle(int on, int off) {
		send(ErrorCodes.buildCommandWithArgs("tx", new int[] { on, off }));
	}

	void requestTxCycle() {
		send(ErrorCodes.buildCommand("tx"));
	}

	void setLinkProfile(int profile) {
		send(ErrorCodes.buildCommandWithArgs("lp", new int[] { profile }));
	}

	void requestLinkProfile() {
		send(ErrorCodes.buildCommand("lp"));
	}

	void setTagAccessMask(int slot, int wordLength, int memBank, int startWord, String data, int target, int action) {
		send(ErrorCodes.buildCommandWithString("msk", new int[] { slot, wordLength, memBank, startWord }, data,
				new int[] { target, action }));
	}

	void inventoryTag(int continuous, int maskFlag, int maskPointer) {
		send(ErrorCodes.buildCommandWithArgs("i", new int[] { continuous, maskFlag, maskPointer }));
	}

	/**
	 * 次の読取・書込・ロックコマンドに付けるマスク指定を保持する
	 * @param continuous 連続処理
	 * @param masked マスクを使うか
	 * @param maskPointer マスクのポインタ
	 * @param matching trueのときマスクに一致するタグ、falseのとき一致しないタグ
	 */
	void setMaskFilter(boolean continuous, boolean masked, int maskPointer, boolean matching) {
		// Booleans become 1 or 0 in the order continuous, masked, pointer, matching; for example
		// (false, true, 0, true) gives {0, 1, 0, 1}, which readTag appends as ,0,1,0,1. A new
		// array is made on each call.
		maskFilter = new int[] { continuous ? 1 : 0, masked ? 1 : 0, maskPointer, matching ? 1 : 0 };
	}

	void readTag(int length, int memBank, int start, String password) {
		// Length is the first parameter but goes last after bank and start: readTag(2, 3, 0, pw)
		// sends r,3,0,2,pw followed by the four mask fields.
		send(ErrorCodes.buildCommandWithString("r", new int[] { memBank, start, length }, password, maskFilter));
	}

	void writeTag(int length, int memBank, int start, String password, String data) {
		// Same order as readTag, with the data placed right after the password and before the mask
		// fields.
		send(ErrorCodes.buildCommandWithStrings("w", new int[] { memBank, start, length }, new String[] { password, data },
				maskFilter));
	}

	void lockTagMemory(int lockMask, int lockBit, String password) {
		send(ErrorCodes.buildCommandWithString("lock", new int[] { lockMask, lockBit }, password, maskFilter));
	}

	void uploadMemoryTag(int offset) {
		// An offset of 0 builds a bare br.upl, while 100 builds br.upl,100,100, as the builder
		// test shows.
		send(ErrorCodes.buildCommandWithCount("br.upl", offset));
	}

	void clearMemoryTag() {
		send(ErrorCodes.buildCommand("br.clrlist"));
	}

	void scanCode() {
		send(ErrorCodes.buildCommand("sc.start"));
	}

	void stopScanCode() {
		send(ErrorCodes.buildCommand("sc.stop"));
	}

	/**
	 * 使用中の接続で送信する。BLEで20バイトを超えるときは分割書き込みを使う
	 * @param command 送信データ
	 */
	private void send(byte[] command) {
		// Exactly 20 bytes still goes by a plain BLE write and 21 bytes by writeReliable; over SPP
		// every length is written in one call.
		if (!bleMode) {
			rfcomm.write(command);
		} else if (command.length > BLE_PACKET_SIZE) {
			ble.writeReliable(command);
		} else {
			ble.write(command);
		}
	}
}
