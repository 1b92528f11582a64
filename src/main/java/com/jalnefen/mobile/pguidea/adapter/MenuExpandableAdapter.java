/*
 * Builds a two-level menu in which each Guide is a group row showing its name, and each Section of
 * a guide is a child row holding its own nested ExpandableListView, driven by a fresh
 * MenuExpandableListAdapter. Every nested list is tagged "group,child", so its click and expand
 * listeners can find their Section again. Clicks are routed by splitting a "code,type" string from
 * Section.summary or a page body: the type letter picks between starting an activity by class
 * name, opening a browser or WebActivity, a maintenance alert, or login, PID-block and PASS checks
 * before UserMainActivity opens. The groupHolder and childHolder fields are shared state that each
 * bind overwrites, and the nested-list listeners read the last group row's height from groupHolder
 * as their unit row height. Each view handed out is recorded as a weak reference, and the recycle
 * methods release these through ListUtil.
 */
package com.jalnefen.mobile.pguidea.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.DialogActionListener;
import com.jalnefen.mobile.pguidea.R;
import com.jalnefen.mobile.pguidea.activity.MenuActivity;
import com.jalnefen.mobile.pguidea.activity.OpencardPopupActivity;
import com.jalnefen.mobile.pguidea.activity.UserMainActivity;
import com.jalnefen.mobile.pguidea.activity.WebAUTHActivity;
import com.jalnefen.mobile.pguidea.activity.WebActivity;
import com.jalnefen.mobile.pguidea.auth.AuthCallback;
import com.jalnefen.mobile.pguidea.auth.PassAuthHelper;
import com.jalnefen.mobile.pguidea.model.Guide;
import com.jalnefen.mobile.pguidea.model.Section;
import com.jalnefen.mobile.pguidea.login.ListUtil;
import com.jalnefen.mobile.pguidea.login.LoginHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MenuExpandableAdapter extends BaseExpandableListAdapter {
    /**
     * The constructor casts the context to MenuActivity, so any other Context fails there with
     * ClassCastException; click handling uses its screenName, finish and transitions.
     */
    public MenuActivity activity;
    /**
     * Holds the caller's list itself rather than a copy, so changes the caller makes to it show up
     * here on the next bind.
     */
    ArrayList<Guide> menuGroups;
    LayoutInflater inflater;
    /**
     * Holder of the most recently bound group row; getChildView and both nested-list handlers read
     * its menuLinear height as the unit row height, so a group row must be bound before them.
     */
    ViewHolder groupHolder;
    /**
     * Holder of the most recently bound child row, replaced on every getChildView call;
     * onGroupClick expands group 0 of this holder's list.
     */
    ViewHolder childHolder;
    /**
     * Each getGroupView and getChildView call appends an entry, including calls that reuse a
     * convertView, so one view can be listed more than once.
     */
    List<WeakReference<View>> groupRefs = new ArrayList<WeakReference<View>>();
    List<WeakReference<View>> childRefs = new ArrayList<WeakReference<View>>();

    public MenuExpandableAdapter(Context context, ArrayList<Guide> groups) {
        this.activity = (MenuActivity) context;
        this.inflater = LayoutInflater.from(activity);
        this.menuGroups = groups;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseExpandableListAdapter#getChild(int, int)
     */
    @Override
    public ArrayList<Section> getChild(int groupPosition, int childPosition) {
        // Returns the whole sections list of the group and ignores childPosition; callers index it
        // themselves, as in getChild(g, c).get(c).
        return menuGroups.get(groupPosition).sections;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseExpandableListAdapter#getGroup(int)
     */
    @Override
    public String getGroup(int groupPosition) {
        return menuGroups.get(groupPosition).name;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseExpandableListAdapter#getChildId(int, int)
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the position within the group, so the same id repeats across groups.
        return childPosition;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        View itemView;
        // A new row is inflated only when the list has no recycled view to offer; otherwise the
        // holder stored in the tag is reused with its listeners already attached.
        if (convertView == null) {
            childHolder = new ViewHolder();
            // Child rows use the same layout as group rows, then hide the header block and show
            // the nested list instead.
            itemView = inflater.inflate(R.layout.all_menu_item, parent, false);
            // Fonts are loaded and applied once per inflated row, not on reuse.
            LoginHelper helper = new LoginHelper();
            helper.loadFonts(activity);
            helper.applyTypeface((ViewGroup) itemView);
            childHolder.menuLinear = (LinearLayout) itemView.findViewById(R.id.menuLinear);
            childHolder.iconImage = (ImageView) itemView.findViewById(R.id.iconImg);
            childHolder.indicatorImage = (ImageView) itemView.findViewById(R.id.indicatorImg);
            childHolder.menuLinear.setVisibility(View.GONE);
            childHolder.childList = (ExpandableListView) itemView.findViewById(R.id.itemExpand);
            childHolder.childList.setVisibility(View.VISIBLE);
            // Each handler keeps a reference to this specific nested list, so expand and collapse
            // resize that list and not another row's.
            childHolder.childList.setOnGroupCollapseListener(new GroupCollapseHandler(childHolder.childList));
            childHolder.childList.setOnGroupExpandListener(new GroupExpandHandler(childHolder.childList));
            // Both click listeners find their Section by parsing the nested list's tag, which is
            // set below on every bind, not from the row that was clicked.
            childHolder.childList.setOnGroupClickListener(this::onGroupClick);
            childHolder.childList.setOnChildClickListener(this::onChildClick);

            // Stores the holder so that a later call receiving this view as convertView can skip
            // the lookups.
            itemView.setTag(childHolder);
        } else {
            childHolder = (ViewHolder) convertView.getTag();
            itemView = convertView;
        }
        // For example, groupPosition 2 and childPosition 0 take sections.get(0) of the third
        // guide.
        Section section = getChild(groupPosition, childPosition).get(childPosition);
        try {
            if (section != null) {
                // For that example the tag becomes "2,0"; onGroupClick, onChildClick and
                // GroupExpandHandler split it on the comma and parse both halves as ints.
                childHolder.childList.setTag(groupPosition + "," + childPosition);
                // A new adapter is built on every bind, so the nested list shows the current
                // Section even when the row view is reused.
                MenuExpandableListAdapter adapter = new MenuExpandableListAdapter(activity, section);
                childHolder.childList.setAdapter(adapter);
                // Restores expansion after rebinding: with a unit height of 120, a list 600 high
                // is above 125 and gets expandGroup(0), while one 120 high gets collapseGroup(0);
                // the 5-pixel margin keeps a collapsed list reading as collapsed.
                int defaultHeight = groupHolder.menuLinear.getHeight();
                if (childHolder.childList.getHeight() > (defaultHeight + 5)) {
                    // Expanding triggers GroupExpandHandler, which sets the list height again from
                    // the current page count.
                    childHolder.childList.expandGroup(0);
                } else {
                    childHolder.childList.collapseGroup(0);
                }
            } else {
                // A null section hides the nested list; VISIBLE is set only when a row is
                // inflated.
                childHolder.childList.setVisibility(View.GONE);
            }
        } catch (OutOfMemoryError e) {
            recycleChildViews();
            System.gc();
            return getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }
        // The returned view is recorded whether it was inflated or reused.
        childRefs.add(new WeakReference<View>(itemView));
        return itemView;
    }

    /**
     * Runs when the header of a nested list is tapped; returning false leaves the nested list to
     * do its default expand or collapse as well.
     */
    private boolean onGroupClick(final ExpandableListView parent, final View v, int groupPosition, final long id) {
        // The tag holds "group,child" from getChildView, such as "2,0", which leads back to the
        // Section this nested list shows.
        String position = parent.getTag().toString();
        String[] arr = position.split(",");
        int groupIndex = Integer.parseInt(arr[0]);
        int childIndex = Integer.parseInt(arr[1]);
        Section section = getChild(groupIndex, childIndex).get(childIndex);
        childHolder.childList.expandGroup(0);
        // Sets the reload flag on UserMainActivity before any navigation, whichever branch
        // follows.
        UserMainActivity.needsReload = true;
        // A null or empty summary means the header only expands and nothing else happens.
        if (section.summary != null && section.summary.length() > 0) {
            // The summary is "code,type"; for instance "newpage0301,E" gives info[0] "newpage0301"
            // and info[1] "E". Unless the code matches the current screen, a second field must be
            // present or reading info[1] throws.
            String[] info = section.summary.split(",");
            // Tapping the entry for the screen already under the menu closes the menu with the
            // backward animation.
            if (info[0].equals(activity.screenName)) {
                activity.finish();
                activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
            } else {
                Intent intent = null;
                // Type N names an activity class: code "UserMainActivity" resolves to the package
                // name plus ".activity.UserMainActivity". CLEAR_TOP and SINGLE_TOP reuse an
                // instance already on the stack, and the menu is not finished here.
                if (info[1].equalsIgnoreCase("N")) {
                    try {
                        intent = new Intent(activity, Class.forName(activity.getPackageName() + ".activity." + info[0]));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.startActivity(intent);
                        return false;
                    } catch (ClassNotFoundException e) {
                        // When no such class exists, the error is logged and control falls through
                        // to the fallback openScreen after this if/else.
                        Logger.d(e.toString());
                    }
                } else {
                    String homePage = info[0];
                    // The type letter is compared case-insensitively: W is web, S is maintenance,
                    // E is extra, and any other letter reaches the fallback.
                    boolean isUseWeb = info[1].equalsIgnoreCase("w");
                    boolean isMaintenance = info[1].equalsIgnoreCase("s");
                    boolean isExtra = info[1].equalsIgnoreCase("e");
                    int request = 1;

                    // These defaults describe the maintenance alert; each branch that shows an
                    // alert sets all four values itself.
                    DialogActionListener listener = dismissListener;
                    String msg = "";
                    int layoutType = 0;
                    if (isUseWeb) {
                        String url = homePage;
                        Intent i;
                        // An http or https code is opened in an external viewer, and the menu
                        // finishes with the forward animation.
                        if (url.startsWith("http")) {
                            // For addresses containing "happycafe",
                            // LoginHelper.buildLoginPersistUrl rewrites the address before it is
                            // opened.
                            if (homePage.contains("happycafe")) {
                                i = new Intent(Intent.ACTION_VIEW, Uri.parse(LoginHelper.buildLoginPersistUrl(activity, homePage)));
                            } else {
                                i = new Intent(Intent.ACTION_VIEW, Uri.parse(homePage));
                            }

                            activity.startActivity(i);
                            activity.finish();
                            activity.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                            return false;
                        }
                        // Login-gated codes test whether the TOKEN_ID pref equals the empty
                        // string; request 33 with loginPromptListener makes the confirm button
                        // start login.
                        if (homePage.contains("mpmazz0101")) {
                            if ("".equals(LoginHelper.getPref(activity, "TOKEN_ID"))) {
                                msg = "나의 상담 내역은 로그인 후 가능합니다.\n로그인 하시겠습니까?";
                                request = 33;
                                listener = loginPromptListener;
                                layoutType = 2;
                                showAlert(request, listener, msg, layoutType, "취소");
                                return false;
                            }
                        }

                        if (homePage.contains("hihdzz0101")) {
                            if ("".equals(LoginHelper.getPref(activity, "TOKEN_ID"))) {
                                msg = "체중&영양다이어리는 로그인 후 가능합니다.\n로그인 하시겠습니까?";
                                request = 33;
                                listener = loginPromptListener;
                                layoutType = 2;
                                showAlert(request, listener, msg, layoutType, "취소");
                                return false;
                            } else {
                                i = new Intent(activity, WebActivity.class);
                                // When the WEIGHT common pref is "Y", WebActivity gets the fixed
                                // code mphdhc0201 instead of homePage.
                                if ("Y".equals(LoginHelper.getCommonPref(activity, "WEIGHT"))) {
                                    i.putExtra("HClass", "mphdhc0201");
                                } else {
                                    i.putExtra("HClass", homePage);
                                }
                                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                activity.startActivity(i);
                                activity.finish();
                                activity.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                                return false;
                            }
                        }

                        if (homePage.contains("ehgsee0101")) {
                            if ("".equals(LoginHelper.getPref(activity, "TOKEN_ID"))) {
                                msg = "검사결과 조회는 로그인 후 가능합니다.\n로그인 하시겠습니까?";
                                request = 33;
                                listener = loginPromptListener;
                                layoutType = 2;
                                showAlert(request, listener, msg, layoutType, "취소");
                                return false;
                            } else {
                                // The PID block check runs before the PASS state; when it blocks,
                                // isBlockedPage has already opened the block page.
                                if (isBlockedPage(homePage)) return false;
                                String result = LoginHelper.getPref(activity, "RESULT_CASE");
                                // With finishMenu false the menu stays in the back stack behind
                                // UserMainActivity on this path.
                                if (result.equals("Y")) { //이미 PASS 인증 받았으면 바로 진행
                                    openScreen("ehgsee0101", UserMainActivity.class, false);
                                    return false;
                                } else { //PASS 인증 처리 하고 진행
                                    // The page code is passed as the helper's tag, so
                                    // loginCallback can tell which page asked for authentication.
                                    PassAuthHelper helper = new PassAuthHelper(activity, "ehgsee0101", loginCallback);
                                    helper.notifyDefaultAuth();
                                    return false;
                                }
                            }
                        }

                        // Same login-gated WebActivity path as above, but HClass is always
                        // homePage and the page is not checked against the block list.
                        if (homePage.contains("nshahf0101")) { //건강 FAQ 로그인 연동
                            if ("".equals(LoginHelper.getPref(activity, "TOKEN_ID"))) {
                                msg = "건강 FAQ는 로그인 후 가능합니다.\n로그인 하시겠습니까?";
                                request = 33;
                                listener = loginPromptListener;
                                layoutType = 2;
                                showAlert(request, listener, msg, layoutType, "취소");
                                return false;
                            } else {
                                Intent ii = new Intent(activity, WebActivity.class);
                                ii.putExtra("HClass", homePage);
                                ii.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                activity.startActivity(ii);
                                activity.finish();
                                activity.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                                return false;
                            }
                        }

                        // Any other non-http W code opens in WebActivity with its code as HClass
                        // and finishes the menu.
                        openScreen(homePage, WebActivity.class, true);
                        return false;
                    } else if (isMaintenance) { // 점검 중 처리
                        // Single-button alert with layoutType 1 and no cancel text;
                        // dismissListener closes it and nothing else happens.
                        msg = "기능 개선을 위해 점검중입니다.\n서비스 이용에 불편을 드려 죄송합니다.";
                        request = 1;
                        listener = dismissListener;
                        layoutType = 1;
                        showAlert(request, listener, msg, layoutType, null);
                        return false;
                    } else if (isExtra) {
                        // The section title is placed into the login prompt, so the prompt names
                        // the page the user tapped.
                        String pageTitle = section.title;
                        // ehdrgr0101 opens in WebActivity before the login check, so it needs no
                        // token.
                        if (homePage.contains("ehdrgr0101")) {
                            openScreen(homePage, WebActivity.class, true);
                            return false;
                        }
                        // Unlike the W branch, TextUtils.isEmpty also treats a null token as
                        // logged out.
                        if (TextUtils.isEmpty(LoginHelper.getPref(activity, "TOKEN_ID"))) {
                            msg = pageTitle + "은(는) 로그인 후 가능합니다.\n로그인 하시겠습니까?";
                            request = 33;
                            listener = loginPromptListener;
                            layoutType = 2;
                            showAlert(request, listener, msg, layoutType, "취소");
                            return false;
                        }
                        // Matching uses contains, so any code that includes one of these four
                        // substrings takes the opencard path.
                        if (homePage.contains("newpage0102") || homePage.contains("newpage0109") || homePage.contains("newpage0103") || homePage.contains("newpage0104")) {

                            if (isBlockedPage(homePage)) return false;
                            // Today's date as six digits (two each for year, month and day) is
                            // compared with OPENCARD_TODAY_DATE; if they differ
                            // OpencardPopupActivity opens first, and on a match UserMainActivity
                            // opens directly.
                            SimpleDateFormat sdfNow = new SimpleDateFormat("yyMMdd");
                            long time = System.currentTimeMillis();
                            String strDate = sdfNow.format(new Date(time));
                            String pref = LoginHelper.getCommonPref(activity, "OPENCARD_TODAY_DATE");
                            if (!strDate.equals(pref)) {
                                openScreen(homePage, OpencardPopupActivity.class, true);
                            } else {
                                openScreen(homePage, UserMainActivity.class, true);
                            }
                            return false;

                        } else if (homePage.contains("newpage0301")) {
                            // From here each code follows the same pattern: RESULT_CASE "Y" opens
                            // UserMainActivity at once, and any other value starts PassAuthHelper
                            // with the code as tag.
                            if (isBlockedPage(homePage)) return false;
                            String newpage = "newpage0301";
                            String result = LoginHelper.getPref(activity, "RESULT_CASE");
                            if (result.equals("Y")) { //이미 PASS 인증 받았으면 바로 진행
                                openScreen(newpage, UserMainActivity.class, true);
                                return false;
                            } else { //PASS 인증 처리 하고 진행
                                PassAuthHelper helper = new PassAuthHelper(activity, "newpage0301", loginCallback);
                                helper.notifyDefaultAuth();
                                return false;
                            }
                        } else if (homePage.contains("newpage0106")) {
                            if (isBlockedPage(homePage)) return false;
                            String newpage = "newpage0106";
                            String result = LoginHelper.getPref(activity, "RESULT_CASE");
                            if (result.equals("Y")) { //이미 PASS 인증 받았으면 바로 진행
                                openScreen(newpage, UserMainActivity.class, true);
                                return false;
                            } else { //PASS 인증 처리 하고 진행
                                PassAuthHelper helper = new PassAuthHelper(activity, "newpage0106", loginCallback);
                                helper.notifyDefaultAuth();
                                return false;
                            }
                        } else if (homePage.contains("newpage0111")) {
                            if (isBlockedPage(homePage)) return false;
                            String result = LoginHelper.getPref(activity, "RESULT_CASE");
                            if (result.equals("Y")) { //이미 PASS 인증 받았으면 바로 진행
                                // newpage0111 keeps the menu open (finishMenu false), unlike the
                                // other E codes here.
                                openScreen("newpage0111", UserMainActivity.class, false);
                                return false;
                            } else { //PASS 인증 처리 하고 진행
                                PassAuthHelper helper = new PassAuthHelper(activity, "newpage0111", loginCallback);
                                helper.notifyDefaultAuth();
                                return false;
                            }
                        } else if (homePage.contains("ehgsee0101")) {//검사 결과 조회
                            if (isBlockedPage(homePage)) return false;
                            String result = LoginHelper.getPref(activity, "RESULT_CASE");
                            if (result.equals("Y")) { //이미 PASS 인증 받았으면 바로 진행
                                openScreen("ehgsee0101", UserMainActivity.class, true);
                                return false;
                            } else { //PASS 인증 처리 하고 진행
                                PassAuthHelper helper = new PassAuthHelper(activity, "ehgsee0101", loginCallback);
                                helper.notifyDefaultAuth();
                                return false;
                            }
                        } else if (homePage.contains("ehgsre0101")) {
                            // For this code and the three after it, the block check sits inside
                            // the not-yet-authenticated branch, so a user with RESULT_CASE "Y"
                            // opens the page without it.
                            String result = LoginHelper.getPref(activity, "RESULT_CASE");
                            if (result.equals("Y")) { //이미 PASS 인증 받았으면 바로 진행
                                openScreen("ehgsre0101", UserMainActivity.class, true);
                                return false;
                            } else {
                                if (isBlockedPage(homePage)) return false;
                                PassAuthHelper helper = new PassAuthHelper(activity, "ehgsre0101", loginCallback);
                                helper.notifyDefaultAuth();
                                return false;
                            }
                        } else if (homePage.contains("ehgsds0101")) {
                            String result = LoginHelper.getPref(activity, "RESULT_CASE");
                            if (result.equals("Y")) { //이미 PASS 인증 받았으면 바로 진행
                                openScreen("ehgsds0101", UserMainActivity.class, true);
                                return false;
                            } else {
                                if (isBlockedPage(homePage)) return false;
                                PassAuthHelper helper = new PassAuthHelper(activity, "ehgsds0101", loginCallback);
                                helper.notifyDefaultAuth();
                                return false;
                            }
                        } else if (homePage.contains("ehgses0101")) {
                            String result = LoginHelper.getPref(activity, "RESULT_CASE");
                            if (result.equals("Y")) { //이미 PASS 인증 받았으면 바로 진행
                                openScreen("ehgses0101", UserMainActivity.class, true);
                                return false;
                            } else {
                                if (isBlockedPage(homePage)) return false;
                                PassAuthHelper helper = new PassAuthHelper(activity, "ehgses0101", loginCallback);
                                helper.notifyDefaultAuth();
                                return false;
                            }
                        } else if (homePage.contains("ehgsss0101")) {
                            String result = LoginHelper.getPref(activity, "RESULT_CASE");
                            if (!result.equals("Y")) { //PASS 인증 처리 하고 진행
                                if (isBlockedPage(homePage)) return false;
                                PassAuthHelper helper = new PassAuthHelper(activity, "ehgsss0101", loginCallback);
                                helper.notifyDefaultAuth();
                                return false;
                            } else { //이미 PASS 인증 받았으면 바로 진행
                                openScreen("ehgsss0101", UserMainActivity.class, true);
                                return false;
                            }
                        } else if (homePage.contains("ehdszz0101")) {
                            String result = LoginHelper.getPref(activity, "RESULT_CASE");
                            if (!result.equals("Y")) { //PASS 인증 처리 하고 진행
                                if (isBlockedPage(homePage)) return false;
                                PassAuthHelper helper = new PassAuthHelper(activity, "ehdszz0101", loginCallback);
                                helper.notifyDefaultAuth();
                                return false;
                            } else { //이미 PASS 인증 받았으면 바로 진행
                                openScreen("ehdszz0101", UserMainActivity.class, true);
                                return false;
                            }
                        } else if (homePage.contains("newpage2000")) {
                            if (isBlockedPage(homePage)) return false;
                            // newpage2000 hands off to LoginHelper.openSocialCard after the block
                            // check and does not finish the menu here.
                            LoginHelper.openSocialCard(activity);
                            return false;
                        } else {
                            // An unmatched E code that is not blocked continues to the fallback
                            // openScreen below.
                            if (isBlockedPage(homePage)) return false;
                        }
                    }
                }
                // Reached for N codes naming no screen, unrecognised type letters and unmatched E
                // codes. Opens UserMainActivity with info[0] as HClass and closes the menu.
                openScreen(info[0], UserMainActivity.class, true);
            }
        }
        // The click is never consumed, so the nested list still expands or collapses its header.
        return false;
    }

    /**
     * Runs when a page inside a nested list is tapped; the page's body string carries the same
     * "code,type" format as Section.summary.
     */
    private boolean onChildClick(final ExpandableListView parent, final View v, int groupPosition, final int childPosition, long id) {
        String position = parent.getTag().toString();
        String[] arr = position.split(",");
        int groupIndex = Integer.parseInt(arr[0]);
        int childIndex = Integer.parseInt(arr[1]);
        Section section = getChild(groupIndex, childIndex).get(childIndex);
        // childPosition indexes the Section's pages list; for example body "ehgsre0101,E" gives
        // code ehgsre0101 and type E.
        String[] info = section.pages.get(childPosition).body.split(",");
        if (info[0].equals(activity.screenName)) {
            activity.finish();
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        } else {
            Intent intent = null;
            if (info[1].equalsIgnoreCase("N")) {
                try {
                    // As in onGroupClick, type N resolves a class in the package's activity
                    // subpackage; a missing class is logged and reaches the fallback below.
                    intent = new Intent(activity, Class.forName(activity.getPackageName() + ".activity." + info[0]));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                    return false;
                } catch (ClassNotFoundException e) {
                    Logger.d(e.toString());
                }
            } else {
                boolean isMaintenance = info[1].equalsIgnoreCase("s");

                if (info[1].equalsIgnoreCase("w")) {
                    // http codes go to an external viewer, with the happycafe rewrite as in
                    // onGroupClick.
                    if (info[0].startsWith("http")) {
                        Intent i;
                        if (info[0].contains("happycafe")) {
                            i = new Intent(Intent.ACTION_VIEW, Uri.parse(LoginHelper.buildLoginPersistUrl(activity, info[0])));
                        } else {
                            i = new Intent(Intent.ACTION_VIEW, Uri.parse(info[0]));
                        }
                        activity.startActivity(i);
                        activity.finish();
                        activity.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                        return false;
                    } else if (info[0].contains("ehgsee0101")) {
                        String usrId = LoginHelper.getPref(activity, "USER_ID");
                        String url;
                        Intent i;
                        // API 21 and above uses the first path and older versions the second, both
                        // with the USER_ID pref appended as user_id.
                        if (Build.VERSION.SDK_INT >= 21) {
                            url = "https://www.medcenter.example/m/mypage/selfChkPopup.do?user_id=" + usrId + "&TYPE=5";
                            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        } else {
                            url = "https://www.medcenter.example/m/mypage/mchkfindPlus.do?user_id=" + usrId + "&TYPE=5";
                            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        }
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        activity.startActivity(i);
                        activity.finish();
                        activity.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                        return false;
                    }
                    // Every other non-http W page opens in WebActivity, finishing the menu.
                    Intent ii = new Intent(activity, WebActivity.class);
                    ii.putExtra("HClass", info[0]);
                    ii.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(ii);
                    activity.finish();
                    activity.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                    return false;
                } else if (isMaintenance) { // 점검 중 처리
                    String msg = "기능 개선을 위해 점검중입니다.\n서비스 이용에 불편을 드려 죄송합니다.";
                    int request = 1;
                    DialogActionListener listener = dismissListener;
                    int layoutType = 1;
                    showAlert(request, listener, msg, layoutType, null);
                    Logger.t("").d("alert!!!!");
                    return false;
                } else {
                    // Pages of any other type, E included, are gated only for these two codes, and
                    // this handler performs no PID block check.
                    String homePage = info[0];
                    if (homePage.contains("ehgsee0101")) { // 검사결과 조회
                        if ("".equals(LoginHelper.getPref(activity, "TOKEN_ID"))) {
                            String msg = "검사결과 조회는 로그인 후 가능합니다.\n로그인 하시겠습니까?";
                            DialogActionListener listener = loginPromptListener;
                            showAlert(33, listener, msg, 2, "취소");
                            return false;
                        } else {
                            String result = LoginHelper.getPref(activity, "RESULT_CASE");
                            if (result.equals("Y")) { //이미 PASS 인증 받았으면 바로 진행
                                openScreen("ehgsee0101", UserMainActivity.class, true);
                                return false;
                            } else { //PASS 인증 처리 하고 진행
                                PassAuthHelper helper = new PassAuthHelper(activity, "ehgsee0101", loginCallback);
                                helper.notifyDefaultAuth();
                                return false;
                            }
                        }
                    } else if (homePage.contains("ehgsre0101")) {
                        if ("".equals(LoginHelper.getPref(activity, "TOKEN_ID"))) {
                            String msg = "과거진료내역 조회는 로그인 후 가능합니다.\n로그인 하시겠습니까?";
                            DialogActionListener listener = loginPromptListener;
                            showAlert(33, listener, msg, 2, "취소");
                            return false;
                        } else {
                            String result = LoginHelper.getPref(activity, "RESULT_CASE");
                            if (result.equals("Y")) { //이미 PASS 인증 받았으면 바로 진행
                                openScreen("ehgsre0101", UserMainActivity.class, true);
                                return false;
                            } else { //PASS 인증 처리 하고 진행
                                PassAuthHelper helper = new PassAuthHelper(activity, "ehgsre0101", loginCallback);
                                helper.notifyDefaultAuth();
                                return false;
                            }
                        }

                    }
                }
                // Reached by unmatched codes of other types and by N codes whose class is missing;
                // it opens UserMainActivity with the code and finishes the menu.
                openScreen(info[0], UserMainActivity.class, true);
            }
        }
        return false;
    }

    /**
     * HClass carries the page code. REORDER_TO_FRONT brings an existing instance forward rather
     * than stacking a new one. With finishMenu false the menu stays in the back stack; with true
     * it finishes and plays the forward animation.
     */
    private void openScreen(String pageCode, Class<?> screen, boolean finishMenu) {
        Intent intent = new Intent(activity, screen);
        intent.putExtra("HClass", pageCode);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        if (finishMenu) {
            activity.finish();
            // overridePendingTransition applies to the transition just requested, so it has to
            // follow startActivity and finish directly.
            activity.overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }

    /**
     * Returns true only when the user has no PID, the page is listed in R.array.allMenuItem and
     * that entry's sixth cell is "Y"; in that case it has already opened newpage0999.
     */
    private boolean isBlockedPage(String homePage) {
        String pid = LoginHelper.getPref(activity, "PID");
        // Users with a non-empty PID are never blocked, and the menu array is not read for them.
        if (pid == null || pid.equals("")) {
            String[] allMenu = activity.getResources().getStringArray(R.array.allMenuItem);
            String[] page = null;
            for (String menuItem: allMenu) {
                // Entries are comma-separated: cell 2 is the page code and cell 5 the block flag,
                // so "a,b,newpage0102,c,d,Y" blocks newpage0102. Every entry needs at least three
                // cells, and a matched one needs six.
                String[] cells = menuItem.split(",");
                String pageName = cells[2];
                // This is an exact match, while callers choose branches with contains, so homePage
                // must equal the array cell itself.
                if (pageName.equals(homePage)) {
                    page = cells;
                    break;
                }
            }
            boolean blocked = false;
            if (page != null) {
                // The flag is compared after uppercasing, so "y" also blocks.
                blocked = page[5] != null && page[5].toUpperCase().equals("Y");
                if (blocked) {
                    openScreen("newpage0999", UserMainActivity.class, true);
                }
            }
            return blocked;
        }

        return false;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseExpandableListAdapter#getChildrenCount(int)
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts the Guide's sections, matching the list that getChild returns.
        return menuGroups.get(groupPosition).sections.size();
    }

    /* (non-Javadoc)
     * @see android.widget.BaseExpandableListAdapter#getGroupCount()
     */
    @Override
    public int getGroupCount() {
        return menuGroups.size();
    }

    /* (non-Javadoc)
     * @see android.widget.BaseExpandableListAdapter#getGroupId(int)
     */
    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions as well, which hasStableIds reports as stable.
        return groupPosition;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View itemView;
        if (convertView == null) {
            // Group rows inflate the same layout as child rows but show only the title row.
            groupHolder = new ViewHolder();
            itemView = inflater.inflate(R.layout.all_menu_item, parent, false);
            LoginHelper helper = new LoginHelper();
            helper.loadFonts(activity);
            helper.applyTypeface((ViewGroup) itemView);

            groupHolder.titleText = (TextView) itemView.findViewById(R.id.itemText);
            groupHolder.menuLinear = (LinearLayout) itemView.findViewById(R.id.menuLinear);
            groupHolder.iconImage = (ImageView) itemView.findViewById(R.id.iconImg);
            // The icon and the nested list are hidden on group rows; child rows hide menuLinear
            // and show the nested list instead.
            groupHolder.iconImage.setVisibility(View.GONE);
            groupHolder.indicatorImage = (ImageView) itemView.findViewById(R.id.indicatorImg);
            groupHolder.childList = (ExpandableListView) itemView.findViewById(R.id.itemExpand);
            groupHolder.childList.setVisibility(View.GONE);

            itemView.setTag(groupHolder);
        } else {
            // Reassigning groupHolder here also changes the unit height that child rows and
            // nested-list handlers read next.
            groupHolder = (ViewHolder) convertView.getTag();
            itemView = convertView;
        }
        try {
            groupHolder.titleText.setText(getGroup(groupPosition));
        } catch (OutOfMemoryError e) {
            recycleGroupViews();
            System.gc();
            return getGroupView(groupPosition, isExpanded, convertView, parent);
        }
        // The view is recorded on every call, whether it was inflated or reused.
        groupRefs.add(new WeakReference<View>(itemView));
        return itemView;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseExpandableListAdapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {
        // Ids are positions (getGroupId, getChildId), so they stay fixed only while the list of
        // guides is unchanged.
        return true;
    }

    /* (non-Javadoc)
     * @see android.widget.BaseExpandableListAdapter#isChildSelectable(int, int)
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Lets taps reach child rows, whose nested lists handle their own clicks.
        return true;
    }

    /**
     * Releases every tracked group and child view through ListUtil; this method does not remove
     * the entries from either list.
     */
    public void recycleAll() {
        ListUtil.releaseViews(groupRefs);
        ListUtil.releaseViews(childRefs);
    }

    /*제거된 childView 재활용을 위한 처리*/
    public void recycleChildViews() {
        // Releases the oldest half: with 7 entries num is 3, so entries 0 to 2 are released and
        // then index 0 is removed three times. With a single entry num is 0 and nothing happens.
        int num = childRefs.size() / 2;
        // The subList is a view of childRefs, so it must be fully used before the removals below
        // change the backing list.
        ListUtil.releaseViews(childRefs.subList(0, num));
        for (int i = 0; i < num; i++) {
            childRefs.remove(0);
        }
    }

    /*제거된 groupView 재활용을 위한 처리*/
    public void recycleGroupViews() {
        // Same halving as recycleChildViews, applied to the group views.
        int num = groupRefs.size() / 2;
        ListUtil.releaseViews(groupRefs.subList(0, num));
        for (int i = 0; i < num; i++) {
            groupRefs.remove(0);
        }
    }

    /**
     * Group rows fill titleText; child rows leave it null and use childList instead.
     */
    class ViewHolder {
        TextView titleText;
        LinearLayout menuLinear;
        ImageView iconImage;
        ImageView indicatorImage;
        ExpandableListView childList;
    }

    /**
     * Resizes the nested list so that the expanded header and all its pages fit, then keeps at
     * most one header open.
     */
    class GroupExpandHandler implements ExpandableListView.OnGroupExpandListener {
        ExpandableListView listView;
        /**
         * groupIndex and childIndex are overwritten on every expand from the list's tag.
         */
        int groupIndex;
        int childIndex;

        public GroupExpandHandler(ExpandableListView listView) {
            this.listView = listView;
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListView.OnGroupExpandListener#onGroupExpand(int)
         */
        @Override
        public void onGroupExpand(int idx) {
            // The unit height comes from the most recently bound group row, not from this list's
            // own row.
            LinearLayout linear = groupHolder.menuLinear;
            int defaultHeight = linear.getHeight();
            String position = listView.getTag().toString();
            String[] arr = position.split(",");
            groupIndex = Integer.parseInt(arr[0]);
            childIndex = Integer.parseInt(arr[1]);
            Section section = getChild(groupIndex, childIndex).get(childIndex);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) listView.getLayoutParams();
            // With a unit height of 120 and 4 pages the list becomes 600 high, one unit per page
            // plus the header; null pages leave it at 120.
            param.height = defaultHeight * (section.pages != null ? section.pages.size() + 1 : 1);
            listView.setLayoutParams(param);
            // Collapses every other header in this nested list; each collapse triggers
            // GroupCollapseHandler and resets the height to one unit.
            for (int other = 0; other < listView.getExpandableListAdapter().getGroupCount(); other++) {
                if (other != idx) {
                    listView.collapseGroup(other);
                }
            }
        }
    }

    /**
     * Shrinks the nested list back to one unit height, so that getChildView's above-unit-plus-5
     * test later reads it as collapsed.
     */
    class GroupCollapseHandler implements ExpandableListView.OnGroupCollapseListener {
        ExpandableListView listView;

        public GroupCollapseHandler(ExpandableListView listView) {
            this.listView = listView;
        }

        /* (non-Javadoc)
         * @see android.widget.ExpandableListView.OnGroupCollapseListener#onGroupCollapse(int)
         */
        @Override
        public void onGroupCollapse(int idx) {
            LinearLayout linear = groupHolder.menuLinear;
            int defaultHeight = linear.getHeight();
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) listView.getLayoutParams();
            // For example, a unit height of 120 sets the list to 120 whatever its expanded height
            // was.
            param.height = defaultHeight;
            listView.setLayoutParams(param);
        }
    }

    /**
     * Closes the dialog for every button and request code.
     */
    DialogActionListener dismissListener = new DialogActionListener() {

        @Override
        public void onExtraAction(Dialog dialog, int requestCode) {
            dialog.dismiss();
        }

        @Override
        public void onConfirm(Dialog dialog, int requestCode) {
            dialog.dismiss();
        }

        @Override
        public void onCancel(Dialog dialog, int requestCode) {
            dialog.dismiss();
        }
    };

    //로그인 요청 Alert
    DialogActionListener loginPromptListener = new DialogActionListener() {

        @Override
        public void onExtraAction(Dialog dialog, int requestCode) {
            dialog.dismiss();
        }

        @Override
        public void onConfirm(Dialog dialog, int requestCode) {
            dialog.dismiss();
            // Login starts only for request 33, with no earlier login's target pending. Any other
            // code just dismisses.
            if (requestCode == 33) {
                MenuActivity.pendingAction = -1;
                LoginHelper.startLogin(activity);
            }
        }

        @Override
        public void onCancel(Dialog dialog, int requestCode) {
            dialog.dismiss();
        }
    };

    /**
     * The confirm label is fixed and the cancel label comes from the caller; login prompts pass a
     * cancel label with layoutType 2, and the other alerts pass null with layoutType 1.
     */
    private void showAlert(int requestCode, DialogActionListener listener, String msg, int layoutType, String cancel) {
        CustomDialog alertDialog = new CustomDialog(activity, requestCode, listener);
        alertDialog.setMessage(msg);
        alertDialog.setLayoutType(layoutType);
        alertDialog.setButtonTexts("확인", cancel, null);
        alertDialog.show();
    }

    /**
     * Receives the outcomes of PassAuthHelper.notifyDefaultAuth, started from both click handlers
     * with the page code as tag.
     */
    AuthCallback loginCallback = new AuthCallback() {

		@Override
		public void onPassUnavailable(String message, String tag) {
			// The message is logged before the fallback screen opens.
			Logger.d(message);

            String userId = LoginHelper.getPref(activity, "USER_ID");
            // Without PASS, opens WebAUTHActivity with a URL chosen by API level and passes
            // the tag (the page code) as SERVICE_EVENT_ID. The menu then finishes with no
            // transition animation.
            Intent in = new Intent(activity, WebAUTHActivity.class);
            final String url;

            if (Build.VERSION.SDK_INT >= 21) {
                url = "https://www.medcenter.example/m/mypage/selfChkPopup.do?user_id=" + userId + "&TYPE=5";
            } else {
                url = "https://www.medcenter.example/m/mypage/mchkfindPlus.do?user_id=" + userId + "&TYPE=5";
            }

            // Here HClass carries a full URL rather than a page code.
            in.putExtra("HClass", url);
			
			in.putExtra("SERVICE_EVENT_ID", tag);

			activity.startActivity(in);
			activity.finish();
		}

		@Override
		public void onCiMatched(String tag) {
			Logger.d(tag);
			// The menu starts only notifyDefaultAuth, which does not end here. Shows a
			// single-button alert that only dismisses.
			showAlert(1, dismissListener, "본인 인증에 실패했습니다.\n다시 시도해 주세요.", 1, null);
		}

		// Ignored here; the menu takes no action for this result.
		@Override
		public void onAuthResult(boolean joined, boolean hasPrefill, String prefillInfo, String ci, String requestJson, boolean inActive) {
		}

		@Override
		public void onMessage(String msg) {
			// Messages are only logged and are not shown to the user.
			Logger.d(msg);
		}

		// Ignored here; this callback does nothing in the menu.
		@Override
		public void onDataReceived(String tag, String ci) {
		}
	};
}
