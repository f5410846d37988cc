/*
 * Lets the user write a check-in of up to 140 characters at a venue given in the launching
 * intent's extras, optionally attach one photo, and post it to the server. The photo comes either
 * from the camera, which writes into a MediaStore entry created beforehand, or from the gallery.
 * onActivityResult stores the photo's URI string in imagePath, and ImageLoadTask loads a small
 * preview into photoView. hasImage decides which photo menu onClick shows, while imagePath decides
 * whether submitCheckIn sends a file. After a successful post the page returns RESULT_OK to its
 * caller and closes.
 */
package com.pelnonor.lianke;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;
import com.pelnonor.lianke.util.ImageUtil;

import org.json.JSONObject;

public class PageCheckIn extends BaseActivity implements View.OnClickListener {

	private View backView;
	private TextView tipView;
	private TextView submitButton;
	private EditText contentInput;
	private ImageView photoView;
	
	/**
	 * Venue details are copied from the intent extras in onCreate and sent unchanged with the
	 * check-in.
	 */
	private String venueId;
	private String venueName;
	private String venueIcon;
	private String address;
	private double lat;
	private double lng;
	/**
	 * Photo URI as a string: null when none was chosen and empty after the user removes one, and
	 * submitCheckIn treats both as no photo.
	 */
	private String imagePath;
	/**
	 * Chooses between the three-item and four-item photo menus; it becomes true only when a picker
	 * returns RESULT_OK.
	 */
	private boolean hasImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_checkin);
		// The camera's entry outlives a page that the system made again while the camera ran.
		if(savedInstanceState!=null)
		{
			captureUri=savedInstanceState.getParcelable("captureUri");
		}
		backView=findViewById(R.id.page_checkin_back);
		tipView=(TextView) findViewById(R.id.page_checkin_tip);
		submitButton=(TextView) findViewById(R.id.page_checkin_btn);
		contentInput=(EditText) findViewById(R.id.page_checkin_input);
		photoView=(ImageView) findViewById(R.id.page_checkin_add_photo);
		
		// The launching intent must carry extras; a missing lat or lng reads as 0.0.
		Bundle bundle = getIntent().getExtras();
		venueId=bundle.getString("venueId");
		venueName=bundle.getString("venueName");
		venueIcon=bundle.getString("venueIcon");
		address=bundle.getString("address");
		lat=bundle.getDouble("lat");
		lng=bundle.getDouble("lng");
		
		hasImage=false;//初始化时没有图片
		
		backView.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		photoView.setOnClickListener(this);
		//限制140个字符的长度
		contentInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Text typed or pasted past 140 characters is cut back, e.g. 150 characters lose
				// positions 140 to 149 and the tip reads 140/140. The delete re-enters this
				// callback, which then finds 140 characters and only updates the counter.
				if(s.length()>140)
				{
					s.delete(140, s.length());
				}
				tipView.setText(s.length()+"/140");
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate; without it captureUri would be null when the camera
		// result reaches a recreated page.
		outState.putParcelable("captureUri", captureUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves imagePath, hasImage and the preview unchanged.
		if(resultCode==RESULT_OK)
		{
			// Request code 200 is the gallery pick, whose image comes back in the result intent.
			// Any other code is taken as the camera (100), whose image is already at captureUri.
			if(requestCode==200)//选择照片
			{
				Uri selectedImage = data.getData();
				imagePath=selectedImage.toString();
			}else
			{
				imagePath=captureUri.toString();
			}
			// The preview is decoded off the main thread; the URI string alone is what
			// submitCheckIn later passes to the request.
			hasImage=true;
			new ImageLoadTask().execute(imagePath);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.page_checkin_add_photo:
				AlertDialog dlg;
				// With a photo attached the menu gains a remove item, so the indexes differ
				// between the two dialogs: index 2 removes the photo here but cancels in the other
				// menu.
				if(hasImage)
				{
					String[] items=new String[]{
							getString(R.string.checkin_photograph),
							getString(R.string.checkin_gallery),
							getString(R.string.checkin_cancel_image),
							getString(R.string.common_cancel)
					};
					dlg=new AlertDialog.Builder(this)
							.setTitle(R.string.common_hint)
							.setItems(items,new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int which) {
									switch(which)
									{
										case 0://拍照
											takePhoto();
											break;
										case 1://打开图库
											pickPhoto();
											break;
										case 2://取消图片
											// Emptying imagePath is what makes submitCheckIn send
											// withPic 0; the placeholder icon is restored to
											// match.
											imagePath="";
											photoView.setImageResource(R.drawable.ic_addphoto_checkin);
											hasImage=false;
											break;
										case 3:
											dialog.dismiss();
											break;
										default:
											break;
									}
								}
							}).create();
				}else
				{
					String[] items=new String[]{
							getString(R.string.checkin_photograph),
							getString(R.string.checkin_gallery),
							getString(R.string.common_cancel)
					};
					dlg=new AlertDialog.Builder(this)
							.setTitle(R.string.common_hint)
							.setItems(items,new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int which) {
									switch(which)
									{
										case 0://拍照
											takePhoto();
											break;
										case 1://打开图库
											pickPhoto();
											break;
										case 2://取消
											dialog.dismiss();
											break;
										default:
											break;
									}
								}
							}).create();
				}
				
				dlg.show();
				break;
			case R.id.page_checkin_back:
				finish();
				break;
			case R.id.page_checkin_btn:
				submitCheckIn();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Set by takePhoto before the camera starts and saved across recreation; it is read only for
	 * camera results.
	 */
	private Uri captureUri;	//拍照后的图片的Uri
	private void takePhoto()
	{
		Intent intent=new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// One timestamp both builds the display name, e.g. QK-<millis>.jpg, and fills DATE_TAKEN.
		long curTime=System.currentTimeMillis();
		String fn="QK-"+String.valueOf(curTime)+".jpg";
		ContentValues values = new ContentValues();
        values.put(Media.TITLE, fn);
        values.put(Media.DESCRIPTION, "Image capture by camera");
        values.put(Media.DISPLAY_NAME, fn);
        values.put(Media.DATE_TAKEN, curTime);
        values.put(Media.MIME_TYPE, "image/jpeg");
        // Inserting first yields a content URI that EXTRA_OUTPUT hands to the camera, so the full
        // image is written there instead of being returned in the result intent.
        captureUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
		startActivityForResult(intent,100);
	}
	
	private void pickPhoto()
	{
		// ACTION_PICK over external images returns the chosen item's content URI in the result
		// data.
		Intent intent=new Intent(Intent.ACTION_PICK,Media.EXTERNAL_CONTENT_URI); 
		startActivityForResult(intent,200);
	}
	
	private void submitCheckIn()
	{
		
		// The dialog stays up until one of the two callbacks below dismisses it.
		showProgress(getString(R.string.checkin_ing));
		
		RequestParams param=CommonUtils.buildCommonParams();
		param.put("venueId", venueId);
		param.put("venueName", venueName);
		param.put("venueIcon", venueIcon);
		param.put("address", address);
		param.putDouble("lat", lat);
		param.putDouble("lng", lng);
		param.put("content", contentInput.getText().toString());
		// TextUtils.isEmpty covers both null, when no photo was ever chosen, and the empty string
		// left after a removal.
		if(TextUtils.isEmpty(imagePath))
		{
			param.putInt("withPic", 0);
		}else
		{
			// With a photo, the request carries flag 1 plus the field name imageFile and the image
			// URI string.
			param.putInt("withPic", 1);
			param.setFileName("imageFile");
			param.setImagePath(imagePath);
		}
		
		RequestManager.getInstance().request(APIConfig.API.CheckIn,param,new ResponseCallback(){

			@Override
			public void onSuccess(JSONObject content, RequestParams params) {
				dismissProgress();
				// A response that arrives but reports failure gets the same toast as a network
				// failure, and the page stays open so the user can retry.
				ResponseResult result=CommonUtils.parseResponse(content);
				if(result.isSuccess())
				{
					showToast(R.string.checkin_success);
					// RESULT_OK tells the opening page that the check-in was posted.
					setResult(RESULT_OK);
					finish();
				}else
				{
					showToast(R.string.checkin_fail);
				}
			}

			@Override
			public void onFailure(int status) {
				dismissProgress();
				showToast(R.string.checkin_fail);
			}});
	}
	
	/**
	 * Decodes the chosen image to a preview sized from 74 dp while the progress dialog covers the
	 * page.
	 */
	private class ImageLoadTask extends AsyncTask<String,Integer,Bitmap>
	{
		@Override
		protected Bitmap doInBackground(String... params) {
			// Reads the imagePath field; execute receives that same value from onActivityResult.
			return ImageUtil.loadScaledBitmap(imagePath, CommonUtils.dpToPx(74));
		}
		
		@Override
		protected void onPreExecute()
		{
			showProgress(getString(R.string.image_handle_ing));
		}

		@Override
		protected void onPostExecute(Bitmap result){
			showBitmap(result);
		}

		/**
		 * A cancelled task never reaches onPostExecute, so the dialog is dismissed here instead.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			dismissProgress();
		}
		
		protected void showBitmap(Bitmap result)
		{
			dismissProgress();
			// A null bitmap means decoding failed, but imagePath stays set, so the photo is still
			// sent on submit.
			if(result==null)
			{
				showToast(R.string.image_handle_fail);
			}else
			{
				photoView.setImageBitmap(result);
			}
		}
	}

}
