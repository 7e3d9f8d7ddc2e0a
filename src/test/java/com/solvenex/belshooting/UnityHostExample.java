/*
 * Runs a whole session as one test and prints what the game receives: a scan, a connection to list
 * index 1, sensor packets in three formats, a key packet, vibration and a stop.
 */
package com.solvenex.belshooting;

import static com.solvenex.belshooting.ComBleWrapperTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.etek.ble.BleWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: a Unity host with two controllers in range; prints every message the game receives. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
  @Test
  public void run()
  {
    host();
    ComBleWrapper.InitGSensor();
    ComBleWrapper.onUnityStartScan();
    idle(3);
    // The second device Unity received; the first message is the search notice.
    ComBleWrapper.onChoseToConnectDevice(1);
    // Entry 2 of sent() is list index 1, so whichever controller it names is the one that must
    // answer.
    BluetoothGatt gatt = answer(sent().get(2).endsWith("GUN-1)") ? 1 : 2);

    // x 1000, y -500, z 16 as 12-bit; x 12, y -34, z 56 as 8-bit; temperature 25.
    ComBleWrapper.onsetGSensorData(1);
    send(gatt, BleWrapper.SENSOR, 0xE8, 0x03, 0x0C, 0x0E, 0x10, 0x00, 25);
    ComBleWrapper.onsetGSensorData(2);
    send(gatt, BleWrapper.SENSOR, 12, -34, 56, 25);
    ComBleWrapper.onsetGSensorData(3);
    // In raw format these bytes print as hex, with -34 shown as DE.
    send(gatt, BleWrapper.SENSOR, 12, -34, 56, 25);
    send(gatt, BleWrapper.KEYS, 1, 0, 0, 1, 0);
    ComBleWrapper.onUnityColiderEngine(true);
    // This prints 1, the byte for vibration on.
    System.out.println("vibration byte written: " + shadowOf(gatt).getLatestWrittenBytes()[0]);
    ComBleWrapper.onUnityStopScan();

    for (String message : sent())
      System.out.println(message);
  }
}
