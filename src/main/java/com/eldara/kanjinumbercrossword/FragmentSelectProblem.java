/*
 * Lists one category's problems from the problems table and opens a tapped one in a
 * FragmentProblem, which replaces this screen and goes on the back stack. The category comes from
 * the category_id argument. The cursor opened in onCreateView backs the adapter while the view
 * exists and is closed in onDestroyView. openProblem copies the chosen row into the new fragment's
 * arguments and writes its problem_number into this fragment's own arguments, where onNextSelected
 * later reads it to find the following problem.
 */
package com.eldara.kanjinumbercrossword;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Problem list of one category, in problem_number order, with each problem's clear date and
 * clear time. A tap opens the problem; FragmentProblem's Next comes back here for the one after.
 */
public class FragmentSelectProblem extends FragmentApp implements FragmentProblem.FragmentProblemListener {

	int category_id;
	CursorAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		category_id = getArguments().getInt("category_id");
		View fragment = inflater.inflate(R.layout.fragment_select_problem, container, false);
		ListView list = (ListView) fragment.findViewById(R.id.list);
		// CursorAdapter needs an _id column; the primary key fills it, so each row's item id is
		// the problem's _id.
		Cursor cursor = db.rawQuery("select * from problems where category_id = ? order by problem_number asc;",
				new String[]{String.valueOf(category_id)});
		adapter = new CursorAdapter(getActivity(), cursor, 0) {
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return LayoutInflater.from(context).inflate(R.layout.list_row_problem, parent, false);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				String clear_date = cursor.getString(cursor.getColumnIndex("clear_date"));
				// clear_time is in seconds. For example, 3725 shows as 01:02:05 (3725/60/60 = 1,
				// 3725/60%60 = 2, 3725%60 = 5). A null clear_date means the problem was never
				// cleared, so the date and the time both show blank even though clear_time
				// defaults to 0.
				int clear_time = cursor.getInt(cursor.getColumnIndex("clear_time"));
				((TextView) view.findViewById(R.id.textViewNo)).setText(
						cursor.getInt(cursor.getColumnIndex("problem_number")) + "匹目");
				((TextView) view.findViewById(R.id.textViewClearDate)).setText(clear_date == null ? "" : clear_date);
				((TextView) view.findViewById(R.id.textViewClearTime)).setText(clear_date == null ? "" :
						String.format("%1$02d", clear_time/60/60) + ":"
					+	String.format("%1$02d", clear_time/60%60) + ":"
					+	String.format("%1$02d", clear_time%60));
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id is the row's _id from the adapter, not the list position.
				openProblem((int) id);
			}
		});
		return fragment;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The cursor belongs to this view; the next onCreateView runs a new query.
		adapter.getCursor().close();
	}

	/** Opens a problem with its row read fresh from the table, and remembers its number. */
	void openProblem(int _id) {
		Cursor row = db.rawQuery("select * from problems where _id = ?;", new String[]{String.valueOf(_id)});
		// Takes it that a row with this _id exists.
		row.moveToFirst();
		Bundle bundle = new Bundle();
		for (String column : new String[]{"_id", "category_id", "problem_number", "clear_time", "answering_time"}) {
			bundle.putInt(column, row.getInt(row.getColumnIndex(column)));
		}
		bundle.putString("clear_date", row.getString(row.getColumnIndex("clear_date")));
		row.close();
		// onNextSelected adds 1 to this number to find the problem after it.
		getArguments().putInt("problem_number", bundle.getInt("problem_number"));

		FragmentProblem fragmentProblem = new FragmentProblem();
		fragmentProblem.setArguments(bundle);
		fragmentProblem.setFragmentProblemListener(this);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.content, fragmentProblem, "FragmentProblem");
		// Back from the problem pops this transaction and shows the list again.
		ft.addToBackStack("FragmentProblem");
		ft.commit();
	}

	/** Back to this list, then on to the problem after the one last opened, if there is one. */
	@Override
	public void onNextSelected(int categoryId) {
		// Flag 0 pops every entry above the one named FragmentSelectProblem and keeps that entry,
		// so this list is on screen before the next problem opens.
		getFragmentManager().popBackStack("FragmentSelectProblem", 0);
		Cursor row = db.rawQuery("select _id from problems where category_id = ? and problem_number = ?;",
				new String[]{String.valueOf(categoryId), String.valueOf(getArguments().getInt("problem_number") + 1)});
		// If the category has no problem numbered one higher (the last one was just solved),
		// nothing opens and the list stays shown.
		if (row.moveToFirst()) {
			openProblem(row.getInt(0));
		}
		row.close();
	}
}
