/*
 * Dialog that takes a URL, prefilled from the first clipboard item when it contains an http or
 * https link, and passes it to Downloader with a callback that toasts the result message. onCreate
 * inflates the layout and only then wires the views, because setupViews looks them up by id.
 * Download and cancel close the dialog after a short delay through dismissDelayed. The buy icon
 * calls AppUtils.sendIapBroadcast and closes at once. A second button flips the pop-up preference
 * through AppUtils and shows its state in its label.
 */
package braranex.instasaver.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.callback.ResultCallback;
import braranex.instasaver.settings.AppUtils;

public class DownloadDialog extends Dialog {

    private Context context;

    public DownloadDialog(Context context) {
        super(context);
        this.context = context;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        EditText etUrl = findViewById(R.id.et_paste_url);

        TextView tvDownload = findViewById(R.id.tv_download);
        tvDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String externalUrl = etUrl.getText().toString();
                // Blank input never reaches Downloader; the error is shown on the field and the
                // dialog stays open.
                if (!externalUrl.isEmpty()) {
                    new Downloader(context, externalUrl, new ResultCallback() {
                        @Override
                        public void onResult(boolean success, String message) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                    dismissDelayed();
                } else {
                    etUrl.setError("Enter URL!");
                }
            }
        });

        // Swaps to the pressed look on down and restores it on up. Returning false leaves the
        // event unconsumed, so the click listener above still fires.
        tvDownload.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tvDownload.setBackgroundResource(R.drawable.bg_btn_pressed);
                    tvDownload.setTextColor(Color.WHITE);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    tvDownload.setBackgroundResource(R.drawable.bg_btn);
                    int color = ContextCompat.getColor(context, R.color.colorPurple);
                    tvDownload.setTextColor(color);
                } else {
                    return false;
                }
                return false;
            }
        });

        // Overwrites the field with the clipboard link, or with an empty string when none is
        // found.
        String clipboardUrl = readClipboardUrl();
        etUrl.setText(clipboardUrl);

        findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDelayed();
            }
        });

        findViewById(R.id.iv_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.sendIapBroadcast(context);
                dismiss();
            }
        });

        TextView tvTurnOff = findViewById(R.id.tv_turn_off);
        // The label shows the action a tap would take, so it reads "Turn on" while the pop-up is
        // currently off.
        tvTurnOff.setText(!AppUtils.isPopUpOn(context) ? "Turn on pop-up" : "Turn off pop-up");
        tvTurnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.togglePopUp(context, tvTurnOff);
            }
        });
        tvTurnOff.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tvTurnOff.setBackgroundResource(R.drawable.bg_stroke_pressed);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    tvTurnOff.setBackgroundResource(R.drawable.bg_stroke);
                } else {
                    return false;
                }
                return false;
            }
        });
    }

    private String readClipboardUrl() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData primaryClip = clipboard.getPrimaryClip();
        if (primaryClip != null) {
            // Group 1 wraps the whole match: a scheme, optional subdomain parts, a dotted host, a
            // suffix of 1 to 9 characters and an optional path without whitespace.
            final String regex = "(http(s)?:\\/\\/(.+?\\.)?[^\\s\\.]+\\.[^\\s\\/]{1,9}(\\/[^\\s]+)?)";
            try {
                ClipData.Item clipText = primaryClip.getItemAt(0);
                // An item without text makes getText return null, so toString throws and the catch
                // falls through to the empty string.
                String clipData = clipText.getText().toString();
                return RegexUtil.extractFirstGroup(clipData, regex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private void dismissDelayed() {
        // The Handler binds to the calling thread's looper, here the UI thread. The isShowing
        // check skips a dialog that was already closed within the 500 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    dismiss();
                }
            }
        }, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested after content
        // is added. The transparent background lets the layout's own shape show.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(R.layout.download_dialog);
        setupViews();
    }
}
