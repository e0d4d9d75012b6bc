/*
 * Inventory sessions 0 to 3; NotSet is -1, sent as an empty field so the reader's value stays.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * インベントリのセッションです。
 */
public enum EnSession {
	/** 未読込(送るとリーダライタの値を変えない) */
	NotSet(-1),
	Session0(0),
	Session1(1),
	Session2(2),
	Session3(3);

	private final int code;

	EnSession(int code) {
		this.code = code;
	}

	/**
	 * リーダライタに送るコードを取得する
	 * @return コード
	 */
	public int getCode() {
		return code;
	}
}
