package com.calsavan.Application;

import java.util.Calendar;

public class JSonNative {
	// Loads the native protocol library when the class is first used.
    static {
        System.loadLibrary("Protocolv1");
    }
    
    private long m_iTimeZone;	
    
	public JSonNative()
	{
		Calendar cal = Calendar.getInstance();  
		// Both offsets are in milliseconds, so m_iTimeZone holds seconds: UTC+1 plus DST is
		// 7,200,000 ms, stored as 7200.
		int offsetMillis=cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		m_iTimeZone = offsetMillis / 1000L;
	}

    public native static String ByteToJSON(byte []iData);
    public native static byte [] JSONToByte(String sJson);
}
