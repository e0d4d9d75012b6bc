package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * リーダライタからのイベントを受け取るリスナです。接続完了以外はメインスレッド以外からも呼ばれます。
 */
public interface OnDotrEventListener {
	/** 接続完了時 */
	void onConnected();

	/** 切断時 */
	void onDisconnected();

	/** 回線断時 */
	void onLinkLost();

	/**
	 * トリガ状態の変化時
	 * @param trigger true=押下, false=解放
	 */
	void onTriggerChaned(boolean trigger);

	/**
	 * スキャントリガ状態の変化時
	 * @param trigger true=押下, false=解放
	 */
	void onScanTriggerChanged(boolean trigger);

	/**
	 * タグ検出時
	 * @param data "EPC,RSSI=..,TIME=.."(レポートモードで指定した項目)
	 */
	void onInventoryEPC(String data);

	/**
	 * タグ読取時
	 * @param data 読み取ったデータ(エラー時は空)
	 * @param epc タグのEPC(エラー時は"ERR:..."のメッセージ)
	 */
	void onReadTagData(String data, String epc);

	/**
	 * タグ書き込み時
	 * @param epc タグのEPC(エラー時は"ERR:..."のメッセージ)
	 */
	void onWriteTagData(String epc);

	/**
	 * タグロック時
	 * @param epc タグのEPC(エラー時は"ERR:..."のメッセージ)
	 */
	void onTagMemoryLocked(String epc);

	/**
	 * タグ蓄積データ受信時
	 * @param data "EPC,COUNT=n"
	 */
	void onUploadTagData(String data);

	/**
	 * バーコード読取時
	 * @param code 読み取ったコード(エラー時は"ERR:..."のメッセージ)
	 */
	void onScanCode(String code);
}
