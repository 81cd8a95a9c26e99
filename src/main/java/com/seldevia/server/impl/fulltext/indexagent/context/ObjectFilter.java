package com.seldevia.server.impl.fulltext.indexagent.context;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.indexagent.DfCustomIndexFilterAction;
import com.seldevia.fc.indexagent.IDfCustomIndexFilter;
import com.seldevia.server.impl.fulltext.indexagent.filter.defaultFilters;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * This class is a chain collection implementation that represents the list of
 * custom IDfCustomIndexFilter implementations. getCustomIndexAction
 * sequentially calls each registered filter and if any of those returns SKIP
 * the object being processed is skipped.
 */

public class ObjectFilter implements IDfCustomIndexFilter {

	public ObjectFilter() {
	}

	/*
	 * Runs every configured filter against the given object and returns SKIP
	 * as soon as one of them returns SKIP, otherwise INDEX.
	 */

    public DfCustomIndexFilterAction getCustomIndexAction(IDfPersistentObject object) throws DfException {
		// This loops through all filter implementations and runs them against
		// the current object.
		ObjectFilter filterChain = Context.getInstance().getConfig().getFilterConfig();

		// The chain comes from the configuration, not from this instance. With no configured
		// chain, every object is indexed.
		if (filterChain != null) {
			// Assumes initFilters has already run on the configured chain, since getFilters
			// returns null until then.
			LinkedList filters = filterChain.getFilters();
			ListIterator iter = filters.listIterator();
			while (iter.hasNext()) {
				IDfCustomIndexFilter filter = (IDfCustomIndexFilter) iter.next();
				// Filters run in list order and the first SKIP ends the walk, so later filters are
				// not consulted for that object.
				if (filter.getCustomIndexAction(object).equals(DfCustomIndexFilterAction.SKIP)) {
					DfLogger.info(this, "DM_INDEX_AGENT_FILTERED_OBJECT", new String[] { object.getObjectId().getId(),
							filter.getClass().getName() }, null);
					return DfCustomIndexFilterAction.SKIP;
				}
			}
		}
		// Reached when no filter returns SKIP, including when the chain is empty.
		return DfCustomIndexFilterAction.INDEX;
	}

	/**
	 * The list of filter implementations, generated from the dmc_module
	 * objects that list IDfCustomIndexFilter among their interfaces.
	 */
	private LinkedList<IDfCustomIndexFilter> m_filters = null;

	/** The interface that all filters must implement. */
	private static final String FILTER_INTERFACE = "com.seldevia.fc.indexagent.IDfCustomIndexFilter";

	/**
	 * Initializes all implementations of IDfCustomIndexFilter, instantiating
	 * the registered modules and then populating the default filters.
	 * 
	 * @param sMgr
	 *            The session manager for this index agent.
	 * @param docbaseName
	 *            the name of the docbase to use when searching for user
	 *            provided implementations.
	 * @throws BadConfigException
	 *             if reading the index filters fails
	 */

	public void initFilters(IDfSessionManager sMgr, String docbaseName) throws BadConfigException {
		// Only the first call loads filters. The list is assigned before loading, so if loading
		// throws, later calls still return without retrying and keep whatever was already added.
		if (m_filters == null) {
			m_filters = new LinkedList<IDfCustomIndexFilter>();
			try {
				// Instantiation must come first, because population looks at the class names of
				// the filters already in the list.
				instantiateFilters(sMgr, docbaseName);
				populateFilter(sMgr, docbaseName);
			}

			catch (DfException e) {
				throw BadConfigException.makeDfException("reading index filters", e.getMessage(), e);
			}

		}
	}

	/**
	 * Gets the list of implemented and instantiated IDfCustomIndexFilter objects.
	 * 
	 * @return a list of IDfCustomIndexFilter objects.
	 */
	public LinkedList<IDfCustomIndexFilter> getFilters() {
		return m_filters;
	}

