/*
 * Immutable holder for a client id and two key strings, with equality based on the values of all
 * three fields.
 */
package com.pritanor.android.identity;

import java.util.Objects;

public final class EncryptionConfig {
    private final int clientId;
    private final String primaryKey;
    private final String secondaryKey;

    public EncryptionConfig(int clientId, String pKey, String aKey) {
        this.clientId = clientId;
        this.primaryKey = pKey;
        this.secondaryKey = aKey;
    }

    public final String getSecondaryKey() {
        return this.secondaryKey;
    }

    public final int getClientId() {
        return this.clientId;
    }

    public final String getPrimaryKey() {
        return this.primaryKey;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof EncryptionConfig)) return false;

        EncryptionConfig that = (EncryptionConfig) other;
        // Fields are compared in the order id, primary key, secondary key. The key comparisons use
        // Objects.equals, so two null keys count as equal.
        if (this.clientId != that.clientId) return false;
        if (!Objects.equals(this.primaryKey, that.primaryKey)) return false;
        return Objects.equals(this.secondaryKey, that.secondaryKey);
    }

    @Override
    public int hashCode() {
        // Uses the usual multiplier-31 combination over the same three fields that equals checks,
        // so equal objects get equal hashes.
        int result = Integer.hashCode(this.clientId);
        result = result * 31 + this.primaryKey.hashCode();
        result = result * 31 + this.secondaryKey.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SMTEncryptionConfig(c=" + this.clientId + ", pKey=" + this.primaryKey + ", aKey=" + this.secondaryKey + ")";
    }
}
