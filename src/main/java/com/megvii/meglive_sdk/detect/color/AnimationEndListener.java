/*
 * Counts finished animation rounds in the activity's shared aT field; every end runs one activity
 * callback, and only the first and second ends pass a further value back.
 */
package com.megvii.meglive_sdk.detect.color;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.megvii.meglive_sdk.util.d;

/**
 * 每轮动画结束时回调此监听器，仅对前两轮做处理
 */

final class AnimationEndListener extends AnimatorListenerAdapter {
    final FmpColorfulActivity activity;

    AnimationEndListener(FmpColorfulActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        FmpColorfulActivity.access$10100(this.activity);
        // Incrementing before the checks means the first end sees 1, the second sees 2, and later
        // ends match neither branch.
        activity.aT++;
        if (activity.aT == 1) {
            FmpColorfulActivity.access$6400(this.activity, d.a(2));
        } else if (activity.aT == 2) {
            FmpColorfulActivity.access$6400(this.activity, d.a(1));
            // Only the second round runs this extra step.
            FmpColorfulActivity.access$3200(this.activity);
        }
    }
}
