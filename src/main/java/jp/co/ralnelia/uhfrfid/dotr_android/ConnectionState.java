/*
 * States of the link, the reader connection and each running tag job.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * 接続処理とタグアクセス処理の状態です。
 */
enum ConnectionState {
	NONE,
	BT_CONNECTING,
	BT_CONNECT,
	BT_CHANGING,
	DOTR_CONNECTING,
	DOTR_CONNECT,
	READY,
	INVENTORY,
	READ,
	WRITE,
	UPLOAD,
	LOCK,
	SCAN_CODE,
	STOPPING,
	HEARTBEAT_TIMEOUT
}
