package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.PrincipalType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PrincipalType.
 * <p/>
 * This object is immutable.
 */
public class PMPrincipalTypeImpl implements PrincipalType {

	private static final Logger log = LogManager.getLogger(PMPrincipalTypeImpl.class);

	/**
	 * Name of principal type.
	 */
	private final String m_principalTypeName;

	/**
	 * Constructor.
	 * @param principalTypeName name of principal type
	 */    
	public PMPrincipalTypeImpl(String principalTypeName) {
		// The name is stored as given, untrimmed and unchecked for null.
		m_principalTypeName = principalTypeName;
	}

	/**
	 * Reveal the name of the principal type.
	 * @return name
	 */
	@Override
	public String getPrincipalTypeName() {
		return m_principalTypeName;
	}

	/**
	 * toString
	 * @return the principal type name
	 */
	@Override
	public String toString() {
		// Returns the bare name, which is what appears when a principal type is concatenated into
		// log messages.
		return m_principalTypeName;
	}
}
