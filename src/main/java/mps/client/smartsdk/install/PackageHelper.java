package mps.client.smartsdk.install;

/**
 * Held by ServletInstaller; it has no members yet.
 */
public class PackageHelper {
}
