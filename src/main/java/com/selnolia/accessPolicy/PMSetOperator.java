/*
 * Provides named set operations for combining sets of values: union, intersection, and an
 * intersection whose second operand holds regular expressions. Callers get one of three shared,
 * stateless instances through getInstance by name. They then either fold a whole list of sets with
 * evaluate(List) or combine two sets with evaluate(Set, Set, ...). The list form combines sets
 * left to right, so with the regex operator the first set supplies the candidate strings and each
 * later set supplies patterns. The toString values are HTML entities used to display the operator
 * symbol.
 */
package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract superclass of PMSet operators. Extensible set of set operators.
 */
public abstract class PMSetOperator 
{
    private static final Logger log = LogManager.getLogger(PMSetOperator.class);
    public static final PMSetOperator OP_INTERSECTION = new IntersectionOperator();
    public static final PMSetOperator OP_UNION = new UnionOperator();
    public static final PMSetOperator OP_REGEXINTERSECTION = new RegexIntersectionOperator();

    /**
     * Matching is exact and case-sensitive, so any other name, such as "union", returns null and
     * callers must check the result. Passing null throws a NullPointerException.
     */
    public static PMSetOperator getInstance(String s) 
    {
        if (s.equals("Intersection"))   return OP_INTERSECTION;
        if (s.equals("Union"))          return OP_UNION;
        if (s.equals("RegexIntersection"))  return OP_REGEXINTERSECTION;
        return null;
    }

    public abstract Set evaluate(List listOfSets);
    public abstract Set evaluate(Set set1, Set set2, PolicyManagerTraceBuffer tbuf);

    private static class UnionOperator extends PMSetOperator 
    {
        public Set evaluate(List listOfSets) 
        {
            // Starts from a fresh empty set and adds every element of each listed set into it, so
            // no input set is modified. An empty list yields an empty set.
            Set resultSet = new HashSet();
            for (Iterator iter = listOfSets.iterator(); iter.hasNext(); ) 
            {
                Set set = (Set) iter.next();
                if (resultSet == null)  resultSet = set;
                else                    resultSet = union(resultSet, set);
            }
            return resultSet;
        }

        /**
         * Adds into resultSet itself and returns it. The two-set evaluate hands it a copy of set1,
         * so neither of its sets is modified.
         */
        protected Set union(Set resultSet, Set set) 
        {
            for (Iterator iter = set.iterator(); iter.hasNext(); ) 
            {
                Object obj = iter.next();
                resultSet.add(obj);
            }
            return resultSet;
        }

        public Set evaluate(Set set1, Set set2, PolicyManagerTraceBuffer tbuf) 
        {
            return union(new HashSet(set1), set2);
        }

        public String toString() { return "&cup;"; }
    }

    private static class IntersectionOperator extends PMSetOperator 
    {
        IntersectionOperator()
        {
            
        }
        
        public Set evaluate(List listOfSets) 
        {
            if (listOfSets.size() == 0)
                return new HashSet(0);
            // An empty list was handled above. With one set, that same set object is returned
            // rather than a copy. With more sets, each step builds a new set from the running
            // result, keeping only elements the next set contains: {a,b,c}, {b,c}, {c,d} gives
            // {b,c} and then {c}.
            Set resultSet = null;
            for (Iterator iter = listOfSets.iterator(); iter.hasNext(); ) 
            {
                Set set = (Set) iter.next();
                if (resultSet == null)  
                    resultSet = set;
                else
                    resultSet = intersect(resultSet, set);
            }
            return resultSet;
        }

        public Set evaluate(Set set1, Set set2, PolicyManagerTraceBuffer tbuf) 
        {
            return intersect(set1, set2);
        }

        protected Set intersect(Set set1, Set set2) 
        {
            Set resultSet = new HashSet();
            // A null or empty operand short-circuits to an empty result. Otherwise the elements of
            // set1 are kept when set2 contains them, and neither input is modified.
            if (set1 == null || set2 == null || set1.isEmpty() || set2.isEmpty())
                return resultSet;
            
            Iterator iterator = set1.iterator();
            while (iterator.hasNext()) 
            {
                Object obj = iterator.next();
                if (set2.contains(obj)) 
                    resultSet.add(obj);                
            }
            return resultSet;
        }

        public String toString() { return "&cap;"; }
    }

    private static class RegexIntersectionOperator extends IntersectionOperator 
    {
    	public RegexIntersectionOperator()
        {
            
        }
        
        /**
         * Overrides the element test. Each entry of regexSet is compiled as a pattern that must
         * match a whole string of set1, so set1 = {"a.b", "c"} with regexSet = {"a\\..*"} gives
         * {"a.b"}. Elements of both sets must be Strings or the casts throw ClassCastException,
         * and an invalid pattern throws PatternSyntaxException. Patterns are recompiled on every
         * call.
         */
        protected Set intersect(Set set1, Set regexSet) 
        {
            Set resultSet = new HashSet();
            Iterator iterator = regexSet.iterator();
            while (iterator.hasNext()) 
            {
                String structRegEx = (String) iterator.next();
                Pattern p = Pattern.compile(structRegEx);
                Iterator iterator1 = set1.iterator();
                while (iterator1.hasNext()) 
                {
                    String structStr = (String) iterator1.next();
                    Matcher m = p.matcher(structStr);
                    if (m.matches())
                        resultSet.add(structStr);
                }
            }
            return resultSet;
        }

        public String toString() { return "Regex&cap;"; }
    }
}
