/*
 * Builds and shows one app-wide modal dialog from a single inflated layout, in one of three modes:
 * a text message with one of three button footers, a progress spinner, or a caller-supplied view.
 * Callers set text, footer type and request code on an instance, then call show(). show() closes
 * any dialog already up, fills the layout from the instance fields in createView(), and stores the
 * new Dialog in a static field. Because that field is shared, only one CustomDialog is on screen
 * at a time. Every button tap reports that dialog and the request code to the
 * DialogActionListener.
 */
package com.jalnefen.mobile.mbi.login.mbiclientlibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnefen.mobile.mbi.util.ViewEnabler;
import com.jalnefen.mobile.pguidea.R;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class CustomDialog {

    /**
     * The dialog currently shown by any instance. It is set in showDialog() and cleared only by
     * dismissCurrent(), so a show() from any instance closes the one before it.
     */
    private static Dialog currentDialog;

    /**
     * Background drawable resources shared by all instances, where -1 means keep the layout's own
     * background. Primary covers the three confirm-type buttons and cancel covers the two
     * cancel-type buttons.
     */
    private static int primaryButtonBg = -1;
    private static int cancelButtonBg = -1;
    private static int thirdButtonBg = -1;
    /**
     * Indeterminate drawable for the spinner in progress mode; -1 keeps the layout's default.
     */
    private static int progressDrawable = -1;

    private Context context;
    private String message;
    private String title;
    /**
     * Chooses the footer: 1 shows footerLayout, 2 shows footerLayout1, and any other value shows
     * footerLayout3. The constructor sets it to 1.
     */
    private int layoutType;
    /**
     * When set, this view replaces the message area and no built-in buttons or progress are shown.
     * The window size and animation fields are applied only in this mode.
     */
    private View customView;

    /**
     * Window size for custom-view mode; 0 becomes MATCH_PARENT in showDialog().
     */
    private int windowWidth = 0;
    private int windowHeight = 0;
    /**
     * 0 picks the default dialog animation style, -1 leaves the window animation unchanged, and
     * any other value is used as a style resource.
     */
    private int windowAnimation = 0;

    /**
     * A null text keeps whatever label the layout gives that button.
     */
    private String positiveText = "확인";
    private String negativeText = "취소";
    private String thirdButtonText;

    private boolean cancelable = true;
    private int requestCode;
    private boolean showProgress;

    private DialogActionListener listener;
    /**
     * Reassigned by createView() each time a dialog is built, so they always point at the views of
     * the latest dialog.
     */
    Button okButton, cancelButton, confirmButton, dialogButton1, dialogButton2, dialogButton3;


    /**
     * One listener serves all six buttons. Confirm-type ids go to onConfirm, cancel-type ids go to
     * onCancel, and the third button goes to onExtraAction, always passing the static
     * currentDialog and this instance's requestCode.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Handler handler = new Handler();
            ViewEnabler enabler = null;

            if (v.getId() == R.id.okBut) {
                // The button is disabled before the callback runs, so repeat taps are ignored
                // until the posted ViewEnabler runs.
                okButton.setEnabled(false);
                listener.onConfirm(currentDialog, requestCode);
                enabler = new ViewEnabler(okButton);

            } else if (v.getId() == R.id.confirmBut) {

                confirmButton.setEnabled(false);
                listener.onConfirm(currentDialog, requestCode);
                enabler = new ViewEnabler(confirmButton);

            } else if (v.getId() == R.id.dialogbtn1) {

                dialogButton1.setEnabled(false);
                listener.onConfirm(currentDialog, requestCode);
                enabler = new ViewEnabler(dialogButton1);

            } else if (v.getId() == R.id.cancleBut) {

                cancelButton.setEnabled(false);
                listener.onCancel(currentDialog, requestCode);
                enabler = new ViewEnabler(cancelButton);

            } else if (v.getId() == R.id.dialogbtn2) {

                dialogButton2.setEnabled(false);
                listener.onCancel(currentDialog, requestCode);
                enabler = new ViewEnabler(dialogButton2);

            } else if (v.getId() == R.id.dialogbtn3) {

                dialogButton3.setEnabled(false);
                listener.onExtraAction(currentDialog, requestCode);
                enabler = new ViewEnabler(dialogButton3);

            } else {
                // Views other than the six buttons are ignored and nothing is posted.
                return;
            }

            // Posts the ViewEnabler for the tapped button to run 1000 ms later. The no-argument
            // Handler binds to the current thread's looper, which is the main thread for click
            // events.
            handler.postDelayed(enabler, 1 * 1000);
        }
    };

    /**
     * 생성자
     *
     * @param context 호출한 컨텍스트지정
     * @param code 응답코드
     * @param listener 다이얼로그액션 핸들러
     */
    public CustomDialog(Context context, int code, DialogActionListener listener) {
        // The context must be an Activity, because createView() and showDialog() cast it without
        // checking.
        this.context = context;
        this.showProgress = false;
        this.requestCode = code;
        this.listener = listener;
        // Defaults are the single-footer layout and no progress, with the confirm and cancel texts
        // from the field initialisers.
        this.layoutType = 1;
    }

    public static void dismissCurrent() {
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {

                // A Dialog built with a theme wraps its context, so the base context is unwrapped
                // to reach the Activity it was shown on.
                Context context = ((ContextWrapper) currentDialog.getContext()).getBaseContext();

                if (context instanceof Activity) {

                    // Dismiss is skipped while the owning Activity is finishing, or on API 18 and
                    // up when it is destroyed, since its window may already be gone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        if (!((Activity) context).isFinishing()
                                && !((Activity) context).isDestroyed()) {
                            currentDialog.dismiss();
                        }
                    } else {
                        if (!((Activity) context).isFinishing()) {
                            currentDialog.dismiss();
                        }
                    }

                } else {
                    // Dialogs on non-Activity contexts are dismissed without these checks.
                    currentDialog.dismiss();
                }
            }
            // Cleared even when dismiss was skipped, so the next show() starts fresh.
            currentDialog = null;
        }
    }

    /**
     * Inflates the layout and applies every instance setting to it. It reads the fields when
     * called, so setters must run before show().
     */
    private View createView() {
        View v = ((Activity) context).getLayoutInflater().inflate(R.layout.custom_dialog_layout, null);
        TypefaceUtil.applyTypeface((ViewGroup) v);
        LinearLayout footerLayout = v.findViewById(R.id.footerLayout);
        LinearLayout footerLayout1 = v.findViewById(R.id.footerLayout1);
        LinearLayout footerLayout3 = v.findViewById(R.id.footerLayout3);
        TextView titleView = v.findViewById(androidx.core.R.id.title);


        okButton = v.findViewById(R.id.okBut);
        confirmButton = v.findViewById(R.id.confirmBut);
        cancelButton = v.findViewById(R.id.cancleBut);
        dialogButton1 = v.findViewById(R.id.dialogbtn1);
        dialogButton2 = v.findViewById(R.id.dialogbtn2);
        dialogButton3 = v.findViewById(R.id.dialogbtn3);

        // Shared backgrounds apply only once they are set.
        if (primaryButtonBg != -1) {
            okButton.setBackgroundResource(primaryButtonBg);
            confirmButton.setBackgroundResource(primaryButtonBg);
            dialogButton1.setBackgroundResource(primaryButtonBg);
        }

        if (cancelButtonBg != -1) {
            cancelButton.setBackgroundResource(cancelButtonBg);
            dialogButton2.setBackgroundResource(cancelButtonBg);
        }

        if (thirdButtonBg != -1) {
            dialogButton3.setBackgroundResource(thirdButtonBg);
        }

        if (positiveText != null) {
            okButton.setText(positiveText);
            confirmButton.setText(positiveText);
            dialogButton1.setText(positiveText);
        }

        if (negativeText != null) {
            cancelButton.setText(negativeText);
            dialogButton2.setText(negativeText);
        }

        if (thirdButtonText != null) {
            dialogButton3.setText(thirdButtonText);
        }

        okButton.setOnClickListener(buttonClickListener);
        confirmButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);
        dialogButton1.setOnClickListener(buttonClickListener);
        dialogButton2.setOnClickListener(buttonClickListener);
        dialogButton3.setOnClickListener(buttonClickListener);

        // 제목
        if (title == null) {
            // A null title hides the title view entirely rather than showing empty text.
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        // 포터타입
        if (layoutType == 1) {
            footerLayout.setVisibility(View.VISIBLE);
            footerLayout1.setVisibility(View.GONE);
            footerLayout3.setVisibility(View.GONE);
        } else {
            footerLayout.setVisibility(View.GONE);
            // Example: type 2 shows footerLayout1, while type 0, 3 or any other value shows
            // footerLayout3.
            if (layoutType != 2) {
                footerLayout1.setVisibility(View.GONE);
                footerLayout3.setVisibility(View.VISIBLE);
            } else {
                footerLayout1.setVisibility(View.VISIBLE);
                footerLayout3.setVisibility(View.GONE);
            }
        }

        // Custom-view mode overrides the footer choice above and ignores message and showProgress.
        if (customView != null) {
            TypefaceUtil.applyTypeface((ViewGroup) customView);
            LinearLayout progressLayout = v.findViewById(R.id.progressLinear);
            progressLayout.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
            footerLayout1.setVisibility(View.GONE);
            footerLayout3.setVisibility(View.GONE);

            LinearLayout messageLayout = v.findViewById(R.id.messageLinear);
            // The default message views are removed so customView alone fills the message area.
            messageLayout.removeAllViews();
            messageLayout.addView(customView);

        } else {


            TextView messageText = v.findViewById(R.id.messageText);
            messageText.setText(message);


            LinearLayout progressLayout = v.findViewById(R.id.progressLinear);
            // The progress area starts hidden and appears only in progress mode.
            progressLayout.setVisibility(View.GONE);
            // Progress mode shows only the spinner. The dialog background is removed and the
            // message and all footers are hidden, whatever the layoutType.
            if (showProgress) {
                if (progressDrawable != -1) {
                    ProgressBar bar = v.findViewById(R.id.networkProgress);
                    bar.setIndeterminateDrawable(context.getResources().getDrawable(progressDrawable));
                }
                RelativeLayout dialogLayout = v.findViewById(R.id.dialogBg);
                dialogLayout.setBackgroundDrawable(null);
                messageText.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                footerLayout3.setVisibility(View.GONE);
                footerLayout1.setVisibility(View.GONE);
                footerLayout.setVisibility(View.GONE);
            }
        }


        return v;
    }


    public void setButtonTexts(String primaryText, String secondaryText, String thirdText) {
        positiveText = primaryText;
        negativeText = secondaryText;
        thirdButtonText = thirdText;
    }

    public void setLayoutType(int type) {
        layoutType = type;
    }


    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void enableProgress() {
        this.showProgress = true;
    }

    /**
     * Uses the cancelable field; calling showDialog() directly overrides it for one show.
     */
    public void show() {
        dismissCurrent();
        showDialog(cancelable);
    }

    public void showDialog(boolean cancelable) {
        // A direct call returns here before dismissCurrent(), which leaves an existing dialog up.
        // Through show(), that dialog was already closed.
        if (((Activity) context).isFinishing()) {
            return;
        }

        // Closes whichever dialog any instance showed before the shared field is replaced.
        dismissCurrent();

        currentDialog = new Dialog(context, R.style.customDialog);
        // requestWindowFeature has to run before setContentView below, or the Dialog throws.
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means only the layout's own background is drawn.
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.setCancelable(cancelable);
        currentDialog.setCanceledOnTouchOutside(cancelable);

        View v = createView();
        currentDialog.setContentView(v);
        // Size and animation are set only for custom views; message and progress dialogs keep the
        // theme's window size.
        if (customView != null) {
            WindowManager.LayoutParams layoutParam = currentDialog.getWindow().getAttributes();

            // A zero size is replaced by MATCH_PARENT and stored, so later shows of this instance
            // reuse it.
            if (windowWidth == 0) {
                windowWidth = WindowManager.LayoutParams.MATCH_PARENT;
            }
            if (windowHeight == 0) {
                windowHeight = WindowManager.LayoutParams.MATCH_PARENT;
            }
            layoutParam.width = windowWidth;
            layoutParam.height = windowHeight;
            currentDialog.getWindow().setAttributes(layoutParam);

            // -1 skips this step, and 0 is replaced by the default animation style and saved.
            if (windowAnimation != -1) {
                if (windowAnimation == 0) {
                    windowAnimation = R.style.CustomDialogAnimation;
                }
                currentDialog.getWindow().getAttributes().windowAnimations = windowAnimation;
            }
        }
        currentDialog.show();
    }
}
