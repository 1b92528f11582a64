/*
 * Walks a first-run user through five tutorial images in a swipeable gallery, then hands off to
 * MainActivity. Fonts are loaded in onCreate and applied to each parent view group as views
 * inflate. setUI runs on every resume, rebuilding the page list and rebinding a fresh adapter. The
 * gallery's page-change callback swaps the bottom button between skip and start. That button
 * records that the guide was seen and replaces this screen with MainActivity. Back is ignored, so
 * the button is the only way out.
 */
package com.jalnefen.mobile.pguidea.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnefen.mobile.mbi.util.GalleryLayout;
import com.jalnefen.mobile.mbi.util.ViewEnabler;
import com.jalnefen.mobile.mbi.util.WindowSecurity;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.adapter.ImageListAdapter;
import com.jalnefen.mobile.pguidea.model.Page;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import java.util.ArrayList;

public class GuideActivity extends AppCompatActivity {
    ImageListAdapter adapter;
    ArrayList<Page> items;
    /**
     * Each drawable id becomes one Page's index, so the gallery shows exactly these images in this
     * order.
     */
    int[] images = {R.drawable.tutorial_01, R.drawable.tutorial_02, R.drawable.tutorial_03, R.drawable.tutorial_04, R.drawable.tutorial_05};

    GalleryLayout gallery;
    ImageView skipImage;
    LoginHelper prefs;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must exist before setContentView, because inflation calls onCreateView, which uses
        // it to apply typefaces to parent groups.
        prefs = new LoginHelper();
        prefs.loadFonts(this);
        setContentView(R.layout.guide_layout);
        WindowSecurity.enableSecureWindow(this);
    }

    @Override public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (parent != null && parent instanceof ViewGroup) {
            prefs.applyTypeface((ViewGroup) parent);
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override protected void onResume() {
        LoginHelper.logScreenView(this, this.getClass().getSimpleName());
        super.onResume();
        setUI();
    }

    public void onBackPressed() {
    }

    void setUI() {

        // On later resumes the list is cleared and refilled rather than appended to, so it keeps
        // exactly five pages.
        if(items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }

        for (int i = 0; i < images.length; i++) {
            Page page = new Page();
            page.index = images[i];
            items.add(page);
        }

        skipImage = findViewById(R.id.skipImg);
        skipImage.setOnClickListener(v -> {
            onSkipClick(v);
        });

        gallery = findViewById(R.id.guideGallery);
        adapter = new ImageListAdapter(this, items, 0);
        gallery.bindAdapter(adapter, position -> {
            updateSkipButton(position); // 이미지 변경 시 콜백
        }, index -> {
        });
    }

    // 하단 스킵/시작 버튼
    private void updateSkipButton(int position) {
        // Tied to the five-entry images array: positions 0 to 3 show the skip image, and position
        // 4, the last page, shows start.
        skipImage.setImageResource(position < 4 ? R.drawable.btn_skip : R.drawable.btn_start);
    }


    // 하단 스킵/시작 버튼 클릭
    private void onSkipClick(View v) {
        Handler handler = new Handler();
        // Disabling the button stops a double tap from starting MainActivity twice; the
        // ViewEnabler posted one second later turns it back on.
        skipImage.setEnabled(false);
        Intent intent = new Intent(this, MainActivity.class);
        MainActivity.introShown = true;
        // IntroActivity.moveNext checks a FIRSTCHECK flag to decide whether to open this guide at
        // launch.
        LoginHelper.putCommonBoolean(this, "FIRSTCHECK", true);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and clears anything
        // above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        handler.postDelayed(new ViewEnabler(skipImage), 1000);
    }
}
