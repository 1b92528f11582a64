/*
 * Supplies rows built from a list of Page items, in one of two modes chosen by the layout resource
 * given to the constructor. With resId 0, each row is a RelativeLayout built in code that holds
 * one full-size, centre-cropped image. With any other resId, that layout is inflated, fonts are
 * applied through LoginHelper, and the title and content text views are filled as well. A view
 * holder stored as the row's tag lets a recycled row skip the findViewById calls.
 */
package com.jalnefen.mobile.pguidea.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.model.Page;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import java.util.ArrayList;

public class ImageListAdapter extends BaseAdapter {
   private Context context;
   ArrayList<Page> items;
   LayoutInflater inflater;
   int layoutRes;
   class ImageViewHolder {
      ImageView image;
      TextView title, content;
      LinearLayout gifLayout;
   }
   /**
    * Replaced on every getView call, so it only ever holds the holder of the row drawn last.
    */
   ImageViewHolder holder;
   public ImageListAdapter(Context c, ArrayList<Page> itemList, int resId) {
      this.context = c;
      this.items = itemList;
      this.layoutRes = resId;

      inflater = LayoutInflater.from(context);
      holder = new ImageViewHolder();
   }

   @Override
   public int getCount() {
      return this.items.size();
   }

   @Override
   public Page getItem(int position) {
      return items.get(position);
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View targetView = convertView;
      // layoutRes must stay the same for the adapter's life. A recycled row's holder only has the
      // fields of the mode it was built in, and with resId 0 the title and content fields stay
      // null.
      if(targetView == null) {
         holder = new ImageViewHolder();

         if (layoutRes == 0) {
            RelativeLayout layout = new RelativeLayout(context);
            targetView = layout;
            ImageView image = new ImageView(context);

            // The row takes Gallery layout params and fills its cell on both axes.
            Gallery.LayoutParams lpc =
                  new Gallery.LayoutParams(
                        Gallery.LayoutParams.MATCH_PARENT,
                        Gallery.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(lpc);



            layout.addView(image);
            RelativeLayout.LayoutParams rlp =
                  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
            image.setLayoutParams(rlp);

            // 항상 중앙 고정으로...
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.image = image;

         } else {
            targetView = inflater.inflate(layoutRes, parent, false);

            // A new LoginHelper loads the fonts and applies them across each newly inflated row.
            // Recycled rows keep the typeface they already have.
            LoginHelper helper = new LoginHelper();
            helper.loadFonts(context);
            helper.applyTypeface((ViewGroup)targetView);

            holder.gifLayout = (LinearLayout) targetView.findViewById(R.id.gifLinear);
            holder.image = (ImageView) targetView.findViewById(R.id.image);
            holder.title = (TextView) targetView.findViewById(R.id.hTitle);
            holder.content = (TextView) targetView.findViewById(R.id.hContent);

            // The GIF container is hidden on every inflated row, and nothing in this adapter shows
            // it again.
            holder.gifLayout.setVisibility(View.GONE);
         }


         targetView.setTag(holder);

      } else {
         holder = (ImageViewHolder)targetView.getTag();
      }

      Page item = items.get(position);
      if(item != null) {
         // Page.index is passed as a drawable resource id, and the url field fills the content
         // text. A null item leaves the recycled row showing its previous content.
         holder.image.setImageResource(item.index);
         if(layoutRes != 0) {
            holder.title.setText(item.title);
            holder.content.setText(item.url);
         }
      }

      return targetView;
   }
}
