/*
 * Checks that isSecondSubscope orders scopes the same way each fallback strategy searches them,
 * using the top-level domain and a named domain, each with and without a user.
 */
package com.hp.systinet.configuration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.hp.systinet.configuration.scope.ConfigurationScope;
import com.hp.systinet.configuration.strategy.ScopeFallbackStrategy;

import org.junit.Test;

public class ConfigurationUtilsTest {

    private static final ConfigurationScope TOP = new ConfigurationScope("topLevelDomain", null);
    private static final ConfigurationScope TOP_USER = new ConfigurationScope("topLevelDomain", "u");
    private static final ConfigurationScope DOMAIN = new ConfigurationScope("d", null);
    private static final ConfigurationScope DOMAIN_USER = new ConfigurationScope("d", "u");

    /** Each scope of order must come before every later one, as getProperty searches them. */
    private static void assertOrder(ScopeFallbackStrategy strategy, ConfigurationScope... order) {
        // Tests every ordered pair, a scope with itself included: the call must be true exactly
        // when next comes earlier than prev, so equal positions give false.
        for (int prev = 0; prev < order.length; prev++) {
            for (int next = 0; next < order.length; next++) {
                assertEquals(strategy + " " + prev + " " + next, next < prev,
                        ConfigurationUtils.isSecondSubscope(order[prev], order[next], strategy));
            }
        }
    }

    @Test
    public void ordersScopesAsTheFallbackDoes() {
        assertOrder(ScopeFallbackStrategy.USER_DOMAIN, DOMAIN_USER, TOP_USER, DOMAIN, TOP);
        assertOrder(ScopeFallbackStrategy.DOMAIN_USER, DOMAIN_USER, DOMAIN, TOP_USER, TOP);
        // DOMAIN comes before TOP under both other strategies, but under SINGLE_SCOPE the same
        // pair is expected to be false.
        assertFalse(ConfigurationUtils.isSecondSubscope(TOP, DOMAIN, ScopeFallbackStrategy.SINGLE_SCOPE));
    }
}
