/*
 * Reader models told apart by Bluetooth name; Unknown when none matches.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * Bluetooth名から判定するリーダライタの機種です。
 */
enum DotrModel {
	/** 不明 */
	Unknown,
	DOTR900, DOTR910, DOTR920,
	DOTR2100, DOTR2200, DOTR3100, DOTR3200,
	DOTR900I, DOTR910I, DOTR920I
}
