/*
 * Reads and writes the XML configuration format through Commons Configuration's XMLConfiguration
 * with an XPath expression engine. Loading walks the tree recursively from the root and turns
 * property elements nested in class, user and domain elements into scoped values. Each value is
 * pushed into the owning FileConfiguration together with its XPath. Saving goes the other way:
 * update copies the records in data back into the XML tree, creating elements for new keys and
 * clearing attributes of removed ones. Binary values are written through an ExternalValueProcessor
 * before the tree itself is saved.
 */
package com.hp.systinet.configuration.file;

import com.hp.systinet.configuration.Configuration;
import com.hp.systinet.configuration.ConfigurationScopeFactory;
import com.hp.systinet.configuration.PropertyType;
import com.hp.systinet.configuration.ScopeFactory;
import com.hp.systinet.configuration.file.xpath.XPath;
import com.hp.systinet.configuration.file.xpath.XPathAttribute;
import com.hp.systinet.configuration.file.xpath.XPathElement;
import com.hp.systinet.configuration.filter.PropertyFilter;
import com.hp.systinet.configuration.scope.Scope;
import com.hp.systinet.configuration.util.BinaryValueHolderImpl;
import com.hp.systinet.configuration.util.BinaryValueSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;
import org.apache.commons.lang.Validate;

public class FileCfg extends XMLConfiguration {

    // elements
    private static final String EL_CONFIGURATION = "configuration";
    private static final String EL_PROPERTY = "property";
    private static final String KW_NAME = "name"; //keyword naming name value
    private static final String KW_VALUE = "value"; //keyword naming value label
    private static final String KW_REF = "ref";
    private static final String KW_TYPE = "type";
    private static final String AT_NAME = "@name"; //used for get name values
    private static final String AT_VALUE = "@value";
    private static final String AT_REF = "@ref";
    private static final String AT_TYPE = "@type";
    private static final String EL_CLASS = "class";
    private static final String EL_USER = "user";
    private static final String EL_DOMAIN = "domain";
    private static final String KW_ID = "id";
    private static final String AT_ID = "@id";
    //scope factory
    private ScopeFactory scopes = ConfigurationScopeFactory.instance();
    // local storage for properties
    private FileProperties data = new FileProperties();
    // external configuration interface
    private Configuration configuration;
    //reference value resolver
    private ReferenceValueResolver referenceValueResolver = null;

    /**
     * Creates an instance that stores loaded properties into the given configuration.
     */
    public FileCfg(Configuration configuration) {
        this.configuration = configuration;

        //disable splitting of property values into list entries
        setListDelimiter('\0');
        //set xml encoding to UTF-8
        setEncoding("UTF8");
        //set root element name
        setRootElementName(EL_CONFIGURATION);
        //set expression test engine
        setExpressionEngine(new XPathExpressionEngine());
    }

    public FileCfg(File file, Configuration configuration) {
        this(configuration);
        setFile(file);
    }

    public FileCfg(File file, Configuration configuration,
                   ReferenceValueResolver valueResolver) {
        this(file, configuration);
        referenceValueResolver = valueResolver;
    }

    public FileCfg(URL url, Configuration configuration) throws ConfigurationException {
        this(configuration);
        setURL(url);
    }

    /**
     * Reads from the file or URL given to the constructor, then parses from the root XPath in the
     * topLevelDomain scope. Both Commons Configuration errors and IllegalArgumentException are
     * rethrown as the product's ConfigurationException, which names the source.
     */
    public void load(PropertyFilter filter)
            throws com.hp.systinet.configuration.ConfigurationException {
        try {
            // parse cfg file - throws ConfigurationException
            super.load();

            // build expressions and discover classes, user & domains and load properties for them
            parseElements(scopes.getDomainScope("topLevelDomain"), "topLevelDomain", "/", filter);

        } catch (IllegalArgumentException e) {
            //convert exceptions to configuration exceptions
            throw new com.hp.systinet.configuration.ConfigurationException(new L10nConfigurationFile
                    ("configuration.errorLoadingInvalidCfg", getSrcInfo()), e);
        } catch (ConfigurationException e) {
            //convert exceptions to configuration exceptions
            throw new com.hp.systinet.configuration.ConfigurationException(new L10nConfigurationFile
                    ("configuration.errorLoadingInvalidCfg", getSrcInfo()), e);
        }
    }

