/*
 * Represents the operands of access policy expressions and builds them from XML configuration.
 * XMLConfigurer.parseTerm reads the term text and the optional DataType attribute. It creates a
 * literal, a property read reflectively from the actor or resource, or a value taken from a named
 * access service. At evaluation, each term computes a raw value from the actor and resource,
 * appends a phrase describing it to the trace buffer, and passes it through wrap to convert it to
 * the configured data type. Property getters are resolved at configuration time for every
 * configured actor or resource class and looked up by runtime class during evaluation.
 */
package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.PolicyManagerAccessService;
import com.selnolia.api.accessPolicy.PolicyManagerConfigurationException;
import com.selnolia.api.accessPolicy.PolicyManagerInvocationException;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * <p>Abstract superclass used to evaluate variables in Access Policy expressions.</p> 
 * <p>Class hierarchy: <pre> * PMTerm
 *     - LiteralTerm
 *     - PropertyTerm
 *       - ActorPropertyTerm
 *       - ResourcePropertyTerm
 *     - AccessServiceTerm
 * </pre></p>
 *
 * <p>Terms can be evaluated. They evaluate to a value.</p>
 */
abstract class PMTerm 
{
    private static final Logger LOGGER = LogManager.getLogger(PMTerm.class);

    /**
     * Original configuration string from which this object was defined.
     */
    private final String m_termSpec;
    /**
     * Target type for wrap; null means values are returned exactly as computed. The one-argument
     * constructor fixes it to String.
     */
    private final Class  m_dataType;

    public PMTerm(String termSpec) 
    {
        m_termSpec = termSpec;
        m_dataType = String.class;
    }

    public PMTerm(Class dataType, String termSpec) 
    {
        m_dataType = dataType;
        m_termSpec = termSpec;
    }

    public String toString()
    {
        return m_termSpec;
    }

    Object wrap(Object obj)
    {
        Object wrapped = null;

        // Values that already have the data type pass through unchanged. So do nulls, and any
        // value when no data type is set.
        if (m_dataType == null || m_dataType.isInstance(obj) || obj == null)
            wrapped = obj;
        else
        {
            // Unfortunately, there is no established reflection API
            // to check assignment compatibility of a type to a Class
            // So make one. We use the constructor.
            Constructor[] constructors = m_dataType.getConstructors();
            // Tries every public one-argument constructor whose parameter type accepts obj. For
            // example, with data type Integer and obj "42", only Integer(String) qualifies and the
            // result is 42. The loop does not stop at a match, so when several constructors accept
            // obj, each is invoked and the result from the last one in getConstructors order is
            // kept.
            for (int i = 0;  i < constructors.length;  i++)
            {
                Constructor constructor = constructors[i]; 
                Class[] parameterTypes = constructor.getParameterTypes();
                if (parameterTypes.length != 1)
                    continue;
                Class parameterClass = parameterTypes[0];
                if (parameterClass.isInstance(obj))
                {
                    try
                    {
                        wrapped = constructor.newInstance(obj);
                    }
                    catch (Exception e)
                    {
                        throw new PolicyManagerInvocationException("Failed to wrap object " + obj + " in datatype " + m_dataType.getName(), e);
                    }
                }
            }
            // Reached with null only when no constructor accepted obj, because a constructor that
            // threw has already raised an exception above.
            if (wrapped == null)
                throw new PolicyManagerInvocationException("No constructor to wrap " + obj + " in datatype " + m_dataType.getName()); 
        }

        return wrapped;
    }

    /**
     * Term.evaluate. Evaluates the term with respect to an actor and a resource and returns a value.
     *
     * @param traceBuffer create a string for debugging.
     */
    abstract Object evaluate(Object actor, Object resource, PolicyManagerTraceBuffer traceBuffer);

    public String getTermSpec()
    {
        return m_termSpec;
    }
    public Class getDataType()
    {
        return m_dataType;
    }

    /**
     * PMTerm subclass to hold a literal value in a term, wrapped in the term's data type.
     */
    static class LiteralTerm extends PMTerm 
    {
        private final String m_literal;

        public LiteralTerm(String termSpec, String literal, Class dataType) 
        {
            super(dataType, termSpec);
            m_literal = literal;
        }

