/*
 * Checks the file-backed configuration against a sample XML: scoped reads under each fallback
 * strategy, variable substitution, changes and saving, name listing and record iteration. Scopes
 * are the top level, the sales domain and users within it, and a read in a user scope falls back
 * to other scopes in an order the strategy sets. Saved files are reopened in fresh instances so
 * each check goes through the disk.
 */
package com.hp.systinet.configuration.file;

import static com.hp.systinet.configuration.strategy.ScopeFallbackStrategy.DOMAIN_USER;
import static com.hp.systinet.configuration.strategy.ScopeFallbackStrategy.SINGLE_SCOPE;
import static com.hp.systinet.configuration.strategy.ScopeFallbackStrategy.USER_DOMAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.common.collect.Iterables;
import com.hp.systinet.configuration.ConfigurationException;
import com.hp.systinet.configuration.ConfigurationScopeFactory;
import com.hp.systinet.configuration.ScopeFactory;
import com.hp.systinet.configuration.command.GetCommand;
import com.hp.systinet.configuration.command.IterateCommand;
import com.hp.systinet.configuration.command.ListCommand;
import com.hp.systinet.configuration.filter.PropertyFilter;
import com.hp.systinet.configuration.iterate.ConfigurationRecord;
import com.hp.systinet.configuration.scope.ConfigurationScope;
import com.hp.systinet.configuration.scope.Scope;
import com.hp.systinet.configuration.strategy.ScopeFallbackStrategy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileConfigurationTest {

    /**
     * A relative path, so these tests must run from the folder that holds examples/config.xml.
     */
    private static final String SAMPLE = "examples/config.xml";
    private static final ScopeFactory SCOPES = ConfigurationScopeFactory.instance();
    private static final Scope SALES = SCOPES.getDomainScope("sales");
    private static final Scope ANN = SCOPES.getUserScope("ann", "sales");
    /**
     * admin's own greeting is stored under the top-level domain rather than sales, which is why
     * the fallback strategies give different answers for admin.
     */
    private static final Scope ADMIN = SCOPES.getUserScope("admin", "sales");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads one name through a command so the scope fallback strategy can be chosen for each call.
     */
    private static Object get(FileConfiguration cfg, Scope scope, String name, ScopeFallbackStrategy strategy) {
        GetCommand command = new GetCommand(scope, name);
        command.setScopeFallbackStrategy(strategy);
        return cfg.getProperty(command);
    }

    @Test
    public void loadsAndReadsByScope() throws Exception {
        FileConfiguration cfg = new FileConfiguration(SAMPLE, true);
        assertEquals("hello", cfg.getProperty("greeting"));
        assertEquals("30", cfg.getProperty("timeout"));
        assertEquals("a,b\\c", cfg.getProperty("list"));
        assertEquals("hello", cfg.getProperty("alias"));
        // alias stores ${greeting}, as the raw records below show, and the reference resolves in
        // the reading scope, so sales sees the sales greeting.
        assertEquals("hello sales", cfg.getProperty(SALES, "alias"));
        assertEquals("hello sales", cfg.getProperty(SALES, "greeting"));
        assertEquals("30", cfg.getProperty(SALES, "timeout"));
        assertEquals("hi ann", cfg.getProperty(ANN, "greeting"));
        // bob has no entry of his own, so he gets the sales domain greeting.
        assertEquals("hello sales", cfg.getProperty(SCOPES.getUserScope("bob", "sales"), "greeting"));
        // USER_DOMAIN tries topLevelDomain/admin before the sales domain and finds hi admin;
        // DOMAIN_USER reaches the sales entry first; SINGLE_SCOPE looks only at sales/admin, which
        // is empty.
        assertEquals("hi admin", get(cfg, ADMIN, "greeting", USER_DOMAIN));
        assertEquals("hello sales", get(cfg, ADMIN, "greeting", DOMAIN_USER));
        assertNull(get(cfg, ADMIN, "greeting", SINGLE_SCOPE));
        // count holds the text ${n} but reads back as the Integer 5, so a reference filling the
        // whole value keeps the referenced type.
        cfg.setProperty("n", 5);
        cfg.setProperty("count", "${n}");
        assertEquals(Integer.valueOf(5), cfg.getProperty("count"));

        FileConfiguration fromFile = new FileConfiguration(new File(SAMPLE));
        fromFile.load(PropertyFilter.IDENTITY);
        assertEquals("hi admin", fromFile.getProperty(ADMIN, "greeting"));
        FileConfiguration fromUrl = new FileConfiguration(new File(SAMPLE).toURI().toURL());
        fromUrl.load(PropertyFilter.IDENTITY);
        assertEquals("hi ann", fromUrl.getProperty(ANN, "greeting"));
    }

    @Test
    public void rejectsMalformedFileAndEmptyName() throws Exception {
        File bad = tmp.newFile("bad.xml");
        Files.writeString(bad.toPath(), "<configuration><property name=");
        // A truncated document fails at construction, and the message is the localized
        // invalid-configuration text built from the absolute path.
        ConfigurationException e = assertThrows(ConfigurationException.class,
                () -> new FileConfiguration(bad.getPath(), true));
        assertEquals(new L10nConfigurationFile("configuration.errorLoadingInvalidCfg", bad.getAbsolutePath()).getString(),
                e.getMessage());
        // An empty name is rejected even by an empty configuration.
        assertThrows(IllegalArgumentException.class, () -> new FileConfiguration().getProperty(""));
    }

    @Test
    public void changesAndSaves() throws Exception {
        File file = new File(tmp.getRoot(), "config.xml");
        // Works on a copy so that saving never changes the sample.
        Files.copy(new File(SAMPLE).toPath(), file.toPath());
        FileConfiguration cfg = new FileConfiguration(file.getPath(), true);
        Scope joe = SCOPES.getUserScope("joe", "support");
        cfg.setProperty("greeting", "hey");
        cfg.setProperty(joe, "greeting", "hi joe");
        cfg.setProperties(SALES, Map.of("a", "1", "b", "2"));
        // Removing ann's own greeting makes her fall back to the sales greeting after reload.
        cfg.removeProperty(ANN, "greeting");
        cfg.removeProperties(Set.of("list", "alias"));
        cfg.save(PropertyFilter.IDENTITY);

        FileConfiguration saved = new FileConfiguration(file.getPath(), true);
        assertEquals("hey", saved.getProperty("greeting"));
        assertEquals("hi joe", saved.getProperty(joe, "greeting"));
        assertEquals("2", saved.getProperty(SALES, "b"));
        assertEquals("hello sales", saved.getProperty(ANN, "greeting"));
        assertNull(saved.getProperty("list"));
        assertEquals("30", saved.getProperty("timeout"));

        File copy = new File(tmp.getRoot(), "copy.xml");
        // The filter returns null for b, which keeps b out of the copy while a is written.
        saved.save(copy, (name, value) -> "b".equals(name) ? null : value);
        FileConfiguration fromCopy = new FileConfiguration(copy.getPath(), true);
        assertNull(fromCopy.getProperty(SALES, "b"));
        assertEquals("1", fromCopy.getProperty(SALES, "a"));

        fromCopy.clear();
        fromCopy.setProperty("only", "x");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // clear leaves only the new property, and saving to a stream with null as the second
        // argument gives bytes that reload as a one-record file.
        fromCopy.save(out, null, PropertyFilter.IDENTITY);
        Files.write(copy.toPath(), out.toByteArray());
        FileConfiguration cleared = new FileConfiguration(copy.getPath(), true);
        assertEquals(1, Iterables.size(cleared.getIterable()));
        assertEquals("x", cleared.getProperty("only"));
        FileProperties.Key only = new FileProperties.Key("only", "topLevelDomain", null);
        cleared.setProperty("ref1", only);
        cleared.setProperty("ref2", only);
        // ref1 and ref2 hold the same Key; removing ref1 is expected to make ref2 read as null
        // too.
        cleared.removeProperty("ref1");
        assertNull(cleared.getProperty("ref2"));
    }

    @Test
    public void listsNamesByScope() {
        FileConfiguration cfg = new FileConfiguration(SAMPLE, true);
        cfg.setProperty(ANN, "logo", new byte[]{1});
        // From the current scope only top-level names are listed; logo, set in ann's scope, does
        // not appear.
        assertEquals(Set.of("greeting", "list", "alias", "timeout"), cfg.listProperties(""));
        assertEquals(Set.of("greeting"), cfg.listProperties(SALES, "gr"));
        ListCommand command = new ListCommand(ANN, "");
        // From ann's scope the default listing merges her names with those reached by fallback.
        assertEquals(Set.of("greeting", "list", "alias", "timeout", "logo"), cfg.listProperties(command));
        command.setScopeFallbackStrategy(SINGLE_SCOPE);
        // SINGLE_SCOPE limits the listing to ann's own names, and string-only then drops the
        // binary logo.
        assertEquals(Set.of("greeting", "logo"), cfg.listProperties(command));
        command.setStringOnly(true);
        assertEquals(Set.of("greeting"), cfg.listProperties(command));
        assertEquals(Set.of("list"), cfg.listStringProperties("l"));
    }

    /**
     * Builds domain/owner/name; a scope without an owner prints null, as in
     * topLevelDomain/null/alias.
     */
    private static String key(Scope scope, String name) {
        ConfigurationScope cs = (ConfigurationScope) scope;
        return cs.getDomain() + '/' + cs.getOwner() + '/' + name;
    }

    /**
     * Sorting makes the comparison independent of iteration order.
     */
    private static List<String> sorted(Iterable<ConfigurationRecord> records) {
        List<String> result = new ArrayList<String>();
        for (ConfigurationRecord record : records) {
            result.add(record.getName() + '=' + record.getValue());
        }
        Collections.sort(result);
        return result;
    }

    @Test
    public void iteratesRecordsAndScopes() {
        FileConfiguration cfg = new FileConfiguration(SAMPLE, true);
        Map<String, Object> all = new HashMap<String, Object>();
        // iterateAll is expected to give seven records with resolved values, alias arriving as
        // hello, while the raw records below keep ${greeting}.
        cfg.iterateAll((scope, name, value) -> all.put(key(scope, name), value));
        assertEquals(7, all.size());
        assertEquals("hello", all.get("topLevelDomain/null/alias"));
        assertEquals("hi admin", all.get("topLevelDomain/admin/greeting"));
        assertEquals("hi ann", all.get("sales/ann/greeting"));
        Map<String, Object> raw = new HashMap<String, Object>();
        for (ConfigurationRecord record : cfg.getIterable()) {
            raw.put(key(record.getScope(), record.getName()), record.getValue());
        }
        assertEquals(all.keySet(), raw.keySet());
        assertEquals("${greeting}", raw.get("topLevelDomain/null/alias"));

        // Covers admin and sales together, so each of the four names comes once per scope, eight
        // records in all.
        IterateCommand command = new IterateCommand(ADMIN, SALES);
        List<ConfigurationRecord> seen = new ArrayList<ConfigurationRecord>();
        command.setPropertyCallbackProcessor((scope, name, value) -> seen.add(new ConfigurationRecord(scope, name, value)));
        cfg.iterateScopes(command);
        assertEquals(List.of("alias=hello", "alias=hello", "greeting=hello sales", "greeting=hi admin",
                "list=a,b\\c", "list=a,b\\c", "timeout=30", "timeout=30"), sorted(seen));
        // Under DOMAIN_USER admin also gets the sales greeting, and the records from
        // getIterableScopes leave alias unresolved.
        command.setScopeFallbackStrategy(DOMAIN_USER);
        assertEquals(List.of("alias=${greeting}", "alias=${greeting}", "greeting=hello sales", "greeting=hello sales",
                "list=a,b\\c", "list=a,b\\c", "timeout=30", "timeout=30"), sorted(cfg.getIterableScopes(command)));
    }
}
