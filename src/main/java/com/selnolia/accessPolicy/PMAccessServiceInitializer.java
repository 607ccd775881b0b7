/*
 * Creates a PolicyManagerAccessService from an AccessServiceDefinition element. The Name and Type
 * attributes are validated first, then the element's text is taken as a class name. That class is
 * instantiated through its no-argument constructor and initialized with the name and whether Type
 * is "user". Each failure is reported as PolicyManagerConfigurationException.
 */
package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.PolicyManagerAccessService;
import com.selnolia.api.accessPolicy.PolicyManagerConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

public class PMAccessServiceInitializer {
    private final static Logger log = LogManager.getLogger(PMAccessServiceInitializer.class);

    public PMAccessServiceInitializer() {
    }

    public PolicyManagerAccessService initializeFromElement(PolicyManagerImpl pmi, Element el) throws PolicyManagerConfigurationException
    {
        String elementName = el.getTagName();
        if (!elementName.equals("AccessServiceDefinition")) {
            throw new PolicyManagerConfigurationException("Expected AccessService tag. Found: " + elementName);
        }
        String name = el.getAttribute("Name");
        if(name == null || name.trim().equals("")) {
            throw new PolicyManagerConfigurationException("Empty Name in AccessService");
        }

        String type = el.getAttribute("Type");
        // Unlike Name, Type is not trimmed, so a value with surrounding spaces fails the check
        // below.
        if(type == null || type.equals("")) {
            throw new PolicyManagerConfigurationException("Empty Type in AccessService");
        }
        // Type is case-sensitive and limited to "user" or "resource"; "resource" maps to false for
        // isUserAccessor.
        if (!type.equals("user") && !type.equals("resource")) {
            throw new PolicyManagerConfigurationException("Unknown AccessService type=" + type);
        }
        String className = Utility.getText(el);
        if (className == null || className.length() == 0) {
            throw new PolicyManagerConfigurationException("Missing class name in AccessService " + name);
        }

        try {
            Class aClass = Class.forName(className);
            PolicyManagerAccessService accessService = (PolicyManagerAccessService) aClass.newInstance();
            boolean isUserAccessor = type.equals("user");
            accessService.initialize(name, isUserAccessor);
            return accessService;
        }
        catch (Exception e) {
            throw new PolicyManagerConfigurationException("Constructing AccessService " + name, e);
        }

    }
}
