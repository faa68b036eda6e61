/*
 * Tests the chat message row layout, whose first child is the text and whose second is the time.
 * The time sits beside the last text line when it fits, otherwise it goes below with top padding;
 * in a right-to-left locale it sits on the left; and shifting the row does not move its children
 * within it. row fills and lays out a row, and takes the row as a parameter so the same one can be
 * reused the way a recycled row is. NATIVE graphics mode lets the text be measured as real glyphs.
 * tearDown puts the default locale back to US, because one test changes it.
 */
package com.zoho.livechat.android.ui;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zoho.livechat.android.R;
import java.util.Locale;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MobilistenFlexboxLayoutTest {
    /**
     * Long enough that, within the 1000 px limit that row uses, the time no longer fits beside its
     * last line, as the assertions that use it expect.
     */
    private static final String LONG = "Your order is on its way and the driver will be with you in about ten minutes";

    @Before
    public void setUp() {
        Robolectric.buildContentProvider(MobilistenInitProvider.class).create();
    }

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
    }

    /** A message row as the chat inflates it, laid out with the given text and a time. */
    private static ViewGroup row(ViewGroup row, String text) {
        ((TextView) row.getChildAt(0)).setText(text);
        ((TextView) row.getChildAt(1)).setText("10:45 AM");
        // Width is at most 1000 px and height is unbounded, so the row takes the height its
        // content needs.
        row.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        return row;
    }

    private static ViewGroup inflate() {
        // With a null parent, the row gets no layout params from a parent.
        return (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.siq_item_message, null);
    }

    @Test
    public void timeSharesTheLastLineWhenItFitsElseGoesBelowWithAGap() {
        ViewGroup row = row(inflate(), "Hi");
        View text = row.getChildAt(0), time = row.getChildAt(1);
        // The time's top is above the text's bottom, so both share a line, and their right edges
        // are equal.
        assertTrue(time.getTop() < text.getBottom());
        assertEquals(text.getRight(), time.getRight());
        assertEquals(0, time.getPaddingTop());

        row(row, LONG);
        assertTrue(time.getTop() >= text.getBottom());
        // Below the text, the time gets a top padding as the gap.
        assertTrue(time.getPaddingTop() > 0);

        // the same (recycled) row back on a short text: the time is inline again, without the gap
        row(row, "Ok");
        assertTrue(time.getTop() < text.getBottom());
        assertEquals(0, time.getPaddingTop());
    }

    @Test
    public void recycledRowTakesItsNewTextsDirection() {
        String english = "Your order is on its way\nOk";
        int fresh = row(inflate(), english).getMeasuredHeight();
        ViewGroup row = row(inflate(), "\u05e9\u05dc\u05d5\u05dd");
        // A row that first held another text, then given the two-line English text, must measure
        // as tall as a fresh row given it, so nothing from the earlier layout carries over.
        assertEquals(fresh, row(row, english).getMeasuredHeight());
    }

    @Test
    public void textIsLaidOutInTheRowsOwnCoordinates() {
        ViewGroup row = row(inflate(), "Hi");
        int right = row.getChildAt(0).getRight();
        // Moving the row 100 px right must leave the text's right edge unchanged, because children
        // are placed in the row's own coordinates.
        row.layout(100, 0, 100 + row.getMeasuredWidth(), row.getMeasuredHeight());
        assertEquals(right, row.getChildAt(0).getRight());
    }

    @Test
    public void rightToLeftPutsTheTimeOnTheLeft() {
        // A right-to-left locale for this test. tearDown restores US.
        Locale.setDefault(new Locale("ar"));
        ViewGroup row = row(inflate(), "\u0645\u0631\u062d\u0628\u0627");
        View text = row.getChildAt(0), time = row.getChildAt(1);
        // The time lies wholly left of the text and on the same line, and both keep their
        // positions when the row is shifted.
        assertTrue(time.getRight() <= text.getLeft());
        assertTrue(time.getTop() < text.getBottom());
        int textLeft = text.getLeft(), timeRight = time.getRight();
        row.layout(100, 0, 100 + row.getMeasuredWidth(), row.getMeasuredHeight());
        assertEquals(textLeft, text.getLeft());
        assertEquals(timeRight, time.getRight());

        row(row, LONG);
        assertTrue(time.getTop() >= text.getBottom());
        // With the long text, the time goes below and starts at the row's left padding.
        assertEquals(row.getPaddingLeft(), time.getLeft());
    }
}
