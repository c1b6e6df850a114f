/*
 * Starts the real application under Robolectric and checks that McldApp wires its agent with one
 * shared MEncrypt, and that the options screen reads back a saved buffer time.
 */
package com.fenletro.cloud;

import com.valtetro.app.zhangyunguanjiaa.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void appStartsAndSettingsShowSavedBufferTime() {
		McldApp app = (McldApp) RuntimeEnvironment.getApplication();
		assertNotNull(app.mAgent);
		assertEquals("CLOUDCAMERA_CACHE_IMAGE", app.CACHE_PATH);
		// assertSame checks that the agent and its message sender hold one MEncrypt instance, not
		// two.
		assertSame(app.mAgent.mMEncrypt, app.mAgent.mMcldCallSendMsg.mAgent.mMEncrypt);

		// The buffer time is stored in milliseconds, so the options screen shows 10000 as "10 s".
		app.SetParam(McldApp.PARAM_KEY_BUFFER_TIME, 10000);
		McldActivityOption option = Robolectric.setupActivity(McldActivityOption.class);
		TextView bufferTime = option.findViewById(R.id.butter_time);
		assertEquals("10 s", bufferTime.getText().toString());
	}
}
