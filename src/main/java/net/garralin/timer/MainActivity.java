/*
 * Runs the main screen, which switches between a one-time or weekly alarm editor and a countdown
 * timer editor. Alarms are saved through AlarmDatabase and timers through TimerDao, and each is
 * then announced to NotiService with a CMD_ADD intent. switchLayout moves the panel under the
 * picker between the main/ad face, the time-set panel and the weekday-repeat panel, and
 * setExtended grows or shrinks the bottom area to fit. The fields mode, viewState, alarmRepeat,
 * editingAlarm and bottomExtended carry UI state between the listeners. onCreate must read mode
 * and proPurchased before calling initViews, and the widget is switched off while the activity
 * lives and back on in onDestroy.
 */
package net.garralin.timer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.text.DateFormat;
import java.util.Calendar;

import net.garralin.timer.Service.NotiService;
import net.garralin.timer.Utils.AlarmTimeEditor;
import net.garralin.timer.Utils.CommFuncs;
import net.garralin.timer.Utils.FlipAnimation;
import net.garralin.timer.Utils.TimePickerController;
import net.garralin.timer.Utils.WeekdaySelector;
import net.garralin.timer.Utils.ProUpgradeManager;
import net.garralin.timer.Utils.AppLog;
import net.garralin.timer.alarm.AlarmAdapter;
import net.garralin.timer.alarm.TimerAdapter;
import net.garralin.timer.alarm2.Alarm;
import net.garralin.timer.alarm2.AlarmDatabase;
import net.garralin.timer.alarm2.AlertItem;
import net.garralin.timer.alarm2.TimerDao;
import net.garralin.timer.alarm2.Timer;
import net.garralin.timer.dialog.DatePickerDialog;
import net.garralin.timer.dialog.TimerListDialog;

public class MainActivity extends Activity {
	/**
	 * Mode values are persisted under the "mode" preference key by the mode buttons and read back
	 * in onCreate.
	 */
	private static final int MODE_ALARM = 0;
	private static final int MODE_TIMER = 1;

	/**
	 * Stays -1 until the delayed task in initViews measures ivThemeBottom's on-screen y. For pro
	 * users it is then passed to the help screen as its top height.
	 */
	private	int	topHeight = -1;
	
	private	int	mode;

	private AdView adView = null;
	/**
	 * Acts as the main-state face of the non-pro flip. It starts as the loading text and is
	 * replaced by adView once an ad loads, so it is null until the delayed task in initViews runs.
	 */
	private	View	adLoadingView = null;
	/**
	 * Mirrors what setExtended last applied, and setExtended returns early while it already
	 * matches the request.
	 */
	private	boolean	bottomExtended = false;
	/**
	 * Read from preferences, then possibly overwritten by the billing check and by a purchase
	 * reported from SettingActivity. It chooses between the fade-only path and the ad-flip path in
	 * switchLayout.
	 */
	private	boolean proPurchased = false;
	
	private TimerAdapter	timerAdapter = null;
	private TimerDao timerStore = null;
	private AlarmAdapter alarmAdapter = null;
	private AlarmDatabase alarmStore = null;
	
	/**
	 * Non-null while an alarm in the list is selected for editing; saveAlarm then updates that
	 * alarm instead of inserting a new one.
	 */
	private Alarm editingAlarm = null;

	/**
	 * Returns the alarm editor to a blank new-alarm state: no weekdays, an empty picker, one-time
	 * mode, main panel, Start label and no alarm under edit.
	 */
	private	void reset() {

		datePanel.clearSelection();
		alarmPicker.loadAlarm(null);
		// alarmRepeat only ever holds 0 or 1 here, so this always leaves it at one-time.
		if( alarmRepeat == 1 )	alarmRepeat = 0;

		updateRepeatViews();
		if( viewState != stateMain ) switchLayout(stateMain);

		final TextView tvStart = (TextView) findViewById( R.id.tvStart);
		tvStart.setText( R.string.start);

		editingAlarm = null;
	}

	/**
	 * stateNone and stateRepeat both equal 0, so a viewState of 0 is treated as the repeat panel.
	 * The screen starts in stateMain.
	 */
	private	final int stateNone = 0;
	private	final int stateRepeat = 0;
	private	final int stateMain = 1;
	private	final int stateTimeSet = 2;
	private	int viewState = stateMain;
	/**
	 * 1 means a weekly alarm chosen by weekday, 0 means a one-time alarm on a picked date.
	 * updateRepeatViews and saveAlarm branch on it.
	 */
	private int alarmRepeat;

