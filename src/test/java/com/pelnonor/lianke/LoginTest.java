/*
 * Signs in with the login screen's two buttons and checks what UserPrefs holds afterwards: the id,
 * name and avatar address the server gave, and which provider flag is set.
 */
package com.pelnonor.lianke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnonor.lianke.prefs.UserPrefs;

import org.junit.Test;

/**
 * Sign-in on the login screen: the ShareSDK stand-in authorizes the account the settings name,
 * the server creates or finds the user, the app stores it and opens the home screen.
 */
public class LoginTest extends AppTestCase {

	@Test
	public void weiboSignInStoresUserAndOpensHome() {
		signInWith(R.id.page_login_weibo, "login-weibo-1", "Alice");
		int uid = UserPrefs.getUserId();
		assertTrue(uid > 0);
		assertEquals("Alice", UserPrefs.getUserName());
		assertEquals(server.url() + "/img/avatar.png", UserPrefs.getIconUrl());
		// Each flag is read with the opposite default, so the assertion fails both when the key is
		// missing and when it holds the wrong value.
		assertTrue(UserPrefs.getPrefs().getBoolean("weibo_login", false));
		assertFalse(UserPrefs.getPrefs().getBoolean("qq_login", true));

		// the same account again is the same user
		signInWith(R.id.page_login_weibo, "login-weibo-1", "Alice");
		assertEquals(uid, UserPrefs.getUserId());
	}

	@Test
	public void qqSignInAfterWeiboRecordsQq() {
		signInWith(R.id.page_login_weibo, "login-both-1", "Bob");
		// The same account string through the other button keeps the name, and only the latest
		// provider's flag stays true.
		signInWith(R.id.page_login_qq, "login-both-1", "Bob");
		assertEquals("Bob", UserPrefs.getUserName());
		assertTrue(UserPrefs.getPrefs().getBoolean("qq_login", false));
		assertFalse(UserPrefs.getPrefs().getBoolean("weibo_login", true));
	}
}
