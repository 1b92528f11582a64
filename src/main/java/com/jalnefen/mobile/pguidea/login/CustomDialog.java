/*
 * Builds and shows one dialog at a time from a single inflated layout, turning its footers,
 * message area or progress area on or off according to the instance's settings. Callers set texts,
 * layout type and message, then call show or showDialog. showDialog first closes whatever dialog
 * the static currentDialog holds, builds the view with buildView, and stores the new dialog there.
 * Button clicks go to the shared clickListener, which passes currentDialog and the id given at
 * construction to the DialogActionListener, then re-enables the pressed button a second later.
 * Because currentDialog is static, only the most recently shown dialog from any instance is
 * tracked.
 */
package com.jalnefen.mobile.pguidea.login;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnefen.mobile.mbi.login.mbiclientlibrary.DialogActionListener;
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.TypefaceUtil;
import com.jalnefen.mobile.mbi.util.ViewEnabler;
import com.jalnefen.mobile.pguidea.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class CustomDialog {

    /**
     * Shared by all instances, so showing a new dialog or calling dismissCurrent closes whichever
     * dialog was shown last, whatever instance created it.
     */
    private static Dialog currentDialog;
    private Context context;
    private View customView;
    /**
     * A width or height of 0 means "not set", and showDialog turns it into MATCH_PARENT. Both are
     * used only when a customView is present.
     */
    private int width = 0;
    private int height = 0;
    /**
     * 0 selects R.style.CustomDialogAnimation in showDialog and -1 leaves the window animation
     * untouched. Like the size fields, it is applied only with a customView.
     */
    private int windowAnimation = 0;
    /**
     * Assigned anew on every buildView, so clickListener always refers to the buttons of the most
     * recently built layout.
     */
    Button cancelButton, okButton, dialogButton1, dialogButton2, dialogButton3, confirmButton;
    private String title;
    private String message;
    /**
     * Default texts for the primary and secondary button groups. A null here makes buildView keep
     * the text from the layout.
     */
    private String primaryButtonText = "확인";
    private String secondaryButtonText = "취소";
    /**
     * Null by default, so dialogbtn3 keeps its layout text unless setButtonTexts supplies one.
     */
    private String thirdButtonText;
    private boolean cancelable = true;
    /**
     * 1 shows footerLayout, 2 shows footerLayout1, and any other value shows footerLayout3. The
     * constructor starts it at 1.
     */
    private int layoutType;
    private boolean showProgress;
    private int callbackId;
    private DialogActionListener callback;
    /**
     * Static resource ids shared by every instance. -1 means the buttons or progress bar keep the
     * look defined in the layout.
     */
    private static int primaryBackground = -1;
    private static int secondaryBackground = -1;
    private static int tertiaryBackground = -1;
    private static int progressDrawable = -1;

    /**
     * dialogId comes back unchanged as the second argument of every callback, so one listener can
     * tell several dialogs apart.
     */
    public CustomDialog(Context context, int dialogId, DialogActionListener callback) {
        this.context = context;
        this.showProgress = false;
        this.callbackId = dialogId;
        this.callback = callback;
        this.layoutType = 1;
    }

    /**
     * Dismisses the tracked dialog only when it is showing and its Activity is neither finishing
     * nor, from API 18, destroyed. In every case the static reference is cleared afterwards.
     */
    public static void dismissCurrent() {
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                // A Dialog built with a theme wraps its context, so one level is unwrapped to
                // reach the context passed to the Dialog constructor.
                ContextWrapper contextWrapper = (ContextWrapper) currentDialog.getContext();
                Context actualContext = contextWrapper.getBaseContext();
                if (actualContext instanceof Activity) {
                    Activity activity = (Activity) actualContext;
                    boolean shouldDismiss = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? !activity.isFinishing() : !activity.isFinishing() && !activity.isDestroyed();
                    if (shouldDismiss) {
                        currentDialog.dismiss();
                    }
                } else {
                    // The base context is not an Activity, so dismiss the dialog directly.
                    currentDialog.dismiss();
                }
            }
            // Cleared even when dismiss was skipped, so the next show never keeps a dialog whose
            // Activity is gone.
            currentDialog = null;
        }
    }

    /**
     * Inflates a fresh layout and configures it entirely from the current fields. The cast
     * requires context to be an Activity.
     */
    private View buildView() {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.custom_dialog_layout, null);
        TypefaceUtil.applyTypeface((ViewGroup) dialogLayout);
        LinearLayout footerLayout = (LinearLayout) dialogLayout.findViewById(R.id.footerLayout);
        LinearLayout footerLayout1 = (LinearLayout) dialogLayout.findViewById(R.id.footerLayout1);
        LinearLayout footerLayout3 = (LinearLayout) dialogLayout.findViewById(R.id.footerLayout3);
        TextView titleText = (TextView) dialogLayout.findViewById(R.id.title);
        okButton = (Button) dialogLayout.findViewById(R.id.okBut);
        confirmButton = (Button) dialogLayout.findViewById(R.id.confirmBut);
        cancelButton = (Button) dialogLayout.findViewById(R.id.cancleBut);
        dialogButton1 = (Button) dialogLayout.findViewById(R.id.dialogbtn1);
        dialogButton2 = (Button) dialogLayout.findViewById(R.id.dialogbtn2);
        dialogButton3 = (Button) dialogLayout.findViewById(R.id.dialogbtn3);
        // Backgrounds follow the same grouping that clickListener uses: ok, confirm and dialogbtn1
        // confirm; cancel and dialogbtn2 cancel; dialogbtn3 is the extra action.
        if (primaryBackground != -1) {
            okButton.setBackgroundResource(primaryBackground);
            confirmButton.setBackgroundResource(primaryBackground);
            dialogButton1.setBackgroundResource(primaryBackground);
        }
        if (secondaryBackground != -1) {
            cancelButton.setBackgroundResource(secondaryBackground);
            dialogButton2.setBackgroundResource(secondaryBackground);
        }
        if (tertiaryBackground != -1) {
            dialogButton3.setBackgroundResource(tertiaryBackground);
        }
        if (primaryButtonText != null) {
            okButton.setText(primaryButtonText);
            confirmButton.setText(primaryButtonText);
            dialogButton1.setText(primaryButtonText);
        }
        if (secondaryButtonText != null) {
            cancelButton.setText(secondaryButtonText);
            dialogButton2.setText(secondaryButtonText);
        }
        if (thirdButtonText != null) {
            dialogButton3.setText(thirdButtonText);
        }
        // All six buttons share one listener, which dispatches on the view id.
        okButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        dialogButton1.setOnClickListener(clickListener);
        dialogButton2.setOnClickListener(clickListener);
        dialogButton3.setOnClickListener(clickListener);
        // A null title removes the title view from the layout entirely, so no empty space is left.
        if (title == null) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
        }
        // For example, layoutType 2 leaves only footerLayout1 visible, and layoutType 3 (or any
        // value other than 1 or 2) leaves only footerLayout3.
        if (layoutType == 1) {
            footerLayout.setVisibility(View.VISIBLE);
            footerLayout1.setVisibility(View.GONE);
            footerLayout3.setVisibility(View.GONE);
        } else {
            footerLayout.setVisibility(View.GONE);
            if (layoutType != 2) {
                footerLayout1.setVisibility(View.GONE);
                footerLayout3.setVisibility(View.VISIBLE);
            } else {
                footerLayout1.setVisibility(View.VISIBLE);
                footerLayout3.setVisibility(View.GONE);
            }
        }
        // A custom view replaces the whole message area and hides every footer and the progress
        // area. None of the six buttons is visible then, whatever layoutType says.
        if (customView != null) {
            TypefaceUtil.applyTypeface((ViewGroup) customView);
            LinearLayout progressLinear = (LinearLayout) dialogLayout.findViewById(R.id.progressLinear);
            progressLinear.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
            footerLayout1.setVisibility(View.GONE);
            footerLayout3.setVisibility(View.GONE);
            LinearLayout dialogLayoutLinear = (LinearLayout) dialogLayout.findViewById(R.id.messageLinear);
            dialogLayoutLinear.removeAllViews();
            dialogLayoutLinear.addView(customView);
        } else {
            TextView processText = (TextView) dialogLayout.findViewById(R.id.messageText);
            processText.setText(message);
            LinearLayout progressLinear = (LinearLayout) dialogLayout.findViewById(R.id.progressLinear);
            progressLinear.setVisibility(View.GONE);
            // Progress mode hides the message text and all footers and clears the dialogBg
            // background, so only the spinner appears. The spinner drawable is replaced only when
            // progressDrawable has been set.
            if (showProgress) {
                if (progressDrawable != -1) {
                    ProgressBar progressBar = (ProgressBar) dialogLayout.findViewById(R.id.networkProgress);
                    progressBar.setIndeterminateDrawable(context.getResources().getDrawable(progressDrawable));
                }
                RelativeLayout mainLayout = (RelativeLayout) dialogLayout.findViewById(R.id.dialogBg);
                mainLayout.setBackgroundDrawable(null);
                processText.setVisibility(View.GONE);
                progressLinear.setVisibility(View.VISIBLE);
                footerLayout3.setVisibility(View.GONE);
                footerLayout1.setVisibility(View.GONE);
                footerLayout.setVisibility(View.GONE);
            }
        }
        return dialogLayout;
    }

    /**
     * Passing null for any argument keeps the layout's own text for that button group, because
     * buildView skips null texts.
     */
    public void setButtonTexts(String primaryText, String secondaryText, String thirdText) {
        this.primaryButtonText = primaryText;
        this.secondaryButtonText = secondaryText;
        this.thirdButtonText = thirdText;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Uses the cancelable field, which is true unless changed, for both the back key and outside
     * taps.
     */
    public void show() {
        dismissCurrent();
        showDialog(this.cancelable);
    }

    /**
     * cancelable controls both back-key cancel and tap-outside cancel. The new dialog replaces the
     * one in currentDialog.
     */
    public void showDialog(boolean cancelable) {
        dismissCurrent();
        currentDialog = new Dialog(this.context, R.style.customDialog);
        // Window features must be requested before setContentView, so this order is required.
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets only the layout's own shapes show.
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.setCancelable(cancelable);
        currentDialog.setCanceledOnTouchOutside(cancelable);
        currentDialog.setContentView(buildView());
        // Size and animation are applied only with a custom view. The fields are overwritten, so a
        // later show reuses MATCH_PARENT and the default animation.
        if (this.customView != null) {
            WindowManager.LayoutParams layoutParams = currentDialog.getWindow().getAttributes();
            if (this.width == 0) {
                this.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
            if (this.height == 0) {
                this.height = WindowManager.LayoutParams.MATCH_PARENT;
            }
            layoutParams.width = this.width;
            layoutParams.height = this.height;
            currentDialog.getWindow().setAttributes(layoutParams);
            if (this.windowAnimation != -1) {
                if (this.windowAnimation == 0) {
                    this.windowAnimation = R.style.CustomDialogAnimation;
                }
                // Writes directly into the window's attributes object, after setAttributes has
                // already been called.
                currentDialog.getWindow().getAttributes().windowAnimations = this.windowAnimation;
            }
        }
        currentDialog.show();
    }

    /**
     * Each branch disables the pressed button before calling back, so repeated taps within the
     * next second fire only once. Ok, confirm and dialogbtn1 call onConfirm; cancel and dialogbtn2
     * call onCancel; dialogbtn3 calls onExtraAction. The dialog itself is not dismissed here.
     */
    android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewEnabler viewEnabler;
            // Created on the thread that handles the click, so the re-enable runs on that thread's
            // looper.
            Handler handler = new Handler();
            if (view.getId() == R.id.okBut) {
                CustomDialog.this.okButton.setEnabled(false);
                CustomDialog.this.callback.onConfirm(CustomDialog.currentDialog, CustomDialog.this.callbackId);
                viewEnabler = new ViewEnabler(CustomDialog.this.okButton);
            } else if (view.getId() == R.id.confirmBut) {
                CustomDialog.this.confirmButton.setEnabled(false);
                CustomDialog.this.callback.onConfirm(CustomDialog.currentDialog, CustomDialog.this.callbackId);
                viewEnabler = new ViewEnabler(CustomDialog.this.confirmButton);
            } else if (view.getId() == R.id.dialogbtn1) {
                CustomDialog.this.dialogButton1.setEnabled(false);
                CustomDialog.this.callback.onConfirm(CustomDialog.currentDialog, CustomDialog.this.callbackId);
                viewEnabler = new ViewEnabler(CustomDialog.this.dialogButton1);
            } else if (view.getId() == R.id.cancleBut) {
                CustomDialog.this.cancelButton.setEnabled(false);
                CustomDialog.this.callback.onCancel(CustomDialog.currentDialog, CustomDialog.this.callbackId);
                viewEnabler = new ViewEnabler(CustomDialog.this.cancelButton);
            } else if (view.getId() == R.id.dialogbtn2) {
                CustomDialog.this.dialogButton2.setEnabled(false);
                CustomDialog.this.callback.onCancel(CustomDialog.currentDialog, CustomDialog.this.callbackId);
                viewEnabler = new ViewEnabler(CustomDialog.this.dialogButton2);
            } else if (view.getId() == R.id.dialogbtn3) {
                CustomDialog.this.dialogButton3.setEnabled(false);
                CustomDialog.this.callback.onExtraAction(CustomDialog.currentDialog, CustomDialog.this.callbackId);
                viewEnabler = new ViewEnabler(CustomDialog.this.dialogButton3);
            } else {
                // Clicks from any other view schedule nothing.
                return;
            }
            // The pressed button is enabled again after one second.
            handler.postDelayed(viewEnabler, 1000);
        }
    };
}
