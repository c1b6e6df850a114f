/*
 * Drives whole screens under Robolectric through their views: sign-up, options, rating, cache
 * clearing, snapshot viewing, network choice and box info. Each test starts an activity, sometimes
 * with intent extras, then clicks its views or dialog buttons. It idles the looper until the
 * asynchronous work lands, then checks toasts, saved settings, files and the intents the screen
 * started. Screens that talk to the server sign in first through the inherited helper. The helpers
 * at the bottom fill the sign-up form, sample a switch's colour and open the snapshot screen.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletro.cloud.custom.view.SwitcherButton;
import com.fenletro.cloud.pull.library.PullToRefreshGridView;
import com.valtetro.app.zhangyunguanjiaa.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ScreensTest extends StandInTest {
	@Test
	public void signUpChecksTheFieldsThenCreatesTheAccount() {
		McldActivityRegist regist = Robolectric.setupActivity(McldActivityRegist.class);
		// The checks run in a fixed order, and the first one that fails sets the toast: an empty
		// name, then a name under 6 characters, then a name starting with a digit, then the
		// password checks.
		assertEquals("Please enter the user name", signUp(regist, "", "", ""));
		assertEquals("The user name needs at least 6 characters", signUp(regist, "abc", "", ""));
		assertEquals("The user name must begin with a letter", signUp(regist, "1abcdef", "", ""));
		assertEquals("Please enter the password", signUp(regist, "abcdef", "", ""));
		// Two 5-character passwords fail the length check before the match check runs.
		assertEquals("The password needs at least 6 characters", signUp(regist, "abcdef", "12345", "12345"));
		assertEquals("The two passwords differ", signUp(regist, "abcdef", "123456", "123457"));
		// lucy01 already exists, so the account step reports the name as taken.
		assertEquals("This user name is taken", signUp(regist, "lucy01", "123456", "123456"));

		signUp(regist, "walter1", "123456", "123456");
		// Success shows no toast; the screen finishes with RESULT_OK and returns the user name and
		// password in its result intent.
		idleUntil(regist::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(regist).getResultCode());
		assertEquals("walter1", shadowOf(regist).getResultIntent().getStringExtra("user"));
		assertEquals("123456", shadowOf(regist).getResultIntent().getStringExtra("password"));
		// The new account can sign in straight away.
		assertNull(signIn("walter1", "123456").result);
	}

	@Test
	public void settingsAreSavedAndShownAgain() {
		McldActivityOption option = Robolectric.setupActivity(McldActivityOption.class);
		assertEquals("1.0", ((TextView) option.findViewById(R.id.ipc_verson)).getText().toString());
		// With no market app resolving, the rate row stays hidden.
		assertEquals(View.GONE, option.findViewById(R.id.score_viewgroup).getVisibility());
		option.findViewById(R.id.video_viewgroup).performClick();
		// Item 2 of the buffer dialog saves 10000 under butter_time.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		((SwitcherButton) option.findViewById(R.id.switcherButtonSound)).getChildAt(0).performClick();
		// The sound switch click has already saved false under notifycation_sound by the time
		// these asserts run.
		assertEquals(10000, app.GetParam("butter_time"));
		assertEquals(false, app.GetParam("notifycation_sound"));

		// A fresh screen reads the saved values back.
		McldActivityOption reopened = Robolectric.setupActivity(McldActivityOption.class);
		assertEquals("10 s", ((TextView) reopened.findViewById(R.id.butter_time)).getText().toString());
		// The switches draw different pixels for off and on: sound was turned off, while vibrate
		// kept its default.
		assertEquals(0xff9e9e9e, switchColor(reopened, R.id.switcherButtonSound));
		assertEquals(0xff2e9e44, switchColor(reopened, R.id.switcherButtonVibrate));

		reopened.findViewById(R.id.notify_ringtone).performClick();
		// The ringtone row opens McldActivityRingtone.
		assertEquals(McldActivityRingtone.class.getName(),
				shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rateRowShowsWhenAMarketResolves() {
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.example.store";
		store.activityInfo.name = "Store";
		// Registering a resolver for the market intent makes the row visible, and its click sends
		// the same market URI with FLAG_ACTIVITY_NEW_TASK.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
		McldActivityOption option = Robolectric.setupActivity(McldActivityOption.class);
		assertEquals(View.VISIBLE, option.findViewById(R.id.score_viewgroup).getVisibility());
		option.findViewById(R.id.score_viewgroup).performClick();
		Intent rate = shadowOf(option).getNextStartedActivity();
		assertEquals(market.getData(), rate.getData());
		assertTrue((rate.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void clearCacheDeletesFilesAndSignsOut() throws Exception {
		String base = FileUtils.getInstance(app).getPath();
		// One file is placed in each folder, so the test shows that whole folders go, not only
		// their files.
		for (String folder : new String[] { app.CACHE_PATH, app.DEVICE_PATH, "Crash" }) {
			new File(base, folder).mkdirs();
			assertTrue(new File(base, folder + "/a.PNG").createNewFile());
		}
		McldActivityOption option = Robolectric.setupActivity(McldActivityOption.class);
		option.findViewById(R.id.cache_clear).performClick();
		// The clear runs only after the confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(option::isFinishing);

		for (String folder : new String[] { app.CACHE_PATH, app.DEVICE_PATH, "Crash" }) {
			assertFalse(new File(base, folder).exists());
		}
		SharedPreferences prefs = app.getSharedPreferences(McldApp.FILE_NAME, 0);
		// The clear also empties the saved settings, then opens sign-in with the clear extra set
		// and finishes the options screen.
		assertTrue(prefs.getAll().isEmpty());
		assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
		Intent signIn = shadowOf(option).getNextStartedActivity();
		assertEquals(McldActivitySignIn.class.getName(), signIn.getComponent().getClassName());
		assertTrue(signIn.getBooleanExtra("clear", false));
		assertTrue(option.isFinishing());
	}

	@Test
	public void snapshotShowsAndSavesThePicture() {
		assertNull(signIn("admin", "admin").result);
		// A PNG snapshot fills the slot scaled to its width, hides the double-click hint and saves
		// one file in LOCAL_VIDEO.
		McldActivityClickSnapshot png = openSnapshot("door-2", null, 320, 240);
		assertEquals(View.GONE, png.findViewById(R.id.double_click).getVisibility());
		File saved = new File(png.getFilesDir(), app.LOCAL_VIDEO);
		assertEquals(1, saved.list().length);
		// With spv set to 1, the thumbnail token fetches a 96 by 64 picture instead.
		openSnapshot("door-2-thumb", "1", 96, 64);

		McldActivityClickSnapshot missing = Robolectric.buildActivity(McldActivityClickSnapshot.class,
				snapshotIntent("gone-1", null)).setup().get();
		ImageView slot = missing.findViewById(R.id.snopshot0);
		idleUntil(() -> slot.getBackground() != null);
		// A token with no picture leaves the slot with the camera_logo background and no image.
		assertEquals(R.drawable.camera_logo, shadowOf(slot.getBackground()).getCreatedFromResId());
		assertNull(slot.getDrawable());
		// The back button finishes the screen.
		missing.findViewById(R.id.button_back).performClick();
		assertTrue(missing.isFinishing());
	}

	@Test
	public void networkChoiceOpensTheNextStep() {
		Intent intent = new Intent(app, McldActivityConnectNetwork.class).putExtra("sn", "1jfiegbqa0004");
		McldActivityConnectNetwork choice = Robolectric.buildActivity(McldActivityConnectNetwork.class, intent)
				.setup().get();
		// The serial number from the intent is shown with a Device ID prefix.
		assertEquals("Device ID: 1jfiegbqa0004",
				((TextView) choice.findViewById(R.id.textview_devid)).getText().toString());
		choice.findViewById(R.id.select_ethernet_cfg).performClick();
		Intent wired = shadowOf(choice).getNextStartedActivity();
		assertEquals(McldActivityWizardAddDevOffline.class.getName(), wired.getComponent().getClassName());
		assertEquals("1jfiegbqa0004", wired.getStringExtra("sn"));
		// The wired choice opens the offline wizard with networktype true, and Wi-Fi opens the
		// smart-config password step.
		assertTrue(wired.getBooleanExtra("networktype", false));
		choice.findViewById(R.id.select_wifi_cfg).performClick();
		assertEquals(McldActivityWifiSmartCfgPass.class.getName(),
				shadowOf(choice).getNextStartedActivity().getComponent().getClassName());
		choice.findViewById(R.id.button_back).performClick();
		// Back opens the serial-number step again with the same sn.
		Intent back = shadowOf(choice).getNextStartedActivity();
		assertEquals(McldActivityWizardAddDevSn.class.getName(), back.getComponent().getClassName());
		assertEquals("1jfiegbqa0004", back.getStringExtra("sn"));
	}

	@Test
	public void boxInfoListsPlaysAndDeletesCameras() {
		assertNull(signIn("admin", "admin").result);
		Intent intent = new Intent(app, McldActivityBoxInfo.class).putExtra("SerialNumber", BOX);
		McldActivityBoxInfo box = Robolectric.buildActivity(McldActivityBoxInfo.class, intent).setup().get();
		GridView grid = ((PullToRefreshGridView) box.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
		// The cameras arrive asynchronously, so the test waits for the grid to hold both.
		idleUntil(() -> grid.getCount() == 2);
		assertEquals(2, grid.getCount());
		assertEquals("box:" + BOX, ((TextView) box.findViewById(R.id.activity_title)).getText().toString());

		// Tapping a camera opens playback with the box's serial number and the camera's.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent play = shadowOf(box).getNextStartedActivity();
		assertEquals(McldActivityNewPlayBack1.class.getName(), play.getComponent().getClassName());
		assertEquals(BOX, play.getStringExtra("SerialNumber"));
		assertEquals("1jfiegbqa0002", play.getStringExtra("SerialNumber1"));

		// A long press shows a popup whose delete button removes that camera and refreshes the
		// grid.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
		shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popup_delete).performClick();
		idleUntil(() -> grid.getCount() == 1);
		assertEquals(1, grid.getCount());
		assertEquals("1jfiegbqa0002", ((mcld_cls_ipcs) grid.getItemAtPosition(0)).sn);

		// The settings button opens McldActivityManage for the box.
		box.findViewById(R.id.settings_main).performClick();
		Intent manage = shadowOf(box).getNextStartedActivity();
		assertEquals(McldActivityManage.class.getName(), manage.getComponent().getClassName());
		assertEquals(BOX, manage.getStringExtra("SerialNumber"));
	}

	private String signUp(McldActivityRegist regist, String user, String pass, String pass2) {
		((EditText) regist.findViewById(R.id.edittext_user)).setText(user);
		((EditText) regist.findViewById(R.id.edittext_pass)).setText(pass);
		((EditText) regist.findViewById(R.id.edittext_pass2)).setText(pass2);
		// Clearing earlier toasts makes sure the returned text came from this click, or is null
		// when the screen finished without one.
		ShadowToast.reset();
		regist.findViewById(R.id.button_signin).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null || regist.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	private static int switchColor(Activity activity, int id) {
		ImageView image = (ImageView) ((SwitcherButton) activity.findViewById(id)).getChildAt(0);
		// Samples the pixel at 32, 16 of the switch's bitmap, enough to tell its on and off images
		// apart.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(32, 16);
	}

	/**
	 * spv may be null; the snapshot screen receives the camera, the token and spv as extras.
	 */
	private Intent snapshotIntent(String token, String spv) {
		return new Intent(app, McldActivityClickSnapshot.class).putExtra("SerialNumber", CAM)
				.putExtra("img_token", token).putExtra("spv", spv);
	}

	private McldActivityClickSnapshot openSnapshot(String token, String spv, int width, int height) {
		McldActivityClickSnapshot snapshot = Robolectric.buildActivity(McldActivityClickSnapshot.class,
				snapshotIntent(token, spv)).setup().get();
		ImageView slot = snapshot.findViewById(R.id.snopshot0);
		idleUntil(() -> slot.getDrawable() != null);
		BitmapDrawable shown = (BitmapDrawable) slot.getDrawable();
		assertNotNull(shown);
		// The shown bitmap is rescaled to the slot's width, while the cached PNG keeps the fetched
		// size.
		assertEquals(slot.getWidth(), shown.getBitmap().getWidth());
		Bitmap fetched = BitmapFactory.decodeFile(
				new File(app.getCacheDir(), app.CACHE_PATH + File.separator + token + ".PNG").getPath());
		assertEquals(width, fetched.getWidth());
		assertEquals(height, fetched.getHeight());
		return snapshot;
	}
}
