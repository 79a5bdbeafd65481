package com.eldara.kanjinumbercrossword;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base of the screens that read the database: opens it when the fragment is created and closes
 * it when the fragment is destroyed.
 */
public class FragmentApp extends Fragment {

	DBHelper dbHelper;
	SQLiteDatabase db;
	float fontScale;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new DBHelper(getActivity());
		db = dbHelper.getWritableDatabase();
		fontScale = getResources().getConfiguration().fontScale;
	}

	@SuppressWarnings("deprecation")
	public Drawable getImageByName(int resId, Context context) {
		return context.getResources().getDrawable(resId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}
}
