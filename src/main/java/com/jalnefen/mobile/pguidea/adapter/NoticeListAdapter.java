/*
 * Shows a JSONArray of notice objects as list rows, each with a category title, a subject and a
 * click target. getView reads BOARD_ID, SUBJECT and LINK_URL from the object at its position. The
 * link is stored as the button's tag and read back on click to open WebActivity. A JSONException
 * from a missing field is logged, and the row is returned with whatever it already showed.
 */
package com.jalnefen.mobile.pguidea.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.activity.WebActivity;
import com.jalnefen.mobile.pguidea.model.Guide;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeListAdapter extends BaseAdapter {

   /**
    * getCount calls length() on this directly, so the array given to the constructor must not be
    * null.
    */
   private JSONArray jsonData;

   static class Notice {
      public String boardId = "";
      public String subject = "";
   }

   private ArrayList<Guide> notices;

   public NoticeListAdapter(JSONArray sData) {
      this.jsonData = sData;
   }

   @Override
   public int getCount() {
      return this.jsonData.length();
   }

   @Override
   public Object getItem(int position) {
      // opt returns null instead of throwing for a position outside the array.
      return jsonData.opt(position);
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      final Context context = parent.getContext();
      View v = convertView;
      // A view is inflated only when none is recycled. There is no holder, so the child views are
      // looked up on every call.
      if (v == null) {
         LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         v = vi.inflate(R.layout.newlistviewitem, parent, false);
      }

      final TextView noticeText = (TextView) v.findViewById(R.id.noticetext);
      final TextView titleText = (TextView) v.findViewById(R.id.noti_text_title);
      LinearLayout noticeButton = (LinearLayout) v.findViewById(R.id.noticeBt);


      try {
         if(jsonData != null && jsonData.length() > 0 ){
            final JSONObject data = (JSONObject) this.jsonData.get(position);
            Notice notice = new Notice();

            // These two values are not kept, but getString throws JSONException when either key is
            // missing or null. In that case the rest of the row, link tag included, is skipped.
            data.getString("BNO");
            notice.boardId = data.getString("BOARD_ID");
            notice.subject = data.getString("SUBJECT");
            data.getString("CONTENT");
            // The link travels on the button's tag. If parsing fails on a recycled row, the
            // previous row's link stays in place.
            noticeButton.setTag(data.getString("LINK_URL"));

            // The two listed board ids set their title. Any other boardId gets the layout's
            // "공지", so a reused row does not keep an earlier row's title.
            if( notice.boardId != null ){
               if(  notice.boardId.equals("B005") ){
                  titleText.setText("뉴스");
               }else if(  notice.boardId.equals("B007") ){
                  titleText.setText("학술");
               }else{
                  titleText.setText("공지");
               }
            }

            noticeText.setText( notice.subject );


            // Logs each subject under an empty tag.
            Logger.t("").d("sn2Data.SUBJECT=" + notice.subject);

         } //end of if length > 0
      }catch (JSONException e) {
         Logger.d(e.toString());
      }

      // Every row opens WebActivity with the same HClass value and its own LINK_URL as Param.
      // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
      noticeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            Intent intent = new Intent(v.getContext(), WebActivity.class);
            intent.putExtra("HClass", "pihnnb0101");
            intent.putExtra("Param", (String) v.getTag());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            v.getContext().startActivity(intent);

         }
      });
      return v;
   }

}
