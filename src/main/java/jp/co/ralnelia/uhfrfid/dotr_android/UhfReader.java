/*
 * Exposes DotrReader's operations as public methods, each passing its arguments straight to the
 * superclass and returning its result unchanged, with no checks, state or logic of its own. Every
 * rule on order, busy state, model or firmware therefore lives in DotrReader. The tests drive
 * those rules through this class, for example that setAutoHeartbeat returns false once connected
 * and that lockTagMemory throws UnsupportedOperationException on a 900-family reader with firmware
 * 1.4.14.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * アプリから使うUHF RFIDリーダライタのクラスです。DotrReaderの各操作を公開します。
 * イベントはsetEventListenerで登録したリスナに届きます。
 */
public class UhfReader extends DotrReader {

	@Override
	public void setEventListener(OnDotrEventListener l) {
		super.setEventListener(l);
	}

	@Override
	public boolean connect(String address) {
		return super.connect(address);
	}

	@Override
	public boolean disconnect() {
		return super.disconnect();
	}

	@Override
	public boolean isConnected() {
		return super.isConnected();
	}

	@Override
	public boolean getBusy() {
		return super.getBusy();
	}

	@Override
	public void setBusy(boolean state) {
		// In the tests, busy mode reports each tag once during a continuous inventory until
		// clearSeenTags is called.
		super.setBusy(state);
	}

	@Override
	public void clearSeenTags() {
		super.clearSeenTags();
	}

	@Override
	public boolean setAutoHeartbeat(boolean autoSend) {
		return super.setAutoHeartbeat(autoSend);
	}

	@Override
	public boolean stop() {
		return super.stop();
	}

	@Override
	public boolean inventoryTag(boolean continuous, EnMaskFlag maskFlag, int maskPointer) {
		// Found tags arrive through onInventoryEPC, one event per tag per round, formatted by the
		// current report mode.
		return super.inventoryTag(continuous, maskFlag, maskPointer);
	}

	@Override
	public boolean readTag(TagAccessParameter param, boolean continuous, EnMaskFlag maskFlag, int maskPointer) {
		// The call returns once the command is sent; each tag's words arrive later through
		// onReadTagData, or an ERR: message in place of the EPC.
		return super.readTag(param, continuous, maskFlag, maskPointer);
	}

	@Override
	public boolean writeTag(TagAccessParameter param, String data, boolean continuous, EnMaskFlag maskFlag,
			int maskPointer) {
		return super.writeTag(param, data, continuous, maskFlag, maskPointer);
	}

	@Override
	public boolean lockTagMemory(long password, boolean continuous, EnMaskFlag maskFlag, int maskPointer,
			EnTagLockFlag... field) {
		// Field flags are varargs, so one call can lock or unlock several fields.
		return super.lockTagMemory(password, continuous, maskFlag, maskPointer, field);
	}

	@Override
	public boolean setTagAccessMask(EnMemoryBank memBank, int startWord, int wordLength, byte[] wordData) {
		// The mask set here applies to later calls given SelectMask or UnSelectMask, as the tests
		// show for inventory and read.
		return super.setTagAccessMask(memBank, startWord, wordLength, wordData);
	}

	@Override
	public boolean uploadMemoryTag() {
		// Stored records arrive through onUploadTagData as EPC,COUNT=n until clearMemoryTag
		// empties them.
		return super.uploadMemoryTag();
	}

	@Override
	public boolean clearMemoryTag() {
		return super.clearMemoryTag();
	}

	@Override
	public boolean setBuzzerVolume(EnBuzzerVolume volume, boolean save) {
		return super.setBuzzerVolume(volume, save);
	}

	@Override
	public EnBuzzerVolume getBuzzerVolume() {
		return super.getBuzzerVolume();
	}

	@Override
	public boolean setPowerOffDelay(int delay, boolean save) {
		return super.setPowerOffDelay(delay, save);
	}

	@Override
	public int getPowerOffDelay() {
		return super.getPowerOffDelay();
	}

	@Override
	public boolean setRadioPower(int power) {
		// In the tests a request above the reported maximum is stored as that maximum, 35 becoming
		// 30, and old 900-family firmware caps it at 10.
		return super.setRadioPower(power);
	}

	@Override
	public int getRadioPower() {
		return super.getRadioPower();
	}

	@Override
	public int getMaxRadioPower() {
		return super.getMaxRadioPower();
	}

	@Override
	public boolean setRadioChannels(EnChannel... channel) {
		// In the tests this returns false while another command is still awaiting its reply.
		return super.setRadioChannels(channel);
	}

	@Override
	public EnChannel[] getRadioChannels() {
		return super.getRadioChannels();
	}

	@Override
	public boolean setRadioChannels950(EnChannel950... channel) {
		return super.setRadioChannels950(channel);
	}

	@Override
	public EnChannel950[] getRadioChannels950() {
		return super.getRadioChannels950();
	}

	@Override
	public boolean setDefaultParameter() {
		return super.setDefaultParameter();
	}

	@Override
	public boolean setInventoryReportMode(boolean phase, boolean channel) {
		// Two-flag form; in the tests (false, false) goes out as rpt,0,0 on a 900-family reader.
		return super.setInventoryReportMode(phase, channel);
	}

	@Override
	public boolean setInventoryReportMode(boolean rssi, boolean time, boolean pc, boolean temp, boolean ph) {
		return super.setInventoryReportMode(rssi, time, pc, temp, ph);
	}

	@Override
	public String getFirmwareVersion() {
		return super.getFirmwareVersion();
	}

	@Override
	public int getBatteryLevel() {
		return super.getBatteryLevel();
	}

	@Override
	public boolean setSession(EnSession session) {
		return super.setSession(session);
	}

	@Override
	public EnSession getSession() {
		return super.getSession();
	}

	@Override
	public boolean setInventoryQ(int value) {
		return super.setInventoryQ(value);
	}

	@Override
	public int getInventoryQ() {
		return super.getInventoryQ();
	}

	@Override
	public boolean setTagAccessFlag(EnTagAccessFlag flag) {
		return super.setTagAccessFlag(flag);
	}

	@Override
	public EnTagAccessFlag getTagAccessFlag() {
		return super.getTagAccessFlag();
	}

	@Override
	public boolean setTxCycle(int value) {
		// In the tests 40 sends tx,40,160 and 401 is refused.
		return super.setTxCycle(value);
	}

	@Override
	public int getTxCycle() {
		return super.getTxCycle();
	}

	@Override
	public boolean scanCode() {
		// In the tests only a 2100-family reader accepts this; 900-family and BLE readers return
		// false.
		return super.scanCode();
	}

	@Override
	public boolean stopScanCode() {
		return super.stopScanCode();
	}

	@Override
	public boolean setLinkProfile(int profile) {
		// On a 2100-family reader the tests accept profile 2 and refuse 3.
		return super.setLinkProfile(profile);
	}

	@Override
	public int getLinkProfile() {
		return super.getLinkProfile();
	}
}