        Object evaluate(Object actor, Object resource, PolicyManagerTraceBuffer traceBuffer) 
        {
            // The debug message prints the actor through its toString but names the resource only
            // by its class.
            if (LOGGER.isDebugEnabled()) 
            {
                StringBuffer sbuf = new StringBuffer("LiteralTerm(");
                sbuf.append(getTermSpec()); 
                sbuf.append(").evaluate(");
                if (actor != null)
                    sbuf.append(actor.toString());
                else
                    sbuf.append("null");
                sbuf.append(", ");
                if (resource != null)
                    sbuf.append(resource.getClass().getName());
                else
                    sbuf.append("null");
                sbuf.append(") -> "); 
                sbuf.append(m_literal);
                LOGGER.debug(sbuf.toString());
            }

            traceBuffer.appendPhrase("LiteralTerm(", m_literal, ")");

            // The literal is wrapped on every evaluation. A conversion failure, such as a
            // non-numeric literal with a numeric data type, therefore surfaces at evaluation
            // rather than at configuration.
            return wrap(m_literal);
        }
    }

    /**
     * Common superclass of ActorPropertyTerm and ResourcePropertyTerm.
     */
    static abstract class PropertyTerm extends PMTerm 
    {
        /**
         * Name of the property. Maps to the getter method.
         */
        protected final String m_elementName;
        /**
         * Keyed by the exact Class each getter was resolved for; the subclasses' findGetter
         * methods extend lookups to subclasses of those classes.
         */
        protected final Map m_methodMap = new HashMap();

        public PropertyTerm(String termSpec, String elementName, Class dataType) 
        {
            super(dataType, termSpec);
            m_elementName = elementName;
        }

        public String getElementName() 
        {
            return m_elementName;
        }

        /**
         * Registers the getter method for a resource or actor class.
         * @param method to invoke property with.
         */
        void addMethod(Class myClass, Method method) 
        {
            m_methodMap.put(myClass, method);
        }

        /**
         * @return true if the method to get the property returns a boolean.
         */
        boolean returnsBoolean() 
        {
            // Only the first getter the map's iterator yields is inspected, so the answer reflects
            // a single registered class. An empty map throws instead.
            for (Iterator iter = m_methodMap.values().iterator(); iter.hasNext(); ) 
            {
                Method method = (Method) iter.next();
                Class returnType = method.getReturnType();
                return returnType.equals(Boolean.class) || returnType.equals(Boolean.TYPE);
            }
            throw new PolicyManagerInvocationException("PMTerm.returnsBoolean(): no methods.");
        }
    }

    /**
     * Term that represents a property of the resource object.
     */
    static class ResourcePropertyTerm extends PropertyTerm 
    {
        /**
         * @param getterMap map of getter methods.
         */
        public ResourcePropertyTerm(String termSpec, String elementName, Map getterMap, Class dataType) 
                throws PolicyManagerConfigurationException 
        {
            super(termSpec, elementName, dataType);

            // getterMap contains one entry per resource class pointing to the getter method for that class. 
            for (Iterator iter = getterMap.keySet().iterator(); iter.hasNext(); ) 
            {
                Class clasz = (Class) iter.next();
                Method method = (Method) getterMap.get(clasz);
                addMethod(clasz, method);
            }
        }

        Object evaluate(Object actor, Object resource, PolicyManagerTraceBuffer trace) 
        {
            try 
            {
                // The resource must be non-null, since its runtime class selects the getter.
                Class resourceClass = resource.getClass();
                Method resourceMethod = findGetter(resourceClass);
                if (resourceMethod == null)
                    throw new PolicyManagerInvocationException("Cannot find method for resource class: " + resourceClass.getName());
                // The getter takes no arguments. Exceptions it throws arrive as
                // InvocationTargetException and are rethrown below together with the term text.
                Object result = resourceMethod.invoke(resource);
                trace.appendPhrase(getTermSpec(), "(", result, ")");
                return wrap(result);
            } 
            catch (IllegalAccessException e) 
            {
                throw new PolicyManagerInvocationException("User Term=" + getTermSpec(), e);
            } 
            catch (InvocationTargetException e) 
            {
                throw new PolicyManagerInvocationException("User Term=" + getTermSpec(), e);
            }
        }

        /**
         * Walks the superclass chain, so a resource whose class extends a configured resource
         * class uses that class's getter. Interfaces are not searched, and a null result means no
         * class in the chain was configured.
         */
        private Method findGetter(Class myClass) 
        {
            Method method = (Method) m_methodMap.get(myClass);
            if (method == null) 
            {
                Class superClass = myClass.getSuperclass();
                if (superClass == null) 
                    method = null;
                else 
                    method = findGetter(superClass);
            }
            return method;
        }
    }

