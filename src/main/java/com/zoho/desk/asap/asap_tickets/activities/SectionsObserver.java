/*
 * Handles each section list delivered by the load task. On an exception, it hides the progress bar
 * and the scroll view and reports the error. Otherwise it acts only on the first successful
 * delivery: it checks any pre-fill values stored for the current department against the type of
 * each matching ticket field, and writes accepted values into the fields through
 * RuleEvaluator.setFieldValue. It then keeps only the pre-fill entries that matched a field,
 * builds the form, ends loading and refreshes the options menu. All state is reached through
 * task.observer: the activity (its isInitialized flag, views and rule evaluator) and departmentId.
 */
package com.zoho.desk.asap.asap_tickets.activities;

import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import androidx.lifecycle.Observer;

import com.zoho.desk.asap.api.ZohoDeskPortalSDK;
import com.zoho.desk.asap.api.response.TicketField;
import com.zoho.desk.asap.api.response.TicketSection;
import com.zoho.desk.asap.asap_tickets.utils.PreFillTicketField;
import com.zoho.desk.asap.asap_tickets.utils.RuleEvaluator;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

import java.util.ArrayList;
import java.util.List;

final class SectionsObserver implements Observer {

    /**
     * Only used to reach task.observer, which holds the activity being filled and the department
     * id that keys the pre-fill lists.
     */
    final LoadSectionsTask task;

    SectionsObserver(LoadSectionsTask task) {
        this.task = task;
    }

