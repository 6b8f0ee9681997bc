package com.galvania.tecordtotext.jobs;

import android.animation.ValueAnimator;
import android.os.Looper;
import android.widget.TextView;
import com.elmemex.base.util.SPUtil;
import com.galvania.tecordtotext.R;
import com.galvania.tecordtotext.TestDevice;
import com.galvania.tecordtotext.VoiceConstants;
import com.galvania.tecordtotext.ui.activity.VipActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class VipJobsTest {
    @Test
    public void countdown() {
        TestDevice.setUp();
        SPUtil.getInstance().putLong(VoiceConstants.DOWN_COUNT_START_TIME, System.currentTimeMillis());
        VipActivity a = Robolectric.buildActivity(VipActivity.class).setup().get();
        System.out.println("scale " + ValueAnimator.getDurationScale() + " now " + System.currentTimeMillis());
        ValueAnimator v = ValueAnimator.ofInt(7200000, 0);
        v.setDuration(7200000); v.setInterpolator(new android.view.animation.LinearInterpolator());
        v.addUpdateListener(an -> System.out.println("VAL " + an.getAnimatedValue() + " t=" + an.getCurrentPlayTime()+" up="+android.os.SystemClock.uptimeMillis()));
        v.start();
        for (int i = 0; i < 5; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            System.out.println("TIP " + ((TextView) a.findViewById(R.id.tv_card_tip)).getText());
        }
    }
}
