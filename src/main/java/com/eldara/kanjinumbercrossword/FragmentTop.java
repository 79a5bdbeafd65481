/*
 * Top screen whose three buttons each open FragmentSelectProblem for category 1, 2 or 3 in
 * R.id.content. Each is added to the back stack under the name FragmentSelectProblem, so Back
 * returns here and FragmentSelectProblem.onNextSelected can pop back to that entry.
 */
package com.eldara.kanjinumbercrossword;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Top screen: one button for each category, 1 (7 squares a side), 2 (8) and 3 (9). */
public class FragmentTop extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_top, container, false);
		int[] buttonIds = {R.id.buttonBeginner, R.id.buttonMiddle, R.id.buttonAdvenced};
		for (int i = 0; i < buttonIds.length; i++) {
			// Button index i maps to category i + 1. Each loop turn makes its own final copy, so
			// each handler keeps its own category.
			final int category_id = i + 1;
			fragment.findViewById(buttonIds[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putInt("category_id", category_id);
					FragmentSelectProblem fragmentSelectProblem = new FragmentSelectProblem();
					fragmentSelectProblem.setArguments(bundle);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.content, fragmentSelectProblem, "FragmentSelectProblem");
					ft.addToBackStack("FragmentSelectProblem");
					ft.commit();
				}
			});
		}
		return fragment;
	}
}
