/*
 * Runs one crossword puzzle screen. It builds the square grid and the answer palette from the
 * problem_details and answer_lists tables, stores each placement in the answers table, and redraws
 * everything through dataRefresh after every change. onCreateView reads the problem ids and times
 * from the arguments and reloads the puzzle data from CSV when nothing has been placed yet;
 * onActivityCreated then uses those values to lay out the views and start a one-second clock.
 * Clicks set selected_square_number, which the answer, erase and hint paths all act on. When every
 * answer_lists row is matched, the best time is recorded, progress is cleared and ClearDialog
 * replaces the screen.
 */
package com.eldara.kanjinumbercrossword;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.maio.sdk.android.FailNotificationReason;
import jp.maio.sdk.android.MaioAds;
import jp.maio.sdk.android.MaioAdsListener;

/**
 * Implements ClearDialog.DialogListener so the clear dialog can send the player home or to the
 * next problem through onHomeButton and onNextButton.
 */
public class FragmentProblem extends FragmentApp implements ClearDialog.DialogListener {

	ImageView imageViewBG;
	TableLayout tableLayoutMain,tableLayoutAnswer;
	Button buttonHome,buttonBack,buttonReset,buttonHint;
	/**
	 * 0 means no square is selected; otherwise it holds the number printed on the chosen answer
	 * square, which is the key used against answers.square_number.
	 */
	int selected_square_number;
	int _id,category_id,problem_number;
	TextView textViewNo,textViewTime;
	/**
	 * While either flag is true, the timer tick skips counting, so the clock stops after a clear
	 * and while the fragment is paused.
	 */
	boolean is_clear,is_background;
	String clear_date;
	/**
	 * Best time in seconds from the arguments; 0 is treated as "no record yet" when deciding on a
	 * new record.
	 */
	int clear_time;
	/**
	 * Elapsed seconds on this problem, counted by the timer and persisted to
	 * problems.answering_time.
	 */
	int answering_time;
	SoundPool sp_problem;
	Timer timer;
	int sound_id_select,sound_id_commit,sound_id_erase,sound_id_reset,sound_id_clear;
	/**
	 * rc_count is the grid's row and column count (7, 8 or 9 by category) and also decides where
	 * the answer palette wraps.
	 */
	int rc_count,cell_id_blank,cell_id_val,cell_id_square,cell_id_answer,cell_id_answer_erase;
	/**
	 * Static so the ad listener and onStart share it; true means no hint reward is pending, false
	 * means the next onStart fills the selected square.
	 */
	static boolean is_maio_skipped;

	FragmentProblemListener listener;
	private final static int TIMER_PERIOD = 1000;
	/**
	 * Created with the looper of the thread that builds the fragment; timer ticks are posted
	 * through it so view updates run there instead of on the Timer thread.
	 */
	Handler handler = new Handler();
	
