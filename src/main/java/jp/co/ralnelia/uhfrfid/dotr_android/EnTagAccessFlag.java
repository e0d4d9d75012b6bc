/*
 * Inventory flag A, B or both, codes 0 to 2; NotSet (-1) goes out empty and changes nothing.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * セッション毎のInventoryFlagです。
 */
public enum EnTagAccessFlag {
	/** 未読込(送るとリーダライタの値を変えない) */
	NotSet(-1),
	FlagA(0),
	FlagB(1),
	FlagAandB(2);

	private final int code;

	EnTagAccessFlag(int code) {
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