	/**
	 * With pro, no flip happens: going to main collapses the bottom area, and the other states
	 * fade the target panel in over 500 ms, hide the other panel and extend. Without pro, the
	 * current and target faces are flipped inside layoutAD_TIME.
	 */
	private void switchLayout( int newState) {
		// The early return keeps the animation from replaying and the picker selection from being
		// reset when the state does not change.
		if( viewState == newState )	return;

		View newView = null;
		View oldView;
		// 반복 화면 / 시간 설정 화면이 전환에 관여하는지 여부
		boolean bRepeatUsed = false;
		boolean bTimeSetUsed = false;

		View layoutAD_TIME = findViewById(R.id.layoutAD_TIME);
		final View layoutEditRepeat = findViewById(R.id.layoutEditRepeat);
		final View layoutTimeSet = findViewById(R.id.layoutTimeSet);

		if( proPurchased ) {
			// 광고 제거
			if( newState == stateMain ) {
				// 타이머 동작 중에는 동작을 취소
				setExtended(false);
				// cancelRunningTimer resets the current mode's picker if a field is still
				// selected, so leaving the time-set panel drops a half-made edit.
				cancelRunningTimer();
			} else {
				// 설정 화면
				AlphaAnimation animShowView = new AlphaAnimation(0, 1);
				animShowView.setDuration(500);
				if( newState == stateTimeSet ) {
					layoutTimeSet.setVisibility(View.VISIBLE);
					layoutTimeSet.setAnimation(animShowView);
					layoutEditRepeat.setVisibility(View.GONE);
				} else if( newState == stateRepeat ) {
					layoutEditRepeat.setVisibility(View.VISIBLE);
					layoutEditRepeat.setAnimation(animShowView);
					layoutTimeSet.setVisibility(View.GONE);

					// 타이머 동작 중에는 동작을 취소
					cancelRunningTimer();
				}

				setExtended(true);
			}
		} else {
			// Picks the face being left; the main face is whatever adLoadingView currently points
			// to (loading text or ad).
			if (viewState == stateMain) {
				oldView = adLoadingView;
			} else if (viewState == stateTimeSet) {
				oldView = layoutTimeSet;
				bTimeSetUsed = true;
			} else if (viewState == stateRepeat) {
				oldView = layoutEditRepeat;
				bRepeatUsed = true;
			} else {
				oldView = null;
			}

			if (newState == stateMain) {
				newView = adLoadingView;
				cancelRunningTimer();
			} else if (newState == stateTimeSet) {
				newView = layoutTimeSet;
				bTimeSetUsed = true;
			} else if (newState == stateRepeat) {
				cancelRunningTimer();

				newView = layoutEditRepeat;
				bRepeatUsed = true;
			}

			// 비활성화
			if( !bRepeatUsed )	layoutEditRepeat.setVisibility(View.GONE);
			else if( !bTimeSetUsed )	layoutTimeSet.setVisibility(View.GONE);

			// Both faces are needed for the flip. adLoadingView is null until the delayed task in
			// initViews runs, so a switch to or from main before then skips the flip and the
			// extend. Only one panel is hidden just above: main→time-set hides the repeat panel,
			// repeat→main hides the time-set panel, and repeat↔time-set hides neither.
			if (oldView != null && newView != null) {
				// 활성화한다.
				FlipAnimation	rotateFlip =new FlipAnimation(oldView, newView);
				layoutAD_TIME.startAnimation(rotateFlip);

				// This runs even when returning to main, so for non-pro users the bottom area
				// stays extended with the ad face showing.
				setExtended(true);
			}
		}

		viewState = newState;
	}

	/**
	 * Builds the alarm from the picker and the weekday panel, stores it, adds it to the list,
	 * notifies NotiService and then resets the editor. A null argument means a new alarm.
	 */
	private	void saveAlarm(Alarm saveAlarm) {
		if( saveAlarm == null )	saveAlarm = new Alarm();
		// A field still selected in the picker is reset before the time is read.
		if( alarmPicker.field != -1 )	alarmPicker.reset();

		saveAlarm.timeOfDay = alarmPicker.getDelayMillis();
		saveAlarm.enabled = 1;
		// latestTime is stamped with the save moment for both inserts and updates.
		saveAlarm.latestTime = System.currentTimeMillis();

		// Weekly alarms take the weekday bitmask, onceDate 0 and mode 1. One-time alarms take mask
		// 0, the picker's once-day in millis and mode 0.
		if( alarmRepeat == 1 ) {
			saveAlarm.repeatMask = datePanel.toBitmask();
			saveAlarm.onceDate = 0;
			saveAlarm.mode = 1;
		} else {
			saveAlarm.repeatMask = 0;
			Calendar onceDay = alarmPicker.getOnceDay();
			saveAlarm.onceDate = onceDay.getTimeInMillis();
			saveAlarm.mode = 0;
		}

		Intent intentNoti = new Intent(this, NotiService.class);
		// Only new alarms are checked for duplicates. On a match it shows a toast and returns
		// before reset, so the user's input stays on screen.
		if( editingAlarm == null ) {
			// 중복 알람 검사
			if( alarmStore.alarmExists(saveAlarm) ) {
				Toast.makeText(this, R.string.same_alarm_error, Toast.LENGTH_LONG).show();
				return;
			}

			alarmStore.insertAlarm(saveAlarm);
			alarmAdapter.addAlarm(saveAlarm);
		} else {
			alarmStore.updateAlarm(saveAlarm);
			alarmAdapter.updateAlarm(saveAlarm);
		}
		// The intent carries the alarm type and the alarm's id, read after the store call.
		intentNoti.setAction("net.garralin.timer.CMD_ADD");
		intentNoti.putExtra("type", AlertItem.ALARM);
		intentNoti.putExtra("id", saveAlarm.id );
		startService(intentNoti);

		reset();
	}

