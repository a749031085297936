package com.velmetia.obf.optimizer;

import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.context.VisitContext;
import com.velmetia.obf.mapping.MappingSet;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * <p>Strategy which assigns conventions to the nodes of a {@link ConnectionGroup}.</p>
 */
public interface ConventionStrategy<T extends VisitContext> {

	/**
	 * <p>Creates the context for processing this strategy.</p>
	 * @param logging for error reporting.
	 * @return The representation of the strategy data.
	 */
	public VisitContext createConvention(ErrorReporter logging);

	/**
	 * @return if the strategy can be visited or not.
	 */
	public boolean isEnabled();

	/**
	 * <p>Defines the common type of all instances implementing this interface.</p>
	 * @return The class type.
	 */
	public Class<?extends ConventionStrategy<?>> getStrategyType();

	/**
	 * <p>Assigns a given object to a given {@link ConnectionGroup}.</p>
	 * @param group
	 *            the group for assignment of features.
	 * @param visitor
	 *            the context of the assignment.
	 */
	public void assignTo(final ConnectionGroup group, T visitor);

	/**
	 * <p>Defines if the given {@link MappingSet} is relevant for a {@link ConventionStrategy} implementation.</p>
	 * @param p_mapping the current mapping.
	 * @return true if it is accepted, otherwise false.
	 */
	public boolean accepts(MappingSet p_mapping);

	/**
	 * @return the table the associated strategy stands for.
	 */
	public MappingSet getMappingTable();

	/**
	 * <p>Removes a reference to this strategy.</p>
	 */
	public void removeYou();
}
