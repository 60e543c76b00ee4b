/*
 * Results of CompatItem.handleUse; method_7836 maps each one to its own class_1269 constant.
 */
package com.elrezo.economy.compat;

public enum ItemUseOutcome {
    SUCCESS,
    CONSUME,
    FAIL
}
