package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.EntitlementContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Source of one operand of a policy term; get reads it afresh for each entitlement context.
 */
abstract class PMAccessor
{
    abstract Object get(EntitlementContext context);

    /**
     * A Set result is returned as the same instance. Any other Collection is copied into a new
     * HashSet, so duplicates collapse. Anything else, null included, becomes a one-element set, so
     * a null value gives {null}, not an empty set.
     */
    Set getAsSet(EntitlementContext context)
    {
        Object obj = get(context);
        if (obj instanceof Set)
            return (Set) obj;
        else if (obj instanceof Collection)
        {
            Collection collection = (Collection) obj;
            HashSet set = new HashSet(collection);
            return set;
        }
        else
        {
            HashSet set = new HashSet();
            set.add(obj);
            return set;
        }
    }

    /**
     * Reads a value through a chain of public no-argument getters, starting from the context's
     * actor.
     */
    static class UserPropertyAccessor extends PMAccessor
    {
        private final String m_propertyDottedName;
        private final java.util.List m_methodNameList = new java.util.LinkedList();

        /**
         * The "propertySpec" is a user's property name that is
         * a sequence of one or more instance variables of the
         * actor object, separated by spaces.  Example:
         * <pre>m_uam getCreatedBy m_user countryCode</pre>
         */
        UserPropertyAccessor(String propertyDottedName)
        {
            m_propertyDottedName = propertyDottedName;
            // StringTokenizer splits on whitespace, so the parts are space-separated, not dotted.
            // A blank spec gives no getters, and get then returns the actor itself.
            StringTokenizer tok = new StringTokenizer(propertyDottedName);
            while (tok.hasMoreTokens())
            {
                String propertyName = tok.nextToken();
                String methodName = Utility.formGetterMethodName(propertyName);
                m_methodNameList.add(methodName);
            }
        }

        Object get(EntitlementContext context)
        {
            Object object = context.getActor();
            for (Iterator iterator = m_methodNameList.iterator(); iterator.hasNext();)
            {
                String methodName = (String) iterator.next();
                try
                {
                    // The class is taken from the current value at each step, so each getter is
                    // looked up on the runtime type returned by the one before; a null value fails.
                    Class cl = object.getClass();
                    // getMethod finds public methods only, inherited ones included. The null
                    // arrays mean no parameters.
                    Method method = cl.getMethod(methodName, (java.lang.Class[]) null);
                    object = method.invoke(object, (java.lang.Object[]) null);
                }
                catch (Exception e)
                {
                    // Any lookup, access or getter failure is logged and ends the whole chain with
                    // null, never a partial value.
                    log.error(e, e);
                    return null;
                }
            }
            return object;
        }

        public String toString()
        {
            return "com.selnolia.dcm.entitlement.PMAccessor.UserPropertyAccessor{" +
                "m_propertyDottedName='" + m_propertyDottedName + '\'' +
                ", m_methodNameList=" + (m_methodNameList == null ? null : "size:" + m_methodNameList.size() + m_methodNameList) +
                '}' +
                "\n";
        }

    }

    /**
     * This class presumes that the business object's name is found in the
     * first n words of the property spec, where n>=1.
     * It also presumes that selectable properties start
     * with a lowercase character.
     */
    static class ServiceObjectAccessor extends PMAccessor
    {
        private final String m_dottedPropertySpec;
        private final String m_objectName;
        private final java.util.List m_methodNameList = new java.util.LinkedList();

        /**
         *  This class presumes that the business object's name is found in the
         * first n words of the property spec, where n>=1.
         * It also presumes that selectable properties start
         * with a lowercase character.
         */
        ServiceObjectAccessor(String dottedPropertySpec)
        {
            // Example: "a b Widget price" gives object name "a.b.Widget" and one getter for
            // "price". The first token whose first character is unchanged by toUpperCase ends the
            // name, so a leading digit ends it too. If no token does, every token goes into the
            // name, which then ends in '.', and no getters are left.
            m_dottedPropertySpec = dottedPropertySpec;
            StringTokenizer tok = new StringTokenizer(dottedPropertySpec);

            // Get the object name
            StringBuffer buf = new StringBuffer();
            while (tok.hasMoreTokens())
            {
                String s = tok.nextToken();
                buf.append(s);
                if (s.length() > 0)
                {
                    String c = s.substring(0, 1);
                    if (c.equals(c.toUpperCase()))
                        // The end of the object name has been found.
                        break;
                    else
                        buf.append('.');
                }
            }
            m_objectName = buf.toString();

            // Get the properties
            while (tok.hasMoreTokens())
            {
                String propertyName = tok.nextToken();
                String methodName = Utility.formGetterMethodName(propertyName);
                m_methodNameList.add(methodName);
            }
        }

        Object get(EntitlementContext context)
        {
            Object object;
            try
            {
                object = OMWrapper.getObjectByName(m_objectName);
            }
            catch (ICCException e)
            {
                // A failed lookup is logged and yields null before any getter runs.
                log.error(e, e);
                return null;
            }

            for (Iterator iterator = m_methodNameList.iterator(); iterator.hasNext();)
            {
                String methodName = (String) iterator.next();
                try
                {
                    Class cl = object.getClass();
                    Method method = cl.getMethod(methodName, (java.lang.Class[]) null);
                    object = method.invoke(object, (java.lang.Object[]) null);
                }
                catch (Exception e)
                {
                    log.error(e, e);
                    return null;
                }
            }
            return object;
        }

        public String toString()
        {
            return "com.selnolia.dcm.entitlement.PMAccessor.ServiceObjectAccessor{" +
                "m_dottedPropertySpec='" + m_dottedPropertySpec + '\'' +
                ", m_objectName='" + m_objectName + '\'' +
                ", m_methodNameList=" + (m_methodNameList == null ? null : "size:" + m_methodNameList.size() + m_methodNameList) +
                '}' +
                "\n";
        }
    }

    /**
     * Returns the same configured value for every context.
     */
    static class LiteralAccessor extends PMAccessor
    {
        private final Object m_object;

        LiteralAccessor(Object object)
        {
            m_object = object;
        }

        Object get(EntitlementContext context)
        {
            return m_object;
        }
    }

    private static final Logger log = LogManager.getLogger(PMAccessor.class);
}
