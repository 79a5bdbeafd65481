package com.eldara.kanjinumbercrossword;

import android.app.Activity;
import android.graphics.Point;

public class DisplaySizeCheck {

	/** The size of the activity's display in pixels. */
	@SuppressWarnings("deprecation")
	public static Point getDisplaySize(Activity activity) {
		Point point = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(point);
		return point;
	}
}
