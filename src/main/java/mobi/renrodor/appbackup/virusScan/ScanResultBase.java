/*
 * Empty common base type for scan results such as AppScanResult.
 */
package mobi.renrodor.appbackup.virusScan;

abstract public class ScanResultBase {
}
