package com.pelnonor.lianke;

import static org.junit.Assert.assertEquals;

import com.pelnonor.lianke.prefs.UserPrefs;

import org.junit.Test;

public class LoginTest extends AppTestCase {

	@Test
	public void weiboSignInOpensHome() {
		PageHome home = signIn("Alice");
		assertEquals("Alice", UserPrefs.getUserName());
	}
}
