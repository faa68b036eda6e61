package com.zoho.desk.asap.asap_tickets.viewmodels;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.reflect.TypeToken;
import com.zoho.desk.asap.api.ZDPortalTicketsAPI;
import com.zoho.desk.asap.api.response.Department;
import com.zoho.desk.asap.api.response.LayoutRule;
import com.zoho.desk.asap.api.response.Product;
import com.zoho.desk.asap.api.response.TicketSection;
import com.zoho.desk.asap.api.response.TicketTemplate;
import com.zoho.desk.asap.api.response.ValidationRule;
import com.zoho.desk.asap.asap_tickets.repository.TicketRepository;
import com.zoho.desk.asap.common.utils.DeskAttachmentModelWrapper;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The ticket form's data. loadProductsAndRules gives the department's products and layout rules (keys
 * "products", "layoutRules"; empty when they can't be had); the fields with their sections then
 * come from loadSections.
 */
public class AddEditTicketViewModel extends ViewModel {
    public TicketRepository repository;
    public LiveData<DeskModelWrapper<ArrayList<Department>>> departmentsLiveData;

    public void init(Context context) {
        if (repository == null) {
            repository = new TicketRepository(context);
        }
    }

    public LiveData<DeskModelWrapper<ArrayList<TicketTemplate>>> loadTemplates(String departmentId) {
        return repository.getFormData(departmentId, ZDPortalTicketsAPI.TEMPLATES, new TypeToken<ArrayList<TicketTemplate>>() {});
    }

    public LiveData<DeskModelWrapper<HashMap<String, Object>>> loadProductsAndRules(final String departmentId) {
        final MutableLiveData<DeskModelWrapper<HashMap<String, Object>>> fields = new MutableLiveData<>();
        final LiveData<DeskModelWrapper<ArrayList<Product>>> products =
                repository.getFormData(departmentId, ZDPortalTicketsAPI.PRODUCTS, new TypeToken<ArrayList<Product>>() {});
        products.observeForever(new androidx.lifecycle.Observer<DeskModelWrapper<ArrayList<Product>>>() {
            @Override
            public void onChanged(final DeskModelWrapper<ArrayList<Product>> productsWrapper) {
                products.removeObserver(this);
                final LiveData<DeskModelWrapper<ArrayList<LayoutRule>>> rules =
                        repository.getFormData(departmentId, ZDPortalTicketsAPI.LAYOUT_RULES, new TypeToken<ArrayList<LayoutRule>>() {});
                rules.observeForever(new androidx.lifecycle.Observer<DeskModelWrapper<ArrayList<LayoutRule>>>() {
                    @Override
                    public void onChanged(DeskModelWrapper<ArrayList<LayoutRule>> rulesWrapper) {
                        rules.removeObserver(this);
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("products", productsWrapper.getData() != null ? productsWrapper.getData() : new ArrayList<Product>());
                        data.put("layoutRules", rulesWrapper.getData() != null ? rulesWrapper.getData() : new ArrayList<LayoutRule>());
                        DeskModelWrapper<HashMap<String, Object>> wrapper = new DeskModelWrapper<>();
                        wrapper.setData(data);
                        fields.setValue(wrapper);
                    }
                });
            }
        });
        return fields;
    }

    public LiveData<DeskModelWrapper<ArrayList<TicketSection>>> loadSections(String departmentId) {
        return repository.getFormData(departmentId, ZDPortalTicketsAPI.FIELDS, new TypeToken<ArrayList<TicketSection>>() {});
    }

    public LiveData<DeskModelWrapper<ArrayList<ValidationRule>>> loadValidationRules(String departmentId) {
        return repository.getFormData(departmentId, ZDPortalTicketsAPI.VALIDATION_RULES, new TypeToken<ArrayList<ValidationRule>>() {});
    }

    public LiveData<DeskAttachmentModelWrapper> uploadAttachment(String fileName, Uri uri, int attachIndex) {
        return repository.uploadAttachment(fileName, uri, attachIndex);
    }
}
