/*
 * Configures the expansion-file downloader service by supplying the licensing public key, the salt
 * and the alarm receiver class that its DownloaderService base class asks for through these
 * overrides.
 */
package com.ea.game.madden;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class MaddenDownloaderService extends DownloaderService {
    
    /**
     * Base64-encoded licensing public keys for the NA and ROW builds.
     */
    public static final String BASE64_PUBLIC_KEY_NA = "YOUR_BASE64_PUBLIC_KEY_NA";
    public static final String BASE64_PUBLIC_KEY_ROW = "YOUR_BASE64_PUBLIC_KEY_ROW";
    
    // salt returned by getSALT()
    public static final byte[] SALT = new byte[] 
    { 
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 
    };

    @Override
    public String getPublicKey() 
    {
    	// The ROW key is chosen only when the package name equals the ROW package string exactly;
    	// any other package name gets the NA key.
    	if (MaddenMainActivity.GetInstance().GetPackageName().equals("com.ea.game.maddenmobile2014_row"))
    	{
    		return BASE64_PUBLIC_KEY_ROW;
    	}
    	else
    	{
    		return BASE64_PUBLIC_KEY_NA;
    	}
    }

    @Override
    public byte[] getSALT() 
    {
        // Returns the shared static array itself, not a copy.
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() 
    {
        return MaddenAlarmReceiver.class.getName();
    }
}
