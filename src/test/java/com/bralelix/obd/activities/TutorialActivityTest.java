/*
 * Exercises TutorialActivity in its two entry modes: the first-run tour that ends on the
 * dashboard, and a replay started from the dashboard's drawer that just closes. The first test
 * pages through the ViewPager and checks the page counter, the purchase links sent out as
 * ACTION_VIEW intents, and the LocalStorage flags stored at the end. The replay test builds the
 * tutorial from the exact intent the drawer started, so whatever that intent carries decides how
 * it closes.
 */
package com.bralelix.obd.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.storage.LocalStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(ObdTestRunner.class)
public class TutorialActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@Test
	public void firstTutorialShowsTenPagesAndPurchaseLinksThenStoresItsFlagsAndGoesToPrincipal() {
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		TextView pagination = (TextView) tutorial.findViewById(R.id.tutorial_pagination);
		assertEquals("1/10", pagination.getText().toString());
		// The link views are found and clicked while the counter still reads page 1.
		tutorial.findViewById(R.id.tv_tutorial_10_amzn).performClick();
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// Each link click queues a browser intent, and only its target is checked, the first one
		// by prefix alone.
		assertTrue(web.getDataString().startsWith("https://www.amazon.es/"));
		tutorial.findViewById(R.id.tv_tutorial_10_drv).performClick();
		assertEquals("http://shop.example/tienda/dispositivo-premium/", shadowOf(app).getNextStartedActivity().getDataString());

		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
		assertEquals(10, pager.getAdapter().getCount());
		for (int page = 1; page < 10; page++) {
			// Each page change is followed by idling the main looper, so posted work runs and the
			// counter is updated before the next move.
			pager.setCurrentItem(page);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("10/10", pagination.getText().toString());
		// On the last page the first purchase link is hidden.
		assertEquals(View.GONE, tutorial.findViewById(R.id.tv_tutorial_10_amzn).getVisibility());
		tutorial.findViewById(R.id.bt_new_end_tutorial).performClick();
		assertEquals(PrincipalActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tutorial.isFinishing());
		// Ending the tour stores both tutorial flags as true.
		assertTrue(LocalStorage.getBoolean("show_tutorial") && LocalStorage.getBoolean("show_tutorial_037"));
	}

	@Test
	public void drawerItemSevenReplaysTheTutorialWhichThenJustCloses() {
		TestSupport.logIn("ana@mail.example", "secreto1");
		PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
		// Clears whatever the dashboard started during setup, so the next read is the drawer's
		// intent.
		shadowOf(app).clearNextStartedActivities();
		ListView drawer = (ListView) principal.findViewById(R.id.left_drawer);
		// Clicks position 7 with id 7, passing the row laid out at that position.
		drawer.performItemClick(drawer.getChildAt(7), 7, 7);
		Intent replay = shadowOf(app).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), replay.getComponent().getClassName());

		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, replay).setup().get();
		tutorial.findViewById(R.id.b_skip_tutorial).performClick();
		assertTrue(tutorial.isFinishing());
		// An empty queue shows the replay closed without opening the dashboard again.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
