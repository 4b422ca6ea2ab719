/*
 * Stores configuration properties in an in-memory map held by a FileCfg, keyed by property name,
 * domain and optional owner, and resolves reads through a fallback chain of owner and
 * parent-domain keys. A read builds an ordered key closure for the requested scope and takes the
 * first record present. A record whose value is itself a key is a reference and is followed one
 * level, then a value that is exactly "${name}" is expanded by looking that name up in the same
 * scope. Writes and removals go straight to the shared FileProperties map, going through an
 * existing reference so the reference itself stays in place. Iteration and listing walk the whole
 * map, keep only keys inside each scope's closure and pick one record per name, while loading and
 * saving are delegated to the FileCfg.
 */
package com.hp.systinet.configuration.file;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.hp.systinet.configuration.BinaryValueHolder;
import com.hp.systinet.configuration.Configuration;
import com.hp.systinet.configuration.ConfigurationScopeFactory;
import com.hp.systinet.configuration.PropertyInfo;
import com.hp.systinet.configuration.PropertyType;
import com.hp.systinet.configuration.command.GetCommand;
import com.hp.systinet.configuration.command.IterateCommand;
import com.hp.systinet.configuration.command.ListCommand;
import com.hp.systinet.configuration.filter.PropertyFilter;
import com.hp.systinet.configuration.iterate.ConfigurationRecord;
import com.hp.systinet.configuration.iterate.PropertyCallbackProcessor;
import com.hp.systinet.configuration.scope.ConfigurationScope;
import com.hp.systinet.configuration.scope.Scope;
import com.hp.systinet.configuration.strategy.ScopeFallbackStrategy;
import com.hp.systinet.configuration.util.BinaryValueSupport;
import com.hp.systinet.configuration.util.ConfigurationUtils;
import com.hp.systinet.configuration.util.InputStreamWrapper;
import com.hp.systinet.lang.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.Validate;

/**
 * FileConfiguration
 * <p/>
 * Default configuration.
 * <br><b>NOTE:<br>
 * This configuration and it's inheritors are not thread safe !
 * <br><b>Static configuration<b> must be used in one thread prior to using by multiple threads.
 */
public class FileConfiguration implements Configuration {

    /**
     * Rebuilds a Scope from a stored key: a key with an owner maps to that owner's user scope in
     * the key's domain, otherwise to the plain domain scope, so callbacks see the scope a record
     * actually lives in rather than the scope that was queried.
     */
    private ConfigurationScope createScope(FileProperties.Key key) {
        ConfigurationScope res;
        if (key.getOwnerName() != null) {
            res = (ConfigurationScope) ConfigurationScopeFactory.instance().getUserScope(key.getOwnerName(), key.getDomain());
        } else {
            res = (ConfigurationScope)ConfigurationScopeFactory.instance().getDomainScope(key.getDomain());
        }
        return res;
    }

    /**
     * For each requested scope, visits one winning record per name (see iterateOver) and hands the
     * processor the record's own scope, its name and its "${...}"-expanded value; a name visible
     * from several requested scopes is reported once per scope.
     */
    public void iterateScopes(final IterateCommand command) {
        // Checked before any work, so a missing processor fails at once instead of on the first
        // record.
        Validate.notNull(command.getPropertyCallbackProcessor(), "IterateCommand.propertyCallbackProcessor==null");
        for (Scope scope : command.getScopes()) {
            iterateOver(castScope(scope), command.getScopeFallbackStrategy(), new IteratorCallback() {
                    @Override
                    public void onRecord(FileProperties.Key key, FileProperties.Record value) {
                        Scope sc = createScope(key);
                        // Expansion uses the record's own scope, so a "${ref}" value is resolved
                        // from where it is stored, not from the scope being iterated.
                        command.getPropertyCallbackProcessor().onProperty(sc, key.getName(), postProcess(value.getValue(), sc));
                    }
                });
        }
    }

