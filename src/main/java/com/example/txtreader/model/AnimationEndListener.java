/*
 * Implements all three animation callbacks as no-ops with a public no-argument constructor, so an
 * anonymous subclass can override onAnimationEnd alone.
 */
package com.example.txtreader.model;

import android.view.animation.Animation;

/**
 * Empty AnimationListener; subclasses override only the callbacks they need.
 */
public class AnimationEndListener implements Animation.AnimationListener {

    public AnimationEndListener() {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
