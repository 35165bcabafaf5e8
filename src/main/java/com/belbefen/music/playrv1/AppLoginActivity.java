/*
 * Shows the sign-in or sign-up page by placing an AuthFragment into auth_buttons_layout. The
 * launching intent's int extra "type" is passed on as the fragment's "type" argument. Type 0 sets
 * the sign-in title and type 1 the sign-up title, and both turn the drawer indicator off. Any
 * other value leaves the title and the indicator as they were.
 */
package com.belbefen.music.playrv1;

import androidx.fragment.app.FragmentTransaction;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.belbefen.music.playrv1.Fragments.AuthFragment;

public class AppLoginActivity extends NewDrawerActivity {
    public AuthFragment mainFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_login);

        mainFragment = AuthFragment.newInstance();

        // Get extras
        Intent initiator = getIntent();
        Bundle extras = initiator.getExtras();
        // getInt yields 0 when "type" is absent from the extras, which selects sign-in.
        int startPageType = extras.getInt("type");

        Bundle args = new Bundle();
        args.putInt("type", startPageType);

        // The arguments are set before the fragment is committed, so the fragment can read the
        // type when it is created.
        mainFragment.setArguments(args);

        String pageTitleStr = "";
        switch (startPageType) {
            case 0:
                pageTitleStr = getString(R.string.UserLoginPage_SignInTitle);
                disableDrawerIndicator(pageTitleStr);
                break;
            case 1:
                pageTitleStr = getString(R.string.Button_SignUp);
                disableDrawerIndicator(pageTitleStr);
                break;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.auth_buttons_layout, mainFragment);
        // commitAllowingStateLoss lets the transaction go through even after state was saved, at
        // the cost of the change being lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_app_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
