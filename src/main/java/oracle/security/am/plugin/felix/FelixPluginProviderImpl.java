/*
 * Manages plugins on an embedded Apache Felix OSGi framework. initialize builds a framework
 * configuration (cache location, clean strategy, a no-op system bundle activator, and extra system
 * packages from a fixed list plus each plugin jar's OAM-Import-Package manifest attribute), then
 * creates the Felix instance kept in m_felix. start and stop drive that framework, and every
 * method that touches m_felix needs initialize to have run first. Plugin lookups turn a QueryKey
 * map into an LDAP-style filter, find services registered under the java.lang.Class name, and
 * instantiate each Class found as a GenericPluginService. Restart, stop and unload find the
 * matching service's bundle and act on that bundle.
 */
package oracle.security.am.plugin.felix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.security.am.common.utilities.constant.Component;
import oracle.security.am.common.utilities.exception.AmRuntimeException;
import oracle.security.am.common.utilities.log.OAMLogger;
import oracle.security.am.plugin.GenericPluginService;
import oracle.security.am.plugin.GenericPluginService.QueryKey;
import oracle.security.am.plugin.internal.AMPluginProvider;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * This class is implementation of plugin provider using apache felix as OSGi
 * runtime. This will be used to provide access to different services such as
 * plugin deployment and activation.
 * 
 */
public class FelixPluginProviderImpl implements AMPluginProvider {

	private static final Logger LOGGER = OAMLogger
			.getLogger(Component.PLGN);
	private static final String CLASS_NAME = FelixPluginProviderImpl.class
			.getName();

	/**
	 * Stays null until initialize runs; start, stop, getBundleContext and every plugin query
	 * dereference it.
	 */
	private Felix m_felix;

	/**
	 * Passes the map on unchanged; a null map still creates a framework, which then exports only
	 * the default packages.
	 */
	@Override
	public void initialize(Map<String, String> pluginJarsPath) {
		String methodName = "initialize";

		// Used only for the log line; each value is put in front, so values "x" then "y" in
		// iteration order give "y;x;".
		String pluginJarPath = "";
		if (pluginJarsPath != null) {
			for (Map.Entry<String, String> entry : pluginJarsPath.entrySet()) {
				pluginJarPath = entry.getValue() + ";" + pluginJarPath;
			}

			LOGGER.logp(Level.FINER, CLASS_NAME, methodName,
					"Initializing provider with params {0}", pluginJarPath);
			this.initializeFelix(pluginJarsPath);

		} else {
			this.initializeFelix(null);
		}

	}

	/**
	 * Creates the Felix instance but does not call start on it, so start() must follow before any
	 * bundle context or service lookup is used.
	 */
	private void initializeFelix(Map<String, String> pluginJarsPaths) {
		String methodName = "initializeFelix";
		LOGGER.entering(CLASS_NAME, methodName);

		List<Object> bundleActivatorlist = new ArrayList<Object>();
		// The activator does nothing in start or stop; it is passed to Felix through
		// felix.systembundle.activators, which takes this list as its value.
		BundleActivator bundleActivator = new BundleActivator() {

			@Override
			public void start(BundleContext bundlecontext) throws Exception {

			}

			@Override
			public void stop(BundleContext bundlecontext) throws Exception {
			}
		};
		bundleActivatorlist.add(bundleActivator);

		Map<String, Object> config = buildFrameworkConfiguration(
				bundleActivatorlist, pluginJarsPaths);
		m_felix = new Felix(config);

		LOGGER.exiting(CLASS_NAME, methodName);
	}

	/**
	 * Each setting can be overridden by the system property of the same name, except the activator
	 * list and the extra packages, which are always built here.
	 */
	private Map<String, Object> buildFrameworkConfiguration(
			List<Object> bundleActivatorlist,
			Map<String, String> pluginJarsPaths) {
		String methodName = "buildFrameworkConfiguration";
		LOGGER.entering(CLASS_NAME, methodName);

		// Strategy onFirstInit clean storage area on first init. Allows
		// starting over by clearing the framework storage area then starting
		// the framework, therefore just need to remove the plugincache
		String storageCleanStrategy = System.getProperty(
				"org.osgi.framework.storage.clean", "onFirstInit");
		String file_sep = File.separator;

		// If no properties are set, the cache path on Unix is the relative path
		// "servers/OAM_SERVER/oam/plugincache", resolved against the working directory.
		String serverName = System.getProperty(
				"oracle.security.am.SERVER_INSTNCE_NAME", "OAM_SERVER");
		String felixCachedDirectory = "servers" + file_sep + serverName + file_sep
				+ "oam" + file_sep + "plugincache";
		String felixCacheDir = System.getProperty(
				"org.osgi.framework.storage", felixCachedDirectory);
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("org.osgi.framework.storage", felixCacheDir);
		config.put("org.osgi.framework.storage.clean", storageCleanStrategy);
		config.put("felix.systembundle.activators", bundleActivatorlist);
		
		// getExposedPackages ends its result with ';', so packages p1 and p2 produce
		// "p1,p2;version=1.0.0".
		config.put("org.osgi.framework.system.packages.extra",
				getExposedPackages(pluginJarsPaths) + "version=1.0.0");

		LOGGER.exiting(CLASS_NAME, methodName, config);
		return config;
	}

