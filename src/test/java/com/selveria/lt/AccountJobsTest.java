package com.selveria.lt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.selveria.lt.host.AppHost;
import com.selveria.lt.server.StubServer;
import com.selveria.lt.ui.LoginActivity;
import com.selveria.lt.ui.MainActivity;
import com.selveria.lt.ui.SignupWeiboActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private AppHost m_host;

	@Before
	public void setUp() {
		m_host = new AppHost();
		StubServer.reset();
	}

	@Test
	public void firstSignInPrefillsFromWeiboAndSignsUp() {
		StubServer.weiboUser(1000000001L, "旅行者小王", "f");
		assertTrue(m_host.launch() instanceof LoginActivity);

		m_host.click(R.id.button_weibo_login);

		assertTrue(m_host.describe(), m_host.top() instanceof SignupWeiboActivity);
		EditText nickname = (EditText) m_host.top().findViewById(R.id.edit_nickname);
		assertEquals("旅行者小王", nickname.getText().toString());

		m_host.type(R.id.edit_nickname, "王");
		m_host.click(R.id.button_signup);
		assertTrue(m_host.top() instanceof SignupWeiboActivity);
		assertEquals("昵称须在2-20个字之间", Jobs.alert());

		m_host.type(R.id.edit_nickname, "小王去旅行");
		m_host.click(R.id.button_signup);
		assertTrue(m_host.describe(), m_host.top() instanceof MainActivity);
	}
}
