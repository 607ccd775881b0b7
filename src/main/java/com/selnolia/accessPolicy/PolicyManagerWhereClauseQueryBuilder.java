package com.selnolia.accessPolicy;

import com.selnolia.api.accessPolicy.EntitlementContext;
import com.selnolia.api.accessPolicy.PolicyManagerInvocationException;
import com.selnolia.api.accessPolicy.PolicyManagerQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Query builder. Builds a where clause query from a resource
 * term, a constant and an operator.
 */
public class PolicyManagerWhereClauseQueryBuilder implements PolicyManagerQueryBuilder
{

    private static final Logger log = LogManager.getLogger(PolicyManagerWhereClauseQueryBuilder.class);
    /**
     * m_elementTerm is the Resource term; ie the element
     * in the dataBean.
     * ie: when processing "Principal.UserProfile.segmentID = Resource.BackOfficeProfile.segmentID",
     * m_elementTerm will be "Resource.BackOfficeProfile.segmentID".
     */
    private final PMTerm m_elementTerm;

    /**
     * the constant compared against m_elementTerm.
     * ie: when processing "Principal.UserProfile.segmentID = Resource.BackOfficeProfile.segmentID",
     * m_constant will be "1234" if the user has segmentID of 1234.
     */
    private final Object m_constant;

    /**
     * The primary operator (such as "=" or "LIKE")
     */
    private final PMBinaryOperator m_operator;


    public PolicyManagerWhereClauseQueryBuilder(PMTerm elementTerm,
                                        Object constant, PMBinaryOperator operator) {

        m_elementTerm = elementTerm;
        m_constant = constant;
        m_operator = operator;
    }

    public IDsQuery buildQuery(PolicyManagerTraceBuffer traceBuffer) {

        //gets the name of the column or element being used
        PMTerm.ResourcePropertyTerm resourcePropertyTerm = (PMTerm.ResourcePropertyTerm) m_elementTerm;
        String elementName = resourcePropertyTerm.getElementName();

         Object constant;
        // For boolean properties the constant must be the String "true" or "false", in any letter
        // case. It is mapped to Long 1 or 0, so "TRUE" becomes 1L. Any other value, including a
        // non-String, throws.
        if (resourcePropertyTerm.returnsBoolean()) {
            if (!(m_constant instanceof String)) {
            	throw new PolicyManagerInvocationException("Invalid boolean constant: " + m_constant);
            }
            if (((String)m_constant).equalsIgnoreCase("true")) {
                constant = new Long(1);
            } else if (((String)m_constant).equalsIgnoreCase("false")) {
                // Translate the boolean constants into 0 and 1
                constant = new Long(0);
            } else {
        	    throw new PolicyManagerInvocationException("Invalid boolean constant: " + m_constant);
            }
        } else {
            // Non-boolean constants are passed through unchanged. They may be null if the constant
            // term evaluated to null.
            constant = m_constant;
        }


        
        IDsQuery newQuery;
        // The In operator requires the constant to be a List, as built by the list overload of
        // make. A non-List constant throws ClassCastException here.
        if (m_operator instanceof PMBinaryOperator.In)
        	newQuery = QueryHelper.newWhereClause(elementName, m_operator.getDsQueryCode(),(List)constant);
        else
        	newQuery = QueryHelper.newWhereClause(elementName, m_operator.getDsQueryCode(), constant);

        return newQuery;

    }

    public String toString() {
        return "PolicyManagerWhereClauseQueryBuilder( "+
            m_elementTerm + " " + m_operator + " '" + m_constant + "')";
    }





	public static PolicyManagerQueryBuilder make(PMTerm elementTerm, PMTerm constantTerm,
										 PMBinaryOperator operator, EntitlementContext context,
										 PolicyManagerTraceBuffer traceBuffer){
		//evaluate the constant term against the current actor
		Object user = context.getActor();
        if (user == null) {
            log.warn("Attempting to build query where clause w/ NULL user");
        }
        	// The constant is evaluated once, against the actor with a null resource. A null actor
        	// is only warned about, and evaluation still goes ahead.
        	Object value= constantTerm.evaluate(user, null, traceBuffer);
        	return new PolicyManagerWhereClauseQueryBuilder(elementTerm, value, operator);

	}

	/**
	 * This overload takes the constant list as given, without evaluating it against any actor. Its
	 * main use is with the In operator.
	 */
	public static PolicyManagerQueryBuilder make(PMTerm elementTerm, List constantList, PMBinaryOperator operator) {
		return new PolicyManagerWhereClauseQueryBuilder(elementTerm, constantList, operator);
	}
}
