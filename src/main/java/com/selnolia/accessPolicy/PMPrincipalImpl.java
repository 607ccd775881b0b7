package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.Principal;
import com.selnolia.api.accessPolicy.PrincipalType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Principal. This object is immutable.
 */
public class PMPrincipalImpl implements Principal {

	private static final Logger log = LogManager.getLogger(PMPrincipalImpl.class);

	/**
	 * a type.
	 */
	private final PrincipalType m_type;

	/**
	 * principal name, "Administrator", "Clerk", etc.
	 */
	private final String m_principal;

	/**
	 * Constructor.
	 * @param principalType a principal type
	 * @param principal name of principal
	 */
	public PMPrincipalImpl(PrincipalType principalType, String principal) {
		m_type = principalType;
		// Neither value is checked for null.
		m_principal = principal;
	}

	/**
	 * Reveal name of principal.
	 * @return principal name
	 */
	@Override
	public String getPrincipalName() {
		return m_principal;
	}

	/**
	 * Reveal type of principal.
	 * @return principal type
	 */
	@Override
	public PrincipalType getPrincipalType() {
		return m_type;
	}

	/**
	 * toString
	 * @return the principal name
	 */
	@Override
	public String toString() {
		// Returns only the name, without the type, so expression descriptions read like
		// LiteralPrincipalExpression{clerk}.
		return m_principal;
	}
}
