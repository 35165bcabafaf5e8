package com.belbefen.music.playrv1;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.belbefen.music.playrv1.Fragments.AuthFragment;

/**
 * First-run tour, opened once by UIManager.OpenTour. A few pages are flipped with Next; the last
 * page holds the sign-in frame. The sign-in and sign-up forms swap each other in that frame, and a
 * successful sign-in closes the tour through AuthFragment. Skip closes it at any page.
 */
public class ViewFlipperSampleActivity extends AppCompatActivity {

    public ViewFlipper viewFlipper;
    public Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_flipper_sample);

        viewFlipper = (ViewFlipper) findViewById(R.id.tour_view_flipper);
        nextButton = (Button) findViewById(R.id.tour_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewFlipper.showNext();
                // The last page is the sign-in frame; there is nothing after it.
                if (viewFlipper.getDisplayedChild() == viewFlipper.getChildCount() - 1) {
                    nextButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        findViewById(R.id.tour_skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (savedInstanceState == null) {
            AuthFragment authFragment = AuthFragment.newInstance();
            Bundle args = new Bundle();
            args.putInt("type", 0);
            authFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.tour_login_frame_layout, authFragment)
                    .commit();
        }
    }
}
