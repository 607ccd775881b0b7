/*
 * Defines the comparison operators that comparative policy expressions apply to two evaluated
 * terms. Each operator is a stateless singleton that getInstance looks up by its configuration
 * name. Every operator returns a boxed Boolean from execute, renders itself for trace output
 * through toString, and reports an integer code through getDsQueryCode. The five registered
 * instances are created once in static fields, and the static initializer places them in a name
 * map, so every lookup shares those objects.
 */
package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class PMBinaryOperator
{

    abstract Boolean execute(Object term1, Object term2, PolicyManagerTraceBuffer traceBuffer);

    public abstract String toString();

    abstract int getDsQueryCode();

    /**
     * Returns the shared instance registered under the exact, case-sensitive key, such as
     * "GreaterThan"; any string not put into the map in the static block yields null.
     */
    static PMBinaryOperator getInstance(String operatorString)
    {
        return (PMBinaryOperator) m_operatorNameMap.get(operatorString);
    }

    static class Equals extends PMBinaryOperator
    {
        public Boolean execute(Object term1, Object term2, PolicyManagerTraceBuffer traceBuffer)
        {
            Boolean result;

            // Equality goes by toString, so values of different types can match: an Integer 5 and
            // the String "5" both render as "5" and give TRUE.
            if (term1 != null && term2 != null)
                // Compare string representations.
                result = new Boolean(term1.toString().equals(term2.toString()));
            else
                // At least one is null; compare the pointers to see whether they are the same
                // null objects.
                result = new Boolean(term1 == term2);

            return result;
        }

        public int getDsQueryCode()
        {   return 3;  }

        public String toString()
        {   return " == ";  }
    }

    static class NotEquals extends PMBinaryOperator
    {
        public Boolean execute(Object term1, Object term2, PolicyManagerTraceBuffer traceBuffer)
        {
            Boolean result;

            // This is the exact negation of Equals: with both terms present the strings are
            // compared, and with a null on either side the result is TRUE unless both are null.
            if (term1 != null && term2 != null)
                // Compare string representations.
                result = new Boolean(!term1.toString().equals(term2.toString()));
            else
                // At least one is null; compare the pointers to see whether they are the same
                // null objects.
                result = new Boolean(term1 != term2);

            return result;
        }

        public int getDsQueryCode()
        {   return 5;  }

        public String toString()
        {   return " != ";  }
    }

    static class GreaterThan extends PMBinaryOperator
    {
        Boolean execute(Object term1, Object term2, PolicyManagerTraceBuffer traceBuffer)
        {
            Boolean result;
            // A null on either side gives FALSE rather than an exception, so a missing property
            // never passes a greater-than test.
            if (term1 != null && term2 != null)
            {
                // term1 must implement Comparable and accept term2's type. For Integer 5 against
                // Integer 3, compareTo is positive and the result is TRUE, while an Integer
                // against a String throws ClassCastException out of execute.
                Comparable comparable = (Comparable) term1;
                result = new Boolean(comparable.compareTo(term2) > 0);
            }
            else
            // At least one is null.
            result = Boolean.FALSE;

            return result;
        }

        int getDsQueryCode()
        {   return 6;  }

        public String toString()
        {   return " > ";  }
    }

    static class LessThan extends PMBinaryOperator
    {
        Boolean execute(Object term1, Object term2, PolicyManagerTraceBuffer traceBuffer)
        {
            Boolean result;

            if (term1 != null && term2 != null)
            {
                // The same as GreaterThan with the sign reversed: 3 against 5 compares negative
                // and gives TRUE, and equal values give FALSE for both operators.
                Comparable comparable = (Comparable) term1;
                result = new Boolean(comparable.compareTo(term2) < 0);
            }
            else
            // At least one is null.
            result = Boolean.FALSE;

            return result;
        }

        int getDsQueryCode()
        {   return 8;  }

        public String toString()
        {   return " < ";  }
    }

    static class In extends PMBinaryOperator
    {
        public Boolean execute(Object arg1, Object arg2, PolicyManagerTraceBuffer traceBuffer)
        {
            // arg2 is the container and arg1 the sought member. Membership uses the collection's
            // own contains, so a HashSet matches by equals and hashCode, not by the string
            // comparison Equals uses.
            if (arg2 instanceof Collection)
            {
                Collection collection = (Collection) arg2;
                Boolean result = new Boolean(collection.contains(arg1));
                return result;
            }
            else
                throw new IllegalArgumentException("PMBinaryOperator.In.execute(arg1, arg2): arg2 must be a collection. " +
                                                   "arg2.getClass.getName()=" + (arg2 == null ? null : arg2.getClass().getName()));
        }

        public int getDsQueryCode()
        {   return 3;  }

        public String toString()
        {   return " In ";  }
    }

    static class NotIn extends PMBinaryOperator
    {
        public Boolean execute(Object arg1, Object arg2, PolicyManagerTraceBuffer traceBuffer)
        {
            // The same test as In with the outcome negated; a null or non-collection arg2 throws
            // IllegalArgumentException here as well.
            if (arg2 instanceof Collection)
            {
                Collection collection = (Collection) arg2;
                Boolean result = new Boolean(!collection.contains(arg1));
                return result;
            }
            else
                throw new IllegalArgumentException("PMBinaryOperator.In.execute(arg1, arg2): arg2 must be a collection. " +
                                                   "arg2.getClass.getName()=" + (arg2 == null ? null : arg2.getClass().getName()));
        }

        public int getDsQueryCode()
        {
            return -1;
        }

        public String toString()
        {   return " NotIn ";  }
    }

    private static final Logger log = LogManager.getLogger(PMBinaryOperator.class);

    static final PMBinaryOperator EQUALS = new Equals();
    static final PMBinaryOperator NOT_EQUALS = new NotEquals();
    static final PMBinaryOperator GREATER_THAN = new GreaterThan();
    static final PMBinaryOperator LESS_THAN = new LessThan();
    static final PMBinaryOperator IN = new PMBinaryOperator.In();

    /**
     * Keyed by the operator names used in policy configuration; the static block fills it once
     * during class initialization, and afterwards getInstance only reads it.
     */
    private static final Map m_operatorNameMap = new HashMap();

    static
    {
        m_operatorNameMap.put("Equals", EQUALS);
        m_operatorNameMap.put("NotEquals", NOT_EQUALS);
        m_operatorNameMap.put("GreaterThan", GREATER_THAN);
        m_operatorNameMap.put("LessThan", LESS_THAN);
        m_operatorNameMap.put("In", IN);
    }


}
