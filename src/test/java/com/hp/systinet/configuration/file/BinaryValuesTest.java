/*
 * Checks how a file configuration keeps byte arrays, streams and serializable objects beside its
 * XML file and reads them back. The first test sets such values in two scopes, reads them in
 * memory, saves, reloads from disk and saves again, counting the folder entries after each save.
 * The second writes XML whose properties point by ref at other files, then reads them directly and
 * again through a resolver that turns each ref into its own bytes.
 */
package com.hp.systinet.configuration.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.configuration.ConfigurationException;
import com.hp.systinet.configuration.ConfigurationScopeFactory;
import com.hp.systinet.configuration.PropertyInfo;
import com.hp.systinet.configuration.PropertyType;
import com.hp.systinet.configuration.ScopeFactory;
import com.hp.systinet.configuration.command.GetCommand;
import com.hp.systinet.configuration.filter.PropertyFilter;
import com.hp.systinet.configuration.scope.Scope;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryValuesTest {

    private static final ScopeFactory SCOPES = ConfigurationScopeFactory.instance();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsValuesInFilesBesideTheConfiguration() throws Exception {
        File file = new File(tmp.getRoot(), "config.xml");
        Scope top = SCOPES.getCurrentScope();
        Scope sales = SCOPES.getDomainScope("sales");
        Date date = new Date(1000);
        FileConfiguration cfg = new FileConfiguration(file);
        // The name logo is set both here and in sales, so each scope must keep its own value.
        cfg.setPropertyAsStream(top, "logo", PropertyType.BINARY, new ByteArrayInputStream(new byte[]{1, 2}));
        cfg.setProperty(sales, "logo", new byte[]{3});
        // A plain InputStream passed to setProperty is expected to be stored as BINARY, as the
        // check on stream below shows.
        cfg.setProperty("stream", new ByteArrayInputStream(new byte[]{4}));
        // A Date is neither text nor bytes, so it is expected back as SERIALIZABLE with an equal
        // value.
        cfg.setProperty(sales, "date", date);
        cfg.setProperty("text", "plain");

        assertArrayEquals(new byte[]{1, 2}, cfg.getPropertyAsStream(new GetCommand(top, "logo")).readAllBytes());
        PropertyInfo info = cfg.getPropertyInfo(new GetCommand(sales, "date"));
        assertEquals(PropertyType.SERIALIZABLE, info.getType());
        assertEquals(date, info.getValue());
        assertEquals(PropertyType.BINARY, cfg.getPropertyInfo(new GetCommand(top, "stream")).getType());
        // A name that is absent gives a null stream rather than an exception.
        assertNull(cfg.getPropertyAsStream(new GetCommand(top, "absent")));

        cfg.save(PropertyFilter.IDENTITY);
        // Five folder entries after the first save, and the same count after logo is rewritten and
        // saved again, so rewriting a binary value adds no entry.
        assertEquals(5, tmp.getRoot().list().length);
        // The date stays inside the XML, marked with a serializable type attribute.
        assertTrue(Files.readString(file.toPath()).contains("type=\"serializable\""));
        // This constructor is read from without a separate load call, unlike the resolver
        // constructor in the next test.
        FileConfiguration saved = new FileConfiguration(file.getPath(), true);
        assertArrayEquals(new byte[]{3}, saved.<byte[]>getProperty(sales, "logo"));
        assertArrayEquals(new byte[]{4}, saved.<byte[]>getProperty("stream"));
        assertEquals(date, saved.getProperty(sales, "date"));
        assertEquals("plain", saved.getProperty("text"));

        saved.setProperty("logo", new byte[]{9});
        saved.save(PropertyFilter.IDENTITY);
        assertEquals(5, tmp.getRoot().list().length);
        assertArrayEquals(new byte[]{9}, new FileConfiguration(file.getPath(), true).<byte[]>getProperty("logo"));
    }

    @Test
    public void readsReferencedValues() throws Exception {
        File file = tmp.newFile("config.xml");
        Files.writeString(file.toPath(), "<configuration><property name=\"doc\" ref=\"doc.txt\" type=\"string\"/>"
                + "<property name=\"gone\" ref=\"gone.bin\"/></configuration>");
        Files.writeString(new File(tmp.getRoot(), "doc.txt").toPath(), "text");
        FileConfiguration cfg = new FileConfiguration(file.getPath(), true);
        assertEquals("text", cfg.getProperty("doc"));
        // Constructing over a missing ref file does not throw, but reading that property raises
        // ConfigurationException.
        assertThrows(ConfigurationException.class, () -> cfg.getProperty("gone"));

        // The resolver replaces file lookup: each ref becomes its UTF-8 bytes, so doc, typed
        // string, reads as its ref text, and gone reads as bytes although no such file exists.
        FileConfiguration resolved = new FileConfiguration(file, ref -> ref.getBytes(StandardCharsets.UTF_8));
        resolved.load(PropertyFilter.IDENTITY);
        assertEquals("doc.txt", resolved.getProperty("doc"));
        assertArrayEquals("gone.bin".getBytes(StandardCharsets.UTF_8), resolved.<byte[]>getProperty("gone"));
    }
}
