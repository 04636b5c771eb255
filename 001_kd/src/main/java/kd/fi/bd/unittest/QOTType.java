/*
 * Enumerates the values of GLTest's qotType element, whose default is GOOD.
 */
package kd.fi.bd.unittest;

public enum QOTType {
    GOOD,
    NOT_ASSERT,
    FAKE_ASSERT;
}
