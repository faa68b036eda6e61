package com.zoho.desk.asap.asap_tickets.utils;

import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.response.Ticket;
import com.zoho.desk.asap.api.response.TicketField;
import com.zoho.desk.asap.common.utils.ZDPortalPushNotificationInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What the host app gives the ticket form (pre-fill values and visible fields per department, the
 * ticket-created callback, the push handler), and the comparisons that layout and validation rules
 * are made of. A comparison gives 1 when it holds and 0 when it does not; a rule's pattern joins
 * the results by their 1-based position, e.g. "(1and2)or3".
 */
public class RuleEvaluator {
    private static RuleEvaluator instance;

    /** Pre-fill values by department id. */
    public HashMap<String, List<PreFillTicketField>> preFillFieldsByDepartment = new HashMap<>();
    /** The same map as preFillFieldsByDepartment. */
    public HashMap<String, List<PreFillTicketField>> preFillFieldsByKey = preFillFieldsByDepartment;
    /** The api names of the fields to show, by department id; other fields with a pre-fill are hidden and sent. */
    public HashMap<String, List<String>> visibleFieldsByDepartment = new HashMap<>();
    /** Told of each ticket the form creates, or of the error. */
    public ZDPortalCallback.CreateTicketCallback ticketCreatedCallback;
    private final ZDPortalPushNotificationInterface pushNotificationHandler = new HelpCenterPushHandler(this);

    public static RuleEvaluator getInstance() {
        if (instance == null) {
            instance = new RuleEvaluator();
        }
        return instance;
    }

    /** The handler the host hands its push messages to. */
    public ZDPortalPushNotificationInterface getPushNotificationHandler() {
        return pushNotificationHandler;
    }

    public void notifyTicketCreated(Ticket ticket, ZDPortalException exception) {
        if (ticketCreatedCallback == null) return;
        if (exception != null) {
            ticketCreatedCallback.onException(exception);
        } else {
            ticketCreatedCallback.onTicketCreated(ticket);
        }
    }

    public static int compareText(String condition, String value, String expected) {
        boolean result;
        switch (condition == null ? "" : condition.toLowerCase(Locale.US)) {
            case "is": result = value.equals(expected); break;
            case "is not": result = !value.equals(expected); break;
            case "contains": result = value.contains(expected); break;
            case "not contains": result = !value.contains(expected); break;
            case "starts with": result = value.startsWith(expected); break;
            case "ends with": result = value.endsWith(expected); break;
            case "is empty": result = value.isEmpty(); break;
            case "is not empty": result = !value.isEmpty(); break;
            default: result = false;
        }
        return result ? 1 : 0;
    }