	/**
	 * Fills the exclusion data for the default folder and cabinet filters, but only for those that
	 * were instantiated. Failures are logged and not thrown, so initFilters still succeeds.
	 */
	private void populateFilter(IDfSessionManager sMgr, String docbaseName) throws DfException {

		IDfSession session = null;
		String className = null;

		if (m_filters != null && m_filters.size() > 0) {
			// loop over the instantiated filters and populate the default
			// folder and cabinet filters
			ListIterator iter = m_filters.listIterator();

			try {
				session = sMgr.getSession(docbaseName);

				while (iter.hasNext()) {
					IDfCustomIndexFilter filter = (IDfCustomIndexFilter) iter.next();
					className = filter.getClass().getName();

					// This is a substring match, so any class whose name contains this text is
					// treated as the default folder filter.
					if (className.contains("defaultFolderFilterAction")) {
						new defaultFilters().populateFoldersIfNeeded(session);
					} else if (className.contains("defaultCabinetFilterAction")) {
						new defaultFilters().populateCabinetsIfNeeded(session);
					}

				}
			} catch (DfException e) {

				DfLogger.warn(this, "DM_INDEX_AGENT_POPULATE_FILTER_ERROR",
						new String[] { "DfException populate filter " + className + ", error message: "
								+ e.getMessage() }, e);

			}

			finally {
				if (sMgr != null && session != null) {
					sMgr.release(session);
				}
			}
		}

	}

	/**
	 * Loads every module registered for FILTER_INTERFACE and appends it to m_filters in the order
	 * the query returns rows. Default filters are left out when their exclusion list is empty.
	 */
	private void instantiateFilters(IDfSessionManager sMgr, String docbaseName) throws DfException {

		IDfSession session = null;
		IDfCollection coll = null;

		try {
			session = sMgr.getSession(docbaseName);
			DfQuery interfaceQuery = new DfQuery();
			String dql = "select primary_class from dmc_module where any a_interfaces = '" + FILTER_INTERFACE + "'";
			interfaceQuery.setDQL(dql);
			DfLogger.info(this, "DM_INDEX_AGENT_CUSTOM_FILTER_INFO",
					new String[] { "running DQL query: " + interfaceQuery.getDQL() }, null);
			coll = interfaceQuery.execute(session, IDfQuery.DF_EXECREAD_QUERY);

			while (coll.next()) {
				String moduleName = coll.getString("primary_class");
				IDfCustomIndexFilter filterObject = null;
				try {
					// default filters are only instantiated when they have something to exclude
					if (moduleName.contains("defaultCabinetFilterAction")) {
						// Each default filter is created only when its static exclusion list is
						// non-empty. Otherwise filterObject stays null and only an info message is
						// logged below.
						if (defaultFilters.cabinetsToExclude != null && defaultFilters.cabinetsToExclude.size() > 0) {
							filterObject = (IDfCustomIndexFilter) session.getClient().newModule(docbaseName,
									moduleName, sMgr);
						}
					} else if (moduleName.contains("defaultTypeFilterAction")) {
						if (defaultFilters.typesToExclude != null && defaultFilters.typesToExclude.size() > 0) {
							filterObject = (IDfCustomIndexFilter) session.getClient().newModule(docbaseName,
									moduleName, sMgr);
						}
					} else if (moduleName.contains("defaultFolderFilterAction")) {
						if (defaultFilters.foldersToExclude != null && defaultFilters.foldersToExclude.size() > 0) {
							filterObject = (IDfCustomIndexFilter) session.getClient().newModule(docbaseName,
									moduleName, sMgr);
						}
					} else {
						filterObject = (IDfCustomIndexFilter) session.getClient().newModule(docbaseName, moduleName,
								sMgr);
					}

				} catch (DfException e) {

					DfLogger.warn(this, "DM_INDEX_AGENT_CUSTOM_FILTER_ERROR",
							new String[] { "DfException instantiating SBO class " + moduleName + ", error message: "
									+ e.getMessage() }, e);
					// A failed instantiation skips only this module. Loading goes on with the
					// remaining rows, and filters already added stay in the list.
					continue;
				}

				if (filterObject != null && (filterObject instanceof IDfCustomIndexFilter)) {
					m_filters.add(filterObject);
					DfLogger.info(this, "DM_INDEX_AGENT_CUSTOM_FILTER_INFO",
							new String[] { "instantiated filter: " + moduleName }, null);

				}
				else if (!(moduleName.contains("defaultCabinetFilterAction")
						|| moduleName.contains("defaultTypeFilterAction") || moduleName
							.contains("defaultFolderFilterAction"))) {

					// Reached only for a non-default module that produced no object.
					DfLogger.warn(this, "DM_INDEX_AGENT_CUSTOM_FILTER_ERROR",
							new String[] { "Instantiation from class "
									+ moduleName
									+ " yeilded object that did not implement interface "
									+ IDfCustomIndexFilter.class.getName() + ", ignoring filter." }, null);
					// This stops loading the remaining modules.
					return;

				} else {

					DfLogger.info(this, "Default filter " + moduleName + " is not instantiated", null, null);

				}
			} // while
		} // try..
		finally {
			if (coll != null) {
				coll.close();

			}

			if (sMgr != null && session != null) {
				sMgr.release(session);

			}
		}
	}
}
