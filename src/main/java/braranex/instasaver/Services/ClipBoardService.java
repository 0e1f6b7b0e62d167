/*
 * Watches the clipboard and, when the pop-up setting is on and the copied text yields a link
 * containing instagram.com, shows a full-screen overlay window. The overlay holds the link and has
 * buttons to download it, flip the pop-up setting or close. onCreate builds the hidden overlay
 * through toggleOverlay(false) and showOverlay, which set windowManager, overlayView and urlInput.
 * onStartCommand then registers the clipboard listener, which fills urlInput and adds the view.
 * Views are added and removed with exceptions swallowed, and the service asks to be restarted
 * after being killed or after its task is removed.
 */
package braranex.instasaver.Services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.dialog.Downloader;
import braranex.instasaver.dialog.RegexUtil;
import braranex.instasaver.callback.ResultCallback;
import braranex.instasaver.settings.AppUtils;

public class ClipBoardService extends Service {
    View overlayView;
    WindowManager.LayoutParams layoutParams;
    WindowManager windowManager;
    ClipboardManager clipboard;
    /**
     * Latest link read from the clipboard, replaced on every clip change whether or not it is an
     * Instagram link.
     */
    private String lastUrl = "";
    private EditText urlInput;
    /**
     * Kept so the same listener object can be removed on the next start and in onDestroy.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    public ClipBoardService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);
        // Builds the overlay and windowManager without showing them; the clipboard listener relies
        // on urlInput existing by then.
        toggleOverlay(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener so clip changes stop calling into the destroyed service, then
        // takes the overlay down.
        if (clipboard != null)
            clipboard.removePrimaryClipChangedListener(clipListener);
        removeOverlay();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (clipboard == null)
            clipboard = (ClipboardManager) getApplicationContext().getSystemService(CLIPBOARD_SERVICE);

        if (clipboard != null) {
            // Each start replaces the listener of the previous one, so a clip change is handled once.
            clipboard.removePrimaryClipChangedListener(clipListener);
            clipboard.addPrimaryClipChangedListener(clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    // The setting is read on every clip change, so turning pop-ups off from the
                    // overlay takes effect without restarting the service.
                    if (!AppUtils.isPopUpOn(ClipBoardService.this))
                        return;
                    lastUrl = readClipboardUrl();
                    if (!lastUrl.isEmpty()) {
                        if (isInstagramUrl(lastUrl)) {
                            urlInput.setText(lastUrl);
                            toggleOverlay(true);
                        }
                    }
                }
            });
        }
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again with a null intent and registers the listener anew.
        return START_STICKY;
    }

    /**
     * Once showOverlay has run, windowManager is set and every call adds the view. Adding a view
     * that is already attached throws inside addOverlay and is ignored.
     */
    private void toggleOverlay(boolean isTextChanged) {
        if (windowManager != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && !overlayView.isAttachedToWindow()) {
                addOverlay();
            } else addOverlay();
        } else {
            showOverlay(this, isTextChanged);
        }


    }

    private boolean isInstagramUrl(String txt) {
        String regex = "instagram.com";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(txt);
        return matcher.find();
    }

    private void showOverlay(Context context, boolean isTextChanged) {
        // Back or Home key events reaching the overlay remove it; other keys are handled as usual.
        FrameLayout layout = new FrameLayout(context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        || event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
                    removeOverlay();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };

        LayoutInflater inflater = LayoutInflater.from(context);
        // inflate with a root attaches the layout and returns that root, so overlayView is the
        // FrameLayout itself.
        overlayView = inflater.inflate(R.layout.service_download_dialog, layout);
        int LAYOUT_FLAG;
        // TYPE_APPLICATION_OVERLAY is required for overlay windows from Android O; TYPE_PHONE is
        // used before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // MATCH_PARENT in both directions at x=0, y=0, so the translucent window covers the
        // screen.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                android.R.attr.popupMenuStyle,
                PixelFormat.TRANSLUCENT);

        layoutParams.x = 0;
        layoutParams.y = 0;

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        setupOverlay(overlayView);
        // Only the clipboard path passes true; onCreate passes false to build the view hidden.
        if (isTextChanged) {
            urlInput.setText(lastUrl);
            addOverlay();
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    private void setupOverlay(final View overlayView) {
        // urlInput points at this view's input, and every later listener call writes into this one
        // view.
        urlInput = overlayView.findViewById(R.id.et_paste_url);
        urlInput.setFocusableInTouchMode(true);
        urlInput.setClickable(true);
        urlInput.setLongClickable(true);
        urlInput.setFocusable(true);
        urlInput.requestFocus();

        final TextView download = overlayView.findViewById(R.id.tv_download);
        final TextView turnOff = overlayView.findViewById(R.id.tv_turn_off);

        // An empty field shows an inline error and keeps the overlay. Otherwise a Downloader is
        // created with the typed URL, and its callback does nothing. The overlay closes half a
        // second later.
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = urlInput.getText().toString();
                if (!url.isEmpty()) {

                    new Downloader(ClipBoardService.this, url, new ResultCallback() {
                        @Override
                        public void onResult(boolean isFinished, String path) {

                        }
                    });
                    hideOverlayDelayed();
                } else
                    urlInput.setError("Enter URL!");
            }
        });
        // The touch listeners only swap the pressed and normal looks; returning false lets the
        // click listener still fire.
        download.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    download.setTextColor(Color.WHITE);
                    download.setBackgroundResource(R.drawable.bg_btn_pressed);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    download.setTextColor(ContextCompat.getColor(ClipBoardService.this, R.color.colorPurple));
                    download.setBackgroundResource(R.drawable.bg_btn);

                }
                return false;
            }
        });

        turnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.togglePopUp(ClipBoardService.this, turnOff);
            }
        });
        turnOff.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    turnOff.setBackgroundResource(R.drawable.bg_stroke_pressed);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    turnOff.setBackgroundResource(R.drawable.bg_stroke);
                }
                return false;
            }
        });

        // Closes with the same 500 ms delay as a download.
        overlayView.findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideOverlayDelayed();
            }
        });

        overlayView.findViewById(R.id.iv_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void addOverlay() {
        // Set on each show: the label names the action that flips the stored state. togglePopUp
        // receives the view so it can update it.
        String popUpText = !AppUtils.isPopUpOn(this) ? "Turn on pop-up" : "Turn off pop-up";
        ((TextView) overlayView.findViewById(R.id.tv_turn_off)).setText(popUpText);
        try {
            // Adding a view that is already attached, or without overlay permission, throws; the
            // exception is ignored.
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {

        }

    }

    /**
     * Removing a view that is not attached throws; the exception is ignored, so close paths can
     * call this more than once.
     */
    private void removeOverlay() {
        try {
            windowManager.removeView(overlayView);
        } catch (Exception e) {

        }

    }

    /**
     * new Handler() binds to the calling thread's looper, which is the main thread when this runs
     * from a tap, and removes the view 500 ms later.
     */
    private void hideOverlayDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOverlaySafely();
            }
        }, 500);
    }

    private String readClipboardUrl() {
        ClipData clipData = clipboard.getPrimaryClip();
        String url = "";
        if (clipData != null) try {
            String clipText = clipData.getItemAt(0).getText().toString();
            String urlPattern = "(http(s)?:\\/\\/(.+?\\.)?[^\\s\\.]+\\.[^\\s\\/]{1,9}(\\/[^\\s]+)?)";
            url = RegexUtil.extractFirstGroup(clipText, urlPattern);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Removal runs whenever windowManager exists, whatever the attach state; a view that is not
     * attached is left to removeOverlay's catch.
     */
    private void hideOverlaySafely() {
        if (windowManager != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && overlayView.isAttachedToWindow()) {
                removeOverlay();
            } else removeOverlay();
        }
    }

    // Schedules a restart of this service when the app's task is removed.
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), ClipBoardService.class);
        PendingIntent restartServicePendingIntent = PendingIntent.getService(
                this,
                1,
                restartServiceIntent,
                PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // ELAPSED_REALTIME_WAKEUP fires 5 seconds after removal even if the device is asleep.
        // FLAG_ONE_SHOT makes the PendingIntent usable only once.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 5000,
                restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }

}
