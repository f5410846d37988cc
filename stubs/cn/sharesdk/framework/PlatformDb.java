// Stand-in for ShareSDK's PlatformDb: the signed-in account's record.
package cn.sharesdk.framework;

public class PlatformDb {

	private final String userId;
	private final String nickname;
	private final String userIcon;
	private final String token;
	private final String tokenSecret;

	PlatformDb(String userId, String nickname, String userIcon, String token, String tokenSecret) {
		this.userId = userId;
		this.nickname = nickname;
		this.userIcon = userIcon;
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getUserId() {
		return userId;
	}

	public String get(String key) {
		// Any key but "nickname" gives null in this stub, unlike ShareSDK's PlatformDb, which
		// returns any stored account field.
		return "nickname".equals(key) ? nickname : null;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
