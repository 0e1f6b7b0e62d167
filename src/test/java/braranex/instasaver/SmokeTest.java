package braranex.instasaver;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import braranex.fastsave.InstaSave.R;
import braranex.instasaver.StartupScreens.StartupScreens;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        StartupScreens s = Robolectric.buildActivity(StartupScreens.class).setup().get();
        assertNotNull(s.findViewById(R.id.btn_next));
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Images", ((TextView) m.findViewById(R.id.tv_images_frag)).getText().toString());
    }
}
