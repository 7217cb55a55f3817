/*
 * Declares an empty final class with no members or behaviour.
 */
package app.timepair;

public final class ContactSyncJob$$ExternalSyntheticBackport0 {}
