package com.jalnefen.mobile.pguidea.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnefen.mobile.mbi.util.ViewEnabler;
import com.jalnefen.mobile.pguidea.R;

/**
 * Bottom bar of four icons. Each icon opens an external link through an ACTION_VIEW intent.
 */
public class BottomLayout extends LinearLayout implements View.OnClickListener {

    Context context;

    private ImageView facebookButton;
    private ImageView twitterButton;
    private ImageView googleButton;
    private ImageView blogButton;

    LayoutInflater inflater;

    /**
     * Main page Bottom Layout constructor
     *  - 메인화면 밑부분 layout constructor
     * @param context 화면 context
     * @param attrs 화면 attrs
     */
    public BottomLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // initViews gets the inflater from this field, so it must be set before that call.
        this.context = context;
        initViews();
    }

    /**
     * Main page Bottom Layout initViews
     *  - 메인화면 밑부분 layout 보기 초기화 함수
     *  facebookButton  : facebook 아이콘
     *  twitterButton   : tweeter 아이콘
     *  googleButton    : google 아이콘
     *  blogButton      : blog 아이콘
     */
    void initViews() {

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated views children of this LinearLayout, so the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.bottom_layout, this, true );

        facebookButton = (ImageView) findViewById(R.id.facebook);
        facebookButton.setOnClickListener(this);

        twitterButton = (ImageView) findViewById(R.id.twitter);
        twitterButton.setOnClickListener(this);

        googleButton = (ImageView) findViewById(R.id.google);
        googleButton.setOnClickListener(this);

        blogButton = (ImageView) findViewById(R.id.blog);
        blogButton.setOnClickListener(this);
    }

    /**
     * Main page Bottom layout onClick event(lisener)
     *  - 메인화면 밑부분 layout onClick event(lisener)
     *      [facebook] 아이콘 클릭시
     *      [twitter] 아이콘 클릭시
     *      [google] 아이콘 클릭시
     *      [blog] 아이콘 클릭시
     * @param view 화면 view
     */
    @Override
    public void onClick(View view) {

        // A new Handler on the click thread, used only to post the delayed ViewEnabler.
        final Handler handler = new Handler();
        Intent intent = null;

        switch ( view.getId() ) {
            case R.id.facebook:
                // The tapped icon is disabled before its link opens, and a ViewEnabler is posted
                // for 1000 ms later. Repeat taps in that window do not launch the link again.
                facebookButton.setEnabled(false);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/ExampleClinic"));
                handler.postDelayed(new ViewEnabler(facebookButton), 1000);
                break;
            case R.id.twitter:
                twitterButton.setEnabled(false);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleClinic"));
                handler.postDelayed(new ViewEnabler(twitterButton), 1000);
                break;
            case R.id.google:
                googleButton.setEnabled(false);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/ExampleClinic"));
                handler.postDelayed(new ViewEnabler(googleButton), 1000);
                break;
            case R.id.blog:
                blogButton.setEnabled(false);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.naver.com/exampleclinic"));
                handler.postDelayed(new ViewEnabler(blogButton), 1000);
                break;
        }

        // Views other than the four icons leave intent null, so nothing is started.
        if ( intent != null ) {
            context.startActivity(intent);
        }
    }

}
