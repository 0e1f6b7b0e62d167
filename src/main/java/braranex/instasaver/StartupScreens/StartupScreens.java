/*
 * Hosts the three onboarding pages in a ViewPager and publishes that pager through a static field
 * so the pages can move it themselves. onCreate colors the status bar, reads the caller's
 * From_Main_Activity extra and the stored launch count, then builds the adapter that maps
 * positions 0, 1 and 2 to the three page fragments. The extra controls back handling: when it is
 * nonzero, back reopens MainActivity with a fade instead of the default behavior.
 */
package braranex.instasaver.StartupScreens;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.MainActivity;

public class StartupScreens extends AppCompatActivity
{
    @SuppressLint("StaticFieldLeak")
    public static ViewPager pager;

    /**
     * Read from the Count key of the Check_Info_Startup preferences, and 0 when that key is
     * absent.
     */
    int launchCount;

    /**
     * Nonzero only when the launching intent carried a nonzero From_Main_Activity int.
     */
    int fromMainActivity = 0;

    public void applyStatusBarColor() {
        // setStatusBarColor needs API 21, and the color only shows once the window draws system
        // bar backgrounds.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    @Override
    public void onBackPressed()
    {

        if (fromMainActivity != 0)
        {
            Intent intent = new Intent(StartupScreens.this, MainActivity.class);
            // Finishing first removes this activity from the back stack. The fade then replaces
            // the transition of the launch just made.
            finish();
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        try 
        {
            this.applyStatusBarColor();
        } 
        catch (Exception ignored)
        {
        }

        setContentView(R.layout.activity_startup_screens);
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            // getInt with default 0 also covers extras that lack this key.
            fromMainActivity = extras.getInt("From_Main_Activity", 0);
        }
        SharedPreferences prefs = getSharedPreferences("Check_Info_Startup", MODE_PRIVATE);
        try
        {
            this.launchCount = prefs.getInt("Count", 0);
        }
        catch (Exception ignored)
        {
        }
        pager = findViewById(R.id.vp_pages);
        pager.clearOnPageChangeListeners();

        StartupPagerAdapter adapter = null;
        // Below API 19 the adapter stays null and the pager shows no pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            adapter = new StartupPagerAdapter(getSupportFragmentManager());
        }
        // A limit of 2 keeps the views of all three pages alive from any position. For example,
        // from page 0, pages 1 and 2 stay created.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);
        // This listener does nothing; page changes come from the fragments' setCurrentItem calls
        // and from swipes.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    class StartupPagerAdapter extends FragmentPagerAdapter
    {
        StartupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // These positions must stay in step with getCount's 3 and with the indices the
            // fragments pass to setCurrentItem, which are 1 and 2.
            switch (position) {

                case 0:
                    return new ScreenOneFragment();
                case 1:
                    return new ScreenTwoFragment();
                case 2:
                    return new ScreenThreeFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // No page has a title.
            return null;
        }



    }
}
