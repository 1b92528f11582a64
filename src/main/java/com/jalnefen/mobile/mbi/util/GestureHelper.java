/*
 * Turns raw touch events into drag, scale and fling callbacks on a GestureListener. The factory
 * picks the richest helper for the SDK: a single-pointer tracker, one that also follows a chosen
 * pointer through multi-touch, or one that adds pinch scaling. Each subclass extends the previous
 * one and passes events up to the base tracker. The caller feeds every MotionEvent to
 * onTouchEvent, which always returns true, and can ask isScaling whether a pinch is in progress.
 */
package com.jalnefen.mobile.mbi.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * 제스쳐 도우미 클래스.<br>
 * 이 클래스는 사용자의 제스처 명령을 제어하는 역활을 합니다.<br>
 * <br>
 * [안드로이드 버전에 따라 다른 결과가 반환될 수 있습니다.]
 */
public abstract class GestureHelper {
    /**
     * 제스쳐 인터페이스
     */
    public interface GestureListener {
        // 드래그 기능
        void onDrag(float dx, float dy);

        // 스케일 기능
        void onScale(float scaleFactor, float focusX, float focusY);

        // 플링 기능
        void onFling(float startX, float startY, float velocityX, float velocityY);
    }

    // 내부 제스처 리스너. 전역변수 생성.
    GestureListener listener;

    public static GestureHelper create(Context context, GestureListener listener) {
        GestureHelper helper;
        int sdkVer = Build.VERSION.SDK_INT;
        if (sdkVer < Build.VERSION_CODES.ECLAIR) { // 버전이 5미만 일 경우
            helper = new BasicGestureHelper(context);
        } else if (sdkVer < Build.VERSION_CODES.FROYO) { // 버전이 8미만 일 경우
            helper = new MultiPointerGestureHelper(context);
        } else { // 버전 8이상의 경우
            helper = new ScaleGestureHelper(context);
        }
        // The listener is assigned after construction, so constructors must not call it; a null
        // listener fails on the first drag, scale or fling.
        helper.listener = listener; // 제스쳐 리스너 설정
        return helper;
    }

    /**
     * 터치 이벤트 리스너
     *
     * @param event 이벤트 객체
     * @return true = 해당 이벤트 동작 | false = 해당 이벤트 무시
     */
    public abstract boolean onTouchEvent(MotionEvent event);

    /**
     * 스케일 중 인가요?
     *
     * @return true = 현재 스캐일 중임 | false = 아님.
     */
    public abstract boolean isScaling();

    /**
     * 제스처 어시스트 클래스
     */
    private static class BasicGestureHelper extends GestureHelper {
        private boolean isDragging;

        float lastX;

        float lastY;

        /**
         * Scaled platform thresholds: the distance a touch must move before it counts as a drag,
         * and the slowest release speed that counts as a fling.
         */
        final float touchSlop;

        final float minFlingVelocity;

        private VelocityTracker velocityTracker;

        public BasicGestureHelper(Context context) {
            final ViewConfiguration configuration = ViewConfiguration.get(context);
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            touchSlop = configuration.getScaledTouchSlop();
        }

        @Override
        public boolean isScaling() {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // velocityTracker 객체 생성 및 이벤트 붙임
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);

                    // 이전 좌표 값 설정
                    lastX = touchX(event);
                    lastY = touchY(event);

                    // 드래그 상태 값 초기화
                    isDragging = false;
                    break;

                case MotionEvent.ACTION_MOVE: {
                    final float x = touchX(event);
                    final float y = touchY(event);
                    final float dx = x - lastX, dy = y - lastY;
                    // lastX and lastY stay at the down point until dragging starts, so the slop
                    // test uses the total distance: with a slop of 8, moves to (3,4) then (6,8)
                    // give distances 5 and 10, and the first drag callback carries the whole
                    // (6,8).
                    if (!isDragging) { // 드래그 상태 값 설정.
                        float dist = (float) Math.sqrt(dx * dx + dy * dy);
                        isDragging = (dist >= touchSlop);
                    }

                    if (isDragging) { // 현재 드래그 중이다.
                        // 드래그 콜백 함수 호출
                        listener.onDrag(dx, dy);
                        lastX = x;
                        lastY = y;
                        // Movement during the slop phase is not added, so the velocity reflects
                        // only dragging.
                        if (velocityTracker != null) velocityTracker.addMovement(event);
                    }
                }
                break;