    /**
     * Term that represents a property of the actor object.
     */
    static class ActorPropertyTerm extends PropertyTerm 
    {
        /**
         * @param getterMap map of getter methods.
         */
        public ActorPropertyTerm(String termSpec, String elementName,  Map getterMap, Class dataType) 
                throws PolicyManagerConfigurationException 
        {
            super(termSpec, elementName, dataType);

            // getterMap contains one entry per actor class pointing to the getter method for that class. 
            for (Iterator iter = getterMap.keySet().iterator(); iter.hasNext(); ) 
            {
                Class clasz = (Class) iter.next();
                Method method = (Method) getterMap.get(clasz);
                addMethod(clasz, method);
            }
        }

        Object evaluate(Object actor, Object resource, PolicyManagerTraceBuffer trace) 
        {
            try 
            {
                Object value;
                // A null actor is not an error here: the value is null, it is traced as such, and
                // wrap returns it unchanged.
                if (actor == null)  
                    value = null;
                else
                {
                    Method getter = findGetter(actor.getClass());
                    value = getter.invoke(actor);
                }
                trace.appendPhrase(getTermSpec(), "(", value, ")");
                return wrap(value);
            } 
            catch (IllegalAccessException e) 
            {
                throw new PolicyManagerInvocationException("User Term=" + getTermSpec(), e);
            } 
            catch (InvocationTargetException e) 
            {
                throw new PolicyManagerInvocationException("User Term=" + getTermSpec(), e);
            }
        }

        /**
         * Same superclass walk as the resource lookup, starting from the actor's runtime class.
         */
        private Method findGetter(Class myClass) 
        {
            Method method = (Method) m_methodMap.get(myClass);
            if (method == null) 
            {
                Class superClass = myClass.getSuperclass();
                if (superClass == null) 
                    method = null;
                else 
                    method = findGetter(superClass);
            }
            return method;
        }
    }

    static class AccessServiceTerm extends PMTerm 
    {
        private final PolicyManagerAccessService m_service;

        public AccessServiceTerm(String termSpec, PolicyManagerAccessService service, Class dataType) 
        {
            super(dataType, termSpec);
            m_service = service;
        }

        public PolicyManagerAccessService getService() 
        {
            return m_service;
        }

        Object evaluate(Object actor, Object resource, PolicyManagerTraceBuffer trace) 
        {
            Object value;
            
            // The service decides which side it reads: the actor when isUserAccessor is true,
            // otherwise the resource. The other object is ignored.
            if (m_service.isUserAccessor())
                value = m_service.evaluate(actor);
            else
                value = m_service.evaluate(resource);
            
            trace.appendPhrase(getTermSpec(), "(", value, ")");

            return wrap(value);
        }
    }

    /**
     * Configurer for XMLBuilder. creates a term from XML config.
     */
    static class XMLConfigurer 
    {
        /**
         * Read by parseTerm and makeActorMethodMap for the class lists, the policy manager and
         * error messages. It must therefore be set, as initialize does, before parseTerm is called
         * directly.
         */
        PMAccessPolicy m_accessPolicy; // hack. set this before using.
        private static final Class[] EMPTY_CLASSARRAY = new Class[0];

        PMTerm initialize(PMAccessPolicy accessPolicy, Element termElem) 
            throws PolicyManagerConfigurationException 
        {
            m_accessPolicy = accessPolicy;
            // A missing or empty DataType attribute leads to a null data type, under which
            // evaluated values are not converted.
            String dataTypeName = termElem.getAttribute("DataType");
            String text = Utility.getText(termElem);
            PMTerm term = parseTerm(text, dataTypeName);
            return term;
        }

