/*
 * Maps each server operation named in the API enum to a relative path and an HTTP method, and
 * builds full request URLs from them. The table is filled once in the static initializer. getUrl
 * and getMethod are its only readers, and RequestManager calls them before it submits a task. The
 * server base comes from the lianke.server system property and is read again on every call.
 * Changing that property therefore affects later requests without rebuilding the table.
 */
package com.pelnonor.lianke.server;

import java.util.HashMap;
import java.util.Map;

public class APIConfig {

	/**
	 * Every constant needs an entry in endpoints. getUrl and getMethod dereference the map result
	 * directly, so a constant added without a matching put throws NullPointerException when it is
	 * requested.
	 */
	public static enum API {
		Login, GetUserDetail, GetFriends, GetRequestFriends, AddFriend, RemoveFriend, AcceptFriend, DenyFriend, 
		SearchUser, GetVisitUser,GetSystemMsg, GetFeedList, GetFeedDetail,
		getPOIFeedList,GetUserFeedList, GetCommentList, SendComment, GetUserComment, SendPraise, GetVenueList,
		GetVenueDetail, CheckIn, GetVenuePics, GetVenueVisitUser, GetUserMayorship, GetMayorshipRank,GetPoiList,
		RegisterDevice, AutoLogin, GetUserPicList, SearchPoi, GetUserSpecialList, GetPOISpecialList, GetSpecialDetail,
		GetNewCmtCount, CheckVersion, GetAllStamp, GetUserStampList, SendFeedBack, GetDailyCutResult, DailyCut;
	}

	/**
	 * Filled only during class initialization and only read after that, so the table does not
	 * change once the class is loaded.
	 */
	private static final Map<API, ApiEndpoint> endpoints;

