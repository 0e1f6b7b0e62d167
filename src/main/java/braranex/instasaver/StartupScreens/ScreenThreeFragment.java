/*
 * Last onboarding page: the next button checks whether the app appears among the enabled
 * notification listeners. If it does, MainActivity opens and the host finishes. If not, a
 * non-cancelable dialog appears whose only button leads to the listener settings screen. Opening
 * that screen sets awaitingSettingsReturn, after which onResume repeats the same check, so coming
 * back from settings either proceeds to MainActivity or brings the dialog back.
 */
package braranex.instasaver.StartupScreens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.MainActivity;

public class ScreenThreeFragment extends Fragment
{

    Button nextButton;
    /**
     * Set by openNotificationSettings and never cleared, so every later onResume call re-checks access.
     */
    private boolean awaitingSettingsReturn = false;
    private boolean settingsOpened = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_screen3, container, false);
        bindNextButton(v);
        return v;
    }

    private void bindNextButton(View v)
    {
        nextButton = v.findViewById(R.id.btn_next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isNotificationListenerEnabled(getContext()))
                {
                    openMainActivity();
                }
                else if (!isNotificationListenerEnabled(getContext()))
                {
                    // The host activity is passed as the dialog context, because an AlertDialog
                    // needs an activity window to attach to.
                    showNotificationDialog(getActivity());
                }
            }
        });
    }

    /**
     * The extra carries 1000 under From_Main_Activity. If getActivity() returns an Activity, that activity
     * is finished after the launch.
     */
    public void openMainActivity()
    {
        // getContext() supplies the launching context, so this must run while the fragment is
        // attached.
        Intent i = new Intent(getContext(), MainActivity.class);
        i.putExtra("From_Main_Activity", 1000);
        startActivity(i);
        Activity activity = getActivity();
        if (activity != null)
            activity.finish();
    }

    public boolean isNotificationListenerEnabled(Context con)
    {
        String pkgName = con.getPackageName();
        // The secure setting lists the enabled listener components as flattened component names. A
        // missing setting gives null, which counts as off. For example, with "c.d/c.d.Listener" in
        // the list and package "c.d", contains() returns true.
        final String flat = Settings.Secure.getString(con.getContentResolver(), "enabled_notification_listeners");
        return flat != null && flat.contains(pkgName);
    }

    public void showNotificationDialog(Context context)
    {

        AlertDialog.Builder builder;
        // The Material light alert theme is used from API 21; older versions get the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        else
        {
            builder = new AlertDialog.Builder(context);
        }
        // The title and button label are colored with HTML font tags that Html.fromHtml turns into
        // styled text.
        builder.setTitle(Html.fromHtml("<font color='#332348'>" + "Notification Listener Service" + "</font>"))
                .setMessage("InstaSaver needs Notification Service access to recover your deleted Text Messages. Enable it now?")
                .setPositiveButton(Html.fromHtml("<font color='#6c63ff'>Goto Settings</font>"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openNotificationSettings(context);
                    }
                });
        AlertDialog alertDialog = builder.create();
        // The dialog is shown before getButton is called, because its buttons are created when it
        // is first shown. Cancel and outside touch are turned off, so the settings button is the
        // only way to close it.
        alertDialog.show();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
    }

    public void openNotificationSettings(Context con)
    {
        // Set before the check, so onResume re-checks even when access is already on.
        awaitingSettingsReturn = true;
        String pkgName = con.getPackageName();
        final String flat = Settings.Secure.getString(con.getContentResolver(), "enabled_notification_listeners");
        boolean enabled = flat != null && flat.contains(pkgName);
        // The settings screen opens only while access is off. When access is already on, nothing
        // is launched, and the flag set above lets onResume proceed.
        if (!enabled)
        {
            try
            {
                settingsOpened = true;
                // This is the notification listener settings action, started from the context
                // passed to the dialog.
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                con.startActivity(intent);
                throw new Exception();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each later onResume call leads to MainActivity when access is on, and shows the dialog again
        // when it is off.
        if (awaitingSettingsReturn)
        {
            if (isNotificationListenerEnabled(getContext())) {
                openMainActivity();
            } else {
                showNotificationDialog(getContext());
            }
        }
    }
}
