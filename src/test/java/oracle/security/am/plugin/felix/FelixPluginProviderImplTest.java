/*
 * Tests FelixPluginProviderImpl against a running Felix framework, using the sample plugin jars in
 * target/. Each test starts the provider through the start helper with a map of jar entries,
 * installs bundles through the provider's own bundle context, and then checks what the query,
 * restart, stop and unload calls return or change. setUp points framework storage at a fresh
 * temporary folder for each test. tearDown clears the system properties again and stops the
 * framework only when a test has started one.
 */
package oracle.security.am.plugin.felix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.security.am.common.utilities.exception.AmRuntimeException;
import oracle.security.am.plugin.GenericPluginService.QueryKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Runs the provider on a real Felix framework with the sample plugin bundles
 * that the build packs under target/.
 */
public class FelixPluginProviderImplTest {

	private static final String JAR = "target/security-1.0-sample-plugin.jar";
	// Registers the same plugin name under another symbolic name.
	private static final String COPY = "target/security-1.0-sample-plugin-copy.jar";
	/**
	 * Must equal what SamplePlugin.getPluginName returns, or the lookups below would find nothing.
	 */
	private static final String NAME = "SamplePlugin";

	@Rule
	public TemporaryFolder cache = new TemporaryFolder();

	private final FelixPluginProviderImpl provider = new FelixPluginProviderImpl();
	private Framework framework;

	@Before
	public void setUp() {
		// A separate cache per test keeps bundles installed by one test from appearing in the
		// next; the first test also checks that the provider passes this value through.
		System.setProperty("org.osgi.framework.storage", cache.getRoot()
				.getPath());
	}

	@After
	public void tearDown() throws Exception {
		// Tests set these properties globally, so clearing them here keeps them from leaking into
		// other tests.
		System.clearProperty("org.osgi.framework.storage");
		System.clearProperty("oracle.security.am.SERVER_INSTNCE_NAME");
		if (framework != null) {
			provider.stop();
			// Blocks for up to 10 seconds until shutdown finishes, so the next test does not start
			// while this framework is still stopping.
			framework.waitForStop(10000);
		}
	}

	private void start(Map<String, String> jarsPath) {
		provider.initialize(jarsPath);
		provider.start();
		// The bundle behind the system bundle's context is the framework itself, which is why the
		// cast holds.
		framework = (Framework) provider.getBundleContext().getBundle();
	}

	private Bundle install(String jar) throws Exception {
		// installBundle takes a location string, so the relative target/ path is turned into a
		// file URI first.
		Bundle bundle = provider.getBundleContext().installBundle(
				new File(jar).toURI().toString());
		bundle.start();
		return bundle;
	}

	private Bundle startWith(String jar) throws Exception {
		// Uses the "N:path" form that AMPluginProvider.initialize accepts.
		start(Collections.singletonMap("1", "1:" + jar));
		return install(jar);
	}

	private Object serviceId() throws Exception {
		// Index 0 relies on exactly one Class service being registered; the service.id read here
		// changes when the service is registered again.
		return provider.getBundleContext()
				.getAllServiceReferences(Class.class.getName(), null)[0]
				.getProperty("service.id");
	}

	@Test
	public void initializeExportsThePackagesThatPluginJarsName() {
		Map<String, String> jarsPath = new HashMap<String, String>();
		// The entries cover a numbered absolute path, a plain path, an empty value and a missing
		// file; only the two real jars are expected to add packages.
		jarsPath.put("1", "1:" + new File(JAR).getAbsolutePath());
		jarsPath.put("2", COPY);
		jarsPath.put("3", "");
		jarsPath.put("4", "4:/no/such/plugin.jar");
		start(jarsPath);

		BundleContext ctx = provider.getBundleContext();
		String extra = ctx.getProperty("org.osgi.framework.system.packages.extra");
		// Splitting on both ',' and ';' turns package names and version attributes into separate
		// items, so an empty item would reveal a stray separator.
		List<String> packages = Arrays.asList(extra.split("[,;]"));
		assertTrue(extra, packages.containsAll(Arrays.asList(
				"oracle.security.am.plugin", "com.example.shared",
				"com.example.util", "com.example.copy")));
		assertFalse(extra, packages.contains(""));
		assertTrue(extra, extra.endsWith(";version=1.0.0"));
		assertEquals(cache.getRoot().getPath(),
				ctx.getProperty("org.osgi.framework.storage"));
		assertEquals("onFirstInit",
				ctx.getProperty("org.osgi.framework.storage.clean"));
	}

