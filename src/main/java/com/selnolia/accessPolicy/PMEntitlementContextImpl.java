package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.EntitlementContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Context in which entitlement information is gathered and evaluated.
 * @see PMPrincipalExpression.LiteralPrincipalExpression
 * @see PMTerm.ActorPropertyTerm
 */
public class PMEntitlementContextImpl implements EntitlementContext {

    private static final Logger log = LogManager.getLogger(PMEntitlementContextImpl.class);

    /** The actor to which this context refers. */
    private final Object m_actor;

    /**
     * Constructor -- prototype.
     * @param actor relative to which the entitlement is to be evaluated
     */
    PMEntitlementContextImpl(Object actor) {
        // The actor may be null. A literal principal expression then returns false, while a
        // negative one returns true.
        m_actor = actor;
    }

    /**
     * Reveal the actor relative to which this context is evaluated.
     * @return Object
     */
    @Override
    public Object getActor() {
        // Returns the stored reference; no copy is made.
        return m_actor;
    }

    /**
     * toString
     * @return String describing this context
     */
    @Override
    public String toString() {
        return "PMEntitlementContextImpl{ m_actor=" + m_actor + "}";
    }
}