	static {
		endpoints = new HashMap<API, ApiEndpoint>();
		// Every entry uses POST, so requests made through this table take ApiTask's form-post or
		// multipart branch and never its GET branch.
		endpoints.put(API.Login, new ApiEndpoint("/qk/user/login", "POST"));
		endpoints.put(API.GetUserDetail, new ApiEndpoint(
				"/qk/user/getUserDetail", "POST"));
		endpoints.put(API.GetFriends, new ApiEndpoint("/qk/user/getFriends",
				"POST"));
		endpoints.put(API.GetRequestFriends, new ApiEndpoint(
				"/qk/user/getRequestFriends", "POST"));
		endpoints.put(API.AddFriend, new ApiEndpoint("/qk/user/addFriend",
				"POST"));
		endpoints.put(API.RemoveFriend, new ApiEndpoint("/qk/user/removeFriend",
				"POST"));
		endpoints.put(API.AcceptFriend, new ApiEndpoint("/qk/user/acceptFriend",
				"POST"));
		endpoints.put(API.DenyFriend, new ApiEndpoint("/qk/user/denyFriend",
				"POST"));
		endpoints.put(API.SearchUser, new ApiEndpoint("/qk/user/searchUser",
				"POST"));
		endpoints.put(API.GetVisitUser, new ApiEndpoint("/qk/user/getVisitUser",
				"POST"));
		// GetPoiList is mapped to the same server path as GetVenueList, so both constants reach
		// the same endpoint.
		endpoints.put(API.GetPoiList, new ApiEndpoint("/qk/venue/getVenueList",
				"POST"));
		endpoints.put(API.GetSystemMsg, new ApiEndpoint("/qk/msg/getSystemMsg",
				"POST"));
		endpoints.put(API.GetFeedList, new ApiEndpoint("/qk/feed/getFeedList",
				"POST"));
		endpoints.put(API.GetFeedDetail, new ApiEndpoint(
				"/qk/feed/getFeedDetail", "POST"));
		endpoints.put(API.getPOIFeedList, new ApiEndpoint(
				"/qk/feed/getPOIFeedList", "POST"));
		endpoints.put(API.GetUserFeedList, new ApiEndpoint(
				"/qk/feed/getUserFeedList", "POST"));
		endpoints.put(API.GetCommentList, new ApiEndpoint(
				"/qk/feed/getCommentList", "POST"));
		endpoints.put(API.SendComment, new ApiEndpoint("/qk/feed/sendComment",
				"POST"));
		endpoints.put(API.GetUserComment, new ApiEndpoint(
				"/qk/feed/getUserComment", "POST"));
		endpoints.put(API.SendPraise, new ApiEndpoint("/qk/feed/sendPraise",
				"POST"));
		endpoints.put(API.GetVenueList, new ApiEndpoint(
				"/qk/venue/getVenueList", "POST"));
		endpoints.put(API.GetVenueDetail, new ApiEndpoint(
				"/qk/venue/getVenueDetail", "POST"));
		endpoints.put(API.CheckIn, new ApiEndpoint("/qk/venue/checkIn", "POST"));
		endpoints.put(API.GetVenuePics, new ApiEndpoint(
				"/qk/venue/getVenuePics", "POST"));
		endpoints.put(API.GetVenueVisitUser, new ApiEndpoint(
				"/qk/venue/getVenueVisitUser", "POST"));
		endpoints.put(API.GetUserMayorship, new ApiEndpoint(
				"/qk/venue/getUserMayorship", "POST"));
		endpoints.put(API.GetMayorshipRank, new ApiEndpoint(
				"/qk/venue/getMayorshipRank", "POST"));
		endpoints.put(API.RegisterDevice, new ApiEndpoint(
				"/qk/user/registerDevice", "POST"));
		endpoints.put(API.AutoLogin, new ApiEndpoint("/qk/user/autoLogin",
				"POST"));
		endpoints.put(API.GetUserPicList, new ApiEndpoint(
				"/qk/user/getUserPicList", "POST"));
		endpoints.put(API.SearchPoi, new ApiEndpoint("/qk/venue/searchVenue",
				"POST"));
		endpoints.put(API.GetUserSpecialList, new ApiEndpoint(
				"/qk/user/getUserSpecialList", "POST"));
		endpoints.put(API.GetPOISpecialList, new ApiEndpoint(
				"/qk/venue/getPOISpecialList", "POST"));
		endpoints.put(API.GetSpecialDetail, new ApiEndpoint(
				"/qk/venue/getSpecialDetail", "POST"));
		endpoints.put(API.GetNewCmtCount, new ApiEndpoint(
				"/qk/user/getNewCmtCount", "POST"));
		endpoints.put(API.CheckVersion, new ApiEndpoint(
				"/qk/version/checkVersion", "POST"));
		endpoints.put(API.GetAllStamp, new ApiEndpoint("/qk/stamp/getAllStamp",
				"POST"));
		endpoints.put(API.GetUserStampList, new ApiEndpoint(
				"/qk/stamp/getUserStampList", "POST"));
		endpoints.put(API.SendFeedBack, new ApiEndpoint(
				"/qk/user/sendFeedBack", "POST"));
		endpoints.put(API.GetDailyCutResult, new ApiEndpoint(
				"/qk/dailyCut/getDailyCutResult", "POST"));
		endpoints.put(API.DailyCut,
				new ApiEndpoint("/qk/dailyCut/dailyCut", "POST"));
	}

	public static String getUrl(API api) {
		// Base and path are joined with no separator, so each path must keep its leading slash.
		// For example, CheckIn with the property unset gives the default base followed by
		// /qk/venue/checkIn.
		return System.getProperty("lianke.server", "https://api.server.example") + endpoints.get(api).url;
	}

	public static String getMethod(API api) {
		return endpoints.get(api).method;
	}

	/**
	 * Immutable pair of relative path and method name, one per API constant.
	 */
	private static class ApiEndpoint {

		final String url;
		final String method;

		public ApiEndpoint(String url, String method) {
			this.url = url;
			this.method = method;
		}
	}
}
