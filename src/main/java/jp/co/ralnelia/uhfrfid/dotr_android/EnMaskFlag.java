package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * タグアクセスマスクの使い方です。
 */
public enum EnMaskFlag {
	/** マスクなし */
	None(0),
	/** マスクに一致するタグだけ */
	SelectMask(1),
	/** マスクに一致しないタグだけ */
	UnSelectMask(2);

	/**
	 * Codes run from 0 to 2, and None is 0, so a zero flag means no mask.
	 */
	private final int code;

	EnMaskFlag(int code) {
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
