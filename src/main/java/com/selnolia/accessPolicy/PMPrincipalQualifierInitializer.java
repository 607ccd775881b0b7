package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.PolicyManagerConfigurationException;
import com.selnolia.api.accessPolicy.PolicyManagerPrincipalQualifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Builds one principal qualifier from a PrincipalQualifierDefinition element. The Name attribute
 * becomes its principal type, and the element text names the class to instantiate.
 */
class PMPrincipalQualifierInitializer {

    private static final Logger log = LogManager.getLogger(PMPrincipalQualifierInitializer.class);

    /**
     * Initialize from XML element relative to specified PolicyManager.
     * 
     * @param parent PolicyManager
     * @param element PrincipalQualifier
     * @return PolicyManagerPrincipalQualifier
     * @throws PolicyManagerConfigurationException
     */
    PolicyManagerPrincipalQualifier initializeFromElement(PolicyManagerImpl parent, Element element)
            throws PolicyManagerConfigurationException {

        // make sure the node is a PrincipalQualifier
        String elementName = element.getTagName();
        if (!elementName.equals("PrincipalQualifierDefinition")) {
            throw new PolicyManagerConfigurationException("Expected PrincipalQualifier tag. Found: " + elementName);
        }

        // INVARIANT: the node itself is a PrincipalQualifier

        // get the name and class
        String name = element.getAttribute("Name");
        // A blank name is rejected, but a name with surrounding spaces is kept untrimmed as the
        // type name.
        if (name == null || name.trim().equals("")) {
            throw new PolicyManagerConfigurationException("Empty Name in PrincipalQualifier");
        }

        // INVARIANT: there is a name
        String className = Utility.getText(element);
        if (className == null || className.length() == 0) {
            throw new PolicyManagerConfigurationException("Missing class name in PrincipalQualifier " + name);
        }

        // INVARIANT: we have a class name
        try {

            // construct it
            Class aClass = Class.forName(className);
            // The class needs an accessible no-argument constructor and must implement
            // PolicyManagerPrincipalQualifier. Any failure here, including a failed cast, is
            // wrapped below with the qualifier name.
            PolicyManagerPrincipalQualifier principalQualifier = (PolicyManagerPrincipalQualifier) aClass.newInstance();

            // save the principal type
            PMPrincipalTypeImpl pmPrincipalType = new PMPrincipalTypeImpl(name);
            // The type is set before the qualifier is returned, so callers always receive it with
            // its type in place.
            principalQualifier.setPrincipalType(pmPrincipalType);

            // finished
            return principalQualifier;

        } catch (Exception e) {

            // wrap and rethrow
            throw new PolicyManagerConfigurationException("Constructing PrincipalQualifier " + name, e);
        }
    }

    /**
     * toString
     * 
     * @return String describing this initializer
     */
    @Override
    public String toString() {
        return "com.selnolia.dcm.entitlement.PMPrincipalQualifierInitializer{}";
    }
}
