/*
 * Common base type for the objects scan tasks post on the event bus.
 */
package mobi.renrodor.appbackup.virusScan;

public abstract class ScanEvent {
}
