/*
 * 950 MHz-band channels by number, with None for unread and ALL for all; the tests accept them on
 * a 900-family reader and refuse them on others.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * 950MHz帯のチャネルです。コードは920MHz帯と同じ200kHz刻みのチャネル番号です。
 */
public enum EnChannel950 {
	/** 未読込 */
	None(-1),
	/** 全チャネル */
	ALL(0),
	Ch182(182), Ch183(183), Ch184(184), Ch185(185), Ch186(186), Ch187(187), Ch188(188), Ch189(189), Ch190(190);

	private final int code;

	EnChannel950(int code) {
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
