package com.zoho.desk.asap.asap_tickets.activities;

import android.view.View;
import android.widget.AdapterView;

import androidx.lifecycle.Observer;

import com.zoho.desk.asap.api.response.Department;
import com.zoho.desk.asap.asap_tickets.R;
import com.zoho.desk.asap.common.utils.DeskLabelTextSpinner;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

import java.util.ArrayList;

/**
 * Departments observer: shows the department picker; choosing a department loads its form (the
 * first is chosen when the list shows).
 */
final class AddEditTicketActivityClosure implements Observer {
    final AddEditTicketActivity this$0;

    AddEditTicketActivityClosure(AddEditTicketActivity activity) {
        this$0 = activity;
    }

    @Override
    public void onChanged(Object value) {
        DeskModelWrapper wrapper = (DeskModelWrapper) value;
        AddEditTicketActivity.access$50000(this$0);
        this$0.supportInvalidateOptionsMenu();
        if (wrapper.getException() != null) {
            this$0.handleError(wrapper.getException(), false);
            return;
        }
        this$0.departments.clear();
        this$0.departments.addAll((ArrayList<Department>) wrapper.getData());
        ArrayList<String> names = new ArrayList<>();
        for (Department department : this$0.departments) {
            names.add(department.getNameInCustomerPortal());
        }
        this$0.departmentSpinner.setTag(R.id.ticket_field_name, "departmentId");
        this$0.departmentSpinner.setItemsArray(names, false);
        this$0.departmentSpinner.setOnItemChosenListener(new DeskLabelTextSpinner.OnItemChosenListener() {
            @Override
            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                String departmentId = this$0.departments.get(position).getId();
                if (departmentId.equals(this$0.departmentId)) return;
                // another department's form replaces the one shown (the picker comes back as its field)
                this$0.valuesLayout.removeAllViews();
                this$0.isInitialized = false;
                this$0.departmentId = departmentId;
                this$0.loadDepartmentData(departmentId);
            }

            @Override
            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
            }
        });
        this$0.scrollView.setVisibility(View.VISIBLE);
    }
}
