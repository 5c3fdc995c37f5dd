package com.beltelor;

import static org.junit.Assert.assertNotNull;

import com.beltelor.app.PushToTalkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        assertNotNull(Robolectric.buildActivity(PushToTalkActivity.class).setup().get());
    }
}
