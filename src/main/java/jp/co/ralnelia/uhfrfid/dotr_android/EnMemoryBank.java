/*
 * Gen2 memory banks with codes 0 to 3, so a USER read goes out as r,3,...
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * タグのメモリバンク(Gen2)です。
 */
public enum EnMemoryBank {
	/** パスワード領域 */
	Reserved(0),
	EPC(1),
	TID(2),
	USER(3);

	private final int code;

	EnMemoryBank(int code) {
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
