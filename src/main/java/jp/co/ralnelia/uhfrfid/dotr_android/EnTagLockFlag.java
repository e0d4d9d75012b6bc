/*
 * Lock or unlock choice per field, passed as varargs to lockTagMemory.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * ロック処理で保護または解除するフィールドです。
 */
public enum EnTagLockFlag {
	USERUnlock, USERLock,
	TIDUnlock, TIDLock,
	EPCUnlock, EPCLock,
	AccessPwdUnlock, AccessPwdLock,
	KillPwdUnlock, KillPwdLock
}