	/**
	 * This method builds the list of exposed packages from OAM and Plugin Jars.
	 */
	private String getExposedPackages(Map<String, String> pluginJarsPaths) {
		String methodName = "getExposedPackages";
		LOGGER.entering(CLASS_NAME, methodName);

		// getDefaultExposedPackages returns a new mutable HashSet, so addAll can merge into it and
		// drops packages named twice; HashSet order is unspecified, so package order in the string
		// can vary.
		Set<String> exposedPackages = getDefaultExposedPackages();
		Set<String> pluginExposedPackages = getExposedPackagesFromActivatedPlugins(pluginJarsPaths);

		exposedPackages.addAll(pluginExposedPackages);

		Iterator<String> it = exposedPackages.iterator();
		String packages = "";
		while (it.hasNext()) {
			packages = packages + it.next() + ",";
		}
		// Drops the trailing comma; the default set always has entries, so the string always has a
		// comma to remove here.
		packages = packages.substring(0, packages.length() - 1);
		packages += ";";

		LOGGER.logp(Level.FINER, CLASS_NAME, methodName, "Exposed packages "
				+ packages);
		LOGGER.exiting(CLASS_NAME, methodName);
		return packages;
	}

	/**
	 * Returns an empty set for a null map, and skips each entry that is null, empty, unreadable or
	 * fails to open, so one bad jar never stops the others.
	 */
	private Set<String> getExposedPackagesFromActivatedPlugins(
			Map<String, String> pluginJarsPaths) {
		String methodName = "getExposedPackagesFromActivatedPlugins";
		LOGGER.entering(CLASS_NAME, methodName);

		Set<String> exposedPackages = new HashSet<String>();

		LOGGER.logp(Level.FINER, CLASS_NAME, methodName,
				"Get exposed packages from plugin OAM import-packages");

		if (pluginJarsPaths != null) {
			for (Map.Entry<String, String> entry : pluginJarsPaths.entrySet()) {
				String pluginJarPath = entry.getValue();
				// Only the map values are read; keys play no part in finding the jar.
				if (pluginJarPath != null && !pluginJarPath.equals("")) {
					if (pluginJarPath.indexOf(":") != -1) {
						// Keeps only the text after the first colon, so "1:/opt/plugins/a.jar"
						// becomes "/opt/plugins/a.jar"; a value with no colon is kept whole.
						pluginJarPath = pluginJarPath.substring(pluginJarPath
								.indexOf(":") + 1);
					}
					File f = new File(pluginJarPath);
					// canRead is false for a missing file as well as an unreadable one; both fall
					// to the "Cannot read" log line.
					if (f.canRead()) {
						LOGGER.logp(Level.FINER, CLASS_NAME, methodName,
								"Reading the plugin jar at " + pluginJarPath);
						//
						// Read jar file & get exposed packages
						//
						try (JarFile jar = new JarFile(pluginJarPath)) {
							Manifest manifest = jar.getManifest();

							Attributes mattr = manifest.getMainAttributes();
							// Matches the attribute by comparing each key's text ignoring case, so
							// "oam-import-package" is accepted as well.
							for (Object attr : mattr.keySet()) {

								if (attr.toString().equalsIgnoreCase(
										"OAM-Import-Package")) {
									String importpackages = mattr
											.getValue((Attributes.Name) attr);
									LOGGER.logp(Level.FINER, CLASS_NAME,
											methodName, "OAM Import packages "
													+ importpackages);

									// Pieces are not trimmed, so "a, b" adds "a" and " b"; empty
									// pieces, as in "a,,b", are skipped.
									String[] packages = importpackages
											.split(",");
									for (String importpackage : packages) {
										if (null != importpackage
												&& !importpackage.isEmpty()) {
											exposedPackages.add(importpackage);
										}
									}
								}
							}

						} catch (IOException e) {
							// Only the message is logged, and the loop goes on with the next map
							// entry.
							LOGGER.logp(Level.WARNING, CLASS_NAME, methodName,
									e.getMessage());
						}

					} else {
						LOGGER.logp(Level.FINER, CLASS_NAME, methodName,
								"Cannot read the plugin jar at " + pluginJarPath);
					}
				} else {
					// Reached for an empty value as well as a null one.
					LOGGER.logp(Level.FINER, CLASS_NAME, methodName,
							"pluginJarsPath is null");
				}
			}
		}else{
			LOGGER.logp(Level.FINER, CLASS_NAME, methodName,
			"pluginJarsPaths is null");
		}
		LOGGER.exiting(CLASS_NAME, methodName);
		return exposedPackages;

	}

