/*
 * Footer bar of three buttons, each opening WebActivity with its own HClass extra. initView
 * inflates the layout and binds every button to one listener, which brings an existing WebActivity
 * to the front and plays a left slide transition; that transition call needs the context to be an
 * Activity.
 */
package com.jalnefen.mobile.pguidea.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.activity.WebActivity;

public class FooterArea extends LinearLayout {
	LayoutInflater inflater;
	Context context;

	public FooterArea(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		initView();
	}

	void initView() {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.footer_area, this, true);

		findViewById(R.id.footer1).setOnClickListener(clickListener);
		findViewById(R.id.footer2).setOnClickListener(clickListener);
		findViewById(R.id.footer3).setOnClickListener(clickListener);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent i = null;
			switch (view.getId()) {

			case R.id.footer1:
				i = new Intent(context, WebActivity.class);
				i.putExtra("HClass", "pizzzz0101");
				break;
			case R.id.footer2:
				i = new Intent(context, WebActivity.class);
				i.putExtra("HClass", "pizzzz0201");
				break;
			case R.id.footer3:
				i = new Intent(context, WebActivity.class);
				i.putExtra("HClass", "pizzzz0301");
				break;
			}
			// i stays null for an id with no case, so nothing starts.
			if (i != null) {
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				context.startActivity(i);
				((Activity) context).overridePendingTransition(R.anim.left_in, R.anim.left_out);
			}
		}
	};
}