    /**
     * Visits every non-reference record with no scope filtering, so one name may be reported
     * several times, once for each domain or owner key that holds it.
     */
    public void iterateAll(final PropertyCallbackProcessor processor) {
        iterateOverAll(new IteratorCallback() {
                @Override
                public void onRecord(FileProperties.Key key, FileProperties.Record value) {
                    Scope sc = createScope(key);
                    processor.onProperty(sc, key.getName(), postProcess(value.getValue(), sc));
                }
            });
    }

    private List<FileProperties.Key> getKeyClosure(GetCommand command) {
        // The command's scope must be a ConfigurationScope; any other Scope fails this cast with
        // ClassCastException.
        return getKeyClosure((ConfigurationScope) command.getScope(), command.getName(), command.getScopeFallbackStrategy());
    }

    /**
     * Lists <b>all</b> properties accessible from scope
     */
    public Set<String> listProperties(final Scope scope, final String namePrefix) {
        return listProperties(new ListCommand(scope, namePrefix));
    }

    /**
     * The loaded file model; its getData() map is the store that every get, set, remove, list and
     * iterate call in this class reads or changes.
     */
    protected FileCfg xmlConfiguration;

    /**
     * Constructor
     *
     * @param cfgFile path of the properties file
     */
    public FileConfiguration(String cfgFile, boolean load) {
        // Builds the FileCfg first; when load is true the file is read at once with
        // PropertyFilter.IDENTITY, otherwise the caller decides when to load.
        this(new File(cfgFile));
        if (load) {
            load(PropertyFilter.IDENTITY);
        }
    }

    public FileConfiguration(File cfgFile) {
        xmlConfiguration = new FileCfg(cfgFile, this);
    }

    public FileConfiguration(File cfgFile, ReferenceValueResolver referenceValueResolver) {
        xmlConfiguration = new FileCfg(cfgFile, this, referenceValueResolver);
    }

    public FileConfiguration(URL url) {
        try {
            // Opening from a URL can throw the commons-configuration checked exception, which is
            // rethrown wrapped in the package's own ConfigurationException.
            xmlConfiguration = new FileCfg(url, this);
        } catch (ConfigurationException e) {
            throw new com.hp.systinet.configuration.ConfigurationException(e);
        }
    }

    public FileConfiguration() {
        xmlConfiguration = new FileCfg(this);
    }

    /**
     * Searches the fallback closure in order, and the first key that has a record wins. A record
     * whose value is a Key is a reference: it is followed exactly one level, and the target
     * record's value is returned. Stream wrappers are unwrapped to their data. Returns null when
     * no key in the closure is present, or when the found reference's target is gone.
     */
    public Object getUnprocessedProperty(GetCommand command) {
        final List<FileProperties.Key> keys = getKeyClosure(command);
        final FileProperties data = xmlConfiguration.getData();
        FileProperties.Record rec = null;

        // Closure order is precedence order: the first key with any record wins even if later keys
        // also hold values; see getKeyClosure for a worked owner and domain example.
        for (FileProperties.Key key : keys) {
            rec = data.get(key);
            if (rec != null) {
                break;
            }
        }

        if (rec != null) {
            Object recordValue = rec.getValue();
            // A reference is followed exactly once, so if the target's value is itself a Key, that
            // Key object is what gets returned.
            if (recordValue != null && recordValue instanceof FileProperties.Key) { // reference
                final FileProperties.Record target = data.get(recordValue);
                return target != null ? unwrapStream(target.getValue()) : null;
            } else { // normal value (inlined)
                return unwrapStream(recordValue);
            }
        }
        return null;

    }

