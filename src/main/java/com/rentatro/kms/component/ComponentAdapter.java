/*
 * Connects the component module to the core module interface by starting the shared
 * ComponentService from both the constructor and initModule, and reports a fixed name and version
 * while ignoring core events.
 */
package com.rentatro.kms.component;

import android.app.Activity;
import android.content.Context;

import com.rentatro.kms.core.ModuleBaseInterface;

import java.util.HashMap;

public class ComponentAdapter implements ModuleBaseInterface
{
    private final Activity mActivity;
    public ComponentAdapter(Context context)
    {
        // The cast throws ClassCastException for any Context that is not an Activity, such as an
        // application context.
        mActivity = (Activity) context;
        ComponentService.getInstance().initComponentService(mActivity);
    }

    @Override
    public void sendCoreEvent(String key, HashMap<String, String> params)
    {
    }
    @Override
    public void initModule(Activity activity)
    {
        ComponentService.getInstance().initComponentService(activity);
    }

    @Override
    public String getModuleName()
    {
        return "Component";
    }
    @Override
    public String getModuleVersion()
    {
        return "1.2.30";
    }
}
