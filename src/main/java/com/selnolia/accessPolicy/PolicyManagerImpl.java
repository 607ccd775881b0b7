/*
 * Answers authorization questions about resource objects and classes by finding the access policy
 * registered for the exact class or its nearest superclass, and delegates the permission check or
 * query-restriction work to that policy through a freshly built entitlement context. Three maps
 * hold the shared state: access policies keyed by resource class, principal qualifiers keyed by
 * principal type name, and access services keyed by service name. The maps are filled through the
 * synchronized add methods, and lookups go through synchronized find methods. The nested
 * XMLConfigurer parses a validated XML policy document, turns each top-level element into a
 * policy, qualifier or service, registers it on a given instance and counts parse and semantic
 * errors. Configuration must run before queries are made; with empty maps inScope and
 * isActionPermitted return false and computeWhereClause throws.
 */
package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.EntitlementContext;
import com.selnolia.api.accessPolicy.PolicyManager;
import com.selnolia.api.accessPolicy.PolicyManagerAccessService;
import com.selnolia.api.accessPolicy.PolicyManagerConfigurationException;
import com.selnolia.api.accessPolicy.PolicyManagerInvocationException;
import com.selnolia.api.accessPolicy.PolicyManagerPrincipalQualifier;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.preferences.LegacyPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class implements PolicyManager and is the engine that
 * does the actual work.
 */
