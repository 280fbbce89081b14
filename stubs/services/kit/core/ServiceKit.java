package services.kit.core;

/**
 * Stand-in for the crash-reporting kit (not served): it reports nothing.
 */
public class ServiceKit {
}
