/*
 * Bridges a BLE sensor library to Unity. Unity calls static entry points that drive the wrapper,
 * mostly by posting work to the UI thread. The wrapper's event callbacks are turned into
 * UnitySendMessage calls to the GSensorPlugin# object. InitGSensor must run first, because it
 * builds the one shared BleWrapper that the other entry points use. Connection state, the last
 * device address, scan results and the chosen data format live in static fields shared by the
 * entry points and callbacks. onsetGSensorData both selects the format on the wrapper and decides
 * which of the three sensor callbacks forwards its data to Unity.
 */
package com.solvenex.belshooting;

import android.app.Activity;
import android.util.Log;

import com.etek.ble.BleWrapper;
import com.etek.ble.BleWrapperEvent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class ComBleWrapper extends UnityPlayerActivity
{
  /**
   * Captured once when the class is initialised; every wrapper construction and UI-thread post
   * goes through this activity.
   */
  public final static Activity sUnityActivity = UnityPlayer.currentActivity;
  private static BleWrapper mBleWrapper = null;
  private static String mac_address = "";
  /**
   * Set by the Connected and Connecting states and cleared by Disconnect and ConnectFail; it gates
   * scan-progress messages and onUnityStopScan.
   */
  private static boolean bConnected = false;
  private static boolean bSendOnOff = false;
  /**
   * Scan results stored as "address | name" entries, appended by onScanBleDev and cleared only
   * when onUnityStartScan starts a new scan.
   */
  private static List<String> mBleLists = new ArrayList<String>();
  /**
   * Selected data format: 1 lets OnGSensorInfoTwelve forward, 2 lets OnGSensorInfo forward and 3
   * lets the hex raw data forward; any other value, including the default 0, forwards none.
   */
  static int NumBits;
    

  private static void initBleService()
  {
	  
      Log.d("BleMessageOuput", "OnAndroid initBleService() ");
      
      // The wrapper is created once; later calls leave it and its callbacks unchanged and do not
      // check Bluetooth again.
      if(mBleWrapper == null)
   	  	{
          mBleWrapper = new BleWrapper(sUnityActivity, new BleWrapperEvent()
          {
      	
              @Override  
              public void onInitBleWrapperFail()
              {
                  Log.d("BleMessageOuput", "OnAndroid onBleInitFail ");
                  
                String strInfo = "onBleInitFail 初始化BLE失败 "; 	

                  UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", strInfo);
              }
  
              @Override  
              public void onScaning(int times) 
              {
                  // Once a device is marked connected, the remaining scan ticks are not reported
                  // to Unity.
                  if(bConnected == true)
                      return;

            	  String strTemp = "扫描中 : " + times; 
                  UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", strTemp);			
              }
  
              @Override  
              public  void onBleDeviceState(BleWrapper.eBleState state, String address) 
              { 
	                String strInfo = ""; 
  
                  switch(state)
                  {
                    case eBleState_Connected:

                        mac_address = address;
                        bConnected = true;
                        strInfo = "eBleState_Connected"; 
                        
                        break;
                    // Connecting is recorded the same way as Connected, so the address is stored
                    // and scan ticks are muted before the link completes.
                    case eBleState_Connecting:

                        mac_address = address;
                        bConnected = true;
                        strInfo = "eBleState_Connecting"; 
                        break;
                    case eBleState_Disconnect:
                          bConnected = false;
                          strInfo = "eBleState_Disconnect";
                          break;
                    case eBleState_ConnectFail:
                          bConnected = false;
                          strInfo = "eBleState_ConnectFail";
                          break;
                  }
	
                  // Any state not handled above leaves strInfo empty, so nothing is sent.
                  if(strInfo.isEmpty())
                    return;
                  
                  UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", strInfo);  
              }   
  	
              @Override
              public  void OnGSensorInfo(String address, int x, int y, int z, int temperature)
              {
            	  String display = String.format("%d,%d,%d", x, y, z);
            	  
                  Log.d("BleMessageOuput", "OnAndroid OnGSensorInfo " + display   + " " + NumBits);
                  
                  // Only the 8-bit selection forwards here; this string has no trailing space,
                  // unlike the 12-bit one, which is "x,y,z ".
                  if(NumBits == 2)
                   UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnXDegreeEvent", display);  
              }
  
            @Override
            public void OnGSensorInfoTwelve(String address, int x, int y, int z, int temperature)
            {
            	
              String display = String.format("%d,%d,%d ", x, y, z);
              
              Log.d("BleMessageOuput", "OnAndroid OnGSensorInfoTwelve " + display  + "  " + NumBits);
              
              if(NumBits == 1)
               UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnXDegreeEvent", display); 
  
            }
  
            @Override
            public void onKeyEevent(String address, int key1, int key2, int key3, int key4, int key5)
            {
                // Each key value below zero is skipped, zero sends "0" and any other value sends
                // "1"; for example key1 = 3 sends "1" to OnKey1ButtonEvent and key1 = -1 sends
                // nothing.
                if (key1 > -1) {
                	boolean bPress = key1 != 0;
                	if ( bPress){
                    	UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey1ButtonEvent", "1");
                	}else{
                		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey1ButtonEvent", "0");
                	}
                }

                if (key2 > -1) {
                	boolean bPress = key2 != 0;
                	if ( bPress){
                		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey2ButtonEvent", "1");
                	}else{
                		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey2ButtonEvent", "0");
                	}
                }

                if (key3 > -1) {
                	boolean bPress = key3 != 0;
                	if ( bPress){
                		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey3ButtonEvent", "1");
                	}else{
                		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey3ButtonEvent", "0");
                	}
                }

                if (key4 > -1) {
                	boolean bPress = key4 != 0;
                	if ( bPress){
                		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey4ButtonEvent", "1");
                	}else{
                		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey4ButtonEvent", "0");
                	}
                }

                if (key5 > -1) {
                	boolean bPress = key5 != 0;
                	if ( bPress){
                		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey5ButtonEvent", "1");
                	}else{
                		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey5ButtonEvent", "0");
                	}
                }
            }
  
  
              // Test, MAC-read and MAC-write results are accepted but not passed on to Unity.
              @Override
              public  void onTestInfo(int nInfo1, int nInfo2, int nInfo3, int nInfo4)
              {
  
              }
	
              @Override
              public  void onReadMacState(String address, boolean stateOK, byte[] mac)
              {
  
              }

              @Override
              public  void onWriteMacState(String address, boolean stateOK)
              {
  
              }

              @Override
              public  void onScanBleDev(String name, String address)
              {
            	  mBleLists.add(address + " | " +name);
            	  // Reads back the entry just appended, so Unity receives exactly the string that
            	  // was stored in the list.
            	  String temp = mBleLists.get(mBleLists.size() - 1);
            	  UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnRceiveDeviceNameEvent", temp);
              }
  
  
            @Override
            public void onGSensorRawData(String address, byte[] rawdata)
            {
                // Each byte becomes two uppercase hex digits: 0xA5 masks to 165, 165 >>> 4 = 10
                // gives 'A' and 165 & 0x0F = 5 gives '5'. Masking first makes a negative byte such
                // as -1 come out as "FF" instead of indexing out of range.
                final char[] hexArray = "0123456789ABCDEF".toCharArray();
                char[] hexChars = new char[rawdata.length * 2];
                for ( int j = 0; j < rawdata.length; j++ )
    		    {
                    int v = rawdata[j] & 0xFF;
                    hexChars[j * 2] = hexArray[v >>> 4];
                    hexChars[j * 2 + 1] = hexArray[v & 0x0F];
                }
                String display = new String(hexChars);

                Log.d("BleMessageOuput", "OnAndroid OnGSensorInfo onGSensorRawDat  " + display );
               
                
                if(NumBits == 3)
                 UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnXDegreeEvent", display); 
            }
  
          });
  
          // Called only right after the wrapper is created, not on later InitGSensor calls.
          mBleWrapper.checkBluetoothEnable();
      }

  }
    
  public static void InitGSensor() {
	  
		Log.d("BleMessageOuput", "OnAndroid InitGSensor ");
		
		// mBleWrapper is built on the UI thread; the other entry points dereference it, so this
		// must run first.
		sUnityActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				initBleService();
			}
		});

  }

  public static void onUnityStartScan() {
		
        Log.d("BleMessageOuput", "OnAndroid onUnityStartScan() ");

        // This notice is sent at once on the calling thread, before the posted scan restart runs.
        UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", "unity Plugin  Search your Bluetooth !!!!");	
            sUnityActivity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {

    	            // Stops any running scan and closes the current devices before clearing the
    	            // results, so the new scan's entries start from an empty list.
    	            mBleWrapper.stopScan();
    	            mBleWrapper.closeCurDevices();

    	            mBleLists.clear();
    	            mBleWrapper.startScan(20);
    			}
    	});
		
	  }
	  
  public static void onUnityStopScan() {
	  // Does nothing unless a device is currently marked connected.
	  if(bConnected == false){
		  return;
	  }

      sUnityActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				mBleWrapper.closeCurDevices();	    			
			}
	  });
  
	  }
	  
  public static void onUnityColiderEngine(boolean bOpen) {
	    
	    // The flag is stored before posting and the runnable reads the field when it runs, so if
	    // two calls are queued both may send the later value. The target is the address recorded
	    // by the last Connected or Connecting state.
	    bSendOnOff = bOpen;
	    
	    sUnityActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

		    	mBleWrapper.setVibratesEx(mac_address, bSendOnOff);	    			
			}
		});
	  }
	  
  public static void onChoseToConnectDevice(int num) {
		
	  Log.d("BleMessageOuput", "OnAndroid onChoseToConnectDevice "+ num);
		
	  // This is called on the caller's thread rather than posted to the UI thread, and num is
	  // passed to the wrapper unchanged.
	  mBleWrapper.connectBleDevice(num);
	  }
	  
  
  public static void onsetGSensorData(int num) {
	  
		Log.d("BleMessageOuput", "OnAndroid OnGSensorInfo  onsetGSensorData "+ num);
		// NumBits is stored even for values outside 1 to 3; in that case no format is sent to the
		// wrapper and no sensor callback forwards data.
		NumBits = num;
		switch (num)
		{
		case 1:
			mBleWrapper.setGSensorData(BleWrapper.eDataType.eDataType_12bit);
	      break;
	  	case 2:
	  		mBleWrapper.setGSensorData(BleWrapper.eDataType.eDataType_8bit);
	  		break;
	  	case 3:
	  		mBleWrapper.setGSensorData(BleWrapper.eDataType.eDataType_rawdata);
	  		break;
		}		
  }
  
}
