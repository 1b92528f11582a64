/*
 * Builds a composite view from an inflated layout that holds a OneFlingGallery, a container with
 * left and right arrow buttons, and two indicator strips, of which at most one is shown.
 * Attributes read at construction choose the arrow images, the indicator image and mode, the strip
 * background and a margin. bindAdapter must be called afterwards: it attaches the adapter, builds
 * one indicator ImageView per item and installs listeners. Selecting an item then moves the
 * selected indicator, updates arrow visibility and reaches the select listener, while taps reach
 * the click listener.
 */
package com.jalnefen.mobile.mbi.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.legacy.v4.R;

/**
 * 해당 클래스는 Gallery를 사용하는 레이아웃을 만들어 줍니다.
 */
@SuppressLint("NewApi")
public class GalleryLayout extends RelativeLayout {
    /**
     * Mode value that chooses the bottom strip indicatorFirst; any other mode uses
     * indicatorSecond, which also takes a background and a top margin.
     */
    private static final int INDICATOR_LINEAR = 1;
    private Context context;
    private OneFlingGallery gallery;
    private RelativeLayout arrowContainer; // 좌,우 스와이프 뷰.
    private LinearLayout indicatorFirst, indicatorSecond; // 인디케이터 하단 Linear 레이아웃
    private LayoutInflater inflater;
    /**
     * Position whose indicator is selected; it changes only in the item-selected listener, and
     * only while indicators exist.
     */
    private int currentIndex = 0;
    private ImageView[] indicators;
    private BaseAdapter adapter;
    private ImageButton leftButton, rightButton;
    private int bottomImageRes;
    private IndexSelectListener selectionListener;
    private IndexClickListener clickListener;
    private int indicatorMode; // 인디케이터 모드 값. (기본값)
    /**
     * 좌,우 버튼 클릭 리스너
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        /**
         * 좌측 버튼 감지
         * @param v 버튼 객체
         */
        @Override
        public void onClick(View v) {
            // Left steps back and right steps forward one item with animation; at the first or
            // last item the click is ignored, and the resulting selection event updates
            // currentIndex.
            if (v.getId() == R.id.left) {
                if (currentIndex == 0) {
                    return;
                } else {
                    gallery.setSelection(currentIndex - 1, true);
                }
            }
            /**
             * 우측 버튼 감지
             * @param v 버튼 객체
             */
            else if (v.getId() == R.id.right) {
                if (currentIndex < adapter.getCount() - 1) {
                    gallery.setSelection(currentIndex + 1, true);
                } else {
                    return;
                }
            }
        }
    };

    /**
     * 해당 클래스는 Gallery를 사용하는 레이아웃을 만들어 줍니다.
     *
     * @param context 컨텍스트 객체
     * @param attrs   속성 집합
     */
    public GalleryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Views must be found before attributes are applied, because readAttributes sets images
        // and visibility on them.
        initViews();
        readAttributes(context, attrs);
    }

    /**
     * 뷰 초기화
     */
    private void initViews() {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(com.jalnefen.mobile.pguidea.R.layout.gallery_layout, this, true);
        gallery = findViewById(com.jalnefen.mobile.pguidea.R.id.galleryView);
        arrowContainer = findViewById(com.jalnefen.mobile.pguidea.R.id.swiper);
        indicatorFirst = findViewById(com.jalnefen.mobile.pguidea.R.id.indicatorLinear1);
        indicatorSecond = findViewById(com.jalnefen.mobile.pguidea.R.id.indicatorLinear2);

        leftButton = findViewById(R.id.left);
        rightButton = findViewById(R.id.right);
        leftButton.setOnClickListener(buttonClickListener);
        rightButton.setOnClickListener(buttonClickListener);
    }

    /**
     * 속성들 읽기
     *
     * @param context 컨텍스트 객체
     * @param attrs   속성 집합
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, com.jalnefen.mobile.pguidea.R.styleable.GalleryImg);
        // 좌-우 버튼 리소스 및 하단 뷰
        int leftImage = ta.getResourceId(com.jalnefen.mobile.pguidea.R.styleable.GalleryImg_galleryE_leftImage, 0);
        int rightImage = ta.getResourceId(com.jalnefen.mobile.pguidea.R.styleable.GalleryImg_galleryF_rightImage, 0);
        int bottomImage = ta.getResourceId(com.jalnefen.mobile.pguidea.R.styleable.GalleryImg_galleryD_indicatorImage, 0);
        int bottomBackgroudImage = ta.getResourceId(com.jalnefen.mobile.pguidea.R.styleable.GalleryImg_galleryC_indicatorBackground, 0);
        // The margin is read as a plain integer and used directly as pixels: 20 becomes a 20 px
        // bottom margin in linear mode or a 20 px top margin otherwise.
        int bottomImageMargin = ta.getInteger(com.jalnefen.mobile.pguidea.R.styleable.GalleryImg_galleryA_indicatorMargin, 0);
        indicatorMode = ta.getInt(com.jalnefen.mobile.pguidea.R.styleable.GalleryImg_galleryB_indicatorMode, INDICATOR_LINEAR); // 인디케이터 설정 기능
        // Every value is already copied into locals, so the array can be recycled before the views
        // are updated.
        ta.recycle();
        if (leftImage != 0) { // 좌측 버튼
            leftButton.setImageResource(leftImage);
        }
        if (rightImage != 0) { // 우측 버튼
            rightButton.setImageResource(rightImage);
        }
        // The arrow container is hidden unless both arrow images are given; setLeftImage or
        // setRightImage can show it again later.
        if (leftImage == 0 || rightImage == 0) {
            arrowContainer.setVisibility(View.GONE);
        }
        // Kept for bindAdapter, which builds indicators only when this is non-zero.
        bottomImageRes = bottomImage;
        if (bottomImage != 0) {
            RelativeLayout.LayoutParams parms;
            if (indicatorMode == INDICATOR_LINEAR) { // 하단 Linear 적용
                this.indicatorFirst.setVisibility(View.VISIBLE);
                this.indicatorSecond.setVisibility(View.GONE);
                // A zero margin keeps the layout's own margins; returning here skips only the
                // margin step, since it is the method's last work.
                if (bottomImageMargin == 0) return;
                parms = (RelativeLayout.LayoutParams) this.indicatorFirst.getLayoutParams();
                parms.bottomMargin = bottomImageMargin;
                this.indicatorFirst.setLayoutParams(parms);
            } else {
                this.indicatorFirst.setVisibility(View.GONE);
                this.indicatorSecond.setVisibility(View.VISIBLE);
                if (bottomBackgroudImage != 0) this.indicatorSecond.setBackgroundResource(bottomBackgroudImage); // 인디케이터 배경 설정
                if (bottomImageMargin == 0) return;
                parms = (RelativeLayout.LayoutParams) this.indicatorSecond.getLayoutParams();
                parms.topMargin = bottomImageMargin;
                this.indicatorSecond.setLayoutParams(parms);
            }
        } else { // 아무것도 설정이 안되었을 경우
            this.indicatorFirst.setVisibility(View.GONE);
            this.indicatorSecond.setVisibility(View.GONE);
        }
    }

    /**
     * 갤러리 어댑터 바인드
     *
     * @param adapter        어댑터
     * @param selectListener 선택 리스너
     * @param clickListener  클릭 리스너
     */
    public void bindAdapter(BaseAdapter adapter, IndexSelectListener selectListener, IndexClickListener clickListener) {
        this.adapter = adapter;
        gallery.setAdapter(this.adapter);
        this.selectionListener = selectListener;
        this.clickListener = clickListener;
        // With an indicator image, the strip for the current mode is shown and emptied so repeated
        // binds do not stack old indicators; without one, both strips stay hidden.
        if (this.bottomImageRes != 0) {
            if (indicatorMode == INDICATOR_LINEAR) { // Linear
                this.indicatorFirst.setVisibility(View.VISIBLE);
                this.indicatorSecond.setVisibility(View.GONE);
            } else {
                this.indicatorFirst.setVisibility(View.GONE);
                this.indicatorSecond.setVisibility(View.VISIBLE);
            }
            if (indicatorMode == INDICATOR_LINEAR) {
                this.indicatorFirst.removeAllViews();
            } else {
                this.indicatorSecond.removeAllViews();
            }

            // One indicator per adapter item, counted at bind time: 4 items give 4 image views,
            // with the one at currentIndex selected.
            indicators = new ImageView[this.adapter.getCount()];
            for (int i = 0; i < this.adapter.getCount(); i++) {
                indicators[i] = new ImageView(context);
                indicators[i].setBackground(null);
                indicators[i].setImageResource(bottomImageRes);
                if (currentIndex == i) indicators[i].setSelected(true);
                else indicators[i].setSelected(false);

                if (indicatorMode == INDICATOR_LINEAR) { // Linear
                    this.indicatorFirst.addView(indicators[i]);
                } else {
                    this.indicatorSecond.addView(indicators[i]);
                }
            }
        } else {
            this.indicatorFirst.setVisibility(View.GONE);
            this.indicatorSecond.setVisibility(View.GONE);
        }

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Called without a null check, so a click listener must be passed to bindAdapter
                // whenever items can be tapped.
                GalleryLayout.this.clickListener.onIndexClick(position);
            }
        });

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 인디케이터가 없는 경우(하단 이미지 미설정)는 건너뜀
                if (indicators != null && indicators.length > currentIndex) {
                    // The guard skips indicator and arrow updates when no indicators were built.
                    // With 3 items, selecting position 2 clears indicator 0 and sets indicator 2;
                    // the left arrow shows and the right arrow hides, since 2 is the last index.
                    indicators[currentIndex].setSelected(false);
                    currentIndex = position;
                    indicators[currentIndex].setSelected(true);
                    if (currentIndex == 0) leftButton.setVisibility(View.INVISIBLE);
                    else leftButton.setVisibility(View.VISIBLE);
                    if (currentIndex < indicators.length - 1) rightButton.setVisibility(View.VISIBLE);
                    else rightButton.setVisibility(View.INVISIBLE);
                }
                // Called for every selection, with or without indicators, so the select listener
                // must not be null either.
                selectionListener.onIndexSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * 하단의 배경 설정
     *
     * @param bottomBackIamge 배경 리소스
     */
    public void setBottomBackGroudImage(int bottomBackIamge) {
        // Only the non-linear strip takes a background; in linear mode, or with resource 0,
        // nothing changes.
        if (indicatorMode == INDICATOR_LINEAR) { // Linear
            return;
        } else {
            if (bottomBackIamge == 0) return;
            this.indicatorSecond.setVisibility(View.VISIBLE);
            this.indicatorSecond.setBackgroundResource(bottomBackIamge); // 인디케이터 배경 설정
        }
    }

    /**
     * 하단 인디케이터 설정
     *
     * @param bottomImage 이미지 리소스
     */
    public void setBottomImage(int bottomImage) {
        if (indicatorMode == INDICATOR_LINEAR) { // Linear
            this.indicatorFirst.setVisibility(View.VISIBLE);
            this.indicatorSecond.setVisibility(View.GONE);
        } else {
            this.indicatorFirst.setVisibility(View.GONE);
            this.indicatorSecond.setVisibility(View.VISIBLE);
        }
        // Only the stored resource changes; existing indicators keep their old image, and new ones
        // are built on the next bindAdapter call, so set this before binding.
        bottomImageRes = bottomImage;
    }

    /**
     * 좌측 버튼 이미지 설정
     *
     * @param leftImage 이미지 리소스
     */
    public void setLeftImage(int leftImage) {
        // Showing the container makes both arrows visible, even if only one has been given an
        // image.
        arrowContainer.setVisibility(VISIBLE);
        leftButton.setImageResource(leftImage);
    }

    /**
     * 우측 버튼 이미지 설정
     *
     * @param rightImage 이미지 리소스
     */
    public void setRightImage(int rightImage) {
        arrowContainer.setVisibility(VISIBLE);
        rightButton.setImageResource(rightImage);
    }
}