                case MotionEvent.ACTION_UP:
                    if (isDragging && velocityTracker != null) { // 현재 드래그 상태이며, velocityTracker 객체 유무를 판단.
                        lastX = touchX(event);
                        lastY = touchY(event);
                        velocityTracker.addMovement(event);
                        velocityTracker.computeCurrentVelocity(1000); // 초당 픽셀 단위
                        // 드레그 상태를 추적하는 객체로 부터 가장 최근의 X, Y의 방향 얻기
                        final float vX = velocityTracker.getXVelocity(), vY = velocityTracker.getYVelocity();
                        // A fling needs either axis at or above the minimum speed; the velocity is
                        // passed negated, so a finger moving right at 1200 px/s reports -1200, and
                        // the start point is the release position.
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                            // 플링 기능 부여
                            listener.onFling(lastX, lastY, -vX, -vY);
                        }
                    }
                // ACTION_UP falls through to here, so the tracker is recycled after any fling
                // check.
                case MotionEvent.ACTION_CANCEL:
                    // 이벤트 제거
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
            }
            return true;
        }

        float touchX(MotionEvent event) {
            return event.getX();
        }

        float touchY(MotionEvent event) {
            return event.getY();
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static class MultiPointerGestureHelper extends BasicGestureHelper {
        /**
         * Id of the pointer being followed; it survives index changes when other fingers go down
         * or up.
         */
        private int pointerId = MotionEvent.INVALID_POINTER_ID;

        /**
         * Index of the followed pointer in the current event, recomputed before each event is
         * passed to the base class.
         */
        private int pointerIndex = 0;

        public MultiPointerGestureHelper(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Masking strips the pointer-index bits so pointer-up events match; the base class
            // compares the unmasked action and acts only on down, move, up and cancel.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // 포인트 id 설정값 불러오기.
                    pointerId = event.getPointerId(0);
                    break;

                case MotionEvent.ACTION_POINTER_UP: {
                    // 포인트 값 설정.
                    final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    // When the followed finger lifts, another takes over: index 1 if index 0
                    // lifted, otherwise index 0; lastX and lastY move to its position so the next
                    // move delta does not jump.
                    if (pointerId == this.pointerId) {
                        // 대체할 포인터 인덱스 설정
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        // 새 포인터 지정
                        this.pointerId = event.getPointerId(newPointerIndex);
                        lastX = event.getX(newPointerIndex);
                        lastY = event.getY(newPointerIndex);
                    }
                }
                break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
            }
            // 터치 포인터 인덱스 값 적용.
            pointerIndex = event.findPointerIndex(pointerId != MotionEvent.INVALID_POINTER_ID ? pointerId : 0);
            return super.onTouchEvent(event);
        }

        @Override
        float touchX(MotionEvent event) {
            try {
                // If reading at pointerIndex throws, the first pointer's coordinate is used
                // instead.
                return event.getX(pointerIndex);
            } catch (Exception e) {
                return event.getX();
            }
        }

        @Override
        float touchY(MotionEvent event) {
            try {
                return event.getY(pointerIndex);
            } catch (Exception e) {
                return event.getY();
            }
        }
    }

    /**
     * 스케일 제스처 도우미 클래스.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static class ScaleGestureHelper extends MultiPointerGestureHelper {
        private final ScaleGestureDetector.OnScaleGestureListener scaleListener =
                new ScaleGestureDetector.OnScaleGestureListener() {
                    // The factor covers only this step, relative to the previous scale event, and
                    // comes with the focus point.
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // 확대 배율, 초점 x좌표, 초점 y좌표
                        listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // Returning true accepts every pinch, so onScale events follow.
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                    }
                };

        private final ScaleGestureDetector scaleDetector;

        public ScaleGestureHelper(Context context) {
            super(context);
            scaleDetector = new ScaleGestureDetector(context, scaleListener);
        }

        @Override
        public boolean isScaling() {
            return scaleDetector.isInProgress();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The scale detector sees each event before the drag logic, which still runs, so a
            // pinch also produces drag callbacks for the followed pointer.
            scaleDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
    }
}
