package com.zoho.desk.asap.asap_tickets.activities;

import androidx.lifecycle.Observer;

import com.zoho.desk.asap.api.response.LayoutRule;
import com.zoho.desk.asap.api.response.Product;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Department's products and layout rules arrived: keeps them, then loads the fields.
 */
final class AddEditTicketActivityClosure16 implements Observer {
    final AddEditTicketActivity this$0;
    final String val$a;

    AddEditTicketActivityClosure16(AddEditTicketActivity activity, String departmentId) {
        this$0 = activity;
        val$a = departmentId;
    }

    @Override
    public void onChanged(Object value) {
        HashMap data = (HashMap) ((DeskModelWrapper) value).getData();
        this$0.products.clear();
        this$0.products.addAll((ArrayList<Product>) data.get("products"));
        this$0.layoutRules.put(val$a, (ArrayList<LayoutRule>) data.get("layoutRules"));
        this$0.runOnUiThread(new AddEditTicketActivity$16$1(this));
    }
}
