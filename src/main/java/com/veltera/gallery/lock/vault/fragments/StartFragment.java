/*
 * Plays a staged intro on the splash layout, then hands off to the pattern-lock setup screen. The
 * logo animates first, then four text views slide in from the left and right in turn, and last the
 * start button slides up. Each step is started from the previous animation's end callback. The
 * shared stepCount, raised when each text animation starts, tells those callbacks which step just
 * ended. Tapping the button shows the activity's top view again and swaps the container to
 * SetPatternLockFragment.
 */
package com.veltera.gallery.lock.vault.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.gallery.lock.vault.R;

public class StartFragment extends Fragment {

	private TextView mText1;
	private TextView mText2;
	private TextView mText3;
	private TextView mText4;
	private Button mButtonStart;
	private ImageView mAppLogo;
	/**
	 * Counts how many text slide-ins have started; the end callbacks read it to choose the next
	 * step: 1 leads to text2, 2 to text3, 3 to text4 and 4 to the button.
	 */
	int stepCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_splash, container,
				false);
		// The activity's top view stays hidden for the whole intro and is shown again only in the
		// start button's click handler.
		getActivity().findViewById(R.id.topView).setVisibility(View.GONE);
		mText1 = (TextView) view.findViewById(R.id.start_text1);
		mText2 = (TextView) view.findViewById(R.id.start_text2);
		mText3 = (TextView) view.findViewById(R.id.start_text3);
		mText4 = (TextView) view.findViewById(R.id.start_text4);
		mButtonStart = (Button) view.findViewById(R.id.start_button);
		mAppLogo = (ImageView) view.findViewById(R.id.start_appIcon);
		// The texts and the button start invisible so that each one appears only when its own
		// animation starts.
		mText1.setVisibility(View.INVISIBLE);
		mText2.setVisibility(View.INVISIBLE);
		mText3.setVisibility(View.INVISIBLE);
		mText4.setVisibility(View.INVISIBLE);
		mButtonStart.setVisibility(View.INVISIBLE);
		// Starts the chain; every later animation is triggered from an end callback rather than
		// from here.
		animLogo(mAppLogo);
		mButtonStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().findViewById(R.id.topView).setVisibility(
						View.VISIBLE);
				// Replacing the container removes this fragment, so the intro does not stay behind
				// the lock setup screen.
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.container,
								SetPatternLockFragment.getInstance()).commit();
			}
		});
		return view;
	}

	// ****Animation Methods Starts Here
	private void animLogo(final View logo) {
		Animation myFadeAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.start_logo_anim);
		myFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Resets the counter so the text steps are numbered from 1 each time the logo
				// finishes.
				stepCount = 0;
				animFromLeft(mText1);
			}
		});
		logo.startAnimation(myFadeAnimation);
	}

	private void animFromLeft(final View text) {
		Animation myFadeAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.start_left_in);
		myFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The counter is raised on start, not on end, so by the time this text ends
				// stepCount already includes it.
				stepCount++;
				text.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A left slide-in ends at count 1 (text1) or 3 (text3), and the next text comes
				// from the right.
				if (stepCount == 1) {
					animFromRight(mText2);
				} else if (stepCount == 3) {
					animFromRight(mText4);
				}
			}
		});
		text.startAnimation(myFadeAnimation);
	}

	private void animFromRight(final View text) {
		Animation myFadeAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.start_right_in);
		myFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				stepCount++;
				text.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A right slide-in ends at count 2 (text2), which starts text3 from the left, or
				// at count 4 (text4), which reveals the button.
				if (stepCount == 2) {
					animFromLeft(mText3);

				} else if (stepCount == 4) {
					animFromBottom(mButtonStart);
					// The button was set invisible in onCreateView, so it is shown here while its
					// slide-up runs.
					mButtonStart.setVisibility(View.VISIBLE);
				}
			}
		});
		text.startAnimation(myFadeAnimation);
	}

	private void animFromBottom(final View button) {
		Animation myFadeAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.start_slide_up);
		button.startAnimation(myFadeAnimation);

	}
	// **********Animation Method Ends here
}
