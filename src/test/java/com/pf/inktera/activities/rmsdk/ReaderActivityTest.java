/*
 * Opens a ReaderActivity with Robolectric from the intent that ReaderActivity.startActivity fires
 * from a plain activity. It gives the reader's current book one page link and then scales the
 * navigation matrix by 2. The two tests then check that a tap is matched against the link's zoomed
 * rectangle rather than its page rectangle. The link is added after create and before start and
 * resume.
 */
package com.pf.inktera.activities.rmsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.datalogics.dlreader.jni.RMLinkInfo;
import com.versentbooks.core.Application;
import com.versentbooks.model.Edition;
import com.versentbooks.model.OrderItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    private ReaderActivity reader;

    @Before
    public void openBookWithALinkAndZoomIn() {
        Activity store = Robolectric.setupActivity(Activity.class);
        // startActivity only records the intent on the store's shadow, and getNextStartedActivity
        // hands that same intent to buildActivity, so the reader gets the extras a real launch
        // would give it.
        ReaderActivity.startActivity(store, new OrderItem(new Edition(), "book.epub"));
        ActivityController<ReaderActivity> controller =
                Robolectric.buildActivity(ReaderActivity.class, shadowOf(store).getNextStartedActivity()).create();
        // the renderer's part: the page has one link
        Application.getDLReader().currentBook.addPageLink(new RMLinkInfo(new RectF(10, 10, 50, 30)));
        reader = controller.start().resume().get();
        // With scale 2 and no translation, the link's page rectangle (10,10)-(50,30) covers
        // (20,20)-(100,60) on screen.
        reader.getNavMatrix().setScale(2, 2);
    }

    @Test
    public void aTapOnTheZoomedLinkFindsIt() {
        // Screen point (60,40) divided by the scale is page point (30,20), which lies inside the
        // link, so onTouchEvent reports the tap as handled.
        assertTrue(reader.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 40, 0)));
    }

    /**
     * (15,15) divided by the scale is (7.5,7.5), above and to the left of the link's corner at
     * (10,10), so onTouchEvent returns false.
     */
    @Test
    public void aTapOutsideEveryLinkFindsNone() {
        // inside the link's page rectangle, outside it once zoomed
        assertFalse(reader.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 15, 15, 0)));
    }
}
