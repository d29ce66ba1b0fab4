/*
 * A panel of share buttons that sends the host activity's header and share URL to one chosen app.
 * Each plain-text share queries the installed apps able to take the intent and sends it to the
 * first match by activity or package name. When none matches, nothing happens. The panel fades in
 * over half a second and out over five seconds, then is set to GONE when the fade ends;
 * hideContent and showContent run these fades through a fresh AnimatorSet each time.
 */
package fragments;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.peldatra.MyBaseActivity;
import com.peldatra.R;
import com.google.android.gms.plus.PlusShare;

import java.util.List;

public class SocialPopUpFragment extends Fragment {

    private static final String TAG = "SocialPopUpFragment";

    private RelativeLayout mLayout = null;

    private ObjectAnimator fadeIn;
	private ObjectAnimator fadeOut;

	private AnimatorSet mAnimationSet = new AnimatorSet();

    /**
     * The animators are built from this flag when the view is created, so it should be set before
     * onCreateView.
     */
    private boolean useAnimations = true;


    /**
     * Obligatory - initializes the fragments view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_social_share_buttons, container, false);
        initializeViews(v);

        return v;
    }

    private void initializeViews(View v) {
        mLayout = (RelativeLayout) v.findViewById(R.id.social_layout2);

        ImageButton twitterButton = (ImageButton) v.findViewById(R.id.twitter_share);
        ImageButton facebookButton = (ImageButton) v.findViewById(R.id.facebook_share);
        ImageButton googleButton = (ImageButton) v.findViewById(R.id.google_share);
        twitterButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                twitterShareAction();
            }
        });
        facebookButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                facebookShareAction();
            }
        });
        googleButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                googleShareAction();
            }
        });

        if (useAnimations) {
			// Both fades animate the layout's alpha property between fully clear and fully opaque.
			fadeIn = ObjectAnimator.ofFloat(mLayout, "alpha", 0f, 1f);
			fadeOut = ObjectAnimator.ofFloat(mLayout, "alpha", 1f, 0f);

			fadeIn.setDuration(500);
			fadeOut.setDuration(5000);
        }
        // The animators only exist when animations are enabled
        if (fadeOut != null) {
        fadeOut.addListener(new AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// A fade-out that runs to its end removes the panel from the layout, not just its
				// visibility to the eye.
				mLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationStart(Animator animation) {}
		});
        }
    }

    public void useAnimations(boolean status) {
        useAnimations = status;
    }

    public void showContent() {
        // A running fade-out is cancelled before the layout is shown, as its end hides the layout.
        mAnimationSet.cancel();
        mLayout.setVisibility(View.VISIBLE);

        // The fade-in starts from alpha 0, so the panel briefly appears clear before it shows.
        if (useAnimations) {
            mAnimationSet = new AnimatorSet();
            mAnimationSet.play(fadeIn);
            mAnimationSet.start();
        } else {
            mLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideContent() {
        if (useAnimations) {
            // Each call plays a set of its own, so an earlier fade does not run again with this one.
            mAnimationSet.cancel();
            mAnimationSet = new AnimatorSet();
            mAnimationSet.play(fadeOut);
            mAnimationSet.start();
        } else {
            mLayout.setVisibility(View.GONE);
        }
    }

    private void twitterShareAction() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The share text is the header and the URL joined by " | ".
        shareIntent.putExtra(Intent.EXTRA_TEXT, ((MyBaseActivity) getActivity()).getHeader()+" | "+((MyBaseActivity) getActivity()).getShareUrl());

        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        for(final ResolveInfo app : activityList) {
            // Only the exact composer activity name matches, so the share opens directly in that
            // app's compose screen.
            if ("com.twitter.android.composer.ComposerActivity".equals(app.activityInfo.name)) {
                shareIntent.setPackage(app.activityInfo.packageName);
                getActivity().startActivity(shareIntent);
                break;
            }
        }
    }

    private void facebookShareAction() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, ((MyBaseActivity) getActivity()).getHeader()+" | "+((MyBaseActivity) getActivity()).getShareUrl());

        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        for(final ResolveInfo app : activityList) {
            // Matches on the package prefix, and the first activity found in that package receives
            // the share.
            if((app.activityInfo.packageName).startsWith("com.facebook.katana")){
                shareIntent.setPackage(app.activityInfo.packageName);
                getActivity().startActivity(shareIntent);
                break;
            }
        }
    }

    private void googleShareAction() {
        String header = ((MyBaseActivity) getActivity()).getHeader();
        String url = ((MyBaseActivity) getActivity()).getShareUrl();
        // Builds the intent with the Google Plus share builder, giving the header as text and the
        // URL as the content link.
        Intent shareIntent = new PlusShare.Builder(getActivity())
                .setType("text/plain")
                .setText(header)
                .setContentUrl(Uri.parse(url))
                .getIntent();

        // Started for a result with request code 0.
        startActivityForResult(shareIntent, 0);
    }



}
