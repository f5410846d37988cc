/*
 * Collects up to 140 characters of feedback and posts them to the feedback API. A text watcher
 * trims the input and updates the counter; the send button rejects empty text, shows progress and
 * sends the text with the common request parameters. Success closes the page, while failure keeps
 * it open with the text intact.
 */
package com.pelnonor.lianke;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;

import org.json.JSONObject;

public class PageFeedBack extends BaseActivity implements View.OnClickListener {

	private View backView;
	private TextView titleView;
	private TextView sendView;
	private TextView tipView;
	private EditText inputView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_send_cmt);
		
		backView = findViewById(R.id.page_send_cmt_back);
		titleView = (TextView) findViewById(R.id.page_send_cmt_title);
		sendView = (TextView) findViewById(R.id.page_send_cmt_ok);
		tipView = (TextView) findViewById(R.id.page_send_cmt_tip);
		inputView = (EditText) findViewById(R.id.page_send_cmt_input);
		
		titleView.setText(R.string.feedback_title);
		sendView.setText(R.string.feedback_send);
		backView.setOnClickListener(this);
		sendView.setOnClickListener(this);
		
		// Starts the counter at the empty input's length; afterTextChanged keeps it in step from
		// then on.
		tipView.setText("0/140");
		inputView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Deleting here fires afterTextChanged again, which then sees 140 and only
				// refreshes the counter. Example: pasting 150 characters deletes indexes 140 to
				// 149 and shows 140/140.
				if(s.length() > 140){
					s.delete(140, s.length());
				}
				tipView.setText(s.length() + "/140");
				
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.page_send_cmt_back:
			finish();
			break;
		case R.id.page_send_cmt_ok:
			submitFeedback();
			break;

		default:
			break;
		}
		
	}
	
	
	private void submitFeedback(){
		final String content = inputView.getText().toString();
		// Only empty text is refused; whitespace-only text is sent as is.
		if(TextUtils.isEmpty(content)){
			showToast(R.string.feed_send_cmt_input_hint);
		}else{
			
			showProgress(getString(R.string.feedback_send_ing));
			RequestParams param = CommonUtils.buildCommonParams();
			param.put("content", content);
			RequestManager.getInstance().request(APIConfig.API.SendFeedBack, param, new ResponseCallback() {
				
				@Override
				public void onSuccess(JSONObject content, RequestParams params) {
					dismissProgress();
					ResponseResult result = CommonUtils.parseResponse(content);
					if(result.isSuccess()){
						showToast(R.string.feedback_send_success);
						finish();
					}else{
						showToast(R.string.feedback_send_fail);
					}
				}
				
				
				@Override
				public void onFailure(int status) {
					dismissProgress();
					showToast(R.string.feedback_send_fail);
				}
			});
			
		}
	}
	

}
