/*
 * Handles the department's products and layout rules. It replaces the activity's product list,
 * stores the rules under departmentId, and then posts a LoadSectionsTask to the UI thread to load
 * the fields. Sections are therefore requested only after the rules are stored.
 */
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
final class ProductsAndRulesObserver implements Observer {
    final AddEditTicketActivity activity;
    final String departmentId;

    ProductsAndRulesObserver(AddEditTicketActivity activity, String departmentId) {
        this.activity = activity;
        this.departmentId = departmentId;
    }

    @Override
    public void onChanged(Object value) {
        HashMap data = (HashMap) ((DeskModelWrapper) value).getData();
        activity.products.clear();
        // Clearing before adding makes the list hold only this department's products, never a mix
        // with an earlier department's.
        activity.products.addAll((ArrayList<Product>) data.get("products"));
        activity.layoutRules.put(departmentId, (ArrayList<LayoutRule>) data.get("layoutRules"));
        // LiveData.observe must be called on the main thread, so the sections load is started
        // through runOnUiThread.
        activity.runOnUiThread(new LoadSectionsTask(this));
    }
}
