package com.lantetor.navcasts.layout;

import android.content.Context;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A BottomSheetBehavior whose touch dragging and nested flings can be switched off. It starts
 * locked, so the sheet ignores the user until unlock() is called.
 */
public class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * True by default, so a newly inflated sheet cannot be dragged open.
     */
    private boolean locked = true;


    /**
     * Default constructor for instantiating BottomSheetBehaviors.
     */
    public LockableBottomSheetBehavior() {
    }

    /**
     * Default constructor for inflating BottomSheetBehaviors from layout.
     *
     * @param context The {@link Context}.
     * @param attrs   The {@link AttributeSet}.
     */
    public LockableBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // While locked, returning false leaves the touch to the child views instead of starting a
        // sheet drag.
        if (locked) {
            return false;
        }
        return super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (locked) {
           return false;
       }
       return super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        // Returning false while locked stops a nested fling from moving the sheet.
        if (locked) {
            return false;
        }
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }

    /**
     * Retrieve the BottomSheetBehavior used by a particular View that's a direct child of a
     * CoordinatorLayout. If the child view is not a direct child of a CoordinatorLayout or it does
     * not have a LockableBottomSheetBehavior, this method will throw an IllegalArgumentException.
     *
     * @param view the child view of a CoordinatorLayout whose LayoutParams use a
     *             LockableBottomSheetBehavior
     * @return the associated LockableBottomSheetBehavior.
     */
    public static <V extends View> LockableBottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params)
                .getBehavior();
        // Only this subclass passes. A plain BottomSheetBehavior on the same view still throws
        // here.
        if (!(behavior instanceof LockableBottomSheetBehavior)) {
            throw new IllegalArgumentException(
                    "The view is not associated with BottomSheetBehavior");
        }
        // Unchecked cast: the type parameter V is not verified at runtime.
        return (LockableBottomSheetBehavior<V>) behavior;
    }
}
