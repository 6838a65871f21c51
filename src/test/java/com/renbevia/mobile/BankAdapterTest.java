/*
 * Runs under Robolectric with the real application context and checks both of BankAdapter's views
 * for a single BankBean. The collapsed spinner view shows the bank name in black, and the
 * drop-down row shows it in its spinnerTargetttl view.
 */
package com.renbevia.mobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BankAdapterTest {

    @Test
    public void showsTheBankNameCollapsedInBlackAndInEachDropDownRow() {
        Context context = RuntimeEnvironment.getApplication();
        BankBean bank = new BankBean();
        bank.setBankName("State Bank");
        BankAdapter adapter = new BankAdapter(context, android.R.layout.simple_spinner_item, Arrays.asList(bank));

        // Passing null as convertView and a fresh FrameLayout as parent makes the adapter build a
        // new view.
        TextView collapsed = (TextView) adapter.getView(0, null, new FrameLayout(context));
        assertEquals("State Bank", collapsed.getText().toString());
        assertEquals(Color.BLACK, collapsed.getCurrentTextColor());

        // Unlike the collapsed view, the drop-down view is not cast directly; the name's view is
        // looked up by id inside it.
        TextView row = adapter.getDropDownView(0, null, new FrameLayout(context)).findViewById(R.id.spinnerTargetttl);
        assertEquals("State Bank", row.getText().toString());
    }
}