    /**
     * Names the source for error messages: the file path if there is one, then the URL.
     */
    private String getSrcInfo() {
        return getFile() != null ? getFile().getAbsolutePath() :
                getURL() != null ? getURL().toExternalForm() : "<unknown>";
    }

    /**
     * Recursive descent that loads the properties at this level first and then each class, user
     * and domain child. Class children keep the parent scope and domain. User children get a user
     * scope in the current domain. Domain children switch both the scope and the domain for
     * everything below them, so /domain[2]/user[1]/ yields a user scope inside the second domain's
     * id.
     */
    private void parseElements(Scope scope, String domain, String xPath, PropertyFilter filter) {
        // parse XML element
        // load properties

        // properties
        parseProperties(scope, xPath, filter);

        //classes
        List classes = getList(xPath + EL_CLASS + '/' + AT_NAME);
        // XPath positions start at 1, hence the loop bounds. The number of children is taken from
        // how many name or id attributes are found.
        for (int i = 1; i <= classes.size(); i++) {
            String childXPath = EL_CLASS + '[' + i + "]/";
            parseElements(scope, domain, (xPath + childXPath), filter);
        }

        // users
        List users = getList(xPath + EL_USER + '/' + AT_ID);
        for (int i = 1; i <= users.size(); i++) {
            String childXPath = EL_USER + '[' + i + "]/";
            String user = getString(xPath + childXPath + AT_ID);
            Scope childScope = scopes.getUserScope(user, domain);
            parseElements(childScope, domain, (xPath + childXPath), filter);
        }

        // domains
        List<String> domains = getList(xPath + EL_DOMAIN + '/' + AT_ID);
        for (int i = 1; i <= domains.size(); i++) {
            String childXPath = EL_DOMAIN + '[' + i + "]/";
            String subDomain = getString(xPath + childXPath + AT_ID);
            Scope childScope = scopes.getDomainScope(subDomain);
            parseElements(childScope, subDomain, (xPath + childXPath), filter);
        }
    }

    private void parseProperties(Scope scope, String xPath, PropertyFilter filter) {
        // The number of name attributes sets how many property elements are visited.
        List properties = getList(xPath + EL_PROPERTY + '/' + AT_NAME);
        for (int pi = 1; pi <= properties.size(); pi++) {
            String pPath = EL_PROPERTY + '[' + pi + "]/";
            loadProperty(scope, xPath + pPath, filter);
        }
    }

    /**
     * A ref attribute makes the value binary and takes precedence over a value attribute;
     * otherwise the value attribute is unescaped. The filter may replace the value. A null result,
     * as with a missing value attribute, stores nothing.
     */
    private void loadProperty(Scope scope, String path, PropertyFilter filter) {
        // plain value or reference to a binary value
        String name = getString(path + AT_NAME);
        Object value;
        String ref;
        if ((ref = getString(path + AT_REF)) != null) {
            String type = getString(path + AT_TYPE);
            //if did not found resolver
            if (referenceValueResolver == null) {
                try {
                    //resolve the absolute URL based on ref value
                    // A relative ref resolves against the configuration's URL. For example,
                    // "bin/x.dat" against file:/cfg/conf.xml gives file:/cfg/bin/x.dat.
                    URL source = new URL(getURL(), ref);
                    //create the binary value holder with defferred data loading
                    value = new BinaryValueHolderImpl(name, source, PropertyType.valueOfTextRepresentation(type));
                } catch (MalformedURLException e) {
                    throw new com.hp.systinet.configuration.ConfigurationException(new L10nConfigurationFile("configuration.db.error-loading-bvalue",
                            name, ref), e);
                }
            } else {
                byte data[] = referenceValueResolver.resolvePropertyValue(ref);
                // If the resolver returns null, this throws IllegalArgumentException, which load
                // turns into a ConfigurationException.
                Validate.notNull(data);
                value = new BinaryValueHolderImpl(name, data, PropertyType.valueOfTextRepresentation(type));
            }
        } else {
            value = getString(path + AT_VALUE);
            if (value != null)
                value = unescapeString((String) value);
        }
        // filter value
        if (filter != null)
            value = filter.process(name, value);
        //set the property
        if (value != null)
            ((FileConfiguration)configuration).setProperty(scope, name, value, path);
    }

