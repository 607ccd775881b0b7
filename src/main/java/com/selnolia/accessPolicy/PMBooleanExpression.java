/*
 * Builds and evaluates tree-shaped access rules: And and Or containers hold child expressions, and
 * the leaves are Always, Never, Not, or comparative and set expressions built by their own
 * configurers. XMLConfigurer turns a BooleanExpression element into this tree, recursing through
 * parseSubexpression for nested elements. Once built, the tree is used three ways. evaluate
 * decides access for one resource while writing a readable trace, makeQueryBuilder turns the same
 * logic into a query builder for a bean class, and supportsPredictiveAccessControl asks whether
 * every part can take that query form. Containers stop early when evaluating and when checking
 * support, and the shared trace buffer is appended to in the order the tree is walked.
 */
package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.EntitlementContext;
import com.selnolia.api.accessPolicy.PolicyManagerConfigurationException;
import com.selnolia.api.accessPolicy.PolicyManagerQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class PMBooleanExpression
{

    /**
     * Implementations append their own rendering to traceBuffer while deciding, so the buffer
     * shows the parts of the expression that were actually visited.
     */
    abstract Boolean evaluate(Object resource, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer);

    abstract PolicyManagerQueryBuilder makeQueryBuilder(Class beanClass, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer);

    public abstract boolean supportsPredictiveAccessControl(String methodName,
                                                            EntitlementContext context,
                                                            PolicyManagerTraceBuffer traceBuffer);

    /**
     * An immutable pairing of a message with a boolean outcome.
     */
    static class PMExpressionResult
    {
        private final String m_message;
        private final boolean m_result;

        public PMExpressionResult(String message, boolean result)
        {
            m_message = message;
            m_result = result;
        }

        public String getMessage()
        {
            return m_message;
        }

        public boolean getResult()
        {
            return m_result;
        }

    }

    /**
     * Holds child expressions in insertion order, which is the order that evaluation, query
     * building and the trace follow; the And and Or forms differ only in how they combine results.
     */
    abstract static class ContainerExpression extends PMBooleanExpression
    {
        private final java.util.List m_expressions = new java.util.LinkedList();

        void addExpression(PMBooleanExpression expression)
        {
            m_expressions.add(expression);
        }

        Iterator getExpressionsIterator()
        {
            return m_expressions.iterator();
        }

        int getExpressionsCount()
        {
            return m_expressions.size();
        }

        public String toString()
        {
            return "ContainerExpression{" + m_expressions + "}\n";
        }

        public boolean supportsPredictiveAccessControl(
            String methodName, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer)
        {
            // Starts true, so an empty container reports support. Each child must agree, and the
            // loop stops at the first child that does not, leaving later children unasked and
            // untraced.
            boolean result = true; // cumulative test result

            Iterator iterator = getExpressionsIterator();
            while (iterator.hasNext())
            {
                PMBooleanExpression accessExpression = (PMBooleanExpression) iterator.next();
                result = result && accessExpression.
                    supportsPredictiveAccessControl(methodName, context, traceBuffer);
                if (!result)
                    break;
            }

            // The same label is written for both And and Or containers, after the trace phrases of
            // all the children that were asked.
            traceBuffer.appendPhrase("[And/OrExpression.supportsPredictiveAccessControl](", String.valueOf(result), ")");

            return result;
        }
    }

    static class AndListAccessExpression extends ContainerExpression
    {

        Boolean evaluate(Object resource, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer)
        {
            traceBuffer.appendPhrase("(");

            // Iterate through the expressions.
            Boolean result = Boolean.TRUE;
            // An empty list leaves the result TRUE, so an And with no children grants access.
            Iterator iterator = getExpressionsIterator();
            while (iterator.hasNext())
            {
                PMBooleanExpression accessExpression = (PMBooleanExpression) iterator.next();
                Boolean innerResult = accessExpression.evaluate(resource, context, traceBuffer);

                // Short-circuits on the first FALSE: with children A, B and C where B is false,
                // the trace reads "(A && B)" and C is neither evaluated nor traced.
                if (innerResult.equals(Boolean.FALSE))
                {
                    result = Boolean.FALSE;
                    break;
                }
                // The separator is written only when the current child passed and another follows,
                // so no trailing " && " appears.
                if (iterator.hasNext())
                    traceBuffer.appendPhrase(" && ");
            }
            traceBuffer.appendPhrase(")");
            return result;
        }

        PolicyManagerQueryBuilder makeQueryBuilder(Class beanClass, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer)
        {
            // A single child's builder is returned unwrapped, with no one-element And list around
            // it; otherwise each child's builder is made in order and the list is combined.
            if (getExpressionsCount() == 1)
            {
                PMBooleanExpression expression = (PMBooleanExpression) getExpressionsIterator().next();
                return expression.makeQueryBuilder(beanClass, context, traceBuffer);
            }

            java.util.List queryBuilderList = new java.util.LinkedList();
            Iterator iterator = getExpressionsIterator();
            while (iterator.hasNext())
            {
                PMBooleanExpression expression = (PMBooleanExpression) iterator.next();
                queryBuilderList.add(expression.makeQueryBuilder(beanClass, context, traceBuffer));
            }
            return PMQueryBuilder.AndListQueryBuilder.make(queryBuilderList);
        }
    }

    static class OrListAccessExpression extends ContainerExpression
    {
        Boolean evaluate(Object resource, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer)
        {
            // Starts FALSE, so an Or with no children denies. The first TRUE child ends the loop:
            // with A false and B true the trace reads "(A || B)".
            Boolean result = Boolean.FALSE;

            traceBuffer.appendPhrase("(");

            Iterator iterator = getExpressionsIterator();
            while (iterator.hasNext())
            {
                PMBooleanExpression accessExpression = (PMBooleanExpression) iterator.next();
                Boolean innerResult = accessExpression.evaluate(resource, context, traceBuffer);

                if (innerResult.equals(Boolean.TRUE))
                {
                    result = Boolean.TRUE;
                    break;
                }
                if (iterator.hasNext())
                    traceBuffer.appendPhrase(" || ");
            }

            traceBuffer.appendPhrase(")");

            return result;
        }

        /**
         * The same single-child shortcut as the And form; with more children the builders are
         * combined into an Or list.
         */
        PolicyManagerQueryBuilder makeQueryBuilder(Class beanClass, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer)
        {
            if (getExpressionsCount() == 1)
            {
                PMBooleanExpression expression = (PMBooleanExpression) getExpressionsIterator().next();
                return expression.makeQueryBuilder(beanClass, context, traceBuffer);
            }

            java.util.List queryBuilderList = new java.util.LinkedList();
            Iterator iterator = getExpressionsIterator();
            while (iterator.hasNext())
            {
                PMBooleanExpression expression = (PMBooleanExpression) iterator.next();
                queryBuilderList.add(expression.makeQueryBuilder(beanClass, context, traceBuffer));
            }
            return PMQueryBuilder.OrListQueryBuilder.make(queryBuilderList);
        }
    }

    static class AlwaysAccessExpression extends PMBooleanExpression
    {
        /**
         * Uses the shared always-builder constant, whereas Never creates its own builder for each
         * instance.
         */
        private final PolicyManagerQueryBuilder m_queryBuilder = PolicyManagerQueryBuilder.QUERY_BUILDER_ALWAYS;

        Boolean evaluate(Object resource, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer)
        {
            traceBuffer.appendPhrase("[Always]");
            return Boolean.TRUE;
        }

        public boolean supportsPredictiveAccessControl(
            String methodName, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer)
        {
            traceBuffer.appendPhrase("[Always.supportsPredictiveAccessControl](true)");
            return true;
        }

        PolicyManagerQueryBuilder makeQueryBuilder(Class beanClass, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer)
        {
            return m_queryBuilder;
        }

        public String toString()
        {
            return "AlwaysAccessExpression{}";
        }
    }

    static class NeverAccessExpression extends PMBooleanExpression
    {
        private final PolicyManagerQueryBuilder m_queryBuilder = new PolicyManagerQueryBuilder.NeverQueryBuilder();

        Boolean evaluate(Object resource, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer)
        {
            traceBuffer.appendPhrase("[Never]");
            return Boolean.FALSE;
        }

        public boolean supportsPredictiveAccessControl(
            String methodName, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer)
        {
            // Reports support just as Always does; both return a fixed builder from
            // makeQueryBuilder regardless of bean class or context.
            traceBuffer.appendPhrase("[Never.supportsPredictiveAccessControl](true)");
            return true;
        }

        PolicyManagerQueryBuilder makeQueryBuilder(Class beanClass, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer)
        {
            return m_queryBuilder;
        }

        public String toString()
        {
            return "com.selnolia.dcm.entitlement.PMBooleanExpression.NeverAccessExpression{" +
                '}';
        }
    }

    ;

    static class NotExpression extends PMBooleanExpression
    {
        private final PMBooleanExpression m_innerExpression;

        public NotExpression(PMBooleanExpression innerExpression)
        {
            m_innerExpression = innerExpression;
        }

        public boolean supportsPredictiveAccessControl(String methodName, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer)
        {
            // Answers false without consulting the inner expression, so any And or Or container
            // that holds a Not also reports no support.
            traceBuffer.appendPhrase("[Not](false)");
            return false;
        }

        PolicyManagerQueryBuilder makeQueryBuilder(Class beanClass, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer)
        {
            return null;
        }

        Boolean evaluate(Object resource, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer)
        {
            // Wraps the inner trace in "!(" and ")" so the negated part stays visible; the inner
            // expression is evaluated in full before the result is inverted.
            traceBuffer.appendPhrase("!(");
            Boolean innerResult = m_innerExpression.evaluate(resource, context, traceBuffer);
            traceBuffer.appendPhrase(")");
            return invert(innerResult);
        }

        /**
         * Maps TRUE to FALSE and FALSE to TRUE by value with equals, so it also handles Boolean
         * objects that are not the shared constants, such as those the binary operators create
         * with new Boolean.
         */
        private Boolean invert(Boolean innerResult)
        {
            if (innerResult.equals(Boolean.TRUE))
                return Boolean.FALSE;
            else if (innerResult.equals(Boolean.FALSE))
                return Boolean.TRUE;
            else
                return innerResult;
        }
    }

    ;

    static class XMLConfigurer
    {
        /**
         * The entry point for one BooleanExpression element; any other tag is rejected. Each
         * element child becomes a subexpression, while text and comment nodes between them are
         * skipped.
         */
        public PMBooleanExpression initialize(PMAccessPolicy accessPolicy, Element expressionElement)
            throws PolicyManagerConfigurationException
        {
            String elementName = expressionElement.getTagName();
            ContainerExpression expression;
            if (!elementName.equals("BooleanExpression"))
            {
                throw new PolicyManagerConfigurationException("Expected Expression tag, found " + elementName);
            }
            // Only a null attribute or exactly "And" gives an And list; any other value, such as
            // "Or" or lowercase "and", gives an Or list.
            String join = expressionElement.getAttribute("Operator");
            if (join != null && !join.equals("And"))
                expression = new OrListAccessExpression();
            else
                expression = new AndListAccessExpression();

            NodeList childNodes = expressionElement.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++)
            {
                Node node = childNodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element el = (Element) node;
                    expression.addExpression(parseSubexpression(accessPolicy, el));
                }
            }
            return expression;
        }

        /**
         * Dispatches on the tag name. Nested BooleanExpression elements recurse through
         * initialize, and comparative and set elements go to their own configurers with the same
         * policy.
         */
        private PMBooleanExpression parseSubexpression(PMAccessPolicy accessPolicy, Element el)
            throws PolicyManagerConfigurationException
        {
            String tagName = el.getTagName();
            if (tagName.equals("Always"))
                return new AlwaysAccessExpression();
            else if (tagName.equals("Never"))
                return new NeverAccessExpression();
            else if (tagName.equals("Not"))
            {
                // Only the first element child of Not is used; any further element children are
                // ignored.
                Element innerElement = getFirstContainedElement(el);
                PMBooleanExpression innerExpression = getInnerExpression(accessPolicy, innerElement);
                return new NotExpression(innerExpression);
            }
            else if (tagName.equals("BooleanExpression"))
                return initialize(accessPolicy, el);
            else if (tagName.equals("ComparativeExpression"))
            {
                PMComparativeExpression.XMLConfigurer initializer = new PMComparativeExpression.XMLConfigurer();
                return initializer.initialize(accessPolicy, el);
            }
            else if (tagName.equals("SetExpression"))
            {
                PMSetExpression.XMLConfigurer initializer = new PMSetExpression.XMLConfigurer();
                return initializer.initialize(accessPolicy, el);
            }
            else
                throw new PolicyManagerConfigurationException("Unknown subexpression: " + tagName);
        }

        private Element getFirstContainedElement(Element el)
            throws PolicyManagerConfigurationException
        {
            NodeList childNodes = el.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++)
            {
                Node node = childNodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    return (Element) node;
                }
            }
            // Reached only when the Not element contains no element child at all.
            throw new PolicyManagerConfigurationException("Expected non-empty \"Not\" expression");
        }

        /**
         * Unlike parseSubexpression, this method accepts no Always or Never element, so a Not
         * around either one fails configuration with the message below.
         */
        private PMBooleanExpression getInnerExpression(PMAccessPolicy accessPolicy, Element el)
            throws PolicyManagerConfigurationException
        {
            String tagName = el.getTagName();
            if (tagName.equals("BooleanExpression"))
                return initialize(accessPolicy, el);
            else if (tagName.equals("ComparativeExpression"))
            {
                PMComparativeExpression.XMLConfigurer initializer = new PMComparativeExpression.XMLConfigurer();
                return initializer.initialize(accessPolicy, el);
            }
            else if (tagName.equals("SetExpression"))
            {
                PMSetExpression.XMLConfigurer initializer = new PMSetExpression.XMLConfigurer();
                return initializer.initialize(accessPolicy, el);
            }
            else
                throw new PolicyManagerConfigurationException("Expected \"Not\" expression to contain " +
                                                              "boolean, comparative, or set expression");
        }
    }

    private final static Logger log = LogManager.getLogger(PMBooleanExpression.class);

}