	public void setFragmentProblemListener(FragmentProblemListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("yusei", "FragmentProgram:onSaveInstanceState");
		// Both are saved so a recreated fragment keeps its clock and keeps the selection that a
		// pending hint reward will be applied to.
		outState.putInt("AnsweringTime", answering_time);
		outState.putInt("SelectedSquareNumber", selected_square_number);
		Log.d("yusei", "FragmentProgram:onSaveInstanceState:selected_square_number"+selected_square_number);
		super.onSaveInstanceState(outState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container,Bundle savedInstanceState){
    	
    	super.onCreateView(inflater, container, savedInstanceState);
    	
    	_id = getArguments().getInt("_id");
    	category_id = getArguments().getInt("category_id");
    	problem_number = getArguments().getInt("problem_number");
    	clear_date = getArguments().getString("clear_date");
    	
    	clear_time = getArguments().getInt("clear_time");
    	
		Log.d("yusei", "FragmentProgram:savedInstanceState" + savedInstanceState);
    	// A restored fragment takes its values from the saved state; a fresh one starts from the
    	// arguments with no selection and no pending reward.
    	if (savedInstanceState != null) {
    		answering_time = savedInstanceState.getInt("AnsweringTime");
    		selected_square_number = savedInstanceState.getInt("SelectedSquareNumber");
    	} else {
        	answering_time = getArguments().getInt("answering_time");
        	is_maio_skipped = true;
        	selected_square_number = 0;
    	}
    	
    	View fragment = inflater.inflate(R.layout.fragment_problem, container,
                false);

        imageViewBG = (ImageView)fragment.findViewById(R.id.imageViewBG);
        buttonHome = (Button)fragment.findViewById(R.id.buttonHome);
        buttonBack = (Button)fragment.findViewById(R.id.buttonBack);
        buttonReset = (Button)fragment.findViewById(R.id.buttonReset);
        textViewNo = (TextView)fragment.findViewById(R.id.textViewNo);
        textViewTime = (TextView)fragment.findViewById(R.id.textViewTime);
        tableLayoutMain = (TableLayout)fragment.findViewById(R.id.tableLayoutMain);
        tableLayoutAnswer = (TableLayout)fragment.findViewById(R.id.tableLayoutAnswer);
        buttonHint = (Button)fragment.findViewById(R.id.buttonHint);
        
        // Releases any pool left from an earlier view of this fragment before loading the five
        // sounds again.
        if (sp_problem != null) sp_problem.release();
        sp_problem = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        sound_id_select = sp_problem.load(getActivity(), R.raw.select, 1);
        sound_id_commit = sp_problem.load(getActivity(), R.raw.commit, 1);
        sound_id_erase = sp_problem.load(getActivity(), R.raw.erase, 1);
        sound_id_reset = sp_problem.load(getActivity(), R.raw.reset, 1);
        sound_id_clear = sp_problem.load(getActivity(), R.raw.clear, 1);
        
        //回答が1つも無ければ問題データをCSVから読み直す
		Cursor row = db.rawQuery("select count(*) as count from answers where answer_number > 0 and problem_id = ?;", new String[]{String.valueOf(_id)});
		// All three tables are emptied before the CSV inserts so reloading cannot duplicate rows;
		// the reload only happens when no answers row has an answer_number above 0.
		if (row.moveToFirst()) {
			if (row.getInt(row.getColumnIndex("count")) == 0) {
		        db.execSQL("delete from problem_details where problem_id = ?;",new Object[]{String.valueOf(_id)});
				db.execSQL("delete from answer_lists where problem_id = ?;",new Object[]{String.valueOf(_id)});
				db.execSQL("delete from answers where problem_id = ?;",new Object[]{String.valueOf(_id)});
				dbHelper.updateCSVToDB("problem_details_"+_id,db,"INSERT INTO problem_details (problem_id,row,col,square_number,val) VALUES (?)");
				dbHelper.updateCSVToDB("answer_lists_"+_id,db,"INSERT INTO answer_lists (problem_id,answer_number,val,square_number) VALUES (?)");
				dbHelper.updateCSVToDB("answers_"+_id,db,"INSERT INTO answers (problem_id,square_number) VALUES (?)");
			}
		}
		row.close();

        return fragment;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        cell_id_blank = R.layout.image_view_cell_blank;
        cell_id_val = R.layout.image_view_cell_val;
        cell_id_square = R.layout.image_view_cell_square;
        cell_id_answer = R.layout.answer_cell;
        cell_id_answer_erase = R.layout.answer_cell_erase;
        
		// Any other category leaves rc_count at 0 and the background image unchanged.
		if (category_id == 1) {
			imageViewBG.setImageDrawable(getImageByName(getActivity().getResources().getIdentifier("bg_yellow", "drawable", "com.eldara.kanjinumbercrossword"),getActivity()));
			rc_count = 7;
		} else if (category_id == 2) {
			imageViewBG.setImageDrawable(getImageByName(getActivity().getResources().getIdentifier("bg_green", "drawable", "com.eldara.kanjinumbercrossword"),getActivity()));
			rc_count = 8;
		} else if (category_id == 3) {
			imageViewBG.setImageDrawable(getImageByName(getActivity().getResources().getIdentifier("bg_red", "drawable", "com.eldara.kanjinumbercrossword"),getActivity()));
			rc_count = 9;
		}

		textViewNo.setText(String.valueOf(problem_number)+"匹目");
		textViewNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.menu_text_size) / fontScale);
		textViewTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.menu_text_size) / fontScale);
		
		buttonHome.setOnClickListener(new View.OnClickListener() {           
			@Override
			public void onClick(View v) {
				// popBackStack with a name and flags 0 pops entries down to that named
				// transaction, leaving it on top.
				getFragmentManager().popBackStack("FragmentTop", 0);
			}
		});
        buttonBack.setOnClickListener(new View.OnClickListener() {           
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack("FragmentSelectProblem", 0);
			}
		});

        buttonReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        if (ParentActivity.is_sound) sp_problem.play(sound_id_reset, 1, 1, 0, 0, 1f);

				// リセットの確認
				new AlertDialog.Builder(getActivity())
						.setTitle("問題を最初からやり直すニャ。")
						.setMessage("回答はすべてリセットされて空白になるニャ。")
						.setPositiveButton("やり直すニャ", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
						        
								// The database is reset first, then the selection, footmarks and
								// clock, and dataRefresh redraws the empty grid from the cleared
								// answers.
								db.execSQL("update problems set answering_time = 0 where _id = ?;",new Object[]{_id});
						        db.execSQL("update answers set answer_number = 0 where problem_id = ?;",new Object[]{_id});

						        //選択と足跡を解除
						        selected_square_number = 0;
								for (int i = 0; i < tableLayoutMain.getChildCount(); i++) {
									TableRow row1 = (TableRow) tableLayoutMain.getChildAt(i);
									for (int j = 0; j < row1.getChildCount(); j++) {
										FrameLayout frame1 = (FrameLayout) row1.getChildAt(j);
										ImageView imageViewFootmark = (ImageView) frame1.findViewById(R.id.imageViewFootmark);
										if (imageViewFootmark != null) {
											imageViewFootmark.setVisibility(View.INVISIBLE);
										}
									}
								}

								answering_time = 0;
								// Formats seconds as hours, minutes and seconds with two digits
								// each; for example 3725 gives 3725/3600=1, 3725/60%60=2 and
								// 3725%60=5, so "01:02:05".
								textViewTime.setText(
										String.format("%1$02d", answering_time/60/60) + ":"
									+	String.format("%1$02d", answering_time/60%60) + ":"
									+	String.format("%1$02d", answering_time%60)
									);

								//回答の文字を更新
								dataRefresh();
							}
						})
						.setNegativeButton("やめとくニャン〜", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Cancelが押されたときの処理
							}
						})
						.setCancelable(false)
						.create()
						.show();

			}
		});
		
		buttonHint.setOnClickListener(new View.OnClickListener() {           
			@Override
			public void onClick(View v) {
				// A hint needs a selected square, since the reward is written to that square;
				// without one only an explanation dialog is shown.
				if (selected_square_number != 0) {
					
					new AlertDialog.Builder(getActivity())
							.setTitle("ヒントを表示するニャ。")
							.setMessage("この機能は選択したマスに答えを入れてくれるニャ。('∀`)\n" +
									"\n" +
									"動画視聴でマスに答えを入れますかニャ？")
							.setPositiveButton("視聴するニャン〜", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Nothing is filled in here; the reward is applied in onStart
									// once the ad listener has stored a not-skipped result.
									if(MaioAds.canShow("YOUR_MAIO_ZONE_ID")) {
										Log.d("yusei", "MaioAds:selected_square_number:"+selected_square_number);
										MaioAds.show("YOUR_MAIO_ZONE_ID");
									}

								}
							})
							.setNegativeButton("やめとくニャン〜", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Cancelが押されたときの処理
								}
							})
							.setCancelable(false)
							.create()
							.show();
					
					
				} else {
					
					new AlertDialog.Builder(getActivity())
							.setTitle("ヒントを表示するニャ。")
							.setMessage("この機能は選択したマスに答えを入れてくれるニャ。('∀`)\n" +
									"\n" +
									"まず初めに答えを入れたいマスを選択してくださいニャン♪ヽ(^。^)ノ")
							.setPositiveButton("OKニャン！", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.setCancelable(false)
							.create()
							.show();
					
				}
			}
		});
		
		MaioAds.init(getActivity(), "YOUR_MAIO_MEDIA_ID", new MaioAdsListener() {
			@Override
			public void onInitialized() {
			}

			@Override
			public void onFailed(FailNotificationReason reason, String zoneId) {
			}

			@Override
			public void onChangedCanShow(String zoneId, boolean newValue) {
			}

			@Override
			public void onOpenAd(String zoneId) {
			}

			@Override
			public void onStartedAd(String zoneId) {
			}

			@Override
			public void onFinishedAd(int p,boolean skipped,int reward,String zoneId) {
				Log.d("yusei", "MaioAdsListener:onFinishedAd");
				Log.d("yusei", "MaioAdsListener:onFinishedAd:skipped:"+skipped);
				Log.d("yusei", "MaioAdsListener:onFinishedAd:FragmentProblem.is_maio_skipped:"+FragmentProblem.is_maio_skipped);
				// Records whether the finished ad was skipped; onStart reads this value and resets
				// it to true after granting the hint.
				FragmentProblem.is_maio_skipped = skipped;
			}

			@Override
			public void onClosedAd(String zoneId) {
			}

			@Override
			public void onClickedAd(String zoneId) {
			}
		});

		//タイマーの処理
		if (timer != null) timer.cancel();
		// Any earlier timer is cancelled first so a recreated view never has two clocks adding
		// seconds.
		timer = new Timer(false);
    	timer.schedule(new TimerTask() {
    		
    		@Override
    		public void run() {
    			handler.post(new Runnable() {
    				public void run() {
						// Ticks arrive every TIMER_PERIOD milliseconds after a first delay of the
						// same length, each adding one second while the puzzle is open and
						// unsolved.
						if (!is_clear && !is_background) {
							answering_time++;
							textViewTime.setText(
									String.format("%1$02d", answering_time/60/60) + ":"
											+	String.format("%1$02d", answering_time/60%60) + ":"
											+	String.format("%1$02d", answering_time%60)
							);
						}
    		        }
    		    });
    		}
    	}, TIMER_PERIOD, TIMER_PERIOD);
	    textViewTime.setText(
	    		String.format("%1$02d", answering_time/60/60) + ":"
			+	String.format("%1$02d", answering_time/60%60) + ":"
			+	String.format("%1$02d", answering_time%60)
        );
        // Reset here because the fields may still hold values from an earlier view of the same
        // fragment.
        is_clear = false;
        is_background = false;

        Point point = DisplaySizeCheck.getDisplaySize(getActivity());
        // One spare cell-width of margin; it is subtracted twice from the usable height below.
        float spaceSize = point.x / (rc_count + 1);
        float answerRealCellSize = getResources().getDimensionPixelSize(R.dimen.answercell_size);
        float tableWidth = point.x;
        // Height left for the grid after the menu bar, the ad area and the two margins.
        float tableHeight = point.y - (getResources().getDimensionPixelSize(R.dimen.problem_menu_height)+getResources().getDimensionPixelSize(R.dimen.ad_height)+spaceSize*2);
        float cellSize = getResources().getDimensionPixelSize(R.dimen.cell_size);

        ViewGroup.LayoutParams paramsMain = tableLayoutMain.getLayoutParams();
        // The grid is first sized at its natural cell size (plus 4 px) and then scaled to fit, so
        // cell layouts keep fixed pixel sizes.
        paramsMain.width = (int)(rc_count*cellSize) + 4;
        paramsMain.height = (int)(rc_count*cellSize) + 4;
        tableLayoutMain.setLayoutParams(paramsMain);
        float diff;
        // The smaller of width and height decides the scale. For example, with rc_count 7 and
        // cellSize 100 the natural size is 700; if that side is 635 then mainSize is 635-75=560,
        // scale 0.8 and diff 70, so the grid moves up 70 px to close the gap left by scaling about
        // its centre.
        if (tableWidth > tableHeight) {
            float mainSize = tableHeight-(3*cellSize/4);
            tableLayoutMain.setScaleX(mainSize/(rc_count*cellSize));
            tableLayoutMain.setScaleY(mainSize/(rc_count*cellSize));
            diff = (rc_count*cellSize - mainSize) / 2;
            tableLayoutMain.setTranslationY(-diff);
        } else {
            float mainSize = tableWidth-(3*cellSize/4);
            tableLayoutMain.setScaleX(mainSize/(rc_count*cellSize));
            tableLayoutMain.setScaleY(mainSize/(rc_count*cellSize));
            diff = (rc_count*cellSize - mainSize) / 2;
            tableLayoutMain.setTranslationY(-diff);
        }

        ViewGroup.LayoutParams paramsAnswer = tableLayoutAnswer.getLayoutParams();
        // Sized for rc_count+1 cells in a row, enough for rc_count answers plus the erase button,
        // and two rows high, then scaled to the screen width.
        paramsAnswer.width = (int)((rc_count+1)*answerRealCellSize);
        paramsAnswer.height = (int)(2*answerRealCellSize);
        tableLayoutAnswer.setLayoutParams(paramsAnswer);
        tableLayoutAnswer.setScaleX((float)point.x / paramsAnswer.width);
        tableLayoutAnswer.setScaleY((float)point.x / paramsAnswer.width);
        // Moved up by twice diff to follow the grid, which lost diff at its top and its bottom
        // when scaled.
        tableLayoutAnswer.setTranslationY(-diff*2);

        Log.d("yusei", "paramsAnswer.width:"+paramsAnswer.width);
        Log.d("yusei", "answerRealCellSize:"+answerRealCellSize);
        Log.d("yusei", "tableWidth:"+tableWidth);
        Log.d("yusei", "tableHeight:"+tableHeight);
        Log.d("yusei", "cellSize:"+cellSize);

        //開始処理
		Cursor row = db.rawQuery("select * from problem_details where problem_id = ? order by row asc, col asc;", new String[]{String.valueOf(_id)});
		// Rows come ordered by row and column so cells are added left to right, one TableRow per
		// grid row.
		TableRow tableRow = null;
		for (boolean f = row.moveToFirst();f;f = row.moveToNext()) {
			int col = row.getInt(row.getColumnIndex("col"));
			int square_number = row.getInt(row.getColumnIndex("square_number"));
			String val = row.getString(row.getColumnIndex("val"));
			
			// With columns numbered from 1 to rc_count, only column 1 leaves remainder 1, so each
			// grid row starts a new TableRow.
			if (col % rc_count==1) {
				tableRow = new TableRow(getActivity());
				tableLayoutMain.addView(tableRow,new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
				tableRow.setGravity(Gravity.CENTER);
			}
			
			// square_number -1 is a blank cell, 0 a fixed cell showing val, and anything above 0
			// an answer square the player fills.
			if (square_number==-1) {
				FrameLayout frame = (FrameLayout)getActivity().getLayoutInflater().inflate(cell_id_blank,null);
				tableRow.addView(frame);
			} else if (square_number==0) {
				FrameLayout frame = (FrameLayout)getActivity().getLayoutInflater().inflate(cell_id_val,null);
				TextView textViewWord = (TextView)frame.findViewById(R.id.textViewWord);
				textViewWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.celltext_size) / fontScale);
				tableRow.addView(frame);
				textViewWord.setText(val);
			} else {
				FrameLayout frame = (FrameLayout)getActivity().getLayoutInflater().inflate(cell_id_square,null);
				TextView textViewWord = (TextView)frame.findViewById(R.id.textViewWord);
				TextView textViewSquareNumber = (TextView)frame.findViewById(R.id.textViewSquareNumber);
				textViewWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.celltext_size) / fontScale);
				textViewSquareNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.cellsubtext_size) / fontScale);
				ImageView imageViewFootmark = (ImageView)frame.findViewById(R.id.imageViewFootmark);
				imageViewFootmark.setVisibility(View.INVISIBLE);
				tableRow.addView(frame);
				
				textViewSquareNumber.setText(String.valueOf(square_number));
				textViewWord.setText("");
				
				frame.setClickable(true);
				frame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

				        if (ParentActivity.is_sound) sp_problem.play(sound_id_select, 1, 1, 0, 0, 1f);

						// Tapping the selected square again clears the selection; tapping another
						// one selects it. The number is read back from the label set just above.
						if (selected_square_number == Integer.valueOf(textViewSquareNumber.getText().toString())) {
							selected_square_number = 0;
						} else {
							selected_square_number = Integer.valueOf(textViewSquareNumber.getText().toString());
						}
						dataRefresh();
					}
				});
			}
		}
		row.close();
        // The palette lists the candidate answers in answer_number order; answers_lists also holds
        // the square each answer belongs to, used for the correctness check.
        Cursor row2 = db.rawQuery("select * from answer_lists where problem_id = ? order by answer_number asc;", new String[]{String.valueOf(_id)});
		boolean f = row2.moveToFirst();
		TableRow rowAns = new TableRow(getActivity());
        tableLayoutAnswer.addView(rowAns,new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		for (;f;f = row2.moveToNext()) {
			final int answer_number = row2.getInt(row2.getColumnIndex("answer_number"));
			String val = row2.getString(row2.getColumnIndex("val"));
			//answerのレイアウトを作成再生
			if (answer_number == (rc_count+1)) {
				//消去ボタンを配置
		        FrameLayout frame = (FrameLayout)getActivity().getLayoutInflater().inflate(cell_id_answer_erase,null);
		        // When answer rc_count+1 is reached, the erase button closes the first row and a
		        // new row begins, so the first row holds answers 1 to rc_count plus erase.
		        Button buttonErase = (Button) frame.findViewById(R.id.buttonErase);
				rowAns.addView(frame);
				buttonErase.setOnClickListener(new View.OnClickListener() {           
					@Override
					public void onClick(View v) {
						if (selected_square_number != 0) {
					        if (ParentActivity.is_sound) sp_problem.play(sound_id_erase, 1, 1, 0, 0, 1f);
							// Erasing sets the selected square back to answer_number 0, which the
							// joins in dataRefresh no longer match, so the square shows empty.
							db.execSQL("update answers set answer_number = 0 where problem_id = ? and square_number = ?;",new Object[]{_id,selected_square_number});
							dataRefresh();
						}
					}
				});

				rowAns = new TableRow(getActivity());
				tableLayoutAnswer.addView(rowAns,new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));				
			}
			
			FrameLayout frame = (FrameLayout)getActivity().getLayoutInflater().inflate(cell_id_answer,null);
			
			rowAns.addView(frame);
			TextView textViewAnswer = (TextView)frame.findViewById(R.id.textViewAnswer);
			textViewAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.answercelltext_size) / fontScale);
			textViewAnswer.setText(val);
			
			textViewAnswer.setClickable(true);
			textViewAnswer.setOnClickListener(new View.OnClickListener() {           
				@Override
				public void onClick(View v) {
					if (selected_square_number != 0) {
				        if (ParentActivity.is_sound) sp_problem.play(sound_id_commit, 1, 1, 0, 0, 1f);
				        // The first update frees this answer from any square already holding it,
				        // so each answer sits on one square at most; the second places it on the
				        // selected square.
				        db.execSQL("update answers set answer_number = 0 where problem_id = ? and answer_number = ?;",new Object[]{_id,answer_number});
						db.execSQL("update answers set answer_number = ? where problem_id = ? and square_number = ?;",new Object[]{answer_number,_id,selected_square_number});
						dataRefresh();
					}
				}
			});
		}
		row2.close();
    }
        
    /**
     * Redraws the screen from the database: footmarks for the selection, square text from answers
     * joined to answer_lists, grey palette entries for answers in use, and then checks for a
     * solved puzzle. Every change made elsewhere ends by calling it.
     */
    public void dataRefresh() {
        //まず解除する
    	for (int i = 0; i < tableLayoutMain.getChildCount(); i++) {
			TableRow row = (TableRow) tableLayoutMain.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				FrameLayout frame = (FrameLayout) row.getChildAt(j);
				ImageView imageViewFootmark = (ImageView) frame.findViewById(R.id.imageViewFootmark);
				// Only answer-square cells have a footmark view, so blank and fixed cells are
				// skipped.
				if (imageViewFootmark != null) {
					TextView textViewSquareNumber = (TextView)frame.findViewById(R.id.textViewSquareNumber);
					if (	Integer.valueOf( textViewSquareNumber.getText().toString() ) == selected_square_number
						 && selected_square_number > 0 ) {
						imageViewFootmark.setVisibility(View.VISIBLE);
					} else {
						imageViewFootmark.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
    	
    	//まず回答の全体を読み込む
    	Cursor rowAns = db.rawQuery(
    			"select a.square_number, al.val, al.answer_number from answers as a"
    			+" inner join answer_lists as al on al.problem_id = a.problem_id and al.answer_number = a.answer_number"
    			+" where a.problem_id = ?;",
    			new String[]{String.valueOf(_id)});
    	// Each cell below rescans this cursor from its first row, so the result set is read once
    	// per cell.
    	rowAns.moveToFirst();

        //マスの文字を更新する
		for (int i = 0; i < tableLayoutMain.getChildCount(); i++) {
			TableRow row = (TableRow) tableLayoutMain.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				FrameLayout frame = (FrameLayout) row.getChildAt(j);
				TextView textViewWord = (TextView)frame.findViewById(R.id.textViewWord);
				TextView textViewSquareNumber = (TextView)frame.findViewById(R.id.textViewSquareNumber);
				//数値の欄
				if (textViewSquareNumber != null && !textViewSquareNumber.getText().toString().equals("")) {
					textViewWord.setText("");
					for (boolean f = rowAns.moveToFirst();f;f = rowAns.moveToNext()) {
						if (	rowAns.getInt(rowAns.getColumnIndex("square_number"))
								== Integer.valueOf(textViewSquareNumber.getText().toString())) {
							textViewWord.setText(rowAns.getString(rowAns.getColumnIndex("val")));
							break;
						}
					}
				}
			}
		}

        //回答マスの色を更新する
		for (int i = 0; i < tableLayoutAnswer.getChildCount(); i++) {
			TableRow row = (TableRow) tableLayoutAnswer.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				FrameLayout frame = (FrameLayout) row.getChildAt(j);
				TextView textViewAnswer = (TextView)frame.findViewById(R.id.textViewAnswer);
				if (textViewAnswer != null) {
					textViewAnswer.setTextColor(Color.parseColor("#000000"));
					for (boolean f = rowAns.moveToFirst();f;f = rowAns.moveToNext()) {
						String val = rowAns.getString(rowAns.getColumnIndex("val"));
						// Palette entries are matched by their displayed text, so an answer shows
						// grey while any square holds a value equal to it.
						if (	val.equals(textViewAnswer.getText().toString())) {
							textViewAnswer.setTextColor(Color.parseColor("#999999"));
							break;
						}
					}
				}
			}
		}
		rowAns.close();
        
        //正解か検証する
		int rightAnswerCount = 0;
        // Counts placements that sit on the square answer_lists assigns to that answer, that is
        // the correct ones.
        Cursor row = db.rawQuery(
        		"select count(*) as count from answers as a"
			+	" inner join answer_lists as al on al.problem_id = a.problem_id and al.answer_number = a.answer_number and al.square_number = a.square_number"
			+	" where a.problem_id = ?;",
				new String[]{String.valueOf(_id)} );
        if (row.moveToFirst()) {
        	rightAnswerCount = row.getInt(row.getColumnIndex("count"));
        }
		row.close();
		
		int answerListCount = 0;
        row = db.rawQuery(
				"select count(*) as count from answer_lists as al where al.problem_id = ?;",
				new String[]{String.valueOf(_id)} );
        if (row.moveToFirst()) {
        	answerListCount = row.getInt(row.getColumnIndex("count"));
        }
		row.close();
		
		Log.d("yusei", "rightAnswerCount:"+rightAnswerCount);
		Log.d("yusei", "answerListCount:"+answerListCount);
		// Solved once every answer_lists row is matched; a problem with no answer_lists rows gives
		// 0 == 0 and counts as solved.
		if (rightAnswerCount == answerListCount) {
			//正解！
			is_clear = true;
			Log.d("yusei", "\u6b63\u89e3\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
			
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ClearDialog dialog = new ClearDialog();
			dialog.setDialogListener(this);
			//クリア処理状態を送信する処理
			Bundle dialog_bundle = new Bundle();
			
			//新記録だったら置換する
			if (answering_time <= clear_time || clear_time == 0) {

				// The test above also counts a tie with the best time as a new record, and
				// clear_time 0 always qualifies.
				dialog_bundle.putBoolean("is_new_record", true);

				//日付を取得する
				SimpleDateFormat sdfdt = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE);

				//記録を更新する
				db.execSQL("update problems set clear_date = ?, clear_time = ? where _id = ?;", new Object[]{sdfdt.format(new Date()), answering_time,_id});
				// Updating the arguments lets a view rebuilt from them compare against the new
				// best time.
				getArguments().putInt("clear_time", answering_time);
			} else {
				dialog_bundle.putBoolean("is_new_record", false);
			}
			
			
			// Stored progress is cleared after a solve, so reopening the problem starts empty and
			// onCreateView reloads its data from CSV.
			db.execSQL("update problems set answering_time = 0 where _id = ?;",new Object[]{_id});
	        db.execSQL("update answers set answer_number = 0 where problem_id = ?;",new Object[]{_id});
			dialog_bundle.putString("clear_time",
					String.format("%1$02d", answering_time/60/60) + ":"
				+	String.format("%1$02d", answering_time/60%60) + ":"
				+	String.format("%1$02d", answering_time%60)
			);

			dialog_bundle.putInt("rc_count", rc_count);
			dialog_bundle.putInt("_id", _id);
			dialog_bundle.putInt("category_id", category_id);
			dialog_bundle.putInt("problem_number", problem_number);
			
			// Zeroed after the formatted time has gone into the bundle, so the dialog still shows
			// the final time. The arguments follow, as going back from the dialog rebuilds the view
			// from them.
			answering_time = 0;
			getArguments().putInt("answering_time", 0);
			
			dialog.setArguments(dialog_bundle);
			
			// The dialog replaces the content area and is put on the back stack, so going back
			// returns to this puzzle.
			ft.replace(R.id.content, dialog, "ClearDialog");
			ft.addToBackStack("ClearDialog");
			ft.commit();
	        if (ParentActivity.is_sound) sp_problem.play(sound_id_clear,1,1,0,0,1f);
		}
    }
    
    /**
     * Writes the current clock to the problems row so a later visit resumes from it through the
     * answering_time argument.
     */
    public void saveAnsweringTime() {
    	db.execSQL("update problems set answering_time = ? where _id = ?;",new Object[]{answering_time,_id});
    }
    
    /**
     * Lets the clear dialog's "next" action reach the problem-selection screen.
     */
    public interface FragmentProblemListener {
        public void onNextSelected(int categoryId);
    }

	@Override
    public void onDestroy() {
		Log.d("yusei", "FragmentProblem:onDestroy");
		// Calls the ParentActivity sound method that matches this category when the screen goes
		// away.
		if (category_id == 1) {
			ParentActivity.playNeko();
		} else if (category_id == 2) {
			ParentActivity.playNeko2();
		} else if (category_id == 3) {
			ParentActivity.playLion();
		}
		// A solved puzzle's time was already reset to 0 in dataRefresh, so it is not written back.
		if (!is_clear) {
			saveAnsweringTime();
		}
        tableLayoutMain = null;
    	tableLayoutAnswer = null;
        //SoundPool破棄
    	if (sp_problem != null) sp_problem.release();
    	if (timer != null) timer.cancel();

        super.onDestroy();
    }

	@Override
	public void onHomeButton() {
		ParentActivity.getContext().getSupportFragmentManager().popBackStack("FragmentTop", 0);
	}

	@Override
	public void onNextButton(int categoryId) {
		
		if (listener == null) {
			// Without a listener set, the fragment tagged "FragmentSelectProblem" is looked up and
			// cast; it has to implement FragmentProblemListener.
			listener = (FragmentProblemListener)ParentActivity.getContext().getSupportFragmentManager().findFragmentByTag("FragmentSelectProblem");
		}
		listener.onNextSelected(categoryId);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d("yusei", "FragmentProgram:onStart");
		Log.d("yusei", "FragmentProgram:onStart:is_maio_skipped:"+is_maio_skipped);
		// A false flag means a hint ad finished without being skipped. The first update frees the
		// correct answer for the selected square from any other square, the second places it
		// there, and the flag goes back to true so the reward is given once.
		if (is_maio_skipped == false) {
			Log.d("yusei", "FragmentProgram:onStart:is_maio_skipped = false");
	        if (ParentActivity.is_sound) sp_problem.play(sound_id_commit, 1, 1, 0, 0, 1f);

	        db.execSQL("update answers set answer_number = 0 where problem_id = ? and answer_number = (select answer_number from answer_lists where problem_id = ? and square_number = ?);",new Object[]{_id,_id,selected_square_number});
			db.execSQL("update answers set answer_number = (select answer_number from answer_lists where problem_id = ? and square_number = ?) where problem_id = ? and square_number = ?;",new Object[]{_id,selected_square_number,_id,selected_square_number});
			is_maio_skipped = true;
		}
		dataRefresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets the timer count again after onPause stopped it.
		is_background = false;
	}

	@Override
	public void onPause() {
		Log.d("yusei", "FragmentProblem:onPause");
		super.onPause();
		// Stops the clock while the screen is not in front.
		is_background = true;
		// Saved here too, as a process stopped in the background may never reach onDestroy.
		if (!is_clear) {
			saveAnsweringTime();
		}
	}
}
