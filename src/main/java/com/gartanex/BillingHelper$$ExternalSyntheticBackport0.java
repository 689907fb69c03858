/*
 * An empty final class with no fields, methods or constructors.
 */
package com.gartanex;

public final class BillingHelper$$ExternalSyntheticBackport0 {
}
