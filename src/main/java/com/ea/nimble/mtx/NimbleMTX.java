/*
 * Looks up the component registered with Base under COMPONENT_ID and returns it cast to
 * INimbleMTX, or null when none is registered.
 */
package com.ea.nimble.mtx;

import com.ea.nimble.Base;
import com.ea.nimble.Component;
import com.ea.nimble.Log;

public class NimbleMTX
{
    public static INimbleMTX getComponent()
    {
        INimbleMTX mtx = null;

        Component[] components = Base.getComponentList(COMPONENT_ID);
        if(components != null && components.length > 0)
        {
            // Several registrations are logged as an error, but the first entry is still returned.
            if(components.length != 1)
            {
                Log.Helper.LOGF("MTX: More than one MTX component registered!");
            }
            mtx = (INimbleMTX)components[0];
        }

        return mtx;
    }
    
    public static String COMPONENT_ID = "com.ea.nimble.mtx";
}
