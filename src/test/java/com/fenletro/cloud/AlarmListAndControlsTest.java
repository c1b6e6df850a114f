/*
 * Exercises the message list adapter and the app's custom widgets on real views under Robolectric.
 * The alarm test signs in through the inherited helpers and fetches messages with msgs_get. It
 * binds them through infoAdapt into an XListView, then idles the main looper until rows and
 * thumbnails appear. The widget tests build each view directly, drive it with clicks, dialogs,
 * scrolls or touch events, and read back its state or what it drew on a shadow canvas. The draw
 * and text helpers at the bottom serve all of these tests.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletro.cloud.XListView.XListView;
import com.fenletro.cloud.custom.view.BatteryView;
import com.fenletro.cloud.custom.view.SettingsView;
import com.fenletro.cloud.custom.view.SwitcherButton;
import com.fenletro.cloud.custom.view.WeekChildView;
import com.fenletro.cloud.custom.view.WeekView;
import com.valtetro.app.zhangyunguanjiaa.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class AlarmListAndControlsTest extends StandInTest {
	@Test
	public void alarmRowsShowTheirMessagesAndThumbnails() {
		// A null result means the sign-in succeeded, and every later request runs in that session.
		assertNull(signIn("admin", "admin").result);
		mcld_ret_msgs_get ret = call(h -> {
			mcld_ctx_msgs_get ctx = ctx(new mcld_ctx_msgs_get(), h);
			ctx.counts = 10;
			agent.msgs_get(ctx);
		});
		McldActivityManage host = Robolectric.setupActivity(McldActivityManage.class);
		XListView list = new XListView(host);
		host.setContentView(list);
		// The adapter starts empty, and the messages arrive through refreshListView, so the
		// refresh path is what gets bound.
		infoAdapt adapter = new infoAdapt(host, new ArrayList<mcld_msg>(), list, app);
		List<String> clicked = new ArrayList<String>();
		adapter.setOnListItemClickListener((pos, token) -> clicked.add(pos + ":" + token));
		list.setAdapter(adapter);
		adapter.refreshListView(Arrays.asList(ret.msgs), 1);
		// Rows are laid out on the main looper, so the test idles until each of the two messages
		// has a child view.
		idleUntil(() -> list.getChildCount() == 2);

		View alert = list.getChildAt(0);
		assertEquals("Alarm", text(alert, R.id.type));
		assertEquals("Motion", text(alert, R.id.code));
		assertEquals(infoAdapt.paserTime(1765800300), text(alert, R.id.date));
		// With two messages the first row is labelled "2 . ", trailing space included.
		assertEquals("2 . ", text(alert, R.id.text_index));
		assertTrue(text(alert, R.id.video_time).endsWith("00:01:23"));
		// Only the alarm row shows the new marker; the online row hides it with GONE rather than
		// INVISIBLE.
		assertEquals(View.VISIBLE, alert.findViewById(R.id.textview_new).getVisibility());
		View online = list.getChildAt(1);
		assertEquals("Device", text(online, R.id.type));
		assertEquals("Online", text(online, R.id.code));
		// A message without a clip leaves the video time empty instead of showing a zero duration.
		assertEquals("", text(online, R.id.video_time));
		assertEquals(View.GONE, online.findViewById(R.id.textview_new).getVisibility());

		ImageView thumb = alert.findViewById(R.id.image_snap);
		// The thumbnail is fetched asynchronously, and its scale type becomes FIT_XY only once the
		// bitmap is set, which makes the scale type a readiness signal.
		idleUntil(() -> thumb.getScaleType() == ImageView.ScaleType.FIT_XY);
		assertEquals(96, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		// Clicking the thumbnail reports the row position and the message's image token, here 0
		// and door-2.
		thumb.performClick();
		assertEquals(Arrays.asList("0:door-2"), clicked);

		// the row is bound again (its thumbnail's reply is on its way), then recycled for a message
		// without one: the late reply leaves the placeholder alone
		adapter.getView(0, alert, list);
		// Passing the same view as convertView makes row 1 reuse it while row 0's image request is
		// still pending.
		adapter.getView(1, alert, list);
		// Draining the looper delivers the late reply; CENTER_INSIDE shows that the placeholder
		// was kept.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ImageView.ScaleType.CENTER_INSIDE, thumb.getScaleType());
	}

	@Test
	public void switcherTogglesAndReports() {
		SwitcherButton switcher = new SwitcherButton(app);
		List<Boolean> reported = new ArrayList<Boolean>();
		switcher.setOnCheckChangeListener((button, checked) -> reported.add(checked));
		// The first click reports false, so the switcher starts out checked.
		switcher.getChildAt(0).performClick();
		// setChecked adds nothing to the reported list: only clicks reach the listener, giving
		// exactly two false entries.
		switcher.setChecked(true);
		switcher.getChildAt(0).performClick();
		assertEquals(Arrays.asList(false, false), reported);
	}

	@Test
	public void timePlanRowGivesSecondsAndWeekdays() {
		McldActivityManage host = Robolectric.setupActivity(McldActivityManage.class);
		SettingsView plan = new SettingsView(host);
		// 30659 s is 8 h 30 min 59 s; both the label and getStartSeconds drop the leftover 59 s,
		// giving 08:30 and 30600.
		plan.setStartTime(30659);
		assertEquals("08:30", ((TextView) plan.findViewById(R.id.start_time)).getText().toString());
		assertEquals(30600, plan.getStartSeconds());

		// Tapping the time row opens a TimePickerDialog for the end time; 17:05 comes back as 17 *
		// 3600 + 5 * 60 = 61500 seconds.
		plan.findViewById(R.id.time).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateTime(17, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The chosen time is applied after the dialog callback runs on the looper, so the test
		// waits for a non-zero end.
		idleUntil(() -> plan.getEndSeconds() != 0);
		assertEquals(17 * 3600 + 5 * 60, plan.getEndSeconds());
		assertEquals("17:05", ((TextView) plan.findViewById(R.id.end_time)).getText().toString());

		plan.findViewById(R.id.repeat_relative).performClick();
		AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is Monday and item 6 Saturday; the label lists each checked day followed by a
		// space, and getCheckedItems keeps the same seven-slot order.
		shadowOf(days).clickOnItem(1);
		shadowOf(days).clickOnItem(6);
		days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> ((TextView) plan.findViewById(R.id.repeat)).length() > 0);
		assertEquals("Mon Sat ", ((TextView) plan.findViewById(R.id.repeat)).getText().toString());
		assertArrayEquals(new boolean[] { false, true, false, false, false, false, true }, plan.getCheckedItems());
	}

	@Test
	public void weekStripMovesByADay() {
		WeekView week = new WeekView(Robolectric.setupActivity(McldActivityManage.class), null);
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		assertEquals(today.getTimeInMillis(), week.getCurrentTime());
		// One cell is a seventh of the screen width, so scrolling one pixel past a cell shifts the
		// current day by exactly one.
		int cell = (int) (app.getResources().getDisplayMetrics().widthPixels / 7.0f);
		// A negative scroll moves a day forward; the next scroll, two cells the other way, lands
		// one day before today.
		week.scrollBy(-(cell + 1), 0);
		assertEquals(today.getTimeInMillis() + 86400000L, week.getCurrentTime());
		week.scrollBy(2 * (cell + 1), 0);
		assertEquals(today.getTimeInMillis() - 86400000L, week.getCurrentTime());

		// a drag scrolls by each move past the touch slop
		new FrameLayout(app).addView(week);
		long now = SystemClock.uptimeMillis();
		// The first move of 30 px passes the touch slop, and the offset after it is taken as the
		// baseline.
		week.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 10, 0));
		week.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 170, 10, 0));
		int offset = week.getCurrentOffsetX();
		// Four more moves of 10 px each, from 160 down to 130, shift the offset by 40 in the
		// drag's direction.
		for (int x = 160; x >= 130; x -= 10) {
			week.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 10, 0));
		}
		assertEquals(offset - 40, week.getCurrentOffsetX());

		// moving on from the 31st of December, the front day is the 1st and then the 2nd of January
		Calendar front = Calendar.getInstance();
		// front tracks the day four after the current one. Each step back moves it and the strip
		// together until it sits on 31 December, which takes at most a year of steps.
		front.setTimeInMillis(week.getCurrentTime());
		front.add(Calendar.DAY_OF_MONTH, 4);
		while (front.get(Calendar.MONTH) != Calendar.DECEMBER || front.get(Calendar.DAY_OF_MONTH) != 31) {
			front.add(Calendar.DAY_OF_MONTH, -1);
			week.decreseDay();
		}
		week.increseDay();
		assertEquals("1/1", frontDay(week));
		week.increseDay();
		assertEquals("1/2", frontDay(week));
	}

	private static String frontDay(WeekView week) {
		// A fresh measure and layout at 700 by 100 make the children reflect the latest day change
		// before one is drawn.
		week.requestLayout();
		week.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		week.layout(0, 0, 700, 100);
		// Child 8 is the cell read here, and its first drawn text is its day label, such as 1/1.
		WeekChildView day = (WeekChildView) week.getChildAt(8);
		return draw(day).getDrawnTextEvent(0).text;
	}

	@Test
	public void batteryDrawsItsLevel() {
		BatteryView battery = new BatteryView(app, null);
		// Layout gives the view its 100 by 110 size, which draw needs to create a bitmap.
		battery.layout(0, 0, 100, 110);
		battery.setBatteryPercent(40);
		ShadowCanvas drawn = draw(battery);
		// body, cap, then the fill from 10 + 100 * 60% = 70 down, and the percentage
		assertEquals(3, drawn.getRectPaintHistoryCount());
		assertEquals(70f, drawn.getDrawnRect(2).top, 0.01f);
		assertEquals("40.0", drawn.getDrawnTextEvent(0).text);
		// At 100 percent one rectangle fewer is drawn and no percentage text appears.
		battery.setBatteryPercent(100);
		drawn = draw(battery);
		assertEquals(2, drawn.getRectPaintHistoryCount());
		assertEquals(0, drawn.getTextHistoryCount());
	}

	private static ShadowCanvas draw(View view) {
		// The bitmap matches the laid-out size, so the view must be laid out first; createBitmap
		// rejects a zero width or height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return shadowOf(canvas);
	}

	private static String text(View row, int id) {
		// Reads a row's TextView by id as a plain string.
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
