/*
 * Resolves a layout resource id, plus the tag on an inflated root view, to the binding class that
 * wraps that view. layoutIds turns each of eight layout resource ids into a local case number from
 * 1 to 8, and getDataBinder switches on that number. The root tag must then match
 * "layout/<name>_0" before the binding is built. getLayoutId goes the other way, from tag to
 * resource id, through InnerLayoutIdLookup, and convertBrIdToString turns variable ids into names
 * through InnerBrLookup. All three tables are filled once when their class loads and are only read
 * afterwards.
 */
package com.jalnefen.mobile.pguidea;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.jalnefen.mobile.pguidea.binding.LoginBindingImpl;
import com.jalnefen.mobile.pguidea.binding.LoginTabsBindingImpl;
import com.jalnefen.mobile.pguidea.binding.OpencardPopupBindingImpl;
import com.jalnefen.mobile.pguidea.binding.AgreementBindingImpl;
import com.jalnefen.mobile.pguidea.binding.EmptyBindingImpl;
import com.jalnefen.mobile.pguidea.binding.FingerprintBinding;
import com.jalnefen.mobile.pguidea.binding.SecurityTermsBindingImpl;
import com.jalnefen.mobile.pguidea.binding.TermsDetailBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * SparseIntArray.get returns 0 for an absent key, so the local numbers start at 1 and 0 means
   * the layout is not one of these eight.
   */
  private static final SparseIntArray layoutIds;

  static {
    layoutIds = new SparseIntArray(8);
    layoutIds.put(R.layout.footer, 1);
    layoutIds.put(R.layout.mbi_login, 2);
    layoutIds.put(R.layout.new_mbi_login, 3);
    layoutIds.put(R.layout.opencard_popup_activity, 4);
    layoutIds.put(R.layout.permission_dialog, 5);
    layoutIds.put(R.layout.progress_dialog, 6);
    layoutIds.put(R.layout.spass_dialog, 7);
    layoutIds.put(R.layout.terms_detail_activity, 8);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The only dependency is the data binding library's base-adapters mapper, which is why the
    // list is sized for one.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // For example, R.layout.mbi_login gives 2 and builds LoginBindingImpl. An id missing from the
    // table gives 0, skips the switch and returns null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      Object tag = view.getTag();
      // Without a tag there is nothing to check the view against, so a missing tag throws instead
      // of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Binding class names do not follow the layout names (footer builds
      // SecurityTermsBindingImpl), so each case number, tag and class here must stay paired with
      // the entries in layoutIds and InnerLayoutIdLookup.
      switch(localizedLayoutId) {
        case  1: {
          if("layout/footer_0".equals(tag)) {
            return new SecurityTermsBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for footer is invalid. Received: " + tag);
        }
        case  2: {
          if("layout/mbi_login_0".equals(tag)) {
            return new LoginBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for mbi_login is invalid. Received: " + tag);
        }
        case  3: {
          if("layout/new_mbi_login_0".equals(tag)) {
            return new LoginTabsBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for new_mbi_login is invalid. Received: " + tag);
        }
        case  4: {
          if("layout/opencard_popup_activity_0".equals(tag)) {
            return new OpencardPopupBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for opencard_popup_activity is invalid. Received: " + tag);
        }
        case  5: {
          if("layout/permission_dialog_0".equals(tag)) {
            return new AgreementBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for permission_dialog is invalid. Received: " + tag);
        }
        case  6: {
          if("layout/progress_dialog_0".equals(tag)) {
            return new EmptyBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for progress_dialog is invalid. Received: " + tag);
        }
        case  7: {
          if("layout/spass_dialog_0".equals(tag)) {
            return new FingerprintBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for spass_dialog is invalid. Received: " + tag);
        }
        case  8: {
          if("layout/terms_detail_activity_0".equals(tag)) {
            return new TermsDetailBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for terms_detail_activity is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // Multi-root variant: a null or empty array returns null before any table lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first root's tag is checked. When a tag is present, every layout here still falls
      // through to null, because no case builds a binding from a view array.
      Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Maps a root tag such as "layout/footer_0" back to its layout; 0 for an unknown tag.
    if (tag == null) {
      return 0;
    }
    // Only the exact "_0" tags are keys, so a tag such as "layout/footer_1" maps to 0, the same as
    // an unknown tag.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id outside 0 to 3.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  private static class InnerBrLookup {
    // The variable ids the bindings pass to notifyPropertyChanged and setVariable.
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      // Id 0 is the data binding "_all" entry, which stands for a change to every property at
      // once.
      sKeys.put(0, "_all");
      sKeys.put(1, "activity");
      sKeys.put(2, "count");
      sKeys.put(3, "message");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Keys must equal, character for character, the tags that getDataBinder compares against.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);

    static {
      sKeys.put("layout/footer_0", R.layout.footer);
      sKeys.put("layout/mbi_login_0", R.layout.mbi_login);
      sKeys.put("layout/new_mbi_login_0", R.layout.new_mbi_login);
      sKeys.put("layout/opencard_popup_activity_0", R.layout.opencard_popup_activity);
      sKeys.put("layout/permission_dialog_0", R.layout.permission_dialog);
      sKeys.put("layout/progress_dialog_0", R.layout.progress_dialog);
      sKeys.put("layout/spass_dialog_0", R.layout.spass_dialog);
      sKeys.put("layout/terms_detail_activity_0", R.layout.terms_detail_activity);
    }
  }
}
