/*
 * Kinds of command whose reply is being awaited, with NotSet meaning none. A setter and a query of
 * the same setting are separate entries, such as setTxCycle and GetTxCycle.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * 応答を待っているコマンドの種別です。
 */
enum DotrCommand {
	NotSet,
	BLEConnect, BLEStartHeartBeat, CheckHeartBeat,
	Connect, Disconnect, Stop, GetMacAddress, ChangeName,
	InventoryTag, ReadTag, WriteTag, LockTagMemory, SetTagAccessMask,
	UploadMemoryTag, ClearMemoryTag, ScanCode, StopScan,
	setBuzzerVolume, GetBuzzerVolume,
	setPowerOffDelay, GetPowerOffDelay,
	setRadioPower, GetRadioPower, GetMaxRadioPower,
	setRadioChannel, GetRadioChannel, setRadioChannel950, GetRadioChannel950,
	setDefaultParameter, setInventoryReportMode, setSystemTime,
	GetFirmwareVersion, GetBatteryLevel,
	setInventParam, GetInventParam,
	setTxCycle, GetTxCycle,
	setLinkProfile, GetLinkProfile
}
