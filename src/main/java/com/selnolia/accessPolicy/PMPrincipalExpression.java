package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.EntitlementContext;
import com.selnolia.api.accessPolicy.PolicyManagerPrincipalQualifier;
import com.selnolia.api.accessPolicy.Principal;
import com.selnolia.api.accessPolicy.PrincipalType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Principal expression.
 */
abstract class PMPrincipalExpression {

    private static final Logger LOGGER = LogManager.getLogger(PMPrincipalExpression.class);

    /**
     * Only the exact value "*" is a wildcard. "!" is a one-character prefix stripped before the
     * principal is built.
     */
    private static final String EXPR_WILD_CARD = "*";
    private static final String EXPR_NOT = "!";


    /**
     * Evaluate qualification for an actor.
     * 
     * @param principalQualifier evaluator for a principal
     * @param entitlementContext entitlement context
     * @return true if qualified
     */
    abstract boolean evaluate(PolicyManagerPrincipalQualifier principalQualifier, EntitlementContext entitlementContext);

    /**
     * Factory for principal expressions, generates the proper subclass.
     *
     * @param qualifierType of principal qualifier
     * @param expression   of principal qualifier. may be:
     *                     <li/> "*" produces WildcardPrincipal that validates everything
     *                     <li/> "!&lt;expr&gt;" produces a NegativePrincipalExpression with value &lt;expr&gt;
     *                     <li/> otherwise, produces LiteralPrincipal with value &lt;expr&gt;
     * @return PMPrincipalExpression
     * 
     */
    static PMPrincipalExpression create(PrincipalType qualifierType, String expression) {

        // The wildcard test runs before the negation test, and a null expression throws
        // NullPointerException. Examples: "*" gives a wildcard, "!clerk" negates "clerk", "!*"
        // negates a literal principal named "*", and "!!x" negates the literal "!x", since only
        // one "!" is stripped.
        if (expression.equals(EXPR_WILD_CARD)) {

            // wildcard
            return new WildcardPrincipalExpression();
        }

        else if (expression.startsWith(EXPR_NOT)) {

            // negative principal expression
            return new NegativePrincipalExpression(new PMPrincipalImpl(qualifierType, expression.substring(1)));
        }

        else {
            // normal literal principal expression
            return new LiteralPrincipalExpression(new PMPrincipalImpl(qualifierType, expression));
        }
    }

    /**
     * Representation of a literal principal, used to check whether the actor of the context qualifies for it.
     * <p>
     * This object is immutable.
     */
    static class LiteralPrincipalExpression extends PMPrincipalExpression {

        /**
         * Expression against which to evaluate.
         */
        private final Principal m_principal;

        /**
         * Constructor - callable only from enclosing factory.
         *
         * @param principal e.g., "clerk", "administrator" etc.
         */
        private LiteralPrincipalExpression(Principal principal) {

            m_principal = principal;
        }

        /**
         * Qualify the actor of context against the principal.
         *
         * @param principalQualifier that does the work of figuring out whether the actor qualifies
         * @param entitlementContext entitlement context
         * @return true iff the actor in the entitlement context is non-null and qualified
         */
        @Override
        boolean evaluate(PolicyManagerPrincipalQualifier principalQualifier, EntitlementContext entitlementContext) {

            // extract the actor
            Object actor = entitlementContext.getActor();
            // With no actor the qualifier is never consulted and the result is false, so a literal
            // principal never matches a context without an actor.
            if (actor == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("PrincipalExpression(" + principalQualifier.getPrincipalType() + ") - no actor, returning false.");
                }
                return false;
            }

            // delegate to principal evaluator
            return principalQualifier.qualify(entitlementContext, m_principal);
        }

        /**
         * toString
         * 
         * @return String describing this expression
         */
        @Override
        public String toString() {
            return "LiteralPrincipalExpression{" + m_principal + "}";
        }
    }

    /**
     * Representation of a principal evaluating to the negation of a literal.
     */
    static class NegativePrincipalExpression extends PMPrincipalExpression {

        /**
         * Expression against which to evaluate.
         */
        private final Principal m_principal;

        /**
         * Constructor -- callable only from enclosing factory.
         * 
         * @param principal e.g, "clerk", "administrator", etc.
         */
        private NegativePrincipalExpression(Principal principal) {

            m_principal = principal;
        }

        /**
         * Qualify the actor of context in the negative relative to the principal expression.
         * 
         * @param principalQualifier principal qualifier
         * @param entitlementContext entitlement context
         * @return true if there is no actor, otherwise the negation of the actor's qualification for the principal
         */
        @Override
        boolean evaluate(PolicyManagerPrincipalQualifier principalQualifier, EntitlementContext entitlementContext) {

            // extract the actor
            Object actor = entitlementContext.getActor();
            // With no actor the negation holds and the result is true, logged at warn level unlike
            // the literal case. Otherwise the qualifier gets a new context holding only the actor,
            // not the caller's context object.
            if (actor == null) {
                LOGGER.warn("PrincipalExpression(" + principalQualifier.getPrincipalType() + ") - no actor, returning true.");
                return true;
            }

            // delegate the qualification to the qualifier with a fresh context for the actor
            return !principalQualifier.qualify(new PMEntitlementContextImpl(actor), m_principal);
        }

        /**
         * toString
         * 
         * @return String describing this expression
         */
        @Override
        public String toString() {
            return "NegativePrincipalExpression{" + m_principal + "}";
        }
    }

    /**
     * Representation of a principal evaluating to true for all actors.
     */
    static class WildcardPrincipalExpression extends PMPrincipalExpression {

        /**
         * Always true.
         * 
         * @param principalQualifier a qualifier
         * @param entitlementContext entitlementContext
         * @return true
         */
        @Override
        boolean evaluate(PolicyManagerPrincipalQualifier principalQualifier, EntitlementContext entitlementContext) {
            // Ignores both arguments, so even a null context qualifies.
            return true;
        }

        /**
         * toString
         * 
         * @return String describing this expression
         */
        @Override
        public String toString() {
            return "WildcardPrincipalExpression{}";
        }
    }
}
