/*
 * Writes a comment on one feed. The feedId comes from the launching intent, and the text box is
 * held to 140 characters with a live count. A non-empty text is sent with that feedId. On success
 * the new cmtId and the text are returned to the caller as a RESULT_OK result and the screen
 * closes; on failure it stays open for another try.
 */
package com.pelnonor.lianke;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;

import org.json.JSONObject;

public class PageSendComment extends BaseActivity implements View.OnClickListener {

	/**
	 * Stays 0 when the intent has no extras or no feedId key, and is sent as it is.
	 */
	private int feedId;

	private View backView;
	private TextView okView;
	private TextView tipView;
	private EditText inputView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_send_cmt);

		backView = findViewById(R.id.page_send_cmt_back);
		okView = (TextView) findViewById(R.id.page_send_cmt_ok);
		tipView = (TextView) findViewById(R.id.page_send_cmt_tip);
		inputView = (EditText) findViewById(R.id.page_send_cmt_input);

		backView.setOnClickListener(this);
		okView.setOnClickListener(this);
		// Matches the empty box; afterTextChanged keeps the count current after that.
		tipView.setText("0/140");
		inputView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Cuts anything past 140 characters. For example, pasting to 150 characters
				// deletes positions 140 to 150. The delete calls this watcher again, which then
				// sees 140 and changes nothing.
				if (s.length() > 140) {
					s.delete(140, s.length());
				}
				tipView.setText(s.length() + "/140");
			}
		});

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			feedId = bundle.getInt("feedId", 0);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.page_send_cmt_back:
			finish();
			break;
		case R.id.page_send_cmt_ok:
			submitComment();
			break;
		}
	}

	private void submitComment() {
		String content = inputView.getText().toString();
		// Only a zero-length text is rejected; text made only of spaces is sent.
		if (TextUtils.isEmpty(content)) {
			showToast(R.string.feed_send_cmt_input_hint);
		} else {
			showProgress(getString(R.string.feed_send_cmt_ing));
			RequestParams param = CommonUtils.buildCommonParams();
			param.putInt("feedId", feedId);
			param.put("content", content);
			RequestManager.getInstance().request(APIConfig.API.SendComment,
					param, new ResponseCallback() {

						@Override
						public void onSuccess(JSONObject content,
								RequestParams params) {
							dismissProgress();
							ResponseResult result = CommonUtils
									.parseResponse(content);
							if (result.isSuccess()) {
								showToast(R.string.feed_send_cmt_success);

								// return param
								int cmtId = JsonUtils.getInt(
										result.getJsonData(), "cmtId");
								Intent intent = new Intent();
								intent.putExtra("cmtId", cmtId);
								// The text is read from the box again when the answer arrives, not
								// taken from the string that was sent.
								intent.putExtra("content",
										inputView.getText().toString());
								// The caller receives cmtId and content in the result Intent only
								// on success; closing with back sets no result.
								setResult(RESULT_OK, intent);
								finish();
							} else {
								showToast(R.string.feed_send_cmt_fail);
							}
						}

						@Override
						public void onFailure(int status) {
							dismissProgress();
							showToast(R.string.feed_send_cmt_fail);
						}
					});

		}
	}

}
