/*
 * Static helpers that build entrance and slide animations for views. Four of them attach a
 * LayoutAnimationController to a ViewGroup, so the group plays the set on each child, staggered.
 * runSlideAnimationOn starts a vertical slide on one view at once and changes that view's
 * visibility around it.
 */
package utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimUtils {
		
	/**
	 * Children fade in over 100 ms while sliding down over 250 ms from one own height above their
	 * place.
	 */
	public static void slideDownFromTop(ViewGroup panel, Context ctx){
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
		     Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
		     0.0f, Animation.RELATIVE_TO_SELF,
		     -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(250);
		set.addAnimation(animation);

		// With a delay of 0.25, each child starts a quarter of the animation's duration after the
		// previous one; the same stagger is used by the other layout helpers.
		LayoutAnimationController controller =
		     new LayoutAnimationController(set, 0.25f);	
		panel.setLayoutAnimation(controller);		
	}
	
	/**
	 * The fade runs for 500 ms, twice the 250 ms slide from one own width to the right, so
	 * children finish fading after they have stopped moving.
	 */
	public static void slideFromRight(ViewGroup panel, Context ctx){
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
		     Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
		     0.0f, Animation.RELATIVE_TO_SELF,
		     0.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(250);
		set.addAnimation(animation);

		LayoutAnimationController controller =
		     new LayoutAnimationController(set, 0.25f);	
		panel.setLayoutAnimation(controller);		
	}
	
	/**
	 * Slide only, with no fade: children enter from one own width to the left.
	 */
	public static void slideFromLeft(ViewGroup panel, Context ctx){
		AnimationSet set = new AnimationSet(true);
		
		Animation animation = new TranslateAnimation(
		     Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
		     0.0f, Animation.RELATIVE_TO_SELF,
		     0.0f, Animation.RELATIVE_TO_SELF, 0.0f
		);
		animation.setDuration(250);
		set.addAnimation(animation);

		LayoutAnimationController controller =
		     new LayoutAnimationController(set, 0.25f);	
		panel.setLayoutAnimation(controller);		
	}
	
	/**
	 * Scale grows from 0 around the top-left corner while the offset shrinks from half the view's
	 * size, so each child appears to grow out of its own center.
	 */
	public static void scaleIn(ViewGroup panel,Context ctx){
		
		AnimationSet set = new AnimationSet(true);
		
		Animation animation = new TranslateAnimation(
			     Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
			     0.0f, Animation.RELATIVE_TO_SELF,
			     .5f, Animation.RELATIVE_TO_SELF, 0.0f
			);
		animation.setDuration(250);
		set.addAnimation(animation);
		
		animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f);
		animation.setDuration(250);
		set.addAnimation(animation);

		LayoutAnimationController controller =
		     new LayoutAnimationController(set, 0.25f);	
		panel.setLayoutAnimation(controller);
		
	}
	
	/**
	 * down = true shows the view and slides it in from one own height above. down = false slides
	 * it up by its height, and hides it only when the animation ends.
	 */
	public static Animation runSlideAnimationOn(Context ctx, final View target,
			final boolean down) {

		if (down) {
			target.setVisibility(View.VISIBLE);
		}
	
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				(down ? -1.0f : 0.0f), Animation.RELATIVE_TO_SELF,
				(down ? 0.0f : -1.0f));

		slide.setDuration(250);

		// This is the animation's only listener; a caller that sets another on the returned
		// animation drops the hide-at-end step.
		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (!down) {
					target.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Empty Method
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Empty Method
			}

		});

		target.startAnimation(slide);
		
		return slide;
	}

}
