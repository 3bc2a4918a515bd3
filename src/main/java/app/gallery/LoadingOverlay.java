/*
 * Builds, in code, a centered loading panel. A full-width, 390-pixel-tall container holds a
 * 270-pixel translucent circle with a progress spinner at the top and a rounded translucent
 * caption at the bottom. The constructor never attaches the container, so the caller adds it to
 * its own layout. fadeOut fades the panel and then hides it, leaving it in the view hierarchy.
 */
package app.gallery;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import caldavex.maalenet.R;

public final class LoadingOverlay {

    /**
     * The only view callers handle: they add it to a parent, and fadeOut hides it.
     */
    public final RelativeLayout container;

    public LoadingOverlay(Activity activity, String txt, Boolean whiteLoader){

        container = new RelativeLayout(activity);
        // All sizes here are raw pixels with no density scaling: a 390 panel, a 270 circle, a 230
        // spinner and a 100-tall caption.
        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,390);
        containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.setLayoutParams(containerLayoutParams);

        RelativeLayout circle = new RelativeLayout(activity);
        RelativeLayout.LayoutParams circlelp = new RelativeLayout.LayoutParams(270,270);
        circlelp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        circlelp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        circle.setLayoutParams(circlelp);
        circle.setBackgroundResource(R.drawable.round_loader);
        // The cast requires round_loader to inflate as a GradientDrawable. setColor then replaces
        // its fill with black at alpha 0x33, about 20 percent opacity.
        GradientDrawable gd = (GradientDrawable)circle.getBackground();
        gd.setColor(Color.parseColor("#33000000"));

        container.addView(circle);


        RelativeLayout.LayoutParams loaderLayoutParams = new RelativeLayout.LayoutParams(230, 230);
        loaderLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        ProgressBar progressBar;
        progressBar = new ProgressBar(activity,null,android.R.attr.progressBarStyleInverse);
        // whiteLoader is unboxed here, so it must not be null. SRC_IN keeps the spinner's shape
        // and replaces its color with white.
        if(whiteLoader){
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        progressBar.setLayoutParams(loaderLayoutParams);

        // Placed inside the circle, so CENTER_IN_PARENT centers the 230 spinner in the 270 circle,
        // leaving 20 pixels on each side.
        circle.addView(progressBar);


        RelativeLayout.LayoutParams txtLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 100);
        txtLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        txtLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        TextView loadingTxt = new TextView(activity);
        loadingTxt.setText(txt);
        loadingTxt.setBackgroundResource(R.drawable.round_loader2);
        // Same cast and translucent fill as the circle, but using round_loader2 as the shape.
        GradientDrawable gd2 = (GradientDrawable)loadingTxt.getBackground();
        gd2.setColor(Color.parseColor("#33000000"));


        loadingTxt.setPadding(30, 0, 30, 0);
        loadingTxt.setGravity(Gravity.CENTER);
        loadingTxt.setLayoutParams(txtLayoutParams);
        loadingTxt.setTextColor(Color.WHITE);

        container.addView(loadingTxt);

    }



    /**
     * Fades alpha from 0.8 to 0 over 500 ms, or over 0 ms when animate is false, then sets the
     * container INVISIBLE so it keeps its layout space. A null animate is unboxed by the
     * comparison and throws.
     */
    public final void fadeOut(final Boolean animate){

        int animateOut;

        if(animate == false){
            animateOut = 0;
        }else{
            animateOut = 500;
        }


        Animation fadeOutAnimation = new AlphaAnimation(0.8f, 0.0f);
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        fadeOutAnimation.setStartOffset(0);
        fadeOutAnimation.setDuration(animateOut);

        AnimationSet fadeOutAnimationSet = new AnimationSet(false);
        fadeOutAnimationSet.addAnimation(fadeOutAnimation);
        container.startAnimation(fadeOutAnimationSet);

        // The listener can be attached after startAnimation because the animation only begins at
        // the next draw, so onAnimationEnd cannot fire before this.
        fadeOutAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {

            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }

            @Override
            public void onAnimationEnd(Animation anim) {
                container.setVisibility(View.INVISIBLE);
            }
        });
    }


}
