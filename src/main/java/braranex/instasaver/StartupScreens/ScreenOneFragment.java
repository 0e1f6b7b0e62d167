/*
 * First onboarding page: its next button asks the system to exempt the app from battery
 * optimization, then moves the shared pager to page 1. requestBatteryExemption either opens the
 * system prompt and sets awaitingBatterySettings, or advances the pager at once. When the user
 * comes back from the prompt, onResume calls it again and clears the flag. On that second call the
 * pager advances if the exemption is now granted, and the prompt opens again if it is not.
 */
package braranex.instasaver.StartupScreens;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import braranex.fastsave.InstaSave.R;

public class ScreenOneFragment extends Fragment {

    Button nextButton;
    /**
     * True only between opening the system prompt and the next onResume, which uses it to tell a
     * return from the prompt apart from an ordinary resume.
     */
    private boolean awaitingBatterySettings = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_screen1, container, false);

        bindNextButton(v);

        return v;
    }

    private void bindNextButton(View v)
    {
        nextButton = v.findViewById(R.id.btn_next);
        // Any exception from the request is printed and dropped, and the page stays where it is.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try
                {
                    requestBatteryExemption();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });
    }

    @SuppressLint("BatteryLife")
    public void requestBatteryExemption()
    {
        // The exemption request exists only from API 23, so older devices go straight to advancing
        // the pager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            // getActivity() must be non-null here, so this call needs the fragment to be attached.
            String packageName = getActivity().getPackageName();
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;

            // When not yet exempt, the system prompt opens and the flag is set, so onResume checks
            // again instead of advancing now.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    startActivity(intent);
                    awaitingBatterySettings = true;
                    return;
                } catch (ActivityNotFoundException e) {
                    // No screen here can grant the exemption, so the pager moves on as below M.
                }
            }
        }

        // Already exempt, below M, or no screen to ask
        StartupScreens.pager.setCurrentItem(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (awaitingBatterySettings)
        {
            try
            {
                requestBatteryExemption();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // This runs after the call. If that call reopened the prompt and set the flag again,
            // the flag ends false here, so returning from the second prompt does not trigger
            // another check.
            awaitingBatterySettings = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }



}
