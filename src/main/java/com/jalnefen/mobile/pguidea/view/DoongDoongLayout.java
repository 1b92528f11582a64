/*
 * Floating overlay of action buttons held in a FrameLayout: a talk button that opens
 * CallViewActivity, a scroll-to-top button, a shortcut into UserMainActivity, and a voice panel
 * shown over a blurred copy of the footer. The constructor inflates the layout in initViews and
 * only then calls readAttributes, which looks up the scroll view and footer in the host Activity
 * and needs the buttons already bound. A scroll listener on either that ScrollView or a WebView
 * passed to setWebView shows or hides the top button, and one shared click listener picks each
 * action by view id. The host context must be an Activity for the view lookups, the blur and
 * runOnUiThread.
 */
package com.jalnefen.mobile.pguidea.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CallViewActivity;
import com.jalnefen.mobile.mbi.util.ViewEnabler;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.activity.UserMainActivity;
import com.jalnefen.mobile.pguidea.login.LoginHelper;
import com.jalnefen.mobile.pguidea.login.SettingsPreferences;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class DoongDoongLayout extends FrameLayout {

	Context viewContext;
	ScrollView scrollView;
	WebView webView;
	ImageButton doong3Button;
	ImageButton topButton;
	LayoutInflater inflater;
	ImageView talkImage;

	SettingsPreferences settings;

	/**
	 * Sentinel -1 means setDownLayout has not yet captured the talk button's original bottom
	 * margin.
	 */
	int downMargin = -1;

	View loadingView;
	View footerView;
	
	public RelativeLayout newMainLayout;
	public ImageView goNewMainImage;

	public DoongDoongLayout(Context context, AttributeSet attrs) {

		super(context, attrs);

		settings = SettingsPreferences.getInstance(context);
		// context must be set before initViews, which inflates through it, and before
		// readAttributes, which casts it to Activity to find sibling views.
		this.context = context;
		initViews();

		// Runs after initViews because it rewrites the margins of talkImage and topButton, which
		// are only bound there.
		readAttributes(context, attrs);

	}

	Context context;

	/**
	 * One listener for every button bound in initViews; each handled case posts a ViewEnabler on a
	 * new Handler created on the UI thread that delivers the click.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			Handler handler = new Handler();
			ViewEnabler enabler;

			switch (view.getId()) {

			case R.id.doong1:
				viewContext = view.getContext();
				Intent i = new Intent(viewContext, CallViewActivity.class);
				i.putExtra("SOCIAL", "https://callview.example:10100/?tenantid=TENANT_ID");
				viewContext.startActivity(i);

				// re-enable the tapped view after one second
				enabler = new ViewEnabler(talkImage);
				handler.postDelayed(enabler, 1000);
				break;

			case R.id.doong2:
				topButton.setEnabled(false);
				// The ScrollView found through attributes wins; the WebView is scrolled only when
				// no ScrollView was resolved.
				if (scrollView != null) {
					scrollView.smoothScrollTo(0, 0);
				} else if (webView != null)
					webView.scrollTo(0, 0);

				enabler = new ViewEnabler(topButton);
				handler.postDelayed(enabler, 1000);
				// When the footer is showing, the loading view is made visible again along with
				// the jump to the top.
				if (footerView != null && footerView.getVisibility() == View.VISIBLE)
					if (loadingView != null)
						loadingView.setVisibility(View.VISIBLE);
				break;
				
			case R.id.goNewMain:
				// An empty or missing TOKEN_ID starts the login flow instead of opening the main
				// screen.
				if (TextUtils.isEmpty(LoginHelper.getPref(getContext(), "TOKEN_ID")))
				{					
					LoginHelper.startLogin(getContext());
				}
				else
				{
					// Sets the static needsReload flag before the jump; REORDER_TO_FRONT brings an
					// existing instance of the activity forward instead of creating another.
					UserMainActivity.needsReload = true; 
					Intent mainIntent = new Intent(context,UserMainActivity.class);
					mainIntent.putExtra("HClass", "newpage0101");
					mainIntent.putExtra("CALLBACK", "");
					mainIntent.putExtra("KEY", "");
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					context.startActivity(mainIntent);
					enabler = new ViewEnabler(goNewMainImage);
					handler.postDelayed(enabler, 1000);
				}
				break;

			case R.id.voiceCloseBut:
				// Disabled first so repeated taps are ignored until the delayed ViewEnabler runs.
				voiceCloseButton.setEnabled(false);
				stopVoiceAnimation();
				enabler = new ViewEnabler(voiceCloseButton);
				handler.postDelayed(enabler, 1000);
				break;

			}
		}
	};

	ImageButton voiceStartButton;
	ImageButton voiceCloseButton;
	RelativeLayout backgroundLayout;

	ImageView animImage;

	Bitmap blurBitmap;

	AnimationDrawable animDrawable;

	ProgressBar voiceProgress;
	ListView voiceResultList;
	TextView voiceText;

	List<String> resultList;

	private void onVoiceResultClick(AdapterView parent, View view, int position, long id) {
		resultList.get(position).trim();
	}

	/**
	 * Hides the voice panel and restores the loading and footer views; unlike stopVoiceAnimation
	 * it leaves the panel animation running.
	 */
	private void hideVoiceLayout() {
		backgroundLayout.setVisibility(View.GONE);
		if (loadingView != null)
			loadingView.setVisibility(View.VISIBLE);
		if (footerView != null)
			footerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Posts hideVoiceLayout to the host Activity's main thread so callers on other threads can
	 * close the panel; a context that is not an Activity makes the cast throw ClassCastException.
	 */
	public void hideVoiceLayoutOnUiThread() {
		Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				hideVoiceLayout();
			}
		});
	}

	/**
	 * Returns the voice panel's visibility: VISIBLE while open, GONE once closed by either hide
	 * path.
	 */
	public int getDaumVisibility() {
		return backgroundLayout.getVisibility();
	}

	/**
	 * Reverse of showVoiceLayout: stops the panel animation, hides the panel and shows the loading
	 * and footer views again.
	 */
	void stopVoiceAnimation() {
		animDrawable.stop();
		backgroundLayout.setVisibility(View.GONE);
		if (loadingView != null)
			loadingView.setVisibility(View.VISIBLE);
		if (footerView != null)
			footerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Nulling the field is what makes the next showVoiceLayout build a new blur from the current
	 * footer.
	 */
	@SuppressLint("NewApi")
	public void recycleBlurBitmap() {

		if (blurBitmap != null) {
			blurBitmap.recycle();
		}

		blurBitmap = null;
	}

	/**
	 * The blurred background is built only when no cached bitmap exists, so later opens reuse it
	 * until recycleBlurBitmap is called; a null result or an OutOfMemoryError falls back to a flat
	 * color.
	 */
	public void showVoiceLayout() {
		Handler handler = new Handler();

		talkImage.setEnabled(false);
		// blur the footer as background, falling back to a translucent gray
		if (blurBitmap == null) {
			try {
				blurBitmap = LoginHelper.blurView(((Activity) context), footerView, 25f);

				if (blurBitmap != null) {
					@SuppressWarnings("deprecation")
					BitmapDrawable drawable = new BitmapDrawable(getResources(), blurBitmap);
					backgroundLayout.setBackgroundDrawable(drawable);

				} else {
					backgroundLayout.setBackgroundColor(0x8884868B);
				}
			} catch (OutOfMemoryError e) {
				backgroundLayout.setBackgroundColor(0x8884868B);
			}
		}

		voiceStartButton.setVisibility(View.VISIBLE);
		voiceProgress.setVisibility(View.GONE);
		// The footer becomes INVISIBLE rather than GONE, so it keeps its layout space while the
		// panel covers it.
		backgroundLayout.setVisibility(View.VISIBLE);
		if (loadingView != null)
			loadingView.setVisibility(View.GONE);
		if (footerView != null)
			footerView.setVisibility(View.INVISIBLE);
		animDrawable.start();

		handler.postDelayed(new ViewEnabler(talkImage), 1000);
	}

	/**
	 * Reads three values from the DoongDoongScroll styleable by index: a scroll view id, a bottom
	 * margin and a footer id, each applied only when non-zero. Any exception, including a failed
	 * cast, is swallowed, so a bad attribute leaves the matching field null or the margins
	 * unchanged.
	 */
	void readAttributes(Context context, AttributeSet attributes) {
		try {
			TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.DoongDoongScroll);

			int scrollId = a.getResourceId(2, 0);

			int bottomPos = a.getInteger(0, 0);

			int footerId = a.getResourceId(1, 0);
			a.recycle();
			try {
				if (scrollId != 0) {
					scrollView = (ScrollView) ((Activity) this.context).findViewById(scrollId);
					// View.setOnScrollChangeListener exists only from API 23, so older releases
					// use the tree observer; both paths apply the same top-button rule.
					if (scrollView != null)
						if (Build.VERSION.SDK_INT < 23)
							scrollView.getViewTreeObserver().addOnScrollChangedListener(
									new ViewTreeObserver.OnScrollChangedListener() {

										@Override
										public void onScrollChanged() {
											updateTopButton();
										}

									});
						else
							scrollView.setOnScrollChangeListener(new ScrollVisibilityListener());
				}
			} catch (Exception e) {

			}
			if (footerId != 0) {
				footerView = ((Activity) this.context).findViewById(footerId);

			}

			// The same margin goes to both buttons, e.g. bottomPos 120 sets both bottom margins to
			// 120.
			if (bottomPos != 0) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) talkImage.getLayoutParams();

				params.bottomMargin = bottomPos;

				talkImage.setLayoutParams(params);

				params = (FrameLayout.LayoutParams) topButton.getLayoutParams();

				params.bottomMargin = bottomPos;

				topButton.setLayoutParams(params);

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reapplies the Dimm preference: only the value "Y" shows the talk button.
	 */
	public void updateTalkVisibility()
	{
		talkImage.setVisibility("Y".equals(settings.getDimm()) ? View.VISIBLE : View.GONE);
	}

	void initViews() {

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.doongdoong, this, true);
		talkImage = (ImageView) findViewById(R.id.doong1);
		topButton = (ImageButton) findViewById(R.id.doong2);
		doong3Button = (ImageButton) findViewById(R.id.doong3);
		try {
			LoginHelper.applyPressedFilter(topButton);
		} catch (Exception e) {
			Logger.d(e.toString());
		}

		// The cast requires animation_talk to be an animation-list; its animation runs from
		// construction on.
		talkImage.setBackgroundResource(R.drawable.animation_talk);
		((AnimationDrawable) talkImage.getBackground()).start();

		backgroundLayout = (RelativeLayout) findViewById(R.id.bgRelative);
		animImage = (ImageView) findViewById(R.id.imageAni);

		voiceStartButton = (ImageButton) findViewById(R.id.voiceStartBtn);
		voiceCloseButton = (ImageButton) findViewById(R.id.voiceCloseBut);

		voiceProgress = (ProgressBar) findViewById(R.id.voiceProgress);

		// animImage's background must likewise be an AnimationDrawable; showVoiceLayout starts
		// this instance and stopVoiceAnimation stops it.
		animDrawable = (AnimationDrawable) animImage.getBackground();

		voiceResultList = (ListView) findViewById(R.id.voiceResultList);

		voiceText = (TextView) findViewById(R.id.voiceText);

		resultList = new ArrayList<String>();

		voiceResultList.setOnItemClickListener((parent, itemView, position, id) -> {
			onVoiceResultClick(parent, itemView, position, id);
		});
		voiceResultList.setVisibility(View.GONE);

		voiceText.setText(R.string.voiceContent);
		talkImage.setOnClickListener(clickListener);
		topButton.setOnClickListener(clickListener);
		doong3Button.setOnClickListener(clickListener);
		voiceCloseButton.setOnClickListener(clickListener);
		voiceStartButton.setOnClickListener(clickListener);

		// The Dimm setting applied here is replaced by the class-name check below, so after
		// construction the talk button is visible only in a host whose simple class name is
		// MainActivity; updateTalkVisibility reapplies the setting later.
		if (!"Y".equals(settings.getDimm()))
		{
			talkImage.setVisibility(View.GONE);
		}
		else
		{
			talkImage.setVisibility(View.VISIBLE);
		}
		// Starts hidden until a scroll listener sees an offset of 10 or more.
		topButton.setVisibility(View.GONE);
		
		newMainLayout = (RelativeLayout) findViewById(R.id.newMain);
		goNewMainImage = (ImageView) findViewById(R.id.goNewMain);
		goNewMainImage.setOnClickListener(clickListener);
		if ("MainActivity".equals(context.getClass().getSimpleName())) {
			talkImage.setVisibility(View.VISIBLE);
		}
		else {
			talkImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Threshold of 10 px: scrollY 9 makes the button INVISIBLE, keeping its space, and scrollY 10
	 * shows it.
	 */
	private void updateTopButton() {
		int scrollY = scrollView.getScrollY();
		if (scrollY < 10)
			topButton.setVisibility(View.INVISIBLE);
		else
			topButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces any footer found through attributes; this is the view blurred and hidden while the
	 * voice panel is open.
	 */
	public void setFooterLinearView(View footerView) {

		this.footerView = footerView;
	}

	/**
	 * Scroll source used when no ScrollView was resolved; the top button then scrolls this
	 * WebView.
	 */
	public void setWebView(WebView webView) {

		this.webView = webView;

		if (webView != null) {
			try {
				if (Build.VERSION.SDK_INT < 23)
					webView.getViewTreeObserver().addOnScrollChangedListener(
							new ViewTreeObserver.OnScrollChangedListener() {

								@Override
								public void onScrollChanged() {
									if (DoongDoongLayout.this.webView.getScrollY() < 10)
										topButton.setVisibility(View.INVISIBLE);
									else
										topButton.setVisibility(View.VISIBLE);
								}

							});
				else
					webView.setOnScrollChangeListener(new ScrollVisibilityListener());
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Sets both buttons' bottom margin to downPos, or back to the talk button's first-seen margin
	 * when downPos is 0. For example, with an original margin of 40, setDownLayout(150) sets both
	 * to 150 and a later setDownLayout(0) sets both to 40, topButton included.
	 */
	public void setDownLayout(int downPos) {

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) talkImage.getLayoutParams();

		if (downMargin == -1)
			downMargin = params.bottomMargin;

		params.bottomMargin = downPos == 0 ? (downMargin) : (downPos);
		talkImage.setLayoutParams(params);

		params = (FrameLayout.LayoutParams) topButton.getLayoutParams();
		params.bottomMargin = downPos == 0 ? (downMargin) : (downPos);

		topButton.setLayoutParams(params);

	}

	/**
	 * API 23+ listener shared by the ScrollView and WebView paths, with the same 10 px rule as
	 * updateTopButton.
	 */
	class ScrollVisibilityListener implements View.OnScrollChangeListener {
		@Override
		public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
			if (scrollY < 10)
				topButton.setVisibility(View.INVISIBLE);
			else
				topButton.setVisibility(View.VISIBLE);
		}
	};
}
