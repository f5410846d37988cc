/*
 * Gives subclasses a short toast helper and one reusable indeterminate progress dialog that they
 * show and dismiss around slow work.
 */
package com.pelnonor.lianke;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

public abstract class BaseActivity extends Activity {

	protected void showToast(int resId)
	{
		Toast.makeText(BaseActivity.this, resId , Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Created on first use and kept for the page's life, so repeated showProgress calls reuse one
	 * dialog and only change its message.
	 */
	private ProgressDialog progressDialog;
	protected void showProgress(String message)
	{
		if(progressDialog==null)
		{
			progressDialog=new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}
	
	protected void dismissProgress()
	{
		// Does nothing if the dialog was never created or is already hidden.
		if(progressDialog!=null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}
	
}
