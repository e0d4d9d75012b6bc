/*
 * 920 MHz-band channels sent by number; None (-1) marks an unread value and ALL (0) every channel,
 * which the tests read back as 19 entries.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * 920MHz帯のチャネルです。コードはチャネル番号です。
 */
public enum EnChannel {
	/** 未読込 */
	None(-1),
	/** 全チャネル */
	ALL(0),
	Ch05(5), Ch11(11), Ch17(17), Ch23(23), Ch24(24), Ch25(25), Ch26(26), Ch27(27), Ch28(28),
	Ch29(29), Ch30(30), Ch31(31), Ch32(32), Ch33(33), Ch34(34), Ch35(35), Ch36(36), Ch37(37), Ch38(38);

	private final int code;

	EnChannel(int code) {
		this.code = code;
	}

	/**
	 * リーダライタに送るコードを取得する
	 * @return チャネル番号
	 */
	public int getCode() {
		return code;
	}
}
