// Stand-in for the Unity engine, which loads this plug-in: Unity sets the activity that the plug-in works in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
