/* Stand-in for the controller library's callbacks (no registry serves it), as ComBleWrapper overrides them. */
package com.etek.ble;

public interface BleWrapperEvent
{
  void onInitBleWrapperFail();

  void onScaning(int times);

  void onBleDeviceState(BleWrapper.eBleState state, String address);

  void OnGSensorInfo(String address, int x, int y, int z, int temperature);

  void OnGSensorInfoTwelve(String address, int x, int y, int z, int temperature);

  void onKeyEevent(String address, int key1, int key2, int key3, int key4, int key5);

  void onTestInfo(int nInfo1, int nInfo2, int nInfo3, int nInfo4);

  void onReadMacState(String address, boolean stateOK, byte[] mac);

  void onWriteMacState(String address, boolean stateOK);

  void onScanBleDev(String name, String address);

  void onGSensorRawData(String address, byte[] rawdata);
}