    public static int compareNumber(String condition, String value, String expected) {
        String cond = condition == null ? "" : condition.toLowerCase(Locale.US);
        if (cond.equals("is empty")) return value.isEmpty() ? 1 : 0;
        if (cond.equals("is not empty")) return value.isEmpty() ? 0 : 1;
        double number, other;
        try {
            number = Double.parseDouble(value.replace("%", ""));
            other = Double.parseDouble(expected.replace("%", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
        return holds(cond, Double.compare(number, other)) ? 1 : 0;
    }

    /** Dates compare in dateFormat; "between" takes expected and rangeEnd as its bounds. */
    public int compareDate(String condition, String fieldValue, String expected, String rangeEnd, String dateFormat) {
        String cond = condition == null ? "" : condition.toLowerCase(Locale.US);
        if (cond.equals("is empty")) return fieldValue.isEmpty() ? 1 : 0;
        if (cond.equals("is not empty")) return fieldValue.isEmpty() ? 0 : 1;
        Date value = parse(fieldValue, dateFormat), other = parse(expected, dateFormat);
        if (value == null || other == null) return 0;
        if (cond.equals("between")) {
            Date end = parse(rangeEnd, dateFormat);
            return end != null && !value.before(other) && !value.after(end) ? 1 : 0;
        }
        return holds(cond, value.compareTo(other)) ? 1 : 0;
    }

    private static boolean holds(String condition, int comparison) {
        switch (condition) {
            case "is": return comparison == 0;
            case "is not": return comparison != 0;
            case "less than": case "before": return comparison < 0;
            case "greater than": case "after": return comparison > 0;
            case "less or equal": return comparison <= 0;
            case "greater or equal": return comparison >= 0;
            default: return false;
        }
    }

    /**
     * Evaluates pattern over the results (1 = true); "and" binds tighter than "or". An empty
     * pattern needs every result to hold. A position with no result counts as false.
     */
    public static boolean evaluateCondition(String pattern, ArrayList<Integer> results) {
        if (results == null || results.isEmpty()) return false;
        if (pattern == null || pattern.trim().isEmpty()) return !results.contains(0);
        List<String> tokens = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+|and|or|\\(|\\)", java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(pattern);
        while (m.find()) tokens.add(m.group().toLowerCase(Locale.US));
        int[] pos = {0};
        return parseOr(tokens, pos, results);
    }

    private static boolean parseOr(List<String> tokens, int[] pos, ArrayList<Integer> results) {
        boolean value = parseAnd(tokens, pos, results);
        while (pos[0] < tokens.size() && tokens.get(pos[0]).equals("or")) {
            pos[0]++;
            value = parseAnd(tokens, pos, results) | value;
        }
        return value;
    }

    private static boolean parseAnd(List<String> tokens, int[] pos, ArrayList<Integer> results) {
        boolean value = parseTerm(tokens, pos, results);
        while (pos[0] < tokens.size() && tokens.get(pos[0]).equals("and")) {
            pos[0]++;
            value = parseTerm(tokens, pos, results) & value;
        }
        return value;
    }

    private static boolean parseTerm(List<String> tokens, int[] pos, ArrayList<Integer> results) {
        if (pos[0] >= tokens.size()) return false;
        String token = tokens.get(pos[0]++);
        if (token.equals("(")) {
            boolean value = parseOr(tokens, pos, results);
            if (pos[0] < tokens.size() && tokens.get(pos[0]).equals(")")) pos[0]++;
            return value;
        }
        if (!Character.isDigit(token.charAt(0))) return false;
        int index = Integer.parseInt(token) - 1;
        return index >= 0 && index < results.size() && results.get(index) == 1;
    }

    /** "2024-03-05T14:30:00.000Z" (withMillis) or "2024-03-05T14:30:00Z". */
    public static boolean isValidDateTime(String isoDateTime, boolean withMillis) {
        return parseDateTime(isoDateTime, withMillis) != null;
    }

    /** Digits with at most scale digits after the point. */
    public static boolean isValidDecimal(String value, int scale) {
        return value != null && value.matches(scale > 0 ? "^\\d+(\\.\\d{1," + scale + "})?$" : "^\\d+$");
    }

    /** "2024-03-05". */
    public static boolean isValidDate(String isoDate) {
        return parseDate(isoDate) != null;
    }

    public static Date parseDate(String isoDate) {
        return parse(isoDate, "yyyy-MM-dd");
    }

    public static Date parseDateTime(String isoDateTime, boolean withMillis) {
        return parse(isoDateTime, withMillis ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    private static Date parse(String text, String format) {
        if (text == null || format.isEmpty()) return null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateFormat.setLenient(false);
        java.text.ParsePosition position = new java.text.ParsePosition(0);
        Date date = dateFormat.parse(text, position);
        return position.getIndex() == text.length() ? date : null;
    }

    /** Index of apiName in the pre-fill list, or -1. */
    public static int indexOfField(List<PreFillTicketField> preFillFields, String apiName) {
        for (int i = 0; i < preFillFields.size(); i++) {
            if (preFillFields.get(i).getFieldApiName().equals(apiName)) return i;
        }
        return -1;
    }

    /** Records an accepted pre-fill value as the field's default. */
    public static void setFieldValue(TicketField field, String value) {
        field.setDefaultValue(value);
    }
}