	@Test
	public void initializeWithoutPluginJarsCachesUnderTheServerInstance() {
		// With no storage property set, the provider is expected to build a relative cache path
		// under the server instance name.
		System.clearProperty("org.osgi.framework.storage");
		System.setProperty("oracle.security.am.SERVER_INSTNCE_NAME", "TEST_SERVER");
		start(null);

		BundleContext ctx = provider.getBundleContext();
		assertEquals(new File("servers/TEST_SERVER/oam/plugincache").getPath(),
				ctx.getProperty("org.osgi.framework.storage"));
		assertTrue(Arrays.asList(
				ctx.getProperty("org.osgi.framework.system.packages.extra")
						.split("[,;]")).contains("oracle.security.am.plugin"));
	}

	@Test
	public void startAndStopTheFramework() throws Exception {
		start(null);
		assertEquals(Bundle.ACTIVE, framework.getState());

		provider.stop();
		framework.waitForStop(10000);
		// A stopped framework falls back to RESOLVED, not UNINSTALLED.
		assertEquals(Bundle.RESOLVED, framework.getState());
	}

	@Test
	public void getAllPluginsKeysEachPluginByNameAndRevision() throws Exception {
		startWith(JAR);

		// The key joins the name with revision 1, giving "SamplePlugin-1".
		assertEquals(Collections.singleton(NAME + "-1"), provider
				.getAllPlugins().keySet());
	}

	@Test
	public void getPluginsMatchesEveryGivenProperty() throws Exception {
		startWith(JAR);
		Map<QueryKey, String> properties = new HashMap<QueryKey, String>();
		// An empty or null filter matches nothing, not every plugin.
		assertEquals(0, provider.getPlugins(properties).length);
		assertEquals(0, provider.getPlugins(null).length);

		properties.put(QueryKey.PLUGIN_NAME, NAME);
		assertEquals(1, provider.getPlugins(properties).length);
		properties.put(QueryKey.PLUGIN_REVISION, "1");
		assertEquals(1, provider.getPlugins(properties).length);
		// Revision is compared as the string "2", which the registered revision 1 does not match.
		properties.put(QueryKey.PLUGIN_REVISION, "2");
		assertEquals(0, provider.getPlugins(properties).length);
	}

	@Test
	public void getPluginFindsOnePluginByName() throws Exception {
		startWith(JAR);
		assertEquals(1, provider.getPlugin(NAME).getRevision());
		assertNull(provider.getPlugin("OtherPlugin"));
		assertNull(provider.getPlugin(null));

		install(COPY);
		// Two bundles now register the same name, so a single lookup is ambiguous and throws.
		assertThrows(AmRuntimeException.class, () -> provider.getPlugin(NAME));
	}

	@Test
	public void restartPluginRestartsTheOneBundleOfThePlugin() throws Exception {
		startWith(JAR);
		Bundle copy = install(COPY);
		// Restart refuses while two bundles carry the name, and succeeds once the copy is gone.
		assertThrows(AmRuntimeException.class, () -> provider.restartPlugin(NAME));

		copy.uninstall();
		Object before = serviceId();
		provider.restartPlugin(NAME);
		// A new service.id shows that the plugin's service was registered again.
		assertNotEquals(before, serviceId());
		assertEquals(NAME, provider.getPlugin(NAME).getPluginName());
	}

	@Test
	public void stopPluginStopsEveryBundleOfThePlugin() throws Exception {
		Bundle bundle = startWith(JAR);
		Bundle copy = install(COPY);

		// Unlike restart and unload, stop acts on every bundle with the name, so the copy does not
		// make it throw.
		provider.stopPlugin(NAME);
		assertEquals(Bundle.RESOLVED, bundle.getState());
		assertEquals(Bundle.RESOLVED, copy.getState());
		assertTrue(provider.getAllPlugins().isEmpty());
	}

	@Test
	public void unloadPluginUninstallsTheOneBundleOfThePlugin() throws Exception {
		Bundle bundle = startWith(JAR);
		Bundle copy = install(COPY);
		// Unload needs exactly one matching bundle; after that bundle is uninstalled, no plugins
		// remain.
		assertThrows(AmRuntimeException.class, () -> provider.unloadPlugin(NAME));

		copy.uninstall();
		provider.unloadPlugin(NAME);
		assertEquals(Bundle.UNINSTALLED, bundle.getState());
		assertTrue(provider.getAllPlugins().isEmpty());
	}
}
