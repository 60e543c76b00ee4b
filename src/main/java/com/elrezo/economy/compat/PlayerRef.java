/*
 * Id with a possibly null name; nameOrEmpty turns a null name into the empty string.
 */
package com.elrezo.economy.compat;

import java.util.UUID;

public record PlayerRef(UUID id, String name) {
    public String nameOrEmpty() {
        return name == null ? "" : name;
    }
}