public class PolicyManagerImpl
implements PolicyManager {


  private static final Logger LOGGER =
      LogManager.getLogger(PolicyManagerImpl.class);

  /**
   * Eagerly built at class load and returned by getInstance; the constructor is public, so other
   * instances can still exist, as main shows.
   */
  private static final PolicyManagerImpl m_instance =
      new PolicyManagerImpl();


    /**
     * One policy can appear under several keys, one for each class in its resource class list.
     */
    private final Map/*Of(Class, PMAccessPolicy)*/ m_accessPolicies;
    private final Map/*Of(String, PolicyManagerPrincipalQualifier)*/ m_principalQualifiers; // map principalType to qualifier
    private final Map/*Of(String name, PolicyManagerAccessService)*/ m_accessServices;


    public PolicyManagerImpl() {
        m_accessPolicies = new HashMap();
        m_principalQualifiers = new HashMap();
        m_accessServices = new HashMap();
    }

    /**
     * Is the object in scope for the PolicyManager.
     * ie: Will any policy apply to it.
     */
    public boolean inScope(Object object) {
        // A null object is never in scope; the warning and the stack trace below are logged and
        // false is returned instead of throwing.
        boolean result;
        if (object == null) {
            LOGGER.warn("PolicyManagerImpl: inScope attempted for null object");
            // Created only so the logger records the caller's stack trace; it is never thrown.
            Exception e = new Exception();
            LOGGER.error(e, e);
            result = false;
        } else {
          // A Class argument is treated as the resource type itself, so inScope(Foo.class) and
          // inScope(new Foo()) give the same answer.
          if (object instanceof Class) {
            result = inClassScope((Class)object);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("PolicyManager.inScope(" + ((Class)object).getName() + "): " + result);
            }
          } else {
            Class myClass = object.getClass();
            result = inClassScope(myClass);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("PolicyManager.inScope(" + object.getClass().getName() + "): " + result);
            }
          }
        }

        return result;
    }


    /**
     * Is predictive access control available.
     *<p>
     * Conditions: <br>
     * - the action is supported
     */
    public boolean supportsPredictiveAccessControl(String action, Class dataBeanClass) {

        // Delegates with a no-op trace buffer, so nothing is traced for callers that do not supply
        // one.
        return supportsPredictiveAccessControl(action, dataBeanClass, PMTraceBuffer.NULL_BUFFER);
    }

    /**
     * Overload of supportsPredictiveAccessControl that takes
     * a trace buffer.
     */
    public boolean supportsPredictiveAccessControl(String action, Class dataBeanClass,
                                            PolicyManagerTraceBuffer trace) {

        boolean result = false;

        // Returns false when no policy covers the class or any of its superclasses; otherwise the
        // support check runs against a context built by that policy.
        PMAccessPolicy accessPolicy = findAccessPolicy(dataBeanClass);
        if (accessPolicy != null) {
            EntitlementContext context = accessPolicy.constructEntitlementContext();
            // The package overload repeats the policy lookup on the class but reuses the context
            // built here.
            result = supportsWhereClauseComputation(action, dataBeanClass, context, trace);
        }

        return result;
    }

    public IDsQuery computeWhereClause(IDsQuery query, String action, Class resourceClass) {
        // Throws PolicyManagerInvocationException on the same conditions as the four-argument
        // overload, so callers can check supportsPredictiveAccessControl first.
        return computeWhereClause(query, action, resourceClass, PMTraceBuffer.NULL_BUFFER);
    }


    public boolean isActionPermitted(String action, Object resource) {

        PolicyManagerTraceBuffer pmTraceBuffer;
        // A real trace buffer is built only when debug logging is on, so trace text is collected
        // only when it will be written out below.
        if (LOGGER.isDebugEnabled()) {
            pmTraceBuffer = new PMTraceBuffer();
        }
        else {
            pmTraceBuffer = PolicyManagerTraceBuffer.NULL_BUFFER;
        }

        boolean actionPermitted =
            isActionPermitted(action, resource, pmTraceBuffer);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Trace: " + pmTraceBuffer);
        }


        return actionPermitted;
    }


    /**
     * implement getAccessPolicyCollection from PolicyManager
     */
    public Collection getAccessPolicyCollection() {
        // Returns the map's values view, so a policy mapped to several classes appears once for
        // each of them.
        return m_accessPolicies.values();
    }

    public String toString() {

        StringBuffer buf = new StringBuffer("PolicyManagerImpl\n");

        // The three counts are taken before the buffer is filled.
        int policyCount = m_accessPolicies.size();
        int principalQualifierCount = m_principalQualifiers.size();
        int accessServiceCount = m_accessServices.size();

        buf.append("  #AccessPolicy map entries=");buf.append(policyCount);
        buf.append("\n  AccessPolicy classes: ");
        {
            // Access policy classes are listed in HashMap iteration order, which is unspecified,
            // unlike the two sorted name lists built with extractMapKeys.
            Set keys = m_accessPolicies.keySet();

            for (Iterator i=keys.iterator(); i.hasNext();) {
                Class aClass = (Class) i.next();
                buf.append(aClass.getName());

                buf.append("(");
                {
                    PMAccessPolicy ap = (PMAccessPolicy)
                        m_accessPolicies.get(aClass);
                    // Each entry prints as className(policyName), for example
                    // com.x.Order(OrderPolicy).
                    buf.append(ap.getName());
                }
                buf.append(")");
                if (i.hasNext()) {
                    buf.append(", ");
                }
            }
        }

        buf.append("\n  #PrincipalQualifiers=");buf.append(principalQualifierCount);
        buf.append("\n  PrincipalQualifier names: ");
        buf.append(extractMapKeys(m_principalQualifiers));

        buf.append("\n  #AccessServices=");buf.append(accessServiceCount);
        buf.append("\n  AccessService names: ");
        buf.append(extractMapKeys(m_accessServices));

        return buf.toString();
    }

    //This method is where the actual where clause computation takes place.
    public IDsQuery computeWhereClause(IDsQuery query, String action, Class resourceClass, PolicyManagerTraceBuffer traceBuffer) {
    	
        // Policy lookup walks the superclass chain, so a subclass of a registered class is
        // restricted by the parent's policy.
        PMAccessPolicy accessPolicy = findAccessPolicy(resourceClass);
        boolean supportsWhereClause = false;
        IDsQuery newQuery = null;

        if (accessPolicy != null) {
            EntitlementContext context = accessPolicy.constructEntitlementContext();

            // The support probe is deliberately given the no-op buffer; only the actual
            // computation below writes into the caller's trace buffer.
            supportsWhereClause = accessPolicy.supportsWhereClauseComputation(action,context,PolicyManagerTraceBuffer.NULL_BUFFER);

            if(supportsWhereClause) {
                newQuery = accessPolicy.computeWhereClause(query, action,resourceClass,context, traceBuffer);               
            } else {
                // Thrown when a policy exists but cannot turn this action into a where clause,
                // with the same message as the no-policy case below.
                throw new PolicyManagerInvocationException("Predictive query unsupported for action "+
                                                      action + " and resource type: " +
                                                      resourceClass.getName());
            }


            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("PolicyManager.computeWhereClause("+ action +", " +
                             resourceClass.getName() +
                             "): " + newQuery);
            }

        } else {
            // Thrown when neither the class nor any superclass has a policy; both failures surface
            // as the same unchecked invocation exception.
            throw new PolicyManagerInvocationException("Predictive query unsupported for action "+
                                                  action + " and resource type: " +
                                                  resourceClass.getName());
        }

        return newQuery;
    }


    /**
     * Public form that builds a new entitlement context from the matched policy for each call;
     * false when no policy matches.
     */
    public boolean supportsWhereClauseComputation(String action,	Class dataBeanClass, PolicyManagerTraceBuffer traceBuffer) {

        boolean result = false;

        PMAccessPolicy accessPolicy = findAccessPolicy(dataBeanClass);
        if (accessPolicy!=null) {
            EntitlementContext context = accessPolicy.constructEntitlementContext();
            result = accessPolicy.supportsWhereClauseComputation(action, context, traceBuffer);
        }

        return result;
    }

    /** 
     * package visibility overload of supportsWhereClauseComputation
     * that uses an already constructed EntitlementContext.
     */
    boolean supportsWhereClauseComputation(String action,	Class dataBeanClass, EntitlementContext context, PolicyManagerTraceBuffer traceBuffer) {

        // Unlike the public form, the context is supplied by the caller, so one context can serve
        // both the support check and later work.
        boolean result = false;

        PMAccessPolicy accessPolicy = findAccessPolicy(dataBeanClass);
        if (accessPolicy!=null) {
            result = accessPolicy.supportsWhereClauseComputation(action, context, traceBuffer);
        }

        return result;
    }

    /** 
     * Is the action allowed for the resource.
     * Implemented on top of findAccessPolicy and PMAccessPolicy.isActionPermitted.
     */
    public boolean isActionPermitted(String action, Object resource,
                                     PolicyManagerTraceBuffer traceBuffer) {
        boolean result;
        // A null resource is denied rather than rejected: the warning and the caller's stack trace
        // are logged and false is returned.
        if (resource == null) {
            LOGGER.warn("PolicyManagerImpl: isActionPermitted attempted for null object");
            Exception e = new Exception();
            LOGGER.error(e, e);
            result = false;
        }
        else {
            // The runtime class of the resource is used, so an instance of a subclass is judged by
            // the nearest registered ancestor's policy.
            PMAccessPolicy policy = findAccessPolicy(resource.getClass());
            if (policy == null) {
                // Denial is the default when no policy applies; access is never granted by absence
                // of a policy.
                result = false;
                LOGGER.warn("PolicyManager.isActionPermitted("+ action +
                             ", " + resource.getClass().getName() +"): no policy defined.");
            }
            else {
                // A fresh context is built for every check, so no entitlement state carries over
                // between calls.
                EntitlementContext context = policy.constructEntitlementContext();

                result = policy.isActionPermitted(action, resource,
                                                  traceBuffer, context);

				if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("PolicyManager.isActionPermitted("+ action +
                             ", " + resource.getClass().getName() +"): " + result);
                }
            }
        }

        return result;
    }

    //================== internal method definitions for PM =======================

    /**
     * add an AccessPolicy to the Policy Manager.
     */
    synchronized void addAccessPolicy(PMAccessPolicy policy) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Adding AccessPolicy: " + policy.getName());
        }

        // Every class the policy lists is mapped to it; a class already mapped to another policy
        // is silently reassigned, because put replaces the old value.
        for (Iterator i = policy.getResourceClassList().iterator(); i.hasNext();) {
            Class aClass = (Class) i.next();
            m_accessPolicies.put(aClass, policy);
        }
    }


    /**
     * add a PrincipalQualifier to the Policy Manager.
     * Throws when the PrincipalType is already defined.
     */
    synchronized void addPrincipalQualifier(PolicyManagerPrincipalQualifier qualifier)
    throws PolicyManagerConfigurationException
    {
        String principalTypeName = qualifier.getPrincipalType().getPrincipalTypeName();
        // Unlike access policies, a second qualifier for the same principal type name is rejected
        // with a configuration exception and the first one is kept.
        if (m_principalQualifiers.get(principalTypeName)!=null) {
            throw new PolicyManagerConfigurationException(
                "Duplicate PrincipalQualifier Definition: " + principalTypeName);
        }
        m_principalQualifiers.put(principalTypeName, qualifier);
    }

    /**
     * add AccessService to the Policy Manager.
     * Throws when a like-named service is already defined.
     */
    synchronized void addAccessService(PolicyManagerAccessService accessService)
    throws PolicyManagerConfigurationException
    {
        String serviceName = accessService.getServiceName();
        // Service names must be unique; a duplicate throws and leaves the existing service
        // registered.
        if (m_accessServices.get(serviceName)!=null) {
            throw new PolicyManagerConfigurationException(
                "Duplicate AccessService name: " + serviceName);
        }
        m_accessServices.put(serviceName, accessService);
    }

    private synchronized boolean inClassScope(Class myClass) {
        // True when the class or any superclass has a registered policy.
        return findAccessPolicy(myClass)!=null;
    }


    /**
     * Returns null for an unknown name.
     */
    synchronized PolicyManagerPrincipalQualifier findPrincipalQualifier(String name) {
        return (PolicyManagerPrincipalQualifier)m_principalQualifiers.get(name);
    }

    synchronized PolicyManagerAccessService findAccessService(String name) {
        return (PolicyManagerAccessService)m_accessServices.get(name);
    }

    /**
     * recursiveFindAccessPolicy is only called from here, so all of its map reads run under this
     * instance's lock.
     */
    synchronized PMAccessPolicy findAccessPolicy(Class myClass) {
        PMAccessPolicy policy = recursiveFindAccessPolicy(myClass);
        if (LOGGER.isDebugEnabled()) {
            String policyName;
            if (policy==null) {
                policyName = "[null]";
            } else {
                policyName = policy.getName();
            }
            LOGGER.debug("findAccessPolicy(" +
                          myClass.getName() + ")=" +
                          policyName);
        }
        return policy;
    }


    /**
     * An exact class entry wins over ancestors; for example, with a policy registered only for A
     * and B extending A, a lookup for B misses on B and then returns A's policy. The recursion
     * ends when getSuperclass returns null, after Object or for an interface, so policies
     * registered for interfaces are not found through implementing classes.
     */
    private PMAccessPolicy recursiveFindAccessPolicy(Class myClass) {
        PMAccessPolicy policy =
            (PMAccessPolicy)m_accessPolicies.get(myClass);
        if (policy==null) {
            Class superclass = myClass.getSuperclass();
            if (superclass!=null) {
                policy = recursiveFindAccessPolicy(superclass);
            }
        }
        return policy;
    }


    /**
     * Returns the map's keys joined with ", " in natural sorted order, or an empty string for an
     * empty map; the keys must be mutually comparable for the TreeSet, which holds for the String
     * keys used here.
     */
    private String extractMapKeys(Map map) {
        StringBuffer buf = new StringBuffer();

        //copy the keys into a sorted set to force the
        // output ordering.
        TreeSet keys = new TreeSet(map.keySet());

        for (Iterator i = keys.iterator(); i.hasNext(); ) {
            Object o = i.next();
            buf.append(o.toString());
            if (i.hasNext()) {
                buf.append(", ");
            }
        }

        return buf.toString();
    }

    /**
     * Public static accessor
     */
    public static PolicyManagerImpl getInstance() {
        return m_instance;
    }

    /**
     * Reads the XML policy configuration into a PolicyManagerImpl.
     */
    static class XMLConfigurer {
        private static final String STREAM_PSEUDOFILENAME = "Stream Input";
        private static final String DEFAULT_POLICY_FILE = "/WEB-INF/properties/AccessPolicy.xml";

        /**
         * Of these names, only TAG_ACCESS_POLICY, TAG_PRINCIPAL_QUALIFIER and TAG_ACCESS_SERVICE
         * are matched in this class, in configure.
         */
        static final String TAG_ACCESS_CHECKER = "AccessChecker";
        static final String TAG_ACCESS_POLICY = "AccessPolicy";
        static final String TAG_ACCESS_SERVICE = "AccessServiceDefinition";
        static final String TAG_ACTION_TYPE = "ActionType";
        static final String TAG_ALWAYS = "Always";
        static final String TAG_BOOLEAN_EXPRESSION = "BooleanExpression";
        static final String TAG_COMPARATIVE_EXPRESSION = "ComparativeExpression";
        static final String TAG_DESCRIPTION = "Description";
        static final String TAG_NEVER = "Never";
        static final String TAG_NOT = "Not";
        static final String TAG_PRINCIPAL = "Principal";
        static final String TAG_PRINCIPAL_QUALIFIER = "PrincipalQualifierDefinition";
        static final String TAG_RESOURCE_CLASS = "ResourceClass";
        static final String TAG_ACTOR_CLASS = "ActorClass";
        static final String TAG_SET = "Set";
        static final String TAG_SET_EXPRESSION = "SetExpression";
        static final String TAG_TERM = "Term";

        static final String ATTR_LOCALE = "Locale";
        static final String ATTR_NAME = "Name";
        static final String ATTR_OPERATOR = "Operator";
        static final String ATTR_PRINCIPAL_QUALIFIER = "PrincipalQualifier";
        static final String ATTR_TYPE = "Type";
        static final String ATTR_DISABLE_PREDICTIVE_ACCESS_CONTROL = "DisablePredictive";
        static final String ATTR_VALUE_AND = "And";

        /**
         * Preference key read by initializeFromProperties; when it is absent, DEFAULT_POLICY_FILE
         * is used.
         */
        static final String PROP_POLICY_FILENAME = "Entitlement.policyFilename";

        static final String ATTR_USER_TYPE="user";
        static final String ATTR_RESOURCE_TYPE="resource";
        
     

        /**
         * Counts include I/O failures, parser exceptions and every warning, error and fatal error
         * reported by the error handler.
         */
        int parse_errors_detected = 0;
        /**
         * Incremented once for each top-level element whose processing throws a configuration
         * exception.
         */
        int semantic_errors_detected = 0;
        /**
         * Set true at the end of every initialization attempt, even a failed one, so
         * isConfigurationErrorFree still needs both counters at zero.
         */
        boolean hasInitializationRun = false;


        /**
         * Initialize the PolicyManagerImpl singleton from the
         * Entitlement.policyFilename property.
         */
        public void initializeFromProperties() {
            // The lookup goes through legacy preferences, with the default path as the fallback.
            String policyFileName = LegacyPreferences.getString(PROP_POLICY_FILENAME, DEFAULT_POLICY_FILE);

            InputStream stream = null;
            if (stream == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("The passed in AccessPolicy config file is null");
                }

                LOGGER.error("Access Policy File, "
                                       + "\"" + policyFileName + "\" "
                                       + "cannot be found or is not readable. "
                                       + "Access Policy initialization failed.");
            } else {
                initializeFromStream(stream, policyFileName);
            }
        }

        /**
         * Initialize the singleton from an InputStream
         */
        public void initializeFromStream(InputStream stream, String policyFileName) {
            // Always configures the shared singleton; the overload below accepts any instance.
            initializeFromStream(PolicyManagerImpl.getInstance(),
                                 stream, policyFileName);
        }


        public void initializeFromFile(PolicyManagerImpl pmi, File file) {
            // Clears the error counters and the run flag but not the target's maps, so a second
            // load adds to what is already registered, and repeated qualifier or service names
            // then count as semantic errors.
            reset();
            // FileNotFoundException must be caught before IOException, its superclass, or the
            // later catch would not compile; all four failures are logged and each adds one parse
            // error.
            try {

                LOGGER.info("Initializing PolicyManager from file: "
                              + file);

                // This method opens the stream, so it closes it in the finally block even when
                // parsing or configuration throws.
                InputStream stream = new FileInputStream(file);
                try {
                    Document document = parseStream(stream, file.getPath());
                    Element root = document.getDocumentElement();
                    configure(root, pmi);
                } finally {
                    stream.close();
                }
            } catch (FileNotFoundException e) {
                LOGGER.error(e.toString());
                parse_errors_detected++;
            } catch (SAXException e) {
                LOGGER.error(e.toString());
                parse_errors_detected++;
            } catch (IOException e) {
                LOGGER.error(e.toString());
                parse_errors_detected++;
            } catch (ParserConfigurationException e) {
                LOGGER.error(e.toString());
                parse_errors_detected++;
            }
            // Marks that a run finished, whatever its outcome.
            hasInitializationRun = true;
        }

        private void reset() {
            hasInitializationRun = false;
            semantic_errors_detected = 0;
            parse_errors_detected = 0;
        }

        public void initializeFromStream(PolicyManagerImpl pmi,
                                         InputStream stream, String filename) {
            // Same error handling as initializeFromFile, but the caller owns the stream and it is
            // not closed here.
            reset();
            try {
                // Parser messages use the fixed label "Stream Input" in place of a real file name.
                Document document = parseStream(stream, STREAM_PSEUDOFILENAME);
                Element root = document.getDocumentElement();
                configure(root, pmi);
            } catch (SAXException e) {
                LOGGER.error(e.toString());
                parse_errors_detected++;
            } catch (IOException e) {
                LOGGER.error(e.toString());
                parse_errors_detected++;
            } catch (ParserConfigurationException e) {
                LOGGER.error(e.toString());
                parse_errors_detected++;
            }
            hasInitializationRun = true;
        }

        void configure(Element root, PolicyManagerImpl pmi) {
            // Only direct element children of the root are handled, in document order; text and
            // comment nodes are skipped.
            NodeList childNodes = root.getChildNodes();
            for (int i=0; i<childNodes.getLength(); i++) {
                Node node = childNodes.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element el = (Element)node;
                    String tagName = el.getTagName();
                    // Each child is handled on its own: a configuration exception is logged and
                    // counted, and the loop continues with the next sibling.
                    try {
                        if (tagName.equals(TAG_ACCESS_POLICY)) {
                            createAccessPolicy(el, pmi);
                        } else if (tagName.equals(TAG_PRINCIPAL_QUALIFIER)) {
                            createPrincipalQualifier(el, pmi);
                        } else if (tagName.equals(TAG_ACCESS_SERVICE)) {
                            createAccessService(el, pmi);
                        } else {
                            // Any tag other than the three recognized ones counts as a semantic
                            // error instead of being ignored.
                            throw new PolicyManagerConfigurationException(
                                "Unknown element in <AccessPolicies> element: " +
                                tagName);
                        }
                    } catch (PolicyManagerConfigurationException e) {
                        LOGGER.error(e,e);
                        semantic_errors_detected++;
                    }
                }
            }
        }


        private void createAccessService(Element el, PolicyManagerImpl pmi)
        throws PolicyManagerConfigurationException
        {
            PMAccessServiceInitializer asi = new PMAccessServiceInitializer();
            // The initializer receives the target instance as well as the element; any
            // configuration exception it throws reaches configure and is counted there.
            PolicyManagerAccessService accessService = asi.initializeFromElement(pmi,el);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("PolicyManager: Adding AccessService: " + accessService.getServiceName());
            }

            // A duplicate service name throws here and is counted as a semantic error by
            // configure.
            pmi.addAccessService(accessService);
        }

        private void createPrincipalQualifier(Element pqElement, PolicyManagerImpl pmi)
        throws PolicyManagerConfigurationException
        {
            PMPrincipalQualifierInitializer pqi = new PMPrincipalQualifierInitializer();
            PolicyManagerPrincipalQualifier qualifier = pqi.initializeFromElement(pmi,pqElement);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("PolicyManager: Adding PrincipalQualifier: " + qualifier.getPrincipalType());
            }

            // Fails with a configuration exception if the principal type already has a qualifier.
            pmi.addPrincipalQualifier(qualifier);
        }

        void createAccessPolicy(Element policyElement, PolicyManagerImpl pmi)
        throws PolicyManagerConfigurationException {

            PMAccessPolicy.XMLConfigurer api = new PMAccessPolicy.XMLConfigurer();
            // Built by the policy's own nested configurer, then registered under each of its
            // resource classes.
            PMAccessPolicy accessPolicy = api.initializeFromElement(pmi, policyElement);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("PolicyManager: Adding AccessPolicy: " + accessPolicy.getName());
            }

            pmi.addAccessPolicy(accessPolicy);
        }

        Document parseStream(InputStream stream, String filename)
        throws SAXException, IOException, ParserConfigurationException {
            // Handler output goes to an in-memory buffer so it can be logged as one message after
            // parsing.
            ByteArrayOutputStream errStream = new ByteArrayOutputStream();
            MyErrorHandler myErrorHandler = new MyErrorHandler(new PrintStream(errStream));

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Validation is on, so problems the parser reports to the handler are counted here
            // rather than ignored.
            documentBuilderFactory.setValidating(true);
            // the DTD is still loaded for validation; only external entities are refused
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            documentBuilder.setErrorHandler(myErrorHandler);
            // Exceptions the parser raises propagate to the initialize methods, which count them
            // as one parse error each.
            Document document = documentBuilder.parse(stream);

            // Closing a ByteArrayOutputStream has no effect, so its contents can still be read
            // below.
            errStream.close();
            // Warnings are counted together with errors, so a document with only warnings is still
            // not error-free.
            if (myErrorHandler.getTotalErrorCount() > 0) {
                LOGGER.error(errStream.toString());

                StringBuffer buf =
                    new StringBuffer("Parser Errors parsing policy service config file: ");
                buf.append(filename);
                buf.append(" -- warnings: ");
                int warningCount = myErrorHandler.getWarningCount();
                buf.append(warningCount);
                buf.append(", errors: ");
                int errorCount = myErrorHandler.getErrorCount();
                buf.append(errorCount);
                buf.append(", fatal: ");
                int fatalErrorCount = myErrorHandler.getFatalErrorCount();
                buf.append(fatalErrorCount);
                LOGGER.error(buf.toString());

                // All three counts are added; for example, 1 warning, 2 errors and 0 fatal errors
                // add 3 to the counter.
                parse_errors_detected = parse_errors_detected +
                    warningCount + errorCount + fatalErrorCount;
            }
            // The document is returned even when errors were counted, so configuration still
            // proceeds on what was parsed.
            return document;
        }

        public int getParse_errors_detected() {
            return parse_errors_detected;
        }

        public int getSemantic_errors_detected() {
            return semantic_errors_detected;
        }

        public boolean isConfigurationErrorFree() {
            // False before any initialization has run and after any run that counted even one
            // warning.
            return hasInitializationRun
                && (parse_errors_detected == 0)
                && (semantic_errors_detected == 0);
        }


        public static void main(String[] args) {
            // Uses a private instance rather than the singleton, so the command-line check leaves
            // shared state untouched.
            PolicyManagerImpl impl = new PolicyManagerImpl();
            XMLConfigurer configurer = new XMLConfigurer();
            for (int i=0; i<args.length; i++) {
                String arg = args[i];
                File f = new File(arg);
                // Missing paths are reported on standard error and skipped; the remaining
                // arguments are still processed.
                if (f.exists()) {
                    configurer.initializeFromFile(impl, f);
                    // The same instance is printed after each file, so each printout includes
                    // everything loaded from earlier arguments.
                    System.out.println(impl);
                }
                else {
                    System.err.println("Cannot open file: "+ f.getPath());
                }
            }
        }
    }

}
