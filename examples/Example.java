/*
 * Reads the "greeting" property at three levels of examples/config.xml: the current scope, domain
 * sales, and user ann in sales. It then sets the property for user joe in domain support, writes
 * the whole configuration to a second file and prints the names visible from the current scope.
 */
import com.hp.systinet.configuration.ConfigurationScopeFactory;
import com.hp.systinet.configuration.ScopeFactory;
import com.hp.systinet.configuration.file.FileConfiguration;
import com.hp.systinet.configuration.filter.PropertyFilter;

import java.io.File;

/**
 * Reads examples/config.xml by scope, adds a user in a new domain and saves a copy under target/.
 */
public class Example {
    public static void main(String[] args) {
        ScopeFactory scopes = ConfigurationScopeFactory.instance();
        FileConfiguration cfg = new FileConfiguration("examples/config.xml", true);
        // With no scope, the lookup uses the current scope, which ConfigurationScopeFactory makes
        // the top-level domain.
        System.out.println("top level: " + cfg.getProperty("greeting"));
        System.out.println("domain sales: " + cfg.getProperty(scopes.getDomainScope("sales"), "greeting"));
        // getUserScope takes the user first and the domain second.
        System.out.println("user ann in sales: " + cfg.getProperty(scopes.getUserScope("ann", "sales"), "greeting"));

        cfg.setProperty(scopes.getUserScope("joe", "support"), "greeting", "hi joe");
        // IDENTITY hands every value to the file unchanged, so nothing is dropped or altered on
        // the way out.
        cfg.save(new File("target/config-copy.xml"), PropertyFilter.IDENTITY);
        System.out.println("saved target/config-copy.xml");
        // Every name starts with the empty prefix, so this lists all names visible from the
        // current scope.
        System.out.println("names: " + cfg.listProperties(""));
    }
}