	/**
	 * A null argument starts a timer from the picker's entered time. A non-null one is a preset
	 * from TimerListDialog and uses that preset's setTime.
	 */
	private void startTimer( Timer editingTimer) {
		long runTime;
		if( editingTimer == null ) {
			if( timerPicker.selectedField != -1 )	timerPicker.reset();
			runTime = timerPicker.getTotalMillis();
		} else {
			// 선택한 타이머의 설정 시간을 사용한다.
			runTime = editingTimer.setTime;
		}

		// A runTime of zero or less means nothing was entered, so the help screen (type 1) is
		// shown instead of starting anything.
		if( runTime > 0 ) {
			// 타이머
			if( editingTimer == null ) {
				// 새로운 타이머
				editingTimer = new Timer();
				// The new timer's title comes from nextTitle, given the currently active timers.
				editingTimer.title = editingTimer.nextTitle(this, timerStore.getActiveTimers());
				editingTimer.setTime = runTime;
			}

			// startTime and createTime share one clock reading, restTime starts at the full
			// runTime, and state is set to 1. A preset is inserted too, so each start stores its
			// own running record.
			editingTimer.startTime = editingTimer.createTime = System.currentTimeMillis();
			editingTimer.restTime = runTime;
			editingTimer.state = 1;
			timerStore.insertTimer(editingTimer);
			timerAdapter.addTimer(editingTimer);

			Intent service = new Intent(this, NotiService.class);
			service.setAction("net.garralin.timer.CMD_ADD");
			service.putExtra("type", AlertItem.TIMER);
			service.putExtra("title", editingTimer.title);
			// NotiService is given the timer's title, not an id.
			startService(service);

			// 타이머 설정 화면을 초기화한다.
			timerPicker.setTimeState(new Timer());
		} else {
			// 잘못 된 추가 확인
			int	fixedHeight;
			// The help screen needs the bottom area's y. Pro users get the cached topHeight, while
			// others have ivThemeBottom measured at this moment.
			if( proPurchased ) {
				fixedHeight = topHeight;
			} else {
				int[] topPos = new int[2];
				findViewById(R.id.ivThemeBottom).getLocationOnScreen(topPos);
				fixedHeight = topPos[1];
			}

			Intent helpIntent = new Intent(this, HelpActivity.class);
			helpIntent.putExtra("type", 1);
			helpIntent.putExtra( "extend", bottomExtended);
			helpIntent.putExtra( "top_height", fixedHeight);
			startActivity(helpIntent);
		}
	}

	/**
	 * Handles the Start/Edit button by dispatching on mode, then returns to the main panel.
	 * saveAlarm already does this through reset; this line also covers the timer path and the
	 * early-return paths.
	 */
	View.OnClickListener startClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( mode == MODE_TIMER ) {
				startTimer( null);
			} else if( mode == MODE_ALARM ) {
				saveAlarm(editingAlarm);
			}

