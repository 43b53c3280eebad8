/*
 * Starts the given ValueAnimator on window attach, unless it is already started, and cancels it on
 * detach.
 */
package com.veltador.app.china

import android.animation.ValueAnimator
import android.view.View

// Runs the highlight animation only while the view is attached.
class BreathingHighlightAttachListener(private val animator: ValueAnimator) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) { if (!animator.isStarted) animator.start() }
    override fun onViewDetachedFromWindow(v: View) { animator.cancel() }
}