    @Override
    public final void onChanged(Object value) {
        // The value is cast without a check, so anything other than a DeskModelWrapper throws
        // ClassCastException here, and a null value throws NullPointerException on the next line.
        DeskModelWrapper wrapper = (DeskModelWrapper) value;
        // On error the progress bar and form are hidden, and the handler gets false as its second
        // argument.
        if (wrapper.getException() != null) {
            task.observer.activity.progressBar.setVisibility(View.GONE);
            task.observer.activity.handleError(wrapper.getException(), false);
            task.observer.activity.scrollView.setVisibility(View.GONE);
            return;
        }
        // The flag is set before any processing, so later successful deliveries skip the whole
        // block, even if building the form below throws. Error deliveries are not guarded by the
        // flag and are still handled every time.
        if (!task.observer.activity.isInitialized) {
            task.observer.activity.isInitialized = true;
            // Pre-fill lists are stored per department id. The list fetched here is later replaced
            // at the put call below, so an id with no entry gets nothing stored.
            List preFillFields = task.observer.activity.ruleEvaluator.preFillFieldsByKey.get(task.observer.departmentId);
            // With no pre-fill list for this key, validation is skipped and the form is built
            // directly.
            if (preFillFields != null) {
                ArrayList sections = (ArrayList) wrapper.getData();
                List validatedFields = new ArrayList();
                // Every field of every section is visited, and at most one pre-fill entry is
                // matched per field. The order of the new list follows the form's section and
                // field order, not the original pre-fill order.
                for (TicketSection section : (ArrayList<TicketSection>) sections) {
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
                        // A result of -1 means no pre-fill entry has this name. Such fields get no
                        // checks, and nothing is added for them, so pre-fill entries whose name
                        // matches no field on this form are dropped from the stored list.
                        int i = RuleEvaluator.indexOfField(preFillFields, apiName);
                        if (i != -1)
                        {
                            PreFillTicketField prefillticketfield = (PreFillTicketField) preFillFields.get(i);
                            String type = ticketfield.getType();
                            List allowedValues = ticketfield.getAllowedValues();
                            Object fieldValue = prefillticketfield.getFieldValue();
                            // The value's check depends on the field type, compared ignoring case.
                            // Lookup, date, datetime, multiselect, picklist and boolean fields
                            // only get checked and logged here; setFieldValue is called only for
                            // email, currency, decimal, phone, percent, url, number, text and
                            // textarea.
                            if ("lookup".equalsIgnoreCase(type))
                            {
                                ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is " + type + " and cannot be pre filled.");
                            } else
                            if ("date".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    RuleEvaluator.parseDate((String) fieldValue);
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is Date. The given value is invalid date format.");
                                }
                            } else
                            if ("datetime".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    RuleEvaluator.parseDateTime((String) fieldValue, false);
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is Date time. The given value is invalid date time format.");
                                }
                            } else
                            if ("multiselect".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof List))
                                {
                                    // Every listed value must be allowed. For example, allowed [A,
                                    // B, C] with value [A, D] logs, while [A, C] passes. An empty
                                    // list always passes, because containsAll of nothing is true.
                                    if (!allowedValues.containsAll((List) fieldValue))
                                    {
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is Multi select. The given value contains not allowed values.");
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is Multi select. And the value should be List of allowed values. The given value is invalid.");
                                }
                            } else
                            if ("picklist".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    // The check uses the list's equals-based contains, so a value
                                    // that differs only in case from an allowed value is reported
                                    // as not present.
                                    if (!allowedValues.contains(fieldValue))
                                    {
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " fields is PickList. The given value is not present in allowed values.");
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is PickList. The given value is invalid.");
                                }
                            } else
                            if ("boolean".equalsIgnoreCase(type))
                            {
                                if (!(fieldValue instanceof Boolean))
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is Boolean. The given value is invalid.");
                                }
                            } else
                            if ("email".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    String stringValue = (String) fieldValue;
                                    // matches() requires the whole string to fit the platform
                                    // email pattern, so surrounding spaces make the value invalid.
                                    if (Patterns.EMAIL_ADDRESS.matcher(stringValue).matches())
                                    {
                                        RuleEvaluator.setFieldValue(ticketfield, stringValue);
                                    } else
                                    {
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is Email. The given value is invalid.");
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is Email. The given value is invalid.");
                                }
                            } else
                            if ("currency".equalsIgnoreCase(type) || "decimal".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    String stringValue = (String) fieldValue;
                                    // The field's decimal places are passed along so the check can
                                    // depend on the allowed precision. The value is stored
                                    // unchanged as the original string.
                                    if (RuleEvaluator.isValidDecimal(stringValue, ticketfield.getDecimalPlaces()))
                                    {
                                        RuleEvaluator.setFieldValue(ticketfield, stringValue);
                                    } else
                                    {
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is " + type + ". The given value is invalid.");
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is " + type + ". The given value is invalid.");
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
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is Phone. The given value is invalid.");
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is Phone. The given value is invalid.");
                                }
                            } else
                            if ("percent".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    String stringValue = (String) fieldValue;
                                    // The value must be digits with an optional fraction and an
                                    // optional trailing percent sign. "12", "12.5" and "12.5%"
                                    // pass; ".5", "12.", "-3" and "12 %" fail.
                                    if (stringValue.matches("^\\d+(\\.\\d+)?(%)?$"))
                                    {
                                        RuleEvaluator.setFieldValue(ticketfield, stringValue);
                                    } else
                                    {
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is " + type + ". The given value is invalid.");
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is " + type + ". The given value is invalid.");
                                }
                            } else
                            if ("url".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    String stringValue = (String) fieldValue;
                                    // The whole string must match the platform web URL pattern; a
                                    // partial match inside longer text is rejected.
                                    if (Patterns.WEB_URL.matcher(stringValue).matches())
                                    {
                                        RuleEvaluator.setFieldValue(ticketfield, stringValue);
                                    } else
                                    {
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is URL. The given value is invalid.");
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is URL. The given value is invalid.");
                                }
                            } else
                            if ("number".equalsIgnoreCase(type))
                            {
                                if ((fieldValue instanceof String))
                                {
                                    String stringValue = (String) fieldValue;
                                    // TextUtils.isDigitsOnly tests each character with
                                    // Character.isDigit. So "42" passes, while "-42", "4.2" and
                                    // "4,200" fail and are only logged.
                                    if (TextUtils.isDigitsOnly(stringValue))
                                    {
                                        RuleEvaluator.setFieldValue(ticketfield, stringValue);
                                    } else
                                    {
                                        ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is Number. The given value is invalid.");
                                    }
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is Number. The given value is invalid.");
                                }
                            } else
                            if ("text".equalsIgnoreCase(type) || "textarea".equalsIgnoreCase(type))
                            {
                                // Text and textarea values are stored as given, with no format or
                                // length check. Any non-string value is only logged.
                                if ((fieldValue instanceof String))
                                {
                                    String stringValue = (String) fieldValue;
                                    RuleEvaluator.setFieldValue(ticketfield, stringValue);
                                } else
                                {
                                    ZohoDeskPortalSDK.Logger.checkAndLogMessage(ticketfield.getApiName() + " field is " + type + ". The given value is invalid.");
                                }
                            }
                            // The matched entry is kept whether or not its value passed the checks
                            // above, because a failure only writes a log message. Entries for
                            // types not listed above are kept too.
                            validatedFields.add(preFillFields.get(i));
                        }
                    }
                }

                // Replaces the department's pre-fill list with only the matched entries, in form
                // order. A form with no matching fields leaves an empty list stored.
                task.observer.activity.ruleEvaluator.preFillFieldsByKey.put(task.observer.departmentId, validatedFields);
            }
            // Runs whether or not a pre-fill list existed. It receives the same section list that
            // was read for validation, and pre-fill values written by setFieldValue travel in
            // those field objects.
            AddEditTicketActivity.buildForm(task.observer.activity, task.observer.activity, (ArrayList) wrapper.getData(), task.observer.departmentId);
            AddEditTicketActivity.finishFormLoading(task.observer.activity);
            // Asks the activity to rebuild its options menu now that the form has been built and
            // loading has finished.
            task.observer.activity.supportInvalidateOptionsMenu();
        }
    }
}
