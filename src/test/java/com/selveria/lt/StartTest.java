package com.selveria.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentTabHost;

import com.selveria.lt.host.AppHost;
import com.selveria.lt.ui.LoginActivity;
import com.selveria.lt.ui.MainActivity;
import com.selveria.lt.ui.fragment.InboxFragment;
import com.selveria.lt.ui.fragment.LatestCheckinListFragment;
import com.selveria.lt.ui.fragment.MeFragment;
import com.selveria.lt.ui.fragment.NearbyPlaceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startWithoutSessionOpensLogin() {
		AppHost host = new AppHost();

		assertTrue(host.launch() instanceof LoginActivity);
		assertTrue(host.describe(), host.describe().contains("用新浪微博登录"));
	}

	@Test
	public void startWithStoredSessionOpensMainWithFourTabs() {
		AppHost host = new AppHost();
		Jobs.signIn(host, "小王去旅行");
		host.top().finish();
		host.settle();

		MainActivity main = (MainActivity) host.launch();

		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		int[] bar = { R.id.tab_latest, R.id.tab_nearby, R.id.tab_inbox, R.id.tab_me };
		Class<?>[] shown = { LatestCheckinListFragment.class, NearbyPlaceFragment.class, InboxFragment.class, MeFragment.class };
		for (int i = 0; i < bar.length; i++) {
			host.click(bar[i]);
			assertEquals(shown[i], main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag()).getClass());
		}
	}
}
