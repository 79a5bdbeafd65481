/*
 * Shows the result of a solved puzzle from its arguments: the clear_time text, and the new-record
 * image if is_new_record is set. Home and Next taps go to the listener given to setDialogListener,
 * and Next passes on the category_id argument.
 */
package com.eldara.kanjinumbercrossword;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Clear screen: the solving time, the new-record mark for a record, and Home and Next buttons. */
public class ClearDialog extends Fragment {

	/**
	 * Set through setDialogListener; both click handlers call it without a check, so it must be
	 * set before either button can be tapped.
	 */
	DialogListener listener;

	public interface DialogListener {
		public void onHomeButton();
		public void onNextButton(int categoryId);
	}

	public void setDialogListener(DialogListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.dialog_clear, container, false);
		final Bundle bundle = getArguments();
		((TextView) fragment.findViewById(R.id.textViewClearTime)).setText(bundle.getString("clear_time"));
		// INVISIBLE rather than GONE keeps the image's layout space, so the rest of the screen
		// does not shift.
		fragment.findViewById(R.id.imageViewNewRecord).setVisibility(
				bundle.getBoolean("is_new_record") ? View.VISIBLE : View.INVISIBLE);
		fragment.findViewById(R.id.buttonHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onHomeButton();
			}
		});
		fragment.findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bundle is final so this handler can read category_id from the arguments when
				// it is tapped.
				listener.onNextButton(bundle.getInt("category_id"));
			}
		});
		return fragment;
	}
}
