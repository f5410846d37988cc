/*
 * Shows one feed passed in the intent as a header above its pages of comments, and lets the user
 * praise it, comment on it, or open its venue, author, picture or a commenter. onCreate fills the
 * header from the passed Feed, then loadFeedDetail fetches fresh counts, location, praise state
 * and the first comments. Pull to refresh and scrolling to the end go through loadComments
 * instead. Both callbacks share page, hasNext and comments, and the comment list callback drops
 * answers whose page no longer matches. On back, the possibly changed counts go back to the
 * caller.
 */
package com.pelnonor.lianke;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonor.lianke.adapter.CommentAdapter;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.model.Comment;
import com.pelnonor.lianke.model.Feed;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.model.User;
import com.pelnonor.lianke.prefs.UserPrefs;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;
import com.pelnonor.lianke.util.DateUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PageFeedDetail extends BaseActivity {
	
	private View backButton;
	
    private PullToRefreshListView pullListView;
    private TextView sendCmtButton;
    
	private View headerView;
	private ImageView userIcon;
	private TextView userNameText;
	private TextView poiNameText;
	private View contentContainer;
	private TextView contentText;
	private ImageView picImage;
	private TextView cmtCountText;
	private TextView praiseCountText;
	private ImageView praiseIcon;
	private TextView timeText;
	private TextView clientTypeText;
	private TextView emptyHintText;
	
	
	/**
	 * Set only from the intent extra; when it is null onCreate sets up no listener, adapter or
	 * request, which is why onBackPressed checks it.
	 */
	private Feed feed;
	
	/**
	 * True when the last answer said more comments exist; the scroll listener clears it before
	 * asking for the next page, and rollBackPage sets it again after a failed one.
	 */
	private boolean hasNext;
	/**
	 * Page the latest comment request is for, starting at 1; the list callback compares it with
	 * the page in the answer's params to drop stale answers.
	 */
	private int page = 1;
	
	/**
	 * Set from the feed detail answer and by praiseFeed, so a second tap on the praise icon is
	 * refused.
	 */
	private boolean hasPraise;
	/**
	 * Marks a running pull to refresh, so the list callbacks end the refresh animation once the
	 * answer or failure arrives.
	 */
	private boolean pullRefreshing = false;
	
	private CommentAdapter commentAdapter;
	/**
	 * Given to the adapter; messages posted through it are handled by UserMessageCallback.
	 */
	private Handler callbackHandler;
	
	/**
	 * Comments in list order, built up page by page and handed to the adapter through setItems;
	 * page 1 answers clear it first.
	 */
	private ArrayList<Comment> comments;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_feed_detail);
		
		backButton = findViewById(R.id.page_feed_detail_back);
		
		pullListView = (PullToRefreshListView) findViewById(R.id.page_feed_detail_listview);
		sendCmtButton = (TextView) findViewById(R.id.page_feed_detail_send_cmt);
		
		// Inflated without a parent and added as the list's header, so the feed scrolls together
		// with its comments.
		headerView = LayoutInflater.from(this).inflate(R.layout.page_feed_detail_header, null);
		userIcon = (ImageView) headerView.findViewById(R.id.page_feed_detail_usericon);
		userNameText = (TextView) headerView.findViewById(R.id.page_feed_detail_username);
		poiNameText =  (TextView) headerView.findViewById(R.id.page_feed_detail_poiname);
		contentContainer = headerView.findViewById(R.id.page_feed_detail_main);
		contentText = (TextView) headerView.findViewById(R.id.page_feed_detail_content);
			picImage = (ImageView) headerView.findViewById(R.id.page_feed_detail_pic);
		cmtCountText = (TextView) headerView.findViewById(R.id.page_feed_detail_cmt_count);
		praiseCountText = (TextView) headerView.findViewById(R.id.page_feed_detail_praise_count);
		praiseIcon = (ImageView) headerView.findViewById(R.id.page_feed_praise_icon);
		timeText = (TextView) headerView.findViewById(R.id.page_feed_detail_time);
		clientTypeText = (TextView) headerView.findViewById(R.id.page_feed_detail_client_type);
		emptyHintText = (TextView) headerView.findViewById(R.id.page_feed_detail_empty_hint);
		
		headerView.setOnClickListener(null);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		ListView listView = pullListView.getRefreshableView();
		listView.addHeaderView(headerView);
		
		feed = (Feed)getIntent().getExtras().getSerializable("feed");
		if (feed != null) {
			
			comments = new ArrayList<Comment>();
			
			callbackHandler = new Handler(new UserMessageCallback());
			
			commentAdapter = new CommentAdapter(this, callbackHandler);
			
			pullListView.setAdapter(commentAdapter);
			pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// The label records when this refresh started, with date and time abbreviated.
					String label = DateUtils.formatDateTime(PageFeedDetail.this, System.currentTimeMillis(),
		                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
		                            | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					
					// A refresh restarts at page 1, so its answer clears the old rows before
					// adding the new ones.
					page = 1;
					loadComments();
					
					pullRefreshing = true;
				}
			});
			pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
				@Override
				public void onLastItemVisible() {
					
					// With no comments the header alone is the last item, so the size check keeps
					// it from paging.
					if (hasNext && comments.size() > 0) {
						// No further page is asked for until this one answers.
						hasNext = false;
						page++;
						loadComments();
					}
				}
			});
			
			//加载icon
			ImageLoader.getInstance().displayImage(
					feed.getIconUrl(), 
					userIcon,
					CommonUtils.dpToPx(44)
					);
			
			userNameText.setText(feed.getUserName());
			poiNameText.setText(feed.getVenueName());
			
			// The content block hides only when there is neither text nor picture; text alone
			// keeps it, with the picture hidden.
			if (TextUtils.isEmpty(feed.getContent()) && TextUtils.isEmpty(feed.getPicUrl())) {
				contentContainer.setVisibility(View.GONE);
			} else {
				contentContainer.setVisibility(View.VISIBLE);
				
				//内容或者图片
				contentText.setText(feed.getContent());
				if (TextUtils.isEmpty(feed.getPicUrl())) {
					picImage.setVisibility(View.GONE);
				} else {
					picImage.setVisibility(View.VISIBLE);
					// The middle size is picked by joining the picture base URL, the word middle,
					// a dot and the extension, e.g. base p/ and extension jpg give p/middle.jpg.
					String url = feed.getPicUrl() + "middle." + feed.getPicExtName();
					
					ImageLoader.getInstance().displayImage(
							url, 
							picImage
						);
				}
			}
			
			cmtCountText.setText(String.valueOf(feed.getCommentCount()));
			praiseCountText.setText(String.valueOf(feed.getPraiseCount()));
			
			// createTime is taken as milliseconds since the epoch and formatted with the pattern
			// from resources.
			Date dateTime = new Date(feed.getCreateTime());
			timeText.setText(DateUtils2.formatDate(
					dateTime, 
					QKApplication.getInstance().getString(R.string.feed_date_time_pattern))
					);
			
			//判断用户的发送客户端
			if (feed.getClientType() == 2) {
				clientTypeText.setText(R.string.common_client_type_android);
			} else {
				clientTypeText.setText(R.string.common_client_type_ios);
			}
			
			praiseIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					praiseFeed();
				}
			});
			
			poiNameText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PageFeedDetail.this, PageVenueDetail.class);
					// Address, lat and lng are the values loadFeedDetail wrote into feed, if its
					// answer has come; before that they are whatever the passed feed held.
					intent.putExtra("venueId", feed.getVenueId());
					intent.putExtra("venueName", feed.getVenueName());
					intent.putExtra("venueIcon", feed.getPoiIcon());
					intent.putExtra("address", feed.getAddress());
					intent.putExtra("lat", feed.getLat());
					intent.putExtra("lng", feed.getLng());
					
					startActivity(intent);
				}
			});
			
			picImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PageFeedDetail.this, PageViewImage.class);
					// The image viewer takes a list of feeds, so this one is wrapped in a one-item
					// list.
					ArrayList<Feed> feedList = new ArrayList<Feed>();
					feedList.add(feed);
					intent.putExtra("feeds", feedList);
					
					startActivity(intent);
				}
			});
			
			sendCmtButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PageFeedDetail.this, PageSendComment.class);
					intent.putExtra("feedId", feed.getFeedId());
					
					// Request code 100 is what onActivityResult checks before adding the new
					// comment.
					startActivityForResult(intent, 100);
				}
			});
			
			userIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PageFeedDetail.this, PageUser.class);
					intent.putExtra("uid", feed.getUid());
					intent.putExtra("userName", feed.getUserName());
					
					startActivity(intent);
				}
			});
			
			
			
			// The detail request, not loadComments, fills the first page of comments.
			loadFeedDetail();
		}
	}

	/**
	 * Hands the feed's current comment and praise counts, which praising and commenting here may
	 * have raised, back to the caller with RESULT_OK before closing.
	 */
	@Override
	public void onBackPressed() {
		// A page opened without a feed has nothing to hand back.
		if (feed != null) {
			Intent intent = new Intent();
			intent.putExtra("feedId", feed.getFeedId());
			intent.putExtra("cmtCount", feed.getCommentCount());
			intent.putExtra("praiseCount", feed.getPraiseCount());
			
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}
	
	/**
	 * 加载评论列表
	 */
	private void loadComments() {
		
		// Asks for page number page with up to 100 comments; commentListCallback matches the
		// answer against page when it arrives.
		RequestParams param = CommonUtils.buildCommonParams();
		param.put("feedId", feed.getFeedId());
		param.put("page", page);
		param.put("pageSize", 100);
		
		RequestManager.getInstance().request(
				APIConfig.API.GetCommentList, 
				param, 
				commentListCallback);
	}
	
	private void loadFeedDetail() {
		
		// The loading dialog is dismissed by either feedDetailCallback method.
		showProgress(getString(R.string.common_loading));
		
		RequestParams param = CommonUtils.buildCommonParams();
		param.put("feedId", feed.getFeedId());
		// No page is sent; the answer's comments are treated as whichever page is current,
		// normally 1.
		param.put("pageSize", 100);
		
		RequestManager.getInstance().request(
				APIConfig.API.GetFeedDetail, 
				param, 
				feedDetailCallback);
	}
	
	private ResponseCallback commentListCallback = new ResponseCallback() {
		
		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			// An answer for an earlier page that comes after a pull to refresh is dropped.
			if (!String.valueOf(page).equals(params.get("page"))) {
				return;
			}
			dismissProgress();
			
			ResponseResult result = CommonUtils.parseResponse(content);
			if (result.isSuccess()) {
				JSONObject jsonData = result.getJsonData();
				
				// A true hasNext re-enables the scroll listener, which cleared it before asking.
				hasNext = JsonUtils.getBoolean(jsonData, "hasNext");
				List<JSONObject> cmtList = JsonUtils.getObjectList(jsonData, "comments");
				
				// Page 1 answers replace the list; later pages append to it.
				if (page == 1) {
					comments.clear();
				}
				
				// The empty hint shows only when this answer and the rows kept from earlier pages
				// are both empty; on page 1 those rows were just cleared.
				if (cmtList.isEmpty() && comments.isEmpty()) {
					emptyHintText.setVisibility(View.VISIBLE);
					emptyHintText.setText(R.string.feed_detail_comment_empty);
					// Rows shown before a refresh go too.
					commentAdapter.setItems(comments);
				} else {
					emptyHintText.setVisibility(View.GONE);
					
					for (JSONObject cmtJson : cmtList) {
						comments.add(Comment.parseComment(cmtJson));
					}
					
					commentAdapter.setItems(comments);
					commentAdapter.notifyDataSetChanged();
				}
			} else {
				showToast(R.string.feed_detail_comment_fail);
				// The page counter steps back so the same page is asked for again.
				rollBackPage();
			}
			
			if (pullRefreshing) {
				pullListView.onRefreshComplete();
				pullRefreshing = false;
			}
		}
		
		@Override
		public void onFailure(int status) {
			dismissProgress();
			
			showToast(R.string.feed_detail_comment_fail);
			rollBackPage();
			
			if (pullRefreshing) {
				pullListView.onRefreshComplete();
				pullRefreshing = false;
			}
		}
	};
	
	/**
	 * Writes the fresh counts and location into the shared feed object, so the venue intent and
	 * the result from onBackPressed carry them.
	 */
	private ResponseCallback feedDetailCallback = new ResponseCallback() {
		
		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			dismissProgress();
			
			ResponseResult result = CommonUtils.parseResponse(content);
			if (result.isSuccess()) {
				
				JSONObject jsonData = result.getJsonData();
				
				JSONObject feedJson = JsonUtils.getObject(jsonData, "feed");
				feed.setCommentCount(JsonUtils.getInt(feedJson, "commentCount"));
				feed.setPraiseCount(JsonUtils.getInt(feedJson, "praiseCount"));
				feed.setAddress(JsonUtils.getString(feedJson, "address"));
				feed.setLat(JsonUtils.getFloat(feedJson, "lat"));
				feed.setLng(JsonUtils.getFloat(feedJson, "lng"));
				
				cmtCountText.setText(String.valueOf(feed.getCommentCount()));
				praiseCountText.setText(String.valueOf(feed.getPraiseCount()));
				
				// hasPraise comes from the top of the answer, beside the feed object, not inside
				// it.
				hasPraise = JsonUtils.getBoolean(jsonData, "hasPraise");
				
				JSONObject commentJson = JsonUtils.getObject(jsonData, "comment");
				
				// Comments sit under comment with the list key commentList, unlike the comments
				// key read by the list callback.
				hasNext = JsonUtils.getBoolean(commentJson, "hasNext");
				List<JSONObject> cmtList = JsonUtils.getObjectList(commentJson, "commentList");
				if (page == 1) {
					comments.clear();
				}
				
				if (cmtList.isEmpty() && comments.isEmpty()) {
					emptyHintText.setVisibility(View.VISIBLE);
					emptyHintText.setText(R.string.feed_detail_comment_empty);
				} else {
					emptyHintText.setVisibility(View.GONE);
					
					for (JSONObject cmtJson : cmtList) {
						comments.add(Comment.parseComment(cmtJson));
					}
					
					commentAdapter.setItems(comments);
					commentAdapter.notifyDataSetChanged();
					
					// The refresh state is ended here only when rows came back on page 1.
					if (page == 1) {
						pullListView.onRefreshComplete();
					}
				}
			} else {
				showToast(R.string.feed_load_fail);
			}
		}
		
		@Override
		public void onFailure(int status) {
			dismissProgress();
			
			showToast(R.string.feed_load_fail);
		}
	};
	
	/**
	 * Sends a praise unless one is already recorded. The response is ignored in both callbacks.
	 * The praise count in feed and on screen is raised by one.
	 */
	private void praiseFeed() {
		
		if (hasPraise) {
			showToast(R.string.feed_detail_has_praise);
		} else {
			RequestParams param = CommonUtils.buildCommonParams();
			param.put("feedId", feed.getFeedId());
			param.put("praise", 1);
			
			RequestManager.getInstance().request(
					APIConfig.API.SendPraise, 
					param, 
					new ResponseCallback() {
						
						@Override
						public void onSuccess(JSONObject content, RequestParams params) {
						}
						
						@Override
						public void onFailure(int status) {
						}
					});
			
			// The count rises before any answer arrives, and neither callback changes it
			// afterwards.
			feed.setPraiseCount(feed.getPraiseCount() + 1);
			praiseCountText.setText(String.valueOf(feed.getPraiseCount()));
			// A second tap then says it is already praised.
			hasPraise = true;
			showToast(R.string.feed_detail_praise_success);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful return from the send comment page, request code 100, counts; the
		// counter rises even when no data came back.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			int cmtCount = feed.getCommentCount();
			feed.setCommentCount(cmtCount + 1);
			
			cmtCountText.setText(String.valueOf(feed.getCommentCount()));
			
			// The new comment is built locally from the returned id and text plus the signed-in
			// user's stored id, name and icon, and appended after the loaded rows; a missing cmtId
			// becomes 0.
			if (data != null) {
				int cmtId = data.getIntExtra("cmtId", 0);
				String content = data.getStringExtra("content");
				
				Comment cmt = new Comment();
				cmt.setCmtId(cmtId);
				cmt.setContent(content);
				cmt.setCreateTime(System.currentTimeMillis());
				cmt.setUid(UserPrefs.getUserId());
				cmt.setUserName(UserPrefs.getUserName());
				cmt.setIconUrl(UserPrefs.getIconUrl());
				
				comments.add(cmt);
				commentAdapter.setItems(comments);
				commentAdapter.notifyDataSetChanged();
				
				// The hint hides since the list now holds at least this comment.
				emptyHintText.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 处理评论列表中点击用户的回调
	 */
	private class UserMessageCallback implements Handler.Callback {

		/**
		 * What 100 carries the tapped User in obj; a null user is ignored. Returning false lets
		 * the Handler's own handleMessage run after this.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case 100:
				User user = (User)msg.obj;
				if (user != null) {
					openUserPage(user);
				}
				
				break;
				
			default:
				break;
			}
			
			return false;
		}
		
		/**
		 * Opens the profile page with the same uid and userName extras the header icon uses.
		 */
		private void openUserPage(User user) {
			Intent intent = new Intent(PageFeedDetail.this, PageUser.class);
			intent.putExtra("uid", user.getmUserId());
			intent.putExtra("userName", user.getmUserName());
			
			startActivity(intent);
		}
	}
	

	/**
	 * A later page that failed is asked for again on the next scroll to the end.
	 */
	private void rollBackPage() {
		// E.g. a failed page 3 sets page to 2, and the next scroll asks for 3 again; a failed page
		// 1 changes nothing, leaving hasNext as the last answer set it.
		if (page > 1) {
			page--;
			hasNext = true;
		}
	}
}
