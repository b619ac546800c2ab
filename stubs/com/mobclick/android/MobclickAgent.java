// Stand-in for the analytics agent's SDK, which is not rebuilt here: the activity reports its
// sessions to it, and it sends nothing anywhere.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent
{
	public static void onResume(Context context)
	{
	}

	public static void onPause(Context context)
	{
	}
}
