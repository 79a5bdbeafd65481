/*
 * Robolectric tests that start ParentActivity and drive its screens with real clicks and back
 * presses, then check what each screen shows and what the database keeps. Each click helper idles
 * the main looper afterwards, so posted fragment transactions, dialog actions and timer ticks
 * finish before the next assertion. Helpers find grid squares by the number they show and palette
 * entries by their text. Right answers and square counts are read straight from answer_lists and
 * answers, so most tests don't hard-code answers. sql() changes rows, such as a saved
 * answering_time, before a puzzle opens.
 */
package com.eldara.kanjinumbercrossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a user does, from ParentActivity through the top screen and the list. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	ActivityController<ParentActivity> controller;

	@Before
	public void start() {
		// is_sound is static and one test turns it off, so each test sets it back before the
		// activity starts.
		ParentActivity.is_sound = true;
		controller = Robolectric.buildActivity(ParentActivity.class).setup();
		// setup() runs the activity up to resumed; idling then carries out the FragmentTop
		// transaction committed in onCreate.
		idle();
	}

	// ---- helpers ----

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	Fragment shown() {
		// Whatever fragment is in R.id.content, that is, the screen now shown.
		return controller.get().getSupportFragmentManager().findFragmentById(R.id.content);
	}

	void click(View view) {
		view.performClick();
		idle();
	}

	void click(int id) {
		click(shown().getView().findViewById(id));
	}

	ListView list() {
		return (ListView) shown().getView().findViewById(R.id.list);
	}

	ListView openList(int category_id) {
		// Categories 1, 2 and 3 map to the top screen's buttons in the same order FragmentTop
		// uses.
		click(new int[]{R.id.buttonBeginner, R.id.buttonMiddle, R.id.buttonAdvenced}[category_id - 1]);
		return list();
	}

	View listRow(int position) {
		// Builds a fresh row view from the adapter, so it does not depend on the ListView having
		// laid out its rows.
		return list().getAdapter().getView(position, null, list());
	}

	FragmentProblem openProblem(int position) {
		ListView list = list();
		// Passes the adapter's item id, which FragmentSelectProblem opens as the problem's _id.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		idle();
		return (FragmentProblem) shown();
	}

	FragmentProblem open(int category_id, int position) {
		openList(category_id);
		return openProblem(position);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The grid cell of numbered square n. */
	static View square(FragmentProblem p, int n) {
		// Walks every cell of every grid row; cells that have no textViewSquareNumber are skipped.
		for (int i = 0; i < p.tableLayoutMain.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) p.tableLayoutMain.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				View cell = row.getChildAt(j);
				TextView number = (TextView) cell.findViewById(R.id.textViewSquareNumber);
				if (number != null && number.getText().toString().equals(String.valueOf(n))) return cell;
			}
		}
		throw new AssertionError("no square " + n);
	}

	static String word(FragmentProblem p, int n) {
		return text(square(p, n), R.id.textViewWord);
	}

	static boolean footmark(FragmentProblem p, int n) {
		return square(p, n).findViewById(R.id.imageViewFootmark).getVisibility() == View.VISIBLE;
	}

	/** The palette entry showing val. */
	static TextView answer(FragmentProblem p, String val) {
		for (int i = 0; i < p.tableLayoutAnswer.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) p.tableLayoutAnswer.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				TextView answer = (TextView) row.getChildAt(j).findViewById(R.id.textViewAnswer);
				if (answer != null && answer.getText().toString().equals(val)) return answer;
			}
		}
		throw new AssertionError("no answer " + val);
	}

	/**
	 * answer_lists ties each square number of a problem to the palette value that belongs in it.
	 */
	static String rightAnswer(FragmentProblem p, int n) {
		Cursor c = p.db.rawQuery("select val from answer_lists where problem_id = ? and square_number = ?;",
				new String[]{String.valueOf(p._id), String.valueOf(n)});
		c.moveToFirst();
		String val = c.getString(0);
		c.close();
		return val;
	}

	/**
	 * solve and openPuzzleBuildsGridAndPalette take the squares to be numbered from 1 up to this
	 * count.
	 */
	static int squareCount(FragmentProblem p) {
		Cursor c = p.db.rawQuery("select count(*) from answers where problem_id = ?;", new String[]{String.valueOf(p._id)});
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	void place(FragmentProblem p, int n, String val) {
		// A tap on the selected square deselects it, so the square is tapped only when its
		// footmark is hidden.
		if (!footmark(p, n)) click(square(p, n));
		click(answer(p, val));
	}

	/** Places every right answer, the last one clearing the puzzle. */
	void solve(FragmentProblem p) {
		// Counts down, so square 1 is placed last; whichever placement comes last completes the
		// grid.
		for (int n = squareCount(p); n >= 1; n--) place(p, n, rightAnswer(p, n));
	}

	void sql(String sql, Object... args) {
		// A separate helper on the same database file, closed at once.
		SQLiteDatabase db = new DBHelper(controller.get()).getWritableDatabase();
		db.execSQL(sql, args);
		db.close();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void answerDialog(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static int seconds(FragmentProblem p) {
		String[] t = p.textViewTime.getText().toString().split(":");
		// For example, "00:01:40" gives 0 * 3600 + 1 * 60 + 40 = 100.
		return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
	}

	/** Lets the puzzle's one-second timer tick at least once. */
	static void waitTick() throws InterruptedException {
		// 1300 ms is more than one second, so at least one tick is due; idling then runs whatever
		// was posted to the main looper.
		Thread.sleep(1300);
		idle();
	}

	// ---- jobs ----

	@Test
	public void startShowsTopScreen() {
		assertTrue(shown() instanceof FragmentTop);
		assertEquals("FragmentTop", shown().getTag());
		// With only FragmentTop on the back stack, Back finishes the activity.
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void topScreenOpensEachCategoryList() {
		for (int category_id = 1; category_id <= 3; category_id++) {
			openList(category_id);
			assertTrue(shown() instanceof FragmentSelectProblem);
			assertEquals(category_id, ((FragmentSelectProblem) shown()).category_id);
			controller.get().onBackPressed();
			idle();
			assertTrue(shown() instanceof FragmentTop);
		}
	}

	@Test
	public void problemListShowsProblemsInOrderAndOpensOne() {
		ListView list = openList(2);
		// Category 2 has two problems, listed in problem_number order.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("1匹目", text(listRow(0), R.id.textViewNo));
		assertEquals("2匹目", text(listRow(1), R.id.textViewNo));
		// Not yet cleared, so clear_date is null and both the date and the time show blank.
		assertEquals("", text(listRow(0), R.id.textViewClearDate));
		assertEquals("", text(listRow(0), R.id.textViewClearTime));
		// Position 1 is the second problem.
		FragmentProblem p = openProblem(1);
		assertEquals(2, p.problem_number);
		assertEquals(2, p.category_id);
	}

	@Test
	public void openPuzzleBuildsGridAndPalette() {
		FragmentProblem p = open(3, 0);
		assertEquals("1匹目", p.textViewNo.getText().toString());
		assertEquals("00:00:00", p.textViewTime.getText().toString());
		assertEquals(9, p.rc_count);
		// Category 3 uses the bg_red background and a 9-by-9 grid.
		assertEquals(R.drawable.bg_red, shadowOf(p.imageViewBG.getDrawable()).getCreatedFromResId());
		assertEquals(9, p.tableLayoutMain.getChildCount());
		for (int i = 0; i < 9; i++) {
			assertEquals(9, ((ViewGroup) p.tableLayoutMain.getChildAt(i)).getChildCount());
		}
		int squares = squareCount(p);
		for (int n = 1; n <= squares; n++) {
			assertEquals("", word(p, n));
			// answer() throws if a right answer is missing from the palette.
			answer(p, rightAnswer(p, n));
		}
		TableLayout palette = p.tableLayoutAnswer;
		// The first row holds 9 answers and the erase button, and the second holds the rest. With
		// N squares that is N - 9 entries, one palette entry per square.
		assertEquals(2, palette.getChildCount());
		assertEquals(10, ((ViewGroup) palette.getChildAt(0)).getChildCount());
		assertTrue(((ViewGroup) palette.getChildAt(0)).getChildAt(9).findViewById(R.id.buttonErase) != null);
		assertEquals(squares - 9, ((ViewGroup) palette.getChildAt(1)).getChildCount());
	}

	@Test
	public void selectingASquareShowsItsFootmarkAndTappingAgainHidesIt() {
		FragmentProblem p = open(1, 0);
		click(square(p, 1));
		assertTrue(footmark(p, 1));
		click(square(p, 2));
		assertFalse(footmark(p, 1));
		assertTrue(footmark(p, 2));
		click(square(p, 2));
		assertFalse(footmark(p, 2));
		// 0 stands for no square selected.
		assertEquals(0, p.selected_square_number);
	}

	@Test
	public void placedAnswerMovesBetweenSquaresAndGreysItsPaletteEntry() {
		FragmentProblem p = open(1, 0);
		String val = rightAnswer(p, 3);
		place(p, 1, val);
		assertEquals(val, word(p, 1));
		// A value in use turns grey (#999999) in the palette; unused values stay black.
		assertEquals(Color.parseColor("#999999"), answer(p, val).getCurrentTextColor());
		assertEquals(Color.parseColor("#000000"), answer(p, rightAnswer(p, 1)).getCurrentTextColor());
		place(p, 2, val);
		// Placing a value in a second square takes it out of the first, so a value stands in at
		// most one square.
		assertEquals("", word(p, 1));
		assertEquals(val, word(p, 2));
		click(square(p, 2));
		// Square 2 is still selected after the placement, so the previous tap deselected it. This
		// palette tap, with no square selected, must leave both squares as they were.
		click(answer(p, rightAnswer(p, 1)));
		assertEquals(val, word(p, 2));
		assertEquals("", word(p, 1));
	}

	@Test
	public void eraseBlanksTheSelectedSquare() {
		FragmentProblem p = open(1, 0);
		place(p, 1, rightAnswer(p, 2));
		click(p.tableLayoutAnswer.findViewById(R.id.buttonErase));
		assertEquals("", word(p, 1));
		// Erasing frees the value, and its palette entry turns black again.
		assertEquals(Color.parseColor("#000000"), answer(p, rightAnswer(p, 2)).getCurrentTextColor());
	}

	@Test
	public void resetConfirmedBlanksAnswersAndTimeCancelledChangesNothing() {
		// 100 saved seconds show as 00:01:40.
		sql("update problems set answering_time = 100 where _id = 1;");
		FragmentProblem p = open(1, 0);
		place(p, 1, rightAnswer(p, 1));
		click(R.id.buttonReset);
		// Cancel keeps the answers and the time.
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(rightAnswer(p, 1), word(p, 1));
		assertEquals("00:01:40", p.textViewTime.getText().toString());
		click(R.id.buttonReset);
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", word(p, 1));
		assertFalse(footmark(p, 1));
		assertEquals("00:00:00", p.textViewTime.getText().toString());
	}

	@Test
	public void hintExplainsWithoutSelectionAndFillsTheSquareAfterTheAd() throws InterruptedException {
		FragmentProblem p = open(2, 0);
		click(R.id.buttonHint);
		// With no square selected, the hint shows only an explanation dialog.
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("まず初めに"));
		answerDialog(AlertDialog.BUTTON_POSITIVE);

		click(square(p, 4));
		waitTick();
		int time = seconds(p);
		assertTrue(time >= 1);
		// recreate() destroys and rebuilds the activity; the running time and the selected square
		// must come through.
		controller.recreate();
		idle();
		p = (FragmentProblem) shown();
		assertTrue(seconds(p) >= time);
		assertTrue(footmark(p, 4));

		click(R.id.buttonHint);
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		// The hint's answer is checked only after the activity has gone through pause, stop,
		// restart and resume.
		controller.pause().stop().restart().resume();
		idle();
		assertEquals(rightAnswer(p, 4), word(p, 4));
	}

	@Test
	public void timerCountsWhileShownStopsWhilePausedAndIsKeptWithTheAnswers() throws InterruptedException {
		FragmentProblem p = open(1, 0);
		waitTick();
		assertTrue(seconds(p) >= 1);
		// While the activity is paused, the time must not advance.
		controller.pause();
		int paused = seconds(p);
		waitTick();
		assertEquals(paused, seconds(p));
		controller.resume();
		waitTick();
		assertTrue(seconds(p) > paused);

		place(p, 1, rightAnswer(p, 1));
		// Leaving with Back keeps the time and the placed answer for the next opening.
		click(R.id.buttonBack);
		int left = seconds(p);
		p = openProblem(0);
		assertEquals(left, seconds(p));
		assertEquals(rightAnswer(p, 1), word(p, 1));
	}

	@Test
	public void solvingShowsClearScreenAndKeepsTheRecord() throws InterruptedException {
		// With 600 seconds saved, the clear time is 10 minutes plus the few seconds the solve
		// takes, hence 00:10:0x.
		sql("update problems set answering_time = 600 where _id = 1;");
		FragmentProblem p = open(1, 0);
		solve(p);
		Fragment clear = shown();
		assertTrue(clear instanceof ClearDialog);
		String time = text(clear.getView(), R.id.textViewClearTime);
		assertTrue(time.matches("00:10:0\\d"));
		assertTrue(shadowOf(p.sp_problem).wasResourcePlayed(R.raw.clear));
		// The first clear is always a new record.
		assertEquals(View.VISIBLE, clear.getView().findViewById(R.id.imageViewNewRecord).getVisibility());

		click(R.id.buttonHome);
		assertTrue(shown() instanceof FragmentTop);
		openList(1);
		// The clear date is stored in yyyy/MM/dd form.
		String today = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE).format(new Date());
		assertEquals(today, text(listRow(0), R.id.textViewClearDate));
		assertEquals(time, text(listRow(0), R.id.textViewClearTime));
		// After a clear, the reopened puzzle starts from zero with empty squares.
		p = openProblem(0);
		assertEquals("00:00:00", p.textViewTime.getText().toString());
		assertEquals("", word(p, 1));

		click(R.id.buttonBack);
		// Starting the second solve at 3600 seconds makes it slower than the recorded time, so it
		// is no new record and the list keeps the first time.
		sql("update problems set answering_time = 3600 where _id = 1;");
		solve(p = openProblem(0));
		assertEquals(View.INVISIBLE, shown().getView().findViewById(R.id.imageViewNewRecord).getVisibility());
		assertTrue(text(shown().getView(), R.id.textViewClearTime).matches("01:00:0\\d"));
		// Back from the clear screen: the puzzle starts again from zero, counting once a second.
		long start = System.currentTimeMillis();
		controller.get().onBackPressed();
		idle();
		assertEquals("00:00:00", p.textViewTime.getText().toString());
		waitTick();
		// At most one tick per second has passed since Back.
		assertTrue(seconds(p) >= 1 && seconds(p) <= (System.currentTimeMillis() - start) / 1000);
		assertEquals("", word(p, 1));
		click(R.id.buttonHome);
		openList(1);
		assertEquals(time, text(listRow(0), R.id.textViewClearTime));
	}

	@Test
	public void clearScreenNextOpensTheFollowingProblemThenStaysOnTheList() {
		solve(open(3, 0));
		// Next after problem 1 of category 3 opens problem 2.
		click(R.id.buttonNext);
		FragmentProblem p = (FragmentProblem) shown();
		assertEquals(2, p.problem_number);
		assertEquals(3, p.category_id);
		solve(p);
		// Category 3 has no problem 3, so Next leaves the list shown.
		click(R.id.buttonNext);
		assertTrue(shown() instanceof FragmentSelectProblem);
	}

	@Test
	public void puzzleHomeAndBackButtons() {
		open(1, 0);
		click(R.id.buttonHome);
		assertTrue(shown() instanceof FragmentTop);
		open(1, 0);
		click(R.id.buttonBack);
		assertTrue(shown() instanceof FragmentSelectProblem);
	}

	@Test
	public void tapsPlayTheirSoundsAndLeavingPlaysTheCategoryVoice() {
		// ParentActivity plays these voices for categories 1, 2 and 3, in that order, when the
		// player leaves a puzzle.
		int[] voices = {R.raw.neko, R.raw.neko2, R.raw.lion};
		for (int category_id = 1; category_id <= 3; category_id++) {
			FragmentProblem p = open(category_id, 0);
			click(square(p, 1));
			click(answer(p, rightAnswer(p, 2)));
			click(p.tableLayoutAnswer.findViewById(R.id.buttonErase));
			click(R.id.buttonReset);
			answerDialog(AlertDialog.BUTTON_NEGATIVE);
			for (int sound : new int[]{R.raw.select, R.raw.commit, R.raw.erase, R.raw.reset}) {
				assertTrue(shadowOf(p.sp_problem).wasResourcePlayed(sound));
			}
			// The voice plays only once the player leaves the puzzle with Home.
			assertFalse(shadowOf(ParentActivity.sp_voice).wasResourcePlayed(voices[category_id - 1]));
			click(R.id.buttonHome);
			assertTrue(shadowOf(ParentActivity.sp_voice).wasResourcePlayed(voices[category_id - 1]));
		}
		// With is_sound false, neither sound pool may play.
		ParentActivity.is_sound = false;
		// Clears the earlier neko plays so they don't satisfy the check below.
		shadowOf(ParentActivity.sp_voice).clearPlayed();
		FragmentProblem p = open(1, 0);
		click(square(p, 1));
		click(R.id.buttonHome);
		assertFalse(shadowOf(p.sp_problem).wasResourcePlayed(R.raw.select));
		assertFalse(shadowOf(ParentActivity.sp_voice).wasResourcePlayed(R.raw.neko));
	}

	// ---- rules ----

	@Test
	public void updateCSVToDBBindsAnEmptyLastField() {
		DBHelper helper = new DBHelper(controller.get());
		SQLiteDatabase db = helper.getWritableDatabase();
		// The row's line ends in a comma. split with limit -1 keeps that empty last field, so five
		// values are bound to five placeholders.
		helper.updateCSVToDB("problem_details_2", db,
				"INSERT INTO problem_details (problem_id,row,col,square_number,val) VALUES (?)");
		Cursor c = db.rawQuery("select square_number, val from problem_details where problem_id = ? and row = ? order by col;",
				new String[]{"2", "1"});
		assertEquals(7, c.getCount());
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		assertEquals("電", c.getString(1));
		c.moveToNext();
		// The second cell of row 1 has square_number -1, and its empty field comes back as ""
		// rather than null.
		assertEquals(-1, c.getInt(0));
		assertEquals("", c.getString(1));
		c.close();
		helper.close();
	}
}
