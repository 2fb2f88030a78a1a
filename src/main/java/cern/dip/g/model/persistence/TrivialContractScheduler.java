/*
 * Loads contract versions from configured resource paths at startup, stores each one through the
 * contract dao and hands them to the contract manager for monitoring. The violation logger becomes
 * the only contract monitoring listener, and the injected subscription event listeners are passed
 * to the manager alongside it. All collaborators arrive through setters, with the resource loader
 * supplied by Spring through ResourceLoaderAware. init ties them together once they are set.
 */
package cern.dip.g.model.persistence;

import cern.dip.g.model.contract.ContractFactory;
import cern.dip.g.model.contract.ContractManager;
import cern.dip.g.model.contract.ContractMonitoringEventListener;
import cern.dip.g.model.contract.ContractVersion;
import cern.dip.g.model.subscription.SubscriptionEventListener;
import cern.dip.g.model.violations.ViolationLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class TrivialContractScheduler implements ContractScheduler, ResourceLoaderAware {
	ContractManager m_contractManagerImpl;
	ContractFactory m_contractFactory;

	ViolationLogger m_violationLogger;
	List<ContractMonitoringEventListener> m_listeners = new ArrayList<ContractMonitoringEventListener>();

	ContractStatusDao m_contractStatusDao;
	ContractDao m_contractDao;
	List<SubscriptionEventListener> m_subscriptionEventListeners;

	public void setContractDao(ContractDao contractDao) {
		this.m_contractDao = contractDao;
	}

	public void setSubscriptionEventListeners(List<SubscriptionEventListener> subscriptionEventListeners) {
		this.m_subscriptionEventListeners = subscriptionEventListeners;
	}

	public ContractStatusDao getContractStatusDao() {
		return m_contractStatusDao;
	}

	public void setContractStatusDao(
			ContractStatusDao contractStatusDao) {
		this.m_contractStatusDao = contractStatusDao;
	}

	public void setViolationLogger(ViolationLogger violationLogger) {
		this.m_violationLogger = violationLogger;
		// Clearing first keeps the list at exactly one element, the latest violation logger,
		// however often this setter is called.
		m_listeners.clear();
		m_listeners.add(m_violationLogger);
	}

	public void setContractFactory(ContractFactory contractFactory) {
		this.m_contractFactory = contractFactory;
	}

	public void setContractManager(ContractManager contractManagerImpl) {
		this.m_contractManagerImpl = contractManagerImpl;
	}

	public List<ContractStatusRow> getActiveContracts() {
		return null;
	}

	public void setActiveContracts(List<ContractVersion> contracts) {
		// init replaces whatever is set here with the contracts it loads.
		m_activeContracts = contracts;
	}

	public void setActiveContractsFromPaths(List<String> paths) {
		// This only stores the paths; they are resolved when init runs.
		this.m_contractPaths = paths;
	}

	List<ContractVersion> m_activeContracts;
	private ResourceLoader m_resourceLoader;
	private List<String> m_contractPaths;

	/**
	 * Needs the contract paths, resource loader, contract factory, contract manager and violation
	 * logger set first. A path that does not resolve to a file is reported on stdout and skipped,
	 * and the remaining contracts still load. Each loaded contract is saved through the contract
	 * dao before its monitoring starts.
	 */
	public void init() {
		List<File> files = new ArrayList<File>();
		for (String p : m_contractPaths) {
			// Converts String paths into File.
			try {
				Resource r = m_resourceLoader.getResource(p);
				// getFile throws FileNotFoundException when the resource cannot be resolved to a
				// file system path, and the catch below treats that the same way as a missing
				// file.
				File f = r.getFile();
				if (!f.exists()) {
					// FileNotFoundException is an IOException, so a missing file takes the same
					// report-and-skip path.
					throw new FileNotFoundException(p);
				}
				// Adds it to the list.
				files.add(f);
			} catch (IOException e) {
				System.out.println("ERROR: Resource " + p
						+ " is not valid");
			}
		}
		List<ContractVersion> list = m_contractFactory
				.loadContractsFromPath(files);
		setActiveContracts(list);
		for (ContractVersion contract : list) {
			m_contractDao.saveContractVersion(contract);
		}

		// This is checked only when the JVM runs with assertions enabled; it holds once
		// setViolationLogger has been called.
		assert(m_listeners.size() > 0);
		m_contractManagerImpl.activateContractMonitoring(list, m_listeners,
				m_subscriptionEventListeners);
	}

	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.m_resourceLoader = resourceLoader;
	}
}
