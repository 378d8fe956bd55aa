/*
 * Applies a screen brightness to one activity's window by rewriting its layout attributes, with
 * 0.1 as the lowest value it sets. The int overload divides a 0–100 value by 100, so 50 becomes
 * 0.5.
 */
package com.soldelia.ebokus.reader;

import android.app.Activity;
import android.view.WindowManager;

public class BrigthnessHandler {

	private static float min = 0.1f;
	
	public static void setBrigthness(Activity ctx, int brightness){
		//Set brightness, value is between 0-100
		setBrigthness(ctx, brightness / 100f);
	}
	
	public static void setBrigthness(Activity ctx, float brigthness){
		if ( brigthness < min) {
			brigthness = min;
		}
		
		WindowManager.LayoutParams lp = ctx.getWindow().getAttributes();
		lp.screenBrightness = brigthness;
		ctx.getWindow().setAttributes(lp);
	}
}
