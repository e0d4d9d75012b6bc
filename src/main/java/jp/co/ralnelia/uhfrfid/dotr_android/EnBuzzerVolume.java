package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * ブザー音量です。
 */
public enum EnBuzzerVolume {
	/** 未読込 */
	Unknown(-1),
	/** 消音 */
	Mute(0),
	/** 小 */
	Low(1),
	/** 大 */
	High(2);

	/**
	 * Mute is 0, so test for Unknown rather than zero to spot an unread volume.
	 */
	private final int value;

	EnBuzzerVolume(int value) {
		this.value = value;
	}

	/**
	 * リーダライタに送る値を取得する
	 * @return 音量値
	 */
	public int getValue() {
		return value;
	}
}
