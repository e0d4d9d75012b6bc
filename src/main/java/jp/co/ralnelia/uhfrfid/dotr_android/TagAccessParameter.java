/*
 * Mutable bundle of bank, start word, word count and access password that readTag and writeTag
 * take; the defaults are the EPC bank from word 0, zero words and password 0.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * タグメモリの読み書きに使うパラメータです。
 */
public class TagAccessParameter {
	/** メモリバンク */
	private EnMemoryBank memoryBank = EnMemoryBank.EPC;
	/** 開始ワード */
	private int wordOffset = 0;
	/** ワード数 */
	private int wordCount = 0;
	/** アクセスパスワード */
	private long password = 0;

	public EnMemoryBank getMemoryBank() {
		return memoryBank;
	}

	public void setMemoryBank(EnMemoryBank memoryBank) {
		this.memoryBank = memoryBank;
	}

	public int getWordOffset() {
		return wordOffset;
	}

	public void setWordOffset(int wordOffset) {
		this.wordOffset = wordOffset;
	}

	public int getWordCount() {
		return wordCount;
	}

	public void setWordCount(int wordCount) {
		this.wordCount = wordCount;
	}

	public long getPassword() {
		return password;
	}

	/**
	 * A long holds a 32-bit password such as 0x99999999 as a positive value.
	 */
	public void setPassword(long password) {
		this.password = password;
	}
}
