package com.peldatix.selftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;



import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelfTesterTest {

    @Test
    public void selfTestPostsTheItemListThenOneResultPerItem() throws Exception {
        List<String> results = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(27);
        SelfTester tester = new SelfTester(RuntimeEnvironment.getApplication(), (id, data, ok) -> {
            synchronized (results) {
                results.add(id + ":" + ok);
            }
            done.countDown();
        });
        tester.start(new int[]{SelfTester.CAN_BUS}, null);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        tester.thd.join();
        // the item list comes first, as id 0; then the ids of the list, not the one asked for
        assertEquals("0:true", results.get(0));
        assertEquals("1:true", results.get(1));
        assertEquals("26:true", results.get(26));
        assertFalse(tester.getState());
    }
}