    /**
     * Binary values are written into the loaded file's parent directory. update must run before
     * super.save so that the tree holds the current records.
     */
    public void save(PropertyFilter filter) throws ConfigurationException {
        final File file = getFile();

        // update XML from internal storage
        ExternalValueProcessor evp = new ExternalValueProcessor() {
            public String onExternalValue(String name, PropertyType type, String refValue, byte[] data) {
                return saveBinary(name, type, data, file.getParentFile(), refValue);
            }
        };

        update(evp, filter);

        super.save(); // emit all changes to cfg file
    }

    /**
     * Same as save(filter), but binary values are written beside the target file instead of the
     * loaded one.
     */
    public void save(File file, PropertyFilter filter)
            throws ConfigurationException {
        // update XML from internal storage
        ExternalValueProcessor evp = new ExternalValueProcessor() {
            public String onExternalValue(String name, PropertyType type, String refValue, byte[] data) {
                return saveBinary(name, type, data, file.getParentFile(), refValue);
            }
        };

        update(evp, filter);

        super.save(file); // emit all changes to cfg file
    }

    /**
     * A stream has no directory, so the caller's processor decides where binary values go and what
     * ref to record.
     */
    public void save(OutputStream os, ExternalValueProcessor evp, PropertyFilter filter)
            throws ConfigurationException {

        update(evp, filter);

        super.save(os); // emit all changes to cfg file

    }

    // update exported XML
    private void update(ExternalValueProcessor evp, PropertyFilter filter) {

        // remove of cleared or removed properties
        for (String xPath : data.getRemovedPropertiesXPath().values()) {
            // Only the value, type and ref attributes of a removed property are cleared; the
            // property element and its name attribute stay in the tree.
            clearProperty(xPath + AT_VALUE);
            clearProperty(xPath + AT_TYPE);
            clearProperty(xPath + AT_REF);
        }

        //categorize properties
        for (Map.Entry<FileProperties.Key, FileProperties.Record> entry : data.entrySet()) {

            // Every record is visited. Records whose value is a Key are skipped, and values
            // filtered to null clear their attributes. New records get an element created and
            // their XPath stored, and existing ones are rewritten in place.
            FileProperties.Record record = entry.getValue();

            //skip records whose value is a key
            if(record.getValue() instanceof FileProperties.Key) {
                continue;
            }

            String xPath = record.getXPath();

            String name = entry.getKey().getName();

            Object value = record.getValue();

            // filter value
            if (filter != null)
                value = filter.process(name, value);

            //removed propety ?
            if (value == null) {
                // remove old entry
                if (xPath != null) {
                    clearProperty(xPath + AT_VALUE);
                    clearProperty(xPath + AT_TYPE);
                    clearProperty(xPath + AT_REF);
                }
                continue;
            }

            // Serialization decides the form. A string in sValue is written as the value
            // attribute; otherwise the bytes in bValue are stored externally and only type and ref
            // are written.
            BinaryValueSupport.Serialized serialized = BinaryValueSupport.serialize(name, value);

            String path;
            if (xPath == null) {
                // A record without an XPath has no element yet. A key with domain d, owner u and
                // name p gets a domain, a user and a property element, each created only if
                // missing, and the record keeps the path plus a trailing slash for later saves.
                XPath newXPath = createXPath(entry.getKey());
                path = addPath(newXPath);
                xPath = path + '/';
                record.setXPath(xPath);
            } else {
                // Stored paths end in '/', which is dropped here to get the element path used with
                // the space-separated add syntax of the XPath engine.
                path = xPath.substring(0, xPath.length() - 1);
            }


            if (serialized.sValue != null) {
                // The value is cleared before it is added so the element never carries two value
                // attributes. Stale type and ref attributes from an earlier binary value are
                // removed.
                clearProperty(xPath + AT_VALUE);
                addProperty(path + ' ' + AT_VALUE, serialized.sValue);
                clearProperty(xPath + AT_TYPE);
                clearProperty(xPath + AT_REF);
            } else {
                // update referenced binary values
                clearProperty(xPath + AT_VALUE);
                clearProperty(xPath + AT_TYPE);
                addProperty(path + ' ' + AT_TYPE, serialized.bType == null ? null : serialized.bType.getTextRepresentation());

                // An existing ref is handed to the processor, so saveBinary reuses that file name
                // and the attribute is left as it is; only a missing ref is added.
                String ref = getString(xPath + AT_REF); // get already specified ref value
                boolean updateRef = (ref == null);

                ref = evp.onExternalValue(name, serialized.bType, ref, serialized.bValue);

                if (updateRef) {
                    clearProperty(xPath + AT_REF);
                    addProperty(path + ' ' + AT_REF, ref);
                }
            }

        }

    }

