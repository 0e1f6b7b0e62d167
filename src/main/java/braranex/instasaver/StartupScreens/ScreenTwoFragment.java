/*
 * Second onboarding page: the next button moves the shared pager to page 2 once write access to
 * external storage is granted. Otherwise it requests read and write storage access under request
 * code 0. onRequestPermissionsResult decides from the first result only: a grant advances, and a
 * denial either shows a toast pointing to Settings or asks again.
 */
package braranex.instasaver.StartupScreens;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import braranex.fastsave.InstaSave.R;

public class ScreenTwoFragment extends Fragment {

    Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_screen2, container, false);

        bindNextButton(v);

        return v;
    }

    private void bindNextButton(View v)
    {
        nextButton = v.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (hasStoragePermission(getContext()))
                {
                    goToNextPage();
                }
                else if (!hasStoragePermission(getContext()))
                {
                    requestStoragePermission(getContext());
                }

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An interrupted request delivers empty arrays, which count as a cancellation.
        if (requestCode == 0 && grantResults.length > 0)
        {
            // Only grantResults[0] is checked. Because of the order in requestStoragePermission,
            // that is the READ_EXTERNAL_STORAGE result, and the write result is not looked at
            // here.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                goToNextPage();
            }
            else
            {
                // On API 23 and up, a false result from shouldShowRequestPermissionRationale for the first permission shows a
                // toast pointing to Settings. Otherwise the request repeats.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    &&
                    !shouldShowRequestPermissionRationale(permissions[0]) )
                {
                    Toast.makeText(getContext(), "Go to Settings and Grant the permission to use this feature.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    requestStoragePermission(getContext());
                }
            }
        }
    }

    public void goToNextPage()
    {
        // Index 2 is ScreenThreeFragment in StartupPagerAdapter.
        StartupScreens.pager.setCurrentItem(2);
    }

    /**
     * A null context, which getContext() returns once the fragment is detached, yields false.
     */
    public boolean hasStoragePermission(Context context)
    {
        return context != null
                &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ==
                PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission(Context context)
    {
        // Only write access is checked. If write is already granted, no request is made and the
        // click path advances instead.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Both permissions go in one request. The fragment's requestPermissions sends the
            // result to this fragment's onRequestPermissionsResult with code 0.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }
}