			if( viewState != stateMain )		switchLayout(stateMain);
		}

	};

	/**
	 * Extending sets ivThemeBottom and layoutControl to the theme_bottom dimension, gives
	 * layoutTimerSet a 50 dp top margin, shows the ad container and resumes the ad. Collapsing
	 * sets both heights to 110 dp, clears the margin and hides the container.
	 */
	private void setExtended(boolean show) {
		if (bottomExtended == show) return;

		final ImageView ivThemeBottom = (ImageView) findViewById(R.id.ivThemeBottom);
		final View layoutControl = findViewById(R.id.layoutControl);
		final View layoutTimerSet = findViewById(R.id.layoutTimerSet);
		View layoutAD = findViewById(R.id.layoutAD_TIME);

		if (show) {

			// 하단을 펼친다.
			LinearLayout.LayoutParams prms;
			prms = (LinearLayout.LayoutParams) ivThemeBottom.getLayoutParams();
			prms.height = (int) getResources().getDimension(R.dimen.theme_bottom);
			ivThemeBottom.setLayoutParams(prms);

			prms = (LinearLayout.LayoutParams) layoutControl.getLayoutParams();
			prms.height = (int) getResources().getDimension(R.dimen.theme_bottom);
			layoutControl.setLayoutParams(prms);

			prms = (LinearLayout.LayoutParams) layoutTimerSet.getLayoutParams();
			// Dimensions are scaled by CommFuncs.density, so at a density of 3.0 the margin is 150
			// px and the collapsed height 330 px.
			prms.setMargins(0, (int) (50 * CommFuncs.density), 0, 0);
			layoutTimerSet.setLayoutParams(prms);

			layoutAD.setVisibility(View.VISIBLE);

			// 광고 활성화
			if (adView != null)			adView.resume();
		} else {
			// 하단 영역 줄이기
			LinearLayout.LayoutParams prms;
			prms = (LinearLayout.LayoutParams) ivThemeBottom.getLayoutParams();
			prms.height = (int) (110 * CommFuncs.density);
			ivThemeBottom.setLayoutParams(prms);

			prms = (LinearLayout.LayoutParams) layoutControl.getLayoutParams();
			prms.height = (int) (110 * CommFuncs.density);
			layoutControl.setLayoutParams(prms);

			prms = (LinearLayout.LayoutParams) layoutTimerSet.getLayoutParams();
			prms.setMargins(0,0,0,0);
			layoutTimerSet.setLayoutParams(prms);

			layoutAD.setVisibility(View.GONE);
		}

		// The bottom image is swapped between the full and small variants of the theme saved in
		// preferences. An id matching none of the three cases leaves the image unchanged.
		SharedPreferences preferences = CommFuncs.getPrefs( MainActivity.this);
		int indexTheme = preferences.getInt("index_theme", R.id.rbSummer);
		switch(indexTheme) {
			case R.id.rbSummer:
				if (show)
					ivThemeBottom.setImageResource(R.drawable.background_bottom_summer);
				else
					ivThemeBottom.setImageResource(R.drawable.background_bottom_summer_small);
				break;
			case R.id.rbSea:
				if (show)
					ivThemeBottom.setImageResource(R.drawable.background_bottom_sea);
				else
					ivThemeBottom.setImageResource(R.drawable.background_bottom_sea_small);
				break;
			case R.id.rbStar:
				if (show)
					ivThemeBottom.setImageResource(R.drawable.background_bottom_star);
				else
					ivThemeBottom.setImageResource(R.drawable.background_bottom_star_small);
				break;
		}

		bottomExtended = show;
	}

	/**
	 * Exists only from the pro check in onCreate until its result arrives or onPause runs; both
	 * paths dispose it and set it to null.
	 */
	private ProUpgradeManager billingChecker = null;

	private WeekdaySelector datePanel = null;

	/**
	 * Wires every control on the screen, then calls setMode to build the pickers and lists for the
	 * saved mode. Ad setup and the top measurement run 200 ms later on layoutMiddle.
	 */
	private void initViews() {
		View layoutMiddle = findViewById(R.id.layoutMiddle);
		datePanel = new WeekdaySelector(layoutMiddle);

		// 상단 위치 확인
		layoutMiddle.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The measurement runs once after the delay so it reflects the laid-out screen; -1
				// marks that it has not been taken yet.
				if( topHeight == -1 ) {
					int[] topPos = new int[2];
					findViewById(R.id.ivThemeBottom).getLocationOnScreen(topPos);
					topHeight = topPos[1];
				}

				// The ad views are looked up only here, so adView and adLoadingView stay null for
				// the first 200 ms.
				adView = (AdView) findViewById(R.id.adView);
				adLoadingView = findViewById( R.id.tvAdLoading);

				// Non-pro users get an ad request that is paused right after loading. The ad is
				// resumed only when setExtended(true) shows its container, and onResume resumes it
				// as well.
				if( !proPurchased ) {
					MobileAds.initialize(MainActivity.this.getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
					adView.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							super.onAdLoaded();

							AppLog.debug("App", "onAdLoaded");
							// Code to be executed when an ad finishes loading.
							TextView tvAdLoading = (TextView) findViewById(R.id.tvAdLoading);
							if (tvAdLoading != null)
								tvAdLoading.setVisibility(View.GONE);
							// From now on the main face of the flip is the ad itself instead of
							// the loading text.
							adLoadingView = adView;
							adView.setVisibility(View.VISIBLE);
						}
					});

					AdRequest request = new AdRequest.Builder()
						.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
						.addTestDevice("F9720D1D184BE600A88C0B9F2F76D319")
						.addTestDevice("6C2FF91A676063BEF040646AEB04CF09")
						.addTestDevice("B9F8A6CD64FA7DF1E66813C1A05430B9")
						.build();
					adView.loadAd(request);
					adView.pause();
				} else {
					// Pro users never see either the ad or the loading text.
					adView.setVisibility(View.GONE);
					adLoadingView.setVisibility(View.GONE);
				}
			}
		}, 200);

		View tvStart = findViewById(R.id.tvStart);
		tvStart.setOnClickListener(startClickListener);

		View ivSetting = findViewById(R.id.ivSetting);
		ivSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SettingActivity.class);
				// Request code 0 is matched in onActivityResult for theme and purchase changes.
				startActivityForResult(intent, 0);
			}
		});

		View tvTimerSelect = findViewById(R.id.tvTimerSelect);
		tvTimerSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimerListDialog(MainActivity.this, new TimerListDialog.OnTimerSelectedListener() {
					@Override
					public void onTimerSelected(Timer selectedTimer) {
						// A preset whose title matches a stored timer is refused with a toast.
						// Otherwise non-pro users get the bottom area extended before the preset
						// timer starts.
						if( timerStore.hasTimer(selectedTimer.title)) {
							Toast.makeText(MainActivity.this, R.string.same_timer_error, Toast.LENGTH_LONG).show();
						} else {
							if( !proPurchased )		setExtended(true);
							startTimer(selectedTimer);
						}
					}
				}).show();
			}
		});

		ImageView ivAlarmMode = (ImageView) findViewById(R.id.ivAlarmMode);
		TextView tvAlarmMode = (TextView) findViewById(R.id.tvAlarmMode);
		// The icon and the label of each mode share one listener, so either of them switches the
		// mode.
		ivAlarmMode.setOnClickListener(alarmModeListener);
		tvAlarmMode.setOnClickListener(alarmModeListener);
		ImageView ivTimerMode = (ImageView) findViewById(R.id.ivTimerMode);
		TextView tvTimerMode = (TextView) findViewById(R.id.tvTimerMode);
		ivTimerMode.setOnClickListener(timerModeListener);
		tvTimerMode.setOnClickListener(timerModeListener);

		// Applies the mode read in onCreate, creating the pickers and the list adapters.
		setMode(mode);

		View ivDate = findViewById(R.id.ivDate);
		ivDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the editor back to a one-time alarm and returns to the main panel.
				alarmRepeat = 0;
				switchLayout(stateMain);
				updateRepeatViews();
			}
		});
		View ivRepeat = findViewById(R.id.ivRepeat);
		ivRepeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the editor to a weekly alarm and opens the weekday panel.
				alarmRepeat = 1;
				switchLayout(stateRepeat);
				updateRepeatViews();
			}
		});

		View tvOnce = findViewById(R.id.tvOnce);
		tvOnce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker is reset before the date dialog opens. On Lollipop and newer, the
				// dialog's calendar carries the picker's hour and minute; otherwise it keeps the
				// current time.
				alarmPicker.reset();

				Calendar now = Calendar.getInstance();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					now.set(Calendar.HOUR_OF_DAY, alarmPicker.getHour24());
					now.set(Calendar.MINUTE, alarmPicker.getMinute());
				}
				new DatePickerDialog(MainActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(int year, int month, int day) {
						// The chosen date goes into the picker's once-day and the date label is
						// refreshed.
						alarmPicker.setCalendarDate(year, month, day);
						updateOnceDate();
					}
				}, now, alarmPicker.getOnceDay()).show();
			}
		});
	}

	/**
	 * Both pickers are rebuilt on every setMode call; the old instance is only read for its
	 * selection state before being replaced.
	 */
	private TimePickerController timerPicker = null;
	private AlarmTimeEditor	alarmPicker = null;

	/**
	 * Switches to alarm mode and saves it, so the next onCreate reopens in alarm mode.
	 */
	View.OnClickListener alarmModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setMode(MODE_ALARM);

			SharedPreferences preferences = CommFuncs.getPrefs(MainActivity.this);
			SharedPreferences.Editor e = preferences.edit();
			e.putInt("mode", MODE_ALARM);
			e.apply();
		}
	};
	/**
	 * Switches to timer mode and saves it, so the next onCreate reopens in timer mode.
	 */
	View.OnClickListener timerModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setMode(MODE_TIMER);

			SharedPreferences preferences = CommFuncs.getPrefs(MainActivity.this);
			SharedPreferences.Editor e = preferences.edit();
			e.putInt("mode", MODE_TIMER);
			e.apply();
		}
	};

	/**
	 * Shows the controls for the requested mode, rebuilds that mode's picker on layoutMiddle,
	 * creates its list adapter on first use only, and ends with the Start label. mode is assigned
	 * last, so any cancelRunningTimer reached through switchLayout during this call still resets
	 * the old mode's picker.
	 */
	private	void setMode( int newMode) {
		View layoutMiddle = findViewById(R.id.layoutMiddle);
		View layoutTimerTime = findViewById(R.id.layoutTimerTime);
		View layoutAlarmTime = findViewById(R.id.layoutAlarmTime);
		View tvTimerSelect = findViewById(R.id.tvTimerSelect);
		ImageView ivAlarm = (ImageView) findViewById(R.id.ivAlarmMode);
		TextView tvAlarm = (TextView) findViewById(R.id.tvAlarmMode);
		ImageView ivTimer = (ImageView) findViewById(R.id.ivTimerMode);
		TextView tvTimer = (TextView) findViewById(R.id.tvTimerMode);
		View timerList = findViewById(R.id.layoutTimerRunTime);
		View alarmList = findViewById(R.id.layoutAlarmRunTime);

		if( newMode == MODE_TIMER ) {
			tvTimerSelect.setVisibility(View.VISIBLE);
			findViewById(R.id.tvOnce).setVisibility(View.GONE);
			findViewById(R.id.tvRepeat).setVisibility(View.GONE);
			findViewById(R.id.ivRepeat).setVisibility(View.GONE);
			findViewById(R.id.ivDate).setVisibility(View.INVISIBLE);

			layoutTimerTime.setVisibility(View.VISIBLE);
			layoutAlarmTime.setVisibility(View.GONE);
			alarmList.setVisibility(View.GONE);

			ivAlarm.setImageResource(R.drawable.ic_alarm);
			tvAlarm.setTextColor( ContextCompat.getColor(this,R.color.colorInact));
			ivTimer.setImageResource(R.drawable.ic_timer_action);
			tvTimer.setTextColor( ContextCompat.getColor(this,R.color.colorAct));

			// Keeps the time-set panel open if the previous timer picker had a selected field.
			// This is checked before the picker is replaced.
			if( timerPicker != null && timerPicker.selectedField != -1 ) {
				switchLayout(stateTimeSet);
			} else {
				switchLayout(stateMain);
			}
			timerPicker = new TimePickerController( null, new TimePickerController.TimeChangeListener() {
							@Override public void onFieldSelected(int field) {
							}

							@Override
							public void onTimeChanged(int field, int value, boolean confirmed) {
								// A confirmed change returns to main; an unconfirmed one keeps the
								// time-set panel showing.
								if( confirmed ) {
									switchLayout(stateMain);
								} else {
									switchLayout(stateTimeSet);
								}
							}
						}, layoutMiddle, false);
			// The new picker starts from a blank Timer.
			timerPicker.setTimeState(new Timer());

			// The adapter is created once and kept across mode switches; only resizeList runs each
			// time.
			if( timerAdapter == null ) {
					ListView rv = (ListView) timerList;
					timerAdapter = new TimerAdapter(this, rv, new TimerAdapter.TimerListener() {
						@Override
						public void onTimersChanged() {
						}
					});
					rv.setAdapter(timerAdapter);
			}

			timerAdapter.resizeList();
		} else {
			tvTimerSelect.setVisibility(View.GONE);
			layoutTimerTime.setVisibility(View.GONE);
			layoutAlarmTime.setVisibility(View.VISIBLE);
			timerList.setVisibility(View.GONE);
			alarmList.setVisibility(View.VISIBLE);

			ivAlarm.setImageResource(R.drawable.ic_alarm_action);
			tvAlarm.setTextColor( ContextCompat.getColor(this,R.color.colorAct));
			ivTimer.setImageResource(R.drawable.ic_timer);
			tvTimer.setTextColor( ContextCompat.getColor(this,R.color.colorInact));

			// Alarm mode always starts as a one-time alarm with no weekdays selected.
			alarmRepeat = 0;
			datePanel.clearSelection();
			if( alarmPicker != null && alarmPicker.field != -1 ) {
				// 알람시간 펼쳐진 상태로 유지
				switchLayout(stateTimeSet);
			} else {
				// 시간 편집중이 아니면 메인을 표시
				switchLayout(stateMain);
			}

			alarmPicker = new AlarmTimeEditor( null, new AlarmTimeEditor.AlarmTimeListener() {
				@Override
				public void onTimeChanged(int totalMillis, int field, boolean confirmed) {
					// A confirmed time returns to the repeat panel when editing a weekly alarm,
					// otherwise to main.
					if( confirmed ) {
						if( alarmRepeat == 1 ) {
							switchLayout(stateRepeat);
						} else {
							switchLayout(stateMain);
						}
						updateRepeatViews();
					} else {
						switchLayout(stateTimeSet);
					}
				}

				@Override
				public void onAmPmChanged(int newAmPm) {
					// Changing AM/PM while a field is selected closes the time-set panel.
					if( alarmPicker.field != -1 )
						switchLayout(stateMain);
					updateRepeatViews();
				}
			},layoutMiddle );
			updateRepeatViews();

			if( alarmAdapter == null ) {
					ListView rv = (ListView) alarmList;
					alarmAdapter = new AlarmAdapter(this, rv, new AlarmAdapter.AlarmListener() {
					@Override
					public void onAlarmsChanged() {
						final TextView tvStart = (TextView) findViewById(R.id.tvStart);
						tvStart.setText(R.string.start);

						reset();
					}
					@Override
					public void onAlarmClicked( Alarm clickedAlarm) {
						final TextView tvStart = (TextView) findViewById(R.id.tvStart);
						// Selecting an alarm puts the editor into edit mode, loads its time and
						// aligns alarmRepeat with the alarm's mode (0 one-time, 1 weekly), loading
						// weekdays for weekly alarms. Deselecting resets the editor.
						if( clickedAlarm.selected ) {
							tvStart.setText(R.string.edit_timer);

							editingAlarm = clickedAlarm;
							// 알람 시간 로드
							alarmPicker.loadAlarm(clickedAlarm);

							// 일회 알람이면
							if( clickedAlarm.mode == 0 ) {
								// 반복 면을 감춤
								if( alarmRepeat == 1 ) {
									switchLayout(stateMain);
									alarmRepeat = 0;
								}
							} else {
								// 일회 면을 감춤
								if( alarmRepeat == 0 ) {
									switchLayout(stateRepeat);
									alarmRepeat = 1;
								}
								datePanel.loadDays(clickedAlarm);
							}
							updateRepeatViews();
						} else {
							tvStart.setText(R.string.start);
							reset();
						}
					}
				});
					rv.setAdapter(alarmAdapter);
			}

			// Restores the adapter's edit mode, then resizes the list on each switch to alarm
			// mode.
			alarmAdapter.restoreEditMode();
			alarmAdapter.resizeList();
		}

		final TextView tvStart = (TextView) findViewById(R.id.tvStart);
		tvStart.setText(R.string.start);

		// Set only after all the switchLayout calls above; see the note on the method.
		mode = newMode;
	}

	/**
	 * Weekly mode shows the repeat text and the date icon used to switch back. One-time mode shows
	 * the date label and the repeat icon, and refreshes the date text.
	 */
	private	void updateRepeatViews() {
		View tvRepeat = findViewById(R.id.tvRepeat);
		View tvOnceInfo = findViewById(R.id.tvOnce);
		ImageView ivDate = (ImageView) findViewById(R.id.ivDate);
		ImageView ivRepeat = (ImageView) findViewById(R.id.ivRepeat);

		if( alarmRepeat == 1 ) {
			tvRepeat.setVisibility(View.VISIBLE);
			tvOnceInfo.setVisibility(View.GONE);
			ivRepeat.setVisibility(View.GONE);
			ivDate.setVisibility(View.VISIBLE);
		} else {
			tvRepeat.setVisibility(View.GONE);
			tvOnceInfo.setVisibility(View.VISIBLE);
			ivRepeat.setVisibility(View.VISIBLE);
			ivDate.setVisibility(View.GONE);

			updateOnceDate();
		}
	}

	/**
	 * Sets the top image, the bottom image in its full or small form to match bottomExtended, and
	 * the control bar colour. An unknown id changes nothing.
	 */
	private void applyTheme(int checkedId) {
		ImageView ivThemeTop = (ImageView) findViewById(R.id.ivThemeTop);
		ImageView ivThemeBottom = (ImageView) findViewById(R.id.ivThemeBottom);
		View layoutControl = findViewById(R.id.layoutControl);

		switch (checkedId) {
			case R.id.rbSummer:
				ivThemeTop.setImageResource(R.drawable.background_top_summer);
				if (bottomExtended)
					ivThemeBottom.setImageResource(R.drawable.background_bottom_summer);
				else
					ivThemeBottom.setImageResource(R.drawable.background_bottom_summer_small);
				layoutControl.setBackgroundColor(ContextCompat.getColor(this, R.color.colorThemeSummer));
				break;
			case R.id.rbSea:
				ivThemeTop.setImageResource(R.drawable.background_top_sea);
				if (bottomExtended)
					ivThemeBottom.setImageResource(R.drawable.background_bottom_sea);
				else
					ivThemeBottom.setImageResource(R.drawable.background_bottom_sea_small);
				layoutControl.setBackgroundColor(ContextCompat.getColor(this, R.color.colorThemeSea));
				break;
			case R.id.rbStar:
				ivThemeTop.setImageResource(R.drawable.background_top_star);
				if (bottomExtended)
					ivThemeBottom.setImageResource(R.drawable.background_bottom_star);
				else
					ivThemeBottom.setImageResource(R.drawable.background_bottom_star_small);
				layoutControl.setBackgroundColor(ContextCompat.getColor(this, R.color.colorThemeStar));
				break;
		}
	}

	/**
	 * Shows the picker's once-day as a long, locale-formatted date. The formatter takes the
	 * calendar's own time zone, so the shown day matches the stored calendar.
	 */
	private void updateOnceDate() {
		TextView tvOnce = (TextView) findViewById(R.id.tvOnce);

		Calendar onceDay = alarmPicker.getOnceDay();
		DateFormat sdf = DateFormat.getDateInstance(DateFormat.LONG);
		sdf.setTimeZone(onceDay.getTimeZone());
		String sdate = sdf.format(onceDay.getTime());
		tvOnce.setText(sdate);
	}

	/**
	 * Resets only the current mode's picker, only when a field is selected, and does nothing
	 * before that picker exists.
	 */
	private	void cancelRunningTimer() {
		if( mode == MODE_ALARM && alarmPicker != null ) {
			if( alarmPicker.field != -1 )	alarmPicker.reset();
		} else if( mode == MODE_TIMER && timerPicker != null ) {
			if( timerPicker.selectedField != -1 )	timerPicker.reset();
		}
	}

	/**
	 * For request 0, a theme flag reapplies the theme. A purchase flag re-reads the pro flag; if
	 * it is now set, the ad is destroyed, the loading view hidden and the bottom collapsed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 0: // SettingActivity
				if (resultCode == RESULT_OK && data != null) {
					final SharedPreferences preferences = CommFuncs.getPrefs(this);

					if( data.getBooleanExtra("updated_theme", false) ) {
						applyTheme(preferences.getInt("index_theme", R.id.rbSummer));
					}

					if( data.getBooleanExtra("purchased", false)) {
						proPurchased = preferences.getBoolean("bSKU_PRO", false);

						if( proPurchased ) {
							if( adView != null ) {
								adView.destroy();
								adView.setVisibility(View.GONE);
								adView = null;
							}
							adLoadingView.setVisibility(View.GONE);

							// 구매를 반영하여 하단을 축소함
							if( bottomExtended ) {
								// Both pickers may exist after a mode switch, so the collapse
								// happens when either one has no field selected.
								if((timerPicker != null && timerPicker.selectedField == -1 ) ||
									(alarmPicker != null && alarmPicker.field == -1 ))
										setExtended(false);
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		long	lstart = System.currentTimeMillis();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setTitle("");

		// Display metrics must be set up before contentWidth here and CommFuncs.density in
		// setExtended are read.
		CommFuncs.initDisplayMetrics(this);

		View layoutApp = findViewById(R.id.layoutApp);
		LinearLayout.LayoutParams prms = (LinearLayout.LayoutParams) layoutApp.getLayoutParams();
		prms.width = CommFuncs.contentWidth;
		layoutApp.setLayoutParams(prms);

		SharedPreferences preferences = CommFuncs.getPrefs(this);

		applyTheme(preferences.getInt("index_theme", R.id.rbSummer));

		// A first launch with no saved mode opens in timer mode.
		mode = preferences.getInt("mode",MODE_TIMER);
		proPurchased = preferences.getBoolean("bSKU_PRO", false);
		// A stored pro flag is checked again through the billing manager. Its callback overwrites
		// proPurchased and disposes the manager, but does not touch any views.
		if( proPurchased ) {
			// 구매된 버전이면 구글 플레이 서비스 접속을 통해 다시 확인한다.
			billingChecker = new ProUpgradeManager(this, CommFuncs.decrypt(this,
					"vPyLivUVHe+mBAoZuvn9+zXesjtBwLd/cL6MxirXNGpIqvx6ubsJvZCrU8hPbkDmXArbuSO0c2Wa\nSbzuFu6IIaJR7J+Jl6qO9PONmYvJvL3Un4CWY8oIh4OIgIPgM4HltaivZJhF+kCu9kDN+C9FQ63S\nzq6RhzWh0HMa+CC/A/I46BNnX9jNz/Xj4rZ/zUogRsDKKhzvKLf9gHzeFlbm65z2bH9v/ZTZ4ccW\nluyQMk8CDeSLB6t1JlU4tUV6a8kpGXzf4LimOBJDxTynnu0upqlQXu7M/arwD/1KHGri+Xjmoyen\nLW5oHjjaNcB4jdlf4VmtU6EBql8RyF5k1nANQfTkM5a0bWCeTOToQMfqSpkSR8fj28158IFHE85m\n0A5qQFtJd+5vVjzFimlWRpQpINOpF2Fihsz1qnRh0/ncSmi2yi4uxYcqHcAsBNXjTrkvkAXcwbpU\nlW6qPlwqgvo2OMwxU6otCyxILeXms4aYJuBObHhx6UXUZ2MxJUWgbUx83PDip5spwc94a9S0G2Ka\ntg=="),
					new ProUpgradeManager.UpgradeCallback() {
						@Override
						public void onPurchased() {}

						@Override
						public void onProStatusLoaded(boolean proPurchased, String report)
						{
							MainActivity.this.proPurchased = proPurchased;

							if( billingChecker != null ) {
								// 확인 후에는 연결을 해제한다.
								billingChecker.dispose();
								billingChecker = null;
							}
						}
				});
		}

		timerStore = new TimerDao(this);
		alarmStore = new AlarmDatabase(this);

		// 초기 예제 타이머 입력
		boolean	bFirstRun = preferences.getBoolean("first_run", true);
		// On the first run, two presets are stored: 15 min is 900000 ms and 50 min is 3000000 ms.
		// The same Timer object is reused with a new title and time for the second insert, and the
		// flag is cleared so this runs once.
		if( bFirstRun ) {
			Timer timerSave = new Timer();
			timerSave.title = getString(R.string.egg_full);
			timerSave.setTime = 15*60*1000L;
			timerStore.insertTimerSet(timerSave);
			timerSave.title = getString(R.string.english_study);
			timerSave.setTime = 50*60*1000L;
			timerStore.insertTimerSet(timerSave);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("first_run", false);
			editor.apply();
		}

		// Tapping the areas above and below the content closes the activity. Landscape adds the
		// side areas as well.
		findViewById(R.id.layoutTop).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		findViewById(R.id.layoutBottom).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});

		// 가로 화면인 경우 시작과 끝단을 눌러서 종료해야 함
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			findViewById(R.id.layoutStart).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
			findViewById(R.id.layoutEnd).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}

		initViews();

		// 위젯 서비스 정지
		Intent noti = new Intent(this, NotiService.class);
		// The widget is switched off while this screen is alive; onDestroy switches it back on.
		noti.setAction("net.garralin.timer.CMD_WIDGET");
		noti.putExtra("on", false);
		startService(noti);

		String	 miss = preferences.getString("miss_notification","");
		// A non-empty stored missed-notification value makes NotiService clear it.
		if( !miss.isEmpty()) {
			noti = new Intent(this, NotiService.class);
			noti.setAction("net.garralin.timer.CMD_CLEAR");
			startService(noti);
		}

		AppLog.debug("시간 측정", "MainActivity onCreate() 시간 = " + (System.currentTimeMillis() - lstart));
	}

	/**
	 * Destroys the ad, turns the widget back on and unregisters the REQ_OFF receiver.
	 */
	@Override
	protected void onDestroy() {
		if( adView != null ) 	adView.destroy();

		Intent noti = new Intent(this, NotiService.class);
		noti.setAction("net.garralin.timer.CMD_WIDGET");
		noti.putExtra("on", true);
		startService(noti);

		unregisterReceiver(offReceiver);

		super.onDestroy();
	}

	/**
	 * On the REQ_OFF broadcast, both lists reload from storage if their adapters exist.
	 */
	BroadcastReceiver offReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.debug("MainActivity", "REQ_OFF Broadcast 받음");

			if( timerAdapter != null ) {
				timerAdapter.reload();
			}
			if( alarmAdapter != null ) {
				alarmAdapter.reload();
			}
		}
	};

	/**
	 * Pauses the ad, stops the timer list, and disposes any pending billing check.
	 */
	@Override
	protected void onPause() {
		if( adView != null )
			adView.pause();

		if( timerAdapter != null ) {
			timerAdapter.stop();
		}

		// 구글 서비스 접속 해제 후 최소화
		if( billingChecker != null ) {
			billingChecker.dispose();
			billingChecker = null;
		}

		super.onPause();
	}

	/**
	 * Resumes the ad, refreshes both lists and registers the REQ_OFF receiver.
	 */
	@Override
	protected void onResume() {
		long	lstart = System.currentTimeMillis();

		super.onResume();
		if( adView != null )
			adView.resume();

		// 타이머, 알람 목록 갱신
		if( timerAdapter != null ) timerAdapter.notifyDataSetChanged();
		if( alarmAdapter != null ) alarmAdapter.notifyDataSetChanged();

		IntentFilter f = new IntentFilter();
		f.addAction("net.garralin.timer.REQ_OFF");
		registerReceiver( offReceiver, f );

		AppLog.debug("시간 측정", "MainActivity onResume() 시간 = " + (System.currentTimeMillis() - lstart));
	}
}