    public <T> T getProperty(final Scope scope, final String name) {
        // Name and scope are validated here, before the command is built; the lookup itself
        // happens in getProperty(GetCommand).
        ConfigurationUtils.validatePropertyName(name);
        Validate.notNull(scope, "scope");
        return getProperty(new GetCommand(scope, name));
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(final String name) {
        ConfigurationUtils.validatePropertyName(name);
        // Uses the factory's current scope, so the same name can give different results depending
        // on which scope is current for the caller.
        final Scope currScope = ConfigurationScopeFactory.instance().getCurrentScope();
        return getProperty(new GetCommand(currScope, name));
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(GetCommand command) {
        ConfigurationUtils.validateCommand(command);

        Object value = getUnprocessedProperty(command);

        // Binary values are stored inside a BinaryValueHolder; callers get the inner value, and
        // only an inner String can then be expanded by postProcess.
        if (value instanceof BinaryValueHolder) {
            value = ((BinaryValueHolder) value).getValue();
        }
        // The cast to T is unchecked: a wrong T shows up as a ClassCastException at the caller's
        // assignment, not here.
        return (T) postProcess(value, command.getScope());
    }

    public void setPropertyAsStream(final Scope scope, final String name, final PropertyType type, final InputStream stream) {
        ConfigurationUtils.validatePropertyName(name);
        Validate.notNull(type);
        Validate.notNull(stream);
        // The stream is turned into a typed value first; a null result leaves any existing
        // property untouched instead of removing it.
        final Object value = BinaryValueSupport.deserialize(name, stream, type);
        if (value != null) {
            setProperty(scope, name, value);
        }
    }

    public InputStream getPropertyAsStream(GetCommand command) {
        ConfigurationUtils.validateCommand(command);

        // Goes through getProperty, so the stream carries the unwrapped, "${...}"-expanded value,
        // not the raw stored record.
        final Object property = getProperty(command);
        if (property == null) {
            return null;
        }
        final BinaryValueSupport.Serialized data = BinaryValueSupport.serialize(command.getName(), property);
        return ConfigurationUtils.valueToStream(data);
    }

    public PropertyInfo getPropertyInfo(GetCommand command) {

        ConfigurationUtils.validateCommand(command);

        final Object property = getProperty(command);
        if (property == null) {
            return null;
        }
        // The type is taken from the runtime class of the resolved value, so an expanded "${...}"
        // reference reports the type of the value it points to.
        return new PropertyInfo(command.getName(), PropertyType.valueOfObjectInstance(property), property);
    }

    public void setProperty(final Scope scope, final String name, final Object value) {
        // Null is rejected here even though the internal overload treats null as removal;
        // removeProperty is the way to delete.
        Validate.notNull(value, "value=null");
        Validate.notNull(scope, "scope=null");
        ConfigurationUtils.validatePropertyName(name);

        // A record written through the public API starts without an xPath and gains one only by
        // replacing a record that had one.
        setProperty(scope, name, value, null);
    }

    /**
     * Package-level write that also carries the value's xPath location; a null value removes the
     * property instead of storing it.
     */
    void setProperty(final Scope scope, final String name, final Object value, final String xPath) {
        final FileProperties data = xmlConfiguration.getData();
        if (value == null) {
            removeProperty(scope, name);
        } else {
            Object storedValue = value;

            // A stream value is stored as an InputStreamWrapper, whose data reads later return
            // through unwrapStream; failure to build the wrapper is rethrown with a localized
            // message naming the property.
            if (InputStream.class.isAssignableFrom(storedValue.getClass())) {
                try {
                    storedValue = new InputStreamWrapper((InputStream) storedValue);
                } catch (IOException e) {
                    throw new com.hp.systinet.configuration.ConfigurationException(new L10nConfigurationFile("configuration.db.error-setting-bvalue", name), e);
                }
            }

            FileProperties.Record record = getRecord(storedValue, xPath);

            // Writes target only the exact key for the scope (the owner key for owner scopes); no
            // fallback applies to writes.
            FileProperties.Key key = getKey(castScope(scope), name);
            final FileProperties.Record rec = data.get(key);

            if (rec != null) {
                Object recordValue = rec.getValue();
                // If the exact key holds a reference, the new record goes to the referenced key,
                // so the reference record is kept and its target is updated.
                if (recordValue != null && recordValue instanceof FileProperties.Key) {// reference
                    // previous value was reference
                    key = (FileProperties.Key) recordValue;
                }
            }

            // FileProperties.put also drops any remembered removed-xPath for this key; copying the
            // old xPath onto the new record keeps the previous file location and overrides the
            // xPath argument whenever a previous record exists.
            final FileProperties.Record prev = data.put(key, record);
            if (prev != null) {
                record.setXPath(prev.getXPath());
            }
        }
    }


    public void setProperty(final String name, final Object value) {
        setProperty(ConfigurationScopeFactory.instance().getCurrentScope(), name, value);
    }

    public void setProperties(final Scope scope, final Map<String, ?> properties) {
        // Each entry goes through the validating setProperty, so a null value throws partway
        // through and the entries already processed stay written.
        for (Map.Entry<String, ?> e : properties.entrySet()) {
            setProperty(scope, e.getKey(), e.getValue());
        }
    }

    public void setProperties(final Map<String, ?> properties) {
        setProperties(ConfigurationScopeFactory.instance().getCurrentScope(), properties);
    }

    public void removeProperty(final Scope scope, final String name) {
        final FileProperties data = xmlConfiguration.getData();
        final FileProperties.Key key = getKey(castScope(scope), name);
        // Removing a missing key does nothing; FileProperties.remove remembers the xPath of a
        // removed record that had one.
        final FileProperties.Record rec = data.remove(key);
        if (rec != null) {
            Object recordValue = rec.getValue();
            if (recordValue != null && recordValue instanceof FileProperties.Key) { // reference
                // A removed reference also takes its target record with it.
                data.remove(recordValue);
            }
        }
    }

    public void removeProperty(final String name) {
        removeProperty(ConfigurationScopeFactory.instance().getCurrentScope(), name);
    }

    public void removeProperties(Scope scope, Set<String> names) {
        // Removal stops at the first failing name; names already handled stay removed.
        for (String name : names) {
            removeProperty(scope, name);
        }
    }

    public void removeProperties(Set<String> names) {
        removeProperties(ConfigurationScopeFactory.instance().getCurrentScope(), names);
    }

    /**
     * Returns names only, taken from the one winning record per name visible from the command's
     * scope, so values held in different domains or owners collapse into a single entry.
     */
    public Set<String> listProperties(final ListCommand command) {
        final Set<String> result = new HashSet<String>();
        final RecordFilter filter = getRecordFilter(castScope(command.getScope()), command.getScopeFallbackStrategy());

        iterateOver(castScope(command.getScope()), command.getScopeFallbackStrategy(), new IteratorCallback() {
                @Override
                public void onRecord(FileProperties.Key key, FileProperties.Record value) {
                    // string-only listing skips non-string values
                    if (command.isStringOnly() && (!(value.getValue() instanceof String))) {
                        return;
                    }

                    if (filter.accept(key, value)) {
                        // The prefix is a case-sensitive startsWith test, e.g. "db." keeps
                        // "db.url" but not "x.db.url"; an empty prefix keeps every name.
                        if (command.getPrefix().length() == 0) { // no prefix, return all
                            result.add(key.getName());
                        } else if (key.getName().startsWith(command.getPrefix())) { // prefix set, test if contains
                            result.add(key.getName());
                        }
                    }
                }
            });
        return result;
    }

    public Set<String> listProperties(final String namePrefix) {
        return listProperties(new ListCommand(ConfigurationScopeFactory.instance().getCurrentScope(), namePrefix));
    }

    public Set<String> listStringProperties(final String namePrefix) {
        final ListCommand lc = new ListCommand(ConfigurationScopeFactory.instance().getCurrentScope(), namePrefix);
        // Keeps only names whose winning stored value is a String, judged before any "${...}"
        // expansion.
        lc.setStringOnly(true);
        return listProperties(lc);
    }

    public void load(PropertyFilter filter) throws com.hp.systinet.configuration.ConfigurationException {
        xmlConfiguration.load(filter);
    }

    public void save(PropertyFilter filter) {
        try {
            // Checked commons-configuration failures are rethrown wrapped, with a localized
            // message carrying the absolute path of the FileCfg's file.
            xmlConfiguration.save(filter);
        } catch (ConfigurationException e) {
            throw new com.hp.systinet.configuration.ConfigurationException
                    (new L10nConfigurationFile("configuration.properties.error-saving-file", xmlConfiguration.getFile().getAbsolutePath()), e);
        }
    }

    public void save(File file, PropertyFilter filter) {
        try {
            xmlConfiguration.save(file, filter);
        } catch (ConfigurationException e) {
            throw new com.hp.systinet.configuration.ConfigurationException
                    (new L10nConfigurationFile("configuration.properties.error-saving-file", xmlConfiguration.getFile().getAbsolutePath()), e);
        }
    }

    public void save(OutputStream os, ExternalValueProcessor evp, PropertyFilter filter) {
        try {
            // Writes to the caller's stream, passing the ExternalValueProcessor and filter on to
            // FileCfg.
            xmlConfiguration.save(os, evp, filter);
        } catch (ConfigurationException e) {
            throw new com.hp.systinet.configuration.ConfigurationException
                    (new L10nConfigurationFile("configuration.properties.error-saving-file", xmlConfiguration.getFile().getAbsolutePath()), e);
        }
    }

    public void clear() {
        // Goes through FileProperties.clear, which first remembers the xPath of every record, so
        // cleared properties are still tracked as removed.
        xmlConfiguration.getData().clear();
    }

    /**
     * Builds the ordered lookup keys for one name; SINGLE_SCOPE gives only the exact key. For an
     * owner scope with owner u, domain d and parent domains [p], USER_DOMAIN gives (u,d), (u,p),
     * (d), (p), with all owner keys first, and any other strategy interleaves them as (u,d), (d),
     * (u,p), (p). A domain scope gives d, then its parents in getParentDomains order.
     */
    private List<FileProperties.Key> getKeyClosure(final ConfigurationScope scope, final String name,
                                                   final ScopeFallbackStrategy fallbackStrategy) {
        List<FileProperties.Key> result = Lists.newLinkedList();


        if (fallbackStrategy == ScopeFallbackStrategy.SINGLE_SCOPE) {
            result.add(new FileProperties.Key(name, scope.getDomain(), scope.getOwner()));
            return result;
        }

        if (scope.isOwnerScope()) {
            // each pair holds the owner key and the domain-only key of one domain
            List<Pair<FileProperties.Key, FileProperties.Key>> keyPairs = Lists.newLinkedList();
            // Pairs are built first so the two strategies below can emit the same keys in
            // different orders.
            keyPairs.add(new Pair<FileProperties.Key, FileProperties.Key>(
                    new FileProperties.Key(name, scope.getDomain(), scope.getOwner()),
                    new FileProperties.Key(name, scope.getDomain(), null)));

            for (String parentDomain : scope.getParentDomains()) {
                keyPairs.add(new Pair<FileProperties.Key, FileProperties.Key>(
                        new FileProperties.Key(name, parentDomain, scope.getOwner()),
                        new FileProperties.Key(name, parentDomain, null)));
            }
            if (fallbackStrategy == ScopeFallbackStrategy.USER_DOMAIN) {
                for (Pair<FileProperties.Key, FileProperties.Key> pair : keyPairs) {
                    result.add(pair.getFirst());
                }
                for (Pair<FileProperties.Key, FileProperties.Key> pair : keyPairs) {
                    result.add(pair.getSecond());
                }
            } else {
                for (Pair<FileProperties.Key, FileProperties.Key> pair : keyPairs) {
                    result.add(pair.getFirst());
                    result.add(pair.getSecond());
                }
            }
        } else {
            result.add(new FileProperties.Key(name, scope.getDomain(), null));
            for (String pd : scope.getParentDomains()) {
                result.add(new FileProperties.Key(name, pd, null));
            }
        }
        return result;
    }

    /**
     * The exact storage key for writes and removals: the closure's first candidate, with no
     * fallback.
     */
    private FileProperties.Key getKey(ConfigurationScope scope, final String name) {
        if (scope.isOwnerScope()) {
            return new FileProperties.Key(name, scope.getDomain(), scope.getOwner());
        }
        return new FileProperties.Key(name, scope.getDomain(), null);
    }


    private FileProperties.Record getRecord(Object value, String xPath) {
        return new FileProperties.Record(value, xPath);
    }

    private static Object unwrapStream(Object data) {
        // Only an InputStreamWrapper is replaced, by its getData(); other values, including null,
        // pass through unchanged.
        return (data != null && data instanceof InputStreamWrapper) ? ((InputStreamWrapper) data).getData() : data;
    }


    /**
     * Holds the current winning key and record for one name during iterateOver, so the winner's
     * scope can be compared with a later candidate.
     */
    private static class KeyRecordHolder {
        final FileProperties.Key key;
        final FileProperties.Record record;

        public FileProperties.Key getKey() {
            return key;
        }

        public FileProperties.Record getRecord() {
            return record;
        }

        public KeyRecordHolder(FileProperties.Key key, FileProperties.Record record) {
            this.key = key;
            this.record = record;


        }
    }

    /**
     * Accepts a record only if its key lies in the closure computed for that record's name from
     * the given scope; the closure is rebuilt on every call, so the cost per record grows with the
     * number of parent domains.
     */
    private RecordFilter getRecordFilter(final ConfigurationScope scope, final ScopeFallbackStrategy fallbackStrategy) {
        return new RecordFilter() {
            @Override
            public boolean accept(FileProperties.Key key, FileProperties.Record value) {
                List<FileProperties.Key> keys = getKeyClosure(scope, key.getName(), fallbackStrategy);
                Set<FileProperties.Key> keySet = new HashSet<FileProperties.Key>(keys);
                return keySet.contains(key);
            }
        };
    }

    public static interface RecordFilter {
        boolean accept(FileProperties.Key key, FileProperties.Record record);
    }

    public static interface IteratorCallback {
        void onRecord(FileProperties.Key key, FileProperties.Record record);
    }

    /**
     * Keeps at most one record per property name and skips reference records. When a second
     * accepted record shares a name, it replaces the held one only if
     * ConfigurationUtils.isSecondSubscope(held scope, new scope, strategy) returns true.
     */
    private void iterateOver(ConfigurationScope scope, ScopeFallbackStrategy fallbackStrategy, IteratorCallback processor) {
        final RecordFilter filter = getRecordFilter(scope, fallbackStrategy);
        final FileProperties data = xmlConfiguration.getData();
        Map<String, KeyRecordHolder> expData = new HashMap<String, KeyRecordHolder>();
        for (Map.Entry<FileProperties.Key, FileProperties.Record> entry : data.entrySet()) {
            final FileProperties.Record record = entry.getValue();
            if (!(record.getValue() instanceof FileProperties.Key)) {// skip reference records
                if (filter.accept(entry.getKey(), record)) {
                    KeyRecordHolder prevEntry = expData.get(entry.getKey().getName());
                    if (prevEntry == null) {
                        expData.put(entry.getKey().getName(), new KeyRecordHolder(entry.getKey(), record));
                    } else {
                        ConfigurationScope csNew = createScope(entry.getKey());
                        ConfigurationScope csPrev = createScope(prevEntry.getKey());
                        if (ConfigurationUtils.isSecondSubscope(csPrev, csNew, fallbackStrategy)) {
                            expData.put(entry.getKey().getName(), new KeyRecordHolder(entry.getKey(), record));
                        }
                    }
                }
            }
        }

        // Callbacks fire only after selection is finished, in HashMap order, so no ordering of
        // names can be relied on.
        for (Map.Entry<String, KeyRecordHolder> entry : expData.entrySet()) {
            processor.onRecord(entry.getValue().getKey(), entry.getValue().getRecord());
        }
    }

    /**
     * Expands a value that is exactly "${name}": for "${db.host}" the name is "db.host", looked up
     * with getUnprocessedProperty in the given scope, so a value found there is not expanded
     * again. Partial patterns such as "x${a}", non-String values and unresolved references are
     * returned unchanged.
     */
    public Object postProcess(Object oVal, Scope scope) {
        if (oVal instanceof String) {
            final String sVal = (String) oVal;
            if (sVal.startsWith("${") && sVal.endsWith("}")) {
                final String ref = sVal.substring(2, sVal.length() - 1);
                Object substVal = getUnprocessedProperty(new GetCommand(scope, ref));
                if (substVal != null) {
                    return substVal;
                }
            }
        }
        return oVal;
    }

    private void iterateOverAll(IteratorCallback processor) {
        // Unlike iterateOver, no scope filter and no one-per-name selection applies here.
        final FileProperties data = xmlConfiguration.getData();
        for (Map.Entry<FileProperties.Key, FileProperties.Record> entry : data.entrySet()) {
            FileProperties.Record value = entry.getValue();
            // needs to skip value which are only reference
            if (!(value.getValue() instanceof FileProperties.Key)) {
                processor.onRecord(entry.getKey(), value);
            }
        }
    }

    @Override
    public Iterable<ConfigurationRecord> getIterable() {
        // Returns a lazy view over the live concurrent map: entries are converted as they are
        // iterated, reference records are included with their Key value, and concurrent changes
        // follow ConcurrentHashMap's weakly consistent iteration.
        final FileProperties data = xmlConfiguration.getData();
        return Iterables.transform(data.entrySet(), TO_CONF_RECORD_FN);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterable<ConfigurationRecord> getIterableScopes(final IterateCommand command) {
        // Builds a finished list, unlike getIterable; each scope adds one record per visible name,
        // so a name shared by several requested scopes appears once per scope.
        final List<ConfigurationRecord> result = Lists.newLinkedList();
        for (Scope scope : command.getScopes()) {
            iterateOver(castScope(scope), command.getScopeFallbackStrategy(), new IteratorCallback() {
                @Override
                public void onRecord(FileProperties.Key key, FileProperties.Record value) {
                    final Map<FileProperties.Key, FileProperties.Record> tempMap =
                            Collections.singletonMap(key, value);
                    for (Map.Entry<FileProperties.Key, FileProperties.Record> entry : tempMap.entrySet()) {
                        result.add(TO_CONF_RECORD_FN.apply(entry));
                    }
                }
            });
        }
        return result;
    }

    /**
     * Turns a map entry into a ConfigurationRecord, with the scope rebuilt from the key and the
     * raw stored value passed through ConfigurationUtils.fromObject; no reference is followed
     * here.
     */
    private final Function<Map.Entry<FileProperties.Key, FileProperties.Record>, ConfigurationRecord> TO_CONF_RECORD_FN =
            new Function<Map.Entry<FileProperties.Key, FileProperties.Record>, ConfigurationRecord>() {
                public ConfigurationRecord apply(Map.Entry<FileProperties.Key, FileProperties.Record> from) {
                    final Scope scope = createScope(from.getKey());
                    final String name = from.getKey().getName();
                    Object value = from.getValue().getValue(); // do not use post processing
                    return new ConfigurationRecord(scope, name, ConfigurationUtils.fromObject(value));
                }
            };

    private ConfigurationScope castScope(final Scope scope) {
        // Null passes through unchanged; any other Scope implementation fails with
        // IllegalArgumentException, because key building needs domain, owner and parent domains
        // from ConfigurationScope.
        Validate.isTrue((scope == null) || (scope instanceof ConfigurationScope), "unsupported instance");
        return (ConfigurationScope) scope;
    }


}
