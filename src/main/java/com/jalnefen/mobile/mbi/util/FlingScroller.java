/*
 * Wraps the platform fling animators behind one interface, so callers start a fling with
 * overscroll limits and read its progress the same way on any SDK. The create factory picks the
 * implementation once. Callers then call fling, repeatedly call computeScrollOffset and read
 * getCurrX and getCurrY while it returns true, and may stop early with forceFinished. Each method
 * forwards directly to the wrapped scroller.
 */
package com.jalnefen.mobile.mbi.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;
import android.widget.Scroller;

public abstract class FlingScroller {
    /**
     * SDK 버전에 맞는 플링 스크롤러를 생성합니다.
     *
     * @param context 컨텍스트 클래스 입니다.
     * @return 해당 클래스의 자신의 객체를 반환합니다.
     */

    public static FlingScroller create(Context context) {
        // Scroller is used below Gingerbread (API 9), where OverScroller is not available; from
        // API 9 on, OverScroller is used, which honours the overscroll distances.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return new ScrollerImpl(context);
        } else {
            return new OverScrollerImpl(context);
        }
    }

    /**
     * Advances the animation to the current time and returns false once the fling has finished, so
     * it belongs in each frame before the coordinates are read.
     */
    public abstract boolean computeScrollOffset();

    public abstract int getCurrX();

    public abstract int getCurrY();

    public abstract void fling(int startX, int startY, int velocityX, int velocityY,
                               int minX, int maxX, int minY, int maxY,
                               int overX, int overY);

    public abstract void forceFinished(boolean finished);

    /**
     * Scroller를 사용하는 플링 구현입니다.
     */
    private static class ScrollerImpl extends FlingScroller {
        private Scroller scroller;

        public ScrollerImpl(Context context) {
            scroller = new Scroller(context);
        }

        @Override
        public boolean computeScrollOffset() {
            return scroller.computeScrollOffset();
        }

        /**
         * 현재 X 좌표 가져오기.
         */
        @Override
        public int getCurrX() {
            return scroller.getCurrX();
        }

        /**
         * 현재 Y 좌표 가져오기
         */
        @Override
        public int getCurrY() {
            return scroller.getCurrY();
        }

        /**
         * Scroller는 오버스크롤 값을 지원하지 않으므로 overX, overY는 무시됩니다.
         */
        @Override
        public void fling(int startX, int startY, int velocityX, int velocityY,
                          int minX, int maxX, int minY, int maxY, int overX, int overY) {
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        }

        @Override
        public void forceFinished(boolean finished) {
            scroller.forceFinished(finished);
        }
    }

    /**
     * OverScroller를 사용하는 플링 구현입니다.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static class OverScrollerImpl extends FlingScroller {
        private OverScroller scroller;

        public OverScrollerImpl(Context context) {
            scroller = new OverScroller(context);
        }

        @Override
        public boolean computeScrollOffset() {
            return scroller.computeScrollOffset();
        }

        @Override
        public int getCurrX() {
            return scroller.getCurrX();
        }

        @Override
        public int getCurrY() {
            return scroller.getCurrY();
        }

        @Override
        public void fling(int startX, int startY, int velocityX, int velocityY,
                          int minX, int maxX, int minY, int maxY, int overX, int overY) {
            // overX and overY are the distances the position may go past the min and max bounds
            // before springing back.
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
        }

        @Override
        public void forceFinished(boolean finished) {
            scroller.forceFinished(finished);
        }
    }
}
