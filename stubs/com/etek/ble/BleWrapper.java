/*
 * Small working replacement for the gun controller's BLE library (no registry serves it): only the
 * members ComBleWrapper calls, on Android's Bluetooth LE API. The controller's GATT layout: one
 * service; sensor (notify): 8-bit, x y z as signed bytes, or 12-bit, as signed 12-bit little-endian
 * shorts, then temperature; keys (notify): one byte a key, 0 released; vibration (write): 1 on, 0 off.
 */
package com.etek.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleWrapper
{
  public enum eBleState { eBleState_Connecting, eBleState_Connected, eBleState_Disconnect, eBleState_ConnectFail }

  public enum eDataType { eDataType_12bit, eDataType_8bit, eDataType_rawdata }

  public static final UUID SERVICE = uuid(0xfff0), SENSOR = uuid(0xfff1), KEYS = uuid(0xfff2), VIBRATE = uuid(0xfff3);
  public static final UUID CLIENT_CONFIG = uuid(0x2902);

  private final Activity activity;
  private final BleWrapperEvent event;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /** The last scan's devices, in the order reported. */
  private final List<BluetoothDevice> devices = new ArrayList<>();
  private eDataType dataType = eDataType.eDataType_rawdata;
  private BluetoothGatt gatt;
  private boolean connected;
  private int scanSeconds;
  private int scanTimes;

  private final Runnable scanTick = new Runnable()
  {
    @Override
    public void run()
    {
      event.onScaning(++scanTimes);
      if (scanTimes < scanSeconds)
        handler.postDelayed(this, 1000);
      else
        stopScan();
    }
  };

  private final ScanCallback scanCallback = new ScanCallback()
  {
    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
      BluetoothDevice device = result.getDevice();
      if (devices.contains(device))
        return;
      devices.add(device);
      event.onScanBleDev(device.getName(), device.getAddress());
    }
  };

  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
  {
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
    {
      if (g != gatt)
        return;
      String address = g.getDevice().getAddress();
      if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
      {
        connected = true;
        event.onBleDeviceState(eBleState.eBleState_Connected, address);
        g.discoverServices();
      }
      else if (newState == BluetoothProfile.STATE_DISCONNECTED)
      {
        g.close();
        gatt = null;
        event.onBleDeviceState(connected ? eBleState.eBleState_Disconnect : eBleState.eBleState_ConnectFail, address);
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status)
    {
      enableNotification(g, SENSOR);
    }

    // One GATT write at a time: the key notification is turned on once the sensor's is written.
    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
    {
      if (descriptor.getCharacteristic().getUuid().equals(SENSOR))
        enableNotification(g, KEYS);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic)
    {
      String address = g.getDevice().getAddress();
      byte[] p = characteristic.getValue();
      if (characteristic.getUuid().equals(KEYS))
      {
        int[] keys = new int[5];
        for (int i = 0; i < keys.length; i++)
          keys[i] = i < p.length ? p[i] & 0xFF : -1;
        event.onKeyEevent(address, keys[0], keys[1], keys[2], keys[3], keys[4]);
      }
      else if (dataType == eDataType.eDataType_8bit)
        event.OnGSensorInfo(address, p[0], p[1], p[2], p[3]);
      else if (dataType == eDataType.eDataType_12bit)
        event.OnGSensorInfoTwelve(address, twelveBit(p, 0), twelveBit(p, 2), twelveBit(p, 4), p[6]);
      else
        event.onGSensorRawData(address, p);
    }
  };

  public BleWrapper(Activity activity, BleWrapperEvent event)
  {
    this.activity = activity;
    this.event = event;
  }

  public void checkBluetoothEnable()
  {
    if (scanner() == null)
      event.onInitBleWrapperFail();
  }

  /** Scans for the given number of seconds, reporting each device once and each second passed. */
  public void startScan(int seconds)
  {
    stopScan();
    devices.clear();
    BluetoothLeScanner scanner = scanner();
    if (scanner == null)
      return;
    scanner.startScan(scanCallback);
    scanSeconds = seconds;
    scanTimes = 0;
    handler.postDelayed(scanTick, 1000);
  }

  public void stopScan()
  {
    handler.removeCallbacks(scanTick);
    BluetoothLeScanner scanner = scanner();
    if (scanner != null)
      scanner.stopScan(scanCallback);
  }

  /** Connects to the device at this index of the last scan's list. */
  public void connectBleDevice(int index)
  {
    stopScan();
    if (index < 0 || index >= devices.size())
    {
      event.onBleDeviceState(eBleState.eBleState_ConnectFail, "");
      return;
    }
    closeCurDevices();
    BluetoothDevice device = devices.get(index);
    connected = false;
    event.onBleDeviceState(eBleState.eBleState_Connecting, device.getAddress());
    gatt = device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
  }

  public void closeCurDevices()
  {
    if (gatt == null)
      return;
    String address = gatt.getDevice().getAddress();
    gatt.close();
    gatt = null;
    event.onBleDeviceState(eBleState.eBleState_Disconnect, address);
  }

  public void setGSensorData(eDataType type)
  {
    dataType = type;
  }

  /** Switches vibration on or off when the open connection is to this address. */
  public void setVibratesEx(String address, boolean on)
  {
    if (gatt == null || !gatt.getDevice().getAddress().equals(address))
      return;
    BluetoothGattCharacteristic c = characteristic(gatt, VIBRATE);
    if (c == null)
      return;
    c.setValue(new byte[] { (byte) (on ? 1 : 0) });
    gatt.writeCharacteristic(c);
  }

  /** The LE scanner, or null when there is no Bluetooth or it is off. */
  private static BluetoothLeScanner scanner()
  {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
  }

  private static BluetoothGattCharacteristic characteristic(BluetoothGatt g, UUID uuid)
  {
    BluetoothGattService service = g.getService(SERVICE);
    return service == null ? null : service.getCharacteristic(uuid);
  }

  private static void enableNotification(BluetoothGatt g, UUID uuid)
  {
    BluetoothGattCharacteristic c = characteristic(g, uuid);
    if (c == null)
      return;
    g.setCharacteristicNotification(c, true);
    BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    g.writeDescriptor(d);
  }

  /** A 16-bit UUID on the Bluetooth base UUID. */
  private static UUID uuid(int id)
  {
    return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
  }

  /** The signed 12-bit value held little-endian in p[i] and p[i + 1]. */
  private static int twelveBit(byte[] p, int i)
  {
    return ((p[i] & 0xFF) | (p[i + 1] & 0xFF) << 8) << 20 >> 20;
  }
}
