/*
 * Feeds an ExpandableListView from one menu Section: a single group row for the section title, and
 * one child row per Page in its pages list. Both row kinds inflate all_menu_item and differ in
 * text colour, in the parts they hide, and in the group's expand indicator and auth icon. Every
 * group view returned is tracked by a weak reference. If drawing the group runs out of memory,
 * recycleViews hands the older half of those views to ListUtil and the group is drawn again.
 * Holders kept as row tags let recycled rows skip the view lookups.
 */
package com.jalnefen.mobile.pguidea.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.model.Section;
import com.jalnefen.mobile.pguidea.login.ListUtil;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MenuExpandableListAdapter extends BaseExpandableListAdapter {
   LayoutInflater inflater;
   Context context;
   /**
    * Each field holds the holder of the most recent row of its kind and is replaced on every call.
    */
   MenuViewHolder childHolder, groupHolder;

   Section menuGroup;
   /**
    * Weak references keep the views from being held alive by this list. One entry is added per
    * getGroupView call, recycled views included, so the same view can appear more than once.
    */
   private List<WeakReference<View>> viewRefs = new ArrayList<WeakReference<View>>();
   public MenuExpandableListAdapter(Context c, Section section) {
      this.context = c;
      inflater = LayoutInflater.from(context);
      menuGroup = section;
   }

   class MenuViewHolder {
      LinearLayout menuLayout;
      View line;
      TextView title;
      ImageView icon;
      ExpandableListView expandList;
      ImageView indicator;
      ImageView authIcon;
   }

   @Override
   public String getChild(int groupPosition, int childPosition) {
      // groupPosition is ignored because there is only one group. When pages is null,
      // getChildrenCount reports 0, so no child is asked for.
      return menuGroup.pages.get(childPosition).title;
   }

   @Override
   public long getChildId(int groupPosition, int childPosition) {
      return childPosition;
   }

   @Override @SuppressLint("ResourceAsColor")
   public View getChildView(
         int groupPosition, int childPosition, boolean isLastChild,
         View convertView, ViewGroup parent) {
      if (convertView == null) {
         // Child rows hide the divider line, nested list and indicator. The icon is INVISIBLE
         // rather than GONE, so it keeps its space and the child title stays offset like the group
         // title.
         childHolder = new MenuViewHolder();
         convertView = inflater.inflate(R.layout.all_menu_item, parent, false);

         LoginHelper helper = new LoginHelper();
         helper.loadFonts(context);
         helper.applyTypeface((ViewGroup)convertView);

         childHolder.menuLayout = (LinearLayout) convertView.findViewById(R.id.menuLinear);
         childHolder.line = convertView.findViewById(R.id.menuLine);
         childHolder.line.setVisibility(View.GONE);
         childHolder.icon = (ImageView) convertView.findViewById(R.id.iconImg);
         childHolder.indicator = (ImageView) convertView.findViewById(R.id.indicatorImg);
         childHolder.title = (TextView) convertView.findViewById(R.id.itemText);

         childHolder.expandList = (ExpandableListView) convertView.findViewById(R.id.itemExpand);
         childHolder.expandList.setVisibility(View.GONE);
         childHolder.indicator.setVisibility(View.GONE);

         childHolder.icon.setVisibility(View.INVISIBLE);
         childHolder.title.setTextColor(context.getResources().getColor(R.color.menu_3depth_text_color));
         childHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

         convertView.setTag(childHolder);
      } else {  // Recycle row view.
         childHolder = (MenuViewHolder) convertView.getTag();
      }

      // Only the title changes from row to row. Everything else on a child row is set once, at
      // inflation.
      childHolder.title.setText(getChild(groupPosition, childPosition));

      return convertView;
   }

   @Override
   public int getChildrenCount(int groupPosition) {
      if (menuGroup.pages == null) {
         return 0;
      } else {
         return menuGroup.pages.size();
      }
   }

   @Override
   public String getGroup(int groupPosition) {
      return menuGroup.title;
   }

   @Override
   public int getGroupCount() {
      // A single group, which is the whole section.
      return 1;
   }

   @Override
   public long getGroupId(int groupPosition) {
      return groupPosition;
   }

   @Override @SuppressLint("ResourceAsColor")
   public View getGroupView(
         int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      View result = null;

      /**
       * 화면 Recycle
       */
      if (convertView == null) {
         // Only group rows look up authIcon; in child holders it stays null.
         groupHolder = new MenuViewHolder();
         result = inflater.inflate(R.layout.all_menu_item, parent, false);

         LoginHelper helper = new LoginHelper();
         helper.loadFonts(context);
         helper.applyTypeface((ViewGroup)result);

         groupHolder.menuLayout = (LinearLayout) result.findViewById(R.id.menuLinear);
         groupHolder.icon = (ImageView) result.findViewById(R.id.iconImg);
         groupHolder.indicator = (ImageView) result.findViewById(R.id.indicatorImg);
         groupHolder.authIcon = (ImageView) result.findViewById(R.id.iv_auth);
         groupHolder.title = (TextView) result.findViewById(R.id.itemText);
         groupHolder.title.setTextColor(context.getResources().getColor(R.color.menu_2depth_text_color));
         groupHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
         groupHolder.expandList = (ExpandableListView) result.findViewById(R.id.itemExpand);
         groupHolder.expandList.setVisibility(View.GONE);
         result.setTag(groupHolder);
      } else {
         groupHolder = (MenuViewHolder) convertView.getTag();
         result = convertView;
      }


      try {
         // The bold flag is added with OR and removed with AND NOT, so the view's other paint
         // flags survive when a row is recycled between the expanded and collapsed states.
         groupHolder.icon.setSelected(isExpanded);
         if (isExpanded) { //펼쳐져있는 경우
            groupHolder.title.setPaintFlags(groupHolder.title.getPaintFlags()
                  | Paint.FAKE_BOLD_TEXT_FLAG);
            groupHolder.indicator.setBackgroundResource(R.drawable.menu3_close_icon);
         } else { //닫혀있는 경우
            groupHolder.title.setPaintFlags(groupHolder.title.getPaintFlags()
                  & (~Paint.FAKE_BOLD_TEXT_FLAG));
            groupHolder.indicator.setBackgroundResource(R.drawable.menu3_open_icon);
         }
         groupHolder.title.setText(getGroup(groupPosition));

         // The auth icon is shown when pageCode contains any of the listed codes. Nothing here
         // sets it back to hidden, so otherwise it keeps the layout's own visibility.
         if (menuGroup.pageCode.contains("newpage0111")
               || menuGroup.pageCode.contains("newpage0106")) {
            groupHolder.authIcon.setVisibility(View.VISIBLE);
         }
         if (menuGroup.pageCode.contains("ehgsee0101")) {
            groupHolder.authIcon.setVisibility(View.VISIBLE);
         }
         if (menuGroup.pageCode.contains("ehdszz0101"))
            groupHolder.authIcon.setVisibility(View.VISIBLE);

         if (menuGroup.pageCode.contains("newpage0301")) {
            groupHolder.authIcon.setVisibility(View.VISIBLE);
         }

         // The indicator shows only when there is more than one page: 1 page hides it, 3 pages
         // show it.
         if(menuGroup.pages == null || menuGroup.pages.size() <= 1){
            groupHolder.indicator.setVisibility(View.GONE);
         } else {
            groupHolder.indicator.setVisibility(View.VISIBLE);
         }

      } catch (OutOfMemoryError oom) {
         // On OutOfMemoryError, half of the tracked views are released and a collection is
         // requested, then the whole method is called again with the same arguments. Each further
         // error halves the list again.
         recycleViews();
         System.gc();
         return getGroupView(groupPosition, isExpanded, convertView, parent);
      }

      // Reached only on success. On the retry path this call returns earlier, and the nested call
      // adds the entry.
      viewRefs.add(new WeakReference<>(result));

      return result;
   }

   @Override
   public boolean hasStableIds() {
      // Ids are positions, and there is only one group.
      return true;
   }

   @Override
   public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
   }


   // Releases the older half of the tracked group views
   public void recycleViews() {
      // For example, with 7 tracked views releaseCount is 3: the three oldest are released and
      // removed and 4 are kept. subList is a view backed by viewRefs, so releaseViews must run
      // before the removals, since changing the backing list invalidates that view.
      int releaseCount = viewRefs.size()/2;
      ListUtil.releaseViews(viewRefs.subList(0, releaseCount));

      for (int i=0; i<releaseCount; ++i)
         viewRefs.remove(0);
   }
}