	/**
	 * Builds a fixed set each call; entries are package names passed on to Felix through the
	 * system packages setting.
	 */
	private Set<String> getDefaultExposedPackages() {
		String methodName = "getDefaultExposedPackages";
		LOGGER.entering(CLASS_NAME, methodName);

		Set<String> exposedPackages = new HashSet<String>();

		exposedPackages.add("javax.security.auth");

		exposedPackages.add("oracle.security.am.plugin");
		exposedPackages.add("oracle.security.am.plugin.impl");
		exposedPackages.add("oracle.security.am.plugin.authn");
		exposedPackages.add("oracle.security.am.plugin.api");
		exposedPackages.add("oracle.security.am.plugin.identity.impl");
		exposedPackages.add("oracle.security.idm");

		exposedPackages.add("oracle.security.am.common.jndi");
		exposedPackages.add("oracle.security.am.common.policy.runtime");
		exposedPackages
				.add("oracle.security.am.common.policy.runtime.AccessConstants");

		exposedPackages
				.add("oracle.security.am.common.policy.runtime.AccessConstants.AUTH_CLASS");
		exposedPackages
				.add("oracle.security.am.common.utilities.constant");

		exposedPackages.add("oracle.security.am.common.utilities.principal");

		exposedPackages
				.add("oracle.security.am.engines.common.identity.provider");
		exposedPackages
				.add("oracle.security.am.engines.common.identity.api");
		exposedPackages
				.add("oracle.security.am.engines.common.identity.provider.exceptions");
		exposedPackages
				.add("oracle.security.am.engines.common.identity.provider.util");
		exposedPackages
				.add("oracle.security.fed.certvalidation");

		exposedPackages
				.add("oracle.security.fed.plugins.fed.provisioning");

		LOGGER.exiting(CLASS_NAME, methodName);
		return exposedPackages;

	}

