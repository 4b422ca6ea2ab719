package com.hp.systinet.configuration.util;

import com.hp.systinet.configuration.BinaryValueHolder;
import com.hp.systinet.configuration.command.GetCommand;
import com.hp.systinet.configuration.scope.ConfigurationScope;
import com.hp.systinet.configuration.strategy.ScopeFallbackStrategy;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.Validate;

/**
 * Checks and conversions shared by the configurations.
 */
public final class ConfigurationUtils {

    private ConfigurationUtils() {
    }

    public static void validatePropertyName(String name) {
        Validate.notEmpty(name, "property name is null or empty");
    }

    public static void validateCommand(GetCommand command) {
        Validate.notNull(command, "command=null");
        Validate.notNull(command.getScope(), "command.scope=null");
        validatePropertyName(command.getName());
    }

    /**
     * Whether next comes before prev in the fallback order of the strategy, for two scopes that
     * are both seen from one scope. USER_DOMAIN puts user scopes before domain scopes and then
     * nearer domains first; DOMAIN_USER puts nearer domains first and then the user before the
     * domain; SINGLE_SCOPE sees one scope only.
     */
    public static boolean isSecondSubscope(ConfigurationScope prev, ConfigurationScope next,
                                           ScopeFallbackStrategy strategy) {
        boolean nearerDomain = next.getParentDomains().contains(prev.getDomain());
        switch (strategy) {
            case USER_DOMAIN:
                return (next.isOwnerScope() == prev.isOwnerScope()) ? nearerDomain : next.isOwnerScope();
            case DOMAIN_USER:
                return next.getDomain().equals(prev.getDomain())
                        ? next.isOwnerScope() && !prev.isOwnerScope() : nearerDomain;
            default:
                return false;
        }
    }

    /**
     * The value a record carries: a stream's bytes, a holder's value, else the value itself.
     */
    public static Object fromObject(Object value) {
        if (value instanceof InputStreamWrapper) {
            return ((InputStreamWrapper) value).getData();
        }
        return (value instanceof BinaryValueHolder) ? ((BinaryValueHolder) value).getValue() : value;
    }

    /**
     * A stream over the string's UTF-8 bytes, or over the binary bytes.
     */
    public static InputStream valueToStream(BinaryValueSupport.Serialized data) {
        return new ByteArrayInputStream(data.sValue != null
                ? data.sValue.getBytes(StandardCharsets.UTF_8) : data.bValue);
    }
}
