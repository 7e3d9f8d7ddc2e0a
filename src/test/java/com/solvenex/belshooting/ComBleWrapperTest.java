/*
 * Drives ComBleWrapper's static entry points the way the Unity game calls them, while
 * Robolectric's shadows play the Bluetooth adapter, the LE scanner and two controllers, and checks
 * the messages that reach Unity. Every message passes through the UnityPlayer stub into the
 * Android log under the tag "Unity", so sent() reads them back in the order they were sent. Each
 * test needs host() first (newGame runs it), then InitGSensor and onUnityStartScan before a device
 * can be chosen, and answer() after onChoseToConnectDevice for the connection to complete. Scan
 * progress arrives only as idle() advances the main looper's clock.
 */
package com.solvenex.belshooting;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.etek.ble.BleWrapper;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

/** Calls ComBleWrapper as the Unity game does, with two controllers played by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ComBleWrapperTest
{

  /** Each test is a new game, as each has a new Bluetooth adapter: ComBleWrapper's state is reset. */
  @Before
  public void newGame() throws Exception
  {
    // host() runs first so the activity and the adapter exist; the two static fields are then
    // cleared through reflection (set on null, as they are static) so no wrapper or connected flag
    // carries over from the previous test.
    host();
    Field wrapper = ComBleWrapper.class.getDeclaredField("mBleWrapper");
    wrapper.setAccessible(true);
    wrapper.set(null, null);
    Field connected = ComBleWrapper.class.getDeclaredField("bConnected");
    connected.setAccessible(true);
    connected.set(null, false);
  }

  @Test
  public void initWithBluetoothOffTellsUnity()
  {
    // With the adapter off, the stub's scanner() gives null, and the test expects the init failure
    // notice to be the only message.
    BluetoothAdapter.getDefaultAdapter().disable();
    ComBleWrapper.InitGSensor();
    assertEquals(asList(notice("onBleInitFail 初始化BLE失败 ")), sent());
  }

  @Test
  public void scanSendsEachDeviceOnceAndCountsTwentySeconds()
  {
    scan();
    // Twenty-five seconds covers the twenty one-second ticks, and the expected list shows that no
    // tick follows the twentieth.
    idle(25);
    // host() reports each device twice, yet each is expected once, because the stub skips a device
    // already in its list.
    List<String> expected = new ArrayList<String>(asList(notice("unity Plugin  Search your Bluetooth !!!!"), device(1), device(2)));
    for (int i = 1; i <= 20; i++)
      expected.add(notice("扫描中 : " + i));
    List<String> sent = sent();
    // Sorting the two device messages makes the check independent of which device the scanner
    // reports first; GUN-1's message sorts first.
    Collections.sort(sent.subList(1, 3));
    assertEquals(expected, sent);
  }

  @Test
  public void connectsToTheChosenDeviceOfUnitysListOrFails()
  {
    scan();
    ComBleWrapper.onChoseToConnectDevice(indexOf(1));
    // A failed status with the disconnected state, before any connection, comes out as ConnectFail
    // because the stub's connected flag is still false.
    shadowOf(remote(1)).simulateGattConnectionChange(133, BluetoothGatt.STATE_DISCONNECTED);
    ComBleWrapper.onChoseToConnectDevice(indexOf(2));
    answer(2);
    // sentSince(3) skips the search notice and the two device messages; no ticks are among them
    // because the looper is never idled.
    assertEquals(asList(notice("eBleState_Connecting"), notice("eBleState_ConnectFail"), notice("eBleState_Connecting"),
        notice("eBleState_Connected")), sentSince(3));
  }

  @Test
  public void scanProgressStopsWhileConnectedAndComesBackAfterADisconnectOrAFail()
  {
    BluetoothGatt gatt = connect(1);
    // Five seconds bring no tick, because connecting stopped the scan, so Connected stays the last
    // message.
    idle(5);
    assertEquals(notice("eBleState_Connected"), last());
    shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
    // After the disconnect, a new scan counts from 1 again.
    ComBleWrapper.onUnityStartScan();
    idle(1);
    assertEquals(notice("扫描中 : 1"), last());
    // Index -1 is outside the list, so the stub reports ConnectFail without connecting, and the
    // next scan still counts from 1.
    ComBleWrapper.onChoseToConnectDevice(-1);
    ComBleWrapper.onUnityStartScan();
    idle(1);
    assertEquals(notice("扫描中 : 1"), last());
  }

  @Test
  public void sendsSensorDataInTheChosenFormatOrNothing()
  {
    BluetoothGatt gatt = connect(1);
    ComBleWrapper.onsetGSensorData(1);
    // In 12-bit mode, E8 03 gives 0x03E8 = 1000, and 0C 0E gives 0x0E0C = 3596, whose bit 11 is
    // set, so the value is 3596 - 4096 = -500. Then 10 00 gives 16, and the temperature byte 25 is
    // left out of the message.
    send(gatt, BleWrapper.SENSOR, 0xE8, 0x03, 0x0C, 0x0E, 0x10, 0x00, 25);
    ComBleWrapper.onsetGSensorData(2);
    send(gatt, BleWrapper.SENSOR, 12, -34, 56, 25);
    ComBleWrapper.onsetGSensorData(3);
    // Raw bytes come out as upper-case hex, so 0C A5 38 19 gives 0CA53819.
    send(gatt, BleWrapper.SENSOR, 0x0C, 0xA5, 0x38, 0x19);
    // With format 4, the packet produces no message at all.
    ComBleWrapper.onsetGSensorData(4);
    send(gatt, BleWrapper.SENSOR, 12, -34, 56, 25);
    // connect(1) leaves five messages (the search notice, two devices, Connecting and Connected),
    // hence sentSince(5).
    assertEquals(asList("OnXDegreeEvent(1000,-500,16 )", "OnXDegreeEvent(12,-34,56)", "OnXDegreeEvent(0CA53819)"), sentSince(5));
  }

  @Test
  public void sendsEachKeyTheControllerReports()
  {
    BluetoothGatt gatt = connect(1);
    send(gatt, BleWrapper.KEYS, 1, 0, 0, 1, 0);
    // With only two bytes, the stub fills keys 3 to 5 with -1, and only keys 1 and 2 reach Unity,
    // the byte 7 arriving as 1.
    send(gatt, BleWrapper.KEYS, 0, 7);
    assertEquals(asList("OnKey1ButtonEvent(1)", "OnKey2ButtonEvent(0)", "OnKey3ButtonEvent(0)", "OnKey4ButtonEvent(1)",
        "OnKey5ButtonEvent(0)", "OnKey1ButtonEvent(0)", "OnKey2ButtonEvent(1)"), sentSince(5));
  }

  @Test
  public void vibrationIsWrittenToTheConnectedController()
  {
    BluetoothGatt gatt = connect(2);
    ComBleWrapper.onUnityColiderEngine(true);
    // true reaches the controller as the single byte 1 on the vibration characteristic.
    assertArrayEquals(new byte[] {1}, shadowOf(gatt).getLatestWrittenBytes());
  }

  @Test
  public void stopClosesTheConnectedControllerAndNothingBefore()
  {
    scan();
    // Stopping before any connection leaves the scan counting, so a tick still arrives a second
    // later.
    ComBleWrapper.onUnityStopScan();
    idle(1);
    assertEquals(notice("扫描中 : 1"), last());
    ComBleWrapper.onChoseToConnectDevice(indexOf(1));
    BluetoothGatt gatt = answer(1);
    // With a controller connected, stopping reports Disconnect and closes that GATT.
    ComBleWrapper.onUnityStopScan();
    assertEquals(notice("eBleState_Disconnect"), last());
    assertTrue(shadowOf(gatt).isClosed());
  }

  /** Unity's activity first, Bluetooth on, two controllers advertising, each seen twice. */
  static void host()
  {
    // Building the activity makes it the UnityPlayer stub's current activity.
    Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    BluetoothAdapter.getDefaultAdapter().enable();
    ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    for (int gun = 1; gun <= 2; gun++)
    {
      BluetoothDevice device = remote(gun);
      shadowOf(device).setName("GUN-" + gun);
      // Two results per device, with different signal strengths, check that each device is
      // reported only once.
      scanner.addScanResult(new ScanResult(device, null, -60, 0));
      scanner.addScanResult(new ScanResult(device, null, -70, 1));
    }
  }

  /** This controller connects and offers its service. */
  static BluetoothGatt answer(int gun)
  {
    // This is the GATT that connectGatt opened for the device, so it exists only after
    // onChoseToConnectDevice.
    BluetoothGatt gatt = shadowOf(remote(gun)).getBluetoothGatts().get(0);
    BluetoothGattService service = new BluetoothGattService(BleWrapper.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    for (UUID uuid : new UUID[] {BleWrapper.SENSOR, BleWrapper.KEYS, BleWrapper.VIBRATE})
    {
      // Each characteristic gets notify, write and the client config descriptor, since the stub's
      // enableNotification fetches that descriptor and sets its value.
      BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
          BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
      c.addDescriptor(new BluetoothGattDescriptor(BleWrapper.CLIENT_CONFIG, 0));
      service.addCharacteristic(c);
    }
    shadowOf(gatt).addDiscoverableService(service);
    // This reports a successful connection; the stub then announces Connected and starts
    // discovery, which finds the service added above.
    shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
    return gatt;
  }

  /** The controller notifies a packet. */
  static void send(BluetoothGatt gatt, UUID uuid, int... bytes)
  {
    byte[] packet = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++)
      packet[i] = (byte) bytes[i];
    // The stub's handler reads characteristic.getValue(), not the packet argument, so the value is
    // also set on the characteristic.
    BluetoothGattCharacteristic c = gatt.getService(BleWrapper.SERVICE).getCharacteristic(uuid);
    c.setValue(packet);
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, packet);
  }

  static void idle(int seconds)
  {
    // This advances the main looper's clock, running any of the stub's one-second scan ticks that
    // fall due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** The messages Unity received, without the game object's name. */
  static List<String> sent()
  {
    List<String> sent = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
      sent.add(item.msg.substring("GSensorPlugin#.".length()));
    return sent;
  }

  private static BluetoothDevice remote(int gun)
  {
    // The two addresses differ only in the last digit, which is the controller's number.
    return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:0" + gun);
  }

  private static void scan()
  {
    ComBleWrapper.InitGSensor();
    ComBleWrapper.onUnityStartScan();
  }

  private static BluetoothGatt connect(int gun)
  {
    scan();
    ComBleWrapper.onChoseToConnectDevice(indexOf(gun));
    return answer(gun);
  }

  /** Its index in the device list Unity received, after the search notice. */
  private static int indexOf(int gun)
  {
    // Entry 0 of sent() is the search notice, so a device at entry 2 is at index 1 in the list; a
    // device never received gives -1 - 1 = -2.
    return sent().indexOf(device(gun)) - 1;
  }

  private static String device(int gun)
  {
    return "OnRceiveDeviceNameEvent(C0:FF:EE:00:00:0" + gun + " | GUN-" + gun + ")";
  }

  private static String notice(String text)
  {
    return "OnCONNECTNotificationEvent(" + text + ")";
  }

  private static List<String> sentSince(int index)
  {
    List<String> sent = sent();
    return sent.subList(index, sent.size());
  }

  private static String last()
  {
    List<String> sent = sent();
    return sent.get(sent.size() - 1);
  }
}