	/**
	 * Keys are "name-revision", for example "LDAPPlugin-3"; two services with the same name and
	 * revision leave only the later one, and the LinkedHashMap keeps getPlugins' order.
	 */
	@Override
	public Map<String, GenericPluginService> getAllPlugins() {
		String methodName = "getAllPlugins";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, methodName);
		}
		Map<String, GenericPluginService> plugins = new LinkedHashMap<String, GenericPluginService>();
		Map<QueryKey, String> properties = new HashMap<QueryKey, String>();

		// get all plugins
		properties.put(QueryKey.PLUGIN_NAME, "*");
		GenericPluginService[] pluginServices = getPlugins(properties);
		if (pluginServices != null) {
			for (GenericPluginService pluginService : pluginServices) {
				String key = pluginService.getPluginName() + "-"
						+ pluginService.getRevision();
				plugins.put(key, pluginService);
			}
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, methodName, plugins);
		}
		return plugins;
	}

	/**
	 * Never returns null: no match gives an empty array. Any failure, including a bad filter or a
	 * class that cannot be built or cast, ends the whole call with an AmRuntimeException.
	 */
	@Override
	public GenericPluginService[] getPlugins(Map<QueryKey, String> properties) {
		String methodName = "getPlugins";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, methodName, properties);
		}

		List<GenericPluginService> pluginList = new LinkedList<GenericPluginService>();

		try {
			ServiceReference[] sr = getServiceReference(properties);
			if (sr != null && sr.length > 0) {
				if (LOGGER.isLoggable(Level.FINE)) {
					String message = "Number of plugins: {0}";
					LOGGER.logp(Level.FINE, CLASS_NAME, methodName, message,
							sr.length);
				}
				for (ServiceReference ref : sr) {
					// Services are expected to be Class objects; any other service object is
					// skipped but still released below.
					Object clazz = m_felix.getBundleContext().getService(ref);
					if (LOGGER.isLoggable(Level.FINER)) {
						String message = "Plugin Object: {0}";
						LOGGER.logp(Level.FINER, CLASS_NAME, methodName,
								message, clazz);
					}
					if (clazz instanceof Class<?>) {
						Class<?> pluginClass = (Class<?>) clazz;
						if (LOGGER.isLoggable(Level.FINER)) {
							String message = "Plugin Class: {0}";
							LOGGER.logp(Level.FINER, CLASS_NAME, methodName,
									message, clazz);
						}

						// Creates a new instance on each call, so callers never share plugin
						// objects between lookups.
						GenericPluginService service = (GenericPluginService) pluginClass
								.newInstance();
						pluginList.add(service);
					}
					// Releases the service right away; only the created instance is kept, not the
					// Class service itself.
					m_felix.getBundleContext().ungetService(ref);
				}
			}
		} catch (Exception e) {
			String message = "Error while getting plugin instance";
			throw new AmRuntimeException(message, e);
		}

		GenericPluginService[] plugins = pluginList
				.toArray(new GenericPluginService[0]);
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, methodName, plugins);
		}
		return plugins;
	}

	/**
	 * Returns null for a null name or no match, and throws when more than one matches. The name
	 * goes into the filter as is, so "a*" can match several plugins and throw.
	 */
	@Override
	public GenericPluginService getPlugin(String pluginName) {
		String methodName = "getPlugin";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, methodName, pluginName);
		}

		GenericPluginService service = null;
		if (pluginName != null) {
			Map<QueryKey, String> properties = new HashMap<QueryKey, String>();
			// instance level query
			properties.put(QueryKey.PLUGIN_NAME, pluginName);

			GenericPluginService[] pluginService = getPlugins(properties);

			if (pluginService.length > 1) {
				String message = "Found multiple plugins with instance name: "
						+ pluginName;
				AmRuntimeException ex = new AmRuntimeException(message);
				LOGGER.throwing(CLASS_NAME, methodName, ex);
				throw ex;

			} else if (pluginService.length == 1) {
				service = pluginService[0];

			}
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, methodName, service);
		}
		return service;
	}

	@Override
	public boolean isPlugInEnabled() {
		return true;
	}

	/**
	 * Acts only when exactly one service matches. The "Multiple bundles" exception is thrown
	 * inside the try, so the catch wraps it again under the uninstall message.
	 */
	@Override
	public void restartPlugin(String pluginName) {
		String methodName = "restartPlugin";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, methodName, pluginName);
		}

		if (pluginName != null) {
			Map<QueryKey, String> properties = new HashMap<QueryKey, String>();
			// instance level query
			properties.put(QueryKey.PLUGIN_NAME, pluginName);

			ServiceReference sr = null;
			try {
				ServiceReference[] srs = getServiceReference(properties);
				if (srs != null && srs.length > 0) {
					if (srs.length == 1) {
						sr = srs[0];
					} else {
						String message = "Multiple bundles for instance "
								+ pluginName;
						throw new AmRuntimeException(message);
					}
				}

				if (sr != null) {
					Bundle bundle = sr.getBundle();
					if (LOGGER.isLoggable(Level.FINE)) {
						String message = "Uninstalling bundle: {0}";
						LOGGER.logp(Level.FINE, CLASS_NAME, methodName,
								message, bundle);
					}
					// Stop comes before start so the bundle's activator runs its stop and then its
					// start; a failure in stop skips the start.
					bundle.stop();
					bundle.start();
				}

			} catch (Exception e) {
				String message = "Exception while uninstalling plugin";
				throw new AmRuntimeException(message, e);
			}
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, methodName);
		}
	}

	/**
	 * Same single-match rule as restartPlugin; after uninstall the bundle's services are no longer
	 * found by later queries.
	 */
	@Override
	public void unloadPlugin(String pluginName) {
		String methodName = "unloadPlugin";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, methodName, pluginName);
		}

		if (pluginName != null) {
			Map<QueryKey, String> properties = new HashMap<QueryKey, String>();
			// instance level query
			properties.put(QueryKey.PLUGIN_NAME, pluginName);

			ServiceReference sr = null;
			try {
				ServiceReference[] srs = getServiceReference(properties);
				if (srs != null && srs.length > 0) {
					if (srs.length == 1) {
						sr = srs[0];
					} else {
						String message = "Multiple bundles for instance "
								+ pluginName;
						throw new AmRuntimeException(message);
					}
				}

				if (sr != null) {
					Bundle bundle = sr.getBundle();
					if (LOGGER.isLoggable(Level.FINE)) {
						String message = "Uninstalling bundle: {0}";
						LOGGER.logp(Level.FINE, CLASS_NAME, methodName,
								message, bundle);
					}
					// uninstall removes the bundle from the framework, so reloading the plugin
					// needs a new install, not start.
					bundle.uninstall();
				}

			} catch (Exception e) {
				String message = "Exception while uninstalling plugin";
				throw new AmRuntimeException(message, e);
			}
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, methodName);
		}
	}

	/**
	 * Ignores its argument; logging goes through LOGGER, whose level is set elsewhere.
	 */
	@Override
	public void setLogLevel(Level level) {
	}

	/**
	 * Ignores its argument, and isPlugInEnabled still returns true.
	 */
	@Override
	public void setStatus(boolean plugInStatus) {
	}

	/**
	 * Wraps the checked BundleException so callers only see AmRuntimeException.
	 */
	@Override
	public void stop() {
		try {
			m_felix.stop();
		} catch (BundleException e) {
			throw new AmRuntimeException(e);
		}
	}

	@Override
	public void start() {
		try {
			m_felix.start();
		} catch (BundleException e) {
			throw new AmRuntimeException(e);
		}
	}

	/**
	 * Unlike restartPlugin and unloadPlugin, this stops every matching bundle and has no
	 * multiple-match check; a bundle with several matching services has stop called for each.
	 */
	@Override
	public void stopPlugin(String pluginName) {
		String methodName = "stopPlugin";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, methodName, pluginName);
		}

		if (pluginName != null) {
			Map<QueryKey, String> properties = new HashMap<QueryKey, String>();
			// instance level query
			properties.put(QueryKey.PLUGIN_NAME, pluginName);

			try {
				ServiceReference[] srs = getServiceReference(properties);
				if (srs != null && srs.length > 0) {
					if (LOGGER.isLoggable(Level.FINE)) {
						String message = "Number of service references: {0}";
						LOGGER.logp(Level.FINE, CLASS_NAME, methodName,
								message, srs.length);
					}

					for (ServiceReference sr : srs) {
						if (sr != null) {
							Bundle bundle = sr.getBundle();
							if (LOGGER.isLoggable(Level.FINE)) {
								String message = "Uninstalling bundle: {0}";
								LOGGER.logp(Level.FINE, CLASS_NAME, methodName,
										message, bundle);
							}
							bundle.stop();
						}
					}
				}

			} catch (Exception e) {
				String message = "Exception while uninstalling plugin";
				throw new AmRuntimeException(message, e);
			}
		}
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, methodName);
		}
	}

	@Override
	public BundleContext getBundleContext() {
		return m_felix.getBundleContext();
	}

	/*
	 * Builds the Felix query from the given set of properties
	 */
	private String buildFelixQuery(Map<QueryKey, String> properties) {
		String methodName = "buildFelixQuery";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, methodName, properties);
		}

		String query = null;
		if (properties != null && properties.size() > 0) {
			StringBuilder queryBuilder = new StringBuilder();

			// more than one property is combined with an AND filter
			if (properties.size() > 1) {
				queryBuilder.append("(&");
			}

			for (QueryKey key : properties.keySet()) {
				String value = properties.get(key);
				// Null values are skipped, but the size checks still count them, so two keys with
				// one null value give "(&(K1=v1))".
				if (value != null) {
					queryBuilder.append("(");
					queryBuilder.append(key.name());
					queryBuilder.append("=").append(value).append(")");
				}
			}

			if (properties.size() > 1) {
				queryBuilder.append(")");
			}

			query = queryBuilder.toString();
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, methodName, query);
		}

		return query;

	}

	/**
	 * Get Felix ServiceReference for the given properties
	 */
	private ServiceReference[] getServiceReference(
			Map<QueryKey, String> properties) throws InvalidSyntaxException {
		String methodName = "getServiceReference";
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.entering(CLASS_NAME, methodName, properties);
		}

		String query = buildFelixQuery(properties);
		ServiceReference[] sr = null;
		if (query != null && query.length() > 0) {
			BundleContext ctx = m_felix.getBundleContext();
			// Looks up services registered under the name "java.lang.Class" across all bundles;
			// under OSGi this returns null, not an empty array, when nothing matches, so callers
			// check for null.
			sr = ctx.getAllServiceReferences(Class.class.getName(), query);
			if (LOGGER.isLoggable(Level.FINE)) {
				String message = "Number of service references: {0}";
				Object param = (sr == null ? null : sr.length);
				LOGGER.logp(Level.FINE, CLASS_NAME, methodName, message, param);
			}
		} else {
			sr = new ServiceReference[0];
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.exiting(CLASS_NAME, methodName, sr);
		}

		return sr;
	}

}
