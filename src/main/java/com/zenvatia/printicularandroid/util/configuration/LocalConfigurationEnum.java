package com.zenvatia.printicularandroid.util.configuration;

/**
 * Local feature settings: the key each is reported under and the time (epoch milliseconds) after
 * which it is switched off; a negative time means it never is.
 */
public enum LocalConfigurationEnum {
    STAGGERED_GRID_VARIANT("staggered_grid_variant", -1L);

    private final String key;
    private final long expirationDate;

    LocalConfigurationEnum(String key, long expirationDate) {
        this.key = key;
        this.expirationDate = expirationDate;
    }

    public String getKey() {
        return key;
    }

    public long getExpirationDate() {
        return expirationDate;
    }
}
