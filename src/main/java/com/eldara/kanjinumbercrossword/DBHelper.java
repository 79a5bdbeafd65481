package com.eldara.kanjinumbercrossword;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * The puzzle database. problems lists every puzzle with its record and saved time; the other
 * three tables hold the grid, the answer palette and the placed answers of each puzzle, and are
 * loaded from the CSV assets when a puzzle is opened.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "kanjinumbercrossword.db";
	private static final int DB_VERSION = 1;
	private final Context context;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table problems (_id integer primary key, category_id integer, problem_number integer,"
				+ " clear_date text, clear_time integer default 0, answering_time integer default 0);");
		db.execSQL("create table problem_details (problem_id integer, row integer, col integer, square_number integer, val text);");
		db.execSQL("create table answer_lists (problem_id integer, answer_number integer, val text, square_number integer);");
		db.execSQL("create table answers (problem_id integer, square_number integer, answer_number integer default 0);");
		updateCSVToDB("problems", db, "INSERT INTO problems (_id,category_id,problem_number) VALUES (?)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Runs sql once for each line of assets/&lt;name&gt;.csv. The one ? in sql stands for the whole
	 * line: it becomes one placeholder per field, and the fields are bound to them in order.
	 */
	public void updateCSVToDB(String name, SQLiteDatabase db, String sql) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open(name + ".csv"), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				if (line.isEmpty()) continue;
				String[] fields = line.split(",", -1);
				String[] marks = new String[fields.length];
				Arrays.fill(marks, "?");
				db.execSQL(sql.replace("?", TextUtils.join(",", marks)), fields);
			}
			reader.close();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + name + ".csv", e);
		}
	}
}