    /**
     * Writes data to dir/fileName, generating a name when the property has no ref yet, and returns
     * the name to store in ref. Missing parent directories are created, and an IOException becomes
     * a ConfigurationException naming the target path.
     */
    private String saveBinary(String name, PropertyType type, byte[] data, File dir, String fileName) {
        // save
        if (fileName == null) {
            fileName = BinaryValueSupport.createFileName(dir, name, type);
        }

        // Absolute, so that a configuration file given by a bare name still has a parent.
        File file = new File(dir, fileName).getAbsoluteFile();

        try {

            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();

            FileOutputStream out = null;

            try {
                out = new FileOutputStream(file);
                out.write(data);
            } finally {
                if (out != null)
                    out.close();
            }

            return fileName;
        } catch (IOException e) {
            throw new com.hp.systinet.configuration.ConfigurationException(
                    new L10nConfigurationFile("configuration.error-saving-bvalue", name, file.getAbsolutePath()), e);
        }

    }

    /**
     * Builds the element path step by step, creating each missing element under the path built so
     * far. The result has no trailing slash.
     */
    private String addPath(XPath xPath) {
        StringBuilder path = new StringBuilder();

        for (XPathElement element : xPath) {
            // add element if does not exists
            createElement(path.toString(), element);
            path.append('/').append(element.toString());
        }
        return path.toString();
    }

    /**
     * An element counts as present when any key exists under its path; otherwise it is added as a
     * new node carrying its identifying attribute.
     */
    private void createElement(String path, XPathElement element) {
        String elPath = path + '/' + element.toString();
        // get element at path
        Iterator iter = getKeys(elPath);
        // add to path if new element
        if (!iter.hasNext()) {
            addProperty(path + ' ' + element.getName() + '@' + element.getAttr().getName(), element.getAttr().getValue());
        }
    }

    /*
     * Creates XPath from property key
     */
    private static XPath createXPath(FileProperties.Key key) {
        XPath path = new XPath();
        // topLevelDomain maps to the root, matching the scope that load assigns at /, so no domain
        // element is written for it. No class element is produced here, so new properties go
        // directly under a domain, a user or the root.
        if (key.getDomain() != null && !key.getDomain().equals("topLevelDomain")) {
            path.add(new XPathElement(EL_DOMAIN, new XPathAttribute
                    (KW_ID, key.getDomain())));
        }
        if (key.getOwnerName() != null) {
            path.add(new XPathElement(EL_USER, new XPathAttribute
                    (KW_ID, key.getOwnerName())));
        }

        path.add(new XPathElement(EL_PROPERTY, new XPathAttribute
                (KW_NAME, key.getName())));

        return path;
    }

    /**
     * Returns the field itself rather than a copy, so changes made through it are what update
     * later writes.
     */
    public FileProperties getData() {
        return data;
    }

    /* Unescape string
           A backslash before a comma is removed; a backslash before any
           other character is kept together with that character.
    */
    private static String unescapeString(String escaped) {
        int backslashPos = escaped.indexOf('\\');

        if (backslashPos == -1) { // fast way
            return escaped;
        }

        int len = escaped.length();
        StringBuilder sb = new StringBuilder(len);

        // if we should prepend backslash or not
        boolean check = true;

        // Example: a\,b becomes a,b, while a\nb stays a\nb. A lone trailing backslash is dropped,
        // because the loop ends while check is false.
        for (int i = 0; i < len; i++) {
            char c = escaped.charAt(i);
            if (check) {
                if (c == '\\') { // if it's escaping backslash, go to the next one
                    check = false;
                } else {
                    sb.append(c);
                }
            } else {
                if (c != ',') {
                    sb.append('\\');
                }
                sb.append(c);
                check = true;
            }
        }
        return sb.toString();
    }
}