        public PMTerm parseTerm(String text, String dataTypeName) 
            throws PolicyManagerConfigurationException 
        {
            Class dataTypeClass;
            if (dataTypeName == null || dataTypeName.equals("")) 
                dataTypeClass = null;
            else 
            {
                try 
                {
                    // Class.forName needs a fully qualified name such as java.lang.Integer.
                    dataTypeClass = Class.forName(dataTypeName);
                } 
                catch (ClassNotFoundException e) 
                {
                    throw new PolicyManagerConfigurationException(
                            "Bad datatype, " + dataTypeName + "in term \"" + text +
                            "\" in access policy " + m_accessPolicy.getName(), e);
                }
            }

            PMTerm term;
            if (text.startsWith("\"")) 
            {
                // it's a literal. The XML text is something like
                //
                //     <Term>"bridge"</Term>
                //
                // so the surrounding quotes are stripped.
                String literal = unwrapQuotes(text);
                // unwrapQuotes rejects text that does not also end with a quote or is shorter than
                // three characters, so an empty literal "" cannot be configured.
                if (literal == null)
                    throw new PolicyManagerConfigurationException("Malformed literal term: " + text);
                term = new LiteralTerm(text, literal, dataTypeClass);
            } 
            else 
            {
                // Non-literal terms must have the form prefix.property, for example user.name.
                // StringTokenizer drops empty tokens, so user..name also yields two tokens, while
                // a.b.c is rejected.
                StringTokenizer tok = new StringTokenizer(text, ".");
                if (tok.countTokens() != 2) 
                    throw new PolicyManagerConfigurationException("Cannot interpret Term: " + text);

                String prefix = tok.nextToken();
                String prop = tok.nextToken();

                // Is it an actor or a resource property?
                if (prefix.equalsIgnoreCase("user")) 
                {
                    // For example, user.name resolves to getName on each configured actor class.
                    // Any actor class lacking that public no-argument method fails configuration.
                    String methodName = makeGetterName(prop);
                    Map map = makeActorMethodMap(methodName);
                    term = new ActorPropertyTerm(text, prop, map, dataTypeClass);
                } 
                else if (prefix.equalsIgnoreCase("resource")) 
                {
                    String methodName = makeGetterName(prop);
                    Map map = new HashMap();
                    // Every configured resource class must declare a public no-argument getter for
                    // the property, otherwise configuration fails. A class whose lookup throws
                    // SecurityException is left out of the map after its stack trace is printed.
                    Collection classList = m_accessPolicy.getResourceClassList();
                    for (Iterator iter = classList.iterator(); iter.hasNext(); ) 
                    {
                        Class resourceClass = (Class) iter.next();
                        try 
                        {
                            Method method = resourceClass.getMethod(methodName, EMPTY_CLASSARRAY);
                            map.put(resourceClass, method);
                        } 
                        catch (NoSuchMethodException e) 
                        {
                            throw new PolicyManagerConfigurationException("No such method: " + methodName + " for resource class: " + resourceClass.getName(), e);
                        } 
                        catch (SecurityException e) 
                        {
                            e.printStackTrace();
                        }
                    }
                    term = new ResourcePropertyTerm(text, prop, map, dataTypeClass);
                } 
                else if (prefix.equalsIgnoreCase("service")) 
                {
                    PolicyManagerImpl policyMgr = m_accessPolicy.getPolicyManager();
                    // The property part names the access service. The term keeps the service
                    // object found now rather than looking it up at evaluation.
                    PolicyManagerAccessService service = policyMgr.findAccessService(prop);
                    if (service == null)
                        throw new PolicyManagerConfigurationException("Undefined AccessService: " + prop);
                    term = new AccessServiceTerm(text, service, dataTypeClass);
                } 
                else    
                {
                    throw new PolicyManagerConfigurationException("Unknown term type: " + text);
                }
            }
            return term;
        }

        private Map makeActorMethodMap(String methodName) throws PolicyManagerConfigurationException 
        {
            Map map = new HashMap();
            Collection classList = m_accessPolicy.getActorClassList();
            for (Iterator iter = classList.iterator(); iter.hasNext(); ) 
            {
                Class actorClass = (Class) iter.next();
                try 
                {
                    Method method = actorClass.getMethod(methodName, EMPTY_CLASSARRAY);
                    map.put(actorClass, method);
                } 
                catch (NoSuchMethodException e) 
                {
                    throw new PolicyManagerConfigurationException("No such method: " + methodName + " for actor class: " + actorClass.getName(), e);
                } 
                catch (SecurityException e) 
                {
                    e.printStackTrace();
                }
            }
            return map;
        }

        private static String makeGetterName(String elementName) 
        {
            // Upper-cases only the first character: "name" becomes "getName" and "isAdmin" becomes
            // "getIsAdmin". The property token is never empty, because StringTokenizer does not
            // return empty tokens.
            String methodName = "get" + elementName.substring(0, 1).toUpperCase() + elementName.substring(1);
            return methodName;
        }

        private static String unwrapQuotes(String s) 
        {
            if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 2) 
                return s.substring(1, s.length() - 1);
            else 
                return null;
        }
    }
}
