/*
 * Reads the Ward from the intent, titles the screen and loads the floor image with Glide,
 * resolving a relative layout path against the beacon list URL. The marker is placed by
 * translating its view by the ward's x and y.
 */
package com.melvilia.scanner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.net.URI;

/**
 * Shows where a ward is: its floor layout image with the position marker at (x, y) on it. Started
 * by BeaconScanner.showWardLocation with the ward as the "BeaconWard" extra.
 */
public class WTLocationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wt_location);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Ward ward = (Ward) getIntent().getSerializableExtra("BeaconWard");
        // Without a ward the screen closes at once, with nothing loaded.
        if (ward == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.tv_ward_title)).setText(ward.getTitle());
        String layout = ward.getLayout();
        String listUrl = getIntent().getStringExtra("BeaconListUrl");
        // the beacon list names a layout by its path on the list's own server
        if (!layout.contains("://") && listUrl != null && !listUrl.isEmpty())
            layout = URI.create(listUrl).resolve("/" + layout).toString();
        Glide.with(this).load(layout).into((ImageView) findViewById(R.id.iv_ward_layout));

        // -1000 is the table's "no position": the marker stays hidden then.
        if (ward.getX() != -1000 && ward.getY() != -1000) {
            ImageView marker = findViewById(R.id.iv_ward_marker);
            if (ward.getMarker() != null && !ward.getMarker().isEmpty()) {
                // Without a marker address the view keeps the image it already has.
                Glide.with(this).load(ward.getMarker()).into(marker);
            }
            // Translation moves the marker from its laid-out position, so x and y are pixel
            // offsets from that spot.
            marker.setTranslationX(ward.getX());
            marker.setTranslationY(ward.getY());
            marker.setVisibility(View.VISIBLE);
        }
    }
}
