/*
 * Hosts MeFragment for the user whose id and name arrive in the Intent as "uid" and "userName".
 * The title reads as the user's own page when that id equals the signed-in id from UserPrefs.
 * Otherwise it is a format string filled with the given name. The fragment is created and given
 * the id only on a first creation, and a recreated page keeps the one the system restored.
 */
package com.pelnonor.lianke;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnonor.lianke.fragment.MeFragment;
import com.pelnonor.lianke.prefs.UserPrefs;

/**
 * 用户主页
 */
public class PageUser extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_fragment);

        View backView = findViewById(R.id.page_fragment_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageUser.this.finish();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.page_fragment_title);
        Bundle bundle = getIntent().getExtras();
        int uid = bundle.getInt("uid");
        String userName = bundle.getString("userName");
        // The id passed in is compared with the one stored in UserPrefs to tell the signed-in
        // user's own page from someone else's.
        if (uid == UserPrefs.getUserId()) {
            titleView.setText(R.string.user_me_title);
        } else {
            // The other user's name is filled into the title format string.
            titleView.setText(getString(R.string.user_him_title, userName));
        }

        // A page made again keeps the fragment the system restored, user id included.
        if (savedInstanceState != null) {
            return;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The user id is set on the new fragment before the transaction commits it into the
        // content container.
        Fragment fragment = Fragment.instantiate(this, MeFragment.class.getName());
        ((MeFragment) fragment).setUserId(uid);
        ft.add(R.id.page_fragment_content, fragment).commit();
    }
}
