package com.zoho.desk.asap.asap_tickets.utils;

import static com.zoho.desk.asap.asap_tickets.utils.RuleEvaluator.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

/** The comparisons and condition patterns that layout and validation rules are made of. */
public class RuleEvaluatorTest {

    private static ArrayList<Integer> results(Integer... r) {
        return new ArrayList<>(Arrays.asList(r));
    }

    @Test
    public void patternsJoinResultsByPositionAndBeforeOr() {
        assertTrue(evaluateCondition("1", results(1)));
        assertFalse(evaluateCondition("1and2", results(1, 0)));
        assertTrue(evaluateCondition("1 OR 2", results(0, 1)));
        assertTrue(evaluateCondition("1or2and3", results(1, 0, 0)));
        assertFalse(evaluateCondition("(1or2)and3", results(1, 0, 0)));
        assertTrue(evaluateCondition("(1or2)and3", results(0, 1, 1)));
        assertFalse(evaluateCondition("1and4", results(1, 1)));
        assertTrue(evaluateCondition("", results(1, 1)));
        assertFalse(evaluateCondition(null, results(1, 0)));
        assertFalse(evaluateCondition("1", results()));
    }

    @Test
    public void textNumberAndDateComparisons() {
        assertEquals(1, compareText("is", "high", "high"));
        assertEquals(0, compareText("is not", "high", "high"));
        assertEquals(1, compareText("contains", "printer jam", "jam"));
        assertEquals(1, compareText("is empty", "", "x"));
        assertEquals(0, compareText("unknown", "a", "a"));
        assertEquals(1, compareNumber("greater than", "60", "50"));
        assertEquals(1, compareNumber("is", "12.5%", "12.5"));
        assertEquals(0, compareNumber("less than", "abc", "5"));
        RuleEvaluator evaluator = new RuleEvaluator();
        assertEquals(1, evaluator.compareDate("before", "2024-03-04", "2024-03-05", "", "yyyy-MM-dd"));
        assertEquals(1, evaluator.compareDate("between", "2024-03-05", "2024-03-01", "2024-03-31", "yyyy-MM-dd"));
        assertEquals(0, evaluator.compareDate("between", "2024-04-05", "2024-03-01", "2024-03-31", "yyyy-MM-dd"));
        assertEquals(1, evaluator.compareDate("after", "2024-03-05t10:00:00.000z", "2024-03-05t09:00:00.000z", "",
                "yyyy-MM-dd't'HH:mm:ss.SSS'z'"));
    }

    @Test
    public void valueFormats() {
        assertTrue(isValidDecimal("12.34", 2));
        assertFalse(isValidDecimal("12.345", 2));
        assertFalse(isValidDecimal("1.5", 0));
        assertTrue(isValidDate("2024-02-29"));
        assertFalse(isValidDate("2023-02-29"));
        assertFalse(isValidDate("05-03-2024"));
        assertTrue(isValidDateTime("2024-03-05T14:30:00.000Z", true));
        assertFalse(isValidDateTime("2024-03-05 14:30", true));
    }

    @Test
    public void preFillsByKeyAndByDepartmentAreOneMap() {
        RuleEvaluator evaluator = new RuleEvaluator();
        evaluator.preFillFieldsByKey.put("d1", new ArrayList<>(Arrays.asList(new PreFillTicketField("subject", "s", true))));
        assertEquals(0, indexOfField(evaluator.preFillFieldsByDepartment.get("d1"), "subject"));
    }
}
