package com.zoho.desk.asap.asap_tickets.activities;

import android.text.TextUtils;
import android.util.Patterns;

import androidx.lifecycle.Observer;

import com.zoho.desk.asap.api.ZohoDeskPortalSDK;
import com.zoho.desk.asap.api.response.TicketField;
import com.zoho.desk.asap.api.response.TicketSection;
import com.zoho.desk.asap.asap_tickets.utils.PreFillTicketField;
import com.zoho.desk.asap.asap_tickets.utils.RuleEvaluator;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Observer that, on the first successful load of ticket sections, checks pre-filled values against
 * each field's type, keeps the matched entries, and then builds the form.
 */
final class SectionsObserver implements Observer {

    final LoadSectionsTask task;

    SectionsObserver(LoadSectionsTask task) {
        super();
        this.task = task;
    }

    @Override
    public final void onChanged(Object value) {
        // The cast assumes the observed value is always a DeskModelWrapper; any other type throws
        // ClassCastException.
        DeskModelWrapper wrapper = (DeskModelWrapper) value;
        // On error the progress bar and form are hidden (8 is View.GONE), and the handler gets
        // false as its second argument.
        if (wrapper.getException() != null) {
            task.observer.activity.progressBar.setVisibility(8);
            task.observer.activity.handleError(wrapper.getException(), false);
            task.observer.activity.scrollView.setVisibility(8);
            return;
        }
        // The flag makes the form get built once; later emissions with data are ignored.
        if (!task.observer.activity.isInitialized) {
            task.observer.activity.isInitialized = true;
            List preFillFields = task.observer.activity.ruleEvaluator.preFillFieldsByKey.get(task.observer.departmentId);
            // This is the same lookup as the line above; with no pre-fill list for this key,
            // validation is skipped and the form is built directly.
            if (task.observer.activity.ruleEvaluator.preFillFieldsByKey.get(task.observer.departmentId) != null) {
                RuleEvaluator evaluator = task.observer.activity.ruleEvaluator;
                // The data is assumed to be an ArrayList of TicketSection; a null list would throw
                // here.
                ArrayList sections = (ArrayList) wrapper.getData();
                String sectionKey = task.observer.departmentId;
                // Collects every pre-fill entry that matched a field, whether or not its value
                // passed the checks, and replaces the stored list for this key.
                List validatedFields = new ArrayList();
                for (Iterator iterator = sections.iterator(); iterator.hasNext();) {
                    TicketSection section = (TicketSection) iterator.next();
                    for (TicketField ticketfield : section.getFields()) {
                        String apiName;
                        // Prefilled contact values are keyed by contact name
                        if ("contactId".equalsIgnoreCase(ticketfield.getApiName()))
                        {
                            apiName = "contactName";
                        } else
                        {
                            apiName = ticketfield.getApiName();
                        }
                        // -1 means no pre-fill entry for this field; the field is left untouched
                        // and nothing is added to the list.
                        int i = RuleEvaluator.indexOfField(preFillFields, apiName);
                        if (i != -1)
                        {
                            PreFillTicketField prefillticketfield = (PreFillTicketField) preFillFields.get(i);
                            String type = ticketfield.getType();
                            List allowedValues = ticketfield.getAllowedValues();
                            Object fieldValue = prefillticketfield.getFieldValue();
                            // Type names are compared without case, so "Picklist" and "PICKLIST"
                            // take the same branch.
                            if ("lookup".equalsIgnoreCase(type))
                            {
                                // Lookup fields are only logged; their entry is still added to the
                                // list below.
                                ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is ").append(type).append(" and cannot be pre filled.").toString());
                            } else
                            if ("date".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    // The parse result is not used and the field value is not set
                                    // here, so a date is only checked for being a String.
                                    RuleEvaluator.parseDate((String) fieldValue);
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is Date. The given value is invalid date format.").toString());
                                }
                            } else
                            if ("datetime".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    RuleEvaluator.parseDateTime((String) fieldValue, false);
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is Date time. The given value is invalid date time format.").toString());
                                }
                            } else
                            if ("multiselect".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof List))
                                {
                                    // Every item of the given list must appear in the allowed
                                    // values; an empty list passes. A null allowed-values list
                                    // would throw.
                                    if (!allowedValues.containsAll((List) fieldValue))
                                    {
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is Multi select. The given value contains not allowed values.").toString());
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is Multi select. And the value should be List of allowed values. The given value is invalid.").toString());
                                }
                            } else
                            if ("picklist".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    if (!allowedValues.contains((String) fieldValue))
                                    {
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" fields is PickList. The given value is not present in allowed values.").toString());
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is PickList. The given value is invalid.").toString());
                                }
                            } else
                            if ("boolean".equalsIgnoreCase(type))
                            {
                                // Only an actual Boolean object passes; the string "true" is
                                // logged as invalid.
                                if (!(fieldValue instanceof Boolean))
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is Boolean. The given value is invalid.").toString());
                                }
                            } else
                            if ("email".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    String stringValue = (String) fieldValue;
                                    // EMAIL_ADDRESS must match the whole string, so leading or
                                    // trailing spaces fail.
                                    if (Patterns.EMAIL_ADDRESS.matcher(stringValue).matches())
                                    {
                                        RuleEvaluator.setFieldValue(ticketfield, stringValue);
                                    } else
                                    {
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is Email. The given value is invalid.").toString());
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is Email. The given value is invalid.").toString());
                                }
                            } else
                            if ("currency".equalsIgnoreCase(type) || "decimal".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    String stringValue = (String) fieldValue;
                                    // The return value is ignored; only the decimal-place count
                                    // below limits the value.
                                    ticketfield.getMaxLength();
                                    // The number of digits after the point is checked against the
                                    // field's decimal places.
                                    if (RuleEvaluator.isValidDecimal(stringValue, ticketfield.getDecimalPlaces()))
                                    {
                                        RuleEvaluator.setFieldValue(ticketfield, stringValue);
                                    } else
                                    {
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is ").append(type).append(". The given value is invalid.").toString());
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is ").append(type).append(". The given value is invalid.").toString());
                                }
                            } else
                            if ("phone".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    String stringValue = (String) fieldValue;
                                    if (Patterns.PHONE.matcher(stringValue).matches())
                                    {
                                        RuleEvaluator.setFieldValue(ticketfield, stringValue);
                                    } else
                                    {
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is Phone. The given value is invalid.").toString());
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is Phone. The given value is invalid.").toString());
                                }
                            } else
                            if ("percent".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    String stringValue = (String) fieldValue;
                                    // Accepts digits with an optional fraction and an optional
                                    // trailing percent sign, e.g. "12", "12.5" and "12.5%"; "-3",
                                    // ".5" and "12." are rejected.
                                    if (stringValue.matches("^\\d+(\\.\\d+)?(%)?$"))
                                    {
                                        RuleEvaluator.setFieldValue(ticketfield, stringValue);
                                    } else
                                    {
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is ").append(type).append(". The given value is invalid.").toString());
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is ").append(type).append(". The given value is invalid.").toString());
                                }
                            } else
                            if ("url".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    String stringValue = (String) fieldValue;
                                    if (Patterns.WEB_URL.matcher(stringValue).matches())
                                    {
                                        RuleEvaluator.setFieldValue(ticketfield, stringValue);
                                    } else
                                    {
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is URL. The given value is invalid.").toString());
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is URL. The given value is invalid.").toString());
                                }
                            } else
                            if ("number".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    String stringValue = (String) fieldValue;
                                    // isDigitsOnly returns true for an empty string, so "" is set
                                    // as a number; signs and points are rejected.
                                    if (TextUtils.isDigitsOnly(stringValue))
                                    {
                                        RuleEvaluator.setFieldValue(ticketfield, stringValue);
                                    } else
                                    {
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is Number. The given value is invalid.").toString());
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is Number. The given value is invalid.").toString());
                                }
                            } else
                            if ("text".equalsIgnoreCase(type) || "textarea".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    String stringValue = (String) fieldValue;
                                    // Text fields take any String, empty included, with no length
                                    // check here.
                                    RuleEvaluator.setFieldValue(ticketfield, stringValue);
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage((new StringBuilder()).append(ticketfield.getApiName()).append(" field is ").append(type).append(". The given value is invalid.").toString());
                                }
                            }
                            // Added even when the value failed validation or the type matched no
                            // branch, so later steps still see the entry.
                            validatedFields.add(preFillFields.get(i));
                        }
                    }
                }

                // Overwrites the original list for this key with only the entries whose API name
                // matched a field in these sections.
                evaluator.preFillFieldsByKey.put(sectionKey, validatedFields);
            }
            // Builds the form from the same section list that was just pre-filled, then updates
            // the options menu.
            AddEditTicketActivity.buildForm(task.observer.activity, task.observer.activity, (ArrayList) wrapper.getData(), task.observer.departmentId);
            AddEditTicketActivity.finishFormLoading(task.observer.activity);
            task.observer.activity.supportInvalidateOptionsMenu();
        }
    }
}
