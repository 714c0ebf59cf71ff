/*
 * Builds each of the four info pages in turn and checks the same contract on every one. Each page
 * must show a toast naming it on load and a title text. Its features text must be a header line
 * followed by numbered lines, the first being the given feature. Its back button must finish the
 * activity.
 */
package com.valvaria.genie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    @Test
    public void eachPageShowsTitleAndFeaturesAndBackCloses() {
        Object[][] pages = {
                {CommandGroupActivity.class, "指挥群", "任务分配与讨论"},
                {MembersActivity.class, "执行成员", "实时监控"},
                {TaskHistoryActivity.class, "任务记录", "历史任务展示"},
                {SettingsActivity.class, "设置", "账号管理"},
        };
        for (Object[] page : pages) {
            // Unchecked cast; the first entry of every table row is an Activity subclass.
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) page[0]).setup().get();
            // The page title from the table doubles as the prefix of the load toast, e.g.
            // "设置页面已加载".
            assertEquals(page[1] + "页面已加载", ShadowToast.getTextOfLatestToast());
            assertEquals(page[1], ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString());
            String features = ((TextView) activity.findViewById(R.id.coreFeatures)).getText().toString();
            assertTrue(features, features.startsWith("四核心功能：\n1. " + page[2]));
            // Five lines are the header plus four features; split drops trailing empty strings, so
            // a final newline would not change the count.
            assertEquals(5, features.split("\n").length);
            activity.findViewById(R.id.buttonBack).performClick();
            assertTrue(activity.isFinishing());
        }
    }
}
