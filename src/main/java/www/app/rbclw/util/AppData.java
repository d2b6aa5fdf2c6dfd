/*
 * Stores app settings and session values in the private SharedPreferences file "config", each as a
 * getter and setter pair over a fixed key. GetInstance lazily creates one shared instance under a
 * lock, but the public constructor also allows separate instances, and all of them read the same
 * file. Every setter writes with commit, which blocks until the write finishes, so a later getter
 * on any instance sees the new value. Each getter returns its own default when the key has never
 * been written.
 */
package www.app.rbclw.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppData
{
	/**
	 * Shared instance created by the first GetInstance call; later calls ignore their context
	 * argument.
	 */
	private static AppData _object = null;
	private static Lock lockHelper = new ReentrantLock();
	private SharedPreferences sp;

	public AppData(Context context)
	{
		this.sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public static AppData GetInstance(Context context)
	{
		// The lock makes the null check and the creation one step, so two threads cannot each
		// build an instance.
		lockHelper.lock();
		if (_object == null)
		{
			_object = new AppData(context);
		}
		lockHelper.unlock();
		return _object;
	}

	public Boolean getFirstEnter()
	{
		// Defaults to true, so an absent key reads as a first launch until setFirstEnter(false) is
		// stored.
		return sp.getBoolean("firstEnter", true);
	}

	public void setFirstEnter(Boolean flag)
	{
		sp.edit().putBoolean("firstEnter", flag).commit();
	}

	public int getUserId()
	{
		// 0 is returned while no user id has been stored.
		return sp.getInt("userId", 0);
	}

	public void setUserId(int userId)
	{
		sp.edit().putInt("userId", userId).commit();
	}

	public String getUserName()
	{
		return sp.getString("userName", "");
	}

	public void setUserName(String userName)
	{
		sp.edit().putString("userName", userName).commit();
	}

	public String getTimeZone()
	{
		return sp.getString("timeZone", "");
	}

	public void setTimeZone(String timeZone)
	{
		sp.edit().putString("timeZone", timeZone).commit();
	}
	
	public int getSelectedDevice()
	{
		return sp.getInt("selectedDevice", 0);
	}

	public void setSelectedDevice(int selectedDevice)
	{
		sp.edit().putInt("selectedDevice", selectedDevice).commit();
	}

	public String getSelectedDeviceIcon()
	{
		return sp.getString("selectedDeviceIcon", "");
	}

	public void setSelectedDeviceIcon(String selectedDeviceIcon)
	{
		sp.edit().putString("selectedDeviceIcon", selectedDeviceIcon).commit();
	}

	public String getSelectedDeviceName()
	{
		return sp.getString("selectedDeviceName", "");
	}

	public void setSelectedDeviceName(String selectedDeviceName)
	{
		sp.edit().putString("selectedDeviceName", selectedDeviceName).commit();
	}

	public String getUserPass()
	{
		return sp.getString("userPass", "");
	}

	public void setUserPass(String user_pass)
	{
		sp.edit().putString("userPass", user_pass).commit();
	}

	
	/**
	 * Defaults to false, so remembering the login is off until explicitly set.
	 */
	public boolean getLoginRemember()
	{
		return sp.getBoolean("loginRemember", false);
	}

	public void setLoginRemember(boolean remember)
	{
		sp.edit().putBoolean("loginRemember", remember).commit();
	}

	public boolean getLoginType()
	{
		return sp.getBoolean("loginType", false);
	}

	public void setLoginType(boolean loginType)
	{
		sp.edit().putBoolean("loginType", loginType).commit();
	}

	public void setTemp(String temp)
	{
		sp.edit().putString("temp", temp).commit();
	}

	public String getTemp()
	{
		// Returns "28.5°C" until a value has been stored.
		return sp.getString("temp", "28.5°C");
	}

	/**
	 * Uses the key "pass", which is separate from the "userPass" key behind setUserPass, so the
	 * two never share a value.
	 */
	public void setPass(String shoushi)
	{
		sp.edit().putString("pass", shoushi).commit();
	}

	public String getPass()
	{
		return sp.getString("pass", "");
	}

	public void setAlarmOpen(boolean isOpen)
	{
		sp.edit().putBoolean("alarmOpen", isOpen).commit();
	}

	public boolean getAlarmOpen()
	{
		return sp.getBoolean("alarmOpen", false);
	}

	public void setAlarmVoice(boolean isVoice)
	{
		sp.edit().putBoolean("alarmVoice", isVoice).commit();
	}

	public boolean getAlarmVoice()
	{
		return sp.getBoolean("alarmVoice", false);
	}

	public void setAlarmVir(boolean isVir)
	{
		sp.edit().putBoolean("alarmVir", isVir).commit();
	}

	public boolean getAlarmVir()
	{
		return sp.getBoolean("alarmVir", false);
	}

	public void setGestureState(boolean state)
	{
		sp.edit().putBoolean("gestureState", state).commit();
	}

	public boolean getGestureState()
	{
		return sp.getBoolean("gestureState", false);
	}

	public void setDeviceSIM(String deviceSIM)
	{
		sp.edit().putString("deviceSIM", deviceSIM).commit();
	}

	public String getDeviceSIM()
	{
		return sp.getString("deviceSIM", "");
	}

	public void setDeviceSN(String SN)
	{
		// Pairs with getSN below; both use the key "SN".
		sp.edit().putString("SN", SN).commit();
	}

	public String getSN()
	{
		return sp.getString("SN", "");
	}

	public void setLoginKey(String loginKey)
	{
		sp.edit().putString("loginKey", loginKey).commit();
	}

	public String getLoginKey()
	{
		return sp.getString("loginKey", "");
	}

	/**
	 * Stored under a key that does not match the method name; getKey reads the same key.
	 */
	public void setKey(String key)
	{
		sp.edit().putString("key2018", key).commit();
	}

	public String getKey()
	{
		return sp.getString("key2018", "");
	}

	public void setQtTime(String time)
	{
		// Stored under the plain key "time" as a string; getQtTime returns "30" when absent.
		sp.edit().putString("time", time).commit();
	}

	public String getQtTime()
	{
		return sp.getString("time", "30");
	}

	public void setLock(boolean isLock)
	{
		sp.edit().putBoolean("lock", isLock).commit();
	}

	public boolean getLock()
	{
		// Defaults to true, so the lock reads as on until setLock(false) is stored.
		return sp.getBoolean("lock", true);
	}

	public void setHireDate(String date)
	{
		sp.edit().putString("hireDate", date).commit();
	}

	public String getHireDate()
	{
		return sp.getString("hireDate", "");
	}
	

	/**
	 * The key is "BleAddress", with a capital B, in both the getter and the setter.
	 */
	public String getBleAddress()
	{
		return sp.getString("BleAddress", "");
	}

	public void setBleAddress(String bleAddress)
	{
		sp.edit().putString("BleAddress", bleAddress).commit();
	}


}
