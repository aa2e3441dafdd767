/*
 * Declares an empty public final class with no fields or methods.
 */
package com.belnevio.factory;

public final class ProFactoryBridge$$ExternalSyntheticBackportWithForwarding0 {}
