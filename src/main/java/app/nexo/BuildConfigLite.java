/*
 * Holds the version string used in the user agent and by the bridge.
 */
package app.nexo;

final class BuildConfigLite { static final String VERSION = "1.0.3"; private BuildConfigLite() {} }
