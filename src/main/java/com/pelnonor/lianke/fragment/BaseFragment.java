/*
 * Gives each fragment a short toast by string resource and one reusable progress dialog. The
 * dialog is made lazily on the first showProgress, and later calls only set a new message and show
 * it again. dismissProgress does nothing before that first call.
 */
package com.pelnonor.lianke.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.widget.Toast;

public abstract class BaseFragment extends Fragment {
	
	private ProgressDialog progressDialog;
	
	protected void showToast(int id) {
		Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
	}

	protected void showProgress(String message) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity(),
					ProgressDialog.THEME_HOLO_LIGHT);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	protected void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
