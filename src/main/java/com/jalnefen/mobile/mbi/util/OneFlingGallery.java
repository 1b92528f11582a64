/*
 * A Gallery that advances at most one item per fling: any fling, whatever its speed, becomes a
 * single left or right D-pad key press, while scrolling and taps keep the standard Gallery
 * behaviour.
 */
package com.jalnefen.mobile.mbi.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * <p>이 클래스는 한번만 스크롤 되는 Gallery를 제어해 줍니다.,</p>
 * <p>이 클래스는 스크롤을 끊어 주는 기능을 가집니다.</p>
 */
public class OneFlingGallery extends Gallery {
    public OneFlingGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float scrollOffset;

    @Override
    public boolean onFling(MotionEvent e1, final MotionEvent e2, float velocityX, float velocityY) {
        int kevtCode;
        // A rightward swipe (end x greater than start x) moves to the previous item, and any other
        // fling moves to the next; onKeyDown is given a null event.
        if (e2.getX() > e1.getX()) {
            kevtCode = KeyEvent.KEYCODE_DPAD_LEFT;
        } else {
            kevtCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        onKeyDown(kevtCode, null);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        scrollOffset += distanceX;
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
            scrollOffset = 0;
        }
        return super.onTouchEvent(event);
    }
}
